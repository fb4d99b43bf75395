/*
 * Holds a touch on a plain actor and advances time through act, checking that RepeatClickListener
 * asks delayFor once per repeat with counts 0, 1, 2 and so on, waits each returned delay, and
 * stops repeating on touchUp.
 */
package org.welvidex.fpack.widget;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.utils.IntArray;

import org.junit.Test;

public class RepeatClickListenerTest {

    private final Actor button = new Actor();
    private final IntArray calls = new IntArray();

    private void touch(RepeatClickListener listener, InputEvent.Type type) {
        InputEvent event = new InputEvent();
        event.setType(type);
        event.setListenerActor(button);
        event.setTarget(button);
        event.setTouchFocus(false);
        listener.handle(event);
    }

    @Test
    public void holdingRepeatsWithTheReturnedDelaysAndReleaseStops() {
        button.setSize(64, 64);
        RepeatClickListener undo = new RepeatClickListener() {
            @Override
            protected float delayFor(int count) {
                calls.add(count);
                // The first wait is 0.4 seconds and every later one 0.1, so the timings below can
                // be traced.
                return count == 0 ? 0.4f : 0.1f;
            }
        };
        button.addListener(undo);

        touch(undo, InputEvent.Type.touchDown);
        assertEquals("[0]", calls.toString());
        button.act(0.3f);
        assertEquals("[0]", calls.toString());
        // 0.3 plus 0.15 is 0.45, past the first 0.4-second delay, so count 1 is asked for.
        button.act(0.15f);
        assertEquals("[0, 1]", calls.toString());
        button.act(0.2f);
        // Another 0.2 seconds covers two 0.1-second repeats, adding counts 2 and 3.
        assertEquals("[0, 1, 2, 3]", calls.toString());

        touch(undo, InputEvent.Type.touchUp);
        button.act(1f);
        assertEquals("[0, 1, 2, 3]", calls.toString());
        // Release leaves no action on the button, so a further second of act asks for no more
        // delays.
        assertEquals(0, button.getActions().size);
    }
}
