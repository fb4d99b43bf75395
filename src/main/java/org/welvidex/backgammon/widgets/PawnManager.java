/*
 * Keeps pawn actors in step with their slots. Slot-map and pawn events enter through onNodeChanged
 * and onPawnChanged and pass to replaceable delegates, whose defaults call updatePawn. updatePawn
 * asks the layout for the slot's target PawnPosition and applies it to the slot's EffectActor,
 * animated or instantly. A Timeline supplies a per-slot depth value for animations and gets it
 * back when an animated apply reports a change; the default NoOpTimeline always answers 0.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.FloatArray;
import org.welvidex.backgammon.model.PawnStore.Pawn;
import org.welvidex.backgammon.model.PawnStore.PawnListener;
import org.welvidex.backgammon.model.Slot;
import org.welvidex.backgammon.model.SlotMap.SlotListener;
import org.welvidex.backgammon.model.SlotMap.SlotNode;

public final class PawnManager implements SlotListener, PawnListener {
	public interface Timeline {
		void reset();

		float getValue(Slot slot);

		void setValue(Slot slot, float value);
	}

	public static class DefaultTimeline implements Timeline {
		/**
		 * Keys and values are parallel arrays; lookup is a linear identity search, so its cost
		 * grows with the number of tracked slots.
		 */
		protected final Array<Slot> keys = new Array<Slot>();

		protected final FloatArray values = new FloatArray();

		/**
		 * Returned for slots that were never set; reset puts it back to 0.
		 */
		protected float defaultValue;

		@Override
		public final void reset() {
			keys.clear();
			values.clear();
			defaultValue = 0;
		}

		@Override
		public void setValue(final Slot slot, final float v) {
			int i = keys.indexOf(slot, true);
			if (i == -1) {
				keys.add(slot);
				values.add(v);
			} else
				values.set(i, v);
		}

		@Override
		public final float getValue(final Slot slot) {
			int i = keys.indexOf(slot, true);
			if (i == -1) {
				return defaultValue;
			}
			return values.get(i);
		}
	}

	/**
	 * Each first write for a new slot raises the default by the threshold, so after three new
	 * slots an unknown slot reads about 0.15.
	 */
	public static final class ChangeTrackingTimeline extends DefaultTimeline {
		private float threshold = 0.01f;

		public ChangeTrackingTimeline() {
			threshold = 0.05f;
		}

		@Override
		public final void setValue(final Slot slot, final float v) {
			int i = keys.indexOf(slot, true);
			if (i == -1) {
				keys.add(slot);
				values.add(v);
				defaultValue += threshold;
			} else
				values.set(i, v);
		}
	}

	public static final class NoOpTimeline implements Timeline {

		@Override
		public final void setValue(final Slot slot, final float v) {
		}

		@Override
		public final float getValue(final Slot slot) {
			return 0;
		}

		@Override
		public final void reset() {
		}
	}

	/**
	 * Default move delegate: any node change animates that node's pawn with depth animation on,
	 * ignoring the keys and the data.
	 */
	public static final class PawnMoveForwarder implements SlotListener {
		private final PawnManager manager;

		public PawnMoveForwarder(final PawnManager manager) {
			this.manager = manager;
		}

		@Override
		public final void onNodeChanged(final SlotNode node, final int oldKey, final int newKey, final Object data) {
			manager.updatePawn(node, true, true);
		}
	}

	public static final class PawnActionForwarder implements PawnListener {
		private final PawnManager manager;

		public PawnActionForwarder(final PawnManager manager) {
			this.manager = manager;
		}

		@Override
		public final void onPawnChanged(final Pawn pawn, final float dx, final float dy, final float dz, final Object data) {
			// Only pawns that are also slots can be laid out; other pawns are ignored.
			if (pawn instanceof Slot) {
				manager.updatePawn((Slot) pawn, true, true);
			}
		}
	}

	private final PawnLayout layout;

	private final PawnPosition tempState;

	final Array<Slot> pawns;

	public Timeline timeline;

	public SlotListener moveListener;

	private PawnListener actionListener;

	public PawnManager(final PawnLayout l) {
		this.layout = l;
		tempState = new PawnPosition();
		pawns = new Array<Slot>();
		timeline = new NoOpTimeline();

		moveListener = new PawnMoveForwarder(this);
		actionListener = new PawnActionForwarder(this);
	}

	/**
	 * Replaces only the move delegate; the pawn-action delegate stays the forwarder.
	 */
	public final void setListener(final SlotListener listener) {
		this.moveListener = listener;
	}

	public final void updateAll(boolean animate, boolean animateDepth) {
		for (int i = 0, n = pawns.size; i < n; i++) {
			updatePawn(pawns.get(i), animate, animateDepth);
		}
	}

	@Override
	public final void onNodeChanged(final SlotNode node, final int oldKey, final int newKey, final Object data) {
		moveListener.onNodeChanged(node, oldKey, newKey, data);
	}

	@Override
	public final void onPawnChanged(final Pawn pawn, final float dx, final float dy, final float dz, final Object data) {
		actionListener.onPawnChanged(pawn, dx, dy, dz, data);
	}

	/**
	 * Returns null when the slot carries no actor; otherwise it returns the shared scratch
	 * position, which the next call overwrites, so callers must copy it to keep it.
	 */
	public final PawnPosition updatePawn(final Slot slot, final boolean animate, final boolean animateDepth) {
		EffectActor actor = slot.getPayloadAs();
		if (actor == null)
			return null;
		layout.applyState(slot, tempState);
		float depthValue = 0;
		// Without animation the depth value stays 0, whatever the timeline holds.
		if (animate && timeline != null)
			depthValue = timeline.getValue(slot);
		applyPawn(actor, tempState, depthValue, animate, animateDepth);
		return tempState;
	}

	private void applyPawn(EffectActor pawn, PawnPosition pos, float depthValue, boolean animate, boolean animateDepth) {
		if (animate) {
			// Animated applies use a fixed 0.5 duration; the timeline only records the depth value
			// when something actually changed.
			if (pos.apply(pawn, 0.5f, animateDepth, depthValue)) {
				if (timeline != null) {
					timeline.setValue(pawn.data, depthValue);
				}
			}
		} else {
			pos.apply(pawn, 0f, false, depthValue);
		}
	}
}
