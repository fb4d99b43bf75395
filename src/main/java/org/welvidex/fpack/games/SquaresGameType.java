/*
 * Builds the screens and panels for the squares game. The setup page and the summary panel both
 * map the option "board.type" values 0 to 4 to the same five board-size keys. createGame makes a
 * SquaresGame, either new or from saved state. createScreen uses the stored board type directly as
 * an index into GameAssets.miniSquareSprites: it loads that sprite set before building the board
 * widget and unloads it when the widget is disposed.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import org.welvidex.games.SquaresGame;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.board.view.BoardWidget;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.InfoBuilder;
import org.welvidex.fpack.widget.OptionButton;
import org.welvidex.fpack.widget.PanelBinding;
import org.welvidex.fpack.widget.PlayerPanel;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.util.AssetGroup;

public final class SquaresGameType extends GameWidgetFactory {

	public SquaresGameType(final FPackGame2 game) {
		// Passes the name "squares", an empty first asset group, and a second group holding the
		// click and error sounds that createScreen later hands to the board widget.
		super(game, "squares", new AssetGroup(), new AssetGroup(GameAssets.clickSound, GameAssets.errorSound));
	}

	@Override
	public final Actor createExtraPanel(final GameSetup cfg) {
		final InfoBuilder builder = new InfoBuilder(context.skin, context.bundle, cfg);
		return builder
			.addValue("board.type", 0, "squares.4x3.mini")
			.addValue("board.type", 1, "squares.4x3.small")
			.addValue("board.type", 2, "squares.4x3.medium")
			.addValue("board.type", 3, "squares.4x3.large")
			.addValue("board.type", 4, "squares.4x3.xlarge")
			.build();
	}

	@SuppressWarnings("unchecked")
	@Override
	public final PlayerSelectPanel<SquaresGame.SquaresSettings> createPlayerList(boolean local, PlayerSelectPanel.SelectionListener listener) {
		final PlayerSelectPanel<SquaresGame.SquaresSettings> playerList = super.createPlayerList(local, listener);

		playerList.seatView.setColors(new Color[]{Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW, Color.MAGENTA, Color.ORANGE});
		// Gives the game settings page the board-size title before the size buttons are placed in
		// its content table.
		playerList.getLabel("game.settings").setText(context.bundle.get("squares.board.size"));
		final Table content = playerList.getPageContent("game.settings");
		ButtonGroup group = new ButtonGroup();
		// All five buttons share one group and one preference binding on "board.type", and each
		// button is given its index, 0 to 4, as the value tied to that preference.
		final OptionButton.PreferenceValue prefval = new OptionButton.PreferenceValue(game, "board.type");

		// A minimum of zero keeps the group from forcing a button to stay checked while buttons
		// are added one by one in their initial states.
		group.setMinCheckCount(0);
		content.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "squares.4x3.mini", group, 0, false, prefval)).left().row();
		content.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "squares.4x3.small", group, 1, false, prefval)).left().row();
		content.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "squares.4x3.medium", group, 2, false, prefval)).left().row();
		content.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "squares.4x3.large", group, 3, false, prefval)).left().row();
		content.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "squares.4x3.xlarge", group, 4, false, prefval)).left().row();

		// Once all five buttons are in the group, at least one size must stay checked, so the
		// player cannot clear the selection.
		group.setMinCheckCount(1);
		return playerList;
	}

	@Override
	public final Match createGame(final GameSetup cfg, final int[] state) {
		SquaresGame match = new SquaresGame(cfg);
		// A null state starts a new game; otherwise the saved integer array is loaded into the
		// fresh match.
		if (state != null) {
			match.loadState(state, false, true, true);
		}
		return match;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final BorderHost<SquaresGame.SquaresSettings, SquaresGame> createGameActor(Match match_) {
		SquaresGame match = (SquaresGame) match_;
		final BorderHost<SquaresGame.SquaresSettings, SquaresGame> host = super.createGameActor(match);

		final PlayerPanel playerPanel = new PlayerPanel(context, host);
		// The PanelBinding ties the player panel to the host and is registered as one of the
		// host's listeners.
		host.addListener2(new PanelBinding(host, playerPanel));

		return host;
	}

	@Override
	public final BorderHost createScreen(Match match_) {
		SquaresGame match = (SquaresGame) match_;
		// The stored index picks the sprite set: a board type of 2 ("squares.4x3.medium") loads
		// and draws GameAssets.miniSquareSprites[2].
		final int boardType = match.getConfig().getOptions().getInteger("board.type");

		// The load blocks so that the get call below already has the asset when the widget is
		// built.
		GameAssets.miniSquareSprites[boardType].loadBlocking(context.file);

		return new BoardWidget(match, context.transition,
			GameAssets.miniSquareSprites[boardType].get(context.file),
			context.skin.getDrawable("white"), GameAssets.clickSound, GameAssets.errorSound) {
			// Runs the widget's own cleanup first, then unloads the sprite set chosen by the board
			// type captured when this screen was made, so the screen releases exactly what it
			// loaded.
			@Override
			public final void dispose() {
				super.dispose();
				GameAssets.miniSquareSprites[boardType].unload(context.file);
			}
		};
	}
}
