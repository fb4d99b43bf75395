/*
 * BitmapFont carrying a scale, a link to another ScaledFont, and a snap unit that SnappingLabel
 * rounds its preferred size to.
 */
package org.welvidex.dpifont;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;

public class ScaledFont extends BitmapFont {
	ScaledFont original;
	float scale;
	/** Unit that label sizes are snapped to. */
	float snapUnit = 0;

	public ScaledFont () {
		super(new BitmapFontData() {{imagePaths = new String[0];}}, new TextureRegion(),false);
	}

	public ScaledFont (BitmapFontData data, Array<TextureRegion> pageRegions) {
		super(data, pageRegions, false);
	}

	public final float getScale() {
		return scale;
	}
}
