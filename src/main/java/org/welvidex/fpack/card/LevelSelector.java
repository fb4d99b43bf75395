/*
 * Shows a horizontal carousel of 3D models, one Card per Preset, over a three-panel gradient
 * backdrop, with a slider that both follows and drives the scroll position. The constructor loads
 * the model, texture and shaders synchronously, builds the cards, and centres the card named by
 * settings.lastPlayedGame, picking and saving a random preset name when none is stored. Clicking a
 * side card scrolls to it; clicking the centred card saves its name, notifies the
 * GameSelectionListener, fades the whole group out over half a second and then asks the listener
 * to start that game. CarouselView draws the models itself in raw GL passes before its ordinary
 * children, and shows a fading detail table under the centred card; the shared syncing flag keeps
 * its slider updates from feeding back into scrolling. dispose releases the cards and unloads what
 * the constructor loaded.
 */
package org.welvidex.fpack.card;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.SnapshotArray;
import com.badlogic.gdx.utils.reflect.ClassReflection;

import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.widgets.ViewCamera;
import org.welvidex.dpifont.SnappingLabel;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.GameSettings;
import org.welvidex.fpack.widget.CarouselPane;
import org.welvidex.fpack.widget.ColorQuad;
import org.welvidex.util.AssetGroup;
import org.welvidex.util.BoundsProvider;
import org.welvidex.util.SoundManager;
import org.welvidex.util2.StringUtils;

public final class LevelSelector extends WidgetGroup implements Disposable {

    /**
     * Backdrop gradient ends; draw overwrites their alpha every frame with the group's effective
     * alpha, so each instance keeps its own mutable copies.
     */
    private final Color darkColor;
    private final Color lightColor;
    final AssetManager gameContext;
    private final BoundsProvider layoutHelper;
    final Skin skin;
    private final SoundManager clickSound;
    final I18NBundle strings;
    final GameSettings settings;

    /**
     * Three quads tiling the backdrop band: topPanel on the left with width l, leftPanel the
     * centre strip of width spread, rightPanel the rest; layout sets their bounds and draw their
     * colours.
     */
    private final ColorQuad topPanel;
    private final ColorQuad leftPanel;
    private final ColorQuad rightPanel;

    private CarouselView carousel;
    /**
     * Its value is the index of the centred card, from 0 to games.size - 1 in steps of 1.
     */
    Slider scrollSlider;
    /**
     * True only while CarouselView.act writes the slider, so the slider's ChangeListener ignores
     * that programmatic change instead of retargeting the carousel in a loop.
     */
    boolean syncing;
    /**
     * Loaded blocking in the constructor and unloaded in dispose; CarouselView's constructor reads
     * the shaders from the AssetManager, so it must run after that load.
     */
    private AssetGroup loader = new AssetGroup(GameAssets.gameboxModel, GameAssets.gameboxTexture, GameAssets.gameboxShader,
                                               GameAssets.gameboxIconShader, GameAssets.gameboxTitleShader);

    public LevelSelector(final BoundsProvider layoutHelper, final AssetManager gameContext, final SoundManager clickSound, final I18NBundle descrbundle,
                         final I18NBundle strings, final GameSettings settings, final Array<Preset<?>> games, final GameSelectionListener listener) {

        darkColor = new Color(0f, 0f, 0f, 1f);
        lightColor = new Color(0.5f, 0.5f, 0.5f, 1f);
        this.gameContext = gameContext;
        this.layoutHelper = layoutHelper;
        skin = GameAssets.skin.get(gameContext);
        this.clickSound = clickSound;
        this.strings = strings;
        this.settings = settings;

        // Takes the parent's full size; layout derives everything from getWidth, getHeight and the
        // stage bounds.
        setFillParent(true);

        // Whenever this group gains keyboard or scroll focus it hands that focus on to the
        // carousel, so key and wheel input reach the pane; losing focus does nothing.
        addListener(new FocusListener() {
            @Override
            public void keyboardFocusChanged(final FocusListener.FocusEvent event, final Actor actor, final boolean focused) {
                if (focused) {
                    event.getStage().setKeyboardFocus(carousel);
                }

            }

            @Override
            public void scrollFocusChanged(final FocusListener.FocusEvent event, final Actor actor, final boolean focused) {
                if (focused) {
                    event.getStage().setScrollFocus(carousel);
                }
            }

        });

        //Make sure we have loaded the 3D assets
        loader.loadAllBlocking(gameContext);

        final Model model = GameAssets.gameboxModel.get(gameContext);
        // Turns face culling off and blending on for the loaded Model's first material, before any
        // Card is created from it.
        model.materials.first().set(com.badlogic.gdx.graphics.g3d.attributes.IntAttribute.createCullFace(GL20.GL_NONE));
        model.materials.first().set(new com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute());

        topPanel = new ColorQuad(skin.getRegion("white"));
        leftPanel = new ColorQuad(skin.getRegion("white"));
        rightPanel = new ColorQuad(skin.getRegion("white"));

        // sortMode is set before any cell is added; the table then gets an empty leading cell as
        // wide as the pane's first centre offset, and a matching trailing cell after the cards.
        // These spacer cells hold no actor.
        carousel = new CarouselView();
        carousel.sortMode = 2;
        ((Table) carousel.getActor()).add().minWidth(carousel.getFirstCenterOffset()).expand();

        // With no saved choice, a random preset's name is picked and saved at once, so for a
        // non-empty games array the loop below finds a card to centre and sizeChanged later
        // re-centres the same one.
        String lastPlayed = settings.lastPlayedGame;
        if (lastPlayed == null) {
            lastPlayed = games.random().name;
            settings.lastPlayedGame = lastPlayed;
        }

        for (int i = 0, n = games.size; i < n; i++) {
            final Preset<?> preset = games.get(i);

            // One Card per preset in the order of games, so card index i matches slider value i.
            final Card card = new Card(gameContext, skin, descrbundle, preset);
            card.depthScale = 0.9f;
            card.depthOffset = 0;
            // Both branches play the click. Only the card already in the centre starts a game: its
            // name is saved before onGameChosen, and startGame runs after the 0.5 s alpha fade of
            // the whole group. Any other card is just scrolled to the centre.
            card.addListener(new ClickListener() {
                @Override
                public void clicked(final InputEvent event, final float x, final float y) {
                    clickSound.playClick();
                    if(carousel.getCurrent() == card) {
                        settings.lastPlayedGame = card.item.name;
                        listener.onGameChosen();
                        addAction(Actions.sequence(Actions.alpha(0, 0.5f, null), Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                listener.startGame(card.item.name);
                            }
                        })));
                    }
                    else
                        carousel.setTarget(card);
                }
            });
            card.setUserObject(card.item.name);
            card.aspect = 0.6f;
            card.invalidateHierarchy();
            ((Table) carousel.getActor()).add(card).fill().expandY().bottom();

            // If several presets share the saved name, the last one wins because each match calls
            // setTarget again; with no match nothing is targeted here.
            if (games.get(i).name.equals(lastPlayed)) {
                carousel.setTarget(card);
            }
        }
        ((Table) carousel.getActor()).add().minWidth(carousel.getLastCenterOffset()).expand();
        ((Table) carousel.getActor()).invalidateHierarchy();
        addActor(carousel);


        // Index slider in the skin's "android" style: games.size cards map to values 0 through
        // size - 1.
        scrollSlider = new Slider(0, games.size - 1, 1, false, skin, "android");
        scrollSlider.addListener(new ChangeListener() {
            @Override
            public void changed(final ChangeListener.ChangeEvent event, final Actor actor) {
                // Skips changes made by CarouselView.act while syncing is set; a user drag to
                // value 3 targets the fourth card through getNRow.
                if (!syncing) {
                    carousel.setTarget(getNRow(carousel, (int) scrollSlider.getValue()));
                }
            }
        });
        addActor(scrollSlider);
    }

    /**
     * Returns the n-th (zero-based) cell actor, skipping cells with no actor such as the spacers.
     * With cells [spacer, A, B, spacer] and n = 1, the spacer is skipped, A takes n to 0 and B
     * takes it to -1, so B is returned; an n at or beyond the number of actors yields null.
     */
    private static Actor getNRow(final CarouselPane carousel, int n) {
        final Array<Cell> cells = ((Table) carousel.getActor()).getCells();
        for (int i = 0; i < cells.size; i++) {
            Actor actor = cells.get(i).getActor();
            if (actor != null && --n < 0) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Disposes each Disposable actor in the table, then the carousel, then unloads the asset group
     * loaded in the constructor, so the cards are released before their assets are unloaded.
     */
    @Override
    public void dispose() {
        for (final Actor actor : ((Table) carousel.getActor()).getChildren()) {
            if (ClassReflection.isInstance(Disposable.class, actor)) {
                ((Disposable) actor).dispose();
            }
        }
        carousel.dispose();
        loader.unloadAll(gameContext);
    }

    /**
     * Re-centres the card named by settings.lastPlayedGame, which onFocusChanged keeps set to the
     * current card, so a resize or rotation keeps the same card in the middle; stops at the first
     * match.
     */
    @Override
    public void sizeChanged() {
        super.sizeChanged();
        final String lastPlayed = settings.lastPlayedGame;
        for (int i = 0, n = ((Table) carousel.getActor()).getChildren().size; i < n; i++) {
            final Actor c = ((Table) carousel.getActor()).getChildren().get(i);
            if (c instanceof Card && ((Card) c).item.name.equals(lastPlayed)) {
                carousel.setTarget(c);
                return;
            }
        }
    }

    /**
     * Spreads the carousel across the full width and over the stage bounds' vertical extent, then
     * lays out the backdrop band and the slider.
     */
    @Override
    public void layout() {
        super.layout();
        final float w = getWidth();
        final float h = getHeight();
        final Rectangle bounds = layoutHelper.computeStageBounds(getStage());

        // spread, the centre strip's width, is 80% of the first card's preferred width, or 32 when
        // the table is empty or its first child is not a Card.
        float spread;
        if (((Table) carousel.getActor()).getChildren().size > 0 && ((Table) carousel.getActor()).getChildren().first() instanceof Card) {
            spread = ((Card) ((Table) carousel.getActor()).getChildren().first()).getPrefWidth() * 0.80f;
        } else {
            spread = 32;
        }

        carousel.setPosition(0, bounds.y);
        carousel.setSize(w, bounds.height);

        // l is the width of each side panel, so the three quads tile the whole width: l + spread +
        // l = w. For w = 1000 and spread = 240, l = 380 and the panels start at x 0, 380 and 620.
        final float l = w / 2 - spread / 2;
        final float y, H;
        // Landscape puts the band at the bottom of the stage bounds with 45% of their height;
        // portrait lifts it by 20% of the group's height and uses about 33.75%.
        if (w > h) {
            y = bounds.y;
            H = bounds.height * 0.45f;
        } else {
            y = bounds.y + h * 0.2f;
            H = bounds.height * 0.33749998f;
        }

        topPanel.setBounds(0, y, l, H);
        // Shift the corner positions of the quad by one vertex
        float[] v = topPanel.getVertices();
        float t = v[0]; v[0] = v[15]; v[15] = v[10]; v[10] = v[5]; v[5] = t;
        t = v[1]; v[1] = v[16]; v[16] = v[11]; v[11] = v[6]; v[6] = t;

        leftPanel.setBounds(l, y, spread, H);
        rightPanel.setBounds(l + spread, y, l, H);

        // The slider inset is the larger of 96 and 20% of the bounds width: for width 1000, off =
        // 200 and the slider spans 600 units from bounds.x + 200. It sits 20 above the bounds
        // bottom in landscape and 80 in portrait, 60 high.
        float off = Math.max(96, bounds.width * 0.2f);
        scrollSlider.setBounds(bounds.x + off, bounds.y + (w > h ? 20 : 80), bounds.width - off * 2, 60);
    }

    @Override
    public void draw(final Batch batch, final float parentAlpha) {
        // Both colours take the group's effective alpha, so the backdrop fades along with the 0.5
        // s fade-out a click starts.
        darkColor.a = lightColor.a = getColor().a * parentAlpha;
        topPanel.setColors(darkColor, darkColor, darkColor, lightColor);
        // Write the vertex colors of the left panel directly
        final float[] v = leftPanel.getVertices();
        final float light = lightColor.toFloatBits();
        final float dark = v[2] = darkColor.toFloatBits();
        v[7] = light;
        v[12] = light;
        v[17] = dark;
        rightPanel.setColors(darkColor, lightColor, darkColor, darkColor);
        // The panels are drawn before super.draw, so they lie behind the carousel and the slider.
        topPanel.draw(batch);
        leftPanel.draw(batch);
        rightPanel.draw(batch);
        super.draw(batch, parentAlpha);
    }

    /**
     * Carousel pane that renders its Card children as 3D models through a perspective camera
     * matched to the pane's pixel size, fades and turns cards by their distance from centre, keeps
     * the slider in step and shows details of the centred card.
     */
    final class CarouselView extends CarouselPane implements Disposable {

        private Table detailTable;
        /**
         * identityMatrix replaces the batch's projection and transform while icons and titles are
         * drawn, so only the shaders' u_projViewTrans and u_worldTrans place them; the saved
         * matrices restore the batch afterwards.
         */
        private Matrix4 identityMatrix = new Matrix4().idt();
        private Matrix4 savedProjection = new Matrix4();
        private Matrix4 savedTransform = new Matrix4();
        /**
         * Size seen in the last act; the -1 start makes the first act build the detail table.
         */
        private float lastWidth = -1;
        private float lastHeight = -1;

        /**
         * Cards accepted by prepareTransform for the current camera; rebuilt in every drawChildren
         * and used by all draw passes of that frame.
         */
        private final Array<Card> visibleItems = new Array<Card>();
        private Renderable renderable;
        private ViewCamera camera;
        private Camera reflectedCamera;
        private Vector3 lightDir;
        private com.badlogic.gdx.graphics.g3d.Environment environment;

        private ShaderProgram gameboxShader;
        private ShaderProgram gameboxTitleShader;
        private ShaderProgram gameboxIconShader;

        public CarouselView() {
            renderable = new Renderable();
            // Position, target and clip distances set here are overwritten by drawChildren on
            // every frame.
            camera = new ViewCamera(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            camera.up.set(0, 1, 0);
            camera.near = 1;
            camera.far = 50;
            camera.position.set(0, 0, 4.8f);
            camera.lookAt(0, .5f, 0);
            camera.update();
            // Built from camera and updated right after it in drawChildren.
            reflectedCamera = new ReflectedCamera(camera);
            // The direction is normalised, given to the environment's directional light, then
            // negated, so the u_lightDir uniform points opposite to the light's direction.
            lightDir = new Vector3(-0.5f, -1, -0.8f);
            lightDir.nor();
            environment = new com.badlogic.gdx.graphics.g3d.Environment();
            environment.set(new com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute(com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute.AmbientLight));
            environment.add(new com.badlogic.gdx.graphics.g3d.environment.DirectionalLight().setDirection(lightDir.x, lightDir.y, lightDir.z));
            lightDir.scl(-1);

            gameboxShader = GameAssets.gameboxShader.get(gameContext);
            gameboxTitleShader = GameAssets.gameboxTitleShader.get(gameContext);
            gameboxIconShader = GameAssets.gameboxIconShader.get(gameContext);

        }

        @Override
        public void updateItemEffect(final Actor item, final float centerDistance) {
            final float ratio = 0.85f, pos = centerDistance * ratio * (getWidth() / getHeight() / 2);
            if (pos < -1 || pos > 1) {
                item.getColor().a = 0;
            } else {
                final float v = Interpolation.pow2.apply(Math.abs(pos));
                item.getColor().a = 1 - v;

                if (item instanceof Card) {
                    final Card card = ((Card) item);
                    final float t = pos * 2;
                    card.setAngles(t, 90 * t);
                }
            }
        }


        /**
         * Ends the 2D batch, draws the visible cards' meshes in two passes, draws their icons and
         * titles through the batch with custom shaders in four passes, restores the batch, then
         * draws children in 2D through super. With no children it returns at once, before ending
         * the batch.
         */
        @Override
        public void drawChildren(final Batch batch, final float parentAlpha) {
            final Array<Actor> children = ((Table) getActor()).getChildren();
            if (children.size == 0) {
                return;
            }

            final ShaderProgram oldshader = batch.getShader();
            batch.end();
            final float alpha = getColor().a * parentAlpha;
            // Sizes come from the first child only; aspect is 60% of its height and serves as the
            // height unit of the 3D scene.
            final float cardW = children.get(0).getWidth();
            final float aspect = children.get(0).getHeight() * 0.6f;
            final float w = getWidth();
            final float h = getHeight();

            if (w > h) { //landscape
                camera.setEyePosition(0, w, h);
            } else { //portrait
                camera.setEyePosition(h * .2f, w, h * 0.75f);
            }

            camera.viewportWidth = getStage().getViewport().getWorldWidth();
            camera.viewportHeight = getStage().getViewport().getWorldHeight();

            // scale1 maps pixels to world units so that aspect pixels become 3 units; z is the
            // distance at which h pixels exactly fill the vertical field of view. For aspect = 300
            // and h = 600, scale1 = 0.01 and the view is 6 units high; with a 90 degree field of
            // view z = 3.
            final float scale1 = 3f / aspect;
            final float z = h * scale1 / 2 / (float) Math.tan(camera.fieldOfView * MathUtils.degreesToRadians / 2);
            // The camera sits over the pane's centre in x; in y it is centred at a fifth of half
            // the height, with getY negated.
            final float camCenterx = getX() * scale1 + w * scale1 / 2;
            final float camCentery = -getY() * scale1 + h * scale1 / 2 * .2f;
            // Looking at the plane z = 0.24 from z + 0.24 with near = z and far = z + 3 keeps
            // geometry between world z 0.24 and -2.76.
            camera.position.set(camCenterx, camCentery, z + 0.24f);
            camera.lookAt(camCenterx, camCentery, 0.24f);
            camera.near = z - 0;
            camera.far = z + 3;
            camera.update();
            camera.update();
            reflectedCamera.update();

            // Collect the cards to be drawn
            visibleItems.clear();
            // ox and oy are the table's origin shifted by half a card width and half the aspect
            // unit; prepareTransform gets them with the camera and returns false for cards not to
            // draw.
            final float ox = ((Table) getActor()).getX() + cardW / 2;
            final float oy = ((Table) getActor()).getY() + aspect / 2;
            for (int i = 0, n = children.size; i < n; i++) {
                final Actor actor = children.get(i);
                if (actor instanceof Card) {
                    final Card card = (Card) actor;
                    if (card.prepareTransform(camera, ox, oy)) {
                        visibleItems.add(card);
                    }
                }
            }

            //draw card
            final int maxitms = visibleItems.size;

            // The texture is bound once for every card; only per-card uniforms change between
            // cards.
            GameAssets.gameboxTexture.get(gameContext).bind();

            gameboxShader.begin();
            gameboxShader.setUniformf("u_lightDir", lightDir);
            gameboxShader.setUniformMatrix("u_projViewTrans", camera.combined);
            gameboxShader.setUniformf("u_cameraPosition", camera.position);

            // Main pass: depth-tested with back faces culled; alpha combines each card's carousel
            // fade with the pane's alpha, and render(shader) binds and unbinds the mesh for each
            // card.
            Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
            Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
            Gdx.gl.glEnable(GL20.GL_CULL_FACE);
            Gdx.gl.glCullFace(GL20.GL_BACK);
            for (int i = 0; i < maxitms; i++) {
                Card card = visibleItems.get(i);
                gameboxShader.setUniformf("u_alpha", card.getColor().a * alpha);
                gameboxShader.setUniformMatrix("u_worldTrans", card.modelInstance.transform);
                gameboxShader.setUniformMatrix("u_normalMatrix", card.normalMatrix);
                card.modelInstance.getRenderable(renderable);
                renderable.meshPart.render(gameboxShader);
            }

            // Second pass through reflectedCamera with front faces culled and a quarter of the
            // alpha. The mesh is bound once before the first card and unbound after the last, with
            // render's autoBind false; the bind at i == 0 uses the mesh part left in renderable by
            // the first pass, which ran over the same cards.
            gameboxShader.setUniformMatrix("u_projViewTrans", reflectedCamera.combined);
            gameboxShader.setUniformf("u_cameraPosition", reflectedCamera.position);
            Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
            Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
            Gdx.gl.glEnable(GL20.GL_CULL_FACE);
            Gdx.gl.glCullFace(GL20.GL_FRONT);
            for (int i = 0; i < maxitms; i++) {
                Card card = visibleItems.get(i);
                gameboxShader.setUniformf("u_alpha", card.getColor().a * 0.25f * alpha);
                gameboxShader.setUniformMatrix("u_worldTrans", card.modelInstance.transform);
                gameboxShader.setUniformMatrix("u_normalMatrix", card.normalMatrix);
                if (i == 0) {
                    renderable.meshPart.mesh.bind(gameboxShader);
                }
                card.modelInstance.getRenderable(renderable);
                renderable.meshPart.render(gameboxShader, false);
                if (i == maxitms - 1) {
                    renderable.meshPart.mesh.unbind(gameboxShader);
                }
            }

            gameboxShader.end();

            //draw icon & title
            savedProjection.set(batch.getProjectionMatrix());
            savedTransform.set(batch.getTransformMatrix());
            batch.setTransformMatrix(identityMatrix);
            batch.setProjectionMatrix(identityMatrix);
            batch.disableBlending();
            batch.begin();
            {
                Gdx.gl.glDepthMask(true);
                Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
                Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
                Gdx.gl.glEnable(GL20.GL_CULL_FACE);

                // setShader on a running batch starts the new shader, so its uniforms can be set
                // at once. Each card is flushed alone because the batch only sends vertices at
                // flush; otherwise several cards would share the last u_worldTrans. Cameras pair
                // with culling opposite to the mesh passes, and drawImage's last argument is true
                // only in the first loop.
                batch.setShader(gameboxIconShader);
                gameboxIconShader.setUniformMatrix("u_projViewTrans", reflectedCamera.combined);
                gameboxIconShader.setUniformf("u_cameraPosition", reflectedCamera.position);
                gameboxIconShader.setUniformf("u_lightDir", lightDir);
                Gdx.gl.glCullFace(GL20.GL_BACK);
                for (int i = 0; i < maxitms; i++) {
                    Card card = visibleItems.get(i);
                    gameboxIconShader.setUniformMatrix("u_worldTrans", card.modelInstance.transform);
                    gameboxIconShader.setUniformMatrix("u_normalMatrix", card.normalMatrix);
                    card.drawImage(batch, alpha, true);
                    batch.flush();
                }
                gameboxIconShader.setUniformMatrix("u_projViewTrans", camera.combined);
                gameboxIconShader.setUniformf("u_cameraPosition", camera.position);
                Gdx.gl.glCullFace(GL20.GL_FRONT);
                for (int i = 0; i < maxitms; i++) {
                    Card card = visibleItems.get(i);
                    gameboxIconShader.setUniformMatrix("u_worldTrans", card.modelInstance.transform);
                    gameboxIconShader.setUniformMatrix("u_normalMatrix", card.normalMatrix);
                    card.drawImage(batch, alpha, false);
                    batch.flush();
                }

                // Titles use blending with depth writes off, so they test against the models and
                // icons without hiding each other; cameras and culling follow the same order as
                // the icons.
                Gdx.gl.glDepthMask(false);
                batch.setShader(gameboxTitleShader);
                batch.enableBlending();
                gameboxTitleShader.setUniformf("u_lightDir", lightDir);
                gameboxTitleShader.setUniformMatrix("u_projViewTrans", reflectedCamera.combined);
                gameboxTitleShader.setUniformf("u_cameraPosition", reflectedCamera.position);
                Gdx.gl.glCullFace(GL20.GL_BACK);
                for (int i = 0; i < maxitms; i++) {
                    Card card = visibleItems.get(i);
                    gameboxTitleShader.setUniformMatrix("u_worldTrans", card.modelInstance.transform);
                    gameboxTitleShader.setUniformMatrix("u_normalMatrix", card.normalMatrix);
                    card.drawTitle(batch, alpha, true);
                    batch.flush();
                }
                gameboxTitleShader.setUniformMatrix("u_projViewTrans", camera.combined);
                gameboxTitleShader.setUniformf("u_cameraPosition", camera.position);
                Gdx.gl.glCullFace(GL20.GL_FRONT);
                for (int i = 0; i < maxitms; i++) {
                    Card card = visibleItems.get(i);
                    gameboxTitleShader.setUniformMatrix("u_worldTrans", card.modelInstance.transform);
                    gameboxTitleShader.setUniformMatrix("u_normalMatrix", card.normalMatrix);
                    card.drawTitle(batch, alpha, false);
                    batch.flush();
                }

                // Leaves depth writes, culling and depth testing off so the 2D drawing that
                // follows is unaffected.
                Gdx.gl.glDepthMask(false);
                Gdx.gl.glDisable(GL20.GL_CULL_FACE);
                Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
            }
            // Restores the batch's previous matrices and shader; the batch stays begun for
            // super.drawChildren.
            batch.setProjectionMatrix(savedProjection);
            batch.setTransformMatrix(savedTransform);
            batch.setShader(oldshader);

            super.drawChildren(batch, parentAlpha);
        }

        /**
         * Returns a "-" label for 0, otherwise a row of n star images 16 units square, each
         * turning a full circle every 2 seconds forever about (7.5, 7.5); a negative n gives an
         * empty table.
         */
        private Actor createStarRating(final int n) {
            if (n == 0) {
                return new SnappingLabel("-", skin);
            }
            final Table table = new Table();
            for (int i = 0; i < n; i++) {
                final Image icon = new Image(skin.getDrawable("star"), Scaling.fit);
                icon.setOrigin(7.5f, 7.5f);
                icon.addAction(Actions.forever(Actions.rotateBy(360, 2, null)));
                table.add(icon).size(16);
            }
            return table;
        }


        /**
         * After the pane acts, a size change rebuilds the detail table for the new shape, then the
         * slider is set to the count of children lying wholly left of the view centre, which is
         * the centred card's index.
         */
        @Override
        public void act(final float delta) {
            super.act(delta);

            if (lastWidth != getWidth() || lastHeight != getHeight()) {
                onFocusChanged();
                lastWidth = getWidth();
                lastHeight = getHeight();
            }

            // syncing is true only while setValue runs here, so the slider's listener skips the
            // change event it fires.
            syncing = true;

            final Slider slider = scrollSlider;
            // validate first so child positions are current before they are compared with the
            // centre.
            this.validate();
            final SnapshotArray<Actor> children = ((Table) getActor()).getChildren();
            // Example: centre at 500 and children ending at 200, 400 and 600 give nleft = 2,
            // slider value 2, the third card. Spacer cells hold no actor, so they are not counted.
            float centerx = getVisualScrollX() + getWidth() * 0.5f;
            float nleft = 0;
            for (int i = 0, n = children.size; i < n; i++) {
                Actor actor = children.get(i);
                if (actor.getX() + actor.getWidth() < centerx) {
                    nleft += 1;
                }
            }
            slider.setValue(Math.round(nleft));

            syncing = false;

        }

        /**
         * Runs when the centred item changes and from act on resize. Fades out and removes the
         * previous detail table, saves the new card's preset name to settings, and builds a new
         * table under that card; after the fade-out it returns early when the current item is null
         * or not a Card.
         */
        @Override
        public void onFocusChanged() {
            if (detailTable != null) {
                detailTable.clearActions();
                detailTable.addAction(Actions.sequence(Actions.alpha(0, 0.5f, null), Actions.removeActor()));
                detailTable = null;
            }
            if (getCurrent() == null || !(getCurrent() instanceof Card)) {
                return;
            }

            final Preset preset = ((Card) getCurrent()).item;
            settings.lastPlayedGame = preset.name;

            detailTable = new Table(skin);
            detailTable.getColor().a = 0;
            detailTable.defaults().padRight(10).padLeft(10).padBottom(5);

            // Player icons are drawn with the grayscale shader, swapped in for this table only and
            // restored afterwards.
            final ShaderProgram grayscale = GameAssets.grayscaleShader.get(gameContext);
            Table ptable = new Table(skin) {
                @Override
                public void draw(final Batch batch, final float parentAlpha) {
                    final ShaderProgram shader = batch.getShader();
                    batch.setShader(grayscale);
                    super.draw(batch, parentAlpha);
                    batch.setShader(shader);
                }
            };
            // minValue() icons, then for presets with more than one value a " - " and maxValue()
            // icons: min 2 and max 4 give two icons, a dash and four icons.
            for (int i = 0; i < preset.minValue(); i++) {
                ptable.add(new Image(skin.getDrawable("player-boy"), Scaling.fit)).size(12, 18);
            }
            if (preset.values.length > 1) {
                ptable.add(new SnappingLabel(" - ", ptable.getSkin()));
                for (int i = 0; i < preset.maxValue(); i++) {
                    ptable.add(new Image(skin.getDrawable("player-boy"), Scaling.fit)).size(12, 18);
                }
            }
            // One icon per profile sheet, each cast to PlayerProfile, or "-" when the preset has
            // none.
            final Actor ai;
            if (preset.hasSheets()) {
                ai = new Table();
                for (int i = 0; i < preset.sheets.size; i++) {
                    final Image icon = new Image(((PlayerProfile) preset.sheets.get(i)).getIcon(skin), Scaling.fit);
                    ((Table) ai).add(icon).size(20);
                }
            } else {
                ai = new SnappingLabel("-", skin);
            }

            // The clock drawable's name carries the level padded by StringUtils.zeroPad to width
            // 2; min and max become star ratings and step gets a trailing "+".
            final Actor levelIcon = new Image(skin.getDrawable("clock-" + StringUtils.zeroPad(preset.level, 2)), Scaling.fit);
            final Actor minratingIcon = createStarRating(preset.min);
            final Actor maxratingIcon = createStarRating(preset.max);
            final SnappingLabel stepLabel = new SnappingLabel(Integer.toString(preset.step) + "+", skin);

            // Landscape: three rows of two label/value pairs between expanding empty cells that
            // centre them; when maxValue() is 1 the AI pair becomes two empty cells, keeping the
            // column count.
            if (getWidth() > getHeight()) {
                detailTable.add().expandX();
                detailTable.add(new SnappingLabel(strings.get("menu.n.players"), skin)).left();
                detailTable.add(ptable).right();
                detailTable.add(new SnappingLabel(strings.get("menu.random"), skin)).left();
                detailTable.add(minratingIcon).right();
                detailTable.add().expandX();
                detailTable.row();

                detailTable.add().expandX();
                detailTable.add(new SnappingLabel(strings.get("menu.average.length"), skin)).left();
                detailTable.add(levelIcon).right();
                detailTable.add(new SnappingLabel(strings.get("menu.strategy"), skin)).left();
                detailTable.add(maxratingIcon).right();
                detailTable.add().expandX();
                detailTable.row();

                detailTable.add().expandX();
                detailTable.add(new SnappingLabel(strings.get("menu.age"), skin)).left();
                detailTable.add(stepLabel).right();
                if (preset.maxValue() == 1) {
                    detailTable.add().left();
                    detailTable.add().right();
                } else {
                    // "menu.ais" is used when there is more than one sheet.
                    detailTable.add(new SnappingLabel(strings.get(preset.sheets.size > 1 ? "menu.ais" : "menu.ai"), skin)).left();
                    detailTable.add(ai).right();
                }

            } else {
                // Portrait: one label/value pair per row, six rows, with the same empty-cell rule
                // for the AI row.
                detailTable.add().expandX();
                detailTable.add(new SnappingLabel(strings.get("menu.n.players"), skin)).left();
                detailTable.add(ptable).right();
                detailTable.add().expandX();
                detailTable.row();

                detailTable.add().expandX();
                detailTable.add(new SnappingLabel(strings.get("menu.age"), skin)).left();
                detailTable.add(stepLabel).right();
                detailTable.add().expandX();
                detailTable.row();

                detailTable.add().expandX();
                detailTable.add(new SnappingLabel(strings.get("menu.average.length"), skin)).left();
                detailTable.add(levelIcon).right();
                detailTable.add().expandX();
                detailTable.row();

                detailTable.add().expandX();
                detailTable.add(new SnappingLabel(strings.get("menu.random"), skin)).left();
                detailTable.add(minratingIcon).right();
                detailTable.add().expandX();
                detailTable.row();

                detailTable.add().expandX();
                detailTable.add(new SnappingLabel(strings.get("menu.strategy"), skin)).left();
                detailTable.add(maxratingIcon).right();
                detailTable.add().expandX();
                detailTable.row();

                detailTable.add().expandX();
                if (preset.maxValue() == 1) {
                    detailTable.add().left();
                    detailTable.add().right();
                } else {
                    detailTable.add(new SnappingLabel(strings.get(preset.sheets.size > 1 ? "menu.ais" : "menu.ai"), skin)).left();
                    detailTable.add(ai).right();
                }
            }
            // Packed to its preferred height, stretched to the pane width, tagged with its card so
            // sizeChanged can find it, and added as that card's child so it moves with the card.
            detailTable.pack();
            detailTable.setWidth(getWidth());
            detailTable.setUserObject(getCurrent());
            ((Card) getCurrent()).addActor(detailTable);

            // Slides up from 0.3 of the pane height below its target while fading in over 0.5 s:
            // for height 600 in landscape the top goes from y 0 to 180, in portrait from 60 to
            // 240.
            float py;
            if (getWidth() > getHeight()) {
                py = 0.3f;
            } else {
                py = 0.4f;
            }

            detailTable.setPosition(getCurrent().getWidth() * 0.5f, getHeight() * (py - 0.3f), Align.top);
            detailTable.addAction(Actions.alpha(1f, 0.5f, null));
            detailTable.addAction(Actions.moveToAligned(getCurrent().getWidth() * 0.5f, getHeight() * py, Align.top, 0.5f, Interpolation.pow2Out));
        }

        /**
         * Keeps the detail table's slide in step with a new size. posdiff is the remaining
         * distance of a running move: top at 100 heading to 180 gives -80; with a new landscape
         * height of 800 the table goes to 240 - 80 = 160 and moves on to 240. A fade restarts when
         * not opaque, and with no move left (posdiff 0) the table just snaps to the new target.
         */
        @Override
        public void sizeChanged() {
            super.sizeChanged();

            if (detailTable == null) {
                return;
            }

            final Card card = (Card) detailTable.getUserObject();
            float py;
            if (getWidth() > getHeight()) {
                py = 0.3f;
            } else {
                py = 0.4f;
            }
            float posdiff = 0;
            for (final Action action : detailTable.getActions()) {
                if (action instanceof com.badlogic.gdx.scenes.scene2d.actions.MoveToAction) {
                    posdiff = detailTable.getY(Align.top) - ((com.badlogic.gdx.scenes.scene2d.actions.MoveToAction) action).getY();
                }
            }
            detailTable.setPosition(card.getWidth() * 0.5f, getHeight() * py + posdiff, Align.top);
            detailTable.clearActions();
            if (detailTable.getColor().a != 1) {
                detailTable.addAction(Actions.alpha(1f, 0.5f, null));
            }
            if (posdiff != 0) {
                detailTable.addAction(Actions.moveToAligned(card.getWidth() * 0.5f, getHeight() * py, Align.top, 0.5f, Interpolation.pow2Out));
            }
        }


        /**
         * Nothing is released here; LevelSelector.dispose releases the cards and the loaded
         * assets.
         */
        @Override
        public void dispose() {

        }
    }

    /**
     * Told when the centred card is clicked, then asked to open the game once the fade-out ends.
     */
    public interface GameSelectionListener {
        /**
         * Called on the click, after settings.lastPlayedGame holds the chosen name and before the
         * fade starts.
         */
        void onGameChosen();

        /**
         * Gets the clicked card's preset name, the same value just saved as lastPlayedGame.
         */
        void startGame(String name);
    }
}
