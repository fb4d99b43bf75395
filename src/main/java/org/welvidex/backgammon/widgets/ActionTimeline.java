package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction;
import com.badlogic.gdx.utils.Array;

/**
 * Runs actions scheduled at times relative to the elapsed time of the timeline. Due entries sharing
 * a flag with a later due entry are cancelled.
 */
public final class ActionTimeline extends Action {

    /**
     * Kept sorted by ascending time, and null until the first schedule.
     */
    private Array<Entry> entries;
    /**
     * act reports completion only when this is set and no entries remain.
     */
    private boolean finishOnEmpty = false;

    float elapsed;

    public static interface Timed {
        public float getStart();

        public float getEnd();
    }

    public static interface Finishable {
        public void finish();
    }

    public static final class Entry {
        final float time;
        final int flags;
        final Action action;

        public Entry(float time, int flags, Action action) {
            this.time = time;
            this.flags = flags;
            this.action = action;
        }

        /**
         * @return The remaining time until the action ends, or until it starts when its duration is unknown.
         */
        public float remaining(ActionTimeline t) {
            if (action instanceof Timed) {
                final Timed timed = (Timed)action;
                // For time 2, elapsed 1.5, start 0 and end 1, the result is 1.5.
                return time - t.elapsed + (timed.getEnd() - timed.getStart());
            }
            if (action instanceof TemporalAction) {
                final TemporalAction timed = (TemporalAction)action;
                return time - t.elapsed + (timed.getDuration() - timed.getTime());
            }
            return time - t.elapsed;
        }
    }

    /**
     * Adds a new action on the timeline.
     *
     * @param delay The delay relative to the current elapsed time.
     * @param flags The flags used to cancel or find the entry.
     * @param action The action to be performed.
     */
    public void schedule(float delay, int flags, Action action) {
        if (this.entries == null) {
            this.entries = new Array<>();
        }

        // Share this timeline's actor and target
        action.setActor(getActor());
        action.setTarget(getTarget());

        // The stored time is absolute on this timeline: elapsed plus delay.
        Entry entry = new Entry(elapsed + delay, flags, action);
        int iEnd = entries.size;
        for (int i = 0; i < iEnd; i++) {
            // The strict > places an entry after existing entries with the same time, so ties keep
            // their scheduling order.
            if (this.entries.get(i).time > entry.time) {
                this.entries.insert(i, entry);
                return;
            }
        }
        this.entries.add(entry);
    }

    @Override
    public boolean act(float delta) {
        if (entries == null)
            return finishOnEmpty;

        float previous = elapsed;
        elapsed += delta;

        // Run due entries from latest to earliest, earlier ones sharing a flag are cancelled
        int flags = 0;
        // Iterating backwards lets removeIndex run without skipping entries, and lets later
        // entries claim their flags first.
        for (int i = entries.size - 1; i >= 0; i--) {
            Entry entry = entries.get(i);

            if (entry.time <= this.elapsed) {
                // An earlier due entry that shares any flag bit with a later running one is
                // dropped without acting. Entries with flags 0 never cancel anything and are never
                // cancelled.
                if ((entry.flags & flags) != 0) {
                    entries.removeIndex(i);
                    if (entry.action instanceof Finishable) {
                        ((Finishable)entry.action).finish();
                    }
                }
                else {
                    flags |= entry.flags;
                    // Only count the time since the entry became due
                    float localDelta = previous < entry.time ? this.elapsed - entry.time : delta;
                    // If elapsed goes from 1.0 to 1.2 and the entry is due at 1.1, it receives
                    // 0.1.
                    if (entry.action.act(localDelta)) {
                        entries.removeIndex(i);
                    }
                }
            }
        }
        if (entries.size > 0) {
            com.badlogic.gdx.Gdx.graphics.requestRendering();
        }

        return finishOnEmpty && entries.size == 0;
    }

    /**
     * Removes the entries matching the given mask.
     */
    public void removeByFlags(int mask) {
        if (entries == null)
            return;
        // Iterating backwards keeps removal from skipping entries.
        for (int i = entries.size - 1; i >= 0; i--) {
            Entry entry = entries.get(i);

            if ((entry.flags & mask) != 0) {
                entries.removeIndex(i);
                if (entry.action instanceof Finishable) {
                    ((Finishable)entry.action).finish();
                }
            }
        }
    }

    /**
     * Find the latest entry that intersects with the given flags.
     *
     * @return null if not found.
     */
    public Entry findLatest(int flags) {
        if (entries == null)
            return null;

        Entry res = null;
        for (int i = entries.size - 1; i >= 0; i--) {
            Entry entry = entries.get(i);
            // Because of <= while walking backwards, the entry scheduled first wins among equal
            // times.
            if (((entry.flags & flags) != 0) && (res == null || res.time <= entry.time)) {
                res = entry;
            }
        }
        return res;
    }

    /**
     * @return True if some entries has any flags matched.
     */
    public boolean hasFlags(int mask) {
        if (entries == null)
            return false;

        for (int i = entries.size - 1; i >= 0; i--) {
            Entry entry = entries.get(i);

            if ((entry.flags & mask) != 0) {
                return true;
            }
        }
        return false;
    }

}
