package org.welvidex.ball;

import com.a.a.d.g;
import com.a.a.d.p;
import com.a.c.h;
import com.a.c.k;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;

public final class BallBody implements Disposable, PhysicsBody {
    private final World world;
    public final int index;
    public final float radius, diameter;
    private final float radiusSquared;
    public final Vector2 position;
    private float angle;
    private final float inverseMass;
    protected com.a.b.c body;
    private com.a.b.d bodyDef;
    private g shape;

    public Rectangle bounds = null;
    private final MotionListener listener = new MotionListener();
    private final Vector3 tmpVector = new Vector3();
    private final k scratchTransform = new k();
    private final Vector2 tmpPosition = new Vector2();

    public BallBody(World world, final int index, float x, float y, float diameter, float mass, float density,
            float linearDamping, float angularDamping) {
        this.world = world;
        this.index = index;
        this.position = new Vector2(x, y);

        this.diameter = diameter;
        this.radius = diameter * 0.5f;
        this.radiusSquared = radius * radius;
        // The body mass is 1.5 times the given mass, so a mass of 2 becomes 3.
        float bodyMass = mass * 1.5f;

        shape = new p(radius);
        shape.a(bodyMass, tmpVector);

        bodyDef = new com.a.b.d(bodyMass, listener, shape, tmpVector);
        bodyDef.h = density;
        bodyDef.i = 1f;
        bodyDef.f = linearDamping;
        bodyDef.g = angularDamping;

        body = new com.a.b.c(bodyDef);
        // applyImpulse uses body.y and body.x as per-axis factors. With (1,1,0) and (0,0,1), a
        // point's z is ignored and only the z part of the torque is kept.
        body.y.set(new Vector3(1, 1, 0));
        body.x.set(new Vector3(0, 0, 1));
        body.r();
        body.a(listener);
        world.dynamics.b(body);
        // Cached for applyForce. If body.w is zero, this is infinity.
        this.inverseMass = 1f / body.w;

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
        return (K) userData;
    }

    public final void setUserData(Object userData) {
        this.userData = userData;
    }

    public final boolean containsPoint(float x, float y) {
        float dx = position.x - x;
        float dy = position.y - y;
        // The test is strict, so a point exactly on the circle is outside. With radius 1, a point
        // at distance 1 returns false.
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
    final class MotionListener implements h {
        @Override
        public final k a(k out) {
            out.b.x = position.x;
            out.b.y = position.y;
            out.b.z = 0;
            return out;
        }

        @Override
        public final void b(k in) {
            // The clamp range is inclusive, from bounds.x to bounds.x + width. A null bounds
            // disables clamping.
            float x = in.b.x, y = in.b.y;
            if (bounds != null) {
                x = MathUtils.clamp(x, bounds.x, bounds.x + bounds.width);
                y = MathUtils.clamp(y, bounds.y, bounds.y + bounds.height);
            }
            position.set(x, y);
            // Converts radians to degrees (180/π), using the first two rotation entries.
            angle = MathUtils.atan2(in.a.val[1], in.a.val[0]) * 57.295776f;
            // The transform is pushed back into the body only when clamping or flattening z
            // changed it.
            if (x != in.b.x || y != in.b.y || 0 != in.b.z) {
                in.b.x = x;
                in.b.y = y;
                in.b.z = 0;
                body.b(in);
            }
        }
    }

    /**
     * Returns a shared vector that the next call overwrites.
     */
    public final Vector2 getBodyPosition() {
        body.i(tmpVector);
        tmpPosition.x = tmpVector.x;
        tmpPosition.y = tmpVector.y;
        return tmpPosition;
    }

    public final void setBodyPosition(Vector2 position) {
        tmpVector.x = position.x;
        tmpVector.y = position.y;
        tmpVector.z = 0;
        body.k(tmpVector);
    }

    /**
     * Stops the ball and places it at x = 0, not at its current x. The cached position is updated
     * as well as the body.
     */
    public final void setY(float y) {
        stop(); // Stop all movement
        scratchTransform.a();
        scratchTransform.b.x = 0;
        scratchTransform.b.y = y;
        scratchTransform.b.z = 0;
        position.set(0, y);// Update state
        body.b(scratchTransform);
    }

    @Override
    public final void stop() {
        body.u();
        body.k(Vector3.Zero);
        body.l(Vector3.Zero);
    }

    @Override
    public final void applyForce(final float x, final float y, final float dt) {
        // Example: x = 10, inverseMass 0.5 and dt 0.1 give 50. A dt of zero gives infinity.
        tmpVector.x = x * inverseMass / dt;
        tmpVector.y = y * inverseMass / dt;
        tmpVector.z = 0;
        body.h();
        body.d(tmpVector);
    }

    public final void applyImpulse(final Vector3 point, final Vector3 forceVector) {
        body.h();

        com.a.b.c body = this.body;
        com.a.d.e v = com.a.d.e.e();
        body.d(point);
        final Vector3 torque = v.a(), force = v.a();
        // Torque is forceVector crossed with the point scaled by body.y, then scaled
        // component-wise by body.x and added to body.B.
        force.set(point.x * body.y.x, point.y * body.y.y, point.z * body.y.z);
        torque.set(forceVector).crs(force);
        torque.x *= body.x.x;
        torque.y *= body.x.y;
        torque.z *= body.x.z;
        body.B.add(torque);
        v.f();
    }

    @Override
    public final void dispose() {
    }

}
