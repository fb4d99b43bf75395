/*
 * Board space that reports nothing by default: indexAt finds no index, getCellPosition and
 * placePawn do nothing, and every index counts as occupied. Subclasses that override
 * getCellPosition, getVertexCount and isOccupied can use findHitIndex to map a point to an index.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.math.Vector2;

import org.welvidex.backgammon.model.SlotMap;

public abstract class HitTestBase implements BoardSpace {

    /**
     * Scratch point that findHitIndex hands to getCellPosition; each call overwrites it.
     */
    protected final Vector2 tmpPoint = new Vector2();


    @Override
    public int indexAt(float sx, float sy) {return -1;}


    @Override
    public final boolean contains2(final Object thing) {return thing == NONE;}


    @Override
    public void getCellPosition(final int index, final int cell, final Vector2 out) {}

    @Override
    public void placePawn(final SlotMap.SlotNode n, final int index, final Vector2 insets, final boolean top) {}

    protected int getVertexCount(final int i) {
        return 1;
    }

    @Override
    public boolean isOccupied(final int i) {
        return true;
    }

    /**
     * Returns the first occupied index below max whose hit box holds the point, or -1; edges count
     * as inside. With more than two vertices the box runs from the lower to the upper of the first
     * and last cell positions, widened by w and h, e.g. cells at 0,0 and 0,40 with w = h = 10 give
     * x 0..10 and y 0..50. With one or two vertices each cell gets its own w by h box.
     */
    protected final int findHitIndex(final float sx, final float sy, final int max, final float w, final float h) {
        for (int i = 0; i < max; ++i) {
            if (!isOccupied(i)) continue;

            final int vCount = getVertexCount(i);
            if (vCount > 2) {
                // First and last points define the rectangle
                // Assumes top and bottom lie on a straight line
                getCellPosition(i, 0, tmpPoint);
                float sx0 = tmpPoint.x;
                float sy0 = tmpPoint.y;
                getCellPosition(i, vCount - 1, tmpPoint);
                float sx1 = tmpPoint.x;
                float sy1 = tmpPoint.y;

                if (sx0 > sx1) {
                    final float t = sx1;
                    sx1 = sx0;
                    sx0 = t;
                }
                if (sy0 > sy1) {
                    final float t = sy1;
                    sy1 = sy0;
                    sy0 = t;
                }

                if (sx0 <= sx && sx <= sx1 + w && sy0 <= sy && sy <= sy1 + h)
                    return i;
            } else for (int k = 0; k < vCount; ++k) {
                getCellPosition(i, k, tmpPoint);
                float sx0 = tmpPoint.x;
                float sy0 = tmpPoint.y;
                if (sx0 <= sx && sx <= sx0 + w && sy0 <= sy && sy <= sy0 + h)
                    return i;
            }
        }
        return -1;
    }
}
