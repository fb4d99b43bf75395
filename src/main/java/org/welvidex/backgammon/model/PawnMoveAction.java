/*
 * Records pawn moves as pooled MoveRecord entries and hands back a state value derived from each
 * record's position in the list. A later state is turned back into that position with
 * extractBits(state, 0), which finds the record again. onChange then applies the stored position
 * and rotation through PawnStore.
 */
package org.welvidex.backgammon.model;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pool;
import org.welvidex.util2.StringUtils;

public class PawnMoveAction extends BitFieldView {
	private final PawnStore pawns;

	public final Pool<MoveRecord> pool;
	public final Array<MoveRecord> moves;

	static final class MoveRecord {
		public int pawnId;
		public float x, y, rotation;
		public int duration;

		private MoveRecord() {}
	}

	public PawnMoveAction(StateTree tree, PawnStore pawnStore) {
		super(tree, StateTree.bitsFor(36));
		this.pawns = pawnStore;
		this.pool = new Pool<MoveRecord>() {
			@Override
			public final PawnMoveAction.MoveRecord newObject() {
				return new PawnMoveAction.MoveRecord();
			}
		};
		this.moves = new Array<>();
	}

	/**
	 * The pawn is sent to position 0,0 with duration 0, and only the rotation is taken from the
	 * caller.
	 */
	public final int addMove(PawnStore.Pawn pawn, float rotation) {
		return addMove(pawn, 0, 0, rotation, 0);
	}

	public final int addMove(PawnStore.Pawn pawn, float x, float y, float rotation, int duration) {
		// The record's position in moves, read before the add, is what the returned state encodes
		// and what the getters decode.
		final int idx = moves.size;
		MoveRecord moveRecord = pool.obtain();
		// The pawn is stored by its index in PawnStore.pawns, and libGDX's indexOf gives -1 for a
		// pawn that is not registered.
		moveRecord.pawnId = this.pawns.indexOfPawn(pawn);
		moveRecord.x = x;
		moveRecord.y = y;
		moveRecord.rotation = rotation;
		moveRecord.duration = duration;
		this.moves.add(moveRecord);
		return super.getAt(idx);
	}

	public final int getMoveDuration(int state) {
		return this.moves.get(super.extractBits(state, 0)).duration;
	}

	public final PawnStore.Pawn getMovePawn(int state) {
		return this.pawns.getPawn(this.moves.get(super.extractBits(state, 0)).pawnId);
	}

	@Override
	public void onChange(int state) {
		MoveRecord record = this.moves.get(super.extractBits(state, 0));
		// updatePawn skips the call when nothing differs; otherwise it fires PawnStore listeners
		// with the old values.
		this.pawns.updatePawn(this.pawns.getPawn(record.pawnId), record.x, record.y, record.rotation);
	}

	@Override
	public final String describe(int state) {
		MoveRecord record = this.moves.get(super.extractBits(state, 0));
		return StringUtils.format("Move on table Pawn #%04x to %r, %r with rotation %r [%08x]", record.pawnId, record.x, record.y, record.rotation, state);
	}

}
