/*
 * Wraps another scene2d action so that a shared counter goes up while the wrapper is attached to
 * an actor and goes down when it is detached. Counter reports enabled while at least one such
 * wrapper is attached. obtain takes the wrapper from the Actions pool and must supply both the
 * inner action and the listener, since setActor throws without them. act forwards to the inner
 * action only after checking that both are on the same actor.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;

public class CountedAction extends Action {

    public interface CounterListener extends Toggleable {
        void acquire();

        void release();
    }

    public static class Counter implements CounterListener {
        private int count;

        @Override
        public final void acquire() {
            count++;
        }

        @Override
        public final void release() {
            count--;
        }

        @Override
        public boolean isEnabled() {
            // True while acquires outnumber releases; two attached wrappers with one finished
            // leave count at 1.
            return count > 0;
        }
    }

    private Action action;
    private CounterListener listener;

    public static CountedAction obtain(CounterListener counter, Action action) {
        final CountedAction a = Actions.action(CountedAction.class);
        a.listener = counter;
        a.action = action;
        return a;
    }

    @Override
    public void reset() {
        super.reset();
        // Detaching the inner action first lets it go back to its own pool, if it has one.
        action.setActor(null);
        action = null;
        listener = null;
        // Action.reset clears the actor, so an actor still set here is treated as a broken state.
        if (this.actor != null)
            throw new RuntimeException();
    }

    @Override
    public final void restart() {
        super.restart();
        if (action != null)
            action.restart();
    }

    @Override
    public final void setActor(Actor actor) {
        // The old actor and the listener are read before super.setActor, because detaching can
        // hand this action back to its pool, whose reset clears listener and action.
        Actor oldActor = this.actor;
        CounterListener l = listener;

        if (action == null)
            throw new RuntimeException();
        if (listener == null)
            throw new RuntimeException();

        if (action != null)
            action.setActor(actor);
        super.setActor(actor);

        if (l != null) {
            // Only attaching (null to an actor) acquires and only detaching releases. Moving
            // straight from one actor to another changes nothing, which keeps acquire and release
            // paired.
            if (oldActor != null && actor == null) {
                l.release();
                return;
            }
            if (oldActor == null && actor != null) {
                l.acquire();
                return;
            }
        }
    }

    @Override
    public final boolean act(float delta) {
        if (getActor() != action.getActor())
            throw new RuntimeException();
        if (this.actor == null)
            throw new RuntimeException();
        if (action.getActor() == null)
            throw new RuntimeException();

        // When the inner action finishes this returns true, and the actor then removes the
        // wrapper, which releases the counter.
        return action.act(delta);
    }


    @Override
    public String toString() {
        return "AnimCountedAction [action=" + action + "]";
    }

}
