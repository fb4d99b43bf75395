/*
 * Wraps another bounds provider and shrinks its rectangle by named padding entries, so separate
 * callers can each reserve their own inset and drop it later. Entries are applied in insertion
 * order. Local-space ones adjust the base rectangle in computeBounds, and the rest adjust the
 * stage-space rectangle in computeStageBounds. Insets are subtracted, so a positive value moves
 * that side inward.
 */
package org.welvidex.util;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;

public final class PaddedBounds extends BoundsProvider {

    private final Array<PaddingEntry> paddings = new Array<PaddingEntry>();
    private final BoundsProvider base;

    /**
     * Holds one named set of insets; all four start at zero, and every entry is created with
     * localSpace false.
     */
    final class PaddingEntry {

        final String paddingName;
        final boolean localSpace;
        float left;
        float right;
        float top;
        float bottom;

        private PaddingEntry(String name) {
            this.paddingName = name;
            this.left = 0;
            this.right = 0;
            this.top = 0;
            this.bottom = 0;
            this.localSpace = false;
        }
    }

    public PaddedBounds(BoundsProvider base) {
        this.base = base;
    }

    /**
     * Throws GdxRuntimeException if the id was never added, so addPadding must come first.
     */
    public void setTop(String paddingId, float top) {
        findPadding(paddingId).top = top;
    }

    public float getTop(String paddingId) {
        PaddingEntry entry = findPadding(paddingId);
        if (entry == null) return 0;
        return entry.top;
    }

    /**
     * Removes only the first entry with that name; an unknown id is ignored.
     */
    public void removePadding(String paddingId) {
        for (int i = 0; i < this.paddings.size; i++) {
            PaddingEntry paddingEntry = this.paddings.get(i);
            if (paddingEntry.paddingName.equals(paddingId)) {
                this.paddings.removeIndex(i);
                return;
            }
        }
    }

    /**
     * Searches linearly by name; an unknown id throws instead of returning null.
     */
    private PaddingEntry findPadding(String paddingId) {
        for (int i = 0; i < this.paddings.size; i++) {
            PaddingEntry paddingEntry = this.paddings.get(i);
            if (paddingEntry.paddingName.equals(paddingId)) {
                return paddingEntry;
            }

        }
        throw new GdxRuntimeException("Invalid padding id: " + paddingId);
    }

    @Override
    public Rectangle computeBounds() {
        // The rectangle the base returns is modified directly.
        Rectangle computedBounds = this.base.computeBounds();

        for (int i = 0; i < this.paddings.size; i++) {
            PaddingEntry paddingEntry = this.paddings.get(i);

            // this padding is in stage coordinates, applied in computeStageBounds
            if (!paddingEntry.localSpace) continue;

            computedBounds.x = computedBounds.x + paddingEntry.left;
            computedBounds.width = computedBounds.width - paddingEntry.left;
            computedBounds.width = computedBounds.width - paddingEntry.right;

            computedBounds.y = computedBounds.y + paddingEntry.bottom;
            computedBounds.height = computedBounds.height - paddingEntry.bottom;
            computedBounds.height = computedBounds.height - paddingEntry.top;
        }
        return computedBounds;
    }

    @Override
    public Rectangle computeStageBounds(Stage stage) {
        Rectangle computedBounds = super.computeStageBounds(stage);

        for (int i = 0; i < this.paddings.size; i++) {
            PaddingEntry paddingEntry = this.paddings.get(i);

            // this padding is in local coordinates
            if (paddingEntry.localSpace) continue;

            // Example: stage bounds x 0, y 0, width 400, height 800 with left 10 and top 50 become
            // x 10, width 390, height 750.
            computedBounds.x = computedBounds.x + paddingEntry.left;
            computedBounds.width = computedBounds.width - paddingEntry.left;
            computedBounds.width = computedBounds.width - paddingEntry.right;

            computedBounds.y = computedBounds.y + paddingEntry.bottom;
            computedBounds.height = computedBounds.height - paddingEntry.bottom;
            computedBounds.height = computedBounds.height - paddingEntry.top;
        }
        return computedBounds;
    }

    /**
     * Re-adding a name discards its old insets and moves it to the end with all sides at zero.
     */
    public void addPadding(String paddingName) {
        this.removePadding(paddingName);
        this.paddings.add(new PaddingEntry(paddingName));
    }
}
