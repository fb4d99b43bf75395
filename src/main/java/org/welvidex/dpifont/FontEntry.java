package org.welvidex.dpifont;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.PixmapPacker;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;

/**
 * One font DPIBitmapFontManager generates: the values a FontGenerator reads, in pixels at the
 * current display scale, plus the packer and filters the manager sets before each generation.
 */
public abstract class FontEntry {
	/** Below this pixel size a font is not worth generating; it keeps only the space glyph. */
	static final int MIN_PIXEL_SIZE = 4;

	public final String name;
	/** The font file, or null for a font scaled from its parent's glyphs. */
	public final FileHandle file;
	/** Name of the entry whose glyphs this font reuses, or null. */
	public final String parent;
	public int size;
	public float borderWidth;
	public int shadowOffsetX;
	public int shadowOffsetY;
	public float shadowBlur;
	public Color color = Color.WHITE;
	public Color borderColor = Color.BLACK;
	public Color shadowColor = new Color(0, 0, 0, 0.75f);
	public String characters;
	/** Blurs this font's glyphs when the pages are drawn. */
	public boolean blur;
	public PixmapPacker packer;
	public boolean genMipMaps;
	public Texture.TextureFilter minFilter = Texture.TextureFilter.Nearest;
	public Texture.TextureFilter magFilter = Texture.TextureFilter.Nearest;

	FontEntry (String name, FileHandle file, String parent) {
		this.name = name;
		this.file = file;
		this.parent = parent;
	}

	/**
	 * Sets the pixel values for a display where one pixel is snapUnit world units.
	 * @return whether any pixel value changed
	 */
	public abstract boolean rescale (float snapUnit);

	/**
	 * A font described in world units: size, border and shadow offsets are divided by the snap unit
	 * to give pixels.
	 */
	public static class FontSpec extends FontEntry {
		private final float specSize;
		private final float specBorderWidth;
		private final float specShadowOffsetX;
		private final float specShadowOffsetY;
		private final String specCharacters;

		public FontSpec (String name, FileHandle file, int size, float borderWidth, String characters, float shadowOffsetX,
			float shadowOffsetY, float shadowBlur) {
			this(name, file, null, size, borderWidth, characters, shadowOffsetX, shadowOffsetY, shadowBlur);
		}

		public FontSpec (String name, FileHandle file, int size, float borderWidth, Color shadowColor, float shadowOffsetX,
			float shadowOffsetY, float shadowBlur) {
			this(name, file, null, size, borderWidth, FreeTypeFontGenerator.DEFAULT_CHARS, shadowOffsetX, shadowOffsetY,
				shadowBlur);
			this.shadowColor = shadowColor;
		}

		/** A font drawn with the glyphs of the entry named parent, scaled to this size. */
		public FontSpec (String name, String parent, int size, float borderWidth) {
			this(name, null, parent, size, borderWidth, FreeTypeFontGenerator.DEFAULT_CHARS, 0, 0, 0);
		}

		/** A font at FreeType's default size of 16, with no border and no shadow. */
		public FontSpec (String name, FileHandle file, String characters) {
			this(name, file, null, 16, 0, characters, 0, 0, 0);
		}

		private FontSpec (String name, FileHandle file, String parent, int size, float borderWidth, String characters,
			float shadowOffsetX, float shadowOffsetY, float shadowBlur) {
			super(name, file, parent);
			specSize = size;
			specBorderWidth = borderWidth;
			specShadowOffsetX = shadowOffsetX;
			specShadowOffsetY = shadowOffsetY;
			specCharacters = characters;
			this.shadowBlur = shadowBlur;
		}

		@Override
		public boolean rescale (float snapUnit) {
			int newSize = Math.max(1, Math.round(specSize / snapUnit));
			float newBorderWidth = specBorderWidth / snapUnit;
			int newShadowOffsetX = Math.round(specShadowOffsetX / snapUnit);
			int newShadowOffsetY = Math.round(specShadowOffsetY / snapUnit);
			String newCharacters = newSize < MIN_PIXEL_SIZE ? " " : specCharacters;
			boolean changed = newSize != size || newBorderWidth != borderWidth || newShadowOffsetX != shadowOffsetX
				|| newShadowOffsetY != shadowOffsetY || !newCharacters.equals(characters);
			size = newSize;
			borderWidth = newBorderWidth;
			shadowOffsetX = newShadowOffsetX;
			shadowOffsetY = newShadowOffsetY;
			characters = newCharacters;
			return changed;
		}
	}
}
