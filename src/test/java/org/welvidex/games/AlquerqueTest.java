/*
 * JUnit tests of the two-player Alquerque game. Each test builds a game from the shared settings
 * and sometimes edits the card table directly to set up a position. It then steps moves looked up
 * by their source and target slots and checks the move list, the captures and the result. copy
 * clones a game through saveState and loadState and then plays one move, so the random walks can
 * look ahead without changing the game they walk. Search and random helpers come from createHelper
 * by level, and advance must run before getResult is read.
 */
package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.search.MoveSelector;
import org.welvidex.search.TimeBoundedTask;

public class AlquerqueTest {

    private static final Alquerque.AlquerqueSettings settings = new Alquerque.AlquerqueSettings(Cards.registry());


    /** Side 1 keeps one piece, on point 7; side 0's piece on 2 can take it by jumping to 12. */
    private static Alquerque lastPieceToTake(boolean compulsoryCapture) {
        // The compulsory.capture option must be set on the setup before the game is built from it.
        GameSetup<Alquerque.AlquerqueSettings> setup = settings.createRunOfSize(2);
        setup.options.putBoolean("compulsory.capture", compulsoryCapture);
        Alquerque game = new Alquerque(setup);
        // Moves elements 3, 5, …, 23 (eleven of them) to slot 26, leaving element 1 to be placed
        // on point 7 below.
        for (int i = 3; i < 24; i += 2) game.cardTable.relocateElement(game.cardTable.getElement(i), 26);
        // Whatever tops point 7 moves to 13 first, so point 7 is free for element 1.
        game.cardTable.relocateElement(game.cardTable.slots[7], 13);
        game.cardTable.relocateElement(game.cardTable.getElement(1), 7);
        // Called after direct table edits, as Cards.put does, so the offered moves match the new
        // layout.
        game.setDirty(false);
        return game;
    }

    @Test
    public void newGameMovesIntoTheCentreAndCapturesAreJumps() {
        Alquerque game = new Alquerque(settings.createRunOfSize(2));
        // Points 6 and 8 reach the centre along diagonals, 7 and 11 along lines.
        assertEquals(4, game.getHistory().size);
        // Boards.find returns -1 when no listed move joins the two slots, so each assertion checks
        // that one entry into the centre is offered.
        for (int from : new int[] {6, 7, 8, 11}) assertTrue(Boards.find(game, from, 12) != -1);
        game.step(Boards.find(game, 7, 12));
        // Side 1's only move takes the piece on 12; it goes to side 0's capture slot 25.
        assertEquals(1, game.getHistory().size);
        // After 7 to 12, side 1 jumps from 17 over 12 and lands on 7.
        game.step(Boards.find(game, 17, 7));
        assertEquals(1, game.cardTable.getSlotCount(25));
        assertEquals(0, game.cardTable.getSlotCount(12));
    }

    @Test
    public void takingTheLastPieceWins() {
        Alquerque game = lastPieceToTake(false);
        game.step(Boards.find(game, 2, 12));
        assertEquals(1, game.getResult());
        // With compulsory capture the jump is the only move offered.
        assertEquals(1, lastPieceToTake(true).getHistory().size);
    }

    @Test
    public void searchFindsTheWinningCaptureAndRandomPlaysAListedMove() {
        Alquerque game = lastPieceToTake(false);
        // Without compulsory capture, quiet moves are offered beside the winning jump, so the
        // search has a real choice.
        assertTrue(game.getHistory().size > 1);
        TimeBoundedTask search = (TimeBoundedTask) settings.createHelper(2, game, 0);
        search.advance();
        assertEquals(Boards.find(game, 2, 12), search.getResult());
        MoveSelector random = (MoveSelector) settings.createHelper(0, game, 0);
        assertTrue(game.getHistory().contains(random.pickMove(0)));
    }

    @Test
    public void searchOrdersTheRepliesOfAPositionWithMoreThanAHundredMoves() {
        // Random games reach a position with a move after which the other side has more than 100 moves (jump chains count one each).
        java.util.Random random = new java.util.Random(1);
        Alquerque game = null;
        while (game == null || !leadsPastAHundred(game)) {
            // Starts over when there is no game yet, when the game has ended (result not -1), or
            // when no move is offered; otherwise it plays a random listed move.
            if (game == null || game.getResult() != -1 || game.getHistory().size == 0) game = new Alquerque(settings.createRunOfSize(2));
            else game.step(game.getHistory().get(random.nextInt(game.getHistory().size)));
        }
        // The search of the side to move.
        TimeBoundedTask search = (TimeBoundedTask) settings.createHelper(2, game, game.getActiveMask() - 1);
        search.advance();
        assertTrue(game.getHistory().contains(search.getResult()));
    }

    private static boolean leadsPastAHundred(Alquerque game) {
        for (int i = 0; i < game.getHistory().size; i++)
            if (copy(game, game.getHistory().get(i)).getHistory().size > 100) return true;
        return false;
    }

    @Test
    public void eachOfMoreThan256JumpChainsPlaysItsOwnSteps() {
        // Two moves past positions of random games, a board offers more than 256 chains.
        java.util.Random random = new java.util.Random(1);
        Alquerque game = null, crowded = null;
        while (crowded == null) {
            if (game == null || game.getResult() != -1 || game.getHistory().size == 0) game = new Alquerque(settings.createRunOfSize(2));
            else game.step(game.getHistory().get(random.nextInt(game.getHistory().size)));
            for (int i = 0; crowded == null && i < game.getHistory().size; i++) {
                Alquerque next = copy(game, game.getHistory().get(i));
                for (int j = 0; crowded == null && next.getResult() == -1 && j < next.getHistory().size; j++) {
                    Alquerque last = copy(next, next.getHistory().get(j));
                    int chains = 0;
                    // Only moves that multiJumps recognises count as chains; single steps are
                    // skipped.
                    for (int k = 0; k < last.getHistory().size; k++) if (last.multiJumps.hasValue(last.getHistory().get(k))) chains++;
                    if (chains > 256) crowded = last;
                }
            }
        }
        // Indexes endSquares by the other seat, (mask - 1) ^ 1; with mask 2 that is seat 1, so
        // index 0.
        int capturedSlot = Alquerque.endSquares[(crowded.getActiveMask() - 1) ^ 1];
        for (int k = 0; k < crowded.getHistory().size; k++) {
            int move = crowded.getHistory().get(k);
            if (!crowded.multiJumps.hasValue(move)) continue;
            Alquerque after = copy(crowded, move);
            // Each chain must add as many pieces to the capture slot as it has steps; a three-step
            // chain, for example, adds three.
            assertEquals(crowded.cardTable.getSlotCount(capturedSlot) + crowded.multiJumps.getSteps(move).size, after.cardTable.getSlotCount(capturedSlot));
        }
    }

    private static Alquerque copy(Alquerque game, int move) {
        Alquerque next = new Alquerque(settings.createRunOfSize(2));
        // The fresh game takes over the whole saved state before the move is played on it.
        next.loadState(game.saveState(null), false, true, true);
        next.step(move);
        return next;
    }
}
