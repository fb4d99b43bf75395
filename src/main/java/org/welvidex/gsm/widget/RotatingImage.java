package org.welvidex.gsm.widget;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

/**
 * An image whose drawn rotation can snap to multiples of an angle
 */
public class RotatingImage extends Image {
	/** The angle step the drawn rotation is snapped to; 0 disables snapping
	 */
	public float snapAngle = 0;

	public RotatingImage() {
	}

	@Override
	protected void sizeChanged () {
		super.sizeChanged();
		// Keep the origin at the center when the size is set after construction.
		setOrigin(Align.center);
	}

	public RotatingImage (Drawable drawable, Scaling scaling) {
		super(drawable, scaling);
		// Rotation and snapping turn the image about its center.
		setOrigin(Align.center);
	}

	/**
	 * Enables snapping the image to the angles 0, 30, 60 etc.
	 */
	public final void enableSnap() {
		snapAngle = 30;
	}

	@Override
	public void draw (Batch batch, float parentAlpha) {
			float rotation = getRotation();
			if (snapAngle != 0) {
				// The cast truncates toward zero: with a step of 30, 59 draws as 30 and -59 as
				// -30.
				setRotation(snapAngle * (int)(rotation / snapAngle));
			}
			super.draw(batch, parentAlpha);
			// Restoring the unsnapped value lets small rotateBy steps keep adding up between
			// frames.
			setRotation(rotation);
	}
}
