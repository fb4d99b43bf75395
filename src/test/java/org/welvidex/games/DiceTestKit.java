package org.welvidex.games;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.badlogic.gdx.assets.loaders.resolvers.ClasspathFileHandleResolver;
import com.badlogic.gdx.utils.I18NBundle;

import org.welvidex.HeadlessGdx;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.search.MoveSelector;

/** Builds the players as GameSession does and plays matches through their AIs. */
final class DiceTestKit {

    private DiceTestKit() {
    }

    static I18NBundle bundle() {
        HeadlessGdx.start();
        return I18NBundle.createBundle(new ClasspathFileHandleResolver().resolve("org/welvidex/bgl/res/strings"), "UTF-8");
    }

    static PlayerRegistry registry() {
        return new PlayerRegistry(bundle());
    }

    /** Lets the seat whose AI answers play until the match ends; every pick must be a pending move. */
    static int playOut(Match<?> match, MoveSelector[] seats, int maxMoves) {
        int moves = 0;
        while (!match.isFinished()) {
            int move = -1;
            for (int s = 0; s < seats.length && move == -1; s++)
                move = seats[s].pickMove(0);
            if (move == -1)
                fail("no seat moves, pending " + match.getHistory());
            assertTrue("illegal move " + match.formatState(move), match.containsPending(move));
            match.step(move);
            if (++moves > maxMoves)
                fail("no end after " + maxMoves + " moves");
        }
        return moves;
    }
}
