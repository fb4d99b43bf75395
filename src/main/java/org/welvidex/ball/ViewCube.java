/*
 * Drives a camera model's transform from a JBullet box body and can swap between a dynamic and a
 * static body of the same box shape. Only the active body is in the world and carries the
 * ViewListener motion state, which copies stepped transforms into camera.transform and reads them
 * back. setBoxActive swaps the bodies and seeds the new one from the camera's current transform.
 * The other methods read or set velocities, apply forces and torques, and set the orientation of
 * the active body. toPhysicsTransform fills one static Transform, so its result must be used
 * before the next call.
 */
package org.welvidex.ball;

import com.bulletphysics.collision.shapes.BoxShape;
import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.RigidBodyConstructionInfo;
import com.bulletphysics.linearmath.MotionState;
import com.bulletphysics.linearmath.Transform;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Pool;

import javax.vecmath.Vector3f;

/**
 * Physics for the ViewCube.
 *
 * @param <T> the type of the target
 */
public final class ViewCube<T> implements Disposable {
    /**
     * Six axis unit vectors; getFaceIndex and alignToFace index them from 1 to 6.
     */
    private static final Vector3[] FACE_NORMALS = { new Vector3(0, -1, 0), new Vector3(-1, 0, 0), Vector3.Z,
            new Vector3(0, 0, -1), Vector3.X, Vector3.Y };
    /**
     * One instance for the whole class, overwritten by every toPhysicsTransform call from any
     * ViewCube.
     */
    private static final Transform scratchTransform = new Transform();

    private final Vector3 scratchVector = new Vector3();
    private final Vector3f physicsVector = new Vector3f();
    private final ModelInstance camera;
    private final World world;

    private final ViewListener listener;
    private final RigidBodyConstructionInfo sphereDef, boxDef;
    private final RigidBody sphereBody, boxBody;

    private RigidBody activeBody;

    public final T target; // ViewCube target

    public ViewCube(T target, ModelInstance camera, World world) {
        super();
        this.camera = camera;
        this.target = target;
        this.world = world;

        // Half extents of 0.555 give a cube 1.11 on each side; both bodies share this shape.
        final BoxShape shape = new BoxShape(new Vector3f(0.555f, 0.555f, 0.555f));
        shape.calculateLocalInertia(2.006389f, physicsVector);

        // Dynamic body with mass 2.006389; the inertia computed above is in physicsVector.
        sphereDef = new RigidBodyConstructionInfo(2.006389f, null, shape, physicsVector);

        sphereDef.friction = 1.01f * 1f;
        // Zero mass makes this body static in Bullet.
        boxDef = new RigidBodyConstructionInfo(0, null, shape);
        boxDef.friction = 1.01f * 1f;

        sphereBody = new RigidBody(sphereDef);
        boxBody = new RigidBody(boxDef);
        listener = new ViewListener();

        activeBody = sphereBody;
        world.dynamics.addRigidBody(activeBody);
        activeBody.setMotionState(listener);
    }

    @Override
    public final void dispose() {
        world.dynamics.removeRigidBody(activeBody);
    }

    public final boolean isBoxActive() {
        return activeBody == boxBody;
    }

    public final void setBoxActive(boolean active) {
        // Does nothing if the requested body is already active.
        if (active == isBoxActive()) return;
        world.dynamics.removeRigidBody(activeBody);

        if (active) {
            // Detaches the listener from the outgoing body so that only one body writes into
            // camera.transform.
            sphereBody.setMotionState((MotionState) null);
            // Seeds the incoming body from the camera, so the swap keeps the current pose.
            boxBody.setWorldTransform(toPhysicsTransform(camera.transform));
            boxBody.setMotionState(listener);
            activeBody = boxBody;
        } else {
            boxBody.setMotionState((MotionState) null);
            sphereBody.setWorldTransform(toPhysicsTransform(camera.transform));
            sphereBody.setMotionState(listener);
            activeBody = sphereBody;
            // Returning to the dynamic body resets its forces and velocities, so it starts at
            // rest.
            activeBody.clearForces();
            activeBody.setLinearVelocity(new Vector3f());
            activeBody.setAngularVelocity(new Vector3f());
        }

        world.dynamics.addRigidBody(activeBody);
    }

    public final void getRenderables(Array<Renderable> renderables, Pool<Renderable> pool) {
        camera.getRenderables(renderables, pool);
    }

    /**
     * Returns the 1-based face pointing up or down, or -1 when no face is
     * aligned with the Y axis.
     */
    public final int getFaceIndex() {
        // Tests only the first three normals, whose opposites cover the other three; 0.995 allows
        // about 5.7 degrees off vertical. When the first normal, (0, -1, 0), turns to point up,
        // the result is 6, and when it points down, 1.
        for (int i = 0; i < 3; i++) {
            scratchVector.set(FACE_NORMALS[i]);
            scratchVector.rot(camera.transform);
            if (scratchVector.y > 0.995f) return 2 * 3 - (i == 2 ? i + 1 : i);
            else if (-scratchVector.y > 0.995f) return i == 2 ? i + 2 : i + 1;
        }
        return -1;
    }

    /**
     * faceIdx must be 1 to 6, or the array access throws. Face 1 gives dot 1 and angle 0; face 6
     * gives dot -1 and 180 degrees about x. Face 2 flips the reference to (0, 1, 0), and crossing
     * it with (-1, 0, 0) gives the axis (0, 0, 1) at 90 degrees.
     */
    public final void alignToFace(int faceIdx) {
        Vector3 normal = FACE_NORMALS[faceIdx - 1];
        float angle = 0f;
        Vector3 cross = new Vector3(0, -1, 0);

        final float dotProduct = normal.dot(cross);
        if (Math.abs(dotProduct) > 0.99f) {
            cross.set(1, 0, 0);
            angle = dotProduct > 0f ? 0f : 180f;
        } else {
            if (normal.x != 0) cross.scl(-1);
            cross.crs(normal);
            angle = 90f;
        }

        // Keeps the translation but drops the rotation, so the new rotation is applied from
        // identity rather than added to the old one.
        camera.transform.getTranslation(scratchVector);
        camera.transform.setToTranslation(scratchVector);
        camera.transform.rotate(cross, angle);
        // Pushes the aligned pose into the active body so that the next step starts from it.
        activeBody.setWorldTransform(toPhysicsTransform(camera.transform));
    }

    /**
     * Returns the linear velocity of the active body in the shared scratchVector.
     */
    public final Vector3 getPosition() {
        activeBody.getLinearVelocity(physicsVector);
        scratchVector.set(physicsVector.x, physicsVector.y, physicsVector.z);
        return scratchVector;
    }

    /**
     * Sets the linear velocity and wakes the body so the value takes effect on the next step.
     */
    public final void setPosition(Vector3 position) {
        activeBody.clearForces();
        activeBody.setLinearVelocity(new Vector3f(position.x, position.y, position.z));
        activeBody.activate();
    }

    /**
     * Returns the angular velocity in the same shared scratchVector that getPosition uses.
     */
    public final Vector3 getVelocity() {
        activeBody.getAngularVelocity(physicsVector);
        scratchVector.set(physicsVector.x, physicsVector.y, physicsVector.z);
        return scratchVector;
    }

    public final void setVelocity(Vector3 velocity) {
        activeBody.clearForces();
        activeBody.setAngularVelocity(new Vector3f(velocity.x, velocity.y, velocity.z));
        activeBody.activate();
    }

    public final Matrix4 getTransform() {
        return camera.transform;
    }

    public final void setTransform(Matrix4 transform) {
        camera.transform.set(transform);
        // toPhysicsTransform is called again for each use because it refills the shared scratch
        // transform.
        activeBody.setWorldTransform(toPhysicsTransform(transform));
        listener.setWorldTransform(toPhysicsTransform(transform));
    }

    public final void applyForce(Vector3 force) {
        // Scales the caller's vector in place by 1 / inverse mass: for mass 2.006389, (1, 0, 0)
        // becomes about (2.006, 0, 0).
        force.scl(1f / activeBody.getInvMass());
        activeBody.applyCentralForce(new Vector3f(force.x, force.y, force.z));
    }

    public final void applyTorque(Vector3 torque) {
        activeBody.applyTorque(new Vector3f(torque.x, torque.y, torque.z));
    }

    public final void applyTorqueImpulse(Vector3 torque) {
        activeBody.applyTorqueImpulse(new Vector3f(torque.x, torque.y, torque.z));
    }

    public final boolean isMoving() {
        // True while Bullet has not put the body to sleep.
        return activeBody.isActive();
    }

    /**
     * Copies the rotation and translation of the matrix into a shared
     * transform instance.
     */
    public static Transform toPhysicsTransform(Matrix4 from) {
        // Matrix4.val is column-major, so row r, column c sits at val[c * 4 + r]; m12, for
        // example, is val[9].
        scratchTransform.basis.m00 = from.val[0];
        scratchTransform.basis.m01 = from.val[4];
        scratchTransform.basis.m02 = from.val[8];
        scratchTransform.basis.m10 = from.val[1];
        scratchTransform.basis.m11 = from.val[5];
        scratchTransform.basis.m12 = from.val[9];
        scratchTransform.basis.m20 = from.val[2];
        scratchTransform.basis.m21 = from.val[6];
        scratchTransform.basis.m22 = from.val[10];
        // The translation sits in val[12] to val[14].
        scratchTransform.origin.x = from.val[12];
        scratchTransform.origin.y = from.val[13];
        scratchTransform.origin.z = from.val[14];
        return scratchTransform;
    }

    final class ViewListener extends MotionState {

        @Override
        public Transform getWorldTransform(Transform out) {
            out.set(toPhysicsTransform(camera.transform));
            return out;
        }

        @Override
        public void setWorldTransform(Transform in) {
            // Inverse of toPhysicsTransform; val[3], val[7], val[11] and val[15] are left
            // unchanged.
            camera.transform.val[0] = in.basis.m00;
            camera.transform.val[4] = in.basis.m01;
            camera.transform.val[8] = in.basis.m02;
            camera.transform.val[1] = in.basis.m10;
            camera.transform.val[5] = in.basis.m11;
            camera.transform.val[9] = in.basis.m12;
            camera.transform.val[2] = in.basis.m20;
            camera.transform.val[6] = in.basis.m21;
            camera.transform.val[10] = in.basis.m22;

            camera.transform.val[12] = in.origin.x;
            camera.transform.val[13] = in.origin.y;
            camera.transform.val[14] = in.origin.z;
        }

    }
}
