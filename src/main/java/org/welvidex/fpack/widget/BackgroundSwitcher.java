/*
 * Shows one of several full-size backgrounds inside a transformable group, chosen by an integer
 * mode, and can draw a 2-pixel outline around it. setMode() removes and disposes the previous
 * background before creating the next, so there is at most one background child, and dispose()
 * falls back to mode -1 to release it. Modes 0 to 7 use GradientBackground, which loads a texture
 * and a shader through the asset manager, tints the four corners of a quad and tiles the texture
 * by a scale passed to the shader. Mode 8 is a black-tinted image.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.reflect.ClassReflection;

import org.welvidex.fpack.GameAssets;
import org.welvidex.util.AssetDescriptor;

public final class BackgroundSwitcher extends WidgetGroup implements Disposable {
    private final AssetManager app;
    /**
     * Shared white region, used only for the outline strips.
     */
    private final com.badlogic.gdx.graphics.g2d.TextureRegion whiteRegion;
    /**
     * -1 means no background; starting at -1 lets the first setMode call with any other value take
     * effect.
     */
    private int mode = -1;
    private Widget background;
    /**
     * Package-visible switch for the outline drawn in draw().
     */
    boolean outlined;
    /**
     * When false, each GradientBackground draws with blending turned off and turns it back on
     * afterwards.
     */
    public boolean blending = false;
    /**
     * Multiplies the tiling of every GradientBackground on top of that background's own scale.
     */
    public float scale = 1f;

    public BackgroundSwitcher(AssetManager app, int mode) {
        this.app = app;
        this.whiteRegion = GameAssets.uiAtlas.get(app).findRegion("white");

        setTransform(true);
        setMode(mode);

        // Takes the background's preferred size, 1024 or 512 for gradients; with mode -1 or an
        // unknown mode it falls back to 512 by 512.
        if (background != null) {
            setSize(background.getPrefWidth(), background.getPrefHeight());
        } else {
            setSize(512, 512);
        }
    }


    @Override
    public void dispose() {
        setMode(-1);
    }

    @Override
    public float getPrefWidth() {
        return background == null ?
                super.getPrefWidth() :
                background.getPrefWidth();
    }

    @Override
    public float getPrefHeight() {
        return background == null ?
                super.getPrefHeight() :
                background.getPrefHeight();
    }

    public void setMode(final int mode) {
        // Setting the current mode again keeps the existing background and its loaded assets.
        if (mode == this.mode) {
            return;
        }
        if (this.background != null) {
            this.background.remove();
            // Of the backgrounds built here, only gradients are Disposable, and disposing one
            // unloads its assets from the manager.
            if (ClassReflection.isInstance(Disposable.class, this.background)) {
                ((Disposable) this.background).dispose();
            }
            this.background = null;
        }
        this.mode = mode;

        this.background = createBackground(this.mode);
        if (this.background != null) {
            // The new background fills the group, so it follows the group's size.
            this.background.setFillParent(true);
            this.addActor(background);
        }
    }

    /**
     * Maps a mode to a widget. The second argument of each GradientBackground is its tint mode,
     * which differs from the outer mode; for example, outer mode 2 uses tint 1. Unknown modes are
     * logged and yield no background.
     */
    private Widget createBackground(int mode) {
        switch (mode) {
            case -1:
                return null;
            case 0:
                return new GradientBackground(app, 6, GameAssets.imageDimShader, GameAssets.darkWoodTexture, 3, 1024f);
            case 1:
                return new GradientBackground(app, 6, GameAssets.imageDimShader, GameAssets.deskWoodTexture, 2, 1024f);
            case 2:
                return new GradientBackground(app, 1, GameAssets.patternDimShader, GameAssets.carpetBackgroundTexture, 4, 1024f);
            case 3:
                return new GradientBackground(app, 2, GameAssets.patternDimShader, GameAssets.carpetBackgroundTexture, 4, 1024f);
            case 4:
                return new GradientBackground(app, 0, GameAssets.patternDimShader, GameAssets.carpetBackgroundTexture, 4, 1024f);
            case 5:
                return new GradientBackground(app, 3, GameAssets.patternBackShader, GameAssets.swirlBackgroundTexture, 1, 512f);
            case 6:
                return new GradientBackground(app, 5, GameAssets.patternBackShader, GameAssets.swirlBackgroundTexture, 1, 512f);
            case 7:
                return new GradientBackground(app, 4, GameAssets.patternBackShader, GameAssets.swirlBackgroundTexture, 1, 512f);
            case 8:
                return new Image(new TextureRegionDrawable(GameAssets.uiAtlas.get(app).findRegion("white")).tint(Color.BLACK));
            default:
                Gdx.app.error("BackgroundSwitcher", "Unsupported background index : " + mode);
        }
        return null;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        super.draw(batch, parentAlpha);
        // The outline is drawn after the children, in the parent's coordinates, as four 2-pixel
        // strips that share the group's scale and rotation.
        if (outlined) {
            float x = getX();
            float y = getY();
            float w = getWidth();
            float h = getHeight();
            float ox = getOriginX();
            float oy = getOriginY();
            float sx = getScaleX();
            float sy = getScaleY();
            batch.draw(whiteRegion, x, y, ox, oy, 2, h, sx, sy, getRotation());
            // Each strip's origin is shifted by the strip's offset so that all four turn around
            // the same point as the group: with w = 100 and ox = 50, the right strip starts at x +
            // 98 with origin -48, which is x + 50.
            batch.draw(whiteRegion, x + w - 2, y, ox - (w - 2), oy, 2, h, sx, sy, getRotation());
            batch.draw(whiteRegion, x, y, ox, oy, w, 2, sx, sy, getRotation());
            batch.draw(whiteRegion, x, y + h - 2, ox, oy - (h - 2), w, 2, sx, sy, getRotation());
        }
    }

    /**
     * Draws one textured quad whose four corners each carry their own color, using a custom shader
     * and a tiling-scale uniform.
     */
    final class GradientBackground extends Widget implements Disposable {
        private final AssetManager app;
        private final int mode;
        /**
         * The descriptors are kept so dispose() can unload exactly what the constructor loaded.
         */
        private final AssetDescriptor<Texture> textureRef;
        private final AssetDescriptor<ShaderProgram> shaderRef;
        private final Texture texture;
        private final ShaderProgram shader;
        private final float prefWidth;
        private final float prefHeight;
        private final float scale;
        /**
         * One quad of four vertices with five floats each: x, y, packed color, u, v.
         */
        private final float[] vertices = new float[20];


        public GradientBackground(AssetManager app, int mode, AssetDescriptor<ShaderProgram> shaderRef, AssetDescriptor<Texture> textureRef, float scale, float prefSize) {
            super();
            this.mode = mode;
            this.app = app;
            this.shaderRef = shaderRef;
            this.textureRef = textureRef;
            this.scale = scale;
            // Loads synchronously, so the texture and shader are ready before the first draw.
            this.shaderRef.loadBlocking(app);
            this.textureRef.loadBlocking(app);
            this.texture = this.textureRef.get(app);
            this.shader = this.shaderRef.get(app);
            this.prefWidth = prefSize;
            this.prefHeight = prefSize;

            // texture coordinates of the four corners
            vertices[3] = 0f;
            // These texture coordinates stay fixed for the widget's life; draw() rewrites only the
            // position and color slots.
            vertices[4] = 0f;

            vertices[8] = 0f;
            vertices[9] = 1f;

            vertices[13] = 1f;
            vertices[14] = 1f;

            vertices[18] = 1f;
            vertices[19] = 0f;
        }

        @Override
        public void dispose() {

            // Pairs with the two loadBlocking calls in the constructor.
            this.shaderRef.unload(app);
            this.textureRef.unload(app);
        }

        @Override
        public float getPrefWidth() {
            return this.prefWidth;
        }

        @Override
        public float getPrefHeight() {
            return this.prefHeight;
        }

        @Override
        public void draw(Batch batch, float parentAlpha) {
            super.draw(batch, parentAlpha);
            // The widget's alpha and the parent's alpha are folded into every corner color.
            final float alpha = getColor().a * parentAlpha;
            float r1;
            float g1;
            float b1;
            float r2;
            float g2;
            float b2;
            float r3;
            float g3;
            float b3;
            float r4;
            float g4;
            float b4;
            // The tint mode picks four corner colors in vertex order bottom-left, top-left,
            // top-right, bottom-right. Modes 0, 1, 2 and 6 use one color everywhere, mode 3 varies
            // the second and fourth corners, and modes 4 and 5 vary only the fourth. Any other
            // mode throws on every draw.
            switch (mode) {
                case 0:
                    r1 = 0.019607844f;
                    g1 = 0.03137255f;
                    b1 = 0.27450982f;
                    r2 = r1;
                    g2 = g1;
                    b2 = b1;
                    r3 = r1;
                    g3 = g1;
                    b3 = b1;
                    r4 = r1;
                    g4 = g1;
                    b4 = b1;
                    break;
                case 1:
                    r1 = 0.07450981f;
                    g1 = 0.43137255f;
                    b1 = 0.07450981f;
                    r2 = r1;
                    g2 = g1;
                    b2 = b1;
                    r3 = r1;
                    g3 = g1;
                    b3 = b1;
                    r4 = r1;
                    g4 = g1;
                    b4 = b1;
                    break;
                case 2:
                    r1 = 0.3137255f;
                    g1 = 0.0f;
                    b1 = 0.0f;
                    r2 = r1;
                    g2 = g1;
                    b2 = b1;
                    r3 = r1;
                    g3 = g1;
                    b3 = b1;
                    r4 = r1;
                    g4 = g1;
                    b4 = b1;
                    break;

                case 3:
                    r1 = 0.0f;
                    g1 = 0.27450982f;
                    b1 = 0.4117647f;
                    r2 = 0.0f;
                    g2 = 0.19607843f;
                    b2 = 0.30588236f;
                    r3 = r1;
                    g3 = g1;
                    b3 = b1;
                    r4 = 0.31764707f;
                    g4 = 0.42352942f;
                    b4 = 0.48235294f;
                    break;
                case 4:
                    r1 = 0.03529412f;
                    g1 = 0.23529412f;
                    b1 = 0.03529412f;
                    r2 = 0.03529412f;
                    g2 = 0.23529412f;
                    b2 = 0.03529412f;
                    r3 = r1;
                    g3 = g1;
                    b3 = b1;
                    r4 = 0.07450981f;
                    g4 = 0.43137255f;
                    b4 = 0.07450981f;
                    break;
                case 5:
                    r1 = 0.9372549f;
                    g1 = 0.49803922f;
                    b1 = 0.101960786f;
                    r2 = r1;
                    g2 = g1;
                    b2 = b1;
                    r3 = r1;
                    g3 = g1;
                    b3 = b1;
                    r4 = 1f;
                    g4 = 0.92941177f;
                    b4 = 0.0f;
                    break;
                case 6:
                    r1 = 1;
                    g1 = 1;
                    b1 = 1;
                    r2 = r1;
                    g2 = g1;
                    b2 = b1;
                    r3 = r1;
                    g3 = g1;
                    b3 = b1;
                    r4 = r1;
                    g4 = g1;
                    b4 = b1;
                    break;
                default:
                    throw new GdxRuntimeException("Unsupported background mode");
            }


            // Packs each color into one float, the vertex format the batch's raw vertex array
            // uses.
            float coloralpha1 = Color.toFloatBits(r1, g1, b1, alpha);
            float coloralpha2 = Color.toFloatBits(r2, g2, b2, alpha);
            float coloralpha3 = Color.toFloatBits(r3, g3, b3, alpha);
            float coloralpha4 = Color.toFloatBits(r4, g4, b4, alpha);

            // fill vertices


            final float x = this.getX();
            final float y = this.getY();
            final float width = this.getWidth();
            final float height = this.getHeight();
            vertices[0] = x;
            vertices[1] = y;
            vertices[2] = coloralpha1;

            vertices[5] = x;
            vertices[6] = y + height;
            vertices[7] = coloralpha2;

            vertices[10] = x + width;
            vertices[11] = y + height;
            vertices[12] = coloralpha3;

            vertices[15] = x + width;
            vertices[16] = y;
            vertices[17] = coloralpha4;

            // Dividing by the scale removes the widget's own scale, so the tiling depends on the
            // unscaled size.
            float sx = (float) width / (float) getScaleX();
            float sy = (float) height / (float) getScaleY();
            // Example: width 1024 at scale 1, own scale 3, switcher scale 1 and a 512-wide texture
            // give 3 * 1 * 1024 / 512 = 6.
            float tilingxscale = (float) scale * BackgroundSwitcher.this.scale * sx / texture.getWidth();
            float tilingyscale = (float) scale * BackgroundSwitcher.this.scale * sy / texture.getHeight();

            // The previous shader is restored after the draw so that later batch users are
            // unaffected.
            final ShaderProgram previousShader = batch.getShader();
            batch.setShader(this.shader);
            if (!blending)
                batch.disableBlending();
            this.shader.setUniformi("u_texture", 0);
            // glUniform2f writes to the currently bound program, so the shader is bound before it.
            this.shader.bind();
            Gdx.gl20.glUniform2f(this.shader.getUniformLocation("u_texScale"), tilingxscale, tilingyscale);

            // Submits all 20 floats as one quad with the tiled texture.
            batch.draw(this.texture, vertices, 0, 20);
            batch.setShader(previousShader);
            // Re-enabled only when it was disabled above.
            if (!blending)
                batch.enableBlending();

        }
    }

}
