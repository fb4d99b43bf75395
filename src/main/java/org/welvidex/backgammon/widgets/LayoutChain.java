/*
 * Combines pawn layouts by calling each one, in insertion order, on the same group and result
 * object. Every layout therefore sees and can adjust the output of those before it. An empty chain
 * returns result unchanged.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Array;

import org.welvidex.backgammon.model.Slot;

public final class LayoutChain<T extends Slot> implements PawnLayout<T> {
    public final Array<PawnLayout<?>> layouts = new Array<PawnLayout<?>>();

    /**
     * Returns this so calls can be chained.
     */
    public LayoutChain add(PawnLayout<?> layout) {
        layouts.add(layout);
        return this;
    }

    @Override
    public final Rectangle computeBounds(Group group, Rectangle result) {
        for (int i = 0, n = layouts.size; i < n; i++) {
            layouts.get(i).computeBounds(group, result);
        }
        return result;
    }

    @Override
    public final Vector2 computePosition(Group group, Vector2 result) {
        for (int i = 0, n = layouts.size; i < n; i++) {
            layouts.get(i).computePosition(group, result);
        }
        return result;
    }

    @Override
    public final Rectangle computeOffsetBounds(Group group, Rectangle result) {
        for (int i = 0, n = layouts.size; i < n; i++) {
            layouts.get(i).computeOffsetBounds(group, result);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void applyState(T action, PawnPosition actor) {
        for (int i = 0, n = layouts.size; i < n; i++) {
            ((PawnLayout<T>) layouts.get(i)).applyState(action, actor);
        }
    }
}
