/*
 * Builds the screen, settings and model for the Nain Jaune card game on top of GameWidgetFactory.
 * createScreen resolves the card shader, card atlas, skin drawables and label styles and hands
 * them, with an anonymous BiddingView.ActorFactory, to a new BiddingView. createGame builds the
 * NainJaune model from a GameSetup and restores saved int state when some is given.
 * createPlayerList and buildSettingsPanel both add a "hide.card.hands" toggle bound to the same
 * "hide.hand" preference. Every asset createScreen fetches with get(context.file) is listed in the
 * second AssetGroup passed to the superclass constructor.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;

import org.welvidex.games.NainJaune;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.board.view.BiddingView;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.fpack.CardSpriteBuilder;
import org.welvidex.fpack.CardSprites;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.PagedDialog;
import org.welvidex.fpack.widget.PlayerSelect;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.SelectCardFace;
import org.welvidex.fpack.widget.SettingToggle;
import org.welvidex.fpack.widget.SoundSettingsPanel;
import org.welvidex.fpack.widget.WidgetFactory;
import org.welvidex.util.AssetGroup;
import org.welvidex.dpifont.SnappingLabel;

public final class NainJauneGame extends GameWidgetFactory
{
	@Override
	public final BorderHost<?, ?> createScreen(Match g)
	{
		// The cast throws ClassCastException if the match is not a NainJaune.
		final NainJaune game = (NainJaune) g;
		final com.badlogic.gdx.graphics.glutils.ShaderProgram cardShader = GameAssets.cardShader.get(context.file);
		final com.badlogic.gdx.graphics.g2d.TextureAtlas cardsAtlas = GameAssets.cardsAtlas.get(context.file);
		// A CardSpriteBuilder is built from the batch pool, atlas, shader and game data and is
		// used as the CardSprites the view draws with.
		final CardSprites cards = new CardSpriteBuilder(context.batchPool, cardsAtlas, cardShader, context.gameData);
		final com.badlogic.gdx.scenes.scene2d.utils.Drawable darkGray = context.skin.getDrawable("dark-gray");
		final com.badlogic.gdx.scenes.scene2d.utils.Drawable white = context.skin.getDrawable("white");
		final Label.LabelStyle style = context.skin.get(Label.LabelStyle.class);
		final com.badlogic.gdx.scenes.scene2d.utils.Drawable burnThinFrame = context.skin.getDrawable("burn-thin-frame");
		context.skin.getDrawable("burn-thin-frame.bw");
		// Supplies the actors BiddingView asks for: one per bid, one for a won prize and one for
		// the empty state.
		final BiddingView.ActorFactory af = new BiddingView.ActorFactory() {
			@Override
			public com.badlogic.gdx.scenes.scene2d.Actor createBid(int bid)
			{
				// The bid number is formatted into the "nain.jaune.skip" message, shown beside the
				// "icon-play" icon.
				return WidgetFactory.createIconWithText(context.file, "icon-play", context.bundle.format("nain.jaune.skip", bid));
			}


			@Override
			public com.badlogic.gdx.scenes.scene2d.Actor createWon(int prize)
			{
				// Input is disabled on the outer table, and its 16 units of padding surround a
				// gray inner table whose label is padded 2 top and bottom and 4 left and right.
				Table wonPlayer = new Table();
				wonPlayer.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
				wonPlayer.pad(16f);
				Table pot = new Table();
				pot.setBackground(context.skin.getDrawable("gray"));
				pot.add(new SnappingLabel(context.bundle.format("nain.jaune.skip", prize), context.skin))
				   .pad(2, 4, 2, 4);
				wonPlayer.add(pot);
				return wonPlayer;
			}


			@Override
			public com.badlogic.gdx.scenes.scene2d.Actor createEmpty()
			{
				// Same layout as createWon; only the text differs: a fixed
				// "nain.jaune.start.sequence" message with no number formatted in.
				Table wonPlayer = new Table();
				wonPlayer.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
				wonPlayer.pad(16f);
				Table pot = new Table();
				pot.setBackground(context.skin.getDrawable("gray"));
				pot.add(new SnappingLabel(context.bundle.get("nain.jaune.start.sequence"), context.skin))
				   .pad(2, 4, 2, 4);
				wonPlayer.add(pot);
				return wonPlayer;
			}
		};
		final Table buttonImage = WidgetFactory.createTitledIconButton(context.file, context.bundle, "icon-play", "continue.game");
		// A copy of the "shadow" drawable tinted white at half alpha.
		final com.badlogic.gdx.scenes.scene2d.utils.Drawable background = context.skin.newDrawable("shadow", 1f, 1f, 1f, 0.5f);
		final com.badlogic.gdx.scenes.scene2d.utils.Drawable dialog = context.skin.getDrawable("black-mini-frame");
		final Label.LabelStyle labelStyle = context.skin.get("default-black", Label.LabelStyle.class);
		final Label.LabelStyle str = context.skin.get("russo-32", Label.LabelStyle.class);
		final com.badlogic.gdx.graphics.glutils.ShaderProgram distanceFieldShader = GameAssets.fontDistanceShader.get(context.file);
		// The sounds go in as GameAssets descriptors, unlike the shaders and atlas above, which
		// are already resolved with get(context.file).
		return new BiddingView(game, cards, darkGray, white, style, burnThinFrame, af, buttonImage, background, dialog, labelStyle, str, distanceFieldShader, context.transition, GameAssets.moveCardSound, GameAssets.flipCardSound, GameAssets.errorSound);
	}


	public NainJauneGame(FPackGame2 app)
	{
		super(app, "nain.jaune", new AssetGroup(GameAssets.cardShader, GameAssets.cardsAtlas),
			  new AssetGroup(GameAssets.fontDistanceShader, GameAssets.cardShader, GameAssets.cardsAtlas, GameAssets.moveCardSound, GameAssets.flipCardSound, GameAssets.errorSound));

		// Applies hideHand to the saved "nain.jaune" entry of the app's game state as soon as the
		// factory is built.
		BiddingView.hideHand(app.gameState.getGame("nain.jaune"));
	}


	@Override
	public final PlayerSelectPanel createPlayerList(final boolean compact, final PlayerSelectPanel.SelectionListener listener)
	{
		final PlayerSelectPanel panel = super.createPlayerList(compact, listener);
		// On every selection change the listener recounts the selectable players and shows or
		// hides the game settings page to match.
		panel.selector.addSelectionListener(new PlayerSelect.Listener() {
			// Starts null and is passed back to getPlayers on each call; the returned array
			// replaces it.
			Array<PlayerProfile> players;

			@Override
			public void onSelectionChanged(PlayerSelect src)
			{
				players = src.getPlayers(players);
				// Counts only profiles whose isSelectable() is true; for example 3 listed players
				// with 2 selectable give s = 2.
				int s = 0;
				for (int i = 0, n = players.size; i < n; i++) {
					PlayerProfile a = players.get(i);
					if (a.isSelectable()) {
						s++;
					}
				}
				// With exactly one selectable player an existing settings page is hidden; with
				// more than one and no page yet, the toggle is added; with zero nothing changes.
				if (s == 1 && panel.hasPage("game.settings")) {
					panel.hide(panel.getPage("game.settings"));
				} else if (s > 1 && !panel.hasPage("game.settings")) {
					// Add settings
					SettingToggle toggle = new SettingToggle(context.transition, context.skin, context.bundle, "hide.card.hands", new SettingToggle.PreferenceValue(game, "hide.hand"));
					panel.getPageContent("game.settings").add(toggle).row();
					// Reorder
					if (panel.hasPage("seat.layout")) {
						PagedDialog.Page page = panel.getPage("seat.layout");
						page.remove();
						panel.addActor(page);
					}
				}
			}
		});
		return panel;
	}


	@Override
	public final SoundSettingsPanel buildSettingsPanel(BorderHost host)
	{
		final SoundSettingsPanel panel = super.buildSettingsPanel(host);
		SelectCardFace cardFace = new SelectCardFace(context, 0, 1, 3);
		panel.addDisposable(cardFace);
		panel.getPageContent("ui.settings").add(cardFace).left().row();
		// Bound to the same "hide.hand" preference as the toggle in createPlayerList, so both edit
		// one value.
		panel.getPageContent("ui.settings").add(new SettingToggle(context.transition, context.skin, context.bundle, "hide.card.hands", new SettingToggle.PreferenceValue(game, "hide.hand"))).row();
		return panel;
	}


	@Override
	public final Match createGame(final GameSetup setup, int[] state)
	{
		final NainJaune game = new NainJaune(setup);
		// A null state starts a fresh game; otherwise the saved ints are loaded into the new
		// model.
		if (state != null) {
			game.loadState(state, false, true, true);
		}
		return game;
	}
}
