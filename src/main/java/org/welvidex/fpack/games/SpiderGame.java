/*
 * Builds and configures the spider solitaire game. The constructor declares the card shader and
 * atlas in both asset groups and turns on auto-foundation for the stored "spider" game entry. A
 * new deal is chosen at random when the player list opens and, after a game whose result is 1,
 * when createSetup runs. Suit count choices 1, 2 and 3 go to "n.suits", next to an
 * "auto.foundation" toggle that also appears in the in-game settings. createGame attaches a finish
 * listener that logs one event per qualifying game with its suit count, deal and win flag.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Disposable;

import org.welvidex.games.SpiderGame.SpiderSettings;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.board.view.AutoFoundationScreen;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.fpack.CardSpriteBuilder;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.GameFooter;
import org.welvidex.fpack.widget.InfoBuilder;
import org.welvidex.fpack.widget.OptionButton;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.SelectCardFace;
import org.welvidex.fpack.widget.SettingToggle;
import org.welvidex.fpack.widget.SoundSettingsPanel;
import org.welvidex.fpack.widget.WidgetFactory;
import org.welvidex.util.AssetGroup;

public final class SpiderGame extends GameWidgetFactory {

	public SpiderGame(FPackGame2 game) {
		super(game, "spider",
				new AssetGroup(
						GameAssets.cardShader,
						GameAssets.cardsAtlas
				),
				new AssetGroup(
						GameAssets.cardShader,
						GameAssets.cardsAtlas,
						GameAssets.moveCardSound, GameAssets.flipCardSound, GameAssets.errorSound
				));
		// Auto-foundation is enabled as soon as the factory is created, before any screen is
		// built.
		AutoFoundationScreen.enableAutoFoundation(game.gameState.getGame("spider"));
	}

	@Override
	public final BorderHost createGameActor(Match game) {
		BorderHost<SpiderSettings, org.welvidex.games.SpiderGame> host = super.createGameActor((org.welvidex.games.SpiderGame) game);
		new GameFooter(context, host, true);
		return host;
	}

	@Override
	public final BorderHost createScreen(Match game) {
		org.welvidex.games.SpiderGame table = (org.welvidex.games.SpiderGame) game;
		com.badlogic.gdx.graphics.glutils.ShaderProgram shader = GameAssets.cardShader.get(context.file);
		com.badlogic.gdx.graphics.g2d.TextureAtlas atlas = GameAssets.cardsAtlas.get(context.file);
		// The toggle icon switches between fast-forward and play images.
		return new AutoFoundationScreen(table, context.transition,
				new CardSpriteBuilder(context.batchPool, atlas, shader, context.gameData),
				WidgetFactory.createToggleIcon(context.file, "button-fast-forward", "button-play"),
				GameAssets.moveCardSound, GameAssets.flipCardSound, GameAssets.errorSound);
	}

	@Override
	public final com.badlogic.gdx.scenes.scene2d.Actor createExtraPanel(GameSetup gameSetup) {
		return new InfoBuilder(context.skin, context.bundle, gameSetup)
				.addValue("n.suits", 1, "spider.one.suit")
				.addValue("n.suits", 2, "spider.two.suits")
				.addValue("n.suits", 3, "spider.four.suits")
				.build();
	}

	@Override
	public final String getOptionLabel(GameSetup s, int option) {
		if (s.getPlayerCount() == 1) {
			// In single-player games the label depends on whether the option's bit is set in the
			// open-seat mask. For example, with option 2 and mask 3 the AND gives 2, which is
			// non-zero, so the label is the play-deal text. Games with other player counts use the
			// inherited label.
			if ((s.getOpenSeatMask() & option) != 0)
				return context.bundle.get("options.play.deal");
			else
				return context.bundle.get("options.retry.deal");
		} else
			return super.getOptionLabel(s, option);
	}

	@Override
	public final GameSetup<SpiderSettings> createSetup(Match game) {
		GameSetup<SpiderSettings> setup = super.createSetup(game);
		// Only after a result of 1 does the next setup get a fresh random deal; otherwise the deal
		// from the inherited setup is kept, so the same deal can be tried again.
		if (game.getResult() == 1) {
			final SpiderSettings settings = (SpiderSettings) this.game;
			Preset.Option deal = settings.findOption("deal");
			// MathUtils.random(int) includes both ends, so passing size - 1 gives an index from 0
			// to size - 1. For 10 deals that is 0 to 9.
			setup.getOptions().putInteger("deal", MathUtils.random(deal.size() - 1));
		}
		return setup;
	}

	@Override
	public final PlayerSelectPanel<SpiderSettings> createPlayerList(boolean single, PlayerSelectPanel.SelectionListener listener) {
		final SpiderSettings settings = (SpiderSettings) this.game;//
		//random deal when asking for a new game
		Preset.Option deal = settings.findOption("deal");
		// The random deal is stored before the inherited player list is built, so the panel opens
		// with that deal already in place.
		deal.setIndexed(game, MathUtils.random(deal.size() - 1));

		PlayerSelectPanel<SpiderSettings> playerlist = super.createPlayerList(single, listener);

		Table sbox = playerlist.getPageContent("game.settings");
		ButtonGroup<OptionButton> ogroup = new ButtonGroup<>();
		OptionButton.PreferenceValue pvar = new OptionButton.PreferenceValue(game, "n.suits");
		// The minimum stays at zero while the suit buttons are added, so that the group does not
		// check the first one over the stored "n.suits" value. It returns to one afterwards.
		ogroup.setMinCheckCount(0);
		sbox.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "spider.one.suit", ogroup, 1, false, pvar)).row();
		sbox.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "spider.two.suits", ogroup, 2, false, pvar)).row();
		sbox.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "spider.four.suits", ogroup, 3, false, pvar)).row();
		ogroup.setMinCheckCount(1);
		// If it has never been set, auto-foundation reads as TRUE.
		sbox.add(new SettingToggle(context.transition, context.skin, context.bundle, "card.auto.foundation", new SettingToggle.PreferenceValue(game, "auto.foundation", Boolean.TRUE))).row();
		return playerlist;
	}

	@Override
	public final SoundSettingsPanel buildSettingsPanel(BorderHost host) {
		SoundSettingsPanel form = super.buildSettingsPanel(host);
		SelectCardFace cardSelect = new SelectCardFace(context, 0, 1, 3);
		// The card-face selector is registered with the form so that it is disposed together with
		// the form.
		form.addDisposable((Disposable) cardSelect);
		form.getPageContent("ui.settings").add(cardSelect).left().row();
		// This is the same "auto.foundation" toggle as on the setup page, so the option can also
		// be changed from inside a running game.
		form.getPageContent("ui.settings").add(new SettingToggle(context.transition, context.skin, context.bundle, "card.auto.foundation", new SettingToggle.PreferenceValue(game, "auto.foundation", Boolean.TRUE))).row();
		return form;
	}

	@Override
	public final Match createGame(GameSetup gameSetup, int[] state) {
		final org.welvidex.games.SpiderGame table = new org.welvidex.games.SpiderGame(gameSetup);
		if (state != null) table.loadState(state, false, true, true);
		// The listener is added after any saved state is loaded, and it reacts only to the finish
		// of the game.
		table.addListener(new Match.NullListener() {
			@Override
			public final void onFinish() {
				// A game is logged only when its flags exceed the settings' defaultValue and its
				// options include a "deal".
				if (table.getFlags() > ((SpiderSettings) table.getConfig().game).defaultValue && table.getConfig().getOptions().contains("deal")) {
					// The event is named after the suit count, with the deal as a parameter and a
					// win_rate of 1 for a result of 1, or 0 otherwise. For example, a won two-suit
					// game on deal 5 logs "spider_2" with "deal_5" and win_rate 1.
					context.listener.logEventWithParams(
							"spider_" + table.getConfig().getOptions().getInteger("n.suits"),
							"deal_" + table.getConfig().getOptions().getInteger("deal"),
							"win_rate", Long.valueOf(table.getResult() == 1 ? 1L : 0L));
				}
			}
		});
		return table;

	}


}
