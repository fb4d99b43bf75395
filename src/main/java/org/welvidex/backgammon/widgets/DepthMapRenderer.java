/*
 * Builds a light-space depth map for the dice scene each frame. drawExtra points the shadow camera
 * along lightDirection and projects each face's position into that camera's view space. It keeps
 * those points sorted for a convex hull and fits an orthographic box to the smallest-area
 * rectangle around the hull, plus a margin. The fitted camera's combined matrix is copied into
 * shadowMatrix. Every renderable, and the board part's layers when present, is then drawn with the
 * depth shader into a 512×512 frame buffer, whose color texture is left bound on texture unit 0.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.ConvexHull;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.viewport.Viewport;

public final class DepthMapRenderer extends DiceWidget {

    /**
     * Margin added on every side of the fitted box and to both ends of the depth range. It comes
     * to about 0.88, so each viewport side grows by about 1.76 units.
     */
    private final static float SHADOW_BIAS = (float)Math.sqrt(0.72) + 1f / 32f;

    private final ConvexHull hull;
    /**
     * Flat x,y pairs of face positions in light view space. They are kept ordered by x and then y
     * with no repeats, because the hull is computed with the sorted flag set.
     */
    private final FloatArray hullPoints;
    /**
     * tmpBounds holds the nearest and farthest caster depth as x and y; it is not a 2D point.
     */
    private final Vector2 tmpRotated, tmpBounds;
    private final Vector3 tmpVec3;

    private FrameBuffer depthBuffer;
    private ShaderProgram depthShader;
    private final boolean debugMode;
    private ShaderProgram debugShader;
    private Mesh debugMesh;
    /**
     * Uniform locations are looked up once in the constructor and reused on every draw.
     */
    private int projViewLocation, worldTransLocation;

    public DepthMapRenderer() {
        this(null);
    }

    public DepthMapRenderer(PageEffect renderContext) {
        super(true, renderContext);

        hull = new ConvexHull();
        hullPoints = new FloatArray();
        tmpRotated = new Vector2();
        tmpBounds = new Vector2();
        tmpVec3 = new Vector3();

        // 512×512 RGBA target with a depth attachment. The depth pass renders into its color
        // texture, which drawExtra binds afterwards.
        depthBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, 512, 512, true);
        depthShader = loadShader("org/welvidex/bgl/ui/res/depth");

        projViewLocation = depthShader.getUniformLocation("u_projViewTrans");
        worldTransLocation = depthShader.getUniformLocation("u_worldTrans");

        debugMode = false;
        if (debugMode) {
            debugShader = loadShader("org/welvidex/bgl/ui/res/depth.debug");
            debugMesh = new Mesh(true, 4, 0, new VertexAttribute(1,
                    3, "a_position"), new VertexAttribute(16, 2,
                    "a_texCoord0"));

            float x = -1f, y = -1f, w = 0.6f, h = 0.6f;
            debugMesh.setVertices(new float[]{x, y, 0.0f, 0.0f, 0.0f, x + w, y, 0.0f, 1.0f, 0.0f, x + w, y + h, 0.0f, 1.0f,
                    1.0f, x, y + h, 0.0f, 0.0f, 1.0f}, 0, 20);
        } else {
            debugShader = null;
            debugMesh = null;
        }
    }

    /**
     * Releases the frame buffer and depth shader after the parent's resources. The debug resources
     * are disposed only when debugMode is set, matching when they were created.
     */
    @Override
    public void dispose() {
        super.dispose();
        depthBuffer.dispose();
        depthShader.dispose();
        if (debugMode) {
            debugShader.dispose();
            debugMesh.dispose();
        }
    }

    /**
     * Compiles a shader from the classpath pair base + ".vert" and base + ".frag". A failed
     * compile throws with the GL log instead of returning a program that can't be used.
     */
    private static ShaderProgram loadShader(String resourcesBase) {
        ShaderProgram ps = new ShaderProgram(Gdx.files.classpath(resourcesBase + ".vert").readString(), Gdx.files.classpath(resourcesBase + ".frag").readString());
        if (!ps.isCompiled())
            throw new GdxRuntimeException("Couldn't compile shader: " + ps.getLog());
        return ps;
    }

    /**
     * Runs the whole shadow pass: fit the light camera, write shadowMatrix, then fill the depth
     * buffer. shadowMatrix is written before any drawing, so it always matches the projection the
     * depth map was rendered with.
     */
    @Override
    protected void drawExtra(RenderContext batch, Array<Renderable> renderables, float parentAlpha) {
        getColor();
        // The light's camera, fitted below around the shadow casters.
        final com.badlogic.gdx.graphics.OrthographicCamera camera = shadowCamera;

        // Compute lightsource plunge angle, and length
        camera.position.set(0.0f, 0.0f, 0.0f);
        // From the origin, looking along lightDirection, view-space x and y become positions
        // across the light and -z becomes distance along it.
        camera.lookAt(lightDirection);
        camera.update();

        hullPoints.clear();
        // At most two floats per face; duplicates are skipped, so the final size can be smaller.
        hullPoints.ensureCapacity(faceList.size * 2);
        // The depth range starts empty (min at MAX_VALUE, max at -MAX_VALUE), so the first face
        // sets both ends.
        tmpBounds.set(Float.MAX_VALUE, -Float.MAX_VALUE);
        for (int i = 0, n = faceList.size; i < n; ++i) {
            // Only each face's translation is used, not its mesh extent; the SHADOW_BIAS margin
            // added later pads around these points.
            faceList.get(i).getTransform().getTranslation(tmpVec3);
            tmpVec3.mul(camera.view);

            int j = 0;
            // Insertion step: skip pairs with smaller x, then pairs with equal x and smaller y.
            // Example: with (0,0),(2,1) stored, (2,0) stops at index 2 and is inserted before
            // (2,1), giving (0,0),(2,0),(2,1). An exact repeat of (2,1) is dropped.
            while (j < hullPoints.size && hullPoints.items[j] < tmpVec3.x)
                j += 2;
            while (j < hullPoints.size && hullPoints.items[j] == tmpVec3.x && hullPoints.items[j + 1] < tmpVec3.y)
                j += 2;
            if (j >= hullPoints.size) {
                hullPoints.add(tmpVec3.x);
                hullPoints.add(tmpVec3.y);
            } else if (hullPoints.items[j] != tmpVec3.x || hullPoints.items[j + 1] != tmpVec3.y) {
                hullPoints.insert(j, tmpVec3.x);
                hullPoints.insert(j + 1, tmpVec3.y);
            }

            // The camera looks down -z, so -z is distance along the light; the smallest and
            // largest values become near and far.
            if (-tmpVec3.z < tmpBounds.x)
                tmpBounds.x = -tmpVec3.z;
            if (-tmpVec3.z > tmpBounds.y)
                tmpBounds.y = -tmpVec3.z;
        }

        // The board part gets the camera while it still has its plain lookAt orientation, together
        // with the points and the depth range.
        if (boardPart != null)
            boardPart.renderGlow(camera, hullPoints, tmpBounds);

        // Solve extremum of a 2D convex hull
        if (hullPoints.size == 0) {
            // With no faces there is nothing to fit, so a fixed 25×10 box and a depth span of
            // -30..30 are used. The camera keeps its lookAt orientation and its origin position.
            tmpBounds.x = -30;
            tmpBounds.y = 30;
            camera.viewportWidth = 25;
            camera.viewportHeight = 10;
        } else {
            // sorted=true relies on the insertion order kept above. The loops below stop at size -
            // 2, so the last pair is left out of both the edge walk and the rotated extents.
            FloatArray chull = hull.computePolygon(hullPoints, true);

            float bestAngle = 0, bestArea = Float.MAX_VALUE, X_min = Float.MAX_VALUE, X_max = -Float.MAX_VALUE, Y_min = Float.MAX_VALUE, Y_max = -Float.MAX_VALUE;
            float a_min = Float.MAX_VALUE, a_max = -Float.MAX_VALUE;
            float b_min = Float.MAX_VALUE, b_max = -Float.MAX_VALUE;
            // Each hull edge from point i to point i+1 gives an angle that turns that edge
            // horizontal. Example: an edge from (0,0) to (1,1) gives atan2(1,1) = π/4, so angle =
            // -π/4, and (1,1) rotates to (√2, 0).
            for (int i = 0, n = chull.size - 2; i < n; i += 2) {
                // Meilleure rotation de facture à appliquer pour minimiser l'aire
                float angle = -MathUtils.atan2(chull.items[i + 3] - chull.items[i + 1], chull.items[i + 2] - chull.items[i]);
                // Extents are reset for each candidate so that each area covers only that
                // rotation.
                a_min = Float.MAX_VALUE;
                a_max = -Float.MAX_VALUE;
                b_min = Float.MAX_VALUE;
                b_max = -Float.MAX_VALUE;
                for (int j = 0; j < n; j += 2) {
                    tmpRotated.set(chull.items[j], chull.items[j + 1]).rotateRad(angle);// x' = x * cos - y * sin, y' = x * sin + cos * y
                    if (tmpRotated.x < a_min)
                        a_min = tmpRotated.x;
                    if (tmpRotated.x > a_max)
                        a_max = tmpRotated.x;
                    if (tmpRotated.y < b_min)
                        b_min = tmpRotated.y;
                    if (tmpRotated.y > b_max)
                        b_max = tmpRotated.y;
                }
                // Aire de la boîte englobante
                float area = (a_max - a_min) * (b_max - b_min);
                // A strictly smaller area is needed to win, so ties keep the earlier edge.
                if (area < bestArea) {
                    bestArea = area;
                    bestAngle = angle;
                    X_min = a_min;
                    X_max = a_max;
                    Y_min = b_min;
                    Y_max = b_max;
                }
            }

            camera.direction.rotate(camera.direction, bestAngle * MathUtils.radiansToDegrees);
            // Turns up about the view direction by the winning angle, so the camera's x and y axes
            // line up with the rectangle's sides.
            camera.up.rotate(camera.direction, bestAngle * MathUtils.radiansToDegrees);
            // Moves the camera to the rectangle's center: along up by the midpoint of Y, then
            // along direction × up by the midpoint of X. Example: X from -3 to 5 and Y from 1 to 3
            // move it 1 unit along that axis and 2 along up.
            tmpVec3.set(camera.up).scl((Y_min + Y_max) / 2f);
            camera.position.add(tmpVec3);
            tmpVec3.set(camera.direction).crs(camera.up).scl((X_min + X_max) / 2f);
            camera.position.add(tmpVec3);
            // Both moves are perpendicular to direction, so the depths gathered earlier still
            // hold. Width and height are the rectangle's sides plus SHADOW_BIAS on each side.
            camera.viewportWidth = (X_max - X_min) + SHADOW_BIAS * 2;
            camera.viewportHeight = (Y_max - Y_min) + SHADOW_BIAS * 2;
        }

        // near and far pad the caster depth range by SHADOW_BIAS at both ends. near can go
        // negative when a caster lies behind the camera's plane.
        camera.near = tmpBounds.x - SHADOW_BIAS;
        camera.far = tmpBounds.y + SHADOW_BIAS;
        camera.update();
        // Copied after the final update so that shadowMatrix matches the projection used for the
        // depth pass below.
        shadowMatrix.set(camera.combined);
        // Begin generation de carte de profondeur

        // Standard stuff
        batch.setBlending(false, 770, 771);
        batch.setCullFace(1028);

        //Use the depthShader, and render to the depth buffer
        depthBuffer.begin();
        // Every texel starts white with zero alpha, so areas that no caster covers keep that
        // value.
        Gdx.gl.glClearColor(1, 1, 1, 0);
        Gdx.gl.glClear(16640);
        depthShader.bind();
        // Set once, because every renderable shares the light projection and only the world
        // transform changes per draw.
        depthShader.setUniformMatrix(projViewLocation, shadowMatrix);
        for (int i = 0, n = renderables.size; i < n; ++i) {
            Renderable renderable = renderables.get(i);
            depthShader.setUniformMatrix(worldTransLocation, renderable.worldTransform);
            renderable.meshPart.render(depthShader);
        }
        // The renderables above are drawn with one cull setting and the board layers below with
        // the other.
        batch.setCullFace(1029);

        Array<Renderable> overrides = null;
        if (boardPart != null)
            overrides = boardPart.getLayers();

        // Draw the board part's extra renderables into the depth map too
        if (overrides != null) {
            for (int i = 0, n = overrides.size; i < n; ++i) {
                Renderable renderable = overrides.get(i);
                depthShader.setUniformMatrix(worldTransLocation, renderable.worldTransform);
                renderable.meshPart.render(depthShader);
            }
        }
        Gdx.gl.glUseProgram(0);

        // Done drawing the distance map depthShader
        //Reset the drawable area to the viewport size
        Viewport viewport = getStage().getViewport();
        // Restores the GL viewport to the stage viewport's screen rectangle rather than the whole
        // back buffer, so the rest of the stage draws in its own area.
        depthBuffer.end(viewport.getScreenX(), viewport.getScreenY(), viewport.getScreenWidth(), viewport.getScreenHeight());

        batch.setCullFace(1029);
        // Blending goes back on and culling stays on the second setting. The depth map's color
        // texture is then left bound on unit 0 for whatever draws next.
        batch.setBlending(true, 770, 771);

        ((Texture) depthBuffer.getColorBufferTexture()).bind(0);

        // When debugMode is set, the depth map is shown on a small quad in the lower-left corner
        // of clip space.
        if (debugMode) {
            debugShader.bind();
            ((Texture) depthBuffer.getColorBufferTexture()).bind(0);
            debugShader.setUniformi("u_depthMap", 0);
            debugMesh.render(debugShader, 6);
            Gdx.gl.glUseProgram(0);
        }

    }
}
