/*
 * Runs a single-player Mastermind game on a table of 28 slots. Slot 0 is a pool, slot 1 holds the
 * four-peg secret, slots 2–9 supply pegs of each color, slots 10–13 are the four guess columns,
 * slots 14–15 supply the two kinds of key peg and slots 16–27 take the key pegs for each of twelve
 * rows. The constructor fills the slots and draws the secret, and update offers the legal moves.
 * step scores a row once all four columns reach the same height and ends the game on a full match
 * or after row 12, while advance copies the elapsed time in milliseconds into the timer module.
 */
package org.welvidex.games;

import org.welvidex.leaderboard.Leaderboard;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.backgammon.model.VisibilityMask;

/**
 * A node's index is its peg color 0–7, and 8 and 9 mark the two key peg kinds, so moves and
 * scoring compare index values rather than node identity.
 */
public final class MastermindGame extends TableGame<MastermindGame.MastermindDef> {
    /**
     * Module looked up by type in the constructor; its slot 0 receives the elapsed milliseconds,
     * and step also calls addToSlot on it when the code is solved.
     */
    private final SlotGroup timer;

    public MastermindGame(final GameSetup<MastermindDef> config) {
        // The leaderboard wrapped in the visibility mask is the 6-color one only when n.colors is
        // exactly 6; any other value selects the 8-color one.
        super(config, 28, 48, new SlotGroup(new VisibilityMask(((config.options.getInteger("n.colors") == 6) ? config.game.colors6Leaderboard : config.game.colors8Leaderboard))));
        timer = getModule(SlotGroup.class);
        // Each color gets 48 pegs in its supply slot and 4 in the pool, so the pool ends up with
        // 32 pegs, four of each color.
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 48; ++j) {
                cardTable.addElement(new SlotNode(i), MastermindGame.rowColorSlots[i]);
            }
            for (int j = 0; j < 4; ++j) {
                cardTable.addElement(new SlotNode(i), 0);
            }
        }
        // 48 nodes of index 8 form the exact-match key supply in slot 14, and 48 of index 9 form
        // the color-match supply in slot 15.
        for (int i = 0; i < 48; ++i) {
            cardTable.addElement(new SlotNode(8), MastermindGame.keySlots[0]);
            cardTable.addElement(new SlotNode(9), MastermindGame.keySlots[1]);
        }
        // Pegs in guess columns go back to the supply of their own color. The loop saves prev
        // before each move because relocating a node changes its links.
        for (int i = 0; i < MastermindGame.guessSlots.length; ++i) {
            for (SlotNode sn = cardTable.slots[MastermindGame.guessSlots[i]], next; sn != null; sn = next) {
                next = sn.prev;
                cardTable.relocateElement(sn, MastermindGame.rowColorSlots[sn.index]);
            }
        }
        // Key pegs in feedback rows return to the supply at index minus 8, so index 8 goes to slot
        // 14 and index 9 to slot 15.
        for (int i = 0; i < MastermindGame.feedbackSlots.length; ++i) {
            for (SlotNode sn = cardTable.slots[MastermindGame.feedbackSlots[i]], next; sn != null; sn = next) {
                next = sn.prev;
                cardTable.relocateElement(sn, MastermindGame.keySlots[sn.index - 8]);
            }
        }
        if (!cardTable.isSlotEmpty(1)) {
            cardTable.relocateElementWithPayload(cardTable.getSlotTail(1), 0, null);
        }
        cardTable.shuffleSlot(0);
        final int colors = config.options.getInteger("n.colors");
        SlotNode sn2 = cardTable.slots[0];
        // Walks the shuffled pool and takes only pegs whose color is below n.colors until the
        // secret holds four. With 6 colors, pegs of colors 6 and 7 are skipped. Each color has
        // four pegs in the pool, so a color can fill up to all four secret positions.
        while (cardTable.getSlotCount(1) < 4) {
            final SlotNode next = sn2.prev;
            if (sn2.index < colors) {
                cardTable.relocateElement(sn2, 1);
            }
            sn2 = next;
        }
    }

    @Override
    public Action<MastermindDef, ? extends Match<MastermindDef>> createController() {
        // Pairs this game with a fresh instance built from the same config, which shuffles and
        // draws its own secret.
        return new StateCopy<>(this, new MastermindGame(config));
    }

    public int getColorCount() {
        return config.options.getInteger("n.colors");
    }

    @Override
    public void update() {
        final int colorCount = getColorCount();
        // rowCount becomes the height of the tallest guess column, and mask then marks the columns
        // shorter than it.
        int rowCount = -1;
        for (int i = 0; i < 4; ++i) {
            final int count = cardTable.getSlotCount(MastermindGame.guessSlots[i]);
            if (count > rowCount) {
                rowCount = count;
            }
        }
        int mask = 0;
        for (int i = 0; i < 4; ++i) {
            if (cardTable.getSlotCount(MastermindGame.guessSlots[i]) < rowCount) {
                mask |= 1 << i;
            }
        }
        // Columns behind the longest one get new pegs; the top peg of a longest column
        // may move to a column that is behind or back to its color.
        if (mask != 0) {
            // Example: column heights 2,1,2,1 give rowCount 2 and mask 1010. Inverting it sets
            // bits 0 and 2, so columns 1 and 3 take new pegs, and the tops of columns 0 and 2 may
            // move to column 1 or 3 or back to their supply. When all heights are equal, including
            // an empty board, mask stays 0 and every column is offered each of the first
            // colorCount colors.
            mask ^= -1;
        }
        for (int i = 0; i < 4; ++i) {
            if ((1 << i & mask) == 0x0) {
                for (int j = 0; j < colorCount; ++j) {
                    stackFaceUp(cardTable.slots[MastermindGame.rowColorSlots[j]], MastermindGame.guessSlots[i]);
                }
            }
            else {
                final SlotNode sn = cardTable.slots[MastermindGame.guessSlots[i]];
                for (int j = 0; j < 4; ++j) {
                    if ((1 << j & mask) == 0x0) {
                        stackFaceUp(sn, MastermindGame.guessSlots[j]);
                    }
                }
                stackFaceUp(sn, MastermindGame.rowColorSlots[sn.index]);
            }
        }
    }

    @Override
    public void step(final int move) {
        super.step(move);
        // The height of the move's target slot is the row number. Scoring runs only when all four
        // guess columns have exactly that height, that is, when the move completed a row.
        final int action = rules.getTarget(move);
        final int row = cardTable.getSlotCount(action);
        boolean doubleWin = true;
        for (int j = 0; doubleWin && j < 4; ++j) {
            doubleWin &= (cardTable.getSlotCount(MastermindGame.guessSlots[j]) == row);
        }
        if (doubleWin) {
            int discoveredMask = 0;
            // An exact match compares a column's current peg with the secret peg at the same
            // position. Each exact match moves one index-8 key peg into this row's feedback slot;
            // row 1 uses slot 16.
            for (int i = 0; i < 4; ++i) {
                if (cardTable.slots[MastermindGame.guessSlots[i]].index == cardTable.getNodeInSlot(1, i).index) {
                    cardTable.relocateElement(cardTable.slots[MastermindGame.keySlots[0]], MastermindGame.feedbackSlots[row - 1]);
                    discoveredMask |= 1 << i;
                }
            }
            // 15 means all four bits are set, so the code is solved. Result 1 ends the game before
            // any color-match pegs are placed.
            if (discoveredMask == 15) {
                timer.addToSlot(0, 0, true);
                endWithResult(1);
                return;
            }
            // Seeding partialMask with the exact matches stops those secret positions from being
            // reused, and each unmatched guess peg claims at most one other position. Example:
            // secret R R G B against guess R G R Y gives one exact match in column 0; then G
            // claims position 2 and R claims position 1, giving two color-match pegs.
            int partialMask = discoveredMask;
            for (int i = 0; i < 4; ++i) {
                if ((1 << i & discoveredMask) == 0x0) {
                    for (int j = 0; j < 4; ++j) {
                        if ((1 << j & partialMask) == 0x0 && cardTable.slots[MastermindGame.guessSlots[i]].index == cardTable.getNodeInSlot(1, j).index) {
                            cardTable.relocateElement(cardTable.slots[MastermindGame.keySlots[1]], MastermindGame.feedbackSlots[row - 1]);
                            partialMask |= 1 << j;
                            break;
                        }
                    }
                }
            }
            // There are twelve feedback slots, so a completed twelfth row without a full match
            // ends the game with result 0.
            if (row == 12) {
                endWithResult(0);
                return;
            }
        }
        notifyStart();
    }

    @Override
    public void advance(final float delta) {
        super.advance(delta);
        if (!isFinished()) {
            // Written only while the game is running, so the time is not overwritten after the
            // game ends; seconds are scaled to milliseconds and truncated.
            timer.setSlot(0, (int) (1000.0f * time), false);
        }
    }

    /**
     * These range checks compare only the first and last elements, so they depend on each slot
     * array being contiguous and ascending.
     */
    public static boolean isRowColorSlot(final int slot) {
        return MastermindGame.rowColorSlots[0] <= slot && slot <= MastermindGame.rowColorSlots[MastermindGame.rowColorSlots.length - 1];
    }

    public static boolean isGuessSlot(final int slot) {
        return MastermindGame.guessSlots[0] <= slot && slot <= MastermindGame.guessSlots[MastermindGame.guessSlots.length - 1];
    }

    public static boolean isKeySlot(final int slot) {
        return MastermindGame.keySlots[0] <= slot && slot <= MastermindGame.keySlots[MastermindGame.keySlots.length - 1];
    }

    public static boolean isFeedbackSlot(final int slot) {
        return MastermindGame.feedbackSlots[0] <= slot && slot <= MastermindGame.feedbackSlots[MastermindGame.feedbackSlots.length - 1];
    }

    public static final int[] rowColorSlots = { 2, 3, 4, 5, 6, 7, 8, 9 };
    public static final int[] guessSlots = { 10, 11, 12, 13 };
    public static final int[] keySlots = { 14, 15 };
    public static final int[] feedbackSlots = { 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27 };

    /**
     * Defines two leaderboards that rank the lowest time from 1000 up, and the n.colors choice of
     * 8 or 6 that the game constructor reads.
     */
    public static final class MastermindDef extends Preset<MastermindDef> {
        public final Leaderboard colors8Leaderboard;
        public final Leaderboard colors6Leaderboard;

        public MastermindDef(final PlayerRegistry players) {
            super(players, "mastermind", 4, 1, 4, 7, 5, 0, 1);
            colors8Leaderboard = new Leaderboard("lb.mastermind.8", "icon-mastermind", Leaderboard.ScoreFormat.lowestTimeInRange(1000, Integer.MAX_VALUE));
            colors6Leaderboard = new Leaderboard("lb.mastermind.6", "icon-mastermind", Leaderboard.ScoreFormat.lowestTimeInRange(1000, Integer.MAX_VALUE));
            addTile(colors6Leaderboard);
            addTile(colors8Leaderboard);
            addSet("n.colors", 8, 6);
        }
    }
}
