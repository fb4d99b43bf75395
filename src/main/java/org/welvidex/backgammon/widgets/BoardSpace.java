/*
 * Abstracts board cell geometry for pawn movement: mapping points to cell indices, reporting
 * occupancy and bounds, and writing pawn coordinates into a caller-supplied Vector2.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import org.welvidex.backgammon.model.SlotMap.SlotNode;

public interface BoardSpace {
	Object NONE = new Object();

	int indexAt(float x, float y);

	boolean contains2(Object k);

	Rectangle getBounds();

	boolean isOccupied(int pos);

	void placePawn(SlotNode node, int oldPos, Vector2 v, boolean highlight);

	void getCellPosition(int pos, int i, Vector2 v);

	Vector2 getExtraSize();
}
