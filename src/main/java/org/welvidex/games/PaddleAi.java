/*
 * Steers one air hockey mallet on each pickMove call by aiming its drag controller at a target
 * point with a chosen stiffness. The seat fixes the mallet, its controller and side (+1 or -1),
 * and side mirrors every y test and target for either end of the table. Targets come from the
 * puck's position and the side-signed y of the puck's body position vector.
 */
package org.welvidex.games;

import com.badlogic.gdx.math.MathUtils;
import org.welvidex.ball.BallBody;
import org.welvidex.ball.DragController;
import org.welvidex.search.MoveSelector;

/**
 * An automated table air hockey player.
 */
public final class PaddleAi extends MoveSelector {

	private final AirHockeyGame table;
	private final BallBody paddle;
	private final DragController ball;
	private final int side;
	private final float homeY, speedFactor;
	private final boolean bypass;
	/**
	 * 1234 means no offset has been drawn yet; the second branch draws one in [-2, 2] and keeps it
	 * until the first branch resets it to 1234.
	 */
	private float randomOffset = 1234;

	public PaddleAi( final AirHockeyGame table, final int seatId ) {
		super( seatId );
		bypass = false && seatId == 1;
		this.table = table;
		paddle = table.toSide( seatId ) == 0 ? table.mallets[0] : table.mallets[1];
		ball = table.toSide( seatId ) == 0 ? table.malletControllers[0] : table.malletControllers[1];
		side = table.toSide( seatId ) == 0 ? 1 : -1;
		homeY = -side * 4.5f;
		speedFactor = 2;
	}

	@Override
	public final int pickMove( int timeMs ) {
		// Engage control
		if (ball.pointer < 0) {
			ball.startDrag( 100, paddle.position.x, paddle.position.y );
		}

		// Compute heuristics
		final float puckHitForce = side * table.puck.getBodyPosition().y;
		// The default x is the edge opposite the puck, inset by half the mallet diameter.
		float move_x = table.puck.position.x < 0 ? table.halfWidth - table.mallets[0].diameter * .5f : -table.halfWidth + table.mallets[0].diameter * .5f;
		float move_y;
		float dy = table.puck.position.y - paddle.position.y;
		float stiffness = speedFactor * 4;

		if (table.onFinish() < 2100) {
			move_x = table.puck.position.x;
			move_y = table.puck.position.y;
			randomOffset = 1234;
		} else if (table.onFinish() < 4100 && table.puck.position.y * side < 0 && table.puck.getBodyPosition().len2() < 0.1f) {
			if (randomOffset == 1234) randomOffset = MathUtils.random( -2f, 2f );
			move_x = randomOffset;
			move_y = -side * 5.5f;
			stiffness *= 0.1f;
		} else if (puckHitForce > 0.25f) {
			// go home
			stiffness = speedFactor * 2;
			// side * dy > 0 means the puck is further along side than the mallet; only then is the
			// puck's x tracked while retreating.
			if (side * dy > 0) {
				move_x = table.puck.position.x;
			}
			move_y = homeY;
		} else if (puckHitForce < -0.25f) {
			// hit backward
			stiffness = speedFactor * 4;
			if (side * dy > 0) {
				move_x = table.puck.position.x;
				// Since puckHitForce is below -0.25 here, -puckHitForce * .1 widens the gap behind
				// the puck, e.g. by 0.1 when it is -1.
				move_y = table.puck.position.y - side * (table.mallets[0].diameter * .5f + table.puck.diameter * .4f - puckHitForce * .1f);
			} else {
				move_y = table.puck.position.y - side * (table.halfLength - table.mallets[0].diameter * .5f);
			}
		} else {
			// the puck does not have sufficient energy
			if (side * -table.puck.position.y < 0) {
				move_x = table.puck.position.x;
				move_y = homeY;
			} else if (side * dy > 0) {
				stiffness = speedFactor * 8;
				move_x = table.puck.position.x;
				move_y = table.puck.position.y;
			} else {
				move_y = table.puck.position.y - side * (table.halfLength - table.mallets[0].diameter * .5f);
			}
		}

		// Tell it to the paddle
		ball.stiffness = stiffness;
		ball.dragTo( move_x, move_y );

		return -1;
	}

}
