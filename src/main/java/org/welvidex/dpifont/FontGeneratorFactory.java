/*
 * Creates a FontGenerator for a font file, so callers can choose the rendering backend.
 */
package org.welvidex.dpifont;

import com.badlogic.gdx.files.FileHandle;

public interface FontGeneratorFactory {
	FontGenerator create (FileHandle fontFile);
}
