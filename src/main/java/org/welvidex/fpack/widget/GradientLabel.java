/*
 * Draws a label whose text shades from the tint color to a version with green and blue at 75
 * percent across each glyph, and can fade the text out past a horizontal offset. It does this by
 * rewriting the color entry of each glyph corner in the font cache's vertex arrays. The rewrite is
 * skipped while the packed tint stays the same; layout, setStyle and setFadeWidth reset lastAlpha
 * to force the next draw to redo it.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Array;

import org.welvidex.dpifont.SnappingLabel;

/**
 * A {@link SnappingLabel} that draws its text with a color gradient and can fade
 * the text out beyond a given horizontal offset.
 */
public final class GradientLabel extends SnappingLabel {


    /**
     * Packed color bits of the tint last written into the cache; 0 forces a rewrite on the next
     * draw.
     */
    float lastAlpha;

    Color startColor = new Color(); // Temp.
    Color endColor = new Color(); // Temp.
    Color tint2 = new Color(); // Temp.
    Color tempColor = new Color();
    Color fadeColor = new Color();

    /**
     * Per-page glyph counters that give each glyph's position in its page's vertex array. setStyle
     * resizes the array to the font's region count, because glyph.page indexes those regions.
     */
    int[] glyphCounts = new int[32];

    float fadeWidth = Integer.MAX_VALUE;

    public GradientLabel(final CharSequence text, final Skin skin, final String styleName) {
        super(text, skin, styleName);
    }

    /**
     * Sets the offset from the label's left edge beyond which the text is hidden;
     * the text fades out over the 60 pixels before it. Integer.MAX_VALUE disables the fade.
     */
    final void setFadeWidth(final float pixels) {
        // Only a real change of width resets lastAlpha and so forces the vertex colors to be
        // rewritten.
        if (pixels != fadeWidth) {
            fadeWidth = pixels;
            lastAlpha = 0f;
        }
    }

    @Override
    public final void setStyle(final Label.LabelStyle style) {
        super.setStyle(style);
        glyphCounts = new int[style.font.getRegions().size];
        lastAlpha = 0;
    }

    @Override
    public final void layout() {
        super.layout();
        // The cache was rebuilt with plain vertex colors, so the next draw rewrites them.
        lastAlpha = 0;
    }

    @SuppressWarnings("null")
    @Override
    public final void draw(final Batch batch, final float parentAlpha) {
        final Label.LabelStyle style = getStyle();
        final BitmapFontCache cache = getBitmapFontCache();

        // validate runs first, so any layout pass, which resets lastAlpha, happens before the
        // vertices are read.
        validate();

        // With the cache placed at the label's origin, vertex x values share the coordinate space
        // of getX(), which fadedChannel subtracts.
        cache.setPosition(getX(), getY());

        tint2.set(getColor());
        tint2.a *= parentAlpha;
        if (style.background != null) {
            batch.setColor(tint2.r, tint2.g, tint2.b, tint2.a);
            style.background.draw(batch, getX(), getY(), getWidth(), getHeight());
        }

        if (style.fontColor != null) tint2.mul(style.fontColor);

        final float alpha = tint2.toFloatBits();
        if (lastAlpha != alpha) {
            lastAlpha = alpha;

            tempColor.set(tint2).mul(1f, 0.75f, 0.75f, 1f);

            final int[] glyphCounts = this.glyphCounts;
            // Counters restart at zero on every rewrite, so each page's glyph offsets start again
            // at its first quad.
            for (int i = 0, n = glyphCounts.length; i < n; i++) glyphCounts[i] = 0;
            @SuppressWarnings("rawtypes") final Array runs = cache.getLayouts();
            for (int i = 0, n = runs.size; i < n; i++) {
                final GlyphLayout run = (GlyphLayout) runs.get(i);
                @SuppressWarnings("unchecked") final Array<GlyphLayout.GlyphRun> layouts = run.runs;
                for (int j = 0, n2 = layouts.size; j < n2; j++) {
                    final GlyphLayout.GlyphRun layout = layouts.get(j);
                    @SuppressWarnings("unchecked") final Array<BitmapFont.Glyph> glyphs = layout.glyphs;
                    startColor.set(layout.color).mul(tint2);
                    endColor.set(layout.color).mul(tempColor);
                    for (int ii = 0, n3 = glyphs.size; ii < n3; ii++) {
                        final int page = glyphs.get(ii).page;
                        // Each glyph quad takes 20 floats in its page's vertex array
                        final int offset = glyphCounts[page] * 20;
                        glyphCounts[page]++;
                        float[] vertices = cache.getVertices(page);
                        // The color of each corner is computed from that corner's own x, so the
                        // fade can fall partway across a single glyph. The first and third corners
                        // get the start color, and the second and fourth get the darker end color.
                        vertices[offset + 2] = fadedChannel(vertices[offset], startColor);
                        vertices[offset + 7] = fadedChannel(vertices[offset + 5], endColor);
                        vertices[offset + 12] = fadedChannel(vertices[offset + 10], startColor);
                        vertices[offset + 17] = fadedChannel(vertices[offset + 15], endColor);
                    }
                }
            }
        }
        cache.draw(batch);
    }

    /**
     * Returns the packed color c with its alpha reduced by where x lies relative to fadeWidth. For
     * example, with fadeWidth 200 and dx 170, 200 < 230 holds, so alpha is scaled by 30/60 and
     * halves; at dx 210 it becomes 0, and at dx 100 it is unchanged.
     */
    private float fadedChannel(float pos, Color c) {
        final float dx = pos - getX();
        fadeColor.set(c);
        if (fadeWidth < dx) {
            fadeColor.a = 0f;
        } else if (fadeWidth < dx + 60f) {
            fadeColor.a = fadeColor.a * ((fadeWidth - dx) / 60f);
        }
        return fadeColor.toFloatBits();
    }

}
