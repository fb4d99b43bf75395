package org.welvidex.search.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;

import org.junit.BeforeClass;
import org.junit.Test;

/** The table Searcher.allocateTable gives the generic searcher. */
public class BucketTranspositionTableTest {

    @BeforeClass
    public static void startGdx() {
        if (Gdx.app == null) new HeadlessApplication(new ApplicationAdapter() {});
    }

    /** Position n, always in slot 5 (the low 17 bits pick the slot, the others tell positions apart). */
    static long key(int n) {
        return ((long) n << 17) | 5;
    }

    /** A move list holding the given moves; probe only asks whether it holds the stored move. */
    static MoveIterator movesOf(int... moves) {
        return new MoveIterator() {
            @Override public MoveIterator next() { return null; }
            @Override public boolean contains(int move) {
                for (int m : moves) if (m == move) return true;
                return false;
            }
            @Override public void makeMove() {}
            @Override public void undoMove() {}
            @Override public void release() {}
            @Override public void releaseRemaining() {}
            @Override public int currentMove() { return moves[0]; }
        };
    }

    @Test
    public void probeFindsOnlyEntriesWhoseMoveIsStillLegal() {
        TranspositionTable t = new BucketTranspositionTable();
        t.store(key(1), 1, 2, -40, 7);
        assertTrue(t.probe(key(1), null));
        assertEquals(7, t.getMove());
        assertEquals(-40, t.getValue());
        assertEquals(1, t.getDepth());
        assertEquals(2, t.getBound());
        assertFalse(t.probe(key(1), movesOf(3, 4)));
        assertEquals(-1, t.getMove());
        assertTrue(t.probe(key(1), movesOf(3, 7)));
        assertFalse(t.probe(key(9), null));
    }

    @Test
    public void storeReplacesByDepthAndAge() {
        TranspositionTable t = new BucketTranspositionTable();
        t.store(key(1), 1, 0, 10, 1);
        t.store(key(2), 6, 0, 60, 2);
        t.nextAge();
        // A deeper search of the same position replaces it at once and brings it to the new age.
        t.store(key(1), 2, 0, 20, 1);
        t.store(key(3), 4, 0, 40, 3);
        t.store(key(4), 5, 0, 50, 4);
        // The bucket is full: a bound does not replace an exact entry of the current age ...
        t.store(key(1), 1, 1, 99, 9);
        assertTrue(t.probe(key(1), null));
        assertEquals(20, t.getValue());
        // ... and a new position evicts the lowest depth less 2 * age * new depth: the old depth 6
        // entry scores 0 against 2, 4 and 5.
        t.store(key(5), 3, 0, 30, 5);
        assertFalse(t.probe(key(2), null));
        for (int n : new int[] {1, 3, 4, 5}) {
            assertTrue(t.probe(key(n), null));
            assertEquals(n, t.getMove());
        }
    }
}
