/*
 * Draws one checker as a stateful sprite whose frame comes from a shared frame strip. When a drag
 * copies it, it supplies a CheckerPieceShadow: a point-sized lit column that carries the dragged
 * copy of the checker.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Array;

import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.widgets.ToggleActor;

final class CheckerPiece extends ToggleActor {

    CheckerPiece(BackgammonBoardScreen boardLayer, SlotNode slotNode, AtlasRegion image, Array<AtlasRegion> pawnFrames, com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable shadow) {
        super(slotNode, image);
        this.screen = boardLayer;
        this.pawnFrames = pawnFrames;
        this.shadow = shadow;
    }

    @Override
    public AtlasRegion regionFor(float position) {
        // Only the first half of the strip is used. With 9 frames, position 1 maps to frame 4, the
        // middle.
        return pawnFrames.get((int) (position * .5f * (pawnFrames.size - 1)));
    }


    @Override
    public Actor newInstance() {
        // super's copy is the checker a drag carries (CheckerPieceShadow draws it there). The
        // shadow is 64 wide and 352 tall, one point column of the board.
        Actor shadowActor = new CheckerPieceShadow(this, super.newInstance());
        shadowActor.setSize(64, 352);
        return shadowActor;
    }

    /**
     * The shadow drawable is read by CheckerPieceShadow when it paints a column.
     */
    public final Array<AtlasRegion> pawnFrames;
    public final com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable shadow;
    final BackgammonBoardScreen screen;
}
