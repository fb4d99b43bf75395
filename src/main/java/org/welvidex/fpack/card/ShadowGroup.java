/*
 * Renders a group of cards as 3D models seen from a camera, with flat drop shadows, over a
 * background actor that fills the group. act advances a shared clock (time, counted up or down
 * depending on reversed) and derives each card's tilt and depth scale from it, staggered by row
 * and by position in the row. drawChildren builds the camera from the group's size and position
 * and keeps only the cards that prepareTransform accepts. It draws those cards in three passes:
 * models with depth writes, then images, then titles with blending. It then restores the caller's
 * batch, draws the ordinary children and the drop shadows through its own polygon batch with depth
 * testing, and reopens the caller's batch, which must be drawing on entry.
 */
package org.welvidex.fpack.card;

import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.utils.TransformDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

import org.welvidex.backgammon.widgets.FlowGroup;
import org.welvidex.backgammon.widgets.ViewCamera;
import org.welvidex.ebone.GenericPolygonBatch;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.widget.BackgroundSwitcher;
import org.welvidex.util.AssetGroup;

public final class ShadowGroup extends FlowGroup implements Disposable {

    //these are reused on every frame
    private Matrix4 identityMatrix = new Matrix4().idt();
    /**
     * Scratch state reused every frame: the saved batch matrices are put back after the 3D passes,
     * and visibleCasters is emptied and refilled on each drawChildren call.
     */
    private Matrix4 savedProjection = new Matrix4();
    private Matrix4 savedTransform = new Matrix4();
    private final Array<Card> visibleCasters = new Array<Card>();
    /**
     * Filled by getRenderable for each caster only to reach its mesh part.
     */
    private Renderable modelCache = new Renderable();
    private boolean clearDepth = false;

    /**
     * Animation clock read by act; while reversed is true it runs backward, so tilts and depth
     * scales move back toward their starting values.
     */
    float time = 0;
    boolean reversed;

    private final com.badlogic.gdx.assets.AssetManager app;
    /**
     * Card size in group units, set to 159 by 238.5 in the constructor; half of each is passed to
     * prepareTransform, and cullHeight also fixes the group-to-world scale in drawChildren.
     */
    private final float cullWidth;
    private final float cullHeight;
    private TransformDrawable shadowDrawable;
    private BackgroundSwitcher shadowActor;

    private ViewCamera lightCamera;
    private Vector3 lightDir;
    private com.badlogic.gdx.graphics.g3d.Environment environment;
    private ShaderProgram depthShader;
    private ShaderProgram shadowShader;
    private ShaderProgram alphaShader;

    private GenericPolygonBatch polyBatch;

    public final AssetGroup shadowBuffer = new AssetGroup(GameAssets.gameboxModel,
            GameAssets.gameboxTexture, GameAssets.gameboxShader, GameAssets.gameboxIconShader, GameAssets.gameboxTitleShader);

    private final FPackGame2 screen;

    /**
     * The game box assets are loaded synchronously before the shaders are read from the asset
     * manager, because the get calls below need them already loaded.
     */
    public ShadowGroup(FPackGame2 screen, com.badlogic.gdx.assets.AssetManager app) {
        this.app = app;
        this.cullWidth = 159.0F;
        this.screen = screen;
        this.cullHeight = 238.5F;

        shadowDrawable = (TransformDrawable) screen.skin.getDrawable("shadow-2");
        shadowActor = new BackgroundSwitcher(app, screen.gameData.background);
        shadowActor.scale = 2f;
        addActor(shadowActor);

        //load the game box assets right away, blocking
        shadowBuffer.loadAllBlocking(app);

        // the light comes from a directional vector
        lightCamera = new ViewCamera(com.badlogic.gdx.Gdx.graphics.getWidth(), com.badlogic.gdx.Gdx.graphics.getHeight());
        lightCamera.up.set(0,1,0);
        // Normalized before it is handed to the directional light, so the light gets a unit
        // vector.
        lightDir = new Vector3(-0.5f,-1,-0.8f);
        lightDir.nor();
        environment = new com.badlogic.gdx.graphics.g3d.Environment();
        environment.set(new com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute(com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute.AmbientLight));
        environment.add(new com.badlogic.gdx.graphics.g3d.environment.DirectionalLight().setDirection(lightDir.x, lightDir.y, lightDir.z));
        // The environment keeps the light's travel direction; the vector is then negated, so the
        // shaders receive the direction pointing toward the light.
        lightDir.scl(-1);

        depthShader = GameAssets.gameboxShader.get(app);
        alphaShader = GameAssets.gameboxTitleShader.get(app);
        shadowShader = GameAssets.gameboxIconShader.get(app);

        // Polygon batch vertices carry a 3-component position, a 4-component color and a
        // 2-component texture coordinate under the attribute names the shaders read.
        polyBatch = new GenericPolygonBatch(new com.badlogic.gdx.graphics.VertexAttributes(
                new com.badlogic.gdx.graphics.VertexAttribute(1, 3, "a_position"),
                new com.badlogic.gdx.graphics.VertexAttribute(4, 4, "a_color"),
                new com.badlogic.gdx.graphics.VertexAttribute(16, 2, "a_texCoord0")
        ));
    }

    @Override
    public final void dispose() {
        // Releases the assets loaded in the constructor and the polygon batch this group owns.
        shadowBuffer.unloadAll(app);
        polyBatch.dispose();
    }

    @Override public final boolean shouldSkip(com.badlogic.gdx.scenes.scene2d.Actor actor) {
        return actor == shadowActor;
    }

    @Override
    public final void layout() {
        super.layout();
        // The stage bounds become four insets: x and y stay as the left and bottom insets, and
        // width and height are replaced by the space left at the right and top. For example, world
        // width 480, x 10 and width 460 give a right inset of 10.
        Rectangle insets = screen.skin2.computeStageBounds(getStage());
        insets.width = getStage().getViewport().getWorldWidth() - insets.x - insets.width;
        insets.height = getStage().getViewport().getWorldHeight() - insets.y - insets.height;
        // While play services report hosting or joined, 32 more units are kept free at the top.
        if (screen.playServices!=null && (screen.playServices.isHosting() || screen.playServices.isJoined()))
            insets.height += 32;
        this.padding.set(insets);
        // Marks the layout stale so the new padding takes effect on the next layout pass.
        invalidate();
        final float width = getWidth();
        final float height = getHeight();
        // The background extends 50 units past every edge of the group.
        shadowActor.setPosition(-50, -50);
        shadowActor.setSize(width + 100, height + 100);
    }

    @Override public final void act(float delta) {
        super.act(delta);

        final Array<? extends com.badlogic.gdx.scenes.scene2d.Actor> children = getChildren();

        if (reversed) time -= delta;
        else time += delta;

        // Cards are assumed to come row by row; lastY detects a new row, and delay is the stagger
        // each card's animation waits for, starting at 0.05 s.
        float lastY = -Float.MAX_VALUE;
        final Rectangle cull = getCullingArea();
        float delay = 0.05f;
        float lastDelay = 0f;
        for (int i = 0, n = children.size; i < n; ++i) {
            final com.badlogic.gdx.scenes.scene2d.Actor child = children.get(i);
            if (!(child instanceof Card))
                continue;
            final Card card = (Card) child;
            //a new row takes the pending delay and only raises it when the row is visible,
            //further cards of the same row follow the previous card
            float nextDelay;
            if (lastY != card.getY()) {
                lastY = card.getY();
                // A row counts as hidden only when neither its bottom nor its top edge, tested at
                // x=10, lies in the culling area; hidden rows don't raise the delay, so they don't
                // hold back the next visible row.
                if (cull != null && !cull.contains(10, lastY) && !cull.contains(10, card.getHeight() + lastY))
                    nextDelay = delay;
                else
                    nextDelay = delay + 0.05f;
            } else {
                // Within a row, delay becomes the previous card's delay plus 0.05 s, so the cards
                // of a row start 0.05 s apart, while the pending row delay is carried on
                // unchanged.
                nextDelay = delay;
                delay = lastDelay + 0.05f;
            }

            // Example with delay 0.05 at time 0.2: 0.2/0.45 = 0.444, pow2Out gives 0.691, so t =
            // 0.309 and the angles are 0.62 and 27.8. The 0.1 floor caps the start tilt at 1.62
            // and 72.9, and from time 0.4+delay on both angles are 0.
            float t = MathUtils.clamp(time / (0.4f + delay), 0.1f, 1f);
            t = 1f - Interpolation.pow2Out.apply(t);
            card.setAngles(MathUtils.clamp(t, 0f, 1f) * 2, MathUtils.clamp(t, 0f, 1f) * 90);
            // The depth scale rises from near 0 to 0.9 over 0.3+delay seconds. For example, at
            // time 0.2 with delay 0.05, 0.571 becomes 0.816 after pow2Out and 0.735 after the 0.9
            // factor.
            card.depthScale = Interpolation.pow2Out.apply(MathUtils.clamp(time / (0.3f + delay), 0.01f, 1f)) * 0.9f;
            lastDelay = delay;
            delay = nextDelay;
        }
    }

    @Override public final void drawChildren(com.badlogic.gdx.graphics.g2d.Batch batch, float parentAlpha) {
        final float alpha = getColor().a * parentAlpha;
        // The background needs blending only when the group is drawn translucent.
        shadowActor.blending = alpha != 1;
        final Array<? extends com.badlogic.gdx.scenes.scene2d.Actor> children = getChildren();

        final Rectangle cull = getCullingArea();
        // top holds the group's width, and right holds its height or the culling area's height
        // when one is set; both size and place the camera below.
        float top = getWidth();
        float right = cull==null ? getHeight() : cull.height;

        lightCamera.setEyePosition(0, top, right);

        lightCamera.viewportWidth = getStage().getViewport().getWorldWidth();
        lightCamera.viewportHeight = getStage().getViewport().getWorldHeight();

        //scale from group units to world units and place the camera so that it sees the whole area
        float hi = 3.0f / cullHeight;
        // hi turns group units into world units, so a card height of 238.5 becomes 3. dist is how
        // far back the camera must stand for the height right*hi to fill the vertical field of
        // view: right 477 gives 6 units, and at 90 degrees dist is 6/2/tan(45°) = 3.
        float dist = (right * hi) / 2.0f / (float) Math.tan(lightCamera.fieldOfView * MathUtils.degreesToRadians / 2f);

        float x =  getX() * hi +  (top * hi / 2.0f);
        // x and y are the group's center in world units, with the group's Y entering with its sign
        // flipped.
        float y = -getY() * hi + ( right * hi / 2.0f);

        lightCamera.position.set(x, y, dist + 0.25f);
        lightCamera.lookAt(x, y, 0.25f);

        // The clipping range runs from 2 units in front of the look-at plane at z 0.25 to 5 units
        // behind it, that is, from z 2.25 down to -4.75.
        lightCamera.near = dist - 2f;
        lightCamera.far = dist + 5f;
        lightCamera.update();

        //now collect all cards that can be visible at all
        visibleCasters.clear();
        float hw = cullWidth / 2.0f;
        float hh = cullHeight / 2.0f;
        for (int i = 0, n = children.size; i < n; ++i) {
            final com.badlogic.gdx.scenes.scene2d.Actor child = children.get(i);
            if (!(child instanceof Card))
                continue;
            final Card card = (Card)child;
            // A card takes part in the 3D passes and gets a drop shadow only when
            // prepareTransform, given the camera and half the card size, returns true.
            if (card.prepareTransform(lightCamera, hw, hh))
                visibleCasters.add(card);
        }
        final int mani = visibleCasters.size;

        if (clearDepth)
            com.badlogic.gdx.Gdx.gl.glClear(com.badlogic.gdx.Gdx.gl.GL_DEPTH_BUFFER_BIT);

        // The caller's shader and matrices are saved for restoring later. Identity matrices keep
        // the batch from adding its own transform on top of the camera matrices set as shader
        // uniforms.
        final ShaderProgram batchShder = batch.getShader();
        savedProjection.set(batch.getProjectionMatrix());
        savedTransform.set(batch.getTransformMatrix());
        batch.setTransformMatrix(identityMatrix);
        batch.setProjectionMatrix(identityMatrix);
        batch.disableBlending();
        com.badlogic.gdx.Gdx.gl.glDepthMask(true);
        //first pass: draw the card models with depth test and depth writes
        GameAssets.gameboxTexture.get(app).bind();
        depthShader.begin();
        depthShader.setUniformf("u_lightDir", lightDir);
        depthShader.setUniformMatrix("u_projViewTrans", lightCamera.combined);
        depthShader.setUniformf("u_cameraPosition", lightCamera.position);
        com.badlogic.gdx.Gdx.gl.glEnable(com.badlogic.gdx.Gdx.gl.GL_DEPTH_TEST);
        com.badlogic.gdx.Gdx.gl.glDepthFunc(com.badlogic.gdx.Gdx.gl.GL_LEQUAL);
        com.badlogic.gdx.Gdx.gl.glEnable(com.badlogic.gdx.Gdx.gl.GL_CULL_FACE);
        com.badlogic.gdx.Gdx.gl.glCullFace(com.badlogic.gdx.Gdx.gl.GL_BACK);
        for (int i = 0; i < mani; ++i) {
            final Card card = visibleCasters.get(i);
            // This pass uses each card's own alpha times the group alpha. The image and title
            // passes are given the group alpha.
            depthShader.setUniformf("u_alpha", card.getColor().a * alpha);
            depthShader.setUniformMatrix("u_worldTrans", card.modelInstance.transform);
            depthShader.setUniformMatrix("u_normalMatrix", card.normalMatrix);
            card.modelInstance.getRenderable(modelCache);
            // The first caster's mesh is bound once and unbound after the last caster, so every
            // caster's mesh part is rendered with that one binding.
            if (i == 0) modelCache.meshPart.mesh.bind(depthShader);
            modelCache.meshPart.render(depthShader, false);
            if (i == mani - 1) modelCache.meshPart.mesh.unbind(depthShader);
        }
        depthShader.end();
        // Front faces are culled, instead of back faces, for the image and title passes until
        // culling is turned off after them.
        com.badlogic.gdx.Gdx.gl.glCullFace(com.badlogic.gdx.Gdx.gl.GL_FRONT);

        //second pass: draw the card images
        batch.setShader(shadowShader);
        shadowShader.setUniformf("u_lightDir", lightDir);
        shadowShader.setUniformMatrix("u_projViewTrans", lightCamera.combined);
        shadowShader.setUniformf("u_cameraPosition", lightCamera.position);
        for (int i = 0; i < mani; ++i) {
            final Card card = visibleCasters.get(i);
            shadowShader.setUniformMatrix("u_worldTrans", card.modelInstance.transform);
            shadowShader.setUniformMatrix("u_normalMatrix", card.normalMatrix);
            // The flush after each card is needed because u_worldTrans and u_normalMatrix change
            // per card; unflushed vertices would be drawn with the next card's matrices.
            card.drawImage(batch, alpha, false);
            batch.flush();
        }

        //third pass: draw the titles with blending and without depth writes
        com.badlogic.gdx.Gdx.gl.glDepthMask(false);
        batch.setShader(alphaShader);
        batch.enableBlending();
        alphaShader.setUniformf("u_lightDir", lightDir);
        alphaShader.setUniformMatrix("u_projViewTrans", lightCamera.combined);
        alphaShader.setUniformf("u_cameraPosition", lightCamera.position);
        for (int i = 0; i < mani; ++i) {
            final Card card = visibleCasters.get(i);
            alphaShader.setUniformMatrix("u_worldTrans", card.modelInstance.transform);
            alphaShader.setUniformMatrix("u_normalMatrix", card.normalMatrix);
            card.drawTitle(batch, alpha, false);
            batch.flush();
        }

        //close the batch and restore its state
        batch.end();
        batch.setProjectionMatrix(savedProjection);
        batch.setTransformMatrix(savedTransform);
        batch.setShader(batchShder);
        // Face culling is turned off before the 2D drawing that follows.
        com.badlogic.gdx.Gdx.gl.glDisable(com.badlogic.gdx.Gdx.gl.GL_CULL_FACE);

        //draw the children and the drop shadows with the polygon batch and depth test
        polyBatch.enableBlending();
        polyBatch.setProjectionMatrix(savedProjection);
        polyBatch.setTransformMatrix(savedTransform);
        polyBatch.setShader(batchShder);
        polyBatch.begin();
        polyBatch.setDefault(2, -getStage().getViewport().getCamera().far);
        com.badlogic.gdx.Gdx.gl.glEnable(com.badlogic.gdx.Gdx.gl.GL_DEPTH_TEST);
        com.badlogic.gdx.Gdx.gl.glDepthFunc(com.badlogic.gdx.Gdx.gl.GL_LEQUAL);
        // Ordinary children go through the polygon batch with the caller's matrices and shader,
        // before the drop shadows, so the shadows are drawn on top of them.
        super.drawChildren(polyBatch, parentAlpha);
        //drop shadows of the cards, scaled down while they rise
        for (int i = 0; i < mani; ++i) {
            Card card = visibleCasters.get(i);
            // The shadow sits 4 units left of the card and moves further left by pitch times the
            // card width; it is 6 units wider and 1 unit taller than the card.
            final float sx = card.getX() - 4f - card.pitch * card.getWidth();
            final float sy = card.getY();
            final float sw = card.getWidth() + 6;
            final float sh = card.getHeight() + 1;
            // Once depthScale is near its 0.9 maximum, the shadow is drawn unscaled. Before that
            // it is scaled about its bottom-left corner by depthScale/0.9, so a depthScale of 0.45
            // gives half size.
            if (card.depthScale >= 0.89f)
                shadowDrawable.draw(polyBatch, sx, sy, sw, sh);
            else {
                final float s = card.depthScale / 0.900f;
                shadowDrawable.draw(polyBatch, sx, sy, 0, 0, sw, sh, s, s, 0);
            }
        }
        polyBatch.end();
        // Reopens the caller's batch so it is drawing again, as it was on entry.
        batch.begin();
        com.badlogic.gdx.Gdx.gl.glDisable(com.badlogic.gdx.Gdx.gl.GL_DEPTH_TEST);
    }
}
