/*
 * Plays Shut the Box for one or more players in turn. boxState holds two dice, the dice sum and a
 * bitmask of shut tiles, where tile index i stands for the number i + 1. update() offers die rolls
 * until the needed dice are set, then offers marks that can make up the sum, or the turn-ending
 * move when none can. step() stores rolls and the sum. MarkSlot.onChange shuts a tile and lowers
 * the sum, and NextTurn.onChange saves the player's score and passes play on until the next player
 * already has one.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.IntArray;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.BitFieldView;
import org.welvidex.backgammon.model.DiceRoll;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.StateTree;
import org.welvidex.leaderboard.Leaderboard;
import org.welvidex.search.BitIndexedResource;
import org.welvidex.search.RandomMoveSelector;
import org.welvidex.util2.StringUtils;

@SuppressWarnings({"WeakerAccess", "ConstantConditions"})
public final class ShutTheBox extends Match<ShutTheBox.ShutTheBoxDef> {

    // These are indices into the four-value boxState array.
    private static final int STATE_DICE1 = 0, STATE_DICE2 = 1;
    private static final int STATE_DICE_SUM = 2, STATE_MARKED = 3;

    private final SlotGroup scoreTracker = getModule(SlotGroup.class);

    public final IntValueArray boxState = getModule(IntValueArray.class);

    public final StateTree moves;

    public final DiceRoll choices;

    public final MarkSlot slots;

    public final int fallbackMove;

    // The "variant" option works as follows: 1 scores one point per open tile, 2 uses 12 tiles,
    // and 3 marks a single die or the dice total instead of any combination.
    public final int variant;


    public ShutTheBox(GameSetup<ShutTheBoxDef> gameInfo) {
        super(gameInfo, new IntValueArray(4), new SlotGroup(gameInfo.players.size, Leaderboard.ScoreFormat.highestScore()));

        variant = gameInfo.options.getInteger("variant", 0);

        moves = new StateTree();
        choices = new DiceRoll(moves, 2);
        slots = new MarkSlot(moves);
        fallbackMove = new NextTurn(moves).getBase();

        // A value of -1 marks a player who has not ended a turn; step and NextTurn compare against
        // it to see when play has gone round.
        for (int i = 0, ni = gameInfo.players.size; i < ni; i++)
            scoreTracker.setSlot(i, -1, false);
    }

    @Override
    public Action<ShutTheBoxDef, ShutTheBox> createController() {
        return new StateCopy<>(this, new ShutTheBox(config));
    }

    public boolean isExtended() {
        return variant == 2;
    }

    public int getState(int i) {
        return boxState.values[STATE_DICE1 + i];
    }

    public int getTileCount() {
        return isExtended() ? 12 : 9;
    }

    public boolean isMarked(int tileId) {
        return (1 << tileId & boxState.values[STATE_MARKED]) != 0;
    }

    private boolean allShut() {
        // This is true when every tile except index 0 (number 1) is shut, so with 9 tiles the mask
        // must equal 0x1FE. Outside variant 3 this drops play to one die.
        return boxState.values[STATE_MARKED] == ((1 << getTileCount()) - 1 & ~1);
    }

    public int getDiceCount() {
        if (variant == 3) return 2;
        return allShut() ? 1 : 2;
    }

    @Override
    public void update() {
        // Rolls are offered for each die still at 0, the second only while two dice are used. Once
        // the needed dice are set, marking moves are offered instead.
        if (getState(0) == 0 && getState(1) == 0) {
            choices.addRollResults(0, getHistory());
            if (variant == 3 || !allShut())
                choices.addRollResults(1, getHistory());
        }
        else if (getState(0) == 0) {
            choices.addRollResults(0, getHistory());
        }
        else if (getState(1) == 0 && (variant == 3 || !allShut())) {
            choices.addRollResults(1, getHistory());
        }
        else {
            if (variant == 3) {
                // Either die alone or their sum
                int die1 = getState(0) - 1, die2 = getState(1) - 1, sum = die1 + die2 + 1;
                if ((boxState.values[STATE_MARKED] & (1 << die1)) == 0) record(slots.getAt(die1));
                if (die1 != die2 && (boxState.values[STATE_MARKED] & (1 << die2)) == 0) record(slots.getAt(die2));
                if (sum < 9 && (boxState.values[STATE_MARKED] & (1 << sum)) == 0) record(slots.getAt(sum));

            }
            else {
                markCombinations(boxState.values[STATE_DICE_SUM], boxState.values[STATE_MARKED]);
            }
            // When no mark is possible, fallbackMove, which ends the turn, is the only move.
            if (!hasPending())
                record(fallbackMove);
        }
    }

    // Returns whether sum can be made from distinct open numbers up to the tile count, avoiding
    // bits in filter. Along the way it records a mark for every number used in some such
    // combination, skipping moves already pending. With nothing shut and sum 5, numbers 1 to 5 are
    // all recorded.
    private boolean markCombinations(int sum, int filter) {
        if (sum == 0)
            return true;

        int n = Math.min(sum, getTileCount()), idx = 1, query = 0;

        while (idx <= n) {
            int bit = 1 << (idx - 1);
            if ((filter & bit) == 0 && markCombinations(sum - idx, filter | bit)) {

                int move = slots.getAt(idx - 1);

                if (!containsPending(move))
                    record(move);

                query = 1;
            }

            idx++;
        }

        return query != 0;
    }

    @Override
    public void step(int actionCode) {
        super.step(actionCode);
        moves.restore(actionCode);

        if (choices.hasValue(actionCode)) {
            // The roll code gives which die to set and its value. Once the needed dice are set,
            // the sum is stored and the move list is rebuilt.
            boxState.setValue(STATE_DICE1 + choices.getFirstDie(actionCode), choices.getSecondDie(actionCode));
            if (getState(0) != 0 && (getState(1) != 0 || getDiceCount() == 1)) {
                boxState.setValue(STATE_DICE_SUM, getState(0) + getState(1));
                setDirty(false);

                IntArray pending = getHistory();
                // next is the player after the lowest set bit of the active mask, wrapping to 0.
                // If the turn can only end and that player already has a score, fallbackMove is
                // applied at once through moves.restore.
                int next = (Integer.numberOfTrailingZeros(getActiveMask()) + 1) % config.players.size;
                if (pending.size == 1 && pending.first() == fallbackMove && scoreTracker.getSlotValue(next) != -1)
                    moves.restore(fallbackMove);
            }
        }

        setDirty(true);
    }

    // Adds the number on each open tile, or 1 per open tile in variant 1; with 9 tiles and only 8
    // and 9 open, the score is 17.
    public int getScore() {
        int score = 0;

        for (int i = 0; i < getTileCount(); i++)
            if (!isMarked(i)) score += variant == 1 ? 1 : i + 1;

        return score;
    }

    final class NextTurn extends BitFieldView {

        public NextTurn(StateTree moves) {
            super(moves);
        }

        @Override
        public void onChange(int value) {
            // Saves the active player's score, then clears dice, sum and marks. The game ends with
            // the best slot if the next player already holds a score; otherwise play moves to
            // them.
            int slot = Integer.numberOfTrailingZeros(getActiveMask());

            scoreTracker.setSlot(slot, getScore(), true);

            boxState.setValue(STATE_MARKED, 0);
            boxState.setValue(STATE_DICE1, 0);
            boxState.setValue(STATE_DICE2, 0);
            boxState.setValue(STATE_DICE_SUM, 0);

            int next = (slot + 1) % config.players.size;
            if (scoreTracker.getSlotValue(next) != -1)
                endWithResult(scoreTracker.findBestSlot(false));
            else
                setActiveMask(1 << next);
        }
    }

    public final class MarkSlot extends BitFieldView {

        MarkSlot(StateTree moves) {
            // A single 4-bit field holds the tile index, enough for indices 0..11.
            super(moves, 4);
        }

        @Override
        public int getAt(int index) {
            return super.getAt(index);
        }

        @Override
        public void onChange(int value) {
            int tileId = extractBits(value, 0);

            // Shutting tile index t lowers the dice sum by t + 1 and rewrites the player's live
            // score.
            boxState.setValue(STATE_MARKED, boxState.values[STATE_MARKED] | 1 << tileId);

            //Decrement the sum
            int amount = tileId + 1;
            if (amount != 0) {
                boxState.values[STATE_DICE_SUM] -= amount;
                boxState.notifyListeners(STATE_DICE_SUM);
            }

            int slot = Integer.numberOfTrailingZeros(getActiveMask());

            scoreTracker.setSlot(slot, ShutTheBox.this.getScore(), true);

            // Dice are cleared when the sum reaches 0, or after every mark in variant 3. Shutting
            // every tile, including index 0, ends the game with the active player as winner.
            if (boxState.values[STATE_DICE_SUM] == 0 || variant == 3) {
                //Reset dices
                boxState.setValue(STATE_DICE1, 0);
                boxState.setValue(STATE_DICE2, 0);
                if (boxState.values[STATE_MARKED] == (1 << getTileCount()) - 1)
                    endWithResult(getActiveMask());
            }
        }

        @Override
        public String describe(int code) {
            return StringUtils.format("%08x [Mark slot %d]", code, extractBits(code, 0));
        }
    }

    static final public class ShutTheBoxDef extends Preset<ShutTheBoxDef> {

        public ShutTheBoxDef(final PlayerRegistry registry) {
            super(registry, "shut.the.box", 15, 4, 3, 4, 20, 0, 2, 3, 4, 5, 6);

            addSheet(registry.findProfile(PlayerRegistry.AI_IDS[1]));
            addSheet(registry.findProfile(PlayerRegistry.AI_IDS[3]));

            addSet("variant", 0, 1, 2, 3);
        }

        @Override
        public BitIndexedResource createHelper(int type, Match<ShutTheBoxDef> g, int aiLevel) {
            switch (type) {
                case 0:
                    return new RandomMoveSelector<>((ShutTheBox) g, aiLevel);
                case 1:
                    return new RandomMoveSelector<ShutTheBox>((ShutTheBox) g, aiLevel) {
                        @Override
                        public int pickMove(int kind) {
                            // This profile marks the highest-numbered pending tile first and falls
                            // back to a random move. It returns -1 when the active mask shares no
                            // bit with mask.
                            if ((position.getActiveMask() & mask) == 0)
                                return -1;
                            //Go from right to left
                            for (int i = position.getTileCount() - 1; i >= 0; i--) {
                                int move = ((ShutTheBox) position).slots.getAt(i);
                                if (position.containsPending(move))
                                    return move;
                            }
                            return super.pickMove(kind);
                        }
                    };
                default:
                    throw new GdxRuntimeException("Unsupported AI profile");
            }
        }
    }
}
