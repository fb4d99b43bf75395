package org.welvidex.dpifont;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.PixmapPacker;
import com.badlogic.gdx.graphics.g2d.freetype.FreeType;
import org.welvidex.dpifont.FreeTypeFontGenerator.FreeTypeBitmapFontData;
import org.welvidex.dpifont.FreeTypeFontGenerator.FreeTypeFontParameter;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;

/**
 * Generates bitmap font data with FreeType.
 */
public final class FreeTypeFontGenerator implements FontGenerator {

	private final org.welvidex.dpifont.FreeTypeFontGenerator face;

	public FreeTypeFontGenerator (FileHandle fontFile) {
		face = new org.welvidex.dpifont.FreeTypeFontGenerator(fontFile);
	}

	@Override
	public void dispose () {
		face.dispose();
	}

	@Override
	public BitmapFont.BitmapFontData generateData (FontEntry fe) {
		// Copies the entry's settings onto a fresh parameter on every call, so no two calls share
		// one.
		FreeTypeFontParameter parameter = new FreeTypeFontParameter();
		parameter.borderColor = fe.borderColor;
		parameter.borderWidth = fe.borderWidth;
		parameter.characters = fe.characters;
		parameter.packer = fe.packer;
		parameter.k = fe.shadowOffsetX;
		parameter.l = fe.shadowOffsetY;
		parameter.m_2 = fe.shadowColor;
		parameter.genMipMaps = fe.genMipMaps;
		parameter.minFilter = fe.minFilter;
		parameter.magFilter = fe.magFilter;
		parameter.a = fe.size;
		parameter.color = fe.color;

		org.welvidex.dpifont.FreeTypeFontGenerator ttf = face;
		FreeTypeBitmapFontData data = new FreeTypeBitmapFontData();
		// The tallest-first loop reorders this array in place, and the kerning pass later reads it
		// in that order.
		char[] injected = parameter.characters.toCharArray();
		int charCount = injected.length;
		// This flag is parameter.incremental; the PixmapPacker itself is held in page.
		boolean packer = parameter.incremental;

		int loadFlags = org.welvidex.dpifont.FreeTypeFontGenerator.getLoadingFlags(parameter);

		// Get font metrics.
		ttf.a(parameter.a);
		FreeType.Face face = ttf.face;
		FreeType.Size size = new FreeType.Size(FreeType.Face.getSize(face.address));
		FreeType.SizeMetrics fontMetrics = new FreeType.SizeMetrics(FreeType.Size.getMetrics(size.address));

		// Set general font data.
		data.flipped = parameter.flip;
		data.ascent = FreeType.toInt(FreeType.SizeMetrics.getAscender(fontMetrics.address));
		data.descent = FreeType.toInt(FreeType.SizeMetrics.getDescender(fontMetrics.address));
		data.lineHeight = FreeType.toInt(FreeType.SizeMetrics.getHeight(fontMetrics.address));
		float baseLine = data.ascent;

		// Bitmapped fonts may report no line height; use the tallest glyph instead.
		if (ttf.bitmapped && data.lineHeight == 0) {
			// Scans codes from 32 onward, as many as the face has glyphs, keeping the tallest
			// glyph height.
			for (int c = 32; c < 32 + FreeType.Face.getNumGlyphs(ttf.face.address); c++) {
				if (ttf.loadChar(c, loadFlags)) {
					float h = FreeType.toInt(FreeType.GlyphMetrics.getHeight(ttf.face.getGlyph().getMetrics().address));
					data.lineHeight = h > data.lineHeight ? h : data.lineHeight;
				}
			}
		}
		// Added after the bitmap fallback so the extra spacing also applies to a height found
		// there.
		data.lineHeight += parameter.spaceY;

		// Determine space width from ' ' or 'l', falling back to the maximum advance.
		int spaceAdvance;
		// The 'l' glyph is tried only when ' ' fails to load.
		if (ttf.loadChar(' ', loadFlags) || ttf.loadChar('l', loadFlags)) {
			spaceAdvance = FreeType.toInt(FreeType.GlyphMetrics.getHoriAdvance(ttf.face.getGlyph().getMetrics().address));
		} else {
			spaceAdvance = FreeType.Face.getMaxAdvanceWidth(ttf.face.address);
		}

		// Set space advance.
		data.spaceXadvance = spaceAdvance;

		// Determine x-height height of the font.
		for (char xChar : data.xChars) {
			if (ttf.loadChar(xChar, loadFlags)) {
				data.xHeight = FreeType.toInt(FreeType.GlyphMetrics.getHeight(ttf.face.getGlyph().getMetrics().address));
				break;
			}
		}
		// Generation fails rather than return data with a zero x-height.
		if (data.xHeight == 0) throw new GdxRuntimeException("No x-height character found in font");

		// Determine cap height for the font.
		for (char capChar : data.capChars) {
			if (ttf.loadChar(capChar, loadFlags)) {
				data.capHeight = FreeType.toInt(FreeType.GlyphMetrics.getHeight(ttf.face.getGlyph().getMetrics().address));
				break;
			}
		}
		if (!ttf.bitmapped && data.capHeight == 1) throw new GdxRuntimeException("No cap character found in font");
		// Must follow the cap-height lookup: ascent becomes the distance from cap height up to the
		// ascender.
		data.ascent -= data.capHeight;
		data.down = -data.lineHeight;
		// Flipped fonts grow downward, so ascent and the line step change sign together.
		if (parameter.flip) {
			data.ascent = -data.ascent;
			data.down = -data.down;
		}

		// Create a packer when none was given.
		PixmapPacker page = parameter.packer;
		boolean markupEnabled = false;
		if (page == null) {
			int width;
			PixmapPacker.PackStrategy packStrategy;
			if (packer) { // incremental fonts get a page of the maximum texture size
				width = org.welvidex.dpifont.FreeTypeFontGenerator.maxTextureSize;
				packStrategy = new PixmapPacker.a_2();
			} else { // size the page from the line height and the character count
				int glyphHeight = (int) Math.ceil(data.lineHeight);
				// A square page sized to hold every glyph at line height. For example, height 20
				// and 95 characters give sqrt(38000) ≈ 194, rounded up to 256.
				width = MathUtils.nextPowerOfTwo((int) Math.sqrt(glyphHeight * glyphHeight * charCount));

				// A maxTextureSize of zero or less leaves the width uncapped.
				if (org.welvidex.dpifont.FreeTypeFontGenerator.maxTextureSize > 0) {
					width = Math.min(width, org.welvidex.dpifont.FreeTypeFontGenerator.maxTextureSize);
				}
				packStrategy = new PixmapPacker.e();
			}
			page = new PixmapPacker(width, width, Pixmap.Format.RGBA8888, packStrategy);
			// Transparent pixels take the glyph color, or the border color when a border is drawn,
			// with alpha 0, so filtered edges blend toward that color.
			page.setTransparentColor(parameter.color);
			page.transparentColor.a = 0;
			if (parameter.borderWidth > 0) {
				page.setTransparentColor(parameter.borderColor);
				page.transparentColor.a = 0;
			}
			// Set only when the packer was created here; texture regions are built from it at the
			// end.
			markupEnabled = true;
		}

		if (packer) data.glyphs = new Array<>(charCount + 32);

		final FreeType.Stroker stroker;
		if (parameter.borderWidth > 0) {
			long strokerHandle = FreeType.Library.strokerNew(ttf.library.address);
			if (strokerHandle == 0) throw new GdxRuntimeException("Couldn't create FreeType stroker, FreeType error code: " + FreeType.getLastErrorCode());
			stroker = new FreeType.Stroker(strokerHandle);
			// FreeType takes the radius in 26.6 fixed point, so a 1.5 pixel border gives 96.
			int strokeRadius = (int)(parameter.borderWidth * 64);
			int strokerLineJoin = parameter.borderStraight ? FreeType.ao : FreeType.ap;
			int strokerLineCap = parameter.borderStraight ? FreeType.av : FreeType.ar;
			FreeType.Stroker.set(stroker.address,
				strokeRadius, strokerLineJoin, strokerLineCap, 0);
		} else {
			stroker = null;
		}

		// Character 0 becomes the missing glyph only if it has a nonzero width and height.
		BitmapFont.Glyph missingGlyph = ttf.createGlyph((char) 0, data, parameter, stroker, baseLine, page);

		if (missingGlyph != null && missingGlyph.width != 0 && missingGlyph.height != 0) {
			data.setGlyph(0, missingGlyph);
			data.missingGlyph = missingGlyph;
			if (packer) data.glyphs.add(missingGlyph);
		}

		// Create the glyphs, tallest first.
		int[] digitHeights = new int[charCount];
		// Heights are read once up front. A character that fails to load counts as 0 and is packed
		// last.
		for (int i = 0; i < charCount; i++) {
			digitHeights[i] = ttf.loadChar(injected[i], loadFlags)
				? FreeType.toInt(FreeType.GlyphMetrics.getHeight(ttf.face.getGlyph().getMetrics().address))
				: 0;
		}
		int remaining = charCount;
		// Each pass takes the tallest of the first remaining entries, with ties going to the
		// lowest index, then swaps it past the end. With no characters the loop never runs.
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
			if (glyph != null) {
				data.setGlyph(c0, glyph);
				if (packer) data.glyphs.add(glyph);
			}
			remaining--;
			// Moving the last unpacked entry into the vacated slot keeps heights and characters
			// aligned.
			digitHeights[n] = digitHeights[remaining];
			char tmp = injected[n];
			injected[n] = injected[remaining];
			injected[remaining] = tmp;
		}

		// Dispose stroker
		if (stroker != null && !packer) stroker.dispose();

		// Keep what incremental glyph generation needs.
		if (packer) {
			// Incremental fonts keep the generator, parameter, stroker and packer for glyphs made
			// later, which is why their stroker is not disposed.
			data.generator = ttf;
			data.parameter = parameter;
			data.stroker = stroker;
			data.packer = page;
		}
		// Disable kerning if the face has none
		parameter.kerning &= FreeType.Face.hasKerning(ttf.face.address);
		// Kerning is turned off when the face has none.
		if (parameter.kerning) {
			for (int i = 0; i < charCount; i++) {
				char c1 = injected[i];
				BitmapFont.Glyph first = data.getGlyph(c1);
				if (first == null) continue;

				int index1 = ttf.face.getCharIndex(c1);
				// Starting at i visits each pair once, including a character with itself, and
				// reads both directions.
				for (int ii = i; ii < charCount; ii++) {
					char c2 = injected[ii];
					BitmapFont.Glyph second = data.getGlyph(c2);
					if (second == null) continue;

					int index2 = ttf.face.getCharIndex(c2);
					int offset = ttf.face.b(index1, index2);
					// Only nonzero offsets are stored, converted from FreeType units.
					if (offset != 0) first.setKerning(c2, FreeType.toInt(offset));

					offset = ttf.face.b(index2, index1);
					if (offset != 0) second.setKerning(c1, FreeType.toInt(offset));
				}
			}
		}

		if (markupEnabled) {
			data.regions = new Array<>();
			page.updateTextureRegions(data.regions, parameter.minFilter, parameter.magFilter, parameter.genMipMaps);
		}
		BitmapFont.Glyph spaceGlyph = data.getGlyph(' ');
		// Character sets without a space still get one, advancing by the measured space width plus
		// spaceX.
		if (spaceGlyph == null) {
			spaceGlyph = new BitmapFont.Glyph();
			spaceGlyph.xadvance = (int)data.spaceXadvance + parameter.spaceX;
			spaceGlyph.id = 32;
			data.setGlyph(32, spaceGlyph);
		}
		// A zero-width space is widened to its advance plus data.e.
		if (spaceGlyph.width == 0) {
			spaceGlyph.width = (int) (spaceGlyph.xadvance + data.e);
		}

		return data;
	}
}
