/*
 * Keeps lists of move ids, each list named by a number packed into an action index, and replays or
 * describes a list through the container. getBase hands out the next list number, reusing a
 * cleared list from the free pool when one is left, and getSteps returns the list itself, so steps
 * can be added through it. onChange restores each step in list order. recycle returns every list
 * to the pool, so numbering starts again from zero.
 */
package org.welvidex.backgammon.model;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.IntArray;

import org.welvidex.util2.StringUtils;

/**
 * Action made of a list of moves, replayed in that order.
 */
public class CompositeAction extends BitFieldView {

    /**
     * Lists handed out since the last recycle; a list's position here is the number stored in the
     * action index.
     */
    private Array<IntArray> pendingSteps = new Array<>();
    /**
     * Lists kept for reuse, so getBase need not allocate after a recycle.
     */
    private Array<IntArray> freeLists = new Array<>();

    /**
     * The bit field is sized by StateTree.bitsFor to hold list numbers up to maxExpected.
     */
    public CompositeAction(StateTree container, int maxExpected) {
        super(container, StateTree.bitsFor(maxExpected));
    }

    public final void recycle() {
        freeLists.addAll(pendingSteps);
        pendingSteps.clear();
    }

    @Override
    public final int getBase() {
        int assignId = pendingSteps.size;
        // The new list's number is the current count, e.g. with three lists handed out the next
        // index carries number 3.
        if (freeLists.size == 0) {
            pendingSteps.add(new IntArray());
        } else {
            IntArray intArray = freeLists.pop();
            // A reused list is cleared here because recycle keeps its old moves.
            intArray.clear();
            pendingSteps.add(intArray);
        }
        return super.getAt(assignId);
    };

    /**
     * Return list of move indices, or {@code null} if there is none for this index.
     */
    public final IntArray getSteps(int index) {
        // Field 0 of the index holds the list number; a number at or beyond the handed-out count
        // has no list.
        int at = super.extractBits(index, 0);
        if (at >= pendingSteps.size) return null;
        return pendingSteps.get(at);
    }

    @Override
    public void onChange(int index) {
        IntArray steps = getSteps(index);
        for (int s = 0, sn = steps.size; s < sn; s++) {
            try {
                // Steps run in stored order, each through the container's restore.
                container.restore(steps.get(s));
            } catch (GdxRuntimeException e) {
                StringBuilder sb = new StringBuilder();
                sb.append("Failed to execute action sequence at step #");
                sb.append(s);
                sb.append("/");
                sb.append(sn);
                sb.append(": ");
                sb.append(StringUtils.format("%08x [Composite action #%d with %d moves] {\n",
                        index, super.extractBits(index, 0), getSteps(index).size
                ));
                for (int ss = 0; ss < getSteps(index).size; ss++) {
                    // The failing step is framed by >> and << so the message points at it, and the
                    // caught exception is kept as the cause.
                    if (s == ss) sb.append(" >> ");
                    if (s != ss) sb.append("    ");
                    sb.append(StringUtils.format("%02d: %s", ss, container.describe(getSteps(index).get(ss))));
                    if (s == ss) sb.append(" <<");
                    sb.append("\n");
                }
                sb.append("}");
                throw new GdxRuntimeException(sb.toString(), e);
            }
        }
    }

    @Override
    public final String describe(int index) {
        StringBuilder sb = new StringBuilder();
        sb.append(StringUtils.format("%08x [Composite action #%d with %d moves] {\n",
                index, super.extractBits(index, 0), getSteps(index).size
        ));
        for (int ss = 0; ss < getSteps(index).size; ss++) {
            sb.append("    ");
            sb.append(StringUtils.format("%02d: %s", ss, container.describe(getSteps(index).get(ss))));
            sb.append("\n");
        }
        sb.append("}");
        return sb.toString();
    }
}
