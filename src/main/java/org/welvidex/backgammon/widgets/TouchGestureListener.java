/*
 * Turns scene2d touch events into gesture callbacks. handle() records the listener actor and the
 * last event, then feeds stage coordinates to a GestureHandler. Its callbacks convert positions
 * and deltas into that actor's local space and call the overridable onPan, onFling and
 * onMultiTouch hooks. tmpPoint and origin are static, so every instance shares them.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.InputEvent;

/**
 * Feeds scene2d input events into a gesture detector. It reports flings, pans and two-finger zooms
 * in the local coordinates of the actor that handled the event. Subclasses override the empty
 * hooks.
 */
public class TouchGestureListener implements EventListener {
    final GestureHandler gestureDetector;
	/**
	 * lastEvent is what the hooks receive. It is updated on touchUp and touchDragged but not on
	 * touchDown.
	 */
	InputEvent lastEvent;
	/**
	 * Set on touch events before the detector runs, since the callbacks convert into its local
	 * space. It is null until the first touchDown or touchUp.
	 */
	Actor targetActor;
	Actor touchedActor;
	static final Vector2 tmpPoint = new Vector2(), origin = new Vector2();

	public TouchGestureListener() {
		gestureDetector = new GestureHandler(new GestureHandler.GestureCallbacks() {
			private final Vector2 before0 = new Vector2(), before1 = new Vector2(), after0 = new Vector2(), after1 = new Vector2();

			@Override
			public boolean onTap(float x, float y) {
				targetActor.stageToLocalCoordinates(tmpPoint.set(x, y));
				return true;
			}

			@Override
			public boolean onPan(float x, float y, float deltaX, float deltaY) {
				// Start
				onPanStart(tmpPoint.set(deltaX, deltaY));
				// The deltas now hold the local-space vector. tmpPoint is then reused for the
				// position, which the hook does not receive.
				deltaX = tmpPoint.x;
				deltaY = tmpPoint.y;

				// End
				targetActor.stageToLocalCoordinates(tmpPoint.set(x, y));
				TouchGestureListener.this.onPan(lastEvent, deltaX, deltaY);
				return true;
			}

			@Override
			public boolean onHold(float x, float y) {
				targetActor.stageToLocalCoordinates(tmpPoint.set(x, y));
				return true;
			}

			@Override
			public boolean onFling(float velocityX, float velocityY) {
				onPanStart(tmpPoint.set(velocityX, velocityY));
				TouchGestureListener.this.onFling(lastEvent, tmpPoint.x, tmpPoint.y);
				return false;
			}

			@Override
			public boolean onZoom(Vector2 fp0Before, Vector2 fp1Before, Vector2 fp0After, Vector2 fp1After) {
				targetActor.stageToLocalCoordinates(before0.set(fp0Before));
				targetActor.stageToLocalCoordinates(before1.set(fp1Before));
				targetActor.stageToLocalCoordinates(after0.set(fp0After));
				targetActor.stageToLocalCoordinates(after1.set(fp1After));

				onMultiTouch(lastEvent, before0, before1, after0, after1);

				return true;
			}

			// Converts a stage vector, not a point: both it and the stage origin go to local space
			// and are subtracted, so the actor's position cancels out. Example: an unrotated,
			// unscaled actor at (100,50) maps (5,3) to (-95,-47) and the origin to (-100,-50),
			// which leaves (5,3).
			private void onPanStart(Vector2 up) {
				targetActor.stageToLocalCoordinates(up);
				targetActor.stageToLocalCoordinates(origin.set(0 ,0 ));

				// Convert to coordinates relative to the drawing origin
				up.sub(origin);
			}

			@Override
			public boolean consumeFling() {
				return true;
			}
		});
	}

	public void onFling(InputEvent event, float velocityX, float velocityY) {}
	public void onPan(InputEvent event, float distX, float distY) {}
	public void onMultiTouch(InputEvent event, Vector2 fp0Before, Vector2 fp1Before, Vector2 fp0After, Vector2 fp1After) {}

	@Override
	public boolean handle(Event iev) {
		// Events that are not input events are left for other listeners.
		if (!(iev instanceof InputEvent)) return false;
		InputEvent event = (InputEvent)iev;

		switch (event.getType()) {
			case touchDown:
				targetActor = event.getListenerActor();
				touchedActor = event.getTarget();
				// touchDown returns true, so scene2d keeps sending this listener the matching drag
				// and up events.
				gestureDetector.handleDown(event.getStageX(), event.getStageY(), event.getPointer());
				targetActor.stageToLocalCoordinates(tmpPoint.set(event.getStageX(), event.getStageY()));
				return true;
			case touchUp:
				// Cancelled touches are not handled, and the detector is not told about the
				// release.
				if (event.isTouchFocusCancel()) return false;
				lastEvent = event;
				targetActor = event.getListenerActor();
				gestureDetector.handleUp(event.getStageX(), event.getStageY(), event.getPointer(), event.getButton());
				targetActor.stageToLocalCoordinates(tmpPoint.set(event.getStageX(), event.getStageY()));
				return true;
			case touchDragged:
				lastEvent = event;
				targetActor = event.getListenerActor();
				gestureDetector.handleDrag(event.getStageX(), event.getStageY(), event.getPointer());
				return true;
		}

		return false;
	}
}
