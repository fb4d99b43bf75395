/*
 * Keeps the rows of a PlayerPanel showing the model's clock, each optionally prefixed by its slot
 * label from the rules. A slot listener sets one bit per changed slot in pendingMask, and act
 * rewrites only the marked rows, except that every row is rewritten whenever the whole-second
 * value of the time changes. A timer requests rendering every second, starting after half a
 * second, so that act keeps being driven even when nothing else asks for a frame. onStart detaches
 * the listener and cancels the timer.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Timer;

import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.util2.StringUtils;

public class StatusUpdater extends BorderHost.ListenerAdapter {

    private final Timer.Task refreshTask;
    private final BorderHost<?, ?> owner;
    private final PlayerPanel target;
    private final SlotGroup.SlotListener listener;
    /**
     * One bit per slot, so it can track slots 0 through 31; -1 marks every row.
     */
    private int pendingMask;
    /**
     * Starts at 0, so while the time is below 1 no row is written until a slot changes or the
     * second ticks over.
     */
    private int lastSecond = 0;

    public StatusUpdater(final BorderHost<?, ?> owner, PlayerPanel target, boolean withSlotLabels) {
        this.owner = owner;
        this.target = target;
        if (withSlotLabels && owner.getModel().getRules() != null) {
            listener = new SlotGroup.SlotListener() {

                @Override
                public void onSlotChanged(int index) {
                    pendingMask |= (1 << index);
                    /* request a redraw so the changed slot gets updated */
                    Gdx.graphics.requestRendering();
                }
            };
            owner.getModel().getRules().addListener(listener);
        } else {
            listener = null;
        }
        refreshTask = Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                Gdx.graphics.requestRendering();
            }
        }, 0.5f, 1f);
    }

    @Override
    public void onStart() {
        if (listener != null) {
            owner.getModel().getRules().removeListener(listener);
        }
        refreshTask.cancel();
    }

    @Override
    public void act(float delta) {
        // The cast keeps only the whole part of getTime; 12.2 and 12.7 both give 12, so a full
        // refresh happens only when the value reaches 13.
        final int sec = (int) owner.getModel().getTime();
        if (sec != lastSecond) {
            lastSecond = sec;
            pendingMask = -1;
        }
        if (pendingMask != 0) {
            final String clockString = StringUtils.formatTime(owner.getModel().getTime());
            // Without rules only row 0 is written. When rules exist but labels were not requested,
            // each slot row still gets the plain clock.
            final int n = owner.getModel().getRules() != null ? owner.getModel().getRules().getSlotCount() : 1;
            for (int i = 0; i < n; i++) {
                if ((pendingMask & (1 << i)) != 0) {
                    writeEntry(target, i, clockString);
                }
            }
            pendingMask = 0;
        }
    }

    protected void writeEntry(PlayerPanel target, int defaultSlot, String clockString) {
        // The label prefix depends on whether a listener was registered, not only on whether rules
        // exist; subclasses may override this method to format rows differently.
        if (listener != null) {
            target.setRowText(defaultSlot, owner.getModel().getRules().getSlotLabel(defaultSlot) + " - " + clockString);
        } else {
            target.setRowText(defaultSlot, clockString);
        }
    }
}
