/*
 * Wraps a JBullet sphere rigid body as a ball held in the XY plane and mirrors its place and turn
 * into libGDX fields. The constructor builds the shape, body and motion state, adds the body to
 * the world's dynamics and drops the z part of its gravity. After that, the inner MotionListener
 * takes each stepped transform, clamps it to the optional bounds and stores the position and
 * angle. Callers move the body through stop, applyForce, applyImpulse and setY, and read it
 * through the position, the angle and containsPoint.
 */
package org.welvidex.ball;

import com.bulletphysics.collision.shapes.ConvexInternalShape;
import com.bulletphysics.collision.shapes.SphereShape;
import com.bulletphysics.linearmath.MotionState;
import com.bulletphysics.linearmath.Transform;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;

import javax.vecmath.Vector3f;

public final class BallBody implements Disposable, PhysicsBody {
    private final World world;
    public final int index;
    public final float radius, diameter;
    /**
     * Cached so containsPoint can compare squared distances without a square root.
     */
    private final float radiusSquared;
    /**
     * Written by MotionListener after each step with the clamped place, and read back by
     * getWorldTransform.
     */
    public final Vector2 position;
    /**
     * Degrees about z, set only in MotionListener.setWorldTransform.
     */
    private float angle;
    private final float inverseMass;
    protected com.bulletphysics.dynamics.RigidBody body;
    private com.bulletphysics.dynamics.RigidBodyConstructionInfo bodyDef;
    private ConvexInternalShape shape;

    /**
     * Optional clamp area for the position; null turns clamping off, and it is read at each
     * setWorldTransform, so it can change between steps.
     */
    public Rectangle bounds = null;
    private final MotionListener listener = new MotionListener();
    /**
     * Scratch objects reused by several methods; getBodyPosition returns tmpPosition itself, so a
     * caller must copy it before calling again.
     */
    private final Vector3f tmpVector = new Vector3f();
    private final Transform scratchTransform = new Transform();
    private final Vector2 tmpPosition = new Vector2();

    public BallBody(World world, final int index, float x, float y, float diameter, float mass, float density,
            float linearDamping, float angularDamping) {
        this.world = world;
        this.index = index;
        this.position = new Vector2(x, y);

        this.diameter = diameter;
        this.radius = diameter * 0.5f;
        this.radiusSquared = radius * radius;
        // The simulated mass is 1.5 times the argument: mass 2 gives 3, and the inertia and
        // inverse mass below follow from 3.
        float bodyMass = mass * 1.5f;

        shape = new SphereShape(radius);
        // Writes the sphere's local inertia into tmpVector, which both the construction info and
        // the inverse inertia below read.
        shape.calculateLocalInertia(bodyMass, tmpVector);

        bodyDef = new com.bulletphysics.dynamics.RigidBodyConstructionInfo(bodyMass, listener, shape, tmpVector);
        // The density argument is used as contact friction, and restitution is fixed at 1.
        bodyDef.friction = density;
        bodyDef.restitution = 1f;
        bodyDef.linearDamping = linearDamping;
        bodyDef.angularDamping = angularDamping;

        body = new com.bulletphysics.dynamics.RigidBody(bodyDef);
        // Keeps the body in the XY plane, turning about z only: no inverse inertia about x and y,
        // no gravity along z (set once added), no force along z in applyImpulse, and World lays
        // the normals of its contacts into the plane (the user pointer marks it as a ball).
        body.setInvInertiaDiagLocal(new Vector3f(0, 0, 1f / tmpVector.z));
        body.updateInertiaTensor();
        body.setUserPointer(this);
        body.setMotionState(listener);
        world.dynamics.addRigidBody(body);
        world.dynamics.getGravity(tmpVector).z = 0;
        body.setGravity(tmpVector);
        // Cached for applyForce. If the inverse mass is zero, this is infinity.
        this.inverseMass = 1f / body.getInvMass();

    }

    public final float getRadius() {
        return radius;
    }

    public final float getDiameter() {
        return diameter;
    }

    private Object userData;

    @SuppressWarnings("unchecked")
    public final <K> K getUserData() {
        // Unchecked cast; a mismatched K fails with ClassCastException where the caller assigns
        // the result, not here.
        return (K) userData;
    }

    public final void setUserData(Object userData) {
        this.userData = userData;
    }

    /**
     * True only strictly inside the circle: a point exactly one radius away, such as (x + radius,
     * y), returns false.
     */
    public final boolean containsPoint(float x, float y) {
        float dx = position.x - x;
        float dy = position.y - y;
        return (dx * dx + dy * dy) < radiusSquared;
    }

    public final Vector2 getPosition() {
        return position;
    }

    @Override
    public final float getX() {
        return position.x;
    }

    @Override
    public final float getY() {
        return position.y;
    }

    public final float getAngle() {
        return angle;
    }

    /**
     * Keeps the position in sync with the body, clamping it to the bounds and
     * pushing the clamped transform back into the body.
     */
    final class MotionListener extends MotionState {
        @Override
        public final Transform getWorldTransform(Transform out) {
            // Reports the stored position at z = 0 with no rotation, so the engine starts from an
            // unrotated transform.
            out.basis.setIdentity();
            out.origin.x = position.x;
            out.origin.y = position.y;
            out.origin.z = 0;
            return out;
        }

        @Override
        public final void setWorldTransform(Transform in) {
            float x = in.origin.x, y = in.origin.y;
            if (bounds != null) {
                x = MathUtils.clamp(x, bounds.x, bounds.x + bounds.width);
                y = MathUtils.clamp(y, bounds.y, bounds.y + bounds.height);
            }
            position.set(x, y);
            // atan2(m10, m00) is the turn about z in radians, and 57.295776 converts it to
            // degrees; m10 = 1 and m00 = 0 give 90.
            angle = MathUtils.atan2(in.basis.m10, in.basis.m00) * 57.295776f;
            // Writes back only when clamping moved the point or z drifted from 0, so an in-bounds
            // step leaves the body's transform as the engine set it.
            if (x != in.origin.x || y != in.origin.y || 0 != in.origin.z) {
                in.origin.x = x;
                in.origin.y = y;
                in.origin.z = 0;
                body.setWorldTransform(in);
            }
        }
    }

    /**
     * Returns the x and y of the body's linear velocity in the shared tmpPosition, which the next
     * call overwrites.
     */
    public final Vector2 getBodyPosition() {
        body.getLinearVelocity(tmpVector);
        tmpPosition.x = tmpVector.x;
        tmpPosition.y = tmpVector.y;
        return tmpPosition;
    }

    /**
     * Sets the body's linear velocity from the vector's x and y, with z forced to 0.
     */
    public final void setBodyPosition(Vector2 position) {
        tmpVector.x = position.x;
        tmpVector.y = position.y;
        tmpVector.z = 0;
        body.setLinearVelocity(tmpVector);
    }

    /**
     * Puts the ball at x 0 and the given y with no rotation and with all motion cleared first.
     */
    public final void setY(float y) {
        stop(); // Stop all movement
        scratchTransform.setIdentity();
        scratchTransform.origin.x = 0;
        scratchTransform.origin.y = y;
        scratchTransform.origin.z = 0;
        position.set(0, y);// Update state
        body.setCenterOfMassTransform(scratchTransform); // the interpolated transform too, or a short step brings back the old one
    }

    @Override
    public final void stop() {
        body.clearForces();
        body.setLinearVelocity(new Vector3f());
        body.setAngularVelocity(new Vector3f());
    }

    @Override
    public final void applyForce(final float x, final float y, final float dt) {
        // Multiplies by the cached 1 / inverse mass and divides by dt: with a body mass of 3, x =
        // 1 and dt = 0.5 give a force of about 6.
        tmpVector.x = x * inverseMass / dt;
        tmpVector.y = y * inverseMass / dt;
        tmpVector.z = 0;
        // Wakes the body so that a sleeping ball responds to the force.
        body.activate();
        body.applyCentralForce(tmpVector);
    }

    public final void applyImpulse(final Vector3 point, final Vector3 forceVector) {
        body.activate();

        // The force is point, without its z; the torque is forceVector crossed with that force.
        body.applyForce(new Vector3f(point.x, point.y, 0), new Vector3f(forceVector.x, forceVector.y, forceVector.z));
    }

    @Override
    public final void dispose() {
    }

}
