/*
 * Builds libGDX BitmapFontData from a font file with FreeType, using the size and styling given in
 * each FontEntry. The nested Generator pairs libGDX's FreeType generator, which renders and packs
 * glyphs, with a second face of the same file that supplies metrics, glyph heights, kerning and
 * the stroker. setPixelSize keeps both faces at the requested size. generateData copies the entry
 * into a FreeTypeFontParameter and reads line and character metrics. It then creates a packer or
 * uses the one given, renders the glyphs, adds kerning pairs and a space glyph, and returns the
 * data.
 */
package org.welvidex.dpifont;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.PixmapPacker;
import com.badlogic.gdx.graphics.g2d.freetype.FreeType;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.FreeTypeBitmapFontData;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.FreeTypeFontParameter;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;

/**
 * Generates bitmap font data with FreeType.
 */
public final class FreeTypeFontGenerator implements FontGenerator {

	/**
	 * Owns both FreeType faces until dispose.
	 */
	private final Generator face;

	public FreeTypeFontGenerator (FileHandle fontFile) {
		face = new Generator(fontFile);
	}

	@Override
	public void dispose () {
		face.dispose();
	}

	@Override
	public BitmapFont.BitmapFontData generateData (FontEntry fe) {
		// Only these fields are copied from the entry; hinting, flip, spacing, kerning and
		// incremental keep the parameter's defaults.
		FreeTypeFontParameter parameter = new FreeTypeFontParameter();
		parameter.borderColor = fe.borderColor;
		parameter.borderWidth = fe.borderWidth;
		parameter.characters = fe.characters;
		parameter.packer = fe.packer;
		parameter.shadowOffsetX = fe.shadowOffsetX;
		parameter.shadowOffsetY = fe.shadowOffsetY;
		parameter.shadowColor = fe.shadowColor;
		parameter.genMipMaps = fe.genMipMaps;
		parameter.minFilter = fe.minFilter;
		parameter.magFilter = fe.magFilter;
		parameter.size = fe.size;
		parameter.color = fe.color;

		Generator ttf = face;
		FreeTypeBitmapFontData data = new FreeTypeBitmapFontData();
		// Working copy of the characters. The glyph loop below reorders it in place, so the
		// kerning pass reads this array rather than the string.
		char[] injected = parameter.characters.toCharArray();
		int charCount = injected.length;
		boolean packer = parameter.incremental;

		int loadFlags = org.welvidex.dpifont.FreeTypeFontGenerator.getLoadingFlags(parameter);

		// Get font metrics.
		ttf.setPixelSize(parameter.size);
		FreeType.Face face = ttf.face;
		FreeType.Size size = face.getSize();
		FreeType.SizeMetrics fontMetrics = size.getMetrics();

		// Set general font data.
		data.flipped = parameter.flip;
		// FreeType reports metrics in 26.6 fixed point, and FreeType.toInt converts them to whole
		// pixels.
		data.ascent = FreeType.toInt(fontMetrics.getAscender());
		data.descent = FreeType.toInt(fontMetrics.getDescender());
		data.lineHeight = FreeType.toInt(fontMetrics.getHeight());
		// Captured before ascent is reduced by capHeight below, so glyphs are placed against the
		// full ascender.
		float baseLine = data.ascent;

		// Bitmapped fonts may report no line height; use the tallest glyph instead.
		if (ttf.bitmapped && data.lineHeight == 0) {
			// Scans codes from 32 to 32 + glyph count - 1 and skips codes that don't load. For
			// example, a face with 95 glyphs is scanned over 32..126.
			for (int c = 32; c < 32 + ttf.face.getNumGlyphs(); c++) {
				if (ttf.loadChar(c, loadFlags)) {
					float h = FreeType.toInt(ttf.face.getGlyph().getMetrics().getHeight());
					data.lineHeight = h > data.lineHeight ? h : data.lineHeight;
				}
			}
		}
		// spaceY is added whether the height was measured or found by the scan.
		data.lineHeight += parameter.spaceY;

		// Determine space width from ' ' or 'l', falling back to the maximum advance.
		int spaceAdvance;
		// The || short-circuits, so the glyph slot read next holds whichever of the two loads
		// succeeded.
		if (ttf.loadChar(' ', loadFlags) || ttf.loadChar('l', loadFlags)) {
			spaceAdvance = FreeType.toInt(ttf.face.getGlyph().getMetrics().getHoriAdvance());
		} else {
			spaceAdvance = ttf.face.getMaxAdvanceWidth();
		}

		// Set space advance.
		data.spaceXadvance = spaceAdvance;

		// Determine x-height height of the font.
		for (char xChar : data.xChars) {
			if (ttf.loadChar(xChar, loadFlags)) {
				data.xHeight = FreeType.toInt(ttf.face.getGlyph().getMetrics().getHeight());
				break;
			}
		}
		if (data.xHeight == 0) throw new GdxRuntimeException("No x-height character found in font");

		// Determine cap height for the font.
		for (char capChar : data.capChars) {
			if (ttf.loadChar(capChar, loadFlags)) {
				data.capHeight = FreeType.toInt(ttf.face.getGlyph().getMetrics().getHeight());
				break;
			}
		}
		if (!ttf.bitmapped && data.capHeight == 1) throw new GdxRuntimeException("No cap character found in font");
		// Example: ascender 12, capHeight 9 and lineHeight 15 give ascent 3 and down -15. With
		// flip set, they become -3 and 15, because y then grows downward.
		data.ascent -= data.capHeight;
		data.down = -data.lineHeight;
		if (parameter.flip) {
			data.ascent = -data.ascent;
			data.down = -data.down;
		}

		// Create a packer when none was given.
		PixmapPacker page = parameter.packer;
		boolean markupEnabled = false;
		// With a packer from the entry, glyphs go into the caller's pages; only a packer created
		// here has its regions written to data.regions at the end.
		if (page == null) {
			int width;
			PixmapPacker.PackStrategy packStrategy;
			if (packer) { // incremental fonts get a page of the maximum texture size
				width = com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.getMaxTextureSize();
				packStrategy = new PixmapPacker.GuillotineStrategy();
			} else { // size the page from the line height and the character count
				// Example: lineHeight 20 and 100 characters give sqrt(400 * 100) = 200, rounded up
				// to a 256x256 page. The page is capped by the maximum texture size when that is
				// positive.
				int glyphHeight = (int) Math.ceil(data.lineHeight);
				width = MathUtils.nextPowerOfTwo((int) Math.sqrt(glyphHeight * glyphHeight * charCount));

				if (com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.getMaxTextureSize() > 0) {
					width = Math.min(width, com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.getMaxTextureSize());
				}
				packStrategy = new PixmapPacker.SkylineStrategy();
			}
			page = new PixmapPacker(width, width, Pixmap.Format.RGBA8888, 1, false, packStrategy);
			// Empty page pixels take the glyph colour, or the border colour when there is a
			// border, with zero alpha.
			page.setTransparentColor(parameter.color);
			page.getTransparentColor().a = 0;
			if (parameter.borderWidth > 0) {
				page.setTransparentColor(parameter.borderColor);
				page.getTransparentColor().a = 0;
			}
			markupEnabled = true;
		}

		final FreeType.Stroker stroker;
		if (parameter.borderWidth > 0) {
			stroker = ttf.library.createStroker();
			// The stroker radius is given in 26.6 fixed point, so a border width of 1.5 becomes
			// 96.
			int strokeRadius = (int)(parameter.borderWidth * 64);
			int strokerLineJoin = parameter.borderStraight ? FreeType.FT_STROKER_LINEJOIN_MITER_FIXED : FreeType.FT_STROKER_LINEJOIN_ROUND;
			int strokerLineCap = parameter.borderStraight ? FreeType.FT_STROKER_LINECAP_BUTT : FreeType.FT_STROKER_LINECAP_ROUND;
			stroker.set(strokeRadius, strokerLineJoin, strokerLineCap, 0);
		} else {
			stroker = null;
		}

		// Character 0 asks for the font's missing glyph. It is kept, as id 0 and as
		// data.missingGlyph, only if it has both width and height.
		BitmapFont.Glyph missingGlyph = ttf.createGlyph((char) 0, data, parameter, stroker, baseLine, page);

		if (missingGlyph != null && missingGlyph.width != 0 && missingGlyph.height != 0) {
			data.setGlyph(0, missingGlyph);
			data.missingGlyph = missingGlyph;
		}

		// Create the glyphs, tallest first.
		int[] digitHeights = new int[charCount];
		// Heights are measured with the separate face first. Characters that don't load get 0, so
		// they are rendered last.
		for (int i = 0; i < charCount; i++) {
			digitHeights[i] = ttf.loadChar(injected[i], loadFlags)
				? FreeType.toInt(ttf.face.getGlyph().getMetrics().getHeight())
				: 0;
		}
		int remaining = charCount;
		// Selection pass: each round takes the tallest of the first `remaining` entries, with ties
		// going to the lowest index, renders it, then swaps it past the live range. Example:
		// heights [5,9,7] render in the order 9, 7, 5.
		while (remaining > 0) {
			int n = 0;
			int h0 = digitHeights[0];
			for (int j = 1; j < remaining; j++) {
				int h = digitHeights[j];
				if (h > h0) {
					n = j;
					h0 = h;
				}
			}
			char c0 = injected[n];
			BitmapFont.Glyph glyph = ttf.createGlyph(c0, data, parameter, stroker, baseLine, page);
			// A character that yields no glyph is left out of the data.
			if (glyph != null) {
				data.setGlyph(c0, glyph);
			}
			remaining--;
			digitHeights[n] = digitHeights[remaining];
			char tmp = injected[n];
			injected[n] = injected[remaining];
			injected[remaining] = tmp;
		}

		// Dispose stroker
		if (stroker != null && !packer) stroker.dispose();

		// Disable kerning if the face has none
		parameter.kerning &= ttf.face.hasKerning();
		// Each pair is visited once, from i to the end of the reordered array, and both directions
		// are queried so each glyph stores its kerning against the other. Offsets are converted
		// from 26.6 to pixels, and zero offsets are not stored.
		if (parameter.kerning) {
			for (int i = 0; i < charCount; i++) {
				char c1 = injected[i];
				BitmapFont.Glyph first = data.getGlyph(c1);
				if (first == null) continue;

				int index1 = ttf.face.getCharIndex(c1);
				for (int ii = i; ii < charCount; ii++) {
					char c2 = injected[ii];
					BitmapFont.Glyph second = data.getGlyph(c2);
					if (second == null) continue;

					int index2 = ttf.face.getCharIndex(c2);
					int offset = ttf.face.getKerning(index1, index2, 0);
					if (offset != 0) first.setKerning(c2, FreeType.toInt(offset));

					offset = ttf.face.getKerning(index2, index1, 0);
					if (offset != 0) second.setKerning(c1, FreeType.toInt(offset));
				}
			}
		}

		// Only a packer created above has its pages turned into regions here.
		if (markupEnabled) {
			data.regions = new Array<>();
			page.updateTextureRegions(data.regions, parameter.minFilter, parameter.magFilter, parameter.genMipMaps);
		}
		BitmapFont.Glyph spaceGlyph = data.getGlyph(' ');
		// If no space glyph was rendered, one is built with advance spaceXadvance + spaceX; for
		// example, 5 + 0 gives an advance of 5.
		if (spaceGlyph == null) {
			spaceGlyph = new BitmapFont.Glyph();
			spaceGlyph.xadvance = (int)data.spaceXadvance + parameter.spaceX;
			spaceGlyph.id = 32;
			data.setGlyph(32, spaceGlyph);
		}
		// A space with no bitmap gets its advance plus padRight as its width.
		if (spaceGlyph.width == 0) {
			spaceGlyph.width = (int) (spaceGlyph.xadvance + data.padRight);
		}

		return data;
	}

	/** The glyph loading flags of the parameter's hinting, as libGDX's generator computes them. */
	static int getLoadingFlags (FreeTypeFontParameter parameter) {
		// Each hinting mode ORs either a target flag or no-hinting onto FT_LOAD_DEFAULT. The Auto
		// modes also force the autohinter, and any unlisted mode gets the default flags alone.
		int flags = FreeType.FT_LOAD_DEFAULT;
		switch (parameter.hinting) {
		case None:
			return flags | FreeType.FT_LOAD_NO_HINTING;
		case Slight:
			return flags | FreeType.FT_LOAD_TARGET_LIGHT;
		case Medium:
			return flags | FreeType.FT_LOAD_TARGET_NORMAL;
		case Full:
			return flags | FreeType.FT_LOAD_TARGET_MONO;
		case AutoSlight:
			return flags | FreeType.FT_LOAD_FORCE_AUTOHINT | FreeType.FT_LOAD_TARGET_LIGHT;
		case AutoMedium:
			return flags | FreeType.FT_LOAD_FORCE_AUTOHINT | FreeType.FT_LOAD_TARGET_NORMAL;
		case AutoFull:
			return flags | FreeType.FT_LOAD_FORCE_AUTOHINT | FreeType.FT_LOAD_TARGET_MONO;
		default:
			return flags;
		}
	}

	/**
	 * libGDX's FreeType generator, which renders and packs the glyphs, beside a face of the same
	 * file for the metrics, kerning and stroker, which libGDX's generator keeps to itself.
	 */
	static final class Generator extends com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator {
		/**
		 * A FreeType library owned by this instance, separate from the one libGDX's generator
		 * opens in super.
		 */
		final FreeType.Library library;
		final FreeType.Face face;
		final boolean bitmapped;

		Generator (FileHandle fontFile) {
			super(fontFile);
			library = FreeType.initFreeType();
			face = library.newFace(fontFile, 0);
			int faceFlags = face.getFaceFlags();
			// A face of fixed sizes whose space loads as a bitmap glyph has no outlines to scale.
			bitmapped = (faceFlags & FreeType.FT_FACE_FLAG_FIXED_SIZES) != 0
				&& (faceFlags & FreeType.FT_FACE_FLAG_HORIZONTAL) != 0 && face.loadChar(32, FreeType.FT_LOAD_DEFAULT)
				&& face.getGlyph().getFormat() == 1651078259; // FT_GLYPH_FORMAT_BITMAP
		}

		/** Sets the pixel size of both faces; createGlyph renders at libGDX's. */
		void setPixelSize (int size) {
			// A width of 0 makes FreeType use the height for both dimensions.
			face.setPixelSizes(0, size);
			// Its only public way to set the size of libGDX's face.
			scaleForPixelHeight(size);
		}

		/**
		 * Loads only into this face's glyph slot, which callers then read with face.getGlyph().
		 * Each load overwrites the previous one.
		 */
		boolean loadChar (int c, int flags) {
			return face.loadChar(c, flags);
		}

		/**
		 * Overridden only to widen access, so generateData can call it.
		 */
		@Override
		public BitmapFont.Glyph createGlyph (char c, FreeTypeBitmapFontData data, FreeTypeFontParameter parameter,
			FreeType.Stroker stroker, float baseLine, PixmapPacker packer) {
			return super.createGlyph(c, data, parameter, stroker, baseLine, packer);
		}

		@Override
		public void dispose () {
			super.dispose();
			// The face is released before the library that created it.
			face.dispose();
			library.dispose();
		}
	}
}
