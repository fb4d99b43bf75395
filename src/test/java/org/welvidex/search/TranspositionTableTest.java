package org.welvidex.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;

import org.junit.BeforeClass;
import org.junit.Test;

/** The 4-entry bucket Zobrist table the alpha-beta AIs share through SearchCache. */
public class TranspositionTableTest {

    @BeforeClass
    public static void startGdx() {
        if (Gdx.app == null) new HeadlessApplication(new ApplicationAdapter() {});
    }

    /** Position n, always in slot 5 (the low 17 bits pick the slot, the others tell positions apart). */
    static long key(int n) {
        return ((long) n << 17) | 5;
    }

    @Test
    public void storeFindsAndReplacesByDepthAndAge() {
        SearchCache t = new TranspositionTable();
        t.store(key(1), 1, 2, -40, 7);
        assertTrue(t.contains(key(1)));
        assertEquals(7, t.getMove());
        assertEquals(-40, t.getValue());
        assertEquals(1, t.getDepth());
        assertEquals(2, t.getBound());
        assertFalse(t.contains(key(9)));
        assertEquals(-1, t.getMove());

        t.store(key(2), 6, 0, 60, 2);
        t.nextAge();
        // A deeper search of the same position replaces it at once and brings it to the new age.
        t.store(key(1), 2, 0, 20, 1);
        assertTrue(t.contains(key(1)));
        assertEquals(20, t.getValue());
        assertEquals(0, t.getBound());
        t.store(key(3), 4, 0, 40, 3);
        t.store(key(4), 5, 0, 50, 4);
        // The bucket is full: a bound does not replace an exact entry of the current age ...
        t.store(key(1), 1, 1, 99, 9);
        assertTrue(t.contains(key(1)));
        assertEquals(20, t.getValue());
        // ... and a new position evicts the lowest depth less 2 * age * new depth: the old depth 6
        // entry scores 0 against 2, 4 and 5.
        t.store(key(5), 3, 0, 30, 5);
        assertFalse(t.contains(key(2)));
        for (int n : new int[] {1, 3, 4, 5}) {
            assertTrue(t.contains(key(n)));
            assertEquals(n, t.getMove());
        }
    }
}
