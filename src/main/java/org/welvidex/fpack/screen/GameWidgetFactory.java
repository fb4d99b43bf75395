/*
 * Builds the board actor and its side panels (settings, stats, rules) for one game type.
 * Subclasses supply createGame for the model and createScreen for the board. buildGameView and
 * loadSavedGame both pass through createGameActor, which keeps the loading indicator assets loaded
 * from just before the board is built until the board starts. The preset is looked up once from
 * the game id and shared by every panel for prefs, stats and rules. settingsEnabled controls
 * whether the background switcher and background button are offered.
 */
package org.welvidex.fpack.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.TimeUtils;

import org.welvidex.backgammon.model.DeltaStack;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SaveData;
import org.welvidex.backgammon.widgets.AbstractCardBoard;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.backgammon.widgets.ViewFitter;
import org.welvidex.backgammon.widgets.ShadowLayer;
import org.welvidex.backgammon.widgets.VisibilityListener;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.widget.BackgroundButton;
import org.welvidex.fpack.widget.BackgroundSwitcher;
import org.welvidex.fpack.widget.BoardHtmlResolver;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.RaceProgress;
import org.welvidex.fpack.widget.SettingToggle;
import org.welvidex.fpack.widget.SoundSettingsPanel;
import org.welvidex.fpack.widget.StatsView;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.AssetGroup;
import org.welvidex.html.HtmlWidget;
import org.welvidex.leaderboard.Leaderboard;

public abstract class GameWidgetFactory<V extends Preset<V>, G extends Match<V>> {

	public final FPackGame2 context;
	public final V game;
	/**
	 * rulesIndicator stays loaded only while a rules dialog exists; loadingIndicator is loaded
	 * before a board is built and unloaded when it starts.
	 */
	protected final AssetGroup rulesIndicator, loadingIndicator;
	/**
	 * Enables all additional control ({@link BackgroundSwitcher} and
	 * {@link BackgroundButton})
	 */
	protected boolean settingsEnabled = true;

	protected GameWidgetFactory(FPackGame2 context, String gameId, AssetGroup rulesIndicator, AssetGroup loadingIndicator) {
		this.context = context;
		this.rulesIndicator = rulesIndicator;
		this.loadingIndicator = loadingIndicator;
		this.game = (V) context.gameState.getGame(gameId);
	}

	public final AssetGroup getLoadingIndicator() {
		return loadingIndicator;
	}

	/**
	 * selected is a seat bitmask; a hit on the open-seat mask means a human seat was chosen.
	 * Example: two players, open mask 0b01, selected 0b10, one open seat gives "retry"; selected
	 * 0b01 gives "rematch".
	 */
	public String getOptionLabel(GameSetup<V> setup, int selected) {
		final boolean playerSelectedHuman = (selected & setup.getOpenSeatMask()) != 0;
		if (setup.getPlayerCount() == 1) {
			if (playerSelectedHuman) return context.bundle.get("options.play");
			else return context.bundle.get("options.retry");
		}
		final boolean onePlayerIsHuman = setup.countOpenSeats() == 1;
		if (!playerSelectedHuman && onePlayerIsHuman) {
			return context.bundle.get("options.retry");
		} else
			return context.bundle.get("options.rematch");

	}

	/**
	 * With exactly two players and an enabled game, player and position are swapped together, so
	 * the first player keeps their own position but moves to seat 1.
	 */
	public GameSetup<V> createSetup(Match<V> gameModel) {
		GameSetup<V> setup = new GameSetup<>(gameModel.getConfig());
		// Swap the first two players and their positions
		if (setup.getPlayerCount() == 2 && setup.game.enabled) {
			PlayerProfile tmp = setup.getPlayer(0);
			setup.setPlayer(0, setup.getPlayer(1));
			setup.setPlayer(1, tmp);
			float p = setup.getPosition(0);
			setup.setPosition(0, setup.getPosition(1));
			setup.setPosition(1, p);
		}
		return setup;
	}

	public WidgetGroup buildGameView(GameSetup<V> setup) {
		WidgetGroup root;
		Gdx.graphics.requestRendering();
		// Setups that fit within maxValue get one plain board; larger ones get a board for the
		// local players only, with a race progress bar covering every player laid over it.
		if (setup.getPlayerCount() <= game.maxValue()) {
			G model = createGame(setup, null);
			root = (WidgetGroup) createGameActor(model);
		} else {
			GameSetup<V> subSetup = setup.extractLocalPlayerSetup();
			G model = createGame(subSetup, null);
			BorderHost<V, G> actor = createGameActor(model);
			RaceProgress rp = new RaceProgress(context.file, null, context.skin.getAtlas(), "progress-empty", "progress-blue-full",
					context.skin.getDrawable("white"), context.skin.getDrawable("icon-ok"), context.skin.getDrawable("icon-cancel"), context.skin.getDrawable("crown"),
					setup.getPlayers());
			Table bar = new Table();
			bar.setFillParent(true);
			bar.add(rp).expand().fillX().center().top().minHeight(16).pad(2, 32, 2, 32);
			((WidgetGroup) actor).addActor(bar);
			// Make sure the palette has a third padding entry
			ViewFitter palette = actor.getPalette();
			// Empty rectangles are appended until index 2 exists, so the get below cannot go out
			// of range.
			while (palette.paddings.size <= 2) {
				palette.paddings.add(new Rectangle());
			}
			// set returns the same rectangle, so the stored palette entry itself is changed and
			// then applied.
			Rectangle padding = palette.paddings.get(2).set(0, 0, 0, 48);
			actor.getPalette().setPadding(4, padding);
			root = (WidgetGroup) actor;
		}
		return root;
	}

	/**
	 * Any failure returns null: a game name mismatch, a setup that will not load, a saved stack
	 * with no state, or any exception, which is printed.
	 */
	public final WidgetGroup loadSavedGame(SaveData s) {
		try {
			Gdx.app.log("GameSkin", "Loading saved game for " + s.className);
			G model;
			if (game.name.equals(s.className)) {
				GameSetup<V> loadingSetup = GameSetup.load(s.key, game, context.gameState.getPlayers());
				if (loadingSetup == null) {
					Gdx.app.error("GameSkin", "Failed to load persisted setup");
					return null;
				}
				int[] delta = null;
				if (s.data != null) {
					DeltaStack stack = new DeltaStack();
					stack.load(s.data);
					if (stack.getDepth() == 0) {
						Gdx.app.error("GameSkin", "Load failed for '" + s.className + " : no state found in saved stack");
						return null;
					}
					// The top entry of the saved stack is the state to restore; with no saved
					// data, delta stays null and the game starts fresh.
					delta = stack.pop(null);
				}
				model = createGame(loadingSetup, delta);
				return (WidgetGroup) createGameActor(model);
			} else {
				Gdx.app.error("GameSkin", "Invalid load requested mismatch on game id " + s.className + " / " + game.name);
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Creates the banner button if settings are enabled.
	 */
	public Actor createBanner() {
		// Returns null when settings are disabled, so callers must allow for having no banner.
		if (settingsEnabled) {
			return new BackgroundSwitcher(context.file, context.gameData.background);
		}
		return null;
	}

	/**
	 * delta is the saved state to restore, or null for a new game.
	 */
	public abstract G createGame(GameSetup<V> setup, int[] delta);

	protected abstract BorderHost<V, G> createScreen(G model);

	protected BorderHost<V, G> createGameActor(G model) {
		TimeUtils.millis();
		loadingIndicator.loadAllBlocking(context.file);
		final BorderHost<V, G> board = createScreen(model);
		// onStart releases the loading indicator loaded above; act passes the left-handed setting
		// to the board every frame when the board implements VisibilityListener.
		board.addListener2(new BorderHost.ListenerAdapter() {
			@Override
			public void onStart() {
				loadingIndicator.unloadAll(context.file);
			}

			@Override
			public void act(float delta) {
				if (board instanceof VisibilityListener)
					((VisibilityListener) board).onVisibilityChanged(context.gameData.leftHanded);
			}
		});
		return board;
	}

	/**
	 * The shadow toggle is added only for a board that actually draws shadows the user can switch:
	 * a ShadowLayer that is shadowing, or a card board whose shadow mode is nonzero and not
	 * forced.
	 */
	public SoundSettingsPanel buildSettingsPanel(final BorderHost<V, ?> board) {
		SoundSettingsPanel ssp = new SoundSettingsPanel(context);
		Actor gameSpecificSettings = createExtraPanel(board.getModel().getConfig());
		if (gameSpecificSettings != null)
			ssp.getPageContent("game.settings").add(gameSpecificSettings).expand().fill();
		ssp.getPageContent("ui.settings").setBackground(context.skin.getDrawable("gray"));
		if (board instanceof ShadowLayer) {
			final ShadowLayer shadowLayer = (ShadowLayer) board;
			if (shadowLayer.isShadowing())
				ssp.getPageContent("ui.settings").add(
						new SettingToggle(context.transition, context.skin, context.bundle, "show.shadows",
								new SettingToggle.BooleanSetting() {
									@Override
									public boolean getValue() {
										return game.getPrefs().getBoolean("shadows", true);
									}

									@Override
									public void setValue(boolean newValue) {
										// The "shadows" pref defaults to true and is written
										// first, so the board reads the new value when it
										// refreshes.
										game.getPrefs().putBoolean("shadows", newValue);
										shadowLayer.onStateChanged();
									}
								})
				).left().expandX().row();
		} else if (board instanceof AbstractCardBoard) {
			final AbstractCardBoard cardAnim = (AbstractCardBoard) board;
			if (cardAnim.shadowManager.shadowMode != 0 && !cardAnim.shadowManager.forceShadows)
				ssp.getPageContent("ui.settings").add(
						new SettingToggle(context.transition, context.skin, context.bundle, "show.shadows",
								new SettingToggle.BooleanSetting() {
									@Override
									public boolean getValue() {
										return game.getPrefs().getBoolean("shadows", true);
									}

									@Override
									public void setValue(boolean newValue) {
										game.getPrefs().putBoolean("shadows", newValue);
										cardAnim.shadowManager.startRecalculation();
									}
								})
				).left().expandX().row();
		}
		if (settingsEnabled)
			ssp.getPageContent("ui.settings").add(new BackgroundButton(context, null)).row();
		ssp.getLabel("sound.settings").setText(context.bundle.get("sound.settings"));
		ssp.getPageContent("sound.settings")
				.add(SoundSettingsPanel.buildSoundPanel(context.file, context.transition, context.settings)).expand().fill();
		return ssp;
	}

	public StatsView buildStatsPanel() {
		StatsView sv = new StatsView(context);
		V game = this.game;
		// Collect the stats of every listed player who has played this game
		Array<StatsView.Row> playerList = new Array<>();
		// Only human profiles with a nonzero score for this game get a row; the score is truncated
		// to int.
		for (PlayerProfile profile : sv.context.gameState.getPlayers().getProfiles()) {
			if (!profile.isAi()) {
				int time = (int) game.getManager().getScoreFor(profile.getId());
				if (time != 0) {
					StatsView.Row row = new StatsView.Row();
					row.name = profile.getName();
					row.icon = profile.getIcon();
					row.timeSpent = time;
					row.winCount = game.getManager().countWins(profile.getId());
					row.playCount = game.getManager().countGamesWith(profile.getId());
					playerList.add(row);
				}
			}
		}
		playerList.sort();
		sv.getLabel("player.time").setText(sv.context.bundle.get("stats.global"));

		Table pg = sv.getPageContent("player.time");
		pg.defaults().pad(2);

		AssetDescriptor<Texture> iconDescr = GameAssets.loadIconFor(game);
		iconDescr.loadBlocking(sv.context.file);
		// The icon descriptor is added to the view's disposables after a blocking load.
		sv.disposables2.add(iconDescr);
		Image icon = new Image(new TextureRegionDrawable(new TextureRegion(iconDescr.get(sv.context.file))), Scaling.fit);
		// 8 is libGDX's Align.left.
		icon.setAlign(8);

		sv.buildStatsTable(pg, playerList, icon, "player.name",
				game.getManager().getTotalScore(), game.getManager().countGames(), game.getManager().countSoloWins()
		);
		// A game with maxValue 1 shows a win-rate page; any other shows an Elo chart.
		if (game.maxValue() == 1) {

			V fgame = this.game;
			sv.getLabel("win.rate").setText(sv.context.bundle.get("stats.win.rate"));
			Table wr = new Table(sv.context.skin);
			StatsView.populateWinRate(sv.context, wr, fgame, null);
			sv.getPageContent("win.rate").add(new ScrollPane(wr, sv.context.skin)).expand().fill();
		} else {
			V fgame = this.game;
			sv.getLabel("elo.chart").setText(sv.context.bundle.get("stats.elo"));
			Table wr = new Table(sv.context.skin);
			StatsView.populateEloChart(sv.context, wr, fgame);
			sv.getPageContent("elo.chart").add(new ScrollPane(wr, sv.context.skin)).expand().fill();
		}
		// One leaderboard section is added per entry in the game's tiles.
		for (Leaderboard leaderboard : this.game.tiles) {
			sv.populateLeaderboard(leaderboard);
		}


		return sv;
	}

	public final boolean hasRules() {
		// With the exception turned off, a missing key comes back as "???key???"; rules exist when
		// the lookup returns anything else, and the flag is set back to true afterwards.
		I18NBundle.setExceptionOnMissingKey(false);
		boolean rt = !I18NBundle.createBundle(context.sprites.resolve("game_rules"), "ISO-8859-1").get(this.game.name + ".rules").equals("???" + this.game.name + ".rules???");
		I18NBundle.setExceptionOnMissingKey(true);
		return rt;
	}

	public final Actor createRulesDialog() {
		String key = this.game.name + ".rules";
		I18NBundle.setExceptionOnMissingKey(false);
		final String html = I18NBundle.createBundle(context.sprites.resolve("game_rules"), "ISO-8859-1").get(key);
		I18NBundle.setExceptionOnMissingKey(true);
		// Returns null when the bundle has no rules text for this game.
		if (html.equals("???" + key + "???")) return null;
		// Loaded here and unloaded in the widget's dispose, so the indicator assets last as long
		// as the dialog.
		rulesIndicator.loadAllBlocking(context.file);
		HtmlWidget hw = new HtmlWidget(new BoardHtmlResolver(context, false)) {
			@Override
			public void dispose() {
				super.dispose();
				rulesIndicator.unloadAll(context.file);
			}
		};
		hw.setFont(context.skin.getFont("normal"));
		hw.setHtml(html);
		return hw;
	}

	/**
	 * No extra panel by default; buildSettingsPanel adds nothing to the game page when this
	 * returns null.
	 */
	public Actor createExtraPanel(GameSetup<V> config) {
		return null;
	}

	/**
	 * Each call builds a new panel for this factory's game.
	 */
	public PlayerSelectPanel<V> createPlayerList(boolean onlineAvailable, PlayerSelectPanel.SelectionListener<V> listener) {
		return new PlayerSelectPanel<V>(context, game, onlineAvailable, listener);
	}

}
