/*
 * Tests a two-player Crapette deal through the slot arrays imported from CrapetteGame: cells,
 * foundations, stocks, reserves and tableau. It checks the opening layout, who starts and which
 * piles the starter may move from. It also checks a seeded play-out and its score, a rigged
 * position that reaches the move limit as a draw, and that the AI helper answers only for the seat
 * to move. Play-outs and AI checks go through TableRig.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.math.MathUtils;
import org.junit.Test;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.SlotMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.welvidex.games.CrapetteGame.*;

public class CrapetteGameTest {

    private static CrapetteGame newGame() {
        return new CrapetteGame(new CrapetteVariant(Cards.registry(), DiceTestKit.bundle()).createRunOfSize(2));
    }

    @Test
    public void newDealIsCompleteAndOnlyOffersTheStartersMoves() {
        final CrapetteGame game = newGame();
        final SlotMap table = game.cardTable;
        for (int p = 0; p < 2; p++) {
            // Each cell pile starts with 13 cards, only the top one face up.
            assertEquals(13, table.getSlotCount(cellSlots[p]));
            assertTrue(CardUtils.isFaceUp(table.slots[cellSlots[p]]) && CardUtils.isFaceDown(table.slots[cellSlots[p]].prev));
            // Each foundation starts with 35 cards and each stock starts empty, while each of the
            // eight reserve piles gets one face-up card.
            assertEquals(35, table.getSlotCount(foundationSlots[p]));
            assertTrue(table.isSlotEmpty(stockSlots[p]));
            // The group of each top cell card equals its seat, so each cell pile is marked with
            // its owner.
            assertEquals(p, CardUtils.getGroup(table.slots[cellSlots[p]]));
        }
        for (int slot : reserveSlots)
            assertTrue(table.getSlotCount(slot) == 1 && CardUtils.isFaceUp(table.slots[slot]));
        for (int slot : tableauSlots)
            assertTrue(table.isSlotEmpty(slot));
        // The higher cell card starts, and only the starter's foundation card is shown.
        final int starter = game.getActiveMask() - 1;
        // Ranks are compared through getRankOrder(card, 1). On a tie the test does not check who
        // starts.
        final int r0 = CardUtils.getRankOrder(table.slots[cellSlots[0]], 1), r1 = CardUtils.getRankOrder(table.slots[cellSlots[1]], 1);
        if (r0 != r1)
            assertEquals(r0 > r1 ? 0 : 1, starter);
        assertTrue(CardUtils.isFaceUp(table.slots[foundationSlots[starter]]));
        assertTrue(CardUtils.isFaceDown(table.slots[foundationSlots[1 - starter]]));
        assertEquals(61, game.getRules().getSlotValue(1 - starter));

        final IntArray moves = game.getHistory();
        assertTrue(moves.size > 0);
        for (int i = 0; i < moves.size; i++) {
            // History entries go through mapIndex before the rules read them. Entries the rules
            // hold no value for are skipped, and each other entry must start from the starter's
            // cell, the starter's foundation or a reserve pile.
            final int move = game.mapIndex(moves.get(i));
            if (!game.rules.hasValue(move))
                continue;
            final int from = game.rules.getPileIndex(move);
            assertTrue(from == cellSlots[starter] || from == foundationSlots[starter] || isReserveIndex(from));
        }
    }

    @Test
    public void playedOutDealIsWonWithThirtyPointsOverTheLosersCards() {
        // Seeding MathUtils.random fixes the shuffle, so the play-out and its score repeat on
        // every run. TableRig.playOut is capped at 2000 moves.
        MathUtils.random.setSeed(1); // a fixed deal
        final CrapetteGame game = newGame();
        TableRig.playOut(game, 2000);
        // The result is the winning seat plus one, so subtracting one gives seat 0 or 1.
        final int winner = game.getResult() - 1, loser = 1 - winner;
        assertTrue(winner == 0 || winner == 1);
        final SlotMap table = game.cardTable;
        assertTrue(table.isSlotEmpty(cellSlots[winner]) && table.isSlotEmpty(foundationSlots[winner]) && table.isSlotEmpty(stockSlots[winner]));
        // The winner scores 30, plus one per card left on the loser's foundation and stock, plus
        // two per card left in the loser's cell. For example, 5 foundation cards, no stock and 3
        // cell cards give 30 + 5 + 0 + 6 = 41.
        assertEquals(30 + table.getSlotCount(foundationSlots[loser]) + table.getSlotCount(stockSlots[loser]) + 2 * table.getSlotCount(cellSlots[loser]),
                game.getRules().getSlotValue(winner));
    }

    @Test
    public void dealNobodyCanFinishIsDrawnOnceThreeHundredMovesArePlayed() {
        final CrapetteGame game = newGame();
        final SlotMap table = game.cardTable;
        // Aces and queens lie under a king on each reserve pile; the black cards left are player 0's
        // foundation and the red ones player 1's. A foundation card then only ever goes to its own stock.
        final SlotMap.SlotNode[] cards = table.elements.toArray(SlotMap.SlotNode.class);
        // Cards of index 0, 11 and 12 are dealt round-robin over the eight reserve piles through
        // pile++ % 8, in that order, so each pile ends with a king on top.
        int pile = 0;
        for (int rank : new int[]{0, 11, 12})
            for (SlotMap.SlotNode c : cards)
                if (CardUtils.getIndex(c) == rank)
                    table.relocateElement(c, reserveSlots[pile++ % 8]);
        for (SlotMap.SlotNode c : cards) {
            // Every card whose index is not 0, 11 or 12 goes to a foundation by colour: black to
            // player 0, red to player 1.
            if (CardUtils.getIndex(c) % 11 != 0 && CardUtils.getIndex(c) != 12)
                table.relocateElement(c, foundationSlots[CardUtils.isBlack(c) ? 0 : 1]);
            table.setNodeSubIndex(c, 1);
        }
        // The saved state is changed and loaded back. Setting element 1 to 300 puts the game at
        // the three-hundred-move point named by the test, and after loading a single move is
        // pending.
        final int[] state = game.saveState(null);
        state[1] = 300;
        game.loadState(state, false, true, true);
        assertEquals(1, game.getHistory().size);
        game.step(game.getHistory().first());
        // Stepping that one move ends the game, and a result of 0 means a draw.
        assertEquals(0, game.getResult());
    }

    @Test
    public void moveStackAiPlaysLegallyOnlyOnItsTurn() {
        final CrapetteGame game = newGame();
        TableRig.assertAisPlayLegally(game, 0);
        // 2 - getActiveMask() is the seat not to move: mask 1 gives seat 1 and mask 2 gives seat
        // 0. Its AI must answer -1.
        assertEquals(-1, TableRig.aiMove(game, 0, 2 - game.getActiveMask()));
    }
}
