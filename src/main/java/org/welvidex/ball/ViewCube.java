package org.welvidex.ball;

import com.a.c.h;
import com.a.c.k;
import com.badlogic.gdx.graphics.a.f_2;
import com.badlogic.gdx.graphics.a.g;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Pool;

/**
 * Physics for the ViewCube.
 *
 * @param <T> the type of the target
 */
public final class ViewCube<T> implements Disposable {
    /**
     * The order fixes the 1-based face numbers used by getFaceIndex and alignToFace.
     * FACE_NORMALS[k - 1] is face k.
     */
    private static final Vector3[] FACE_NORMALS = { new Vector3(0, -1, 0), new Vector3(-1, 0, 0), Vector3.Z,
            new Vector3(0, 0, -1), Vector3.X, Vector3.Y };
    /**
     * Static, so it is shared by all instances. Each toPhysicsTransform result must be used before
     * the next call.
     */
    private static final k scratchTransform = new k();

    private final Vector3 scratchVector = new Vector3();
    private final f_2 camera;
    private final World world;

    private final ViewListener listener;
    private final com.a.b.d sphereDef, boxDef;
    private final com.a.b.c sphereBody, boxBody;

    private com.a.b.c activeBody;

    public final T target; // ViewCube target

    public ViewCube(T target, f_2 camera, World world) {
        super();
        this.camera = camera;
        this.target = target;
        this.world = world;

        // A cube with half extents 0.555, shared by both bodies. Only sphereDef gets an explicit
        // mass.
        final com.a.a.d.a_2 shape = new com.a.a.d.a_2(new Vector3(0.555f, 0.555f, 0.555f));
        shape.a(2.006389f, scratchVector);

        sphereDef = new com.a.b.d(2.006389f, null, shape, scratchVector);

        sphereDef.h = 1.01f * 1f;
        boxDef = new com.a.b.d(shape);
        boxDef.h = 1.01f * 1f;

        sphereBody = new com.a.b.c(sphereDef);
        boxBody = new com.a.b.c(boxDef);
        listener = new ViewListener();

        // Only the active body is added to the dynamics and owns the listener.
        activeBody = sphereBody;
        world.dynamics.b(activeBody);
        activeBody.a(listener);
    }

    @Override
    public final void dispose() {
        world.dynamics.a(activeBody);
    }

    public final boolean isBoxActive() {
        return activeBody == boxBody;
    }

    public final void setBoxActive(boolean active) {
        if (active == isBoxActive()) return;
        // Removes the old body first, detaches the listener from it, then seeds the new body from
        // the current camera transform before adding it.
        world.dynamics.a(activeBody);

        if (active) {
            sphereBody.a((h) null);
            boxBody.b(toPhysicsTransform(camera.f));
            boxBody.a(listener);
            activeBody = boxBody;
        } else {
            boxBody.a((h) null);
            sphereBody.b(toPhysicsTransform(camera.f));
            sphereBody.a(listener);
            activeBody = sphereBody;
            // Switching to the sphere also makes the same three calls as BallBody.stop.
            activeBody.u();
            activeBody.k(Vector3.Zero);
            activeBody.l(Vector3.Zero);
        }

        world.dynamics.b(activeBody);
    }

    public final void getRenderables(Array<g> renderables, Pool<g> pool) {
        camera.a(renderables, pool);
    }

    /**
     * Returns the 1-based face pointing up or down, or -1 when no face is
     * aligned with the Y axis.
     */
    public final int getFaceIndex() {
        for (int i = 0; i < 3; i++) {
            scratchVector.set(FACE_NORMALS[i]);
            scratchVector.rot(camera.f);
            // 0.995 allows about 5.7° of tilt. Normals 0, 1 and 2 map to 6, 5 and 3 when pointing
            // up, and to 1, 2 and 4 when pointing down.
            if (scratchVector.y > 0.995f) return 2 * 3 - (i == 2 ? i + 1 : i);
            else if (-scratchVector.y > 0.995f) return i == 2 ? i + 2 : i + 1;
        }
        return -1;
    }

    public final void alignToFace(int faceIdx) {
        Vector3 normal = FACE_NORMALS[faceIdx - 1];
        float angle = 0f;
        Vector3 cross = new Vector3(0, -1, 0);

        final float dotProduct = normal.dot(cross);
        // For normals along ±Y, rotate about X by 0° or 180°. Otherwise rotate 90° about the cross
        // product with (0,-1,0).
        if (Math.abs(dotProduct) > 0.99f) {
            cross.set(1, 0, 0);
            angle = dotProduct > 0f ? 0f : 180f;
        } else {
            if (normal.x != 0) cross.scl(-1);
            cross.crs(normal);
            angle = 90f;
        }

        // Keeps the translation and drops the previous rotation before applying the face rotation.
        camera.f.getTranslation(scratchVector);
        camera.f.setToTranslation(scratchVector);
        camera.f.rotate(cross, angle);
        activeBody.b(toPhysicsTransform(camera.f));
    }

    public final Vector3 getPosition() {
        activeBody.i(scratchVector);
        // Returns a shared vector that later calls overwrite.
        return scratchVector;
    }

    public final void setPosition(Vector3 position) {
        activeBody.u();
        activeBody.k(position);
        activeBody.h();
    }

    public final Vector3 getVelocity() {
        activeBody.j(scratchVector);
        return scratchVector;
    }

    public final void setVelocity(Vector3 velocity) {
        activeBody.u();
        activeBody.l(velocity);
        activeBody.h();
    }

    public final Matrix4 getTransform() {
        return camera.f;
    }

    public final void setTransform(Matrix4 transform) {
        camera.f.set(transform);
        activeBody.b(toPhysicsTransform(transform));
        listener.b(toPhysicsTransform(transform));
    }

    public final void applyForce(Vector3 force) {
        // Scales the caller's vector in place.
        force.scl(1f / activeBody.w);
        activeBody.d(force);
    }

    public final void applyTorque(Vector3 torque) {
        activeBody.f(torque);
    }

    public final void applyTorqueImpulse(Vector3 torque) {
        activeBody.g(torque);
    }

    public final boolean isMoving() {
        return activeBody.g() != 1;
    }

    /**
     * Copies the rotation and translation of the matrix into a shared
     * transform instance.
     */
    public static k toPhysicsTransform(Matrix4 from) {
        scratchTransform.a.val[0] = from.val[0];
        scratchTransform.a.val[3] = from.val[4];
        scratchTransform.a.val[6] = from.val[8];
        scratchTransform.a.val[1] = from.val[1];
        scratchTransform.a.val[4] = from.val[5];
        scratchTransform.a.val[7] = from.val[9];
        scratchTransform.a.val[2] = from.val[2];
        scratchTransform.a.val[5] = from.val[6];
        scratchTransform.a.val[8] = from.val[10];
        scratchTransform.b.x = from.val[12];
        scratchTransform.b.y = from.val[13];
        scratchTransform.b.z = from.val[14];
        return scratchTransform;
    }

    final class ViewListener implements h {

        @Override
        public k a(k out) {
            out.a(toPhysicsTransform(camera.f));
            return out;
        }

        @Override
        public void b(k in) {
            // This is the inverse of toPhysicsTransform's mapping. Entries 3, 7, 11 and 15 are
            // left unchanged.
            camera.f.val[0] = in.a.val[0];
            camera.f.val[4] = in.a.val[3];
            camera.f.val[8] = in.a.val[6];
            camera.f.val[1] = in.a.val[1];
            camera.f.val[5] = in.a.val[4];
            camera.f.val[9] = in.a.val[7];
            camera.f.val[2] = in.a.val[2];
            camera.f.val[6] = in.a.val[5];
            camera.f.val[10] = in.a.val[8];

            camera.f.val[12] = in.b.x;
            camera.f.val[13] = in.b.y;
            camera.f.val[14] = in.b.z;
        }

    }
}
