/*
 * Draws one pawn from a single drawable, sized to that drawable's minimum width and height, and
 * makes lighter copies of itself. A copy shares the same drawable, comes back at scale 1 with the
 * color kept in originalColor, and is then made 80% opaque.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TransformDrawable;

import org.welvidex.backgammon.model.SlotMap.SlotNode;

public class PawnActor extends EffectActor {
    //............................................................................................
    //region Class Declaration
    //............................................................................................

	private Drawable drawable;

    //............................................................................................
    //endregion
    //............................................................................................

    //............................................................................................
    //region Constructors
    //............................................................................................
    public PawnActor (final SlotNode handler, final Drawable drawable) {
        super(handler);
        this.drawable = drawable;
        setSize(drawable.getMinWidth(), drawable.getMinHeight());
        // Align.center (1) puts the origin at the middle, so scaling and rotation turn around the
        // pawn's center.
        setOrigin(1);
	}

	private PawnActor(final PawnActor other) {
        super(other);
        this.drawable = other.drawable;

        // The source may be scaled or tinted by an effect when copied; this resets both so the
        // copy starts at rest.
        setScale(1);
		getColor().set(originalColor);
	}

    //endregion

    //............................................................................................
    //region Getters / Setters
    //............................................................................................
    public Drawable getDrawable () {
        return drawable;
    }

    @Override
    public final Actor newInstance () {
        final PawnActor actor = new PawnActor(this);
        // Set after the constructor's color reset, so the copy always ends up translucent whatever
        // alpha the source had.
        actor.getColor().a = .8f;
        return actor;
    }

    @Override
    public void draw (final Batch g, final float parentAlpha) {
        Drawable drawable = getDrawable();
        Color color = getColor();
        // Multiplying by parentAlpha lets a fading parent group fade the pawn with it.
        g.setColor(color.r, color.g, color.b, color.a * parentAlpha);
        float x = getX();
        float y = getY();
        float w = getWidth();
        float h = getHeight();
        // Only a TransformDrawable gets origin, scale and rotation; any other drawable is drawn
        // unrotated and unscaled at the actor's box.
        if (drawable instanceof TransformDrawable) ((TransformDrawable)drawable).draw(g, x, y, getOriginX(), getOriginY(), w, h, getScaleX(), getScaleY(), getRotation());
        else drawable.draw(g, x, y, w, h);
    }
	// ............................................................................................
	// endregion
	// ............................................................................................
}
