/*
 * Describes how a slot's pawns are laid out in a parent group: bounds, offset bounds and a
 * position are written into caller-supplied objects, and a slot's target placement into a
 * PawnPosition.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import org.welvidex.backgammon.model.Slot;

public interface PawnLayout<T extends Slot> {

    Rectangle computeBounds(Group parent, Rectangle bounds);

    Vector2 computePosition(Group parent, Vector2 pos);

	Rectangle computeOffsetBounds(final Group parent, final Rectangle result);

    void applyState(final T slot, final PawnPosition pos);
}
