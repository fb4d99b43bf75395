/*
 * Sizes and centres an actor in the gap between the parent's padded edge and the content rectangle
 * reported by a ViewFitter. The edge comes from the orientation: landscapeAlign when the parent is
 * wider than tall, portraitAlign otherwise (left and bottom as set). align reads the parent size,
 * containerPadding and fresh world bounds on every call, so it must run after the parent is sized
 * and again whenever that size or the content changes. contentBounds is scratch reused between
 * calls.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.utils.Layout;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.GdxRuntimeException;

public final class EdgeAligner {
    private final ViewFitter anchor;
    private final Rectangle contentBounds = new Rectangle();
    /**
     * Where to position the target actor in portrait mode.
     */
    private int portraitAlign = Align.bottom;
    /**
     * Where to position the target actor in landscape mode.
     */
    private int landscapeAlign = Align.left;
    /**
     * 0 : the other dimension of the actor equals the computed size.
     * 2 : the other dimension of the actor fills the parent.
     * Any other value : the other dimension is the preferred size of the actor when it is a Layout.
     */
    public int sizeMode = 0;

    public EdgeAligner(ViewFitter anchor) {
        this.anchor = anchor;
    }

    public final void align(Actor targetActor) {
        Group parent = targetActor.getParent();

        // With no parent there is no size to fit into, and with no fitter no content bounds, so
        // the actor is left untouched.
        if (parent == null || anchor == null) return;

        float portraitWidth = parent.getWidth();
        float portraitHeight = parent.getHeight();
        Rectangle padding = anchor.containerPadding;
        anchor.getWorldBounds(contentBounds);

        // A square parent counts as portrait.
        int align = portraitWidth > portraitHeight ? landscapeAlign : portraitAlign;

        if (align == Align.left) {
            // The gap left of the content, less 8, capped at 172: with contentBounds.x = 300 and
            // padding.x = 20 the gap gives 272, so the width is 172.
            float mw = Math.min(172f, contentBounds.x - padding.x - 8f);
            targetActor.setWidth(mw);
            // In mode 0 the height keeps the width's value and the actor becomes square; a
            // non-Layout actor in the default mode does the same.
            switch (sizeMode) {
                case 0:
                    break;
                case 2: {
                    mw = portraitHeight;
                }
                break;
                default: {
                    if (targetActor instanceof Layout)
                        mw = ((Layout) targetActor).getPrefHeight();
                }
                break;
            }
            targetActor.setHeight(mw);
            // Centred midway between the padded left edge and the content's left edge, and
            // vertically in the parent height less padding.height, raised by padding.y.
            targetActor.setPosition(0.5f * (padding.x + contentBounds.x), padding.y + 0.5f * (portraitHeight - padding.height), Align.center);
        } else if (align == Align.right) {
            // padding.width minus padding.x serves as the right inset, so the gap runs from the
            // content's right edge to the padded right edge.
            float mw = Math.min(172f, portraitWidth - contentBounds.x - contentBounds.width - (padding.width - padding.x) - 8f);
            targetActor.setWidth(mw);
            switch (sizeMode) {
                case 0:
                    break;
                case 2: {
                    mw = portraitHeight;
                }
                break;
                default: {
                    if (targetActor instanceof Layout)
                        mw = ((Layout) targetActor).getPrefHeight();
                }
                break;
            }
            targetActor.setHeight(mw);
            targetActor.setX(contentBounds.x + contentBounds.width + 0.5f * (portraitWidth - contentBounds.x - contentBounds.width), Align.center);
            targetActor.setY(padding.y + 0.5f * (portraitHeight - padding.height), Align.center);
        } else if (align == Align.bottom) {
            // Mirrors the left case vertically: the gap below the content sets the height and
            // sizeMode picks the width.
            float mh = Math.min(172f, contentBounds.y - padding.y - 8f);
            float mw;
            switch (sizeMode) {
                case 0: {
                    mw = mh;
                }
                break;
                case 2: {
                    mw = portraitWidth;
                }
                break;
                default: {
                    if (targetActor instanceof Layout)
                        mw = ((Layout) targetActor).getPrefWidth();
                    else
                        mw = mh;
                }
            }
            targetActor.setWidth(mw);
            targetActor.setHeight(mh);
            targetActor.setPosition(padding.x + 0.5f * (portraitWidth - padding.width), 0.5f * (padding.y + contentBounds.y), Align.center);
        } else if (align == Align.top) {
            float mh = Math.min(172f, portraitHeight - contentBounds.y - contentBounds.height - (padding.height - padding.y) - 8f);
            float mw;
            switch (sizeMode) {
                case 0: {
                    mw = mh;
                }
                break;
                case 2: {
                    mw = portraitWidth;
                }
                break;
                default: {
                    if (targetActor instanceof Layout)
                        mw = ((Layout) targetActor).getPrefWidth();
                    else
                        mw = mh;
                }
            }
            targetActor.setWidth(mw);
            targetActor.setHeight(mh);
            targetActor.setX(padding.x + 0.5f * (portraitWidth - padding.width), Align.center);
            targetActor.setY(contentBounds.y + contentBounds.height + 0.5f * (portraitHeight - contentBounds.y - contentBounds.height), Align.center);
        } else {
            // Combined flags such as Align.bottomLeft match none of the four single edges and fail
            // here.
            throw new GdxRuntimeException("Unsupported alignment: " + align);
        }
        // A centred origin makes later rotation or scaling pivot on the actor's middle.
        targetActor.setOrigin(Align.center);
    }

}
