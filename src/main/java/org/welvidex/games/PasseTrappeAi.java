/*
 * Drives one player's pieces on the physics-based Passe Trappe table by simulated dragging,
 * through pickMove calls made as game time advances. It holds at most one selected piece. It picks
 * the own-half piece nearest the back-edge point (0, homeY) and drags it a little toward that
 * point on each call. It releases the piece once it gets close to that point or crosses into the
 * other half. A release near home starts a pause and keeps that piece out of the next pick until
 * the timer runs out; pickMove always returns -1, so the AI acts only through the game's drag
 * controllers.
 */
package org.welvidex.games;

import com.badlogic.gdx.math.Vector2;
import org.welvidex.ball.BallBody;
import org.welvidex.search.MoveSelector;

/**
 * AI player for the Passe Trappe game.
 */

public final class PasseTrappeAi extends MoveSelector
{
    private final Vector2 testTarget = new Vector2();
    //
    private final PasseTrappeGame game;
    private final int side;
    //Last picked
    private int selected, lastPiece;
    private final float homeY, speed, force;
    private float timeLeft, lastTime;

    public PasseTrappeAi(PasseTrappeGame game, int playerSide, float speed, float force)
    {
        super(playerSide);
        this.game = game;
        boolean flipped = game.config.getSide(0) == 2
                || game.config.getSide(0) == 1;

        if (playerSide == 0)
            side = flipped ? PasseTrappeGame.PasseTrappeInfo.SIDE_TOP : PasseTrappeGame.PasseTrappeInfo.SIDE_BOTTOM;
        else
            side = flipped ? PasseTrappeGame.PasseTrappeInfo.SIDE_BOTTOM : PasseTrappeGame.PasseTrappeInfo.SIDE_TOP;

        selected = -1;

        // homeY is the middle of this player's back edge: +halfHeight for the top half and
        // -halfHeight for the bottom half.
        homeY = (side == PasseTrappeGame.PasseTrappeInfo.SIDE_TOP) ? game.halfHeight : -game.halfHeight;
        this.speed = speed;
        this.force = force;

        this.lastTime = game.time;
    }

    @Override
    public int pickMove(int firstIndex)
    {
        float dt = game.time - lastTime;
        lastTime = game.time;

        // After a shot, timeLeft is set to speed + 1, so the AI idles for about one time unit. The
        // shot piece stays excluded until timeLeft drops below zero, which is speed + 1 units
        // after the shot.
        timeLeft -= dt;
        if (timeLeft > speed)
            return -1;

        if (timeLeft < 0)
            lastPiece = -1;

        if (selected >= 0)
        {
            BallBody b = game.pieces[selected];
            int sd = (b.position.y < 0) ? PasseTrappeGame.PasseTrappeInfo.SIDE_BOTTOM : PasseTrappeGame.PasseTrappeInfo.SIDE_TOP;

            // The piece is released as soon as its centre crosses y = 0 into the other half.
            if (side != sd)
            {
                //Deselect, reached other side of board
                game.boundedPieces[selected].pointer = -1;
                selected = -1;
            }
            else if (Vector2.len2(b.position.x, b.position.y - homeY) < 1f)
            {
                //Deselect, reached end of the teamboard
                lastPiece = selected;
                game.boundedPieces[selected].pointer = -1;
                selected = -1;
                timeLeft = speed + 1;
            }
            else
            {
                //Touch at target
                testTarget.set(0, homeY);
                testTarget.sub(b.position);
                float len = testTarget.len();
                // The step first becomes dt * force long and then grows with the distance to home.
                // With len 10, dt 0.016 and force 5 it is 0.08 * (20 / 10) = 0.16.
                testTarget.scl(dt * force / len);

                //Scale with the distance to home
                testTarget.scl((len + 10) / 10);
                //
                testTarget.add(b.position);
                //
                game.boundedPieces[selected].dragTo(testTarget.x, testTarget.y);
            }
        }
        else if (selected == -1)
        {
            //Select the own piece closest to home
            int minLvl = -1;
            float dbest = Float.MAX_VALUE;
            for (int si = 0; si < game.pieceCount; ++si)
            {
                if (si == lastPiece)
                    continue;

                //Only consider own-team pieces
                int sd = (game.pieces[si].position.y < 0) ? PasseTrappeGame.PasseTrappeInfo.SIDE_BOTTOM : PasseTrappeGame.PasseTrappeInfo.SIDE_TOP;
                if (side != sd)
                    continue;

                float dhome = game.pieces[si].position.x * game.pieces[si].position.x +
                        (game.pieces[si].position.y - homeY) * (game.pieces[si].position.y - homeY);
                // Because of <=, a later piece at the same distance wins the tie.
                if (dhome <= dbest)
                {
                    minLvl = si;
                    dbest = dhome;
                }
            }
            if (minLvl != -1)
            {
                //Select piece and drag it
                selected = minLvl;
                game.boundedPieces[selected].startDrag(100, game.pieces[selected].position.x, game.pieces[selected].position.y);
            }
            return -1;
        }
        return -1;
    }
}
