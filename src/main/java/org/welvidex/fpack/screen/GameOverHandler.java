/*
 * Shows the result overlay when a match ends and turns the player's choice in that overlay into an
 * action on the owning game screen: back to setup, a rematch with a fresh setup, or the main menu.
 * The handler holds only the owner and reads the current board from it when the match finishes, so
 * nothing is shown if no board is active.
 */
package org.welvidex.fpack.screen;

import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.widgets.ActorFitUtils;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.backgammon.widgets.Toggleable;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.ResultOverlay;

public final class GameOverHandler<V extends Preset<V>> extends Match.NullListener {

	private final GameScreen<V> owner;

	public GameOverHandler(GameScreen<V> owner) {
		this.owner = owner;
	}

	@Override
	public final void onFinish() {
		BorderHost<V, ?> board = owner.getGame();
		// No board means no finished model to read results from, so the overlay is skipped.
		if (board == null) return;

		ResultOverlay.ResultListener listener = new ResultOverlay.ResultListener() {
			@Override
			public final void onNewGame() {
				owner.showSetup(false);
			}

			@Override
			public final String describe(GameSetup<?> setup, int selected) {
				// The overlay hands the setup back untyped; it is cast to this screen's preset
				// type so the mode can pick the label.
				return owner.getMode().getOptionLabel((GameSetup<V>) setup, selected);
			}

			@Override
			public final void onContinue() {
				// Builds the next setup from the finished model's config, so the rematch reuses
				// its players and options.
				GameSetup<V> playerSetup = owner.getMode().createSetup(owner.getGame().getModel());
				PlayerSelectPanel<V> customPlayers = owner.mode.createPlayerList(false, null);
				// The seat view must take the new layout before the setup is handed to the
				// selection listener below.
				customPlayers.seatView.setLayout(playerSetup);
				owner.new SetupListener(false).onSelected(playerSetup);
			}

			@Override
			public final void onHome() {
				owner.returnToMenu();
			}
		};
		// The board is passed as a Toggleable only when it implements that interface, otherwise
		// null.
		ResultOverlay.show((board instanceof Toggleable ? (Toggleable) board : null), owner.getConfig(), owner.activity, board.getModel().getConfig(), board.getModel().getResult(),
				board.getModel().getRules(), owner.getStage2(), ActorFitUtils.computeRotation(board.getModel()), listener);
	}

}
