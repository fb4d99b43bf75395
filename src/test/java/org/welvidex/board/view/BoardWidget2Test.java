package org.welvidex.board.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.badlogic.gdx.assets.loaders.resolvers.ClasspathFileHandleResolver;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.IntArray;

import org.junit.Test;
import org.welvidex.HeadlessGdx;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.games.DraughtsGame;

public class BoardWidget2Test {

    /** A tap on the piece drawn on any square a legal opening move reaches selects that square. */
    @Test
    public void aTapOnTheDrawnSquareOfAMoveFindsTheSquareTheRulesUse() {
        HeadlessGdx.start();
        I18NBundle bundle = I18NBundle.createBundle(new ClasspathFileHandleResolver().resolve("org/welvidex/bgl/res/strings"), "UTF-8");
        GameSetup<DraughtsGame.DraughtsConfig> setup = new DraughtsGame.DraughtsConfig(new PlayerRegistry(bundle), bundle).createRunOfSize(2);
        setup.options.putInteger("variant", 0);
        DraughtsGame game = new DraughtsGame(setup);
        // A 1280-unit board of 10 columns, pieces 100 units wide.
        BoardWidget2.SquareLayout layout = new BoardWidget2.SquareLayout(10, 128f, 50f);
        IntArray moves = game.getHistory();
        Vector2 corner = new Vector2();
        for (int i = 0; i < moves.size; i++) {
            int move = game.mapIndex(moves.get(i));
            for (int square : new int[]{game.rules.getPileIndex(move), game.rules.getTarget(move)}) {
                layout.getCellPosition(square, 0, corner);
                assertEquals(square, layout.indexAt(corner.x + 50f, corner.y + 50f));
            }
        }
        // The piles are not drawn, and a tap beside the board finds nothing.
        assertFalse(layout.isOccupied(DraughtsGame.kingSquares[1]));
        assertEquals(-1, layout.indexAt(1290f, 10f));
    }
}
