package org.welvidex.backgammon.search;

import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.TimeUtils;

import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.search.BitIndexedResource;
import org.welvidex.search.MoveSelector;
import org.welvidex.search.RandomMoveSelector;
import org.welvidex.search.TimeBoundedTask;

/**
 * Plays the computer seats of a match. The AI of a seat is the one its game makes with
 * {@link Preset#createHelper} for the AI profile sitting there (a random mover where the game has
 * no AI profiles). A {@link MoveSelector} answers at
 * once; a {@link TimeBoundedTask} reads the match in advance() and searches in getResult() on a
 * thread of its own, and is told to expire once its budget is spent. {@link #pick()} gives -1 until
 * a move is ready, so a frame never waits for a search.
 */
public class MovePicker<G extends Preset<G>> implements Disposable {

    private final Match<G> model;
    private final BitIndexedResource[] helpers;
    private final PlayerProfile[] profiles;
    /** A task that was told to expire stays stopped, so its seat gets a new one. */
    private final boolean[] expired;

    private Thread thread;
    private TimeBoundedTask task;
    private int taskSeat;
    private int[] taskState;
    private int[] scratch;
    private long taskStart;
    private volatile boolean done;
    private volatile int result;

    public MovePicker(Match<G> model) {
        this.model = model;
        final int seats = model.getConfig().getPlayerCount();
        this.helpers = new BitIndexedResource[seats];
        this.profiles = new PlayerProfile[seats];
        this.expired = new boolean[seats];
    }

    /**
     * @return the move chosen by the AI of a computer seat that is to move, or -1 while there is none
     */
    public int pick() {
        if (task != null) {
            return poll();
        }
        // A search that was cancelled may still be winding down; searches share static state.
        if (thread != null && thread.isAlive() || model.isFinished()) {
            return -1;
        }
        for (int seat = 0; seat < helpers.length; seat++) {
            if ((model.getActiveMask() & (1 << seat)) == 0) {
                continue;
            }
            final BitIndexedResource helper = helperFor(seat);
            if (helper instanceof MoveSelector) {
                final int move = ((MoveSelector) helper).pickMove(model.getActiveMask());
                if (move != -1) {
                    return move;
                }
            } else if (helper instanceof TimeBoundedTask) {
                start(seat, (TimeBoundedTask) helper);
                return -1;
            }
        }
        return -1;
    }

    private BitIndexedResource helperFor(int seat) {
        final PlayerProfile profile = model.getConfig().getPlayer(seat);
        if (profile != profiles[seat] || expired[seat]) {
            release(seat);
            profiles[seat] = profile;
            final Preset<G> game = model.getConfig().game;
            for (int level = 0; profile.isAi() && level < game.sheets.size; level++) {
                if (game.sheets.get(level).getEffectiveId().equals(profile.getEffectiveId())) {
                    helpers[seat] = game.createHelper(level, model, seat);
                    break;
                }
            }
            // A game that names no computer players of its own (memory) is offered the common
            // ones by the setup: seated there, they play a legal move at random.
            if (profile.isAi() && !game.hasSheets())
                helpers[seat] = new RandomMoveSelector<>(model, seat);
        }
        return helpers[seat];
    }

    private void start(int seat, final TimeBoundedTask helper) {
        task = helper;
        taskSeat = seat;
        taskState = model.saveState(null);
        taskStart = TimeUtils.millis();
        done = false;
        helper.advance();
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                result = helper.getResult();
                done = true;
            }
        }, "MovePicker");
        thread.setDaemon(true);
        thread.start();
    }

    private int poll() {
        scratch = model.saveState(scratch);
        if (!Match.sameState(taskState, scratch)) {
            // The match moved on (undo, a new game): the search no longer fits it.
            task.requestStop();
            expired[taskSeat] = true;
            task = null;
            return -1;
        }
        if (!done) {
            // Called again on later frames: some searches hold expiry back until they have a move.
            if (TimeUtils.timeSinceMillis(taskStart) > task.getBudgetMillis()) {
                task.onExpire();
                expired[taskSeat] = true;
            }
            return -1;
        }
        task = null;
        return result;
    }

    private void release(int seat) {
        if (helpers[seat] != null) {
            helpers[seat].dispose();
            helpers[seat] = null;
        }
        expired[seat] = false;
    }

    @Override
    public void dispose() {
        if (task != null) {
            task.requestStop();
            task = null;
        }
        for (int seat = 0; seat < helpers.length; seat++) {
            release(seat);
        }
    }
}
