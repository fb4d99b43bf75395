/*
 * Exercises the ball physics World in five tests. They cover a ball bouncing between two walls
 * while staying in its plane, listeners and the contact-impulse callback during step, a drag
 * controller, saving and loading body state, and a die settling under gravity along y. JUnit makes
 * a new test instance per test, so each test starts from a fresh World and disposes it afterwards.
 * The die test swaps in a world of its own. addWalls and ball build the shared scene of one
 * compound wall body and balls of radius 0.5.
 */
package org.welvidex.ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.bulletphysics.linearmath.Transform;

import javax.vecmath.Vector3f;

import org.junit.After;
import org.junit.Test;

public class WorldTest {
    /** The games' world: gravity 10 along negative z, balls in the XY plane. */
    private World world = new World();

    @After
    public void dispose() {
        // Disposes whatever world the field holds at the end, including the one the die test puts
        // in its place.
        world.dispose();
    }

    /**
     * As in AirHockeyGame: a plane wall at x = 5, and a createCylinder wall (a cylinder along y, radius 1,
     * its axis 1 above the plane at x = -5) that a ball of radius 0.5 meets at x = -5 + sqrt(1.25).
     */
    private void addWalls() {
        World.TransformHandle walls = World.createCompound();
        // Still the identity when the plane is added; it then becomes the cylinder's translation.
        Matrix4 t = new Matrix4();
        walls.applyTransform(t, World.createPlane(new Vector3(-1, 0, 0), -5));
        walls.applyTransform(t.setToTranslation(-5, 0, 1f), World.createCylinder(new Vector3(1f, 3f, 1f)));
        world.addBody(walls, 0.5f, 1f);
    }

    private BallBody ball(float x, float y) {
        return new BallBody(world, 0, x, y, 1f, 1f, 0.5f, 0.1f, 0.1f);
    }

    @Test
    public void ballMovesInThePlaneAndBouncesOffPlaneAndCylinderWalls() {
        addWalls();
        BallBody ball = ball(0, 0);
        ball.setBodyPosition(new Vector2(8, 0)); // sets the linear velocity
        Transform t = new Transform();
        Vector3f velocity = new Vector3f(), spin = new Vector3f();
        float minX = 0, maxX = 0;
        // 150 steps of 1/60 s make 2.5 s of simulation.
        for (int i = 0; i < 150; i++) {
            world.step(1 / 60f);
            ball.body.getWorldTransform(t);
            ball.body.getLinearVelocity(velocity);
            ball.body.getAngularVelocity(spin);
            // Each step requires z position, z velocity and x and y spin to stay exactly zero,
            // which keeps the motion in the plane.
            assertEquals(0f, t.origin.z, 0f);
            assertEquals(0f, velocity.z, 0f);
            assertEquals(0f, spin.x, 0f);
            assertEquals(0f, spin.y, 0f);
            minX = Math.min(minX, ball.getX());
            maxX = Math.max(maxX, ball.getX());
        }
        // The plane wall at x = 5 less the radius 0.5 gives 4.5.
        assertEquals(4.5f, maxX, 0.15f);
        // -5 + sqrt(1.25) is about -5 + 1.118 = -3.88.
        assertEquals(-3.88f, minX, 0.15f);
        // Restitution 1 on both walls: only the damping (8 * 0.998^150 = 6.2) slows the ball.
        assertEquals(6.2f, ball.getBodyPosition().x, 0.2f);
    }

    @Test
    public void stepRunsListenersAndReportsTheContactImpulse() {
        addWalls();
        BallBody ball = ball(0, 0);
        ball.setBodyPosition(new Vector2(8, 0));
        // One-element arrays so the lambdas can change them.
        final float[] time = { 0 }, impulse = { 0 };
        final int[] reports = { 0 };
        world.listeners.add(dt -> time[0] += dt);
        world.setBall(step -> {
            reports[0]++;
            impulse[0] = Math.max(impulse[0], step);
        });
        // Half a second at speed 8 covers at most 4 units, short of first contact at x = 4.5.
        for (int i = 0; i < 30; i++) world.step(1 / 60f);
        assertEquals(0, reports[0]); // not at the wall yet
        for (int i = 0; i < 30; i++) world.step(1 / 60f);
        // Sixty steps of 1/60 s, summed by the listener, make one second.
        assertEquals(1f, time[0], 1e-4f);
        assertTrue(reports[0] > 0 && reports[0] < 5);
        // (1 + restitution) * mass 1.5 * speed 7.5
        assertEquals(22.5f, impulse[0], 1f);
    }

    @Test
    public void dragControllerPullsTheBallToThePointerKeepingTheGrabOffset() {
        BallBody ball = ball(0, 0);
        DragController drag = new DragController(ball);
        world.listeners.add(drag);
        drag.startDrag(0, 0.2f, 0);
        drag.dragTo(3.2f, 2);
        for (int i = 0; i < 60; i++) world.step(1 / 60f);
        // The pointer ends at (3.2, 2) and the ball at (3, 2), the same 0.2 apart in x as at the
        // grab.
        assertEquals(3f, ball.getX(), 0.05f);
        assertEquals(2f, ball.getY(), 0.05f);
    }

    @Test
    public void saveAndLoadRestoreEachBodysXYAndAngle() {
        addWalls();
        BallBody a = ball(1, 1);
        ball(-1, 2);
        int[] data = new int[world.getStateSize()];
        // Three values for each of three bodies: the wall compound and two balls.
        assertEquals(9, data.length);
        world.saveState(data, 0);
        // Slots 3 to 5 belong to the second body added, ball a: x = 2, y = -1 and an angle of 0.5
        // radians.
        data[3] = Float.floatToIntBits(2);
        data[4] = Float.floatToIntBits(-1);
        data[5] = Float.floatToIntBits(0.5f);
        world.loadState(data, 0);
        int[] saved = new int[9];
        world.saveState(saved, 0);
        for (int i = 0; i < 9; i++)
            assertEquals(Float.intBitsToFloat(data[i]), Float.intBitsToFloat(saved[i]), 0.005f);
        world.step(1 / 60f);
        // A step after loading still finds a at the loaded spot, so the loaded values became the
        // physics state.
        assertEquals(2f, a.getX(), 1e-4f);
        assertEquals(-1f, a.getY(), 1e-4f);
        assertEquals((float) Math.toDegrees(0.5), a.getAngle(), 0.3f); // MathUtils.atan2 is approximate
    }

    @Test
    public void viewCubeFallsOntoTheFloorAndSettlesOnAFace() {
        world.dispose();
        world = new World(new Vector3(0, -10, 0)); // as DiceRoller
        // Floor plane at y = 0 with its normal pointing up.
        world.addBody(World.createPlane(new Vector3(0, 1, 0), 0), 1f, 0);
        ViewCube<String> die = new ViewCube<>("die", new ModelInstance(new Model()), world);
        Matrix4 start = new Matrix4().setToTranslation(1, 3, 2).rotate(1, 2, 3, 30);
        die.setTransform(start);
        world.step(1 / 60f);
        for (int i = 0; i < 15; i++) // all but y (it falls) comes back unchanged from the physics
            if (i != 13) assertEquals(start.val[i], die.getTransform().val[i], 1e-4f);
        // 300 further steps give the die five seconds to land and come to rest.
        for (int i = 0; i < 300; i++) world.step(1 / 60f);
        assertEquals(0.555f, die.getTransform().getTranslation(new Vector3()).y, 0.05f);
        assertTrue(die.getFaceIndex() > 0);
        assertFalse(die.isMoving()); // asleep
    }
}
