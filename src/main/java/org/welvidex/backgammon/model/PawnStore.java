/*
 * Keeps the board's pawns in a list whose order gives each pawn's id and its place in the saved
 * state. Each pawn is saved as three ints: the raw bit patterns of its x, y and rotation floats.
 * The conversion goes through one small direct buffer that is seen both as floats and as ints.
 * loadState and updatePawn change pawns and pass the old position and rotation to each
 * PawnListener. PawnNode is a slot node that carries the pawn's position and keeps its rotation
 * within 0 to 360.
 */
package org.welvidex.backgammon.model;

import com.badlogic.gdx.utils.Array;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Access to all pawns located in all portions on the board
 */
public class PawnStore implements GameModule {
	/**
	 * The index in this list is the pawn id used by getPawn, and the order also sets the layout
	 * that saveState writes.
	 */
	public final Array<Pawn> pawns = new Array<>();

	/**
	 * floatView and intView read and write the same 12 bytes. A float written through one view can
	 * be read back as its exact bits through the other. Both are scratch space whose contents only
	 * matter within a single call.
	 */
	private final FloatBuffer floatView;
	private final IntBuffer intView;

	public interface Pawn {
		void setPosition(float x, float y);

		float getX();

		float getY();

		void setRotation(float rotation);

		float getRotation();
	}

	public interface PawnListener {
		void onPawnChanged(Pawn pawn, float oldX, float oldY, float oldRotation, Object payload);
	}

	public static final class PawnNode extends SlotMap.SlotNode implements Pawn {
		public float x, y, rotation;

		/**
		 * copy, clone and copy2 all return a new PawnNode that copies the base fields through the
		 * SlotNode copy constructor, plus x, y and rotation.
		 */
		@Override
		public final Slot copy() {
			return duplicate();
		}

		@Override
		public final Object clone() {
			return duplicate();
		}

		@Override
		public final SlotMap.SlotNode copy2() {
			return duplicate();
		}

		public PawnNode(int id) {
			super(id);
		}

		private PawnNode(PawnNode pawnNode) {
			super(pawnNode);
			this.x = pawnNode.x;
			this.y = pawnNode.y;
			this.rotation = pawnNode.rotation;
		}

		private PawnNode duplicate() {return new PawnNode(this);}

		@Override
		public final float getRotation() {
			return this.rotation;
		}

		@Override
		public final void setRotation(float rotation) {
			// Float % keeps the dividend's sign, so -90 becomes -90 here and then 270, while 725
			// becomes 5.
			this.rotation = rotation % 360;
			if(this.rotation < 0) this.rotation += 360;
		}

		@Override
		public final float getX() {
			return this.x;
		}

		@Override
		public final float getY() {
			return this.y;
		}

		@Override
		public final void setPosition(float x, float y) {
			this.x = x;
			this.y = y;
		}

		@Override
		public final String toString() {
			return "TablePawn [id=" + this.index + ", x=" + this.x + ", y=" + this.y + ", rotation=" + this.rotation + "]";
		}
	}


	private boolean listenersEnabled = true;
	private final Array<PawnListener> listeners = new Array<>();

	public PawnStore() {
		// Three floats of 4 bytes each, one slot each for x, y and rotation.
		ByteBuffer bb = ByteBuffer.allocateDirect(3 * Float.BYTES).order(ByteOrder.LITTLE_ENDIAN);
		floatView = bb.asFloatBuffer();
		intView = bb.asIntBuffer();
	}

	/**  Enable or disable events */
	@Override
	public final void setEnabled(boolean enable) {
		listenersEnabled = enable;
	}

	public final Pawn getPawn(int id) {
		return pawns.get(id);
	}

	public final int indexOfPawn(Pawn pawn) {
		return pawns.indexOf(pawn, true);
	}

	@Override
	public final int getStateSize() {
		return pawns.size * 3;
	}

	@Override
	public final void loadState(int[] currentState, int offset) {
		for(int i = 0, cnt = pawns.size; i < cnt; i++) {
			Pawn pawn = pawns.get(i);

			// The old values are read before overwriting so that listeners can be told where the
			// pawn came from.
			final float origX = pawn.getX(), origY = pawn.getY(), origRotation = pawn.getRotation();

			// Ints are written through intView and read back through floatView, so the saved float
			// bits are restored exactly.
			intView.put(0, currentState[offset++]);
			intView.put(1, currentState[offset++]);
			intView.put(2, currentState[offset++]);

			pawn.setPosition(floatView.get(0), floatView.get(1));
			pawn.setRotation(floatView.get(2));

			// Unlike updatePawn, every pawn is reported after a load, even when its values did not
			// change.
			if(listenersEnabled && listeners.size > 0) {
				for(int j = 0, cnt2 = listeners.size; j < cnt2; j++)
					listeners.get(j).onPawnChanged(pawn, origX, origY, origRotation, null);
			}
		}
	}

	@Override
	public final void saveState(int[] currentState, int offset) {
		for(int i = 0, cnt = pawns.size; i < cnt; i++) {
			Pawn pawn = pawns.get(i);

			floatView.put(0, pawn.getX());
			floatView.put(1, pawn.getY());
			floatView.put(2, pawn.getRotation());

			currentState[offset++] = intView.get(0);
			currentState[offset++] = intView.get(1);
			currentState[offset++] = intView.get(2);
		}
	}

	public final void updatePawn(Pawn pawn, float x, float y, float rotation) {
		final float origX = pawn.getX(), origY = pawn.getY(), origRotation = pawn.getRotation();
		// Exact float comparison against the stored, already normalized rotation, so asking for
		// 360 on a pawn at 0 does not return early.
		if(x == origX && y == origY && rotation == origRotation) return; // nothing to do

		pawn.setPosition(x, y);
		pawn.setRotation(rotation);

		if(listenersEnabled && listeners.size > 0) {
			for(int j = 0, cnt2 = listeners.size; j < cnt2; j++)
				listeners.get(j).onPawnChanged(pawn, origX, origY, origRotation, null);
		}
	}

}
