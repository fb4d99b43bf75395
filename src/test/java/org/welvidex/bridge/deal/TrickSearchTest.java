package org.welvidex.bridge.deal;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The double-dummy trick search as OhHellAi drives it: sorted chains, a Dealer with every card
 * assigned, speculative max-n (method 1) and the bridge transposition table. Cards are
 * {suit, rank order}, 12 the highest.
 */
public class TrickSearchTest {

    @BeforeClass
    public static void startGdx() {
        if (Gdx.app == null) new HeadlessApplication(new ApplicationAdapter() {});
    }

    /** Scores each seat by its tricks, as OhHellAi's evaluator does for a seat with no bid to meet. */
    static final class TrickCounter implements DealListener {
        final int tricks;

        TrickCounter(int tricks) {
            this.tricks = tricks;
        }

        @Override public void place(DealState game, SearchResult result) {
            for (int i = 0; i < game.seatCount; i++) result.scores[i] = result.bounds[i] = game.seatOwnerCounts[i];
        }

        @Override public void remove(DealState game, SearchResult result) {
            place(game, result);
        }

        @Override public int getDepth() {
            return tricks;
        }
    }

    static SearchResult search(int trump, int leader, int[][]... hands) {
        DealState state = new DealState(hands.length, new SortedChainBuilder());
        Dealer dealer = new Dealer(state);
        for (int s = 0; s < hands.length; s++)
            for (int[] card : hands[s]) dealer.assignCell(s, card[0], card[1]);
        state.lastSeat = trump;
        state.activeSeat = leader;
        int tricks = hands[0].length;
        Searcher searcher = new Searcher(state, new TrickCounter(tricks));
        searcher.method = 1;
        searcher.table = new TranspositionTable(state.seatCount);
        searcher.maxDepth = hands.length * tricks;
        dealer.deal(tricks);
        long key = state.hashKey;
        SearchResult result = searcher.search();
        assertEquals("the search puts the deal back as it found it", key, state.hashKey);
        return result;
    }

    @Test
    public void searchCountsTheTricksAndFindsTheLead() {
        // Trump suit 1. Seat 0 takes 3 tricks only by leading trumps (10 and 11 are one link, 10 on top);
        // seat 1 wins tricks it leads again after, which must not prune seat 1's own choices.
        SearchResult r = search(1, 0,
                new int[][] {{2, 12}, {1, 10}, {1, 11}, {1, 1}},
                new int[][] {{0, 12}, {1, 12}, {1, 3}, {3, 4}});
        assertEquals(3, r.bounds[0]);
        assertEquals(1, r.bounds[1]);
        assertEquals(1, r.moveRow);
        assertEquals(10, r.moveColumn);
    }

    @Test
    public void cutOffPositionsDoNotSpoilTheTable() {
        // Trump suit 0, seat 0 leads; seat 0 takes 3 of the 7 tricks. Positions left by a cut-off
        // come back through other trick orders.
        SearchResult r = search(0, 0,
                new int[][] {{1, 9}, {2, 7}, {3, 11}, {1, 4}, {2, 12}, {1, 1}, {3, 0}},
                new int[][] {{2, 5}, {0, 5}, {0, 6}, {2, 1}, {1, 11}, {3, 3}, {2, 8}});
        assertEquals(3, r.bounds[0]);
        assertEquals(4, r.bounds[1]);
    }

    @Test
    public void dealLeavesAnExcludedSeatShortInsteadOfFailing() {
        // Seat 1 may hold only suit 3 and seat 0 is given one card of it, so 12 cells remain for
        // a 13-card hand. The deal must still finish, and the next deal must start.
        DealState state = new DealState(2, new SortedChainBuilder());
        Dealer dealer = new Dealer(state);
        dealer.excludeSeat(0, 3);
        dealer.assignCell(0, 3, 0);
        for (int suit = 0; suit < 3; suit++) dealer.excludeSeat(1, suit);
        dealer.deal(13);
        int held = 0;
        for (Link l = state.cellChains[3]; l != null; l = l.nextInColumn)
            if (l.square == state.seats[1]) for (Card c = l.moves; c != null; c = c.next) held++;
        assertEquals(12, held);
        dealer.deal(13);
    }
}
