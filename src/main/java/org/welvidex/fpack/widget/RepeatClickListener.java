package org.welvidex.fpack.widget;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Press-and-hold repeat (undo and redo buttons). delayFor(0) runs on touch down; while the press
 * lasts, delayFor(count) runs again each time the delay returned by the previous call has passed.
 * Leaving the actor or lifting the pointer stops the repeat.
 */
public abstract class RepeatClickListener extends ClickListener {

    private int count;
    private float remaining;

    private final Action repeater = new Action() {
        @Override
        public boolean act(float delta) {
            if (!isPressed())
                return true;
            remaining -= delta;
            while (remaining <= 0 && isPressed())
                remaining += delayFor(++count);
            return false;
        }
    };

    /**
     * Does the repeated job for the count-th time (0 on touch down) and returns the time to wait
     * before the next one.
     */
    protected abstract float delayFor(int count);

    @Override
    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        if (!super.touchDown(event, x, y, pointer, button))
            return false;
        final Actor actor = event.getListenerActor();
        actor.removeAction(repeater);
        repeater.restart();
        count = 0;
        remaining = delayFor(0);
        actor.addAction(repeater);
        return true;
    }
}
