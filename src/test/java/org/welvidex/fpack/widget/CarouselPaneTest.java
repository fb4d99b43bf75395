/*
 * Drives a CarouselPane with synthetic keyDown events handed straight to its listeners, without a
 * stage. After each press the test lets the pane act long enough to settle, then checks which
 * child it reports as current. Each item is as wide as the pane, so exactly one item fits the view
 * at a time.
 */
package org.welvidex.fpack.widget;

import static org.junit.Assert.assertSame;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welvidex.HeadlessGdx;

public class CarouselPaneTest {

    private CarouselPane carousel;

    @BeforeClass
    public static void startGdx() {
        HeadlessGdx.start();
    }

    /**
     * Target and listener actor are both the carousel, as if the stage had routed the key to it.
     */
    private void press(int keyCode) {
        InputEvent event = new InputEvent();
        event.setType(InputEvent.Type.keyDown);
        event.setKeyCode(keyCode);
        event.setListenerActor(carousel);
        event.setTarget(carousel);
        for (EventListener listener : carousel.getListeners())
            listener.handle(event);
    }

    /**
     * Thirty ticks of 0.1 seconds give the pane three seconds of simulated time to finish moving.
     */
    private void settle() {
        for (int i = 0; i < 30; i++)
            carousel.act(0.1f);
    }

    @Test
    public void keysMoveTheCentredItemAndTheCarouselSnapsToIt() {
        carousel = new CarouselPane();
        Actor[] items = {new Actor(), new Actor(), new Actor(), new Actor()};
        for (Actor item : items)
            ((Table) carousel.getActor()).add(item).size(100);
        // Width 100 matches the item size, so one item fills the view.
        carousel.setSize(100, 100);
        carousel.validate();

        settle();
        assertSame(items[0], carousel.getCurrent());
        press(Input.Keys.RIGHT);
        settle();
        assertSame(items[1], carousel.getCurrent());
        // END jumps to the last of four items, index 3; LEFT then steps back one, to 2.
        press(Input.Keys.END);
        settle();
        assertSame(items[3], carousel.getCurrent());
        press(Input.Keys.LEFT);
        settle();
        assertSame(items[2], carousel.getCurrent());
    }
}
