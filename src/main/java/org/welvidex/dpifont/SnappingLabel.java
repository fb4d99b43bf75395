/*
 * Label that keeps ScaledFont text on whole units and pixels. Its preferred width and height are
 * rounded to the font's snap unit. draw moves only the font cache onto the screen-pixel grid, and
 * only when the rotations of the label and its ancestors add up to a right angle. An optional tint
 * replaces the actor colour, except when a ScaledFont has a scale of 1 or more.
 */
package org.welvidex.dpifont;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

public class SnappingLabel extends Label {
	private final boolean snapping = true;
	private Color tint = null;
	private static final Color tmpColor = new Color();
	private static final Vector2 tmpVector = new Vector2();

	public SnappingLabel (CharSequence text, LabelStyle style) {
		super(text, style);
	}

	public SnappingLabel (CharSequence text, Skin skin) {
		super(text, skin);
	}

	public SnappingLabel (CharSequence text, Skin skin, String styleName) {
		super(text, skin, styleName);
	}

	@Override
	public float getPrefWidth () {
		float w = super.getPrefWidth();
		if (getStyle().font instanceof ScaledFont) {
			float unit = ((ScaledFont) getStyle().font).snapUnit;
			// Example: width 37.3 with unit 2 gives round(18.65) = 19, so the width becomes 38.
			w = MathUtils.round(w / unit) * unit;
		}

		// return snapped width, never return 0
		return w == 0 ? 1 : w;
	}

	@Override
	public float getPrefHeight () {
		float h = super.getPrefHeight();
		if (getStyle().font instanceof ScaledFont) {
			float unit = ((ScaledFont) getStyle().font).snapUnit;
			h = MathUtils.round(h / unit) * unit;
		}
		return h;
	}

	public final void setTint (Color tint) {
		this.tint = tint;
	}

	@Override
	public void draw (Batch batch, float parentAlpha) {
		// Validating first makes the font cache hold the current layout before it is tinted and
		// positioned.
		validate();

		LabelStyle style = getStyle();
		final Color color;
		if (tint != null && !(getStyle().font instanceof ScaledFont && ((ScaledFont) getStyle().font).scale >= 1)) {
			color = tmpColor.set(tint);
		} else {
			color = tmpColor.set(getColor());
		}
		color.a *= parentAlpha;

		if (style.background != null) {
			batch.setColor(color.r, color.g, color.b, color.a);
			style.background.draw(batch, getX(), getY(), getWidth(), getHeight());
		}
		// The background gets the base colour with parent alpha; the text is further multiplied by
		// fontColor.
		if (style.fontColor != null) color.mul(style.fontColor);
		getBitmapFontCache().tint(color);
		float x = getX(), y = getY();
		if(getStage() != null)
		{
			tmpVector.set(x, y);
			float unit = getStage().getViewport().getWorldHeight() / getStage().getViewport().getScreenHeight();
			// Below 0.1 world units per pixel, tmpVector keeps the local position unchanged.
			if (unit > 0.1f) {
				float rotation = getRotation();
				Group parent = this.getParent();
				while(parent != null) {
					rotation += parent.getRotation();
					parent = parent.getParent();
				}
				// Totals such as 0 or 180 pass this test, but 45 does not; when it fails, the
				// unsnapped position is used.
				if (Math.abs(rotation % 90) < 0.00001f) { // right angles
					this.getParent().localToStageCoordinates(tmpVector);
					tmpVector.x = unit * (int) (tmpVector.x / unit);
					tmpVector.y = unit * (int) (tmpVector.y / unit);
					this.getParent().stageToLocalCoordinates(tmpVector);
				}
			}
			x = tmpVector.x;
			y = tmpVector.y;
		}
		getBitmapFontCache().setPosition(x, y);
		getBitmapFontCache().draw(batch);
	}

}
