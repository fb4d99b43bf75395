/*
 * Works out, for each action in the model's history list, which pawns it would move and where, and
 * shows clickable translucent copies of those pawns at their destinations; clicking a copy starts
 * that action through the service. The work is spread over frames by act. State 1 replays each
 * action on a paused controller copy and records MoveEntry objects for slots whose position
 * changes, measured against positions saved before any step. State 2 flags entries of different
 * actions whose destination bounds overlap. Model and service callbacks restart the work or
 * refresh the shadows. Shadows are shown only when no entry overlaps.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.ReflectionPool;
import com.badlogic.gdx.utils.TimeUtils;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.Slot;

public final class ShadowManager implements Disposable, Match.Listener, BorderHost.Listener {
    /**
     * A pawn move caused by one action, with its start and end positions.
     */
    public static class MoveEntry implements Pool.Poolable {
        /**
         * Holds the action value read from the history list, not its position in that list.
         */
        public int actionIndex;
        /**
         * The displayed slot from pawns, whose payload supplies the actor to copy.
         */
        public Slot pawn;
        public final PawnPosition from = new PawnPosition();
        public final PawnPosition to = new PawnPosition();
        /**
         * The shadow actor currently shown for this entry. clearShadows nulls it, and showShadow
         * refuses to replace a non-null one.
         */
        public Actor actor;
        boolean overlaps;

        @Override
        public void reset() {
            pawn = null;
            actor = null;
        }

        @Override
        public String toString() {
            // Needs pawn to be set, so it cannot be called on an entry that has been reset.
            return "MoveEntry [action=" + actionIndex + ", pawn=" + pawn.getIndex() + ", from=" + from + ", to=" + to + ", overlaps=" + overlaps + "]";
        }
    }

    /**
     * Filters position changes found during recalculation. A null test records every change.
     */
    public interface OverlapTest {
        boolean test(int actionIndex, PawnPosition from, Slot target, PawnPosition to);
    }

    public static final class OverlapChecker implements OverlapTest {
        @Override
        public final boolean test(int actionIndex, PawnPosition from, Slot target, PawnPosition to) {
            // Accepts a move only if x or y differs, so a change only to other position fields,
            // such as parent, is not recorded.
            return from.x != to.x || from.y != to.y;
        }
    }

    private final BorderHost<?, ?> service;
    private final PawnLayout positioner;
    final Action<?, ?> grid;

    /**
     * Scratch position, reused for every target. Entries copy from it and never keep it.
     */
    private final PawnPosition tmpPosition;
    public final Array<Slot> pawns, targets;
    /**
     * Positions of pawns before any action is replayed, indexed like pawns.
     */
    private final Array<PawnPosition> savedPositions = new Array<>();
    protected final Array<MoveEntry> moves = new Array<>();
    private OverlapTest overlapTest;
    /**
     * Snapshot of the model state. The grid is reloaded from it before the first step and after
     * every replayed action.
     */
    private int[] ids;

    /**
     * 0 turns shadows off. 1 pulses them. 2, 3 and 4 fade in to alpha 0.25, 0.1 and 0.4. Any other
     * value makes showShadow throw.
     */
    public int shadowMode = 1;
    /**
     * Seconds to wait before shadows fade in after a state change or a step.
     */
    public float delay = 0f;
    /**
     * onStep starts calling celebrate once the index reaches this, passing index minus this value;
     * index 5 gives step 3.
     */
    public int frameOffset = 2;
    /**
     * onStep refreshes shadows only from this index upwards.
     */
    private int threshold = 3;
    /**
     * Shows shadows even when the shadows preference is off.
     */
    public boolean forceShadows = false;

    /**
     * Recycles entries between recalculations and keeps at most 1024 free ones.
     */
    private final Pool<MoveEntry> movePool = new ReflectionPool<>(MoveEntry.class, 1024);
    /**
     * Next history position in state 1, or next entry to check in state 2.
     */
    private int progress = 0;
    /**
     * 0 is idle, 1 is recording moves and 2 is checking overlaps.
     */
    private int state = 0;

    /**
     * Negative means no refresh is waiting. Otherwise it holds the seconds left, counted down in
     * act.
     */
    private float pendingDelay = -1;
    /**
     * Starts false, so if the preference is on, the first act triggers a refresh.
     */
    private boolean lastShadowsEnabled = false;

    public boolean autoRefresh = true;

    public ShadowManager(BorderHost<?, ?> service, PawnLayout positioner) {
        this.service = service;
        this.positioner = positioner;
        grid = service.getModel().createController();
        // Paused as the searches' copies are: a replayed last move ends the copy's game, and only
        // the shown match may count it in the statistics.
        grid.parent.pause();
        tmpPosition = new PawnPosition();
        pawns = new Array<>();
        targets = new Array<>();

        // dispose removes both registrations.
        service.getModel().addListener(this);
        service.addListener2(this);
    }

    @Override
    public final void dispose() {
        service.getModel().removeListener(this);
        service.removeListener(this);
    }

    public final Action<?, ?> getGrid() {
        return grid;
    }

    public final void setShadowMode(int shadowMode) {
        this.shadowMode = shadowMode;
    }

    public final void setOverlapTest(OverlapTest overlapTest) {
        this.overlapTest = overlapTest;
        startRecalculation();
    }

    /**
     * Returns the one action shared by all entries for the pawn. Entries (pawn, 5) and (pawn, 5)
     * give 5; (pawn, 5) and (pawn, 7) give -1, as does a pawn with no entries.
     */
    public final int findMoveIndex(Slot pawn) {
        int found = -1;
        for (int i = 0; i < moves.size; i++) {
            MoveEntry e = moves.get(i);
            if (e.pawn == pawn) {
                if (found == -1)
                    found = e.actionIndex;
                if (found != e.actionIndex) {
                    return -1;
                }
            }
        }
        return found;
    }

    /**
     * Picks, among actions that move the pawn, the one that moves the fewest pawns overall,
     * keeping the first on ties. If action 4 has three entries and action 9 has one, the result is
     * 9. If nothing is found mid-recalculation, act(0) runs until state 1 ends and the search
     * repeats. The result counts only if the model reports it as pending.
     */
    public final int findFreeIndex(Slot pawn) {
        int found;
        do {
            found = -1;
            int minCount = Integer.MAX_VALUE;
            for (int i = 0; i < moves.size; i++) {
                MoveEntry e = moves.get(i);
                if (e.pawn == pawn) {
                    int count = 0;
                    for (int j = 0; j < moves.size; j++)
                        if (moves.get(j).actionIndex == e.actionIndex)
                            count++;
                    if (count < minCount) {
                        minCount = count;
                        found = e.actionIndex;
                    }
                }
            }
            if (found == -1 && state == 1) {
                Gdx.app.log("ShadowService", "Flushing move update");
                while (state == 1) {
                    act(0);
                }
            } else
                break;
        } while (true);
        if (service.getModel().containsPending(found))
            return found;
        else
            return -1;
    }

    /**
     * Also cancels any waiting refresh. Each actor stops taking touches, fades out over 0.5 s and
     * is then removed. Entries are kept, with their actor cleared so showShadow can attach a new
     * one.
     */
    public final void clearShadows() {
        pendingDelay = -1;
        for (int i = 0; i < moves.size; i++) {
            MoveEntry m = moves.get(i);
            if (m.actor != null) {
                Stage stage = m.actor.getStage();
                if (stage != null)
                    stage.cancelTouchFocus(m.actor);
                m.actor.setTouchable(Touchable.disabled);
                m.actor.addAction(Actions.sequence(Actions.fadeOut(0.5f, Interpolation.pow2Out), Actions.removeActor()));
                m.actor = null;
            }
        }
    }

    public final boolean hasShadow(Slot pawn) {
        for (int i = 0; i < moves.size; i++) {
            if (moves.get(i).pawn == pawn) {
                return true;
            }
        }
        return false;
    }

    /**
     * force only bypasses the preference. Mode and open-seat checks still apply, and overlaps are
     * not consulted.
     */
    public final void showShadowsFor(final Slot pawn) {
        IntArray h = service.getModel().getHistory();
        for (int i = 0, n = h.size; i < n; i++) {
            showShadow(h.get(i), pawn, true, 0);
        }
    }

    @Override
    public final void onStart() {
    }

    @Override
    public final void onStateChanged() {
        // This leaves state at 1, so the refresh below only stores the delay, and the shadows
        // appear once act finishes.
        startRecalculation();
        if (autoRefresh) {
            refreshShadows(delay);
        }
    }

    @Override
    public final void onStep(int index) {
        // Shows celebrate only on pawns that have payload actors and at least one recorded move.
        clearShadows();
        if (index >= 0 && index >= frameOffset) {
            int step = index - frameOffset;
            for (int i = 0, n = pawns.size; i < n; i++) {
                Object payload = pawns.get(i).getPayload();
                if (payload != null && payload instanceof EffectActor) {
                    Slot pawn = pawns.get(i);
                    boolean found = false;
                    for (int j = 0; j < moves.size; j++) {
                        if (moves.get(j).pawn == pawn) {
                            found = true;
                            break;
                        }
                    }
                    if (found)
                        ((EffectActor) payload).celebrate(step);
                }
            }
        }
        if (index >= 0 && index >= threshold) {
            refreshShadows(delay);
        }
    }

    @Override
    public final void onStateChange(int state, boolean halted) {
    }

    public final void startRecalculation() {
        clearShadows();
        state = 1;
        progress = 0;
        // Requesting a frame makes act run even when continuous rendering is off.
        Gdx.graphics.requestRendering();
    }

    @Override
    public final void act(float delta) {
        if (state == 1) {
            int i, index;
            long startTime = TimeUtils.millis();

            if (progress == 0) {
                // The grid takes the current model state, and every shown pawn's position is
                // recorded once as the baseline.
                ids = service.getModel().saveState(ids);
                grid.loadState(ids, false, true, true);

                //Save positions
                while (savedPositions.size < pawns.size)
                    savedPositions.add(new PawnPosition());
                savedPositions.truncate(pawns.size);
                for (i = 0; i < pawns.size; i++)
                    positioner.applyState(pawns.get(i), savedPositions.get(i));

                // Prepare shadows
                movePool.freeAll(moves);
                moves.clear();
            }

            int p, p0;
            // Handles at least one action per frame, then goes on while within about 5 ms
            for (p = progress,
                         p0 = progress,
                         index = grid.getHistory().size;
                 p < index && (p == p0 || (p & 2) != 0 || p + 2 >= index || TimeUtils.timeSinceMillis(startTime) <= 5L);
                 p++) {

                // Update action
                int action = grid.getHistory().get(p);
                grid.step(action);

                // Compute shadows
                for (i = 0; i < targets.size; i++) {
                    Slot pawn = targets.get(i), pawn0 = pawns.get(i);
                    // A slot whose shown pawn has no payload actor has nothing to copy.
                    if (pawn0.getPayloadAs() == null)
                        continue;
                    // Skipped when hasSameValue holds for the target and its shown slot.
                    if (pawn.hasSameValue(pawn0))
                        continue;

                    PawnPosition newp = tmpPosition;
                    positioner.applyState(pawn, newp);

                    PawnPosition oldp = savedPositions.get(i);
                    if (!oldp.equals(newp)) {

                        if (overlapTest == null || overlapTest.test(action, oldp, pawn, newp)) {
                            MoveEntry m = movePool.obtain();
                            m.actionIndex = action;
                            m.pawn = pawn0;
                            m.from.copyFrom(oldp);
                            m.to.copyFrom(newp);
                            m.overlaps = false;
                            moves.add(m);
                        }
                    }
                }

                // Revert action
                grid.loadState(ids, false, true, true);
            }
            progress = p;
            if (progress == index) {
                // Without a waiting refresh, the overlap check is skipped. Entries keep overlaps
                // false as recorded.
                state = pendingDelay < 0 ? 0 : 2;
                progress = 0;
            }
            Gdx.graphics.requestRendering();
        } else if (state == 2) {
            MoveEntry m, m2;
            int index;
            long startTime = TimeUtils.millis();

            // Compares each entry with the entries of all other actions that share its destination
            // parent. Both actors' bounds are moved to their destinations and tested as convex
            // polygons, and both entries are flagged on overlap. It runs under the same time
            // budget as state 1, but without a guaranteed first item.
            for (index = moves.size; progress < index && ((progress & 2) != 0 || progress + 2 >= index || TimeUtils.timeSinceMillis(startTime) <= 5L); progress++) {
                m = moves.get(progress);
                for (int j = 0; j < index; j++) {
                    m2 = moves.get(j);
                    if (m2.actionIndex != m.actionIndex) {
                        boolean overlaps = false;
                        if (m.to.parent == m2.to.parent) {
                            // The casts need payloads to be EffectActor instances.
                            EffectActor a1 = (EffectActor) m.pawn.getPayloadAs();
                            EffectActor a2 = (EffectActor) m2.pawn.getPayloadAs();
                            if (a1 != null && a2 != null && a1 != a2) {
                                Polygon p1 = a1.getTransformedBounds();
                                Polygon p2 = a2.getTransformedBounds();
                                m.to.applyToPolygon(p1);
                                m2.to.applyToPolygon(p2);
                                overlaps = Intersector.overlapConvexPolygons(p1, p2);
                            }
                        }

                        if (overlaps)
                            m.overlaps = m2.overlaps = true;
                    }
                }
            }
            if (progress == index) {
                state = 0;
            } else
                Gdx.graphics.requestRendering();
        }
        // Once idle, the waiting refresh runs with the time left. Its clearShadows resets
        // pendingDelay to -1, so it runs only once.
        if (pendingDelay >= 0) {
            pendingDelay = Math.max(0, pendingDelay - delta);
            if (state == 0)
                refreshShadows(pendingDelay);
        }
        // Re-reads the shadows preference each frame and refreshes at once, with no delay, when it
        // changes.
        if (lastShadowsEnabled != (service.getModel().getConfig()
                .game.getPrefs().getBoolean("shadows", true))) {
            lastShadowsEnabled = service.getModel().getConfig()
                    .game.getPrefs().getBoolean("shadows", true);
            refreshShadows(0f);
        }
    }

    /*
     * Clears the shadows and shows them again once the recalculation is done
     */
    private void refreshShadows(float delay) {
        // When recalculation is running, the delay is only stored for act. If any entry overlaps,
        // no shadow is shown at all. When show is false, the shadows are simply cleared.
        clearShadows();
        final boolean show = shadowMode != 0 && service.getModel().getConfig().hasOpenSeatIn(service.getModel().getActiveMask()) && (forceShadows || service.getModel().getConfig().game.getPrefs().getBoolean("shadows", true));

        if (show) {
            // Show shadows if recalculation is done
            if (state != 0) {
                pendingDelay = delay;
            } else if (!hasOverlaps()) {
                IntArray h = service.getModel().getHistory();
                for (int i = 0, n = h.size; i < n; i++) {
                    showShadow(h.get(i), null, false, delay);
                }
            }
        }
    }

    private boolean hasOverlaps() {
        for (int i = 0; i < moves.size; i++) {
            if (moves.get(i).overlaps)
                return true;
        }
        return false;
    }

    /**
     * Creates one copy per entry that matches the action, and the pawn too when one is given. Each
     * copy is placed at the entry's destination and faded in according to shadowMode. A click
     * starts that action.
     */
    private void showShadow(final int action, final Slot pawn, boolean force, float delay) {
        if (shadowMode == 0)
            return;
        if (!service.getModel().getConfig().hasOpenSeatIn(service.getModel().getActiveMask()))
            return;
        if (!forceShadows && !force && !service.getModel().getConfig().game.getPrefs().getBoolean("shadows", true))
            return;

        for (int i = 0; i < moves.size; i++) {
            MoveEntry m = moves.get(i);
            if (m.actionIndex == action && (pawn == null || m.pawn == pawn)) {
                final Actor a = ((EffectActor) m.pawn.getPayloadAs()).newInstance();
                if (a != null) {
                    m.to.applyTo(a, true);
                    if (shadowMode == 1) {
                        // After the delay, this loops forever: a 0.5 s rise to alpha 0.5, then a
                        // 0.5 s fade to 0, so each pulse takes one second.
                        a.getColor().a = 0;
                        a.addAction(Actions.delay(delay,
                                Actions.forever(Actions.sequence(Actions.alpha(0.5f, 0.5f, Interpolation.pow2Out),
                                        Actions.fadeOut(0.5f, Interpolation.pow2Out)))));
                    } else if (shadowMode == 4) {
                        a.getColor().a = 0;
                        a.addAction(Actions.delay(delay, Actions.alpha(0.4f, 0.5f, Interpolation.fade)));
                    } else if (shadowMode == 2) {
                        a.getColor().a = 0;
                        a.addAction(Actions.delay(delay, Actions.alpha(0.25f, 0.5f, Interpolation.fade)));
                    } else if (shadowMode == 3) {
                        a.getColor().a = 0;
                        a.addAction(Actions.delay(delay, Actions.alpha(0.1f, 0.5f, Interpolation.fade)));
                    } else {
                        throw new RuntimeException("Unsupported shadow mode");
                    }
                    a.addListener(new ClickListener() {
                        @Override
                        public final void clicked(InputEvent event, float x, float y) {
                            if (!service.getModel().getConfig().hasOpenSeatIn(service.getModel().getActiveMask()))
                                return;
                            // Cancels every touch focus on the stage, then removes the shadows
                            // before starting the action.
                            event.getTarget().getStage().cancelTouchFocusExcept((EventListener) null, (Actor) null);
                            clearShadows();
                            service.start(action, true, false);
                        }
                    });
                    // Each entry holds at most one actor, so clearShadows must run before shadows
                    // are shown again.
                    if (m.actor != null)
                        throw new GdxRuntimeException("Dispose shadows before creating new ones !");
                    m.actor = a;
                }
            }
        }
    }

    @Override
    public final void onFinish() {
    }

    @Override
    public final void onComplete() {
    }
}
