/*
 * Plain holder of view, actor, container and fitted rectangles, the two scales and two flags, with
 * no behaviour.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.math.Rectangle;

public final class ViewState {
    final Rectangle viewRect = new Rectangle();
    final Rectangle actorRect = new Rectangle();
    final Rectangle containerRect = new Rectangle();
    final Rectangle fittedRect = new Rectangle();
    float scaleX;
    float scaleY;
    boolean fitted;
    boolean dirty = true;
}
