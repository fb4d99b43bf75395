/*
 * Holds a list of pawn layouts and forwards every layout call to the one currently selected. The
 * first option added becomes current, and select switches by index into the list. At least one
 * option must be added before any layout method is called, since they all dereference current.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Array;
import org.welvidex.backgammon.model.Slot;

/**
 * Delegates all calls to it's current refreshable option.
 */
public final class StateSwitcher<T extends Slot> implements PawnLayout<T> {

    private final Array<PawnLayout<T>> options = new Array<>();

    public PawnLayout<T> current;

    public int currentIndex = 0;

    public void addOption(final PawnLayout<T> option) {
        options.add(option);
        if (current == null) {
            current = option;
        }
    }

    /**
     * 
     * @param index The selected option index
     * @return True if the option index has changed, false otherwise.
     */
    public boolean select(int index) {
        // currentIndex starts at 0, matching the first option added; selecting the index already
        // set returns false and leaves current unchanged.
        if (currentIndex != index) {
            currentIndex = index;
            current = options.get(index);
            return true;
        }
        return false;
    }

    @Override
    public Rectangle computeBounds(Group actor, Rectangle r) {
        return current.computeBounds(actor, r);
    }

    @Override
    public Vector2 computePosition(Group actor, Vector2 start) {
        return current.computePosition(actor, start);
    }

    @Override
    public Rectangle computeOffsetBounds(Group actor, Rectangle result) {
        return current.computeOffsetBounds(actor, result);
    }

    @Override
    public void applyState(T model, PawnPosition drw) {
        current.applyState(model, drw);
    }
}
