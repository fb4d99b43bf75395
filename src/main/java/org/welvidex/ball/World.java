/*
 * Owns a JBullet discrete dynamics world and steps it, running the registered Updatable listeners
 * before each simulation step. A global contact callback collects up to 100 contact points per
 * step and lays ball contact normals into the XY plane. After the step, the largest applied
 * impulse among those contacts goes to the StepListener. Static helpers wrap shapes in handles
 * that addBody turns into static bodies, and saveState and loadState pack each collision object's
 * x, y and z-angle into ints.
 */
package org.welvidex.ball;

import com.bulletphysics.BulletGlobals;
import com.bulletphysics.ContactProcessedCallback;
import com.bulletphysics.collision.broadphase.DbvtBroadphase;
import com.bulletphysics.collision.dispatch.CollisionObject;
import com.bulletphysics.collision.dispatch.DefaultCollisionConfiguration;
import com.bulletphysics.collision.narrowphase.ManifoldPoint;
import com.bulletphysics.collision.shapes.StaticPlaneShape;
import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.linearmath.Transform;
import com.bulletphysics.util.ObjectArrayList;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.PerformanceCounter;
import com.badlogic.gdx.utils.SnapshotArray;

import javax.vecmath.Vector3f;

public class World implements Disposable {
    /**
     * A SnapshotArray, so listeners may be added or removed while step iterates over them.
     */
    public final SnapshotArray<Updatable> listeners = new SnapshotArray<Updatable>(Updatable.class);
    private StepListener ball;
    private Disposable boundary = null;
    /**
     * Passed to stepSimulation as the maximum number of substeps: at Bullet's default 1/60 s fixed
     * step, any dt over 5/60 s loses the excess time.
     */
    private int iterations = 5;

    public final com.bulletphysics.dynamics.DynamicsWorld dynamics;

    private PerformanceCounter profiler;

    public World(Vector3 gravity) {
        DefaultCollisionConfiguration bp = new DefaultCollisionConfiguration();
        com.bulletphysics.collision.dispatch.CollisionDispatcher d = new com.bulletphysics.collision.dispatch.CollisionDispatcher(bp);
        DbvtBroadphase s = new DbvtBroadphase();
        com.bulletphysics.dynamics.constraintsolver.SequentialImpulseConstraintSolver cs = new com.bulletphysics.dynamics.constraintsolver.SequentialImpulseConstraintSolver();

        dynamics = new com.bulletphysics.dynamics.DiscreteDynamicsWorld(d, s, cs, bp);

        dynamics.setGravity(new Vector3f(gravity.x, gravity.y, gravity.z));

        // Collects up to 100 contacts per step
        BulletGlobals.setContactProcessedCallback(new ContactProcessedCallback() {
            @Override
            public final boolean contactProcessed(ManifoldPoint ci, Object body0, Object body1) {
                // contacts is an instance field, so it is set up before this constructor body runs
                // even though it is declared further down.
                if (contacts.size < 100) contacts.add(ci);
                // A ball cannot move along z: its contacts push it along their normal laid into the
                // XY plane.
                Vector3f normal = ci.normalWorldOnB;
                if ((((CollisionObject) body0).getUserPointer() instanceof BallBody
                        || ((CollisionObject) body1).getUserPointer() instanceof BallBody) && (normal.x != 0 || normal.y != 0)) {
                    normal.z = 0;
                    // Skipped when x and y are both 0, because normalizing a zero vector would
                    // give NaN.
                    normal.normalize();
                }
                return true;
            }
        });
    }

    public World() {
        // Default gravity points along -z, which BallBody removes, so balls get no gravity from
        // it.
        this(new Vector3(0, 0, -10f));
    }

    @Override
    public void dispose() {
        if (boundary != null) boundary.dispose();
        // Clears the global callback so that it no longer refers to this world's contacts.
        BulletGlobals.setContactProcessedCallback(null);
        boundary = null;
    }

    public final void setBall(StepListener ball) {
        this.ball = ball;
    }

    /**
     * Handles can be made only through these factories, because their constructors are private.
     */
    public static BodyHandle createPlane(Vector3 normal, float planeConstant) {
        StaticPlaneShape shape = new StaticPlaneShape(new Vector3f(normal.x, normal.y, normal.z), planeConstant);
        return new BodyHandle(shape);
    }

    public static BodyHandle createBox(Vector3 halfExtents) {
        com.bulletphysics.collision.shapes.BoxShape shape = new com.bulletphysics.collision.shapes.BoxShape(new Vector3f(halfExtents.x, halfExtents.y, halfExtents.z));
        return new BodyHandle(shape);
    }

    public static BodyHandle createCylinder(Vector3 dimensions) {
        com.bulletphysics.collision.shapes.CylinderShape shape = new com.bulletphysics.collision.shapes.CylinderShape(new Vector3f(dimensions.x, dimensions.y, dimensions.z));
        return new BodyHandle(shape);
    }

    public static TransformHandle createCompound() {
        com.bulletphysics.collision.shapes.CompoundShape shape = new com.bulletphysics.collision.shapes.CompoundShape();
        return new TransformHandle(shape);
    }

    public final void addBody(BodyHandle handle, float density, float restitution) {
        // Zero mass makes the body static; density becomes its friction.
        com.bulletphysics.dynamics.RigidBodyConstructionInfo d = new com.bulletphysics.dynamics.RigidBodyConstructionInfo(0, null, handle.shape);
        d.friction = density;
        d.restitution = restitution;
        com.bulletphysics.dynamics.RigidBody b = new com.bulletphysics.dynamics.RigidBody(d);
        // Starts asleep, since a static body never needs simulating.
        b.setActivationState(CollisionObject.ISLAND_SLEEPING);
        dynamics.addRigidBody(b);
    }

    public static class BodyHandle {
        protected final com.bulletphysics.collision.shapes.CollisionShape shape;

        private BodyHandle(com.bulletphysics.collision.shapes.CollisionShape shape) {
            super();
            this.shape = shape;
        }
    }

    public static final class TransformHandle extends BodyHandle {

        private TransformHandle(com.bulletphysics.collision.shapes.CompoundShape cy) {
            super(cy);
        }

        /**
         * Adds the given shape as a child with the matrix as its local transform
         * and grows the bounds accordingly.
         */
        public final void applyTransform(Matrix4 matrix, BodyHandle handle) {
            Transform transform = new Transform();

            // Same column-major mapping as ViewCube.toPhysicsTransform: row r, column c comes from
            // val[c * 4 + r].
            transform.basis.m00 = matrix.val[0];
            transform.basis.m01 = matrix.val[4];
            transform.basis.m02 = matrix.val[8];
            transform.basis.m10 = matrix.val[1];
            transform.basis.m11 = matrix.val[5];
            transform.basis.m12 = matrix.val[9];
            transform.basis.m20 = matrix.val[2];
            transform.basis.m21 = matrix.val[6];
            transform.basis.m22 = matrix.val[10];

            transform.origin.x = matrix.val[12];
            transform.origin.y = matrix.val[13];
            transform.origin.z = matrix.val[14];

            com.bulletphysics.collision.shapes.CompoundShape shape = (com.bulletphysics.collision.shapes.CompoundShape) this.shape;
            com.bulletphysics.collision.shapes.CollisionShape shape2 = handle.shape;
            shape.addChildShape(transform, shape2);
        }
    }

    /**
     * Filled by the contact callback during stepSimulation and cleared at the end of each step.
     */
    private Array<ManifoldPoint> contacts = new Array<ManifoldPoint>();

    public final void step(float dt) {
        if (profiler != null) {
            profiler.tick();
            profiler.start();
        }

        // begin and end bracket a snapshot, so changes made during update do not disturb this
        // loop.
        final Updatable[] ls = listeners.begin();
        int ln = listeners.size;
        for (int i = 0; i < ln; i++)
            ls[i].update(dt);
        listeners.end();

        dynamics.stepSimulation(dt, iterations);

        // The listener gets the largest appliedImpulse, and only when at least one contact was
        // recorded: impulses 0.2, 1.5 and 0.7 give 1.5.
        if (ball != null && contacts.size > 0) {
            float step = 0f;
            for (int i = 0; i < contacts.size; i++)
                step = Math.max(step, contacts.get(i).appliedImpulse);
            ball.onStep(step);
        }
        // Cleared even without a listener, so points from one step never carry into the next.
        contacts.clear();

        if (profiler != null) profiler.stop();
    }

    public static interface StepListener {

        public void onStep(float step);

    }

    private final Matrix4 transform = new Matrix4();

    public final int getStateSize() {
        // Three ints per collision object: x, y and angle.
        return dynamics.getCollisionObjectArray().size() * 3;
    }

    /**
     * data needs getStateSize() ints from offset. The order follows the collision object array, so
     * loadState needs the same objects in the same order. The angle is in radians.
     */
    public final void saveState(final int[] data, int offset) {
        ObjectArrayList<CollisionObject> bodies = dynamics.getCollisionObjectArray();
        Transform t = new Transform();
        for (int i = 0, n = bodies.size(); i < n; i++) {
            CollisionObject collisionObject = bodies.getQuick(i);
            collisionObject.getWorldTransform(t);
            float x = t.origin.x, y = t.origin.y;
            float angle = MathUtils.atan2(t.basis.m10, t.basis.m00);
            // floatToIntBits keeps the exact bits, so loadState restores identical floats.
            data[offset++] = Float.floatToIntBits(x);
            data[offset++] = Float.floatToIntBits(y);
            data[offset++] = Float.floatToIntBits(angle);
        }
    }

    public final void loadState(final int[] data, int offset) {
        ObjectArrayList<CollisionObject> bodies = dynamics.getCollisionObjectArray();
        Transform t = new Transform();
        // Set to identity once; the loop overwrites only x, y and the 2×2 rotation, so z and the
        // other entries stay as identity.
        t.setIdentity();
        for (int i = 0, n = bodies.size(); i < n; i++) {
            CollisionObject collisionObject = bodies.getQuick(i);
            float x = Float.intBitsToFloat(data[offset++]);
            float y = Float.intBitsToFloat(data[offset++]);
            float angle = Float.intBitsToFloat(data[offset++]);
            t.origin.x = x;
            t.origin.y = y;
            t.origin.x = x;
            // Rebuilds a rotation about z: an angle of π/2 gives m10 ≈ 1, m00 ≈ 0, m01 ≈ -1 and
            // m11 ≈ 0.
            t.basis.m10 = (float) Math.sin(angle);
            t.basis.m00 = (float) Math.cos(angle);
            t.basis.m01 = -t.basis.m10;
            t.basis.m11 = t.basis.m00;
            collisionObject.setWorldTransform(t);
            // A ball reads its place from its motion state, which a step would update: a loaded
            // state is not stepped when the match is finished.
            RigidBody body = RigidBody.upcast(collisionObject);
            if (body != null && body.getMotionState() != null)
                body.getMotionState().setWorldTransform(t);
        }
    }

}
