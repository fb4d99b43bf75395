package org.welvidex.ball;

import com.a.a.a.i;
import com.a.a.b.l;
import com.a.a.c.h;
import com.a.a.d.q;
import com.a.c.k;
import com.a.c.m;
import com.a.c_2;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.PerformanceCounter;
import com.badlogic.gdx.utils.SnapshotArray;

import org.welvidex.common.physics.Boundary;

public class World implements Disposable {
    /**
     * A SnapshotArray lets listeners add or remove themselves while step iterates over them.
     */
    public final SnapshotArray<Updatable> listeners = new SnapshotArray<Updatable>(Updatable.class);
    private StepListener ball;
    private Boundary boundary = null;
    private int iterations = 5;

    public final com.a.b.b_2 dynamics;

    private PerformanceCounter profiler;

    public World(Vector3 gravity) {
        l bp = new l();
        com.a.a.b.c d = new com.a.a.b.c(bp);
        i s = new i();
        com.a.b.a.h cs = new com.a.b.a.h();

        dynamics = new com.a.b.a_2(d, s, cs);

        dynamics.a(gravity);

        // Collects up to 100 contacts per step
        com.a.a_2.a(new c_2() {
            @Override
            public final boolean a(h ci) {
                if (contacts.size < 100) contacts.add(ci);
                return true;
            }
        });
    }

    public World() {
        // The default gravity is 10 along negative z.
        this(new Vector3(0, 0, -10f));
    }

    @Override
    public void dispose() {
        if (boundary != null) boundary.dispose();
        // The constructor registers the contact callback through this static call, so it is
        // cleared here.
        com.a.a_2.a(null);
        boundary = null;
    }

    public final void setBall(StepListener ball) {
        this.ball = ball;
    }

    public static BodyHandle createPlane(Vector3 normal, float planeConstant) {
        q shape = new q(normal, planeConstant);
        return new BodyHandle(shape);
    }

    public static BodyHandle createSphere(Vector3 halfExtents) {
        com.a.a.d.a_2 shape = new com.a.a.d.a_2(halfExtents);
        return new BodyHandle(shape);
    }

    public static BodyHandle createBox(Vector3 dimensions) {
        com.a.a.d.i shape = new com.a.a.d.i(dimensions);
        return new BodyHandle(shape);
    }

    public static TransformHandle createCylinder() {
        com.a.a.d.d shape = new com.a.a.d.d();
        return new TransformHandle(shape);
    }

    public final void addBody(BodyHandle handle, float density, float restitution) {
        com.a.b.d d = new com.a.b.d(handle.shape);
        d.h = density;
        d.i = restitution;
        com.a.b.c b = new com.a.b.c(d);
        b.a(2);
        dynamics.b(b);
    }

    public static class BodyHandle {
        protected final com.a.a.d.c shape;

        private BodyHandle(com.a.a.d.c shape) {
            super();
            this.shape = shape;
        }
    }

    public static final class TransformHandle extends BodyHandle {

        private TransformHandle(com.a.a.d.d cy) {
            super(cy);
        }

        /**
         * Adds the given shape as a child with the matrix as its local transform
         * and grows the bounds accordingly.
         */
        public final void applyTransform(Matrix4 matrix, BodyHandle handle) {
            k transform = new k();

            // Copies the upper-left 3x3 of the libGDX matrix (val 0–2, 4–6, 8–10) and its
            // translation (val 12–14). This is the same mapping as ViewCube.toPhysicsTransform.
            transform.a.val[0] = matrix.val[0];
            transform.a.val[3] = matrix.val[4];
            transform.a.val[6] = matrix.val[8];
            transform.a.val[1] = matrix.val[1];
            transform.a.val[4] = matrix.val[5];
            transform.a.val[7] = matrix.val[9];
            transform.a.val[2] = matrix.val[2];
            transform.a.val[5] = matrix.val[6];
            transform.a.val[8] = matrix.val[10];

            transform.b.x = matrix.val[12];
            transform.b.y = matrix.val[13];
            transform.b.z = matrix.val[14];

            com.a.a.d.e se = new com.a.a.d.e();
            com.a.a.d.d shape = (com.a.a.d.d) this.shape;
            com.a.a.d.c shape2 = handle.shape;
            se.a.a(transform);
            se.b = shape2;
            se.c = shape2.a();
            se.d = shape2.c();
            shape.a.add(se);

            com.a.d.e v = com.a.d.e.e();
            Vector3 aabbMin = v.a(), aabbMax = v.a();

            shape2.a(transform, aabbMin, aabbMax);

            m.a(shape.b, aabbMin);
            m.b(shape.c, aabbMax);

            v.f();
        }
    }

    private Array<h> contacts = new Array<h>();

    /**
     * Order matters: listeners run first, then the dynamics step, which fills contacts. Contacts
     * are reported, then cleared.
     */
    public final void step(float dt) {
        if (profiler != null) {
            profiler.tick();
            profiler.start();
        }

        final Updatable[] ls = listeners.begin();
        int ln = listeners.size;
        for (int i = 0; i < ln; i++)
            ls[i].update(dt);
        listeners.end();

        dynamics.a(dt, iterations);

        if (ball != null && contacts.size > 0) {
            float step = 0f;
            for (int i = 0; i < contacts.size; i++)
                step = Math.max(step, contacts.get(i).n);
            ball.onStep(step);
        }
        // Cleared on every step, even when no ball is set, so contacts never carry over between
        // steps.
        contacts.clear();

        if (profiler != null) profiler.stop();
    }

    public static interface StepListener {

        public void onStep(float step);

    }

    private final Matrix4 transform = new Matrix4();

    public final int getStateSize() {
        // Each body takes three ints (x, y and angle as float bits), so 4 bodies need 12.
        return dynamics.h().size() * 3;
    }

    /**
     * data must hold getStateSize() entries starting at offset. z and the other rotation entries
     * are not saved.
     */
    public final void saveState(final int[] data, int offset) {
        com.a.d.b_2 bodies = dynamics.h();
        k t = new k();
        for (int i = 0, n = bodies.size(); i < n; i++) {
            com.a.a.b.d collisionObject = (com.a.a.b.d) bodies.a[i];
            collisionObject.a(t);
            float x = t.b.x, y = t.b.y;
            // In radians.
            float angle = MathUtils.atan2(t.a.val[1], t.a.val[0]);
            data[offset++] = Float.floatToIntBits(x);
            data[offset++] = Float.floatToIntBits(y);
            data[offset++] = Float.floatToIntBits(angle);
        }
    }

    /**
     * Expects the same bodies, in the same order, as saveState. t is reused, so only the entries
     * written here change between bodies.
     */
    public final void loadState(final int[] data, int offset) {
        com.a.d.b_2 bodies = dynamics.h();
        k t = new k();
        for (int i = 0, n = bodies.size(); i < n; i++) {
            com.a.a.b.d collisionObject = (com.a.a.b.d) bodies.a[i];
            float x = Float.intBitsToFloat(data[offset++]);
            float y = Float.intBitsToFloat(data[offset++]);
            float angle = Float.intBitsToFloat(data[offset++]);
            t.b.x = x;
            t.b.y = y;
            t.b.x = x;
            t.a.val[1] = (float) Math.sin(angle);
            t.a.val[0] = (float) Math.cos(angle);
            collisionObject.b(t);
        }
    }

}
