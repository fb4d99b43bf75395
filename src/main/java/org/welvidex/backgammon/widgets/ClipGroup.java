/*
 * Clips the drawing of the group's children to clipBounds, which each frame is converted through
 * the stage into a screen scissor rectangle.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;

public final class ClipGroup extends Group {

    private final Rectangle scratchBounds = new Rectangle();
    private final Rectangle clipBounds = new Rectangle();

    public ClipGroup() {

    }

    public ClipGroup(final Rectangle clipBounds) {
        this.clipBounds.set(clipBounds);
    }

    @Override
    public final void draw(Batch batch, float parentAlpha) {
        Stage stage = getStage();
        stage.calculateScissors(clipBounds, scratchBounds);

        // pushScissors returns false for an empty area. Then the children are skipped and no pop
        // follows, so pushes and pops stay paired.
        if (ScissorStack.pushScissors(scratchBounds)) {
            super.draw(batch, parentAlpha);
            ScissorStack.popScissors();
        }
    }
}
