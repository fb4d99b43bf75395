/*
 * Checks that setting the spacing after a layout changes the preferred height at once, with the
 * lines rewrapped and no second validate call.
 */
package org.welvidex.backgammon.widgets;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.scenes.scene2d.Actor;

import org.junit.Test;

public class FlowGroupTest {

    @Test
    public void spacingSetAfterALayoutWrapsTheLinesAgain() {
        FlowGroup flow = new FlowGroup();
        for (int i = 0; i < 2; i++) {
            Actor child = new Actor();
            child.setSize(40, 20);
            flow.addActor(child);
        }
        flow.setSize(100, 100);
        flow.validate();
        assertEquals("both children on one line", 20, flow.getPrefHeight(), 0);
        // 40 + 30 + 40 no longer fits in 100: the second child goes to a line of its own.
        flow.setSpacing(30);
        assertEquals(20 + 30 + 20, flow.getPrefHeight(), 0);
    }
}
