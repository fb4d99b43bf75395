/*
 * Draws a 3D model inside a scene2d actor. It pauses the 2D batch and renders the model in two
 * shader passes: an outline pass, then a lit pass whose ambient and diffuse strength follow the
 * hover listener's pressed or over state. setAxis and rotate change the model instance's
 * transform, and draw copies that transform into a cached renderable every frame. Until initCamera
 * is called, the projection comes from the batch and is mapped onto the actor's rectangle. After
 * that, a perspective camera is used and drawn into a GL viewport cut to the actor's screen area.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Disposable;

/**
 * Displays a rotating 3D model whose lighting reacts to hovering and pressing.
 */
public final class CurlActor extends Actor implements Disposable {

    private DiceSkin model;
    private ModelInstance modelBatch;
    private com.badlogic.gdx.graphics.g3d.Renderable modelCache;
    private com.badlogic.gdx.graphics.g3d.utils.RenderContext frameBuffer;
    private com.badlogic.gdx.graphics.Texture pageTexture;
    private OutlineShader environment;
    private ColorShader shader;
    private PerspectiveCamera shadowCamera;
    private Matrix4 projection = new Matrix4();
    private final Matrix4 tempMatrix = new Matrix4();
    /**
     * Rows are indexed by the states 0, 1 and 2 (pressed, normal, hovered) chosen in draw. The
     * columns multiply the skin's ambient and diffuse values; hovered, for example, gives ambient
     * × 1 and diffuse × 1.1.
     */
    private final float[][] pageFrames = new float[][]{{0.6f, 0.7f}, {0.8f, 0.9f}, {1f, 1.1f}};
    private final Vector2 tempVector = new Vector2();
    private Vector3 lightDirection;
    private Matrix4 lightMatrix;
    private Vector3 axisVector;
    private ClickListener hoverListener;

    public CurlActor(final DiceSkin skin, final ModelInstance modelBatch) {
        this.model = skin;
        this.modelBatch = modelBatch;
        environment = new OutlineShader();
        shader = new ColorShader(false);
        modelCache = new com.badlogic.gdx.graphics.g3d.Renderable();
        // draw refills this renderable every frame, so rotations applied to the instance's
        // transform are picked up.
        modelBatch.getRenderable(modelCache);
        frameBuffer = new com.badlogic.gdx.graphics.g3d.utils.RenderContext(new com.badlogic.gdx.graphics.g3d.utils.DefaultTextureBinder(com.badlogic.gdx.graphics.g3d.utils.DefaultTextureBinder.ROUNDROBIN));
        pageTexture = skin.getTexture();
        float angle = 45;
        // At 45 degrees this is about (4.95, 4.95, -14), which nor() turns into roughly (0.316,
        // 0.316, -0.894).
        lightDirection = new Vector3(7 * MathUtils.cosDeg(angle), 7 * MathUtils.sinDeg(angle), -14);
        lightDirection.set(lightDirection);
        lightDirection.nor();
        OrthographicCamera cam = new OrthographicCamera();
        cam.position.set(0, 0, 0);
        cam.lookAt(lightDirection);
        cam.update();
        lightMatrix = cam.combined;

        // The vector is negated only after the light camera is built. The shader therefore gets
        // roughly (-0.316, -0.316, 0.894), while lightMatrix still looks along the original
        // direction.
        lightDirection.scl(-1);
        setSize(64, 64);

        //start on a random face
        setAxis(MathUtils.random(skin.sides - 1));

        // The random axis has each component between 0.5 and 1 before normalizing, and it is used
        // only while axisIndex is negative. The setAxis call above passes an index of at least 0,
        // so it never reads this field.
        axisVector = new Vector3(MathUtils.random(0.5f, 1f), MathUtils.random(0.5f, 1f), MathUtils.random(0.5f, 1f)).nor();

        hoverListener = new ClickListener();
        addListener(hoverListener);

    }

    @Override
    public final void dispose() {
        // Releases the two shaders built in the constructor; the texture comes from the skin and
        // is not disposed here.
        environment.dispose();
        shader.dispose();
    }

    public void setModel(final DiceSkin model) {
        this.model = model;
        this.pageTexture = model.getTexture();
    }


    /**
     * Switches from the batch's projection to a perspective camera.
     */
    public void initCamera() {
        // Repeated calls keep the first camera. draw resets its position, up vector and viewport
        // size every frame, so only the field of view, near and far set here last.
        if (true == (shadowCamera != null)) {
            return;
        }
        shadowCamera = new PerspectiveCamera(28f, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        shadowCamera.position.set(2f, 2f, 2f);
        shadowCamera.lookAt(0f, 0f, 0f);
        shadowCamera.near = 0.1f;
        shadowCamera.far = 30f;
        shadowCamera.update();
    }

    /**
     * -1 means free rotation about axisVector. Because it starts negative, the first setAxis call
     * with any face index proceeds.
     */
    private int axisIndex = -1;

    /**
     * Sets default rotation with the current axis
     *
     * @param axis index of the face normal, negative for a free rotation
     */
    public void setAxis(final int axis) {
        if (axisIndex == axis) return;
        axisIndex = axis;

        if (axis < 0) return; //no axis for the moment

        //align the chosen face normal with the z axis
        Vector3 norm = DiceSkin.faceNormals[axis];

        // This local shadows the axisVector field, so the free-rotation axis is left untouched.
        Vector3 axisVector = new Vector3(0, 0, 1);

        // For a unit normal the dot is the cosine of the angle to +Z. For example, normal (1,0,0)
        // gives dot 0, an angle of 90 degrees and axis Z × X = (0,1,0).
        float dot = norm.dot(axisVector);
        float angle = (float) Math.acos(dot);

        // Near ±1 the cross product is almost zero and gives no usable axis, so a rotation of
        // about 0 or 180 degrees about Y is used instead.
        if (Math.abs(dot) > 0.99f) { //almost the same direction
            axisVector.set(0, 1, 0);
        } else {
            axisVector.crs(norm);
        }

        // setToRotation replaces the whole transform, discarding earlier rotations.
        modelBatch.transform.setToRotation(axisVector, angle * MathUtils.radiansToDegrees);

        rotationAngle = 0;
    }

    /**
     * Rotates the model around the current axis.
     *
     * @param delta angle in degrees
     */
    public void rotate(final float delta) {
        // Java's % keeps the sign, so the value stays strictly between -360 and 360: 350 + 20
        // gives 10, and -350 - 20 gives -10.
        rotationAngle = (rotationAngle + delta) % 360f;
        float rot = delta;
        if ((axisIndex == 2 || axisIndex == 3)) {
            rot = -rot; //faces 2 and 3 turn the other way
        }
        if (axisIndex < 0) {
            // In free mode the model turns by twice the step about axisVector, while that axis
            // itself turns about Z by the step.
            this.modelBatch.transform.rotate(axisVector, 2 * rot);
            this.axisVector.rotate(Vector3.Z, rot);
        } else {
            this.modelBatch.transform.rotate(DiceSkin.faceNormals[axisIndex], rot);
        }
    }

    public float rotationAngle;

    @Override
    public final void draw(Batch batch, float parentAlpha) {
        super.draw(batch, parentAlpha);

        final float alpha = getColor().a * parentAlpha;
        // This returns before batch.end(), so the batch keeps running for an invisible or detached
        // actor.
        if (alpha == 0 || getParent() == null || getStage() == null) return;
        // Raw GL and shader calls need the batch stopped; it is restarted at the end of draw.
        batch.end();
        final float w = getWidth();
        final float h = getHeight();

        modelBatch.getRenderable(modelCache);

        if (shadowCamera == null) {
            projection.set(batch.getProjectionMatrix());

            // The model matrix centers the model on the actor and scales one model unit to w/1.1
            // pixels (about 58.2 for the default width of 64), with depth flattened to 0.1.
            tempMatrix.idt();
            tempMatrix.translate(getX() + 0.5f * w, getY() + 0.5f * h, -0.1f);
            tempMatrix.scl(w / 1.1f, h / 1.1f, 0.1f);
            projection.mul(batch.getTransformMatrix());
            projection.mul(tempMatrix);
            // tempMatrix is reset because it is passed as the model transform to shader.begin, and
            // the placement is already part of projection.
            tempMatrix.idt();
        } else {

            // The actor's rectangle is grown by its scale about its center; w 64 at scale 1.5
            // gives ww 96 and wx = x - 16.
            float ww = w * getScaleX();
            float wh = h * getScaleY();
            float wx = getX() - (ww - w) * 0.5f;
            float wy = getY() - (wh - h) * 0.5f;

            tempVector.set(ww + wx, wh + wy);
            getParent().localToStageCoordinates(tempVector);
            getStage().getViewport().project(tempVector);
            final float mwx = tempVector.x;
            final float mwy = tempVector.y;

            tempVector.set(wx, wy);
            getParent().localToStageCoordinates(tempVector);
            getStage().getViewport().project(tempVector);

            ww = mwx - tempVector.x;
            wh = mwy - tempVector.y;
            // Projection can flip an axis. A negative size moves the origin to the other corner
            // and makes the size positive.
            if (ww < 0) {
                tempVector.x += ww;
                ww = -ww;
            }
            if (wh < 0) {
                tempVector.y += wh;
                wh = -wh;
            }
            // Drawing is confined to the actor's screen rectangle; the stage viewport is reapplied
            // after rendering.
            Gdx.gl.glViewport((int) tempVector.x,
                    (int) tempVector.y,
                    (int) ww, (int) wh);

            shadowCamera.viewportWidth = ww;
            shadowCamera.viewportHeight = wh;
            shadowCamera.position.set(0, -2, 3);
            shadowCamera.up.set(0, 0, 1);
            shadowCamera.lookAt(0, 0, 0);
            shadowCamera.update();
            // The Z rotation by angleOffset degrees comes after the projection, so it turns the
            // rendered image on screen. combined is then rebuilt as projection × view.
            projection.setToRotation(Vector3.Z, angleOffset);
            shadowCamera.projection.mul(projection);
            shadowCamera.combined.set(shadowCamera.projection);
            Matrix4.mul(shadowCamera.combined.val, shadowCamera.view.val);
            projection = shadowCamera.combined;
        }

        frameBuffer.begin();
        if (alpha != 1) frameBuffer.setBlending(true, com.badlogic.gdx.graphics.GL20.GL_SRC_ALPHA, com.badlogic.gdx.graphics.GL20.GL_ONE_MINUS_SRC_ALPHA);
        environment.renderOutline(projection, frameBuffer);
        environment.setAlpha(alpha);
        frameBuffer.setDepthTest(0);
        environment.renderModel(modelCache);
        Gdx.gl20.glUseProgram(0);


        int state;
        // Pressed is tested first, so pressing while hovered uses state 0.
        if (hoverListener.isVisualPressed()) {
            state = 0;
        } else if (hoverListener.isOver()) {
            state = 2;
        } else {
            state = 1;
        }

        shader.begin(projection, tempMatrix, lightDirection, lightMatrix, frameBuffer);
        frameBuffer.setDepthTest(0);
        pageTexture.bind(0);
        shader.bindNormalTexture(0);

        shader.shader.setUniformf(shader.alphaLoc, alpha);
        // A skin ambient of 0.5 gives 0.3 while pressed and 0.5 while hovered.
        shader.shader.setUniformf(shader.ambientLoc, model.ambient * pageFrames[state][0]);
        shader.shader.setUniformf(shader.diffuseLoc, model.diffuse * pageFrames[state][1]);
        shader.shader.setUniformf(shader.specularLoc, model.specular);
        shader.shader.setUniformf(shader.shininessLoc, model.shininess);

        // dimmed replaces the skin's colors with a dark grey body and black ink.
        if (dimmed) {
            shader.shader.setUniformf(shader.bodyLoc, 0.1f, 0.1f, 0.1f);
            shader.shader.setUniformf(shader.inkLoc, 0f, 0f, 0f);
        } else {
            shader.shader.setUniformf(shader.bodyLoc, model.bodyColor.r, model.bodyColor.g, model.bodyColor.b);
            shader.shader.setUniformf(shader.inkLoc, model.inkColor.r, model.inkColor.g, model.inkColor.b);
        }

        shader.renderModel(modelCache);
        Gdx.gl20.glUseProgram(0);
        frameBuffer.end();

        // Only the perspective path changed the GL viewport.
        if (shadowCamera != null) {
            getStage().getViewport().apply();
        }

        batch.begin();

    }

    /**
     * Degrees of on-screen rotation, used only once a perspective camera exists.
     */
    public float angleOffset = 0;
    public boolean dimmed;

}
