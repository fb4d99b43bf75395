/*
 * Sizes an actor to fill its parent and picks a board rotation from match state. fitToParent
 * measures the parent, using the viewport's world size when the parent is the stage root. It swaps
 * width and height for quarter-turned actors and centres them. computeRotation turns the single
 * active player, or failing that the single winner, into a multiple of 90 degrees.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Align;
import org.welvidex.backgammon.model.Match;

public final class ActorFitUtils {

    /**
     * Does nothing without a parent, and only repositions when the size actually differs, so
     * repeated calls cost little.
     */
    public static void fitToParent(final Actor actor) {
        Group parent = actor.getParent();
        if (parent == null) {
            return;
        }
        float parentWidth;
        float parentHeight;
        Stage stage = actor.getStage();
        if (stage != null && parent == stage.getRoot()) {
            parentWidth = stage.getViewport().getWorldWidth();
            parentHeight = stage.getViewport().getWorldHeight();
        } else {
            parentWidth = parent.getWidth();
            parentHeight = parent.getHeight();
        }

        float height = parentWidth;
        float width = parentHeight;
        // an unrotated actor takes the parent's size, a quarter-turned one the swapped size
        if (actor.getRotation() != 90f && actor.getRotation() != 270f) {
            float tmp = width;
            width = height;
            height = tmp;
        }
        if (actor.getWidth() != width || actor.getHeight() != height) {
            // Example: with an 800x480 parent, a rotated actor sized 480x800 is placed at (160,
            // -160), so its centre lands at (400, 240), the parent's centre, and turning about its
            // centred origin makes it cover the parent.
            if (actor.getRotation() == 90f || actor.getRotation() == 270f) {
                actor.setPosition(0.5f * parentWidth - 0.5f * parentHeight, 0.5f * parentHeight - 0.5f * parentWidth);
            } else
                actor.setPosition(0f, 0f);
            actor.setSize(width, height);
            actor.setOrigin(Align.center);
        }
    }

    /**
     * Yields 0 unless exactly one bit is set in the active mask (or, with no active player, in the
     * result) and that player is selectable; e.g. mask 0b100 reads player 2, and side 1 gives 90.
     */
    public static float computeRotation(final Match<?> m) {
        float r = 0f;
        int i = Integer.numberOfTrailingZeros(m.getActiveMask());
        if (m.getActiveMask() == 0) {
            if (m.getResult() != 0 && Integer.bitCount(m.getResult()) == 1 && m.getConfig().getPlayer(Integer.numberOfTrailingZeros(m.getResult())).isSelectable()) {
                r = m.getConfig().getSide(Integer.numberOfTrailingZeros(m.getResult())) * 90f;
            }
        } else if (Integer.bitCount(m.getActiveMask()) == 1 && m.getConfig().getPlayer(i).isSelectable()) {
            r = m.getConfig().getSide(i) * 90f;
        }
        return r;
    }

}
