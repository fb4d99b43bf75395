/*
 * Supplies FreeType-backed font generators; each call opens a new one that the caller must
 * dispose.
 */
package org.welvidex.dpifont;

import com.badlogic.gdx.files.FileHandle;

public final class FreeTypeGeneratorFactory implements FontGeneratorFactory {

	@Override
	public FontGenerator create (FileHandle fontFile) {
		return new FreeTypeFontGenerator(fontFile);
	}
}
