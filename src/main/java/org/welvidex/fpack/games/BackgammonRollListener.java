/*
 * Keeps a player panel row in step with the game: when a slot changes, that row shows the slot's
 * player name, a " - " separator and the slot value reported by the rules.
 */
package org.welvidex.fpack.games;

import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.games.BackgammonGame;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.fpack.widget.PlayerPanel;

final class BackgammonRollListener implements SlotGroup.SlotListener {
    final PlayerPanel panel;
    final BorderHost host;

    BackgammonRollListener(PlayerPanel panel, BorderHost host) {
        this.panel = panel;
        this.host = host;
    }

    @Override
    public final void onSlotChanged(int slot) {
        // The host's model must be a BackgammonGame, or the cast throws ClassCastException.
        panel.setRowText(slot, ((BackgammonGame) host.getModel()).getConfig().getPlayer(slot).getName() + " - " + ((BackgammonGame) host.getModel()).getRules().getSlotValue(
                slot));
    }

}
