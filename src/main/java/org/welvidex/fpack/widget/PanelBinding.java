package org.welvidex.fpack.widget;

import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.widgets.BorderHost;

/**
 * Keeps a slot listener (a PlayerPanel, or a listener that writes into one) up to date with the
 * slots of the host's current match: it is attached to the match's SlotGroup, moved to the new
 * one when the host starts another match, and told about every slot when that happens.
 */
public class PanelBinding implements BorderHost.Listener {

    private final BorderHost<?, ?> host;
    private final SlotGroup.SlotListener listener;
    private SlotGroup slots;

    public PanelBinding(BorderHost<?, ?> host, SlotGroup.SlotListener listener) {
        this.host = host;
        this.listener = listener;
        bind();
    }

    /**
     * Follows the host's current SlotGroup; every slot is reported when the group changes. Returns
     * whether it changed.
     */
    private boolean bind() {
        final SlotGroup current = host.getModel() == null ? null : host.getModel().getRules();
        if (current == slots)
            return false;
        if (slots != null)
            slots.removeListener(listener);
        slots = current;
        if (slots != null) {
            slots.addListener(listener);
            refresh();
        }
        return true;
    }

    private void refresh() {
        for (int i = 0, n = slots.getSlotCount(); i < n; i++)
            listener.onSlotChanged(i);
    }

    @Override
    public void onStart() {
        if (!bind() && slots != null)
            refresh();
    }

    @Override
    public void onStep(int step) {
    }

    @Override
    public void onStateChange(int state, boolean active) {
    }

    @Override
    public void onComplete() {
        if (slots != null)
            refresh();
    }

    @Override
    public void act(float delta) {
        bind();
    }
}
