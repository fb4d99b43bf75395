/*
 * Copies a physics body's position and angle onto a scene2d actor, scaling the body coordinates by
 * 64 and adding a fixed offset; applyPosition has to be called again whenever the actor should
 * follow the body.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Align;

import org.welvidex.ball.BallBody;

public class ActorPositioner
{
    private final BallBody boardPosition;
    private float scale = 1f, offsetX = 0, offsetY = 0;
    public Actor actor;

    public ActorPositioner(BallBody boardPosition, Actor target, float offsetX, float offsetY)
    {
        super();
        this.boardPosition = boardPosition;
        this.actor = target;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        // Overrides the field initializer, so every positioner uses this scale.
        this.scale = 64f;
    }

    public final void applyPosition()
    {
        // Align.center puts the actor's center, not its corner, on the computed point.
        actor.setPosition(offsetX + boardPosition.getPosition().x * scale, offsetY + boardPosition.getPosition().y * scale, Align.center);
        actor.setRotation(boardPosition.getAngle());
    }
}
