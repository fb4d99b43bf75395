/*
 * Moves an actor so its stage position lies on the screen-pixel grid, truncating toward zero in
 * world units per screen pixel; with 2 units per pixel, x 7.5 becomes 6. It does nothing when
 * there is no actor or stage, or when a pixel is under 0.1 units.
 */
package org.welvidex.dpifont;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;

public final class PixelSnapper {
	private static final Vector2 tmpVector = new Vector2();

	public static void snapActorToPixels (Actor actor) {
		if (actor == null) return;
		Stage stage = actor.getStage();
		if (stage == null) return;

		float unit = stage.getViewport().getWorldHeight() / stage.getViewport().getScreenHeight();

		if (unit < 0.1f) return;

		tmpVector.set(actor.getX(), actor.getY());
		actor.getParent().localToStageCoordinates(tmpVector);
		tmpVector.x = unit * (int) (tmpVector.x / unit);
		tmpVector.y = unit * (int) (tmpVector.y / unit);
		actor.getParent().stageToLocalCoordinates(tmpVector);
		actor.setPosition(tmpVector.x, tmpVector.y);
	}
}
