/*
 * Declares what a border widget exposes: its border width, start and enable control, slot
 * attachment, listener registration, and access to its model, palette and count. Listener receives
 * start, step, state-change and completion callbacks, plus per-frame act calls.
 */
package org.welvidex.backgammon.widgets;

import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.Slot;

public interface BorderHost<V extends Preset<V>, G extends Match<V>> {
    interface Listener {
        void onStart();
        void onStep(final int step);
        void onStateChange(final int state, final boolean active);
        void onComplete();
        void act(final float delta);
    }

    /**
     * Lets implementers override only the callbacks they need. onComplete is final here, so
     * subclasses of this adapter cannot override it and always ignore completion.
     */
    class ListenerAdapter implements Listener {
        @Override
        public void onStart() {
        }
        @Override
        public void onStep(final int step) {
        }
        @Override
        public final void onComplete() {
        }
        @Override
        public void onStateChange(int state, boolean active) {
        }
        @Override
        public void act(float delta) {
        }
    }

    float getBorderWidth();

    void start(final int meat, final boolean rev, final boolean styles);

    void attach(final Slot slot);

    void addListener2(final Listener listener);

    void removeListener(final Listener listener);

    void setEnabled(final boolean e);

    boolean isActive();

    G getModel();

    ViewFitter getPalette();

    int getCount();
}
