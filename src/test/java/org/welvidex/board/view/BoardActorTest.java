/*
 * Checks Mastermind's board layout adapter in a one-seat game with six colours. Each history entry
 * gives two slots from the rules: its supply pile and its target. For every such slot, the cell
 * position is looked up, and a hit test inside that cell must return the same slot. rowColorSlots
 * entries 6 and 7 must also report unoccupied.
 */
package org.welvidex.board.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.badlogic.gdx.assets.loaders.resolvers.ClasspathFileHandleResolver;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.IntArray;

import org.junit.Test;
import org.welvidex.HeadlessGdx;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.games.MastermindGame;

public class BoardActorTest {

    /**
     * With 6 colours, a tap on the drawn colour supply or guess column of any opening move finds
     * the slot the rules use, and the two unused supplies are not drawn.
     */
    @Test
    public void aTapOnTheDrawnSupplyOrColumnOfAMoveFindsTheSlotTheRulesUse() {
        HeadlessGdx.start();
        I18NBundle bundle = I18NBundle.createBundle(new ClasspathFileHandleResolver().resolve("org/welvidex/bgl/res/strings"), "UTF-8");
        MastermindGame.MastermindDef def = new MastermindGame.MastermindDef(new PlayerRegistry(bundle));
        // Set on the definition before the run is created from it.
        def.putPrefValue("n.colors", 6);
        MastermindGame game = new MastermindGame(def.createRunOfSize(1));
        BoardActor.MastermindDefAdapter layout = new BoardActor.MastermindDefAdapter(game);
        IntArray moves = game.getHistory();
        Vector2 corner = new Vector2();
        for (int i = 0; i < moves.size; i++) {
            for (int slot : new int[]{game.rules.getPileIndex(moves.get(i)), game.rules.getTarget(moves.get(i))}) {
                layout.getCellPosition(slot, 0, corner);
                // The hit test probes 32 units right of and above the cell corner that
                // getCellPosition wrote.
                assertEquals(slot, layout.indexAt(corner.x + 32f, corner.y + 32f));
            }
        }
        // Indexes 6 and 7 are past colours 0 to 5 in use with six colours.
        assertFalse(layout.isOccupied(MastermindGame.rowColorSlots[6]));
        assertFalse(layout.isOccupied(MastermindGame.rowColorSlots[7]));
    }
}
