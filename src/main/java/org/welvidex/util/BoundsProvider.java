/*
 * Converts a rectangle supplied by a subclass into stage coordinates, and builds four scene2d
 * spacer widgets that size themselves to the gap between those bounds and the viewport edges.
 * computeBounds gives the rectangle in screen pixels, and computeStageBounds mirrors its y against
 * the screen height before calling screenToStageCoordinates. The result goes into a shared
 * rectangle. Each spacer recomputes in act, so it keeps size 0 until it is on a stage.
 */
package org.welvidex.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;

public abstract class  BoundsProvider {
    /**
     * Scratch point and result rectangle are reused by every computeStageBounds call, so the next
     * call overwrites the returned rectangle; copy it if it must be kept.
     */
    protected final Vector2 tmpPoint = new Vector2();
    protected final Rectangle bounds = new Rectangle();

    public abstract Rectangle computeBounds();

    public Rectangle computeStageBounds(Stage stage) {
        Rectangle computedBounds = computeBounds();

        // The stage expects screen y pointing down, so y is mirrored against the screen height
        // before conversion.
        stage.screenToStageCoordinates(tmpPoint.set(computedBounds.x, Gdx.graphics.getHeight() - computedBounds.y));
        float x0 = tmpPoint.x;
        float y0 = tmpPoint.y;

        // This is the opposite corner; width and height are the differences of the two converted
        // corners, e.g. corners (0,0) and (400,800) give a 400 by 800 rectangle.
        stage.screenToStageCoordinates(tmpPoint.set(computedBounds.x + computedBounds.width, Gdx.graphics.getHeight() - computedBounds.y - computedBounds.height));
        bounds.set(x0, y0, tmpPoint.x - x0, tmpPoint.y - y0);
        return bounds;
    }

    public final Widget bottomBorder() {
        return new Widget() {
            private float size = 0;

            @Override
            public void act(float delta) {
                super.act(delta);
                if(getStage() == null){
                    return;
                }

                Rectangle stageBounds = computeStageBounds(getStage());

                // fill the space between the safe area and the actual stage bounds
                float newSize = getStage().getViewport().getWorldHeight() - stageBounds.height - stageBounds.y;
                // Layout is invalidated only when the size changes, so an unchanged border causes
                // no relayout each frame.
                if (newSize != size) {
                    size = newSize;
                    invalidateHierarchy();
                }
            }

            @Override
            public float getPrefHeight() {
                return size;
            }
        };
    }

    public final Widget topBorder() {
        return new Widget() {
            private float size = 0;

            @Override
            public void act(float delta) {
                super.act(delta);
                if(getStage() == null){
                    return;
                }

                // Height equals the y of the stage bounds, e.g. 24 when the bounds start 24 units
                // up.
                float newSize = computeStageBounds(getStage()).y;
                if (newSize != size) {
                    size = newSize;
                    invalidateHierarchy();
                }
            }

            @Override
            public float getPrefHeight() {
                return size;
            }
        };
    }

    public final Widget leftBorder() {
        return new Widget() {
            private float size = 0;

            @Override
            public void act(float delta) {
                super.act(delta);
                if(getStage() == null){
                    return;
                }

                float newSize = computeStageBounds(getStage()).x;
                if (newSize != size) {
                    size = newSize;
                    invalidateHierarchy();
                }
            }

            @Override
            public float getPrefWidth() {
                return size;
            }
        };
    }

    public final Widget rightBorder() {
        return new Widget() {
            private float size = 0;

            @Override
            public void act(float delta) {
                super.act(delta);
                if(getStage() == null){
                    return;
                }

                Rectangle stageBounds = computeStageBounds(getStage());

                // fill the space between the safe area and the actual stage bounds
                float newSize = getStage().getViewport().getWorldWidth() - stageBounds.width - stageBounds.x;
                if (newSize != size) {
                    size = newSize;
                    invalidateHierarchy();
                }
            }

            @Override
            public float getPrefWidth() {
                return size;
            }
        };
    }
}
