/*
 * CheckBox whose label is snapped to screen pixels only while its children draw.
 */
package org.welvidex.dpifont;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

public class SnappingCheckBox extends CheckBox {
	public SnappingCheckBox (String text, Skin skin) {
		super(text, skin);
	}

	@Override
	public void drawChildren (Batch batch, float parentAlpha) {
		Label label = this.getLabel();
		float x = label.getX();
		float y = label.getY();
		PixelSnapper.snapActorToPixels(label);
		super.drawChildren(batch, parentAlpha);
		// Restoring the position keeps layout working from the unsnapped values, so truncation
		// never accumulates across frames.
		label.setPosition(x, y);
	}
}
