/*
 * Builds bitmap fonts for a display scale from registered font entries, packs their glyphs into
 * shared texture pages, installs them in a Skin, and moves existing styles and actors onto the new
 * fonts. Entries must be registered with addFont or addOversampledFont before rescaleFonts runs.
 * rescaleFonts decides whether a rebuild is needed, sizes pages from a scale-normalized size hint,
 * runs generatePages once or twice, and stores ScaledFont instances, linking each previous font to
 * its replacement through original. generatePages rebuilds pageRegions and pageBuffers from
 * scratch, generating glyph data per entry or deriving it from an earlier parent entry, and
 * renders blurred entries into framebuffers with a four-sample averaging shader. replaceStyleFonts
 * and applyFont share caches that map an old style object to its replacement, so actors walked by
 * applyFont receive the same styles already put back into the skin.
 */
package org.welvidex.dpifont;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.SnapshotArray;
import org.welvidex.html.HtmlWidget;

import java.nio.IntBuffer;

/**
 * Owns the generated page textures and framebuffers, which are released by dispose and again at
 * the start of each generation; the Skin and the generator factory come from the caller and are
 * not disposed here.
 */
public final class DPIBitmapFontManager implements Disposable {
    /** The region of each page of the font */
    private final Array<TextureRegion> pageRegions = new
    Array<TextureRegion>();
    /** The buffers of each page of the font (when blur is used) */
    private final Array<FrameBuffer> pageBuffers = new
    Array<FrameBuffer>();
    /** Cache for label styles */
    private final ObjectMap<Label.LabelStyle, Label.LabelStyle> labelStyles =
            new ObjectMap<Label.LabelStyle, Label.LabelStyle>();
    /** Cache for button styles */
    private final ObjectMap<TextButton.TextButtonStyle, TextButton.TextButtonStyle> textButtonStyles =
            new ObjectMap<TextButton.TextButtonStyle, TextButton.TextButtonStyle>();
    /** Cache for check box styles */
    private final ObjectMap<CheckBox.CheckBoxStyle, CheckBox.CheckBoxStyle> checkBoxStyles =
            new ObjectMap<CheckBox.CheckBoxStyle, CheckBox.CheckBoxStyle>();
    /** Cache for text field styles */
    private final ObjectMap<TextField.TextFieldStyle, TextField.TextFieldStyle> textFieldStyles =
            new ObjectMap<TextField.TextFieldStyle, TextField.TextFieldStyle>();
    /** Cache for list styles */
    private final ObjectMap<List.ListStyle, List.ListStyle> listStyles =
            new ObjectMap<List.ListStyle, List.ListStyle>();
    /** The parameters to compute the fonts */
    private final Array<FontEntry> fontEntries = new Array<FontEntry>();
    /** The font generator factory to use to create new generator (one per file) */
    private final FontGeneratorFactory generatorFactory;
    /** The skin where the computed fonts will be added */
    private final Skin skin;
    /** The size hint of a page of fonts */
    private int sizeHint = 0;
    /** The maximum texture size allowed or -1 to auto-detect */
    private int maxTextureSize = -1;
    /** Minification filter. */
    private Texture.TextureFilter minFilter = Texture.TextureFilter.Nearest;
    /** Magnification filter. */
    private Texture.TextureFilter magFilter = Texture.TextureFilter.Nearest;
    /** Mipmap in use for fonts */
    private boolean mipMap = false;
    /** Enabled logging */
    private boolean verbose = false;
    /** The pixel width of a page */
    private int pageWidth;
    /** The pixel height of a page */
    private int pageHeight;

    /**
     * Only stores the collaborators; no font exists until entries are added and rescaleFonts runs.
     */
    public DPIBitmapFontManager(FontGeneratorFactory generatorFactory, Skin skin) {
        this.generatorFactory = generatorFactory;
        this.skin = skin;
    }

    /**
     * Releases each page texture and framebuffer and empties both arrays; generatePages calls this
     * first, so fonts built earlier lose their textures once a new generation starts.
     */
    @Override
    public final void dispose() {
        //Dispose the textures' regions
        for (TextureRegion pageRegion : pageRegions)
            pageRegion.getTexture().dispose();

            // Clearing is needed because generatePages appends to this array, which every
            // ScaledFont built in rescaleFonts receives; without it, stale pages would stay in
            // that list.
            pageRegions.clear();

        // Dispose the textures' buffers
        for (FrameBuffer pageBuffer : pageBuffers)
            pageBuffer.dispose();

            pageBuffers.clear();
    }

    /**  Disable logging */
    public final void disableVerbose() {
        this.verbose = false;
    }

    /** Reset the size hint to its default value */
    public final void resetSizeHint() {
        // Any positive hint makes rescaleFonts derive the page size from it instead of falling
        // back to 128x128 pages.
        this.sizeHint = 466594;
    }

    /** Add a font entry to the DPI for bitmap fonts */
    public final void addFont(FontEntry fontEntry) {
        // Entries are processed in insertion order, and generatePages looks for a parent only
        // among earlier entries, so a child must be added after its parent.
        fontEntries.add(fontEntry);
    }

    // Special case for font oversample
    public final void addOversampledFont(FontEntry.FontSpec fontEntry) {
        // A fake font to locate the ScaledFont instance to update
        skin.add(fontEntry.name, new ScaledFont(), BitmapFont.class);
        // Bigger font with blur
        FontEntry.FontSpec oversampled = new FontEntry.FontSpec(fontEntry.name + "-oversample", fontEntry.file,
                fontEntry.size * 2, fontEntry.borderWidth * 2.0F,
                fontEntry.shadowColor, fontEntry.shadowOffsetX * 2.0F, fontEntry.shadowOffsetY * 2.0F, fontEntry.shadowBlur * 2.0F);
        // Actual font
        FontEntry.FontSpec actual = new FontEntry.FontSpec(fontEntry.name, oversampled.name, fontEntry.size, fontEntry.borderWidth);
        // The oversampled entry is generated at twice the size, border, shadow offset and blur,
        // and it is the one marked for the blur pass. It is added before the actual entry, which
        // receives its name as the second constructor argument. The placeholder ScaledFont put in
        // the skin above gives rescaleFonts an old font to link to the generated one.
        oversampled.blur = true;
        fontEntries.add(oversampled);
        fontEntries.add(actual);
    }

    /** Set the minFilter for fonts */
    public final void setMinFilter(Texture.TextureFilter minFilter) {
        this.minFilter = minFilter;
    }

    /** Set the magFilter for fonts */
    public final void setMagFilter(Texture.TextureFilter magFilter) {
        this.magFilter = magFilter;
    }

    public final void disableMipMap() {
        this.mipMap = false;
    }

    /**
     * Rebuilds the fonts for the display scale snapUnit and swaps them into the skin. It returns
     * without work in three cases: snapUnit is not a positive finite number, every skin font is
     * already a ScaledFont at this scale, or no entry reports a change from rescale.
     */
    public final void rescaleFonts(float snapUnit) {
        if (snapUnit <= 0 || Float.isNaN(snapUnit) || Float.isInfinite(snapUnit))
            return;

        // Check whether the skin fonts are already at this scale
        BitmapFont[] oldFonts = new BitmapFont[fontEntries.size];
        // Any entry whose skin font is missing, is not a ScaledFont, or was built for another
        // snapUnit forces a rebuild; the previous fonts are kept in oldFonts so each can later be
        // linked to its replacement.
        boolean rescale = false;
        for (int i = 0; i < fontEntries.size; i++) {
            oldFonts[i] = null;
            try {
                // Skin.get throws when no resource has the name, so a missing font is caught and
                // left null instead of aborting the scan.
                oldFonts[i] = skin.get(fontEntries.get(i).name, BitmapFont.class);
            } catch (Exception ignored) {
            }
            if (oldFonts[i] == null || !(oldFonts[i] instanceof ScaledFont) ||
                    ((ScaledFont) oldFonts[i]).snapUnit != snapUnit) {
                rescale = true;
                // The warning covers only fonts that cannot carry an original link; a ScaledFont
                // at another scale is rebuilt silently.
                if ((oldFonts[i] == null || !(oldFonts[i] instanceof ScaledFont)) && verbose) {
                    Gdx.app.error("DPIBitmapFontManager",
                            "Skin font with id '" + fontEntries.get(i).name
                                    + "' is not initialized with a DPIBitmapFont. This can cause bug on initial rendering.");
                }
            }

        }
        // Nothing is regenerated when every existing font already matches this scale.
        if (!rescale) return;

        // Font rescaling (avoid rescaling if not needed)
        rescale = false;
        // The non-short-circuit |= calls rescale on every entry, even after one has already
        // reported a change.
        for (int i = 0; i < fontEntries.size; i++)
            rescale |= fontEntries.get(i).rescale(snapUnit); // all entries are scaled
        if (!rescale) return; // Stop if no entry changed
        // Generation
        // Get the max texture size
        if (maxTextureSize <= 0) {
            // Queried only while maxTextureSize is unset and then cached; the driver value is
            // raised to at least 1024.
            IntBuffer intBuffer = BufferUtils.newIntBuffer(16);
            Gdx.gl.glGetIntegerv(3379, intBuffer); // GL_MAX_TEXTURE_SIZE
            maxTextureSize = Math.max(1024, intBuffer.get(0));
        }
        // RGBA8888 is used for the packer pages and, in the blur path, for the framebuffers as
        // well.
        final Pixmap.Format format = Pixmap.Format.RGBA8888;
        // Holds each entry's glyph data at the same index as fontEntries; generatePages fills it
        // and overwrites it if it runs a second time.
        BitmapFont.BitmapFontData[] regions = new BitmapFont.BitmapFontData[fontEntries.size];
        // sizeHint is kept at scale 1, so it is divided by snapUnit squared. For example, a hint
        // of 100000 at snapUnit 0.5 asks fitPageSize for 400000 pixels, starting from a 1x1 page.
        if (sizeHint > 0) {
            pageHeight = pageWidth = 1;
            fitPageSize((int) (sizeHint / (snapUnit * snapUnit)));
        } else {
            Gdx.app.error("DPIBitmapFontManager", "You must provide a size hint for the manager to avoid size search (run with verbose set to true, with a scale of 100 (lowest supported dpi)/160)");
            // Without a hint, the first attempt uses 128x128 pages and relies on the page-count
            // pass below to enlarge them.
            pageHeight = pageWidth = 128;
        }
        // Clamped here because generatePages uses the dimensions as given for both the packer and
        // the framebuffers.
        generatePages(Math.min(pageWidth, maxTextureSize), Math.min(pageHeight, maxTextureSize), format, snapUnit, regions);
        // If the glyphs spilled onto several pages, the page dimensions grow by the page count and
        // everything is regenerated once, but only when fitPageSize really changed the size, since
        // it may already be pinned at maxTextureSize. For example, 3 pages of 256x256 become
        // 512x512 pages.
        if (pageRegions.size > 1) {
            if (fitPageSize(pageRegions.size))
                generatePages(Math.min(pageWidth, maxTextureSize), Math.min(pageHeight, maxTextureSize),
                        format, snapUnit, regions);
        }

        // Drops the old-to-new style mappings made for the previous scale before replaceStyleFonts
        // refills them below.
        labelStyles.clear();
        textButtonStyles.clear();
        checkBoxStyles.clear();
        textFieldStyles.clear();

        // Final store of the fonts
        for (int i = 0; i < fontEntries.size; i++) {
            // Create the new font
            BitmapFont font = new ScaledFont(regions[i], pageRegions);
            ((ScaledFont) font).snapUnit = snapUnit;
            ((ScaledFont) font).scale = fontEntries.get(i).borderWidth;
            // The placeholder or previous ScaledFont now forwards to the new font; applyFont
            // follows these links to update actors that still hold the old font.
            if (oldFonts[i] instanceof ScaledFont) // Update the copy link
                ((ScaledFont) oldFonts[i]).original = (ScaledFont) font;
            // Re-adding under the same name replaces the skin entry, while oldFonts[i] still
            // identifies the styles that must be switched over.
            skin.add(fontEntries.get(i).name, font, BitmapFont.class);
            // Update the various style in Skin components for this font
            replaceStyleFonts(oldFonts[i], (ScaledFont) font);
        }
    }

    /**
     * Multiplies the current page dimensions by the power of two at or above requestedWidth,
     * splitting the exponent between the sides. It then trades factors of two between the sides
     * and clamps each to maxTextureSize, and returns whether either dimension changed. For
     * example, from 1x1 with 5000: the next power is 8192 = 2^13, width gains 2^6 and height 2^7,
     * giving 64x128.
     */
    private boolean fitPageSize(int requestedWidth) {
        // The previous size is kept only to compute the return value.
        int oldPageWidth = pageWidth, oldPageHeight = pageHeight;
        // Expand square
        int textWidth = MathUtils.nextPowerOfTwo(requestedWidth);
        // The trailing-zero count of a power of two is its exponent; integer division rounds down,
        // so an odd exponent gives its extra bit to the height.
        int nbBits = Integer.numberOfTrailingZeros(textWidth) / 2;
        pageWidth *= 1 << nbBits;
        pageHeight *= 1 << (Integer.numberOfTrailingZeros(textWidth) - nbBits);
        // Restrict to the max texture size
        while (pageWidth > maxTextureSize && pageHeight < maxTextureSize) {
            // Halving one side while doubling the other keeps the area; for example, 8192x1024
            // with a 4096 limit becomes 4096x2048.
            pageWidth /= 2;
            pageHeight *= 2;
        }
        while (pageHeight > maxTextureSize && pageWidth < maxTextureSize) {
            pageHeight /= 2;
            pageWidth *= 2;
        }
        // When both sides exceed the limit neither loop runs, so these clamps shrink the area
        // instead.
        pageWidth = Math.min(pageWidth, maxTextureSize);
        pageHeight = Math.min(pageHeight, maxTextureSize);
        // rescaleFonts uses this result to skip a second, identical generation.
        return oldPageWidth != pageWidth || oldPageHeight != pageHeight;

    }

    /**
     * Generates glyph data for each entry into dstFontRegions, indexed like fontEntries, using one
     * PixmapPacker of texWidth x texHeight. It then turns the packer pages into pageRegions,
     * either directly or after a blur render into framebuffers. When verbose, it also measures the
     * glyph area to report usage and to raise sizeHint.
     */
    private void generatePages(int texWidth, int texHeight, Pixmap.Format format, float snapUnit, BitmapFont.BitmapFontData[] dstFontRegions) {
        // Log information
        if (verbose)
            Gdx.app.log("DPIBitmapFontManager",
                    "Generating fonts for " + snapUnit +
                            " display scale with texture format " + format + " on a page of " + texWidth + "x" + texHeight);
        // Total dispose
        dispose();
        // For each font, get the pixmap and add it to the packer, then create a region to store it on the skin
        com.badlogic.gdx.graphics.g2d.PixmapPacker packer =
                new com.badlogic.gdx.graphics.g2d.PixmapPacker(texWidth, texHeight, format, 1, false);
        // 1. The generation of the pixmap
        FontGenerator generator = null;
        // fontFile and generator track the file of the last generated entry, so consecutive
        // entries from the same file share one generator.
        com.badlogic.gdx.files.FileHandle fontFile = null;
        boolean useBlur = false;
        // Accumulated only when verbose, so it stays zero otherwise.
        int nbUsedPixels = 0;
        for (int i = 0; i < fontEntries.size; i++) {
            FontEntry entry = fontEntries.get(i);
            // Every entry gets the same packer and texture settings, so all glyphs land on the
            // same shared pages.
            entry.rescale(snapUnit); // Update the size of the font
            entry.packer = packer;
            entry.minFilter = minFilter;
            entry.magFilter = magFilter;
            entry.genMipMaps = mipMap;
            // A single blurred entry is enough to send all pages through the framebuffer path.
            if (entry.blur) useBlur = true;

            // Create a new font instance
            dstFontRegions[i] = null;
            // A child entry reuses the glyphs of the earlier entry named by parent instead of
            // generating its own pixels.
            if (entry.parent != null) // Check if a parent exists for linking
            {
                // Look for the parent among the previous entries
                int j = 0;
                // The loop stops when the parent is found, because the result becomes non-null, or
                // after every earlier entry has been checked; j advances only on a mismatch.
                while (j < i && dstFontRegions[i] == null) {
                    if (fontEntries.get(j).name.equals(entry.parent)) {
                        // Copy a new font but modify the scale
                        BitmapFont.BitmapFontData parentFont = dstFontRegions[j];
                        // The ratio is child size over parent size. For example, a 12 px child of
                        // a 24 px parent whose scaleX is 0.5 gets 0.5 * 0.5 = 0.25.
                        float ratio = (float) fontEntries.get(i).size / (float)
                                fontEntries.get(j).size;
                        // Fields are copied into fresh data so that setScale below changes only
                        // the child's metrics, not the parent's.
                        dstFontRegions[i] = new BitmapFont.BitmapFontData();
                        dstFontRegions[i].imagePaths = parentFont.imagePaths;
                        dstFontRegions[i].fontFile = parentFont.fontFile;
                        dstFontRegions[i].flipped = parentFont.flipped;
                        dstFontRegions[i].padTop = parentFont.padTop;
                        dstFontRegions[i].padRight = parentFont.padRight;
                        dstFontRegions[i].padBottom = parentFont.padBottom;
                        dstFontRegions[i].padLeft = parentFont.padLeft;
                        dstFontRegions[i].lineHeight = parentFont.lineHeight;
                        dstFontRegions[i].capHeight = parentFont.capHeight;
                        dstFontRegions[i].ascent = parentFont.ascent;
                        dstFontRegions[i].descent = parentFont.descent;
                        dstFontRegions[i].down = parentFont.down;
                        dstFontRegions[i].blankLineScale = parentFont.blankLineScale;
                        dstFontRegions[i].scaleX = parentFont.scaleX;
                        dstFontRegions[i].scaleY = parentFont.scaleY;
                        dstFontRegions[i].markupEnabled = parentFont.markupEnabled;
                        dstFontRegions[i].cursorX = parentFont.cursorX;
                        // Only the per-page glyph array references are copied, so the child shares
                        // the parent's Glyph objects and therefore the parent's packed pixels.
                        System.arraycopy(parentFont.glyphs, 0, dstFontRegions[i].glyphs, 0, parentFont.glyphs.length);
                        dstFontRegions[i].missingGlyph = parentFont.missingGlyph;
                        dstFontRegions[i].spaceXadvance = parentFont.spaceXadvance;
                        dstFontRegions[i].xHeight = parentFont.xHeight;
                        dstFontRegions[i].breakChars = parentFont.breakChars;
                        dstFontRegions[i].xChars = parentFont.xChars;
                        dstFontRegions[i].capChars = parentFont.capChars;
                        // Both axes use the parent's scaleX multiplied by the ratio.
                        dstFontRegions[i].setScale(parentFont.scaleX * ratio, parentFont.scaleX * ratio);
                    } else
                        j++;
                }
                // Check if found
                if (dstFontRegions[i] == null)
                    throw new GdxRuntimeException("Invalid child font; parent was not found before it");
            } else if (dstFontRegions[i] == null) // Generate the font data with the generator
            {
                // Get a font generator instance
                if (generator == null || !fontFile.equals(entry.file)) {
                    // Switching files disposes the previous generator before creating the next, so
                    // at most one is open at a time.
                    if (generator != null)
                        generator.dispose();
                    fontFile = entry.file;
                    generator = generatorFactory.create(fontFile);
                    // Log information
                    if (verbose)
                        Gdx.app.debug("DPIBitmapFontManager",
                                "> Creating generator for font file: " + fontFile);
                }
                // Generate the pixmap for this entry
                dstFontRegions[i] = generator.generateData(entry);
                // Generated fonts carry the display scale directly, which is why children scale
                // from their parent's scaleX rather than from snapUnit.
                dstFontRegions[i].setScale(snapUnit, snapUnit);
                // Log information
                if (verbose) {
                    // A characters value of a single space is logged as a font too small to
                    // render; the data generated for it is still stored.
                    if (" ".equals(entry.characters))
                        Gdx.app.debug("DPIBitmapFontManager",
                                "> '" + entry.name + "' font pixel size is too small (" +
                                        entry.size + "px) => skipped");
                    else {
                        // The count below adds the packer padding once per axis; for example, a
                        // 10x12 glyph with padding 1 adds 11 * 13 = 143 pixels, and glyphs with a
                        // zero side add nothing.
                        Gdx.app.debug("DPIBitmapFontManager",
                                "> '" + entry.name + "' font pixel size is " + entry.size + "px / " + entry.borderWidth + "px border");
                    }
                    // Count the pixels used by the glyphs, padding included
                    for (BitmapFont.Glyph[] bs : dstFontRegions[i].glyphs)
                        if (bs != null)
                            for (BitmapFont.Glyph bitmapFont : bs)
                                if (bitmapFont != null)
                                    if (bitmapFont.height != 0 && bitmapFont.width != 0)
                                        nbUsedPixels += (bitmapFont.width + packer.getPadding()) * (bitmapFont.height + packer.getPadding());
                }
            }

        }
        // Dispose the generator
        if (generator != null)
            generator.dispose();

        // The generation of the image data
        if (!useBlur)
            packer.updatePageTextures(minFilter, magFilter, mipMap);

        // Blurred fonts go through framebuffers. The packer pages are first uploaded as textures.
        // Each page is then redrawn into its own framebuffer in two passes: plain entries with the
        // default shader, then blurred entries with a shader that averages four samples.
        if (useBlur) {
            for (int i = 0; i < fontEntries.size; i++) {
                FontEntry entry = fontEntries.get(i);
            }

            // The packer textures must exist before they can be drawn as sources.
            packer.updatePageTextures(minFilter, magFilter, mipMap);
            SpriteBatch batcher = new SpriteBatch();
            // Create a shader program for post processing
            String vs = "attribute vec4 a_position;\n" +
                    "attribute vec4 a_color;\n" +
                    "attribute vec2 a_texCoord0;\n" +
                    "uniform mat4 u_projTrans;\n" +
                    "varying vec4 v_color;\n" +
                    "varying vec2 v_texCoords;\n" +
                    "\n" +
                    "void main()\n" +
                    "{\n" +
                    "   v_color = a_color;\n" +
                    "   v_color.a = v_color.a * (255.0/254.0);\n" +
                    "   v_texCoords = a_texCoord0;\n" +
                    "   gl_Position =  u_projTrans * a_position;\n" +
                    "}\n";
            // Each fragment averages four samples taken half a texel away diagonally in each
            // direction. dx and dy are baked in from the page size, for example 0.5/512 for a
            // 512-wide page, so the shader is built per call for the current dimensions.
            String fs = "#ifdef GL_ES\n" +
                    "#define LOWP lowp\n" +
                    "precision mediump float;\n" +
                    "#else\n" +
                    "#define LOWP \n" +
                    "#endif\n" +
                    "varying LOWP vec4 v_color;\n" +
                    "varying vec2 v_texCoords;\n" +
                    "uniform sampler2D u_texture;\n" +
                    "const float dx=" + (0.5f / texWidth) + ";\n" +
                    "const float dy=" + (0.5f / texHeight) + ";\n" +
                    "void main()\n" +
                    "{\n" +
                    "  vec4 col = texture2D(u_texture, vec2(v_texCoords.x - dx, v_texCoords.y - dy))\n" +
                    "           + texture2D(u_texture, vec2(v_texCoords.x + dx, v_texCoords.y - dy))\n" +
                    "           + texture2D(u_texture, vec2(v_texCoords.x - dx, v_texCoords.y + dy))\n" +
                    "           + texture2D(u_texture, vec2(v_texCoords.x + dx, v_texCoords.y + dy));\n" +
                    "  gl_FragColor = v_color * col / 4.0;\n" +
                    "}";
            // A compile failure is raised at once, with the driver log in the message.
            ShaderProgram fx = new ShaderProgram(vs, fs);
            if (!fx.isCompiled())
                throw new IllegalArgumentException("Error compiling shader: " + fx.getLog());
            // Create an orthographic camera for post processing
            OrthographicCamera cam = new OrthographicCamera(texWidth, texHeight);
            // The camera starts centered on the origin, so shifting it by half the page puts (0,0)
            // at the bottom-left and makes one world unit one framebuffer pixel.
            cam.position.add(texWidth / 2, texHeight / 2, 0); // Place origin at the bottom-left corner
            cam.update();
            // Apply blur to the texture atlas
            batcher.setProjectionMatrix(cam.combined);
            FrameBuffer fbo;
            // There is one framebuffer per packer page, of the same size, so glyph coordinates map
            // one to one.
            for (int j = 0; j < packer.getPages().size; j++) {
                Texture texture = packer.getPages().get(j).getTexture();
                // A framebuffer is created for each page even when only some of its glyphs are
                // blurred, because plain glyphs are redrawn into it too.
                fbo = new FrameBuffer(Pixmap.Format.RGBA8888, texWidth, texHeight, false);
                // Use the post processing shader to blur text properly
                fbo.begin();
                batcher.begin();
                // Clearing to transparent black leaves the pixels not covered by any glyph empty
                // in the new page.
                Gdx.gl20.glClearColor(0, 0, 0, 0);
                Gdx.gl20.glClear(16384); // GL_COLOR_BUFFER_BIT
                // Draw all the texts in the page using the postprocessing shader
                for (int r = 0; r < 2; r++) {
                    // Draw non blur text first
                    batcher.setShader(r == 0 ? null : fx);
                    // Pass 0 skips blurred entries and pass 1 skips the rest, so blurred glyphs
                    // are drawn over the plain ones.
                    for (int i = 0; i < fontEntries.size; i++) {
                        // Pass if the font is not drawn in this pass
                        if ((fontEntries.get(i).blur && r == 0) ||
                                (!fontEntries.get(i).blur && r == 1))
                            continue;
                        // Only glyphs that have pixels and lie on page j are drawn.
                        for (BitmapFont.Glyph[] bs : dstFontRegions[i].glyphs)
                            if (bs != null)
                                for (BitmapFont.Glyph bitmapFont : bs)
                                    if (bitmapFont != null && bitmapFont.height > 0 && bitmapFont.width > 0 && bitmapFont.page == j) {
                                        // Each glyph is drawn at its own source rectangle in page
                                        // pixels, with texture coordinates covering that same
                                        // rectangle, so the framebuffer page keeps the packer's
                                        // layout.
                                        float x = bitmapFont.srcX;
                                        float y = bitmapFont.srcY;
                                        float width = bitmapFont.width;
                                        float height = bitmapFont.height;
                                        int srcX = bitmapFont.srcX, srcY = bitmapFont.srcY, srcWidth = bitmapFont.width, srcHeight = bitmapFont.height;

                                        if (!batcher.isDrawing()) throw new IllegalStateException("SpriteBatch.begin must be called before draw.");

                                        // Four vertices of five floats each (x, y, packed color,
                                        // u, v), the layout SpriteBatch.draw expects for a raw
                                        // quad.
                                        float[] vertices = new float[20];

                                        // u and u2 span the glyph horizontally, v sits at y and v2
                                        // at y + height. For example, srcY 32 and height 16 on a
                                        // 512-high page give v = 0.0625 and v2 = 0.09375.
                                        float u = srcX / (float) texture.getWidth();
                                        float v2 = (srcY + srcHeight) / (float) texture.getHeight();
                                        float u2 = (srcX + srcWidth) / (float) texture.getWidth();
                                        float v = srcY / (float) texture.getHeight();

                                        float fx2 = x + width;
                                        float fy2 = y + height;
                                        float color = batcher.getPackedColor();

                                        // Vertices run bottom-left, top-left, top-right,
                                        // bottom-right.
                                        int idx = 0;
                                        vertices[idx] = x;
                                        vertices[idx + 1] = y;
                                        vertices[idx + 2] = color;
                                        vertices[idx + 3] = u;
                                        vertices[idx + 4] = v;
                                        vertices[idx + 5] = x;
                                        vertices[idx + 6] = fy2;
                                        vertices[idx + 7] = color;
                                        vertices[idx + 8] = u;
                                        vertices[idx + 9] = v2;
                                        vertices[idx + 10] = fx2;
                                        vertices[idx + 11] = fy2;
                                        vertices[idx + 12] = color;
                                        vertices[idx + 13] = u2;
                                        vertices[idx + 14] = v2;
                                        vertices[idx + 15] = fx2;
                                        vertices[idx + 16] = y;
                                        vertices[idx + 17] = color;
                                        vertices[idx + 18] = u2;
                                        vertices[idx + 19] = v;
                                        // The count of 20 passes the whole quad.
                                        batcher.draw(texture, vertices, 0, idx + 20);
                                    }
                    }
                }
                // Ending the batch flushes the queued quads while the framebuffer is still bound.
                batcher.end();
                FrameBuffer.unbind();
                // The framebuffer is kept, and later released by dispose, because its color
                // texture becomes the page the fonts read from.
                pageBuffers.add(fbo);
                pageRegions.add(new TextureRegion(fbo.getColorBufferTexture()));
            }

            // The packer page textures have been copied into framebuffers, so they are released
            // here; in the other branch they become the pages themselves.
            batcher.dispose();
            fx.dispose();
            for (com.badlogic.gdx.graphics.g2d.PixmapPacker.Page packerPage : packer.getPages())
                packerPage.getTexture().dispose();
        } else {
            // Without blur the packer textures are used as the pages, and dispose releases them
            // later.
            for (com.badlogic.gdx.graphics.g2d.PixmapPacker.Page packerPage : packer.getPages())
                pageRegions.add(new TextureRegion(packerPage.getTexture()));

        }
        // Dispose the packer
        packer.dispose();

        // Log information
        if (verbose) {
            // Update the size hint of the pixmap
            int computedSizeHint = (int) (nbUsedPixels * snapUnit * snapUnit + 1);
            // The hint is stored back at scale 1 by multiplying by snapUnit squared, and it is
            // taken only from a single-page result and only when it grows. For example, 200000
            // used pixels at snapUnit 0.5 gives 50001.
            if (pageRegions.size == 1 && computedSizeHint > sizeHint)
                sizeHint = computedSizeHint;
            // Usage is used pixels over total page area in whole percent; for example, 200000
            // pixels on one 512x512 page gives 76%.
            Gdx.app.log("DPIBitmapFontManager",
                    "> Size hint: " + computedSizeHint +
                            ", with an usage ratio of " +
                            (nbUsedPixels * 100 / (texWidth * texHeight * pageRegions.size))
                            + "% on " + pageRegions.size + " page(s) of " + texWidth + "x" + texHeight +
                            " (current size hint: " + sizeHint + ")");
        }
    }

    /**
     * Look in the skin for styles using the specified old font and replace it
     *
     * @param oldFont The bitmap font to replace
     */
    private void replaceStyleFonts(BitmapFont oldFont, ScaledFont newFont) {
        // Update the known cache
        // Labels
        ObjectMap<String, Label.LabelStyle> labelStyles1 = skin.getAll(Label.LabelStyle.class);
        // For each of the five style kinds, every skin style whose font is the same object as
        // oldFont is copied with newFont and re-added under its key. The old-to-new pair goes into
        // the matching cache, so applyFont can give actors that still hold the old style object
        // the same replacement. Fonts are compared by reference.
        if (labelStyles1 != null)
            for (ObjectMap.Entry<String, Label.LabelStyle> entry : labelStyles1.entries()) {
                if (entry.value.font == oldFont) {
                    Label.LabelStyle replacingStyle = new Label.LabelStyle(entry.value);
                    replacingStyle.font = newFont;
                    // Keyed by the old style object, which actors created before the rebuild still
                    // reference.
                    labelStyles.put(entry.value, replacingStyle);
                    skin.add(entry.key, replacingStyle, Label.LabelStyle.class);
                }
            }
        // TextButtons
        ObjectMap<String, TextButton.TextButtonStyle> textButtonStyles1 = skin.getAll(TextButton.TextButtonStyle.class);
        if (textButtonStyles1 != null)
            for (ObjectMap.Entry<String, TextButton.TextButtonStyle> entry : textButtonStyles1.entries()) {
                if (entry.value.font == oldFont) {
                    TextButton.TextButtonStyle replacingStyle =
                            new TextButton.TextButtonStyle(entry.value);
                    replacingStyle.font = newFont;
                    textButtonStyles.put(entry.value, replacingStyle);
                    skin.add(entry.key, replacingStyle, TextButton.TextButtonStyle.class);
                }
            }
        // CheckBoxes
        ObjectMap<String, CheckBox.CheckBoxStyle> checkBoxStyles1 = skin.getAll(CheckBox.CheckBoxStyle.class);
        if (checkBoxStyles1 != null)
            for (ObjectMap.Entry<String, CheckBox.CheckBoxStyle> entry : checkBoxStyles1.entries()) {
                if (entry.value.font == oldFont) {
                    CheckBox.CheckBoxStyle replacingStyle = new CheckBox.CheckBoxStyle(entry.value);
                    replacingStyle.font = newFont;
                    checkBoxStyles.put(entry.value, replacingStyle);
                    skin.add(entry.key, replacingStyle, CheckBox.CheckBoxStyle.class);
                }
            }
        // TextFields
        ObjectMap<String, TextField.TextFieldStyle> textFieldStyles1 = skin.getAll(TextField.TextFieldStyle.class);
        if (textFieldStyles1 != null)
            for (ObjectMap.Entry<String, TextField.TextFieldStyle> entry : textFieldStyles1.entries()) {
                if (entry.value.font == oldFont) {
                    TextField.TextFieldStyle replacingStyle =
                            new TextField.TextFieldStyle(entry.value);
                    replacingStyle.font = newFont;
                    textFieldStyles.put(entry.value, replacingStyle);
                    skin.add(entry.key, replacingStyle, TextField.TextFieldStyle.class);
                }
            }
        // ListStyle
        ObjectMap<String, List.ListStyle> listStyles1 = skin.getAll(List.ListStyle.class);
        if (listStyles1 != null)
            for (ObjectMap.Entry<String, List.ListStyle> entry : listStyles1.entries()) {
                if (entry.value.font == oldFont) {
                    List.ListStyle replacingStyle = new List.ListStyle(entry.value);
                    replacingStyle.font = newFont;
                    listStyles.put(entry.value, replacingStyle);
                    skin.add(entry.key, replacingStyle, List.ListStyle.class);
                }
            }
    }

    /**
     * Update the Skin font links according to the generated fonts
     * Rescale also the widgets that have changed
     *
     * @param actor The actor to check on (Layout or Widget)
     */
    public final void applyFont(Actor actor) {
        // Walks an actor tree depth-first and moves each supported widget off superseded fonts,
        // following any ScaledFont with a non-null original to the end of its chain. Children are
        // visited before the actor itself is checked by type. refreshHMLText is set only by the
        // HTML branch.
        boolean refreshHMLText = false;
        // Layout
        if (actor instanceof Group) {
            SnapshotArray<Actor> children = ((Group) actor).getChildren();
            // Iterating the SnapshotArray between begin and end keeps a stable array even if the
            // children change during the loop.
            Actor[] childrenArray = children.begin();
            final int n = children.size;
            for (int i = 0; i < n; i++) {
                Actor child = childrenArray[i];
                applyFont(child);
            }
            children.end();
        }
        // HTML element
        if (actor instanceof HtmlWidget) {
            HtmlWidget html = (HtmlWidget) actor;
            // Used font
            BitmapFont font = html.font;
            // Following the chain to its last font lets a font replaced several times jump
            // straight to the current one.
            if (font instanceof ScaledFont && ((ScaledFont) font).original != null) {
                while (((ScaledFont) font).original != null)
                    font = ((ScaledFont) font).original;
                html.setFont(font);
                refreshHMLText = true;
            }
            // Fonts used by links
            ObjectMap links = html.renderer.meshes;
            // Each key is cast to BitmapFont; one key with a forward link is enough to force a
            // refresh, so the loop stops at the first.
            ObjectMap.Keys keys = links.keys();
            while (keys.hasNext()) {
                BitmapFont keyFont = (BitmapFont) keys.next();
                if (keyFont instanceof ScaledFont && ((ScaledFont) keyFont).original != null) {
                    refreshHMLText = true;
                    break;
                }
            }
            // Refresh text if a font has been changed
            if (refreshHMLText) // Force a fresh update of the HTML text
            {
                // The source is saved, overwritten with a minimal document, and then applied again
                // with setHtml, so the text is rebuilt with the current fonts.
                String htmlText = html.source;
                html.source = "<html/>";
                html.setHtml(htmlText);
            }
        }
        // Label
        if (actor instanceof Label) {
            Label label = (Label) actor;
            BitmapFont font = label.getStyle().font;
            if (font instanceof ScaledFont) // Check if font needs to be replaced (for actors loaded before the fonts)
            {
                // Each step uses the cached replacement for the current style, or creates and
                // caches one with the forward font, then continues from that style's font; the
                // loop ends at a font with no original. For example, a label on font A, where A
                // links to B and B has no link, ends with one style using B.
                while (((ScaledFont) font).original != null) // Update style of this actor
                {
                    Label.LabelStyle newLabelStyle = labelStyles.get(label.getStyle());
                    if (newLabelStyle == null) {
                        newLabelStyle = new Label.LabelStyle(label.getStyle());
                        newLabelStyle.font = ((ScaledFont) font).original;
                        labelStyles.put(label.getStyle(), newLabelStyle);
                    }
                    font = newLabelStyle.font;
                    // setStyle changes the style the next iteration looks up in the cache, so each
                    // step keys on the newest style.
                    label.setStyle(newLabelStyle);
                }
            }
        }
        // TextField
        if (actor instanceof TextField) {
            TextField textField = (TextField) actor;
            BitmapFont font = textField.getStyle().font;
            if (font instanceof ScaledFont) // Check if font needs to be replaced (for actors loaded before the fonts)
            {
                // Same chain-following as for labels, using the text field cache.
                while (((ScaledFont) font).original != null) // Update style of this actor
                {
                    TextField.TextFieldStyle newTextFieldStyle =
                            textFieldStyles.get(textField.getStyle());
                    if (newTextFieldStyle == null) {
                        newTextFieldStyle = new TextField.TextFieldStyle(textField.getStyle());
                        newTextFieldStyle.font = ((ScaledFont) font).original;
                        textFieldStyles.put(textField.getStyle(), newTextFieldStyle);
                    }
                    // Continuing from the new style's font is what lets the loop end.
                    font = newTextFieldStyle.font;
                    textField.setStyle(newTextFieldStyle);
                }
            }
        }
        // List
        if (actor instanceof List) {
            List list = (List) actor;
            BitmapFont font = list.getStyle().font;
            if (font instanceof ScaledFont) // Check if font needs to be replaced (for actors loaded before the fonts)
            {
                // Same chain-following as for labels, using the list cache.
                while (((ScaledFont) font).original != null) // Update style of this actor
                {
                    List.ListStyle newListStyle = listStyles.get(list.getStyle());
                    if (newListStyle == null) {
                        newListStyle = new List.ListStyle(list.getStyle());
                        newListStyle.font = ((ScaledFont) font).original;
                        listStyles.put(list.getStyle(), newListStyle);
                    }
                    font = newListStyle.font;
                    list.setStyle(newListStyle);
                }
            }
        }
        // CheckBox
        if (actor instanceof CheckBox) {
            // In the scene2d UI library CheckBox extends TextButton, and the else below keeps a
            // check box from also being handled by the TextButton branch.
            CheckBox checkBox = (CheckBox) actor;
            BitmapFont font = checkBox.getStyle().font;
            if (font instanceof ScaledFont) // Check if font needs to be replaced (for actors loaded before the fonts)
            {
                while (((ScaledFont) font).original != null) // Update style of this actor
                {
                    CheckBox.CheckBoxStyle newCheckBoxStyle =
                            checkBoxStyles.get(checkBox.getStyle());
                    if (newCheckBoxStyle == null) {
                        newCheckBoxStyle = new CheckBox.CheckBoxStyle(checkBox.getStyle());
                        newCheckBoxStyle.font = ((ScaledFont) font).original;
                        checkBoxStyles.put(checkBox.getStyle(), newCheckBoxStyle);
                    }
                    font = newCheckBoxStyle.font;
                    checkBox.setStyle(newCheckBoxStyle);
                }
            }
        }
        // TextButton
        else if (actor instanceof TextButton) {
            TextButton textButton = (TextButton) actor;
            BitmapFont font = textButton.getStyle().font;
            if (font instanceof ScaledFont) // Check if font needs to be replaced (for actors loaded before the fonts)
            {
                // Same chain-following as for labels, using the text button cache.
                while (((ScaledFont) font).original != null) // Update style of this actor
                {
                    TextButton.TextButtonStyle newTextButtonStyle =
                            textButtonStyles.get(textButton.getStyle());
                    if (newTextButtonStyle == null) {
                        newTextButtonStyle = new TextButton.TextButtonStyle(textButton.getStyle());
                        newTextButtonStyle.font = ((ScaledFont) font).original;
                        textButtonStyles.put(textButton.getStyle(), newTextButtonStyle);
                    }
                    font = newTextButtonStyle.font;
                    textButton.setStyle(newTextButtonStyle);
                }
            }
        }
    }


}
