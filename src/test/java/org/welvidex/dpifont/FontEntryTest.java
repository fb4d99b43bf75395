/*
 * Tests FontSpec.rescale, which turns a world-units-per-pixel scale into a pixel size, shadow
 * offset and glyph set. It then feeds a rescaled spec through the FreeType generator into a
 * PixmapPacker and checks glyph size, line height, page count and kerning. Headless Gdx is started
 * once per class so file handles can be resolved.
 */
package org.welvidex.dpifont;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.PixmapPacker;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welvidex.HeadlessGdx;

public class FontEntryTest {

    @BeforeClass
    public static void startGdx() {
        HeadlessGdx.start();
    }

    @Test
    public void aFontSpecTakesItsPixelSizeFromTheDisplayScale() {
        FontEntry.FontSpec normal = new FontEntry.FontSpec("normal", null, 17, 0, "abc", 1f, 1f, 1f);
        // half a world unit per pixel: twice the pixels
        assertTrue(normal.rescale(0.5f));
        // 17 at half a unit per pixel gives 17 / 0.5 = 34 pixels.
        assertEquals(34, normal.size);
        assertEquals(2, normal.shadowOffsetX);
        // The same scale again returns false: rescale reports whether anything changed.
        assertFalse(normal.rescale(0.5f));
        // too few pixels to draw: only the space is generated
        assertTrue(normal.rescale(10f));
        assertEquals(" ", normal.characters);
    }

    @Test
    public void theFreeTypeGeneratorPacksTheSpecGlyphsAtItsPixelSize() {
        FontEntry.FontSpec title = new FontEntry.FontSpec("title-font", Gdx.files.internal("graphics/BlackChancery.ttf"), 35, 2,
            "AVWa", 0, 0, 0);
        // 35 at half a unit per pixel gives a 70-pixel font.
        title.rescale(0.5f);
        // One 512 by 512 page with 1 pixel of padding; the test expects every glyph to fit on it.
        PixmapPacker packer = new PixmapPacker(512, 512, Pixmap.Format.RGBA8888, 1, false);
        title.packer = packer;
        FontGenerator generator = new FreeTypeGeneratorFactory().create(title.file);
        BitmapFont.BitmapFontData data = generator.generateData(title);
        // The generator is disposed as soon as the data is built; the glyphs already sit in the
        // packer.
        generator.dispose();

        BitmapFont.Glyph a = data.getGlyph('A');
        assertNotNull(a);
        // the 70-pixel capital with its 4-pixel border on both sides
        assertTrue(a.height > 50 && a.height < 90);
        assertTrue(data.lineHeight >= 70);
        assertEquals(1, packer.getPages().size);
        // A and V are expected to have a negative kerning pair in this font.
        assertTrue(a.getKerning('V') < 0);
        packer.dispose();
    }
}
