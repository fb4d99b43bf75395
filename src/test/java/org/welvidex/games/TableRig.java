package org.welvidex.games;

import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.games.ai.SearchRunner;
import org.welvidex.search.BitIndexedResource;
import org.welvidex.search.MoveSelector;
import org.welvidex.search.TimeBoundedTask;

import static org.junit.Assert.assertTrue;

/** Plays the card games through their own AIs. */
final class TableRig {

    private TableRig() {
    }

    /** Plays the match to its end with the preset's AIs; every move must be one the rules offer. */
    static <V extends Preset<V>> void playOut(Match<V> match, int maxMoves) {
        final SearchRunner<V> runner = new SearchRunner<>(match);
        for (int n = 0; n < maxMoves && !match.isFinished(); n++) {
            final int move = runner.nextMove();
            assertTrue("AI move " + move + " is offered", match.containsPending(move));
            match.step(move);
        }
        runner.dispose();
        assertTrue("the match ends", match.isFinished());
    }

    /** Asks the AI the preset builds at this level for the seat, as a MoveSelector or a timed search. */
    static <V extends Preset<V>> int aiMove(Match<V> match, int level, int seat) {
        final BitIndexedResource ai = match.config.game.createHelper(level, match, seat);
        try {
            if (ai instanceof MoveSelector)
                return ((MoveSelector) ai).pickMove(match.getActiveMask());
            ((TimeBoundedTask) ai).advance();
            return ((TimeBoundedTask) ai).getResult();
        } finally {
            ai.dispose();
        }
    }

    /** Each listed AI level picks a move the rules offer for the active seat. */
    static <V extends Preset<V>> void assertAisPlayLegally(Match<V> match, int... levels) {
        final int seat = Integer.numberOfTrailingZeros(match.getActiveMask());
        for (int level : levels)
            assertTrue("level " + level + " plays a legal move", match.containsPending(aiMove(match, level, seat)));
    }
}
