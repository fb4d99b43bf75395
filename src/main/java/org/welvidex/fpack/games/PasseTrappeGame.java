/*
 * Builds the Passe-trappe screen and picks a board layout to fit the display's aspect ratio.
 * createGame measures the window, stores the chosen layout in the setup's "format" option and
 * builds the model. createScreen reads that option back, maps it to an index into
 * passeTrappeSprites, loads those sprites blocking and unloads them when the BoardView is
 * disposed. createGameActor adds a PlayerPanel and a StatsUpdater that rewrites the panel's rows
 * with piece counts and elapsed time.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.IntArray;

import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.board.view.BoardView;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.backgammon.widgets.MeshData;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.PlayerPanel;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.AssetGroup;
import org.welvidex.util.SoundManager;
import org.welvidex.util2.StringUtils;

public final class PasseTrappeGame extends GameWidgetFactory
{
	/**
	 * Parallel to ratios: formats[i] is the "format" value stored when the screen ratio is below
	 * ratios[i], here about 1.333 and 1.6.
	 */
	private final int[] formats = new int[] {0, 1};
	private final float[] ratios = new float[] {4 / 3f, 8 / 5f};


	@Override
	public final BorderHost<org.welvidex.games.PasseTrappeGame.PasseTrappeInfo, org.welvidex.games.PasseTrappeGame> createGameActor(Match game)
	{
		final BorderHost<org.welvidex.games.PasseTrappeGame.PasseTrappeInfo, org.welvidex.games.PasseTrappeGame> ret = super.createGameActor((org.welvidex.games.PasseTrappeGame) game);
		final PlayerPanel panel = new PlayerPanel(context, ret);
		// The host is cast to BoardView for the updater, which throws ClassCastException if it is
		// any other kind of host.
		ret.addListener2(new StatsUpdater((BoardView) ret, panel));
		panel.hideBars();
		panel.hideMarkers();
		return ret;
	}


	@Override
	public final BorderHost<?, ?> createScreen(Match g)
	{
		final org.welvidex.games.PasseTrappeGame match = (org.welvidex.games.PasseTrappeGame) g;
		int format = match.getConfig().getOptions().getInteger("format");
		// The stored format is turned back into an array index: format 1 gives index 1 and
		// passeTrappeSprites[1]. A format missing from formats gives -1, and indexing with it
		// throws.
		int ratioIndex = IntArray.with(formats).indexOf(format);
		final AssetDescriptor<MeshData> sprites = GameAssets.passeTrappeSprites[ratioIndex];
		// The board sprites are in neither AssetGroup given to the constructor, so they are loaded
		// here and unloaded in dispose below.
		sprites.loadBlocking(context.file);
		MeshData boardSprites = sprites.get(context.file);
		org.welvidex.games.PasseTrappeGame game = match;
		final SoundManager transition = context.transition;
		final com.badlogic.gdx.graphics.g2d.TextureRegion puckDrawable = context.skin.getRegion("white");
		final com.badlogic.gdx.graphics.g2d.TextureRegion puckSprite = new com.badlogic.gdx.graphics.g2d.TextureRegion(GameAssets.puckTexture.get(context.file));
		final com.badlogic.gdx.graphics.glutils.ShaderProgram distanceFieldShader = GameAssets.fontDistanceShader.get(context.file);
		final Label.LabelStyle labelStyle = context.skin.get("russo-32", Label.LabelStyle.class);
		return new BoardView(game, transition, boardSprites, puckDrawable, puckSprite, distanceFieldShader, labelStyle, GameAssets.bassSound, GameAssets.bellSound, GameAssets.errorSound) {
			@Override
			public void dispose()
			{
				// The view is disposed first, then the sprites it used are unloaded.
				super.dispose();
				sprites.unload(context.file);
			}
		};
	}


	public PasseTrappeGame(FPackGame2 app)
	{
		super(app, "passe.trappe", new AssetGroup(),
			  new AssetGroup(GameAssets.puckTexture, GameAssets.fontDistanceShader, GameAssets.bassSound, GameAssets.bellSound, GameAssets.errorSound));
		settingsEnabled = false;
	}


	@Override
	public final PlayerSelectPanel<org.welvidex.games.PasseTrappeGame.PasseTrappeInfo> createPlayerList(final boolean compact, final PlayerSelectPanel.SelectionListener listener)
	{
		final PlayerSelectPanel<org.welvidex.games.PasseTrappeGame.PasseTrappeInfo> ret = super.createPlayerList(compact, listener);
		// Only the non-compact list resets the maximum number of human players.
		if (!compact)
			ret.selector.resetMaxHumans();
		ret.seatView.model.setOppositeMode();
		return ret;
	}


	@Override
	public final Match createGame(final GameSetup setup, int[] state)
	{
		//Estimate ratio
		int ratio2 = ratios.length - 1;
		float ratio = (float) com.badlogic.gdx.Gdx.graphics.getWidth() / (float) com.badlogic.gdx.Gdx.graphics.getHeight();

		// in portrait, the inverted ratio is used
		if (ratio < 1)
			ratio = 1f / ratio;

		// Walking from the end, the last match wins, so ratio2 becomes the smallest i with ratio <
		// ratios[i]. 1280x1024 (1.25) ends at 0; 1280x800 (1.6) and 1920x1080 (1.78) match nothing
		// and keep 1.
		for (int i = ratios.length - 1; i >= 0; i--) {
			if (ratio < ratios[i])
				ratio2 = i;
		}

		// Written into the setup before the model is built, so createScreen later reads the same
		// "format" key from the model's config.
		setup.getOptions().putInteger("format", formats[ratio2]);

		final org.welvidex.games.PasseTrappeGame game2 = new org.welvidex.games.PasseTrappeGame(setup);
		if (state != null)
			game2.loadState(state, false, true, true);
		return game2;
	}


	/**
	 * Keeps the view and panel it was built with; act ignores delta and rewrites both rows on
	 * every call.
	 */
	static final class StatsUpdater extends BorderHost.ListenerAdapter
	{
		private final BoardView game;
		private final PlayerPanel panel;


		public StatsUpdater(BoardView game, PlayerPanel panel)
		{
			super();
			this.game = game;
			this.panel = panel;
		}


		@Override
		public final void act(float delta)
		{
			// The model's time, formatted as text.
			final String time = StringUtils.formatTime(game.model.getTime());
			// Each row shows the pieces on its player's own half (getDirection's side of that
			// player, the half it must clear); row 0 also shows the formatted time.
			panel.setRowText(0, Integer.toString(game.model.countPiecesAt(game.model.getDirection(0) == 0 ? 0 : 2)) + " - " + time);
			// With getDirection(0) equal to 0, row 0 counts at 0 and row 1 at 2; with 1, row 0
			// counts at 2 and row 1 at 0.
			panel.setRowText(1, Integer.toString(game.model.countPiecesAt(game.model.getDirection(0) == 1 ? 0 : 2)));
		}
	}
}
