/*
 * Runs a two-player backgammon match on a 28-slot table whose checkers carry ids 0-14 for player 0
 * and 16-30 for player 1, so id >> 4 gives the owner. update lists the legal actions for the
 * active player in a fixed order: opening roll, deal over, answering a cube proposal, rolling with
 * an optional double, then checker moves for each unused die. step applies the chosen move,
 * handling hits, used dice, turn rotation and roll statistics in the shared board array.
 * CubeAction packs cube value, owner and proposal flags into board slot 14; NextDealAction scores
 * a finished deal and either ends the match or re-deals.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.GdxRuntimeException;
import org.welvidex.leaderboard.Leaderboard;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.BitFieldView;
import org.welvidex.backgammon.model.DiceRoll;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PileAccessor;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.Slot;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.search.BitIndexedResource;

/**
 * The Classic <i>Backgammon</i>.
 */
public final class BackgammonGame extends TableGame<BackgammonGame.BackgammonSettings> {
    public final IntValueArray   board     = getModule(IntValueArray.class);
    public final SlotGroup       scores    = getModule(SlotGroup.class);
    /**
     * Two dice; roll outcomes are offered as moves by addRollResults and decoded in step with
     * getFirstDie and getSecondDie.
     */
    public final DiceRoll        dice      = new DiceRoll(moveListener, 2);

    public final CubeAction cubeAction = new CubeAction();
    /**
     * Base move id of the deal-over action; update records it when a deal ends, and step compares
     * against it to detect that it is the only pending move.
     */
    public final int nextDeal  = new NextDealAction().getBase();

    public BackgammonGame(GameSetup<BackgammonSettings> setup) {
        // Slots 0-23 are points, the slots isBarPoint reports (24, 25) receive borne-off checkers,
        // and the slots isOffPoint reports (26, 27) hold hit checkers waiting to re-enter.
        super(setup, 28, 30,
              new IntValueArray(15),
              new SlotGroup(2, Leaderboard.ScoreFormat.highestScore()));
        // Ids skip 15, so player 1's ids start at 16 and the owner bit is bit 4.
        for (int i = 0; i < 15; i++) {
            cardTable.addElement(new SlotMap.SlotNode(i), 0);
            cardTable.addElement(new SlotMap.SlotNode(16 + i), 0);
        }
        setupBoard();
    }

    @Override
    public Action<BackgammonSettings, ? extends Match<BackgammonSettings>> createController() {
        return new StateCopy<>(this, new BackgammonGame(config));
    }

    @Override
    public void advance(float tpf) {
        super.advance(tpf);
    }


    final class NextDealAction extends BitFieldView {
        public NextDealAction() {
            super(moveListener);
        }

        @Override
        public void onChange(int id) {
            // getWinState returns winner index + 1, so s2 is the winner; this only runs after
            // update recorded nextDeal at the end of a deal.
            int s2 = getWinState() - 1;
            //Add points to leaderboard
            int points = getWinPoints(s2);
            scores.addToSlot(s2, points, true);
            // Example: match to 5, winner at 3, gammon with cube 1 adds 2 points, 5 >= 5 ends the
            // match; below the target a new deal is set up.
            if (scores.getSlotValue(s2) >= getMatchPoints())
                endWithResult(scores.findBestSlot(true));
            else setupBoard();
        }

        @Override
        public String describe(int id) {
            return "Next Deal";
        }
    }


    private void setupBoard() {
        // Start points for player 0, who moves toward 23; player 1 gets the mirror 23 - coord,
        // e.g. two checkers on 0 become two on 23, five on 18 become five on 5.
        int[] coords = new int[]{0, 0, 11, 11, 11, 11, 11, 16,
            16, 16, 18, 18, 18, 18, 18};

        for (int i = 0; i < 15; i++) {
            cardTable.relocateElement(cardTable.findElementById(i), coords[i] + 0);
            cardTable.relocateElement(cardTable.findElementById(i + 16), 23 - coords[i] + 0);
        }

        //Reset context
        board.resetAll();

        //Opening roll pending
        board.setValue(2, 1);
    }

    @Override
    public PileAccessor onFinish() {
        return new PileAccessor(moveListener, cardTable, 3);
    }

    public int getMatchPoints() {
        // Falls back to a one-point match when the option is absent.
        return config.options.getInteger("n.points", 1);
    }

    /**
     * Board values:
     * 0-1   dice of the current roll
     * 2     opening roll pending
     * 3     used dice mask
     * 4-5   hits per player
     * 6-7   rolled pips per player
     * 8-9   doubles rolled per player
     * 10-11 dice rolled per player
     * 12-13 dice played per player
     * 14: 0-2    Cube value (log2)
     * 3-4    Cube owner + 1
     * 5      Double proposed
     * 6      Resign proposed
     */

    public boolean isCubeOwned() {
        // Reads slot 2, the opening-roll flag set by setupBoard and cleared in step once the
        // opening roll has a winner; update and step use it to run the opening phase.
        return board.values[2] == 1;
    }

    public boolean canDouble() {
        int nPoints = getMatchPoints();
        if (config.options.getBoolean("crawford", true)) {
            // With the Crawford option, doubling needs both scores below nPoints - 1; e.g. match
            // to 5, scores 4 and 2 gives false.
            return scores.getSlotValue(0) < nPoints - 1 && scores.getSlotValue(1) < nPoints - 1;
        }
        else {
            // Without it, doubling is blocked only when both players sit at nPoints - 1 or more;
            // scores 4 and 2 give true.
            return !(scores.getSlotValue(0) >= nPoints - 1 && scores.getSlotValue(1) >= nPoints - 1);
        }
    }

    public int getCubeValue() {
        // Low 3 bits hold log2 of the value: 3 gives 8, 0 gives 1.
        return 1 << (board.values[14] & 7);
    }

    /**
     * Cube owner, or -1 while the cube is in the middle.
     */
    public int getCubeOwner() {
        // Bits 3-4 hold owner + 1, so 0 decodes to -1 (centred).
        return (board.values[14] >> 3 & 3) - 1;
    }

    private boolean isGameOver() {
        // True once bit 6 or anything above is set, which only the dropCube branch writes.
        return board.values[14] >> 6 != 0;
    }

    public boolean isDieUsed(int m) {
        int used = board.values[3];
        // For doubles each index m owns two bits (m = 0 bits 0-1, m = 1 bits 2-3) and counts as
        // used only when both are set; otherwise bit m alone marks die m.
        if (getDie(0) == getDie(1)) return (used >> (m * 2) & 3/*2bits*/) == 3;
        //normal die
        return (used >> m & 1) == 1;
    }

    private boolean isBearingOff(int player) {
        int start = player << 4;
        for (int i = 0; i < 15; i++) {
            int p = cardTable.slotOf(cardTable.findElementById(start + i).key);
            if (isOffPoint(p)) return false; //still on the bar
            // Every checker must already be in its home area (18-23 for player 0, 0-5 for player
            // 1) or borne off; any checker elsewhere blocks bearing off.
            if (!isHomeSide(player, p) && !isBarPoint(p)) return false;
        }
        return true;
    }


    @Override
    public void update() {
        // Active player is the lowest set bit of the mask: mask 1 gives 0, mask 2 gives 1.
        final int me = Integer.numberOfTrailingZeros(getActiveMask());

        if (isCubeOwned()) {
            //Opening roll: each player rolls one die
            dice.addRollResults(0, getHistory());
            return;
        }

        // A deal ends on a drop or resign, or when the active player has all 15 checkers in its
        // tray; only nextDeal is then offered.
        if (isGameOver() || cardTable.getSlotCount(me + 24) == 15) {
            record(nextDeal);
            return;
        }

        //New cube proposal?
        if (board.values[14] >> 5 != 0) {
            // Bit 5 means a double was just proposed; the mask was already rotated to the
            // opponent, who may only drop or take.
            record(cubeAction.getAt(cubeAction.dropCube));
            record(cubeAction.getAt(cubeAction.takeCube));
            return;
        }

        //Roll the dice
        if (getDie(0) == 0 || getDie(1) == 0) {
            // A double is offered before rolling only if the match score allows it, the cube is
            // below 64 and it is centred or owned by the active player.
            if (canDouble() && getCubeValue() < 64) {
                int cowner = getCubeOwner();
                if (cowner == -1 || cowner == me)
                    record(cubeAction.getAt(cubeAction.doubleCube));
            }
            // Roll results are offered only for die slots still at zero.
            if (getDie(0) == 0)
                dice.addRollResults(0, getHistory());
            if (getDie(1) == 0)
                dice.addRollResults(1, getHistory());
            return;
        }

        //normal die
        if (getDie(0) != getDie(1)) {
            // Bits 0 and 1 of slot 3 mark which of two different dice is spent; doubles list moves
            // for the single value and step counts up to four uses.
            if ((board.values[3] & 1) == 0)
                moveChecker(getDie(0), me);
            if ((board.values[3] & 2) == 0)
                moveChecker(getDie(1), me);
        }
        //Doubles
        else
            moveChecker(getDie(0), me);
    }


    private void moveChecker(int dice, int player) {
        //Check reentries
        if (!cardTable.isSlotEmpty(player + 26)) {
            SlotMap.SlotNode node = cardTable.slots[player + 26];
            if (node == null || (node.index >> 4) != player) return;
            // Entry point: player 0 enters at die - 1 (a 3 enters on 2), player 1 at 24 - die (a 3
            // enters on 21).
            int to = player == 0 ? dice - 1 : 24 - dice;
            if (0 <= to && to < 24) {
                node = cardTable.slots[to + 0];
                // A target is open when empty, topped by an own checker, or holding a lone
                // opposing checker with no node below it.
                if (node == null || (node.index >> 4) == player || node.prev == null)
                    record(rules.getIndexed(cardTable.slots[player + 26],
                                             to, false, dice));
            }
            return;
        }

        //-- Normal moves

        //+ if we play toward 23, - for toward 0
        int incr = player == 0 ? +dice : -dice;

        //if all men on final area
        boolean isFinal = isBearingOff(player);

        // Each own top checker on points 0-23 may yield a bear-off move and a normal move for this
        // die.
        for (int i = 0; i < 24; i++) {
            SlotMap.SlotNode node = cardTable.slots[i + 0];
            //select the piece
            if (node != null && (node.index >> 4) == player) {

                if (isFinal)
                    if (player == 0) {
                        //exact bear off
                        if (i == 24 - dice)
                            record(rules.getIndexed(node, 24 + player, false, dice));
                            //higher die: only from the farthest occupied point
                        else if (i > 24 - dice) {
                            //no other man may stand farther from home
                            boolean epuise = false;
                            // Scans points 17 up to i - 1; e.g. die 6 with a checker on 20: 24 - 6
                            // = 18 < 20, so the move is allowed only if no own checker stands on
                            // 17-19.
                            for (int j = 17; j < i && !epuise; j++) {
                                Slot np = cardTable.slots[j + 0];
                                epuise = (np != null && (np.index >> 4 == player));
                            }
                            if (!epuise) record(rules.getIndexed(node, 24 + player, false, dice));
                        }
                    }
                    else
                    {                    // exact bear off
                        // Player 1 bears off exactly when the point is die - 1, e.g. a 3 from
                        // point 2.
                        if (i == dice - 1)
                            record(rules.getIndexed(node, 24 + player, false, dice));
                            //higher die: only from the farthest occupied point
                        else if (i < dice - 1) {
                            boolean epuise = false;
                            // Mirror rule: a higher die is allowed only if no own checker stands
                            // on points i + 1 to 5.
                            for (int j = 5; j > i && !epuise; j--) {
                                Slot np = cardTable.slots[j + 0];
                                epuise = (np != null && (np.index >> 4 == player));
                            }
                            if (!epuise) record(rules.getIndexed(node, 24 + player, false, dice));
                        }
                    }

                //target point of a normal move
                int newIndex = i + incr;
                // Targets off the board are not listed here; bearing off is handled above.
                if (0 <= newIndex && newIndex < 24) {
                    node = cardTable.slots[newIndex + 0];
                    // Same landing rule as for re-entry.
                    if (node == null || (node.index >> 4) == player || node.prev == null)
                        record(rules.getIndexed(cardTable.slots[i + 0], newIndex, false, dice));
                }
            }
        }

    }


    @Override
    public void step(int move) {
        // Read before super.step, which may change the active mask, so statistics go to the mover.
        int me = Integer.numberOfTrailingZeros(getActiveMask());

        super.step(move);
        // Counts each checker move in slot me + 12.
        if (rules.hasValue(move))
            board.incrementValue(me + 12);

        //-- Handle piece captures
        if (rules.hasValue(move)) {
            SlotMap map = cardTable;
            int target = rules.getTarget(move);
            SlotMap.SlotNode p = map.slots[target];
            // After the move the target's top is the moved checker; a lone opposing checker
            // beneath it goes to its owner's slot 26 or 27 and the hit is counted in me + 4.
            if (p.prev != null && p.prev.index >> 4 != me) {
                map.relocateElement(p.prev, (p.prev.index >> 4) + 26);
                //Board statistics : hits
                board.incrementValue(me + 4);
            }

            //-- Handle dice values
            int die = rules.getFlags(move);
            int used = board.values[3];//bitmask before this move
            // Marks the first unused bit whose die matches; for doubles 4-4 the mask grows 0, 1,
            // 3, 7, 15, fallback bits 4 and 8 taking the third and fourth use.
            if ((used & 1) == 0 && getDie(0) == die) board.setValue(3, used | 1);
            else if ((used & 2) == 0 && getDie(1) == die) board.setValue(3, used | 2);
            else if ((used & 4) == 0) board.setValue(3, used | 4);
            else board.setValue(3, used | 8);

            // No turn change once the mover has all 15 off; update then records nextDeal.
            if (map.getSlotCount(me + 24) != 15) {
                //Is the player's dice turn over?
                if (//normal dice
                    getDie(0) != getDie(1) && Integer.bitCount(used) == 1 ||
                    //dbls
                    getDie(0) == getDie(1) && Integer.bitCount(used) == 3) {
                    //next dice
                    board.setValue(0, 0);
                    // used is the mask before this move, so one prior bit means the second of two
                    // dice, three means the fourth of doubles; dice and mask are cleared and the
                    // turn passes.
                    board.setValue(1, 0);
                    board.setValue(3, 0);
                    rotateMask();
                }
            }
        }
        else if (dice.hasValue(move)) {
            if (isCubeOwned()) {
                //Opening roll: save the player's die
                board.setValue(me + 0, dice.getSecondDie(move));

                // Only one player has rolled its opening die, so the other rolls next.
                if (getDie(0) == 0 || getDie(1) == 0) {
                    rotateMask();
                }
                else if (getDie(0) == getDie(1)) {
                    //Tie: roll again
                    board.setValue(0, 0);
                    board.setValue(1, 0);
                    // A tie clears both dice and hands the opening roll back to player 0.
                    setActiveMask(1);
                    me = 0;
                }
                else if (getDie(0) > getDie(1)) {
                    //Player 0 starts
                    board.setValue(2, 0);
                    // The higher opening die wins; clearing slot 2 leaves both opening dice in
                    // place as that player's first roll.
                    setActiveMask(1);
                    me = 0;
                }
                else if (getDie(0) < getDie(1)) {
                    //Player 1 starts
                    board.setValue(2, 0);
                    setActiveMask(2);
                    me = 1;
                }
            }
            else board.setValue(dice.getFirstDie(move) + 0, dice.getSecondDie(move));

            // Any roll resets the used-dice mask.
            board.setValue(3, 0); //reset mask
            if (getDie(0) != 0 && getDie(1) != 0) {
                //Roll statistics
                boolean dbl = getDie(0) == getDie(1);
                if (dbl) board.incrementValue(me + 8);
                board.addToValue(me + 6, getDie(0) + getDie(1));
                // Statistics only once both dice are known; e.g. 5-5 adds 10 pips, one double and
                // 4 dice.
                board.addToValue(me + 10, dbl ? 4 : 2);
            }
        }

        setDirty(false);
        //--------- Special Features -----------------
        if (!isFinished()) {
            //No move available: pass the turn
            if (!hasPending()) {
                board.setValue(0, 0);
                board.setValue(1, 0);
                rotateMask();
            }
            //Only the next deal is left
            else if (getHistory().size == 1 && getHistory().first() == nextDeal &&
                     rules.hasValue(move) &&
                     getDie(0) != 0) {
                // When a checker move leaves only the deal-over action, the dice left unplayed (4
                // or 2 minus used bits, e.g. 4 - 3 = 1) are added to slot me + 12.
                int left = getDie(0) == getDie(1) ? 4 : 2;
                //Board statistics : unused dice
                left -= Integer.bitCount(board.values[3]);
                board.addToValue(me + 12, left);
            }
        }
        setDirty(true);
    }

    public int getDie(int n) {
        return board.values[0 + n];
    }

    /**
     * Set when game is finished<br/>
     *
     * @return 0 while in play, else the winner's index + 1<br/>
     */
    public int getWinState() {
        //Resigned: the other player wins
        if (isGameOver()) return 1 - Integer.numberOfTrailingZeros(getActiveMask()) + 1;
        //P1 (player=0) off
        if (cardTable.getSlotCount(24) == 15) return 1;
        //P2 off
        else if (cardTable.getSlotCount(25) == 15) return 2;
        return 0;
    }

    public int getMoveFrom(int i) {
        // Returns slot i + 6, player i's rolled pip total.
        return board.values[i + 6];
    }

    public int getMoveTo(int i) {
        return board.values[i + 8];
    }

    public int getMoveDelta(int i) {
        // Dice rolled (slot i + 10) minus the count in slot i + 12.
        return board.values[i + 10] - board.values[i + 12];
    }

    public int getMoveStart(int i) {
        // Returns slot i + 4, player i's hit count.
        return board.values[i + 4];
    }

    public int getWinPoints(int i) {
        // r is the winner index, or -1 while in play, so every player gets 0 then.
        final int r = getWinState() - 1;
        if (i != r) return 0;
        int cv = getCubeValue();
        // A dropped or resigned deal scores just the cube value.
        if (isGameOver()) return cv;
        if (i != r) return 0;
        //Single, gammon or backgammon
        int o = 1 - r;
        // If the loser has borne off any checker it is a single game.
        if (cardTable.getSlotCount(o + 24) > 0) return cv;
        int start = o << 4;
        for (int j = 0; j < 15; j++) {
            int p = cardTable.slotOf(cardTable.findElementById(start + j).key);
            // A loser checker still waiting in slot 26/27 or inside the winner's home triples the
            // cube; otherwise a gammon doubles it, e.g. cube 2 gives 4.
            if (isOffPoint(p)) return cv * 3;
            if (isHomeSide(r, p)) return cv * 3;
        }
        return cv * 2;
    }


    private static boolean isHomeSide(int player, int p) {
        return player == 0 && 18 <= p && p < 24
               || player == 1 && 0 <= p && p < 6;
    }

    //region Point & Row helper
    public static boolean isPoint(int row) { return row >= 0 && row < 24; }

    public static boolean isBarPoint(int i) { return i == 24 || i == 25; }

    public static boolean isOffPoint(int i) { return i == 26 || i == 27; }

    /**
     * Works on checker ids, where id >> 4 is the owner.
     */
    public static int getPointRow(int i) { return i >> 4; }
    //endregion

    public final class CubeAction extends BitFieldView {
        /**
         * Sub-action ids decoded by extractBits in onChange.
         */
        public final int doubleCube = 0, takeCube = 1, dropCube = 2;

        public CubeAction() { super(moveListener, 2); }

        @Override
        public int getAt(int id) {
            return super.getAt(id);
        }

        @Override
        public void onChange(int id) {
            final int me = Integer.numberOfTrailingZeros(getActiveMask());
            int cv;
            switch (extractBits(id, 0)) {
                case takeCube:
                    cv = getCubeValue();
                    // Take keeps the cube value, makes the taker owner and clears the proposal
                    // bit; rotateMask returns the turn to the doubler to roll.
                    board.setValue(14, Integer.numberOfTrailingZeros(cv) | (me + 1) << 3 |
                                       (false/*dbl_quest*/ ? 1 << 5 : 0) | (false ? 1 << 6 : 0));
                    //Doubling player rolls again
                    rotateMask();
                    break;
                case doubleCube:
                    cv = getCubeValue();
                    // Double stores log2 of twice the value (cube 2 becomes 4, stored as 2), gives
                    // ownership to the opponent, sets bit 5 and passes the turn for an answer.
                    board.setValue(14, Integer.numberOfTrailingZeros(cv * 2) | ((1 - me) + 1) << 3 |
                                       (true/*dbl_quest*/ ? 1 << 5 : 0) | (false ? 1 << 6 : 0));
                    rotateMask();
                    break;
                case dropCube:
                    cv = getCubeValue();
                    // Drop halves the proposed value back (4 back to 2) and sets bit 6; the mask
                    // stays on the dropping player, so getWinState awards the other player that
                    // value.
                    board.setValue(14, Integer.numberOfTrailingZeros(cv / 2) | (me + 1) << 3 |
                                       (false/*dbl_quest*/ ? 1 << 5 : 0) | (true ? 1 << 6 : 0));
                    break;
            }
        }

        @Override
        public String describe(int id) {
            // Every id yields the same text pattern with its numeric sub-id.
            switch (extractBits(id, 0)) {
                case takeCube:
                case doubleCube:
                case dropCube:
                default:
                    return "Videau Action #" + extractBits(id, 0);
            }
        }
    }

    public static final class BackgammonSettings extends Preset<BackgammonSettings> {
        public BackgammonSettings(PlayerRegistry peg) {
            super(peg, "backgammon", 20, 3, 3, 6, 15, 2, 2);
            // Selectable match lengths, defaulting to one point.
            addSet("n.points", 1, 3, 5, 7, 11, 15);
            addBool("crawford", true);
            addSheet(peg.findProfile(PlayerRegistry.AI_IDS[1]));
        }

        @Override
        public BitIndexedResource createHelper(int key, Match<BackgammonSettings> table, int player) {
            // Only helper key 0 exists; any other key raises an exception.
            if (key != 0) {
                throw new GdxRuntimeException("Invalid Ai Id requested");
            }
            return new BackgammonAi((BackgammonGame) table, player);
        }

    }
}
