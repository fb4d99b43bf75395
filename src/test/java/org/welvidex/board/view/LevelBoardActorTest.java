/*
 * Checks that the Neutron board geometry places and hit-tests cells consistently: for the target
 * of each legal opening move, the cell's drawn corner plus 128 units on both axes must map back to
 * that same index. The game model needs headless Gdx and a loaded strings bundle before it can be
 * built.
 */
package org.welvidex.board.view;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.assets.loaders.resolvers.ClasspathFileHandleResolver;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.IntArray;

import org.junit.Test;
import org.welvidex.HeadlessGdx;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.games.NeutronGame;

public class LevelBoardActorTest {

    /** A tap on the cell of any opening move's target finds the cell the rules move to. */
    @Test
    public void aTapOnACellFindsTheCellTheRulesUse() {
        HeadlessGdx.start();
        I18NBundle bundle = I18NBundle.createBundle(new ClasspathFileHandleResolver().resolve("org/welvidex/bgl/res/strings"), "UTF-8");
        // createRunOfSize(2) builds a two-seat setup for the game.
        NeutronGame game = new NeutronGame(new NeutronGame.NeutronSetup(new PlayerRegistry(bundle)).createRunOfSize(2));
        LevelBoardActor.BoardGeometry geometry = new LevelBoardActor.BoardGeometry(game);
        IntArray moves = game.getHistory();
        Vector2 corner = new Vector2();
        for (int i = 0; i < moves.size; i++) {
            int target = game.rules.getTarget(moves.get(i));
            geometry.getCellPosition(target, 0, corner);
            // The test takes a point 128 units up and right of the corner to lie inside the cell.
            assertEquals(target, geometry.indexAt(corner.x + 128f, corner.y + 128f));
        }
    }
}
