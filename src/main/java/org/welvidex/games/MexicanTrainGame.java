/*
 * Plays rounds of Mexican Train dominoes on a slotted table: slot 0 is the stock, slot p+1 is
 * player p's hand, slot 9 holds the engine double, slot 10+p is player p's train and slot 10+pc is
 * the shared train. The constructor builds the tile set and deals. update() then collects the
 * active player's legal placements into the history, or records a draw, a pass (leftEnd) or the
 * end of the deal (rightEnd). PlayTileAction moves tiles and advances turns, and NextDealAction
 * scores the deal and deals again. The turnState values are shared by all of these.
 */
package org.welvidex.games;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.IntArray;
import org.welvidex.search.BitIndexedResource;
import org.welvidex.search.IntSorter;
import org.welvidex.search.RandomMoveSelector;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.BitFieldView;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PairUtils;
import org.welvidex.backgammon.model.PileAccessor;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.Slot;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.StateDescriber;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.games.MexicanTrainGame.MexicanTrainRules;
import org.welvidex.leaderboard.Leaderboard;

public final class MexicanTrainGame extends TableGame<MexicanTrainRules> {

    // values of turnState.values[3]; S_PLAY is set after a double was laid and the same player goes on
    private static final int S_UNKNOWN = 0;
    private static final int S_PLAY = 1;

    /**
     * Index 0 is the open-train bitmask: bit p is player p's train and bit pc is the shared train.
     * Index 1 is the seat that starts the deal, index 2 is the pip value of this deal's engine
     * double, and index 3 is S_UNKNOWN or S_PLAY.
     */
    public final IntValueArray turnState = getModule(IntValueArray.class);
    /**
     * Holds one running score per player. NextDealAction adds each player's leftover hand pips
     * here after every deal.
     */
    public final SlotGroup stock = getModule(SlotGroup.class);
    /**
     * Id of the pass action. Its onChange resets the turn state and hands the turn to the next
     * seat with wraparound, so with 3 players, seat 2 passes to seat 0.
     */
    public final int leftEnd = new StateDescriber<MexicanTrainRules>(this) {
        @Override
        public void onChange(int id) {
            super.onChange(id);
            int ply = Integer.numberOfTrailingZeros(getActiveMask());
            turnState.setValue(3, S_UNKNOWN);
            setActiveMask(1 << ((ply + 1) % config.players.size));
            setDirty(true);
        }
    }.getBase();
    /**
     * Queuing rightEnd scores the round and starts the next deal; queuing leftEnd passes the turn
     * to the next player.
     */
    public final int rightEnd = (new NextDealAction()).getBase();

    public MexicanTrainGame(GameSetup<MexicanTrainRules> setup) {
        super(setup, 19, 91, new IntValueArray(4), new SlotGroup(setup.players.size, Leaderboard.ScoreFormat.highestScore()));
        // The set size grows with the player count: 2 players use double-six, 3–4 use double-nine
        // and 5 or more use double-twelve. The largest pip, 12, still fits in one nibble.
        int maxDouble = 6;
        if (setup.players.size > 2)
            maxDouble = 9;
        if (setup.players.size > 4)
            maxDouble = 12;

        PairUtils.addPairs(cardTable, maxDouble, 0);
        // MathUtils.random(int) is inclusive, so the starter is any seat from 0 to pc-1.
        turnState.setValue(1, MathUtils.random(setup.players.size - 1));
        // Counts down by one per deal and the match ends after the deal played at 0, so double-six
        // gives 7 deals.
        turnState.setValue(2, maxDouble);
        dealTiles();
    }

    @Override
    public Action<MexicanTrainRules, ? extends Match<MexicanTrainRules>> createController() {
        return new StateCopy<>(this, new MexicanTrainGame(config));
    }

    @Override
    public PileAccessor onFinish() {
        return new PlayTileAction();
    }

    /**
     * Activates the given mask without marking the state dirty, so no turn change is re-evaluated,
     * then flushes.
     */
    final void startTurn(int mask) {
        super.setActiveMask(mask);
        setDirty(false);
        flush();
    }

    /**
     * Rebuilds a deal from scratch. All tiles go back to the stock, the engine is set aside, the
     * stock is shuffled and hands are drawn from its top.
     */
    private void dealTiles() {
        final int pc = config.players.size;
        // return all tiles to the stock
        final int elementCount = cardTable.elements.size;
        for (int i = 0; i < elementCount; i++)
            cardTable.relocateElement(cardTable.getElement(i), 0);
        cardTable.resetSlotIndices(0);
        // the highest double of this deal is the engine
        cardTable.relocateElement(cardTable.findElementById(PairUtils.packPair(turnState.values[2], turnState.values[2])), 9);
        cardTable.setNodeSubIndex(cardTable.slots[9], 1);
        // shuffle stock slot
        cardTable.shuffleSlot(0);
        // deal stones
        int[] tileCount = new int[]{10, 10, 10, 10, 9, 9, 7, 7};
        SlotNode best, next;
        int bestValue, looked;
        for (int p = 0; p < pc; p++) {
            // Each pick looks at only the first n stock tiles, and n shrinks every step. The first
            // pick therefore chooses from 10 tiles and the last simply takes the top one.
            for (int n = tileCount[pc - 2]; n > 0; n--) {
                // take the highest of the first n stock tiles
                best = null;
                bestValue = -1;
                looked = 0;
                for (next = cardTable.slots[0]; next != null && looked < n; next = next.prev, looked++) {
                    // Ranks by high nibble, then low. For (5,2), (3,6) and (5,4) the keys are 82,
                    // 54 and 84, so (5,4) is taken.
                    int cd = (PairUtils.getHighNibble(next) << 4) + PairUtils.getLowNibble(next);
                    if (cd > bestValue) {
                        best = next;
                        bestValue = cd;
                    }
                }
                cardTable.relocateElement(best, p + 1);
            }
        }
        turnState.setValue(3, S_UNKNOWN);
        // Only the shared train starts open, and every player's own train starts closed.
        turnState.setValue(0, (1 << pc)); // the shared train starts open
        setActiveMask(1 << turnState.values[1]);
        setDirty(true);
    }

    /**
     * Returns the id of the move that takes the top stock tile into the active player's hand. It
     * returns -1 when nobody is active or the stock is empty.
     */
    public int findPlayableTile() {
        if (getActiveMask() == 0 || cardTable.isSlotEmpty(0))
            return -1;
        int ply = Integer.numberOfTrailingZeros(getActiveMask());
        return rules.getIndexed(cardTable.slots[0], ply + 1, false);
    }

    /**
     * Searches every hand and then the stock, since the last pass maps p == pc to slot 0. Tiles
     * already on trains or the engine are not searched. For value 4, a (4,1) anywhere in a hand or
     * the stock returns true.
     */
    private boolean hasOpenValue(int value) {
        int pc = config.players.size;
        int p, m, n;
        for (p = 0; p <= pc; p++) {
            n = p == pc ? 0 : p + 1;
            for (SlotNode e = cardTable.slots[n]; e != null; e = e.prev) {
                m = PairUtils.getLowNibble(e);
                if (m == value)
                    return true;
                m = PairUtils.getHighNibble(e);
                if (m == value)
                    return true;
            }
        }
        return false;
    }

    @Override
    public void update() {
        int ply = Integer.numberOfTrailingZeros(getActiveMask());
        IntArray moves = getHistory();
        // With the same player still active, an empty hand means they laid their last tile.
        if (cardTable.isSlotEmpty(ply + 1)) { // hand is empty: the round is over
            record(rightEnd);
            return;
        }
        // The active player's legal placements become the history that players and helpers choose
        // from.
        collectMoves(ply, moves);
        if (moves.size == 0) {
            if (!cardTable.isSlotEmpty(0)) {
                // With no placement possible, the player must draw while the stock has tiles.
                record(findPlayableTile());
                return;
            }
            // The stock is empty. If any other seat has a move the turn is passed, otherwise
            // nobody can move and the deal is scored.
            int p = 0, pc = config.players.size;
            while (moves.size == 0 && p < pc) {
                if (p != ply) {
                    collectMoves(p, moves);
                    if (moves.size > 0) {
                        moves.clear();
                        record(leftEnd);
                        return;
                    }
                }
                p += 1;
            }
            record(rightEnd);
        }
    }

    /**
     * The argument is a train index p from 0 to pc, not a slot number. Its result mirrors the
     * train selection in collectMoves.
     */
    public boolean canPlay(int slot) {
        final int pc = config.players.size;
        final int played = turnState.values[0];
        int match = 0, ev, m;
        int active = Integer.numberOfTrailingZeros(getActiveMask());
        // While a double just laid keeps the same player on (S_PLAY), the rule that forces
        // covering a double is skipped.
        final boolean trainUp = turnState.values[3] != 0;
        if (!trainUp) {
            for (int p = 0; p < pc + 1; p++) {
                ev = p + 10; // extension slot nr.
                Slot se = cardTable.slots[ev];
                if (se == null || !PairUtils.isDoubled(se))
                    continue;
                m = PairUtils.getNibble(se, se.value);
                if (hasOpenValue(m))
                    match |= (1 << p);
            }
        }
        if (match == 0)
            return (slot == active) || ((1 << slot & played) != 0);
        else
            return (1 << slot & match) != 0;
    }

    /**
     * Appends every legal placement of the given seat's tiles to moves. The flag is 0 when the
     * tile's high nibble matches the train end and 1 when its low nibble matches.
     */
    private void collectMoves(int ply, IntArray moves) {
        final int pc = config.players.size;
        final int played = turnState.values[0];
        int match = 0;
        boolean movable;
        final boolean trainUp = turnState.values[3] != 0;
        if (!trainUp) {
            for (int p = 0; p < pc + 1; p++) {
                int ev = p + 10; // extension slot nr.
                Slot se = cardTable.slots[ev];
                if (se == null || !PairUtils.isDoubled(se))
                    continue;
                int m = PairUtils.getNibble(se, se.value);
                if (hasOpenValue(m)) {
                    // Set as soon as a coverable double exists, even if this hand holds no
                    // matching tile. Free play is then skipped and moves may stay empty, which
                    // leads update to draw or pass.
                    match = 1;
                    for (SlotNode e = cardTable.slots[ply + 1]; e != null; e = e.prev) {
                        movable = PairUtils.getHighNibble(e) == m;
                        if (movable)
                            moves.add(rules.getIndexed(e, ev, 0));
                        else {
                            movable = PairUtils.getLowNibble(e) == m;
                            if (movable)
                                moves.add(rules.getIndexed(e, ev, 1));
                        }
                    }
                }
            }
        }
        if (match == 0) { // no double to cover: free play
            for (SlotNode e = cardTable.slots[ply + 1]; e != null; e = e.prev) {
                for (int p = 0; p < pc + 1; p++) {
                    // Skips other players' trains unless their open bit is set. The player's own
                    // train is always allowed.
                    if ((p != ply) && ((1 << p & played) == 0))
                        continue;
                    int ev = p + 10;
                    Slot se = cardTable.slots[ev];
                    // An empty train is extended from the engine's pip value. Otherwise the pip
                    // value comes from the train's end tile.
                    int m = se == null ? turnState.values[2] : PairUtils.getNibble(se, se.value);
                    movable = PairUtils.getHighNibble(e) == m;
                    if (movable) {
                        moves.add(rules.getIndexed(e, ev, 0));
                    } else {
                        movable = PairUtils.getLowNibble(e) == m;
                        if (movable)
                            moves.add(rules.getIndexed(e, ev, 1));
                    }
                }
            }
        }
    }

    /**
     * Sums both halves of every tile left in each hand. For example, a hand of (3,4) and (0,6)
     * scores 13.
     */
    public int[] pipSums() {
        int[] result = new int[config.players.size];
        final int pc = config.players.size;
        for (int p = 0, s; p < pc; p++) {
            SlotNode e = cardTable.slots[p + 1];
            for (s = 0; e != null; e = e.prev) {
                s += PairUtils.getLowNibble(e) + PairUtils.getHighNibble(e);
            }
            result[p] = s;
        }
        return result;
    }

    /**
     * True for hand slots 1–8.
     */
    public static boolean isNormalPip(int m) {
        return (m > 0 && m < 9);
    }

    /**
     * True for train slots 10–19.
     */
    public static boolean isTrainSlot(int ev) {
        return (ev >= 10 && ev <= 19);
    }

    /**
     * Scores the finished deal and either ends the match or starts the next deal.
     */
    final class NextDealAction extends BitFieldView {
        public NextDealAction() {
            super(moveListener);
        }

        @Override
        public void onChange(int id) {
            int[] ppips = pipSums();
            for (int p = 0; p < config.players.size; p++) {
                stock.addToSlot(p, ppips[p], true);
            }
            // next deal
            int delNr = turnState.values[2];
            if (delNr == 0) {
                // The deal just played used the blank engine, so the match ends with the slot that
                // SlotGroup ranks best.
                endWithResult(stock.findBestSlot(false));
            } else {
                turnState.setValue(2, delNr - 1);
                // The starting seat rotates by one each deal.
                turnState.setValue(1, (turnState.values[1] + 1) % config.players.size);
                dealTiles();
            }
        }

        @Override
        public String describe(int id) {
            return "Next Deal";
        }
    }

    /**
     * Applies a chosen move. A stock-to-hand move is a draw, and any other move places a tile on a
     * train.
     */
    final class PlayTileAction extends PileAccessor {
        public PlayTileAction() {
            super(moveListener, cardTable, 1);
        }

        @Override
        public void onChange(int id) {
            int ply = Integer.numberOfTrailingZeros(getActiveMask());
            final int pileN = getPileIndex(id);
            int dst = getTarget(id);
            SlotNode e = getNodeData(id);
            // Pile 0 with a hand slot as target identifies a draw from the stock.
            if (pileN == 0 && isNormalPip(dst)) {
                // relocate element
                board.relocateElement(e, dst);
                final int mk = (1 << ply);
                setActiveMask(mk);
                setDirty(false);
                // If a pass or a further draw is pending after drawing, the drawn tile did not
                // help. The player's train is then marked open and the turn moves on; otherwise
                // notifyStart lets them play.
                if (containsPending(leftEnd) || containsPending(findPlayableTile())) {
                    turnState.setValue(3, S_UNKNOWN);
                    turnState.setValue(0, mk | turnState.values[0]); // add ply
                    setActiveMask(1 << ((ply + 1) % config.players.size));
                    setDirty(true);
                } else
                    notifyStart();
                return;
            }
            // Read before the move so the check below sees the tile that was at the train's end.
            SlotNode nextLink = board.slots[dst];
            board.relocateElement(e, dst);
            board.setNodeSubIndex(e, getFlags(id));
            // Playing on one's own train clears its open bit. Playing elsewhere on a non-double
            // end sets the player's own bit, while covering a double on another train leaves it
            // unchanged.
            if (dst == (ply + 10)) { // playing on the own train closes it
                turnState.setValue(0, turnState.values[0] & ~(1 << ply));
            } else if (nextLink == null || !PairUtils.isDoubled(nextLink)) {
                turnState.setValue(0, turnState.values[0] | (1 << ply));
            }
            // The turn is not advanced, so update sees the empty hand and records rightEnd.
            if (board.isSlotEmpty(ply + 1)) {
                setDirty(true);
                return;
            }
            // A plain tile ends the turn. A double sets S_PLAY and keeps the same player active.
            if (!PairUtils.isDoubled(e)) {
                turnState.setValue(3, S_UNKNOWN);
                setActiveMask(1 << ((ply + 1) % config.players.size));
            } else {
                turnState.setValue(3, S_PLAY);
            }
            setDirty(true);
        }
    }

    public static final class MexicanTrainRules extends Preset<MexicanTrainRules> {

        public MexicanTrainRules(PlayerRegistry registry) {
            super(registry, "mexican.train", 15, 5, 3, 3, 15, 0, 2, 3, 4, 5, 6);
            addSheet(registry.findProfile(PlayerRegistry.AI_IDS[0]));
            addSheet(registry.findProfile(PlayerRegistry.AI_IDS[1]));
            addSheet(registry.findProfile(PlayerRegistry.AI_IDS[2]));
            enabled = false;
        }

        @Override
        public BitIndexedResource createHelper(int level, Match<MexicanTrainRules> match, int playerSlot) {
            // Levels 0 and 1 choose among the history moves. Level 1 ranks them by the scores
            // below, and level 2 uses MexicanTrainSearch.
            switch (level) {
                case 0:
                    return new RandomMoveSelector<MexicanTrainGame>((MexicanTrainGame) match, playerSlot);
                case 1:
                    return new RandomMoveSelector<MexicanTrainGame>((MexicanTrainGame) match, playerSlot) {
                        private final IntArray moves = new IntArray();
                        private final IntSorter sorter = new IntSorter() {
                            @Override
                            public int compare(final int i, final int j) {
                                // Sorts in descending priority.
                                return getPri(j) - getPri(i);
                            }

                            protected final int getPri(int ndx) {
                                // Moves without a value score 0, so draws and passes rank below
                                // any train placement.
                                int score = position.rules.hasValue(ndx) ? getScore(ndx) : 0;
                                return score;
                            }

                            private int getScore(int ndx) {
                                int score = 0;
                                int ev = position.rules.getTarget(ndx);
                                if (isTrainSlot(ev)) {
                                    SlotNode pi = position.rules.getNodeData(ndx);
                                    // Pip sum times 16 plus a random 0–16. Own-train placements
                                    // add 4096, which outweighs any other move: even a (12,12) on
                                    // the shared train reaches at most 384+16+64 = 464.
                                    score = (PairUtils.getHighNibble(pi) + PairUtils.getLowNibble(pi)) * 16;
                                    score += MathUtils.random(16);
                                    if (ev == 10 + bitIndex)
                                        score += 4096;
                                    else if (ev == 10 + position.config.players.size)
                                        score += 64;
                                }
                                return score;
                            }
                        };

                        @Override
                        public int pickMove(int mask) {
                            // if you can't play - don't play
                            if ((position.getActiveMask() & this.mask) == 0 || !position.hasPending())
                                return -1;
                            moves.clear();
                            moves.addAll(position.getHistory());
                            // Sorts a copy so the game's history keeps its order. The move
                            // returned is the one at the index that sort gives back.
                            int moveIdx = sorter.sort(moves);
                            return moves.get(moveIdx);
                        }
                    };
                case 2:
                    return new MexicanTrainSearch((MexicanTrainGame) match, playerSlot);
            }
            // Reached for any level other than 0, 1 or 2.
            throw new GdxRuntimeException("Unsupported AI profile");
        }
    }
}
