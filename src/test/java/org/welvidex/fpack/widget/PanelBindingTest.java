/*
 * Checks that PanelBinding reports slot changes from whichever match its host currently returns.
 * Host is a stub whose only real state is the match field behind getModel. Construction reports
 * slots 0 and 1 at once. Setting a slot on the bound match reports just that slot. After the match
 * is swapped and onStart is called, the binding reports the new match's slots and no longer hears
 * the old one.
 */
package org.welvidex.fpack.widget;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.utils.IntArray;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welvidex.HeadlessGdx;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Slot;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.backgammon.widgets.ViewFitter;
import org.welvidex.games.ReversiGame;

public class PanelBindingTest {

    /**
     * Built once after the headless backend starts; each test run makes its two-seat matches from
     * it.
     */
    private static ReversiGame.GameInfo info;

    @BeforeClass
    public static void startGdx() {
        HeadlessGdx.start();
        info = new ReversiGame.GameInfo(new PlayerRegistry());
    }

    /** A view whose match the test swaps, as a host does when a new game starts. */
    private static final class Host implements BorderHost<ReversiGame.GameInfo, ReversiGame> {
        ReversiGame match;
        public float getBorderWidth() { return 0; }
        public void start(int meat, boolean rev, boolean styles) { }
        public void attach(Slot slot) { }
        public void addListener2(Listener listener) { }
        public void removeListener(Listener listener) { }
        public void setEnabled(boolean e) { }
        public boolean isActive() { return true; }
        public ReversiGame getModel() { return match; }
        public ViewFitter getPalette() { return null; }
        public int getCount() { return 0; }
    }

    @Test
    public void bindingReportsTheSlotsOfTheHostsCurrentMatch() {
        final IntArray reported = new IntArray();
        Host host = new Host();
        ReversiGame first = new ReversiGame(info.createRunOfSize(2));
        host.match = first;
        PanelBinding binding = new PanelBinding(host, new SlotGroup.SlotListener() {
            @Override
            public void onSlotChanged(int slotId) {
                reported.add(slotId);
            }
        });
        // A two-seat run has slots 0 and 1, and both are reported as soon as the binding is made.
        assertEquals("[0, 1]", reported.toString());

        reported.clear();
        first.getRules().setSlot(1, 9, false);
        assertEquals("[1]", reported.toString());

        ReversiGame second = new ReversiGame(info.createRunOfSize(2));
        host.match = second;
        reported.clear();
        // onStart reads getModel again, so the binding moves over to the second match.
        binding.onStart();
        assertEquals("[0, 1]", reported.toString());

        reported.clear();
        first.getRules().setSlot(0, 5, false);
        second.getRules().setSlot(1, 5, false);
        // Only the second match's change appears, so the first match's slot 0 went unheard after
        // the rebind.
        assertEquals("[1]", reported.toString());
    }
}
