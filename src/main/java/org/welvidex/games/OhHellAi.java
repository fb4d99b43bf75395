/*
 * Chooses a bid or a card for one Oh Hell seat by sampling random deals of the unseen cards and
 * running a depth-limited search on each one. advance must run first. It copies the game into the
 * shared DealState through the Dealer, fixing this seat's hand, the trump, every played card and
 * each suit a seat has shown it lacks. getResult then samples until the time budget, the iteration
 * cap or a stop request ends the loop. It averages the predicted trick counts to form a bid, or
 * counts which card each search picks to choose a play. The two inner evaluators score search
 * positions against the bids that advance stores.
 */
package org.welvidex.games;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.TimeUtils;

import org.welvidex.search.TimeBoundedTask;
import org.welvidex.bridge.deal.Card;
import org.welvidex.bridge.deal.DealListener;
import org.welvidex.bridge.deal.DealState;
import org.welvidex.bridge.deal.Dealer;
import org.welvidex.bridge.deal.Link;
import org.welvidex.bridge.deal.NullTranspositionTable;
import org.welvidex.bridge.deal.SearchNode;
import org.welvidex.bridge.deal.SearchResult;
import org.welvidex.bridge.deal.Searcher;
import org.welvidex.bridge.deal.SortedChainBuilder;
import org.welvidex.bridge.deal.TranspositionTable;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.util.MemoryUsage;

public final class OhHellAi extends TimeBoundedTask {

    // per run
    private int cardsLeft;
    /**
     * Bid each seat is aiming for. A seat that has not bid yet gets the hand size, so the
     * evaluators treat it as aiming for every trick.
     */
    private final int[] seatTargets;
    /**
     * Seat leading the current trick, read from counter 12. The bid blending in getResult walks
     * the seats starting from here.
     */
    private int trickLeader;
    private long startMillis;
    /**
     * Set once ten samples have been searched. onExpire requests a stop only after this is set.
     */
    private boolean sampleBatchDone;
    /**
     * Move returned without any search when the history holds exactly one entry; -1 otherwise.
     */
    private int forcedBid;

    // game-specific (not per run)
    private final OhHellGame game;
    private final AbstractEvaluator evaluator;
    private Searcher searcher;
    private DealState searchState;
    private Dealer searchHelper;
    /**
     * Tricks of lookahead for card play. pickPlayByVisits multiplies it by the seat count to get
     * plies.
     */
    private int depth;
    /**
     * Cap on samples per decision. With this default, only time and stop requests end sampling.
     */
    private int maxIterations = Integer.MAX_VALUE;
    private boolean started = true;
    private final int seatCount;
    /**
     * Completed tricks counted by advance from the won-trick slots, summed over all seats.
     */
    private int cardsPlayedCount;
    /**
     * Cards already in the trick in progress, in play order. pickPlayByVisits replays them into
     * each sampled deal.
     */
    private final Array<SlotMap.SlotNode> legalCards;

    public OhHellAi(OhHellGame host, int playerIdx, int maxTime) {
        super(playerIdx, maxTime);
        this.game = host;
        seatCount = game.config.players.size;
        seatTargets = new int[seatCount];
        searchState = new DealState(seatCount, new SortedChainBuilder());
        searchHelper = new Dealer(searchState);
        evaluator = new ScoringEvaluator();
        searcher = new Searcher(searchState, evaluator);
        searcher.method = 1;
        // fall back to a table that stores nothing when memory is short
        int tableSize = TranspositionTable.estimateBytes(searcher.game.seatCount);
        // Free heap is taken as max memory minus used bytes. The real table is built only when
        // that is at least four times its estimated size. Otherwise a NullTranspositionTable lets
        // the search run without storing positions.
        if (Runtime.getRuntime().maxMemory() - MemoryUsage.usedBytes() < tableSize * 4) {
            Gdx.app.debug("Search",
                    "Memory is too low to allocate a transposition table of " + tableSize / 1024
                    + " ko ; transposition table disabled.");
            searcher.table = new NullTranspositionTable();
        } else {
            searcher.table = new TranspositionTable(searcher.game.seatCount);
        }
        depth = 5;
        legalCards = new Array<SlotMap.SlotNode>(seatCount);
    }

    @Override
    public final void advance() {
        // Hand size of this deal. Missing bids default to it, and the lookahead table in getResult
        // is indexed by it.
        cardsLeft = game.getTrickCount();
        trickLeader = game.counters.values[12];
        // Evaluator depth limit, set ten beyond the hand size.
        evaluator.depth = cardsLeft + 10;

        // The lowest set bit of the active mask is the seat to move.
        searchState.activeSeat = Integer.numberOfTrailingZeros(game.getActiveMask());

        for (int i = 0; i < seatCount; i++) {
            int target = game.getSeatBid(i);
            if (target == -1) target = cardsLeft; // no bid yet
            seatTargets[i] = target;
        }

        // Reset before the known cards are rebuilt, so nothing from the previous decision carries
        // over.
        searchHelper.reset();

        // First, exclude the trump
        SlotMap.SlotNode card = game.cardTable.slots[17];
        // The top card of slot 17 is the face-up trump. It is cleared so no sampled deal gives it
        // to a seat, and its suit is stored in lastSeat.
        searchHelper.clearCell(CardUtils.getSuit(card), CardUtils.getRankOrder(card, 0));
        searchState.lastSeat = CardUtils.getSuit(card);

        // Second, assign the present player's cards
        SlotMap.SlotNode currentCard = game.cardTable.slots[OhHellGame.FIRST_HALF_SLOTS[bitIndex]];
        // Walks this seat's hand through prev links and fixes each card to this seat in every
        // sampled deal.
        while (currentCard != null) {
            searchHelper.assignCell(bitIndex, CardUtils.getSuit(currentCard), CardUtils.getRankOrder(currentCard, 0));
            currentCard = currentCard.prev;
        }

        // Third, exclude all dead cards
        cardsPlayedCount = 0;
        for (int i = 0; i < seatCount; i++) {
            // Go through all dead cards and exclude them all in every position
            currentCard = game.cardTable.getSlotTail(OhHellGame.SECOND_HALF_SLOTS[i]);
            int cardindex = 0;
            int lastSuit = 0;
            searchState.seatOwnerCounts[i] = 0;
            while (currentCard != null) {
                int suit = CardUtils.getSuit(currentCard);
                searchHelper.clearCell(suit, CardUtils.getRankOrder(currentCard, 0));

                if (cardindex == 0) { //first card is always of the leading suit
                    lastSuit = suit;
                } else {
                    if (suit != lastSuit) {
                        // Maps the card value to the seat that played it. A value of 6 gives seat
                        // 2, and a negative result is skipped.
                        int p = (currentCard.value >> 1) - 1;
                        if (p >= 0) {
                            // A seat that did not follow the led suit holds none of it, so no
                            // sampled deal gives it that suit.
                            searchHelper.excludeSeat(p, lastSuit);
                        }
                    }
                }
                currentCard = currentCard.next;
                cardindex++;
                // After seatCount cards one trick is complete. It is credited to seat i and
                // counted in cardsPlayedCount; for example, four seats with 8 cards in the slot
                // give 2 tricks.
                if (cardindex == seatCount) { // next trick
                    cardindex = 0;
                    cardsPlayedCount++;
                    searchState.seatOwnerCounts[i]++;
                }
            }
        }

        // Cards already played in the current trick
        legalCards.clear();
        // Slot 16 is the trick in progress. Each card is fixed to the seat that played it, and a
        // card off the led suit records that seat's void.
        currentCard = game.cardTable.getSlotTail(16);
        int cardindex = 0;
        int lastSuit = 0;
        while (currentCard != null) {
            legalCards.add(currentCard);

            int suit = CardUtils.getSuit(currentCard);
            int p = (currentCard.value >> 1) - 1;
            // Every card in the current trick must map to a seat.
            if (p < 0) {
                throw new GdxRuntimeException("Bug !");
            }
            if (cardindex == 0) { // first card is always of the leading suit
                lastSuit = suit;
            } else if (suit != lastSuit) {
                searchHelper.excludeSeat(p, lastSuit);
            }
            searchHelper.assignCell(p, CardUtils.getSuit(currentCard), CardUtils.getRankOrder(currentCard, 0));

            currentCard = currentCard.next;
            cardindex++;
        }
        // phase holds how many cards the current trick already has.
        searchState.phase = legalCards.size;

        if (game.getHistory().size == 1) {
            forcedBid = game.getHistory().first();
        } else {
            forcedBid = -1;
        }
    }

    @Override
    public final void onExpire() {
        // Before ten samples are done, expiry does not stop the task.
        if (sampleBatchDone) {
            requestStop();
        }
    }

    @Override
    public final int getResult() {
        sampleBatchDone = false;
        startMillis = TimeUtils.millis();

        // Decides only when this seat is active; otherwise returns -1.
        if (searchState.activeSeat == bitIndex) {
            if (forcedBid != -1) {
                return forcedBid;
            }
            // While a bid move is pending this seat bids; otherwise it plays a card.
            if (game.anyMatch(game.bidding)) {
                float[] seatScores = new float[seatCount];
                int sampleCount = 0;
                searcher.clearTable();
                // tricks to look ahead, by hand size
                searcher.maxDepth = seatCount * new int[]{0, 1, 2, 3, 4, 4, 4, 4, 3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2}[cardsLeft];
                long startNanos = TimeUtils.nanoTime();
                // Each sample deals the unknown cards for cardsLeft tricks and adds each seat's
                // predicted trick count from report.bounds.
                while (!stopped && hasTimeLeft() && sampleCount < maxIterations) {
                    searchHelper.deal(cardsLeft);
                    SearchResult report = searcher.search();
                    for (int i = 0; i < seatScores.length; i++) {
                        seatScores[i] += (float) report.bounds[i];
                    }
                    sampleBatchDone = ++sampleCount >= 10;
                }
                TimeUtils.timeSinceNanos(startNanos);
                // Runs from 0 for one-card hands to 1 for twelve, moving IW from 0.1 to 1. For 5
                // cards, 4/11 ≈ 0.36 gives IW ≈ 0.43.
                float blendWeight = (cardsLeft - 1) / 11f;
                float IW = MathUtils.lerp(.1f, 1f, blendWeight);
                int scoreWeight = trickLeader;
                int s = 0;
                float sum = 0f;
                int hiddenSeats = 0;
                int concealData = 1;
                // seats bidding before this player blend their known bid with the estimate
                while (s < seatCount) {
                    // The AND holds concealData at 0 once this seat is reached. So only seats from
                    // the leader up to this one are pulled toward their bid by IW, and hiddenSeats
                    // counts them. This seat and later ones keep their plain average.
                    concealData &= (scoreWeight != bitIndex) ? 1 : 0;
                    float weightValue = concealData != 0 ? IW : 0f;
                    if (concealData != 0) {
                        hiddenSeats++;
                    }
                    seatScores[scoreWeight] = MathUtils.lerp(seatScores[scoreWeight] / sampleCount, seatTargets[scoreWeight], weightValue);
                    sum += seatScores[scoreWeight];
                    s++;
                    scoreWeight = (scoreWeight + 1) % seatCount;
                }
                // s counts this seat and the seats after it. remaining is the part of the hand
                // size that the estimates leave unclaimed.
                s = seatCount - hiddenSeats;
                float remaining = cardsLeft - sum;
                // Adds a weighted share of the unclaimed tricks to this seat's own estimate. With
                // own 1.2, sum 4.2 of 5 tricks, two seats left and weight 0.36, this gives 1.2 +
                // 0.61 × 0.4 ≈ 1.44, which rounds to 1.
                float nextInput = (seatScores[bitIndex] + MathUtils.lerp(0.5f, 0.8f, blendWeight) * (remaining / s));
                int nextOutput = Math.round(nextInput);
                int result;
                // If the rounded bid is not pending, such as the total the last bidder may not
                // reach, the neighbour on the side of the unrounded value is tried first. For 1.44
                // → 1, |0 − 1.44| > |2 − 1.44|, so 2 is tried before 0. If neither is pending, it
                // logs and returns -1.
                if (!game.containsPending(game.bidding.getIndexed(bitIndex, nextOutput))) {
                    if (Math.abs(MathUtils.round(nextInput - 1) - nextInput) < Math.abs(MathUtils.round(1 + nextInput) - nextInput)) {
                        if (game.containsPending(game.bidding.getIndexed(bitIndex, nextOutput - 1))) {
                            result = nextOutput - 1;
                        } else if (game.containsPending(game.bidding.getIndexed(bitIndex, nextOutput + 1))) {
                            result = nextOutput + 1;
                        } else {
                            Gdx.app.error("OhHellAi", "Error: no bid found (wanted to bid " + nextOutput + " +/-1)");
                            return -1;
                        }
                    } else {
                        if (game.containsPending(game.bidding.getIndexed(bitIndex, nextOutput + 1))) {
                            result = nextOutput + 1;
                        } else if (game.containsPending(game.bidding.getIndexed(bitIndex, nextOutput - 1))) {
                            result = nextOutput - 1;
                        } else {
                            Gdx.app.error("OhHellAi", "Error: no bid found (wanted to bid " + nextOutput + " +/-1)");
                            return -1;
                        }
                    }
                } else {
                    result = nextOutput;
                }
                // Returns the move index for the chosen bid, not the bid number.
                return game.bidding.getIndexed(bitIndex, result);
            }
            return pickPlayByVisits();
        }
        return -1;
    }

    private boolean hasTimeLeft() {
        // Compares the milliseconds since getResult started with the task's budget.
        return TimeUtils.timeSinceMillis(startMillis) < budgetMillis;
    }

    /**
     * Picks a card by vote. Each sample is searched from this seat's turn, and the card it chooses
     * gets one visit. The pending card with most visits is played, or -1 if none qualifies.
     */
    private int pickPlayByVisits() {
        // Visits indexed by suit row and rank-order column.
        int[][] visitCounts = new int[4][13];

        searcher.clearTable();
        // Plies are capped by both the lookahead and the remaining tricks. Four seats, 7 tricks
        // and 3 done give min(20, 16) = 16.
        searcher.maxDepth = Math.min(seatCount * depth, seatCount * (cardsLeft - cardsPlayedCount));
        long startNanos = TimeUtils.nanoTime();
        int trialCount = 0;
        while (!stopped && hasTimeLeft() && trialCount < maxIterations) {
            searchHelper.deal(cardsLeft - cardsPlayedCount);
            // replay the cards already played in the current trick
            for (int i = 0; i < legalCards.size; i++) {
                SlotMap.SlotNode currentCard = legalCards.get(i);
                int suit = CardUtils.getSuit(currentCard);
                int order = CardUtils.getRankOrder(currentCard, 0);

                // For each card, the state is set to the playing seat and its place in the trick.
                // The node whose moves include that card is applied. The nodes before it, and the
                // chain after it, are recycled.
                searchState.activeSeat = (currentCard.value >> 1) - 1;
                searchState.phase = i;
                SearchNode node = searchState.buildChain();
                while (node != null) {
                    SearchNode next = node.next;
                    boolean performTrial = false;
                    Card c = node.link.moves;
                    while (c != null) {
                        if (c.row == suit && c.column == order) {
                            performTrial = true;
                            break;
                        }
                        c = c.next;
                    }
                    if (performTrial) {
                        if (next != null) {
                            next.recycleChain();
                        }
                        node.apply();
                        break;
                    } else {
                        node.recycle();
                    }
                    node = next;
                }
            }
            // Restores this seat and the trick position, which the replay changed, before the
            // search.
            searchState.activeSeat = bitIndex;
            searchState.phase = legalCards.size;
            SearchResult report = searcher.search();
            // The search reports the card it chose as a row and column.
            visitCounts[report.moveRow][report.moveColumn]++;
            sampleBatchDone = ++trialCount >= 10;
        }
        TimeUtils.timeSinceNanos(startNanos);

        int move = -1;
        int max = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 13; j++) {
                int visits = visitCounts[i][j];
                // The strict comparison keeps the earliest suit and rank on ties. Only a card
                // still on the table whose move is pending can win.
                if (visits > max) {
                    // Column j maps to rank index (j + 1) % 13, so column 12 becomes 0.
                    SlotMap.SlotNode cc = game.cardTable.findElementById(CardUtils.packSuitIndex(i, (j + 1) % 13));
                    if (cc == null) continue;
                    // Move index for playing this card to the trick slot.
                    int moveIndex = game.rules.getIndexed(cc, 16, false);
                    if (game.containsPending(moveIndex)) {
                        max = visits;
                        move = moveIndex;
                    } else {
                        Gdx.app.log("OhHellAi", "Action was not available for selection for seat #" + searchState.activeSeat);
                    }
                }
            }
        }
        return move;
    }

    /**
     * place writes each seat's trick count to bounds, and the same count plus 10 to scores when it
     * equals that seat's bid. A bid of 2 with 2 tricks scores 12; with 3 tricks it scores 3.
     */
    abstract class AbstractEvaluator implements DealListener {
        // The depth limit to impose on the game tree search.
        int depth = Integer.MAX_VALUE;

        private AbstractEvaluator() {
        }

        @Override
        public final int getDepth() {
            return depth;
        }

        @Override
        public final void place(DealState state, SearchResult report) {
            for (int i = 0; i < state.seatCount; i++) {
                int score = state.seatOwnerCounts[i];
                report.bounds[i] = score;
                if (seatTargets[i] == score) score += 10;
                report.scores[i] = score;
            }
        }

    }

    /**
     * remove estimates tricks not yet won from the move chains still held by each seat, then
     * applies the same exact-bid bonus as place.
     */
    final class ScoringEvaluator extends AbstractEvaluator {

        ScoringEvaluator() {
            super();
        }

        @Override
        public final void remove(DealState state, SearchResult report) {
            // Counting pass first
            int points = 0;
            for (int i = 0; i < state.seatCount; i++) {
                int score = state.seatOwnerCounts[i];
                report.bounds[i] = score;
                report.scores[i] = 0; // blank first
                // For each column, follows nextInRow to the end of the chain. If that link has a
                // nextInColumn, its countMoves is added to both the seat's tally and the total.
                for (int j = 0; j < state.columns; j++) {
                    Link l = state.seats[i].cells[j];
                    if (l != null) {
                        while (l.nextInRow != null) {
                            l = l.nextInRow;
                        }
                        if (l.nextInColumn != null) {
                            int hmc = l.countMoves();
                            report.scores[i] += hmc;
                            points += hmc;
                        }
                    }
                }
            }
            // Then share the remaining tricks in proportion to the counted moves
            int maxpoints = state.maxSeatCount;
            for (int i = 0; i < state.seatCount; i++) {
                // Adds a share of maxSeatCount tricks in proportion to counted moves. The ×16 + 1
                // keeps the divisor above zero; when points is 0, each seat gets all maxpoints.
                // Five of 10 moves with maxpoints 3 give 81 × 3 / 161 = 1.
                int s = report.bounds[i] + (report.scores[i] * 16 + 1) * maxpoints / (points * 16 + 1);
                report.bounds[i] = s;
                if (seatTargets[i] == s) {
                    s += 10;
                }
                report.scores[i] = s;
            }
        }
    }

}
