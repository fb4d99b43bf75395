/*
 * Checks where StackLayout places the cards at indexes 0 to 2 of a fanned pile in a one-seat Aces
 * Up game. A stub skin supplies a 100 x 150 cell and a 30-unit page step; its other members return
 * constants or null. For each card, applyState must give the board as parent, the same x, a y that
 * drops one step per card, and a face-down state.
 */
package org.welvidex.backgammon.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.badlogic.gdx.assets.loaders.resolvers.ClasspathFileHandleResolver;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.I18NBundle;

import org.junit.Test;
import org.welvidex.HeadlessGdx;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.ebone.SpriteDef;
import org.welvidex.games.AcesUp;

public class StackLayoutTest {

    /** A 100 x 150 card (its spacing) whose piles fan by 30 units (the page step). */
    private static final PageSkin skin = new PageSkin() {
        public float getPageWidth() { return 30; }
        public float getPageHeight() { return 30; }
        public float getGap() { return 8; }
        public boolean canTurn(PageActor instance, int direction) { return false; }
        public SpriteDef createFrontSprite(PageActor instance) { return null; }
        public SpriteDef createBackSprite(PageActor instance) { return null; }
        public SpriteDef createShadowSprite(PageActor instance) { return null; }
        public SpriteDef createHighlightSprite(PageActor instance) { return null; }
        public Group getSlot(int slotIndex) { return new Group(); }
        public int getSlotCount() { return 0; }
        public float getSpacingX() { return 100; }
        public float getSpacingY() { return 150; }
    };

    @Test
    public void fannedPileLaysEachCardOneSpacingBelowTheLast() {
        // Started before the registry, whose bundle is read through Gdx.files.
        HeadlessGdx.start();
        PlayerRegistry registry = new PlayerRegistry(I18NBundle.createBundle(
                new ClasspathFileHandleResolver().resolve("org/welvidex/bgl/res/strings"), "UTF-8"));
        AcesUp game = new AcesUp(new AcesUp.AcesUpProfile(registry).createRunOfSize(1));
        Group board = new Group();
        // The draw pile, slot 5, fans downward (mode 1) from the cell at (2, 1).
        StackLayout layout = new StackLayout(game, board, skin).addSlot(5, 0, 52, false, 1, 2f, 1f, 1f, 0f);
        // One PawnPosition is refilled for each card.
        PawnPosition pos = new PawnPosition();
        for (int i = 0; i < 3; i++) {
            SlotMap.SlotNode card = game.cardTable.getNodeInSlot(5, i);
            layout.applyState(card, pos);
            assertSame(board, pos.parent);
            assertEquals(200f, pos.x, 0.001f);
            // For example, card 2 sits at 150 - 2 x 30 = 90.
            assertEquals(150f - i * 30f, pos.y, 0.001f);
            assertFalse("the draw pile lies face down", pos.flipped);
        }
    }
}
