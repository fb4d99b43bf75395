package org.welvidex.backgammon.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.backends.headless.HeadlessApplication;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DeltaStackTest {

	private static HeadlessApplication app;

	@BeforeClass
	public static void startGdx() {
		app = new HeadlessApplication(new ApplicationAdapter() {});
	}

	@AfterClass
	public static void stopGdx() {
		app.exit();
	}

	// Snapshots in the layout of Match.saveState: time, step flags, players, then module state.
	private static final int[][] STATES = {
			{ 0, 0, 0xFFFFFF01, 7, 7, 7, 7, 7, 7, 7, 7, 7 },
			{ 1500, 1, 0xFFFFFF02, 7, 7, 9, 7, 7, 7, 7, 7, 7 }, // single slots
			{ 1500, 1, 0xFFFFFF02, 7, 7, 9, 7, 7, 7, 7, 7, 7 }, // nothing changed
			{ 3000, 2, 0xFFFFFF01, 7, 1, 2, 3, 4, 5, 6, 7, 1 << 20 }, // runs up to the last slot
			{ -1, 3, 0x00000101, 0, 1, 2, 3, 4, 5, 6, 7, 0x80000000 }, // full 32-bit changes
	};

	private static void assertHolds(DeltaStack stack, int[][] states) {
		assertEquals(states.length, stack.getDepth());
		for (int i = 0; i < states.length; i++)
			assertArrayEquals("state " + i, states[i], stack.decodeInto(null, i));
	}

	@Test
	public void savedUndoHistoryBytesRestoreEveryState() {
		DeltaStack saved = new DeltaStack();
		for (int[] s : STATES)
			saved.push(s);
		assertHolds(saved, STATES);

		DeltaStack restored = new DeltaStack();
		restored.load(saved.toBytes());
		assertHolds(restored, STATES);
		// Play goes on after a restore: the next snapshot appends behind the loaded ones.
		int[] next = STATES[4].clone();
		next[5] = 42;
		restored.push(next);
		assertArrayEquals(next, restored.decodeInto(null, STATES.length));
		assertArrayEquals(STATES[4], restored.decodeInto(null, STATES.length - 1));
	}

	@Test
	public void rollbackDropsNewerStatesAndPopReturnsTheTop() {
		DeltaStack stack = new DeltaStack();
		for (int[] s : STATES)
			stack.push(s);
		// An undo to state 1 followed by a new move replaces states 2..4.
		stack.rollbackTo(2);
		int[] branch = STATES[1].clone();
		branch[11] = 5;
		stack.push(branch);
		assertHolds(stack, new int[][] { STATES[0], STATES[1], branch });

		DeltaStack restored = new DeltaStack();
		restored.load(stack.toBytes());
		assertArrayEquals(branch, restored.pop(null));
		assertArrayEquals(STATES[1], restored.pop(null));
		assertEquals(1, restored.getDepth());
		assertArrayEquals(STATES[0], restored.pop(null));
		assertEquals(0, restored.getDepth());
	}
}
