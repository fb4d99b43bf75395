/*
 * Runs a three-dice chip game on the Match framework. An int state array holds the dice, roll
 * counters, phase, lock mask and one packed combination per player, and a slot group holds each
 * player's chips. update lists the active player's legal positions through the roll, lock, mark,
 * bet and next-deal views. step hands the chosen position to the action tree, whose onChange
 * handlers change the state. Without auto.charge play starts with a one-die roll-off (phase 0),
 * then deals 21 chips out of a pot (phase 1), then moves chips between players (phase 2) until the
 * round's highest scorer has none left.
 */
package org.welvidex.games;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.IntArray;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.BitFieldView;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.StateTree;
import org.welvidex.search.BitIndexedResource;
import org.welvidex.search.RandomMoveSelector;
import org.welvidex.leaderboard.Leaderboard;
import org.welvidex.util2.StringUtils;

/**
 * Die combo game
 */
public final class ZanzibarGame extends Match<ZanzibarGame.ZanzibarProfile> {

    /**
     * Default options plus the AI helpers; the two sheets come from the registry's first and
     * fourth AI ids.
     */
    public final static class ZanzibarProfile extends Preset<ZanzibarProfile> {

        /**
         * Create a new game profile with default settings
         *
         * @param pr player registry
         */
        public ZanzibarProfile(PlayerRegistry pr) {
            super(pr, "zanzibar", 15, 4, 3, 4, 20, 0, 2, 3, 4, 5, 6);
            addSheet(pr.findProfile(PlayerRegistry.AI_IDS[0]));
            addSheet(pr.findProfile(PlayerRegistry.AI_IDS[3]));

            // variant sets the tie order in scoreCombo, bet.variant (0 to 2) decides whether
            // update offers mark or bet, and auto.charge makes the game constructor deal the chips
            // and start in phase 2.
            addSet("variant", 0, 1);
            addSet("bet.variant", 0, 1, 2);
            addBool("auto.charge", true);
        }

        @Override
        public BitIndexedResource createHelper(int specificity, Match<ZanzibarProfile> match, int bitIndex) {
            // Specificity 0 is the plain RandomMoveSelector, 1 a subclass that overrides pickMove
            // with fixed rules, and any other value throws.
            switch (specificity) {
                case 0: // random moves
                    return new RandomMoveSelector<ZanzibarGame>((ZanzibarGame) match, bitIndex);
                case 1: // rule-based opponent
                    return new RandomMoveSelector<ZanzibarGame>((ZanzibarGame) match, bitIndex) {

                        @Override
                        public int pickMove(int mask) {

                            // Returns -1 when no active player is in this helper's mask, that is,
                            // when it is not this helper's turn.
                            if ((position.getActiveMask() & this.mask) == 0)
                                return -1;

                            // Next deal is taken first whenever it is listed.
                            if (position.containsPending(((ZanzibarGame) position).nextDealIndex)) {
                                return ((ZanzibarGame) position).nextDealIndex;
                            }
                            IntArray h = position.getHistory();
                            // With a single listed move there is nothing to choose.
                            if (h.size == 1)
                                return h.first();

                            int nrolls = ((ZanzibarGame) position).state.values[3] /*getRollCount()*/;
                            // rmax is the number of rolls still left, e.g. a limit of 3 after one
                            // roll gives 2.
                            int rmax = ((ZanzibarGame) position).state.values[4] /*getMaxRolls()*/ - nrolls;

                            int lock_dice = 0;
                            boolean gotoBet = false;

                            // If the selected score is enough, mark progress
                            if (position.containsPending(((ZanzibarGame) position).markIndex) &&
                                    ((ZanzibarGame) position).scorePacked(((ZanzibarGame) position).state.values[7 + bitIndex]) >= 4096) {
                                // 4096 is 4 << 10, so this stops on 4-2-1, 1-1-1, or a pair of
                                // ones or a triple whose top die is 4 to 6.
                                return ((ZanzibarGame) position).markIndex;
                            }

                            if (nrolls > 0) {

                                // a0 to a2 are the player's sorted combination, highest first;
                                // nthDieWithValue instead finds the raw die position in slots 0 to
                                // 2, which is what the lock bits use.
                                int a0 = ((ZanzibarGame) position).state.values[7 + bitIndex] & 0xF;
                                int a1 = (((ZanzibarGame) position).state.values[7 + bitIndex] >> 4) & 0xF;
                                int a2 = (((ZanzibarGame) position).state.values[7 + bitIndex] >> 8) & 0xF;

                                // lock 4-2, 2-1 or 4-1, else a pair of ones or of high values
                                if (nthDieWithValue(4, 0) != -1 && nthDieWithValue(2, 0) != -1) {
                                    // Example: dice 2, 5, 4 give positions 2 and 0 for values 4
                                    // and 2, so lock_dice becomes 0b101.
                                    lock_dice = lock_dice | (1 << nthDieWithValue(4, 0)) | (1 << nthDieWithValue(2, 0));
                                    gotoBet = true;
                                } else if (nthDieWithValue(2, 0) != -1 && nthDieWithValue(1, 0) != -1) {
                                    lock_dice = lock_dice | (1 << nthDieWithValue(2, 0)) | (1 << nthDieWithValue(1, 0));
                                    gotoBet = true;
                                } else if (nthDieWithValue(4, 0) != -1 && nthDieWithValue(1, 0) != -1) {
                                    lock_dice = lock_dice | (1 << nthDieWithValue(4, 0)) | (1 << nthDieWithValue(1, 0));
                                    gotoBet = true;
                                } else if (a0 == a1 && (a0 >= 4 || a0 == 1)) {
                                    lock_dice = lock_dice | (1 << nthDieWithValue(a0, 0)) | (1 << nthDieWithValue(a0, 1));
                                    // A pair of fours is kept without betting; a pair of ones,
                                    // fives or sixes also sets gotoBet.
                                    gotoBet = a0 == 1 || a0 >= 5;
                                } else if (a1 == a2 && (a1 >= 4 || a1 == 1)) {
                                    lock_dice = lock_dice | (1 << nthDieWithValue(a1, 0)) | (1 << nthDieWithValue(a1, 1));
                                    gotoBet = a1 == 1 || a1 >= 5;
                                } else if (a0 == a2 && (a0 >= 4 || a0 == 1)) {
                                    lock_dice = lock_dice | (1 << nthDieWithValue(a0, 0)) | (1 << nthDieWithValue(a0, 1));
                                    gotoBet = a0 == 1 || a0 >= 5;
                                }

                                // Current lock mask in the same bit layout as lock_dice.
                                int cur_locked = 0;
                                if (position.isLocked(0)) cur_locked |= 1;
                                if (position.isLocked(1)) cur_locked |= 2;
                                if (position.isLocked(2)) cur_locked |= 4;

                                if (cur_locked != lock_dice) {
                                    // Only the lowest differing die is toggled per call, and later
                                    // calls continue until the masks match; e.g. current 0b010 and
                                    // wanted 0b101 give xor 0b111, so die 0 toggles first. update
                                    // lists one toggle per die once a roll is made, which holds
                                    // here since nrolls > 0.
                                    int d = Integer.numberOfTrailingZeros(cur_locked ^ lock_dice);
                                    int apos = ((ZanzibarGame) position).lockAction.setLocked(d, !position.isLocked(d));
                                    return apos;
                                }

                            }

                            // The bet is only used while more than one roll remains.
                            if (gotoBet && rmax > 1 && position.containsPending(((ZanzibarGame) position).betIndex)) {
                                return ((ZanzibarGame) position).betIndex;
                            }

                            if (position.anyMatch(((ZanzibarGame) position).rollAction)) {
                                // pick a random roll
                                int ai;
                                // The draw repeats until it hits a roll entry, so it relies on the
                                // anyMatch check above to end.
                                do {
                                    ai = position.getHistory().random();
                                } while (!((ZanzibarGame) position).rollAction.hasValue(ai));

                                return ai;
                            }

                            // Anything else falls back to the base selector.
                            return super.pickMove(mask);
                        }

                        // Returns the position of the (n+1)th die showing v, or -1; e.g. dice 1,
                        // 6, 1 with v = 1 and n = 1 give 2.
                        private int nthDieWithValue(int v, int n) {
                            for (int i = 0; i < 3; ++i) {
                                if (((ZanzibarGame) position).state.values[0 + i] == v) {
                                    if (--n < 0) return i;
                                }
                            }
                            return -1;
                        }

                    };
                default:
                    throw new GdxRuntimeException("Unsupported AI profile");
            }
        }

    }

    /**
     * Each player's chip holdings.
     */
    private final SlotGroup dice;
    /**
     * Slots 0 to 2 are die values (-1 before a roll), 3 the roll count, 4 the roll limit, 5 the
     * phase, 6 the lock mask, and 7 onward one packed combination per player, where 0 means not
     * yet rolled.
     */
    public final IntValueArray state;
    public final StateTree actions;
    public final RollDiceAction rollAction;
    public final DiceLockAction lockAction;
    /**
     * Base positions of the single-position actions, recorded by update and matched by the AI.
     */
    public final int nextDealIndex;
    public final int markIndex;
    public final int betIndex;
    public final int variant;
    /**
     * Scratch buffer for enumerateCombos, shared by every call.
     */
    private final int[] combo = new int[3];

    /**
     * One position per face triple; describe reads the three die fields 0 to 2.
     */
    public final class RollDiceAction extends BitFieldView {

        RollDiceAction(StateTree st) {
            super(st, 3, 3, 3);
        }

        @Override
        public void onChange(final int bits) {

            int onFinish = onFinish();
            // The roller is the lowest set bit of the active mask.
            int player = Integer.numberOfTrailingZeros(getActiveMask());

            switch (onFinish) {
                case 0: {

                    // In the roll-off only the first die counts; it is stored both as die 0 and as
                    // the player's entry.
                    state.setValue(0, super.extractBits(bits, 0));
                    state.setValue(player + 7, super.extractBits(bits, 0));

                    int mindi = -1;
                    int minval = 7;
                    int cnt = 0;

                    // The first player still at 0 is asked to roll; once all have rolled, the
                    // lowest value and how many share it are found.
                    for (int i = 0; i < config.players.size; ++i) {
                        int di = state.values[i + 7];
                        if (di == 0) { // player must roll
                            setActiveMask(1 << i);
                            mindi = -1;
                            break;
                        }
                        if (di < minval) {
                            minval = di;
                            mindi = i;
                            cnt = 1;
                        } else if (di == minval) cnt++;
                    }
                    if (mindi != -1) {
                        if (cnt == 1) {
                            // A unique lowest roller takes the turn, and update then offers next
                            // deal.
                            setActiveMask(1 << mindi);
                        } else {
                            // On a tie the tied players are reset to 0 to roll again, and the rest
                            // get bit 0x1000 so they are never asked again and stay above any die
                            // in the minimum search; e.g. rolls 2, 5, 2 reset players 0 and 2 and
                            // leave player 1 at 0x1005.
                            for (int i = 0; i < config.players.size; ++i) {
                                int di = state.values[i + 7];
                                if (di == minval) {
                                    state.setValue(i + 7, 0); // Reset
                                    if (i != player) setActiveMask(1 << i);
                                } else {
                                    state.setValue(i + 7, di | 0x1000); // Mark out of the roll-off
                                }
                            }
                        }
                    }
                    break;
                }

                case 1:
                case 2:
                    // Only nonzero fields are written; locked dice come through enumerateCombos
                    // with their current value, so they stay unchanged.
                    for (int i = 0; i < 3; ++i) {
                        int di = super.extractBits(bits, i);
                        if (di > 0) state.setValue(0 + i, di);
                    }

                    int d0 = getDie(0);
                    int d1 = getDie(1);
                    int d2 = getDie(2);

                    // These three compare-swaps leave d2 highest, d0 middle and d1 lowest; e.g. 5,
                    // 1, 2 end as d2 = 5, d0 = 2, d1 = 1, packed as 0x125.
                    if (d0 < d1) {
                        int t = d0;
                        d0 = d1;
                        d1 = t;
                    }

                    if (d0 >= d2) {
                        int t = d0;
                        d0 = d2;
                        d2 = t;
                    }

                    if (d1 >= d0) {
                        int t = d0;
                        d0 = d1;
                        d1 = t;
                    }

                    // Packed combo: highest in the low nibble, lowest in the high nibble
                    state.setValue(player + 7, (d2 | (d1 << 8)) | (d0 << 4));

                    // When the count reaches the limit, mark is applied through actions.restore,
                    // the same call step makes for a chosen position, so the turn passes without a
                    // separate mark move.
                    state.addToValue(3, 1);

                    // Last roll
                    if (state.values[3] == state.values[4]) {
                        // force marking
                        actions.restore(markIndex);
                    }

                    break;
            }

        }

        @Override
        public String describe(int position) {
            return StringUtils.format("%08x Roll Dice %d %d %d",
                    position, super.extractBits(position, 0), super.extractBits(position, 1), super.extractBits(position, 2));
        }

    }

    /**
     * Each position pairs a die index (field 0) with a target lock flag (field 1).
     */
    public final class DiceLockAction extends BitFieldView {

        DiceLockAction(StateTree st) {
            super(st, 3, 1);
        }

        public int setLocked(int i, boolean locked) {
            // Position that sets die i to the given lock state; update and the AI use it as a
            // toggle.
            return super.getIndexed(i, locked ? 1 : 0);
        }

        private boolean isDieLocked(int valueIndex) {
            return extractBits(valueIndex, 1) == 1;
        }

        @Override
        public void onChange(int bits) {
            // Sets or clears bit i of slot 6 for the die in field 0.
            int bmask = state.values[6];
            if (isDieLocked(bits))
                state.setValue(6, bmask | (1 << extractBits(bits, 0)));
            else
                state.setValue(6, bmask & ~(1 << extractBits(bits, 0)));
        }

        @Override
        public String describe(int position) {
            return StringUtils.format("%08x [Lock dice %d to %b]",
                    position, extractBits(position, 0), isDieLocked(position));
        }

    }

    /**
     * Settles a round, or ends the roll-off in phase 0.
     */
    final class NextDealAction extends BitFieldView {

        NextDealAction(StateTree st) {
            super(st);
        }

        @Override
        public void onChange(int bits) {

            int onFinish = onFinish();

            // Phase 0 ends: the pot deal starts, and the roll-off loser, still active, rolls
            // first.
            if (onFinish == 0) {
                state.setValue(5, 1);
                resetState();
                return;
            }

            // Round loser and round winner by combination, searched from the active player.
            int mindi = findMinDie();
            int maxdi = findMaxDie();

            if (onFinish == 1) {
                // Example: with 5 chips left in the pot and a best combination of 6-6-6 worth 6,
                // the loser gets 5, the pot is empty and phase 2 begins.
                int score = getCappedScore(getRemaining());
                dice.setSlot(mindi, dice.getSlotValue(mindi) + score, false);
                if (getRemaining() == 0) {
                    state.setValue(5, 2);
                }
                setActiveMask(1 << mindi);
            } else {
                // Transfer points from the highest to the lowest scorer
                int score = getCappedScore(dice.getSlotValue(maxdi));
                // Example: a best combination of 4-2-1 worth 10 against a winner holding 3 moves 3
                // chips, leaves the winner at 0 and ends the match.
                dice.setSlot(mindi, dice.getSlotValue(mindi) + score, false);
                dice.setSlot(maxdi, dice.getSlotValue(maxdi) - score, false);

                if (dice.getSlotValue(maxdi) == 0) {
                    endWithResult(1 << maxdi);
                    return;
                }
                setActiveMask(1 << mindi);
            }
            // The loser opens the next round.
            resetState();
        }

        @Override
        public String describe(int position) {
            return "Next Deal";
        }

    }

    final class MarkAction extends BitFieldView {

        MarkAction(StateTree st) {
            super(st);
        }

        @Override
        public void onChange(int bits) {


            // If only one player has a combination, that first marker's roll count becomes
            // everyone's limit; e.g. stopping after 2 of 3 rolls sets the limit to 2.
            int n = 0;
            for (int i = 0; i < config.players.size; ++i) {
                if (state.values[7 + i] != 0) n++;
            }

            if (n == 1)
                state.setValue(4, state.values[3]);

            // Next player after the active one who still has points and has not rolled
            int baseMask = Integer.numberOfTrailingZeros(getActiveMask());
            int nextMask = -1;

            // Starting at 1 skips the current player. In phase 2, players with no chips are passed over.
            for (int i = 1; i < config.players.size; ++i) {
                // Cyclic order from the active player; an entry still at 0 has not rolled this
                // round.
                int idx = (baseMask + i) % config.players.size;
                if (onFinish() == 2 && dice.getSlotValue(idx) == 0) continue;
                if (state.values[idx + 7] == 0) {
                    nextMask = idx;
                    break;
                }
            }

            // round over
            if (nextMask == -1) {
                // No one is left to roll, so the lowest combination takes the turn, with no roll
                // left: only settling the round remains.
                setActiveMask(1 << findMinDie());
                // With the count equal to the limit, update lists only next deal for the round
                // loser.
                state.setValue(3, state.values[4]);
                return;
            }

            setActiveMask(1 << nextMask);

            // Clear locks
            state.setValue(6, 0);
            // Die values stay, but with the locks cleared the next roll covers all three dice.
            state.setValue(3, 0);
        }

        @Override
        public String describe(int position) {
            return "Mark (stop rolling, mark and pass to next player)";
        }

    }

    final class BetAction extends BitFieldView {

        BetAction(StateTree st) {
            super(st);
        }

        @Override
        public void onChange(int bits) {
            // Example: limit 3 and count 1 give count 2, so one roll is left, and that roll
            // reaches the limit and forces the mark.
            state.setValue(3, state.values[4] - 1);
        }

        @Override
        public String describe(int position) {
            return "Bet (roll once and stop)";
        }

    }

    public ZanzibarGame(GameSetup<ZanzibarProfile> setup) {

        // Thirteen state slots leave room for player entries up to index 12.
        super(setup, new IntValueArray(13), new SlotGroup(setup.players.size, Leaderboard.ScoreFormat.highestScore()));

        dice = getModule(SlotGroup.class);
        state = getModule(IntValueArray.class);

        actions = new StateTree();
        rollAction = new RollDiceAction(actions);
        lockAction = new DiceLockAction(actions);
        NextDealAction nextDealAction = new NextDealAction(actions);
        MarkAction markAction = new MarkAction(actions);
        BetAction betAction = new BetAction(actions);

        nextDealIndex = nextDealAction.getBase();
        markIndex = markAction.getBase();
        betIndex = betAction.getBase();

        variant = setup.options.getInteger("variant", 0);

        if (setup.options.getBoolean("auto.charge", true)) {
            // Example: 4 players get 5 chips each, and the 1 chip left over goes to a random
            // player.
            int chargePerPlayer = 21 / setup.players.size;
            int leftMore = 0;
            for (int i = 0; i < setup.players.size; ++i) {
                dice.setSlot(i, chargePerPlayer, false);
            }
            leftMore = 21 - chargePerPlayer * setup.players.size;
            while (leftMore > 0) {
                dice.addToSlot(MathUtils.random(setup.players.size - 1), 1, false);
                leftMore--;
            }
            int mindi = -1;
            int maxdi = -1;
            // Finds the player with the most chips; here mindi holds the chip count and maxdi the
            // index, and each later tie replaces the choice on a coin flip.
            for (int i = 0; i < setup.players.size; ++i) {
                if (dice.getSlotValue(i) > mindi) {
                    mindi = dice.getSlotValue(i);
                    maxdi = i;
                } else if (dice.getSlotValue(i) == mindi) {
                    if (MathUtils.randomBoolean()) maxdi = i;
                }
            }
            // That player opens phase 2 directly.
            setActiveMask(1 << maxdi);
            state.setValue(5, 2);
            resetState();
        } else {
            // Without auto.charge the game starts with the roll-off.
            state.setValue(5, 0);
            resetState();
        }

    }

    @Override
    public Action<ZanzibarProfile, ZanzibarGame> createController() {
        return new StateCopy<>(this, new ZanzibarGame(config));
    }

    /**
     * Starts a round for the current phase, so the phase must be set before the call: one roll in
     * phases 0 and 1, three in phase 2, dice at -1, all combinations at 0 and no locks.
     */
    private void resetState() {

        state.setValue(3, 0); // nrolls

        switch (onFinish()) {
            case 0:
                state.setValue(4, 1); // maxrolls
                break;
            case 1:
                state.setValue(4, 1); // maxrolls
                break;
            case 2:
                state.setValue(4, 3); // maxrolls
                break;
        }

        for (int i = 0; i < 3; ++i)
            state.setValue(0 + i, -1); // Die values

        for (int i = 0; i < config.players.size; ++i)
            state.setValue(7 + i, 0); // Scores

        state.setValue(6, 0); // lockstate

    }

    @Override
    public void step(int pos) {
        super.step(pos);
        // The chosen position goes to the action tree, whose views' onChange handlers apply the
        // move.
        actions.restore(pos);

        setDirty(true);
    }

    /**
     * Phase in slot 5: 0 roll-off, 1 pot deal, 2 chip transfer.
     */
    public int onFinish() {
        return state.values[5];
    }

    /**
     * Recurses over die positions 0 to 2, fixing locked dice at their value and trying 1 to 6 for
     * the others, and records one roll position at depth 3; k unlocked dice give 6^k positions,
     * e.g. 36 with one die locked.
     */
    private void enumerateCombos(int berrys, int combo[]) {
        switch (berrys) {
            case 3:
                record(rollAction.getIndexed(combo[0], combo[1], combo[2]));
                break;
            default:
                if (isLocked(berrys)) {
                    combo[berrys] = getDie(berrys);
                    enumerateCombos(berrys + 1, combo);
                } else {
                    for (int k = 1; k <= 6; ++k) {
                        combo[berrys] = k;
                        enumerateCombos(berrys + 1, combo);
                    }
                }
                break;
        }
    }

    public int getDie(int i) {
        return state.values[i + 0];
    }

    public int getRollCount() {
        return state.values[3];
    }

    public int getMaxRolls() {
        return state.values[4];
    }

    public boolean isLocked(int i) {
        return (state.values[6] & (1 << i)) != 0;
    }

    /**
     * b = 0 is the highest die of player i's combination and b = 2 the lowest.
     */
    public int getPackedDie(int i, int b) {
        int p = state.values[i + 7];
        if (b == 0) return p & 0xF;
        if (b == 1) return (p >> 4) & 0xF;
        return (p >> 8) & 0xF;
    }

    /**
     * Expects dice sorted highest first; score >> 10 is the chip value, e.g. 4-2-1 = 10240 is
     * worth 10 and 1-1-1 = 7168 is worth 7.
     */
    public final int scoreCombo(int a0, int a1, int a2) {
        if (a0 == 4 && a1 == 2 && a2 == 1) return 10240;
        if (a0 == 1 && a1 == 1 && a2 == 1) return 7168;
        int pairBonus = 512;
        int tripleBonus = 513;
        // Variant 0 ranks a pair of ones above the triple with the same top die, e.g. 6-1-1 = 6657
        // against 6-6-6 = 6656; any other variant reverses this.
        if (variant == 0) {
            pairBonus = 513;
            tripleBonus = 512;
        }
        if (a1 == 1 && a2 == 1) return (a0 << 10) + pairBonus; // Pair of ones
        if (a0 == a1 && a0 == a2) return (a0 << 10) + tripleBonus; // Three of a kind
        // Runs score a0 + 2304, worth 2 chips, e.g. 6-5-4 = 2310.
        if (a0 == a1 + 1 && a1 == a2 + 1) return a0 + 2141 + 163; // Consecutive values
        // Other rolls map into 1024 to 1239, worth 1 chip, and are ranked by highest die first. An
        // unrolled entry of 0 takes the triple branch with a0 = 0 and scores 512 or 513, below
        // every real roll.
        return 1024 + (a0 - 1) * 36 + (a1 - 1) * 6 + a2 - 1;
    }

    /**
     * Only the low three nibbles are read, so the 0x1000 roll-off flag does not count.
     */
    int scorePacked(int packed) {
        int a0 = packed & 0xF;
        int a1 = (packed >> 4) & 0xF;
        int a2 = (packed >> 8) & 0xF;
        return scoreCombo(a0, a1, a2);
    }

    /**
     * Phase 1 gives the chips left in the 21-chip pot, phase 2 the total held, and phase 0 the
     * full 21.
     */
    public int getRemaining() {
        int total = 0;
        for (int i = 0; i < config.players.size; ++i) {
            total += dice.getSlotValue(i);
        }
        if (state.values[5] == 1)
            return 21 - total;
        if (state.values[5] == 2)
            return total;
        return 21;
    }

    /**
     * Chip value of the best combination this round, capped at cap.
     */
    public int getCappedScore(int cap) {
        int maxValue = 0;
        for (int i = 0; i < config.players.size; ++i) {
            int score = scorePacked(state.values[7 + i]);
            if (score > maxValue)
                maxValue = score;
        }
        return Math.min(maxValue >> 10, cap);
    }


    /**
     * Walks all players cyclically from the active one. The key puts the score above the packed
     * bits, which stay below 4096, so score decides first; with >=, the last player visited wins
     * equal keys.
     */
    public int findMaxDie() {

        if (getActiveMask() == 0)
            return 0;

        int maxmask = -1;
        int maxval = -2147483647;
        int b = Integer.numberOfTrailingZeros(getActiveMask());

        for (int i = 0; i < config.players.size; ++i) {
            int tval = state.values[b + 7];
            int val = tval | (scorePacked(tval) << 12);
            if (val >= maxval) {
                maxval = val;
                maxmask = b;
            }
            b = ((b + 1) % config.players.size);
        }
        return maxmask;
    }

    /**
     * Same walk as findMaxDie; with <=, the last player visited wins equal keys.
     */
    public int findMinDie() {

        if (getActiveMask() == 0)
            return 0;

        int minmask = -1;
        int minval = 2147483647;
        int b = Integer.numberOfTrailingZeros(getActiveMask());

        for (int i = 0; i < config.players.size; ++i) {
            int tval = state.values[b + 7];
            int val = tval | (scorePacked(tval) << 12);
            if (val <= minval) {
                minval = val;
                minmask = b;
            }
            b = ((b + 1) % config.players.size);
        }
        return minmask;


    }

    /**
     * Chips player a would gain (positive) or give up (negative) at the next deal.
     */
    public int getActionScore(int a) {

        int mindi = findMinDie();
        int maxdi = findMaxDie();
        int f = onFinish();

        if (f == 0) return 0;
        if (f == 1) {
            if (mindi != -1 && a == mindi) return getCappedScore(getRemaining());
            return 0;
        }

        if (mindi == -1 || maxdi == -1) return 0;
        if (a == mindi) return getCappedScore(dice.getSlotValue(maxdi));
        if (a == maxdi) return -getCappedScore(dice.getSlotValue(maxdi));
        return 0;
    }

    /**
     * Lists the legal actions for the active player
     */
    @Override
    public void update() {

        // With no active player no moves are listed.
        if (getActiveMask() == 0)
            return;

        int onFinish = onFinish();
        int playerIndex = Integer.numberOfTrailingZeros(getActiveMask());

        int nrolls, rmax;

        switch (onFinish) {
            case 0:
                // A player who has not rolled gets every roll position; otherwise next deal is
                // offered.
                if (state.values[7 + playerIndex] == 0) {
                    enumerateCombos(0, combo);
                } else {
                    record(nextDealIndex);
                }
                break;
            case 1:
            case 2:
                nrolls = getRollCount();
                rmax = getMaxRolls();
                if (nrolls < rmax) {
                    int nlocked = 0;
                    // nlocked counts players holding a combination, including the current one
                    // after a roll.
                    for (int i = 0; i < config.players.size; ++i)
                        if (state.values[7 + i] != 0) nlocked++;

                    // Lock toggles are offered only after the first roll.
                    if (nrolls > 0) {
                        for (int b = 0; b < 3; b++) {
                            record(lockAction.setLocked(b, !isLocked(b)));
                        }
                    }

                    boolean alllocked = true;
                    for (int b = 0; b < 3; b++) {
                        alllocked &= isLocked(b);
                    }

                    // With all three dice locked no roll is listed.
                    if (!alllocked)
                        enumerateCombos(0, combo);

                    // The first player may stop early if the limit allows more than one roll.
                    if (nlocked == 1 && nrolls > 0 && getMaxRolls() > 1) {
                        record(markIndex);
                    } else {
                        // bet.variant 0 allows mark after any roll, 2 offers bet while at least
                        // two rolls remain, and 1 offers neither.
                        int bet_variant = config.options.getInteger("bet.variant", 0 /*in[0..2]*/);
                        if (bet_variant == 0) {
                            if (nrolls > 0)
                                record(markIndex);
                        } else if (bet_variant == 2) {
                            if ((nlocked > 1 || (nlocked == 1 && nrolls == 0)) && nrolls < getMaxRolls() - 1)
                                record(betIndex);
                        }
                    }
                } else {
                    // Rolls used up: only settling the round remains.
                    record(nextDealIndex);
                }
        }

        // debug
        StateTree st = actions;
        IntArray h = getHistory();

        // Logs every listed position with its description at debug level.
        Gdx.app.debug("ActionSet", "========================== Actions ===================================");
        for (int i = 0; i < h.size; ++i) {
            int action = h.get(i);
            Gdx.app.debug("ActionSet", StringUtils.format("Move %03d : %s", i, st.getState(action).describe(action)));
        }
        Gdx.app.debug("ActionSet", "======================================================================");
    }

}
