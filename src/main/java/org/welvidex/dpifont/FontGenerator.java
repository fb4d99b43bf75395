/*
 * Abstraction that turns a FontEntry into libGDX bitmap font data and can be disposed.
 */
package org.welvidex.dpifont;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.utils.Disposable;

public interface FontGenerator extends Disposable {
	BitmapFont.BitmapFontData generateData (FontEntry fe);
}
