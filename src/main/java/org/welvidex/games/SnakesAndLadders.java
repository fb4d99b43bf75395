/*
 * Plays snakes and ladders on a 100-cell board, with one piece per player starting on cell 0 and
 * one die whose value sits in diceState. While the die is 0, update() offers a roll. After that it
 * offers the active player's move, capped at cell 99, chained with a jump when the landing cell
 * starts one in the chosen layout. step() stores rolls and ends the game when a plain move reaches
 * 99. Otherwise it clears the die and passes the turn unless a 6 was rolled.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.I18NBundle;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.CompositeAction;
import org.welvidex.backgammon.model.DiceRoll;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PileAccessor;
import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.search.BitIndexedResource;
import org.welvidex.search.RandomMoveSelector;

import java.util.UUID;

@SuppressWarnings({"WeakerAccess", "ConstantConditions"})
public final class SnakesAndLadders extends TableGame<SnakesAndLadders.SnakesAndLaddersDef> {

    private final IntValueArray diceState = getModule(IntValueArray.class);
    public final DiceRoll playerMoves;
    //Move followed by a snake or ladder jump
    public final CompositeAction pathGroups;

    // There is one layout per "board" option value; each pair is a start cell and the cell a piece
    // landing on that start is moved to.
    private int[][][] jumps = {
            {
                    {98, 6}, {91, 34}, {77, 38}, {72, 52}, {36, 16}, {30, 13}, {4, 24}, {9, 28}, {21, 40}, {27, 54}, {43, 94}, {69, 88}, {78, 80}
            },

            {
                    {97, 79}, {94, 74}, {90, 70}, {83, 27}, {63, 41}, {58, 18}, {43, 25}, {30, 8}, {13, 3}, {1, 37}, {6, 14}, {10, 31}, {20, 59}, {23, 86}, {34, 46}, {50, 66}, {62, 80}, {72, 92}
            },

            {
                    {98, 77}, {94, 74}, {92, 72}, {86, 23}, {61, 21}, {63, 59}, {53, 33}, {16, 6}, {3, 13}, {8, 30}, {19, 37}, {27, 83}, {39, 58}, {50, 66}, {62, 80}, {70, 90}
            },

            {
                    {95, 79}, {93, 10}, {88, 69}, {81, 58}, {66, 36}, {43, 14}, {40, 20}, {22, 4}, {2, 24}, {8, 46}, {42, 75}, {45, 55}, {49, 85}, {59, 61}, {89, 91}
            }
    };


    public SnakesAndLadders(GameSetup<SnakesAndLaddersDef> setup) {
        super(setup, 100, 6, new IntValueArray(3));

        // rules builds single piece moves, playerMoves builds die rolls, and pathGroups builds
        // moves that chain two steps.
        rules = new PileAccessor(moveListener, cardTable, 3);
        playerMoves = new DiceRoll(moveListener, 1);
        pathGroups = new CompositeAction(moveListener, 1);

        for (int i = 0, ni = setup.players.size; i < ni; i++)
            cardTable.addElement(new SlotNode(i), 0);
    }

    @Override
    public Action<SnakesAndLaddersDef, SnakesAndLadders> createController() {
        return new StateCopy<>(this, new SnakesAndLadders(config));
    }

    public int[][] getLayout() {
        return jumps[getBoardIndex()];
    }

    @Override
    public void update() {
        pathGroups.recycle();

        int slot = Integer.numberOfTrailingZeros(getActiveMask());

        if (getDiceValue() == 0)
            playerMoves.addRollResults(0, getHistory());
        else {
            SlotMap.SlotNode node = cardTable.getElement(slot);
            int target = cardTable.slotOf(node.key) + getDiceValue();
            // Overshooting is capped, so a piece on 97 rolling 5 would reach 102 and lands on 99.
            if (target >= 100)
                target = 99;

            int layoutIndex = getBoardIndex();
            // If target starts a jump, this move becomes the first step of a composite move with
            // the jump as its second step, and only the composite is offered.
            int move = rules.getIndexed(node, target, false);
            for (int i = 0; i < jumps[layoutIndex].length; i++) {
                if (jumps[layoutIndex][i][0] == target) {
                    int jump = pathGroups.getBase();
                    pathGroups.getSteps(jump).add(move);
                    // The second step's piece key is encoded on target at index
                    // getSlotCount(target), after the pieces already there, because the first step
                    // has not been applied yet.
                    pathGroups.getSteps(jump).add(rules.getIndexed(cardTable.encodeKey(target, cardTable.getSlotCount(target)), jumps[layoutIndex][i][1], false));
                    record(jump);
                    return;
                }
            }
            record(move);
        }
    }

    @Override
    public int mapIndex(int i) {
        // A composite move maps to its first step, the plain move to target.
        if (pathGroups.hasValue(i))
            return pathGroups.getSteps(i).first();
        return super.mapIndex(i);
    }

    public static int identity(int i) {
        return i;
    }

    @Override
    public void step(int actionCode) {
        super.step(actionCode);

        if (playerMoves.hasValue(actionCode)) {
            diceState.setValue(playerMoves.getFirstDie(actionCode), playerMoves.getSecondDie(actionCode));
            setDirty(true);
            return;
        }

        // A plain move onto 99 wins for the active player. Any other move clears the die and
        // passes the turn unless the die shows 6.
        if (rules.hasValue(actionCode) && rules.getTarget(actionCode) == 99)
            endWithResult(getActiveMask());

        else if (rules.hasValue(actionCode) || pathGroups.hasValue(actionCode)) {
            if (getDiceValue() != 6)
                rotateMask();

            diceState.setValue(0, 0);
            setDirty(true);
        }
    }

    public int getDiceValue() {
        return diceState.values[0];
    }

    public int getBoardIndex() {
        // The "board" option, set from 0..3, selects which layout in jumps is used.
        return config.options.getInteger("board");
    }


    static public final class SnakesAndLaddersDef extends Preset<SnakesAndLaddersDef> {

        public SnakesAndLaddersDef(final PlayerRegistry registry, I18NBundle i18n) {
            super(registry, "snakes.n.ladders", 20, 5, 0, 4, 10, 0, 2, 3, 4, 5, 6);

            // Looks up the AI profile by its fixed id; when the registry lacks it, the profile is
            // created, named from the i18n bundle and registered.
            for (UUID id : new UUID[]{UUID.fromString("2b6dbbd4-346f-4834-be40-15d9eddd5cdf")}) {
                PlayerProfile ai = registry.findProfile(id);
                if (ai == null) {
                    ai = new PlayerProfile(id);
                    ai.type = PlayerProfile.PlayerType.Ai;
                    ai.iconPath = "skin/player-ai-2";
                    ai.name = i18n.get(id.toString());
                    registry.addProfile(ai);
                }
                addSheet(ai);
            }

            addSet("board", 0, 1, 2, 3);
        }

        @Override
        public BitIndexedResource createHelper(int type, Match<SnakesAndLaddersDef> g, int aiLevel) {
            // Only helper type 0, which picks random moves, is supported.
            if (type == 0)
                return new RandomMoveSelector<>((SnakesAndLadders) g, aiLevel);

            throw new GdxRuntimeException("Invalid Ai Id requested");
        }
    }
}
