package org.welvidex.games;

import com.badlogic.gdx.utils.IntArray;

import org.welvidex.backgammon.model.TableGame;

/** Finds the moves of board games by the slots they leave and reach. */
final class Boards {

    private Boards() {
    }

    /** The listed move from slot from to slot to, a chain of jumps read as a whole; -1 if none. */
    static int find(TableGame<?> game, int from, int to) {
        IntArray moves = game.getHistory();
        for (int i = 0; i < moves.size; i++) {
            int m = game.mapIndex(moves.get(i));
            if (game.rules.getPileIndex(m) == from && game.rules.getTarget(m) == to) return moves.get(i);
        }
        return -1;
    }
}
