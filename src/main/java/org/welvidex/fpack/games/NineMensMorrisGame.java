/*
 * Builds the screen and model for Nine Men's Morris on top of GameWidgetFactory. createScreen
 * resolves the morris board sprites, two regions of the pawn atlas, skin styles and the
 * distance-field shader and hands them, with two sound descriptors, to a TrackLevelActor.
 * createGameActor attaches a PlayerPanel to the base host, and createPlayerList sets the seat
 * model to opposite mode. Both asset groups given to the superclass list the board sprites and
 * pawn atlas; the second also lists the sounds and shader.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.scenes.scene2d.ui.Label;

import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.board.view.TrackLevelActor;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.PlayerPanel;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.util.AssetGroup;

public final class NineMensMorrisGame extends GameWidgetFactory
{
	@Override
	public final BorderHost<org.welvidex.games.NineMensMorrisGame.NineMensMorrisConfig, org.welvidex.games.NineMensMorrisGame> createGameActor(Match game)
	{
		// The cast throws ClassCastException if the match is not a Nine Men's Morris model.
		final BorderHost<org.welvidex.games.NineMensMorrisGame.NineMensMorrisConfig, org.welvidex.games.NineMensMorrisGame> ret = super.createGameActor((org.welvidex.games.NineMensMorrisGame) game);
		new PlayerPanel(context, ret);
		return ret;
	}


	@Override
	public final BorderHost<?, ?> createScreen(Match g)
	{
		final org.welvidex.games.NineMensMorrisGame game = (org.welvidex.games.NineMensMorrisGame) g;
		// findRegion returns null if the pawn atlas has no region with either name.
		final com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion pawn = GameAssets.pawnAtlas.get(context.file).findRegion("pawn-diffuse");
		final com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion pawnShadow = GameAssets.pawnAtlas.get(context.file).findRegion("pawn-specular");
		return new TrackLevelActor(game, context.transition,
								   GameAssets.ninesMorrisSprites.get(context.file),
								   pawn, pawnShadow,
								   context.skin.get("russo-14-2x", Label.LabelStyle.class),
								   GameAssets.fontDistanceShader.get(context.file),
								   context.skin.getDrawable("black-mini-frame"), context.skin.get("default-black", Label.LabelStyle.class),
								   GameAssets.swooshSound, GameAssets.errorSound);
	}


	public NineMensMorrisGame(FPackGame2 app)
	{
		super(app, "nine.mens.morris", new AssetGroup(GameAssets.ninesMorrisSprites, GameAssets.pawnAtlas), new AssetGroup(GameAssets.ninesMorrisSprites, GameAssets.pawnAtlas, GameAssets.swooshSound, GameAssets.errorSound, GameAssets.fontDistanceShader));
	}


	@Override
	public final PlayerSelectPanel<org.welvidex.games.NineMensMorrisGame.NineMensMorrisConfig> createPlayerList(final boolean compact, final PlayerSelectPanel.SelectionListener listener)
	{
		final PlayerSelectPanel<org.welvidex.games.NineMensMorrisGame.NineMensMorrisConfig> ret = super.createPlayerList(compact, listener);
		// Seats are placed in opposite mode on the seat model.
		ret.seatView.model.setOppositeMode();
		return ret;
	}


	@Override
	public final Match createGame(final GameSetup setup, int[] state)
	{
		final org.welvidex.games.NineMensMorrisGame game = new org.welvidex.games.NineMensMorrisGame(setup);
		// A null state starts a fresh game; otherwise the saved ints are loaded into the new
		// model.
		if (state != null)
			game.loadState(state, false, true, true);
		return game;
	}
}
