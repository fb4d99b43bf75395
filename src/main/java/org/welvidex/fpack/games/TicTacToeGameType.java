/*
 * Builds the screens for tic-tac-toe. The setup panel offers only blue and red seats, createGame
 * makes a TicTacToe either new or from a saved state, and createScreen builds a MenuWidget from
 * the sprites, the cross and circle atlas regions, the label styles, the shader and the sounds.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import org.welvidex.games.TicTacToe;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.board.view.MenuWidget;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.util.AssetGroup;

public final class TicTacToeGameType extends GameWidgetFactory {

	public TicTacToeGameType(final FPackGame2 game) {
		// Every asset listed in the second group is one that createScreen reads through
		// context.file or passes to the widget.
		super(game, "tictactoe", new AssetGroup(), new AssetGroup(GameAssets.ticTacToeSprites, GameAssets.ticTacToeAtlas, GameAssets.bassSound, GameAssets.errorSound, GameAssets.fontDistanceShader));
	}

	@SuppressWarnings("unchecked")
	@Override
	public final PlayerSelectPanel<TicTacToe.TicTacToeProfile> createPlayerList(boolean local, PlayerSelectPanel.SelectionListener listener) {
		final PlayerSelectPanel<TicTacToe.TicTacToeProfile> playerList = super.createPlayerList(local, listener);
		// The seat model's existing colors are cleared first, so only the two colors set next are
		// offered.
		playerList.seatView.model.colors.clear();
		playerList.seatView.setColors(new Color[]{Color.BLUE, Color.RED});

		return playerList;
	}

	@Override
	public final Match createGame(final GameSetup cfg, final int[] state) {
		TicTacToe match = new TicTacToe(cfg);
		if (state != null) {
			// A null state starts a new game; otherwise the saved integer array is loaded into the
			// new match.
			match.loadState(state, false, true, true);
		}
		return match;
	}

	@Override
	public final BorderHost createGameActor(Match match_) {
		TicTacToe match = (TicTacToe) match_;
		// The cast requires a TicTacToe match, and the host is then built by the base factory with
		// nothing added.
		BorderHost host = super.createGameActor(match);

		return host;
	}

	@Override
	public final BorderHost createScreen(Match match_) {
		TicTacToe match = (TicTacToe) match_;

		// The cross and circle regions come from one atlas, and the distance-field shader is
		// fetched here and handed to the widget.
		return new MenuWidget(match, context.transition, GameAssets.ticTacToeSprites.get(context.file),
			GameAssets.ticTacToeAtlas.get(context.file).findRegion("cross"),
			GameAssets.ticTacToeAtlas.get(context.file).findRegion("circle"),
			context.skin.get("russo-14-2x", Label.LabelStyle.class),
			GameAssets.fontDistanceShader.get(context.file),
			context.skin.getDrawable("black-mini-frame"),
			context.skin.get("default-black", Label.LabelStyle.class),
			GameAssets.bassSound, GameAssets.errorSound);
	}
}
