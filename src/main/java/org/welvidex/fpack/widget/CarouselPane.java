/*
 * Lays children out in an inner horizontal table and, every frame, scrolls so that one child's
 * center meets the viewport center. The table's draw fades and scales each child by its distance
 * from that center, and can reorder children so they overlap by distance. act picks the child to
 * settle on: a pending target from the keyboard or setTarget, else the child nearest the center.
 * It records that child in current once reached and calls onFocusChanged on each change. Arrow,
 * home, end and page keys move the target through findNeighbor, which compares the children's left
 * edges.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.SnapshotArray;

import java.util.Comparator;

/**
 * Horizontal {@link ScrollPane} that snaps its children to the center.
 * <p>
 * Try not to use other methods to change its X scroll position. If you do, make sure to call
 * {@link #setTarget(Actor)} with the currently visible widget or null.
 */
public class CarouselPane extends ScrollPane {
    /**
     * Child settled at the viewport center; it becomes null as soon as focus moves away and is
     * reassigned only once a child is within half a unit of centered.
     */
    protected Actor current = null;
    /**
     * Child being scrolled toward; it is set by keys or setTarget and cleared by panning, flinging
     * or arrival.
     */
    protected Actor target = null;

    // Draw order: 1 puts the nearest item on top, 2 the farthest, anything else leaves it unsorted
    public int sortMode = 1;

    @SuppressWarnings("unchecked")
	public CarouselPane() {
        super(null);

        setScrollingDisabled(false, true);
        setActor(new Table() {
            // Both comparators read cx, which draw sets before sorting, and rank children by the
            // distance from their centers to it.
            private final Comparator<Actor> farthestFirst = new Comparator() {
                @Override
                public final int compare(Object child1, Object child2) {
                    final float d1 = Math.abs(cx - ((Actor) child1).getX(Align.center));
                    final float d2 = Math.abs(cx - ((Actor) child2).getX(Align.center));
                    return Float.compare(d2, d1);
                }
            };
            private final Comparator<Actor> nearestFirst = new Comparator() {
                @Override
                public final int compare(Object child1, Object child2) {
                    final float d1 = Math.abs(cx - ((Actor) child1).getX(Align.center));
                    final float d2 = Math.abs(cx - ((Actor) child2).getX(Align.center));
                    return Float.compare(d1, d2);
                }
            };
            private float cx;

            @Override
            public final void draw(Batch batch, float parentAlpha) {
                // The culling area is the visible part of the table in its own coordinates; with
                // zero width nothing is drawn and no effects are updated.
                Rectangle cull = getCullingArea();
                if( cull.width <= 0 ) return;
                validate();

                // Update item visual effects
                final float hw = cull.width * 0.5f;
                cx = cull.x + hw;
                final SnapshotArray<Actor> children = getChildren();
                for( int i = 0, n = children.size; i < n; i++ ) {
                    final Actor child = children.get(i);
                    final float x = child.getX();
                    final float width = child.getWidth();
                    // The factor is the gap between the child's nearer edge and the center, in
                    // half-widths: positive to the left, negative to the right, zero when the
                    // child spans the center. E.g. hw 200, cx 300 and a child at x 0 with width 50
                    // give (300-0-50)/200 = 1.25, which hides it.
                    if( x + width < cx )
                        updateItemEffect(child, (cx - x - width) / hw);
                    else if( x > cx )
                        updateItemEffect(child, (cx - x) / hw);
                    else
                        updateItemEffect(child, 0.0f);
                }

                // Sorting reorders the table's own child array, so it sets the draw order and also
                // the order in which later scans visit children.
                switch( sortMode ) {
                    case 1:
                        children.sort(farthestFirst);
                        break;
                    case 2:
                        children.sort(nearestFirst);
                        break;
                }
                super.draw(batch, parentAlpha);
            }

            @Override
            public final void sizeChanged() {
                super.sizeChanged();
                // Invalidate ScrollPane
                invalidateHierarchy();
            }
        });

        invalidateHierarchy();

        addListener(new InputListener() {
            @Override
            public final boolean keyDown(InputEvent event, int keycode) {
                // Starting from the pending target lets repeated key presses keep stepping before
                // the scroll has reached it.
                Actor c = target, n;

                SnapshotArray<Actor> children = ((Table) getActor()).getChildren();
                float pos = getVisualScrollX();

                // Find initial element first
                if( c == null ) {
                    for( int i = 0, m = children.size; i < m; i++ ) {
                        Actor t = children.get(i);
                        // Takes the first child whose horizontal span contains the viewport
                        // center, pos plus half the pane width.
                        if( t.getX() <= pos + getWidth() * 0.5f && pos + getWidth() * 0.5f <= t.getX() + t.getWidth() ) {
                            c = t;
                            break;
                        }
                    }
                }
                // If element is still not found, pick whichever is reachable
                if( c == null ) c = (pos < 0) ? findNeighbor(children.first(), 3) : findNeighbor(children.first(), 2);

                switch( event.getKeyCode() ) {
                    case 3: // home
                        setTarget(findNeighbor(c, 3));
                        break;
                    case 21: // left
                        setTarget(findNeighbor(c, 1));
                        break;
                    case 22: // right
                        setTarget(findNeighbor(c, 0));
                        break;
                    case 92: // page up
                        // findNeighbor returns its input at the end of the row, so ten steps stop
                        // at the first or last child.
                        n = c;
                        for( int i = 0; i < 10; i++ )
                            n = findNeighbor(n, 1);
                        setTarget(n);
                        break;
                    case 93: // page down
                        n = c;
                        for( int i = 0; i < 10; i++ )
                            n = findNeighbor(n, 0);
                        setTarget(n);
                        break;
                    case 123: // end (Keys.END of libGDX 1.10)
                        setTarget(findNeighbor(c, 2));
                        break;
                    default:
                        // Unhandled keys go to the default handling, which does not consume the
                        // event; handled keys return true.
                        return super.keyDown(event, keycode);
                }
                return true;
            }
        });
    }

    /**
     * Direction 0: nearest to the right, 1: nearest to the left, 2: farthest to the right,
     * 3: farthest to the left. Returns the given actor when there is none.
     */
    private Actor findNeighbor(Actor c, int direction) {
        SnapshotArray<Actor> children = ((Table) getActor()).getChildren();
        float prox = 10000;
        Actor best = null;
        for( int i = 0, n = children.size; i < n; i++ ) {
            Actor t = children.get(i);
            // d is t's left-edge offset from c; children at the same x, c included, give zero and
            // fail the d > 0 test.
            float d = t.getX() - c.getX();
            switch( direction ) {
                case 1:
                    d = -d;
                    break;
                // Taking 10000 minus the offset makes the farthest child to the right score
                // lowest, while children to the left or level score 10000 and fail the test. E.g.
                // c at 0 with children at 100 and 300 scores 9900 and 9700, so 300 wins.
                // Directions 2 and 3 therefore reach the rightmost or leftmost child from any
                // start.
                case 2:
                    d = 10000 - Math.max(d, 0);
                    break;
                case 3:
                    d = 10000 - Math.max(-d, 0);
                    break;
            }

            if( d > 0 && d < prox ) {
                best = t;
                prox = d;
            }
        }
        return best == null ? c : best;
    }

    @Override
    public void layout() {
        // The table's preferred width can depend on the pane's width, as the center-offset values
        // below do, so layout repeats until the table is at least as wide as it prefers.
        do {
            super.layout();
            ((Table) getActor()).invalidate();
            ((Table) getActor()).validate();
        } while( ((Table) getActor()).getWidth() < ((Table) getActor()).getPrefWidth() );
    }

    @Override
    public void act(float delta) {
        super.act(delta);

        SnapshotArray<Actor> children = ((Table) getActor()).getChildren();
        final float pos = getVisualScrollX();

        // A drag or fling drops the pending target so the gesture takes over.
        if( isPanning() || isFlinging() ) target = null;

        // Get nearest from center
        Actor fromCenter = null;
        if( target != null ) {
            fromCenter = target;
            // Scaling delta makes min(5 * delta, 1) equal 1 in a normal frame (0.016 becomes 16),
            // so the whole offset to the target is applied at once.
            delta = delta * 1000.0f;
        }
        else {
            float margin = Float.MAX_VALUE;
            float focused = getWidth() * 0.5f + pos;
            for( int i = 0, n = children.size; i < n; i++ ) {
                Actor child = children.get(i);

                float m = Math.abs(focused - child.getX(Align.center));
                if( m < margin ) {
                    margin = m;
                    fromCenter = child;
                }
            }

            if( children.size == 0 ) return;
            if( fromCenter == null ) // Pick whichever is reachable
                if( pos < 0 )
                    fromCenter = findNeighbor(children.first(), 3);
                else fromCenter = findNeighbor(children.first(), 2);
        }
        // dx is how far the chosen child's center sits from the viewport center in table
        // coordinates; positive means to the right.
        float dx = fromCenter.getX(Align.center) - getWidth() * 0.5f - pos;

        // While dragging, focus is only released, never settled, so current stays null until the
        // gesture ends.
        if( isPanning() ) {
            target = null;
            if( fromCenter != current && current != null ) {
                current = null;
                onFocusChanged();
                return;
            }
        } else if( !isFlinging() || Math.abs(getVelocityX()) < 1.0f || target != null ) {
            if( fromCenter != current && current != null ) {
                current = null;
                onFocusChanged();
            }
            // Locking onto the chosen child makes the following frames use the scaled delta and
            // close the remaining offset at once.
            target = fromCenter;
            // While the visual position lies outside 0 to getMaxX, no centering scroll is
            // requested.
            if( pos < 0 || pos > getMaxX() ) return;
            if( Math.abs(dx) > 0.5f ) {
                // Moves a fraction min(5 * delta, 1) of dx from the visual position, e.g. delta
                // 0.02 covers a tenth of it.
                scrollX(getVisualScrollX() + Math.min(5.0f * delta, 1.0f) * dx);
            } else {
                // Within half a unit the child counts as centered: the target is released and
                // onFocusChanged fires once per arrival.
                target = null;
                if( current != fromCenter ) {
                    current = fromCenter;
                    onFocusChanged();
                }
            }
        }
    }

    protected void updateItemEffect(Actor item, float f) {
        // Children on either side get the same effect; more than one half-width past the center a
        // child is fully transparent.
        f = Math.abs(f);
        if( f > 1.0f ) {
            item.getColor().a = 0.0f;
            return;
        }

        // With pow2 easing, f 0 gives alpha 1 and scale 1.2, f 0.5 gives 0.5 and 0.95, and f 1
        // gives 0 and 0.7.
        float itf = Interpolation.pow2.apply(f);
        item.getColor().a = 1.0f - itf;
        item.setScale(1.2f - itf * 0.5f);
    }

    public final Actor getCurrent() {
        return current;
    }

    /**
     * Later act calls scroll to this actor; a drag or fling cancels it.
     */
    public final void setTarget(Actor actor) {
        target = actor;
    }

    public final Value getFirstCenterOffset() {
        return new Value() {
            @Override
            public float get(Actor context) {
                // Half the pane width minus half the width of the child at index 0, e.g. 400 and
                // 100 give 150, the padding that lets its center reach the viewport center at
                // scroll 0; it is recomputed on every read.
                return -((Actor) ((Table) CarouselPane.this.getActor()).getChildren().first()).getWidth() * 0.5f + CarouselPane.this.getWidth() * 0.5f;
            }
        };
    }

    /**
     * The same amount for the last child in the array, for the far end of the row.
     */
    public final Value getLastCenterOffset() {
        return new Value() {
            @Override
            public float get(Actor context) {
                return -((Actor) ((Table) CarouselPane.this.getActor()).getChildren().get(((Table) CarouselPane.this.getActor()).getChildren().size - 1))
                        .getWidth() * 0.5f + CarouselPane.this.getWidth() * 0.5f;
            }
        };
    }


    /**
     * Called each time current changes, including when it becomes null as the focused child leaves
     * the center.
     */
    protected void onFocusChanged() {
    }
}
