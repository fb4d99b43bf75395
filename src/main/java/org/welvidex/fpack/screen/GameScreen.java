/*
 * Runs the play screen for one game mode. The constructor builds a fading overlay holding the top
 * bar, the menu container and the options button. The caller then either calls restoreAutosave or
 * opens the setup panel, and both routes hand a built game widget to startGame. startGame refuses
 * to run while a game is still attached, so the setup path calls releaseGame first.
 * ActivityCounter is the listener that every popup registers: it tracks how many are open, shrinks
 * or grows the menu controls, and feeds the game's enabled flag. The game is autosaved on pause
 * and dispose, and returnToMenu fades to black before disposing and switching screens.
 */
package org.welvidex.fpack.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.ScaleToAction;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Layout;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.reflect.ClassReflection;

import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SaveData;
import org.welvidex.backgammon.model.UndoHistory;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.backgammon.widgets.DepthMaskGroup;
import org.welvidex.backgammon.widgets.Popup;
import org.welvidex.backgammon.widgets.PopupListener;
import org.welvidex.backgammon.widgets.Toggleable;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.card.MenuScreen;
import org.welvidex.fpack.network.OfflineSession;
import org.welvidex.fpack.network.OfflineSession;
import org.welvidex.fpack.network.OnlineHeader;
import org.welvidex.fpack.widget.ConsentScreen;
import org.welvidex.fpack.widget.Dialogs;
import org.welvidex.fpack.widget.FramedPanel;
import org.welvidex.fpack.widget.OptionsDialog;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.SoundSettingsPanel;
import org.welvidex.fpack.widget.StatsView;
import org.welvidex.fpack.widget.WidgetFactory;
import org.welvidex.dpifont.SnappingLabel;
import org.welvidex.gsm.screen.AbstractScreen;
import org.welvidex.gsm.services.ServicesAdapter;
import org.welvidex.gsm.services.ServicesListener;
import org.welvidex.util2.DebugKeyListener;
import org.welvidex.util2.ExceptionLogger;
import org.welvidex.util2.FrameTimer;

public final class GameScreen<V extends Preset<V>> extends AbstractScreen<FPackGame2>
{

	/**
	 * Current game widget, or null between releaseGame and startGame; overlay layout also reads it
	 * to offset the menu container by the game's border width.
	 */
	protected BorderHost<V, ?> game;
	/**
	 * Undo history bound to the current game's model: created in startGame, cleared in
	 * releaseGame, and serialized by saveGame.
	 */
	UndoHistory<V> gameSession;
	/**
	 * Model listener passed to startGame, kept so teardown can remove it; it is set and cleared
	 * together with game.
	 */
	private Match.Listener gameListener;
	private int frameCount;
	/**
	 * Given to the new-game error dialog as its callback, but only when the setup panel was
	 * closable.
	 */
	final Runnable returnRunnable = new Runnable() {
		@Override public void run() { returnToMenu(); }
	};
	protected final GameWidgetFactory<V, ?> mode;
	private final DepthMaskGroup menuLayer;
	private final SnappingLabel frameLabel;
	/**
	 * Single popup counter shared by every dialog this screen opens.
	 */
	final GameScreen.ActivityCounter activity;
	private BorderHost.Listener gameEvents;
	private Actor background;
	final Group menuButton;
	final Container menuContainer;
	final OnlineHeader topBar;
	private final WidgetGroup overlay;
	/**
	 * Registered with the achievements service in the constructor and removed again in dispose.
	 */
	private final ServicesListener lifecycleListener;

	public GameScreen(GameWidgetFactory<V, ?> type, FPackGame2 game)
	{
		// The screen id is the package prefix plus the mode's game name.
		super(game, "org.welvidex.fpack." + type.game.name, game.batch);

		// Prepare assets loading
		this.mode = type;
		// Undo and redo sounds are loaded here and unloaded as the last step of dispose.
		GameAssets.undoSound.load(config.file);
		GameAssets.redoSound.load(config.file);

		// Setting near to -50 and far to +50 keeps actors within that depth band from being
		// clipped by the stage camera.
		getStage2().getViewport().getCamera().far = +50;
		getStage2().getViewport().getCamera().near  = -50;

		// The depth mask group replaces the root of the second stage, so everything added to
		// getStage2 lands under it; dispose releases it.
		menuLayer = new DepthMaskGroup();
		menuLayer.setStage(getStage2());
		getStage2().setRoot(menuLayer);

		frameLabel = null;

		this.gameEvents = new TurnListener();

		// store the current mode
		config.gameData.runningGame = type.game.name;
		activity = new GameScreen.ActivityCounter();

		// Icon...
		GameAssets.loadIconFor(type.game).load(config.file);

		// Create the view
		stage.addListener(DebugKeyListener.instance);
		background = null;


		// Options button
		menuButton = WidgetFactory.createIconButton(config.file, "icon-options");
		((Actor) menuButton.getChildren().first()).setSize(64f, 64f);
		menuButton.setSize(64f, 64f);
		menuButton.setOrigin(Align.bottomRight);

		menuContainer = new Container();
		menuContainer.setTransform(true);
		menuContainer.pack();
		menuContainer.setOrigin(Align.bottom);


		topBar = new OnlineHeader(config);

		// Button overlay
		overlay = new WidgetGroup() {

			// Layout children are packed first, so the top bar has its final height before it is
			// pinned to the top edge.
			@Override public void layout()
			{
				for (int i = 0; i < getChildren().size; i++) {
					if (getChildren().get(i) instanceof Layout)
						((Layout) getChildren().get(i)).pack();
				}

				final Rectangle safe = config.skin2.computeStageBounds(getStage());

				topBar.setBounds(0, stage.getViewport().getWorldHeight() - topBar.getHeight(),
					stage.getViewport().getWorldWidth(), topBar.getHeight());

				// Before a game exists the menu container sits at the safe area's bottom-left;
				// afterwards it is shifted right by the game's border width.
				menuContainer.setPosition(
					GameScreen.this.game == null ? safe.x : safe.x + GameScreen.this.game.getBorderWidth(), safe.y,
					Align.bottomLeft);
				menuContainer.setOrigin(Align.bottomLeft);

				// The button covers the right-hand inset plus 64 units. For example, world width
				// 800, safe.x 20 and safe width 760 give 800 + 64 - 20 - 760 = 84 wide, and the
				// height is safe.y + 64; it is anchored at the world's bottom-right corner.
				menuButton.setSize(
					stage.getViewport().getWorldWidth() + 64 - safe.x - safe.getWidth(),
					safe.y + 64);
				menuButton.setPosition(stage.getViewport().getWorldWidth(), 0, Align.bottomRight);
				menuButton.setOrigin(Align.bottomRight);
			}
		};

		// The overlay fills the whole stage, so only its children take touches; touches on empty
		// overlay space reach the game below.
		overlay.setTouchable(Touchable.childrenOnly);
		overlay.setName("Button overlay");
		overlay.setFillParent(true);
		overlay.addActor(topBar);
		overlay.addActor(menuContainer);
		overlay.addActor(menuButton);
		overlay.setTransform(false);
		// The overlay starts fully transparent and fades in over half a second.
		overlay.getColor().a = 0;
		overlay.addAction(Actions.fadeIn(0.5f, Interpolation.pow2Out));

		stage.addActor(overlay);

		menuButton.addListener(new ClickListener() {
			@Override public void clicked(InputEvent event, float x, float y)
			{
				config.transition.playClick();
				showOptions();
			}
		});

		// Keyboard support
		stage.addListener(new InputListener(){

			// The event is consumed for these keys. With no game or a finished game the screen
			// leaves at once; otherwise the options dialog opens, which may ask for confirmation.
			@Override public boolean keyDown(InputEvent event, int keycode)
			{
				// back or escape
				if (keycode != 4 && keycode != 111) return super.keyDown(event, keycode);

				config.transition.playClick();
				if (GameScreen.this.game == null || GameScreen.this.game.getModel().isFinished()) {
					returnToMenu();
				} else {
					showOptions();
				}
				return true;
			}
		});

		lifecycleListener = new ServicesAdapter() {

			int count;

			private final Runnable decrement = new Runnable() {
				@Override public void run() { count--; }
			};
		};
		config.achievements.addListener(lifecycleListener);

		// Both controls start at scale 0. The onShow/onHide pair moves the counter from 0 to 1 and
		// back, and the return to 0 queues the scale-to-1 actions that grow them in.
		menuContainer.setScale(0);
		menuButton.setScale(0);
		activity.onShow();
		activity.onHide();

		// Ask consent if not given, or if new user
		if (config.gameData.freshInstall || !config.gameData.privacyProcessed) {
			ConsentScreen consentScreen = new ConsentScreen(config);
			consentScreen.addPopupListener(activity);
			// Shown once the caller has put the setup or the saved game on the stage, so that it
			// lies above them until it is answered.
			Gdx.app.postRunnable(() -> consentScreen.showOnStage(stage));
		}

		// render resizes this input actor to the safe bounds every frame.
		stage.getRoot().addActor(config.input);
		// A black image covers the screen, fades to transparent over 0.5 s and then removes
		// itself.
		Image fade = new Image(config.skin.getDrawable("black"));
		fade.setFillParent(true);
		fade.addAction(Actions.sequence(Actions.alpha(0, .5f, null), Actions.removeActor()));
		stage.getRoot().addActor(fade);
	}

	/**
	 * Returns true only when a saved game was loaded and started. Every other path, including a
	 * parse or load failure, opens a closable setup panel and returns false.
	 */
	public boolean restoreAutosave()
	{
		Preferences pref = Gdx.app.getPreferences(config.gameId + "." + mode.game.name);
		if (pref.contains("autosave")) {
			SaveData saveData = null;
			try {
				Json json = new Json();
				saveData = json.fromJson(SaveData.class, pref.getString("autosave"));
				// The run flag is written and flushed before the game is built, so it stays set
				// even if loading then fails.
				pref.putBoolean("already.run", true);
				pref.flush();
				WidgetGroup game = mode.loadSavedGame(saveData);
				if (game != null) {
					startGame(game, new GameOverHandler(this));
					// This must follow startGame, which creates gameSession for the new model.
					gameSession.load(saveData.data);
					return true;
				} else {
					showSetup(true);
				}
			} catch (Exception e) {
				// A failure is logged when parsing produced nothing or the save carries version
				// 13, the version saveGame writes; any other version goes to setup silently.
				if (saveData == null || saveData.version == 13)
					config.listener.logEventWithParams("load_fail", mode.game.name, e.getMessage(), 0L);
				showSetup(true);
			}
		} else {
			showSetup(true);
		}
		return false;
	}

	@Override
	public void dispose()
	{
		// Saving comes first, while game and gameSession are still attached.
		saveGame();

		for (int i = 0; i < getStage2().getRoot().getChildren().size; i++) {
			Actor c = getStage2().getRoot().getChildren().get(i);
			if (c instanceof Popup) {
				Popup pop = (Popup) c;
				if (pop.isActive()) {
					pop.hide(null);
					pop.dispose();
					// Stepping back re-checks slot i, for when hide removes the popup from the
					// root and the next actor shifts into that slot.
					i--; // seem to have to iterate again?
				}
			}

		}
		super.dispose();
		topBar.dispose();
		GameAssets.loadIconFor(mode.game).unload(config.file);

		menuLayer.dispose();

		// The banner is disposed only if its runtime class implements Disposable.
		if (background != null && ClassReflection.isInstance(Disposable.class, background))
			((Disposable) background).dispose();

		if (lifecycleListener != null)
			config.achievements.removeListener(lifecycleListener);

		// Same teardown as releaseGame, except that the model is not reset and gameSession is left
		// as is.
		if (game != null) {
			if (background != null) {
				game.getPalette().removeActor(background);
			}
			((Actor) game).remove();
			game.removeListener(gameEvents);
			game.getModel().removeListener(gameListener);
			if (game instanceof Disposable)
				((Disposable) game).dispose();

			gameListener = null;
			game = null;
		}

		GameAssets.undoSound.unload(config.file);
		GameAssets.redoSound.unload(config.file);
	}

	public void releaseGame()
	{
		if (game != null) {
			if (background != null) {
				game.getPalette().removeActor(background);
			}
			((Actor) game).remove();
			game.removeListener(gameEvents);
			game.getModel().removeListener(gameListener);
			// Matches saveGame's condition: a game with no reserved player has just been
			// autosaved, so its model is reset when released.
			if (!game.getModel().getConfig().hasReservedPlayer())
				game.getModel().reset();
			if (game instanceof Disposable)
				((Disposable) game).dispose();

			gameListener = null;
			game = null;
		}
		gameSession = null;
	}

	public final GameWidgetFactory<V, ?> getMode() { return mode; }

	public final BorderHost<V, ?> getGame() { return game; }

	public final void startGame(Actor actor, Match.NullListener l)
	{
		// The banner is created once, on the first game, put behind everything on the stage, and
		// reused for later games.
		if (background == null) {
			background = mode.createBanner();
			if (background != null) {
				stage.addActor(background);
				background.toBack();
			}
		}

		if (game != null || gameListener != null)
			throw new GdxRuntimeException("Bug : previous game was not released");
		game = (BorderHost<V, ?>) actor;
		// The banner is also handed to the game's palette at index 1.
		if (background != null)
			game.getPalette().addActor(background, 1);

		// The undo history wraps this model; TurnListener records into it on state changes.
		gameSession = new UndoHistory<>(game.getModel());
		this.gameListener = l;
		game.getModel().addListener(l);
		game.addListener2(gameEvents);

		menuContainer.setActor(new NewGameMenu(config, game, gameSession, this));
		// The game is inserted just before the named overlay, so the top bar and buttons stay
		// drawn above it.
		stage.getRoot().addActorBefore(stage.getRoot().findActor("Button overlay"), actor);
	}

	/**
	 * closable decides what cancelling does: SetupListener returns to the menu only when it is
	 * true.
	 */
	public void showSetup(boolean closable)
	{

		PlayerSelectPanel<V> setup = mode.createPlayerList(closable, new SetupListener(closable));
		setup.addPopupListener(activity);
		setup.showOnStage(stage);
	}

	/**
	 * Only direct children of the stage root are searched; the first setup panel found is
	 * returned, or null if there is none.
	 */
	public PlayerSelectPanel<V> findSetupView()
	{
		for(int i=0; i < stage.getRoot().getChildren().size; i++)
			if (stage.getRoot().getChildren().get(i) instanceof PlayerSelectPanel)
				return (PlayerSelectPanel<V>) stage.getRoot().getChildren().get(i);
		return null;
	}

	private void saveGame()
	{
		if (game == null) return;
		// The save is stored as JSON under "autosave" in per-mode preferences named gameId + "." +
		// mode name, the same key restoreAutosave reads.
		if (!game.getModel().getConfig().hasReservedPlayer()) {
			Gdx.app.log("GameScreen","Saving game for " + mode.game.name);
			SaveData saveData = new SaveData(game.getModel().getConfig(), gameSession.toBytes());
			saveData.version = 13;
			Preferences pref = Gdx.app.getPreferences(config.gameId + "." + mode.game.name);
			Json json = new Json();
			pref.putString("autosave", json.toJson(saveData, SaveData.class));
			pref.flush();
		}
	}

	public void returnToMenu()
	{
		// Counting as an open popup shrinks the menu controls for the rest of this screen's life.
		activity.onShow();
		// Clearing root listeners removes the back/escape handler, so the key cannot trigger a
		// second exit during the fade.
		stage.getRoot().clearListeners();
		config.gameData.runningGame = null;
		final Image fade = new Image(config.skin.getDrawable("black"));
		fade.setFillParent(true);
		fade.getColor().a = 0;
		// The capture listener cancels every touch, so nothing under the fade reacts while it
		// runs.
		fade.addCaptureListener(new InputListener() {
			@Override public boolean touchDown(InputEvent event, float x, float y, int pointer, int button)
			{
				event.cancel();
				return false;
			}
		});
		fade.addAction(Actions.sequence(
			Actions.fadeIn(0.5f, Interpolation.pow2Out),
			Actions.run(new Runnable() {
				// Dispose and the screen switch are posted to run after the current frame, so the
				// stage is not disposed while it is still acting on this action.
				@Override public void run() { Gdx.app.postRunnable(new Runnable() {
					@Override public void run()
					{
						dispose();
						config.viewport.setScreen(new MenuScreen(config));
					}
				});
			}

			})));
		stage.addActor(fade);
		stage.setKeyboardFocus(fade);
		stage.setScrollFocus(fade);
	}


	@Override public void pause()
	{
		super.pause();
		// Pausing saves the game and counts as an open popup; resume undoes the count.
		saveGame();
		activity.onShow();
	}

	@Override public void resume()
	{
		super.resume();
		activity.onHide();
	}

	@Override public void resize(int width, int height)
	{
		super.resize(width, height);
		// Passes world units per screen pixel; for example, world width 800 on a 1600-pixel screen
		// gives 0.5.
		config.update(stage.getViewport().getWorldWidth() / (float) stage.getViewport().getScreenWidth());
		Gdx.graphics.requestRendering();
	}

	@Override
	public void render(float interpolation)
	{

		// The passed value is ignored, and FrameTimer's delta drives both super.render and
		// stage.act.
		float delta = FrameTimer.getDeltaTime();
		super.render(delta);

		// Depth writes are switched on before the clear so that the depth buffer is actually
		// cleared.
		Gdx.gl.glDepthMask(true);
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		config.draw(stage.getRoot());
		final Rectangle safe = config.skin2.computeStageBounds(stage);

		config.input.setBounds(safe.x, safe.y, safe.width, safe.height);

		if (game != null) {
			if (game instanceof Layout)
				((Layout)game).setFillParent(false);
			((Actor) game).setBounds(safe.x, safe.y, safe.width, safe.height);
			safe.height = stage.getViewport().getWorldHeight() - safe.height;
			safe.width = stage.getViewport().getWorldWidth() - safe.width;
			game.getPalette().setPadding(0, safe);
		} else if (background != null) {
			background.setScale(1);
			background.setBounds(0,0, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
		}

		stage.act(delta);
		overlay.toFront();
		// The screen flag is on while an unfinished game exists or while play services are in a
		// state other than offline.
		config.screen.setEnabled((game != null && !game.getModel().isFinished()) ||
			(config.playServices != null && !(config.playServices.state instanceof OfflineSession)));

		if (frameLabel != null) {
			frameCount++;
			frameLabel.getParent().toFront();
			frameLabel.setText("Frame #" + frameCount);
			if (game != null && game instanceof Toggleable)
				frameLabel.setColor(((Toggleable) game).isEnabled() ? Color.RED : Color.WHITE);
			else
				frameLabel.setColor(Color.WHITE);
		}
		stage.draw();

		FrameTimer.clearRequested();
	}

	private void showOptions()
	{
		Array<String> options = new Array<>(String.class);
		options.add("play");
		options.add("new-game");
		options.add("home");
		// Rules appear only when the mode has them, and contact only when an ads service is
		// configured.
		if (mode.hasRules())
			options.add("rules");
		if (config.ads != null)
			options.add("contact");
		options.add("stats");
		options.add("settings");
		options.add("privacy");
		new OptionsDialog(config.file, config.transition, config.bundle,
			config.config.consentGiven, config.fontName,
			config.listener, options.toArray()
		) {

			@Override public Actor createOption(String modeId)
			{
				Actor w = null;
				if ("new-game".equals(modeId)) {
					w = WidgetFactory.createLabeledButton(config.file,
						bundle, GameScreen.this.mode.game, "options." + modeId);
				} else if ("privacy".equals(modeId)) {
					Table table = WidgetFactory.createTitledIconButton(app,
						bundle, "lock", "options."+modeId +(config.config.consentGiven || config.config.adsEnabled ? ".info" : ".settings"));
					table.findActor("icon").setScale(0.75f);
					w = table;
				} else {
					w = super.createOption(modeId);
				}
				return w;
			}

			// Set once the player confirms a discard, so the repeated onOptionChosen call goes
			// straight through; it lasts only for this dialog instance.
			boolean answered;

			private boolean confirmDiscard(final String modeId)
			{
				// Returns true to proceed at once when there is no game, the game is finished, or
				// no player is reserved. Otherwise it shows a confirmation and returns false, and
				// choosing yes re-runs the chosen option.
				if (answered) return true;
				if (game == null) return true;
				if (game.getModel().isFinished()) return true;
				if (!game.getModel().getConfig().hasReservedPlayer()) return true;

				//Confirmation dialog
				final FramedPanel framed = new FramedPanel(config.skin,
					config.bundle.get("online.discard.game.title"),
					config.skin.getDrawable("dark-gray"), config.skin2);

				framed.addPopupListener(activity);

				SnappingLabel info = new SnappingLabel(config.bundle.get("online.discard.game.info"), config.skin);
				info.setAlignment(Align.center);
				framed.content.add(info).colspan(2).pad(2).row();

				Actor b = WidgetFactory.createTitledIconButton(config.file, config.bundle, "icon-cancel", "online.discard.game.yes");
				b.addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event2, float x2, float y2) {
						config.transition.playClick();
						framed.hidePromotion();
						answered = true;
						// An active online session is reset before the game is abandoned.
						if (config.playServices != null && !(config.playServices.state instanceof OfflineSession))
							config.playServices.resetState();
						onOptionChosen(modeId);
					}
				});
				framed.content.add(b).center().expand();

				b =  WidgetFactory.createTitledIconButton(config.file, config.bundle, "icon-play",  "online.discard.game.no");
				b.addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event2, float x2, float y2) {
						config.transition.playClick();
						framed.hidePromotion();
					}
				});
				framed.content.add(b).center().expand();
				framed.showOnStage(stage);
				return false;
			}

			@Override
			public void onOptionChosen(String modeId)
			{
				switch (modeId) {
					// Escape and home share one path through the discard confirmation.
					case "escape":
					case "home":
						if (confirmDiscard(modeId))
							returnToMenu();
						break;
					case "new-game":
						if (confirmDiscard(modeId))
							showSetup(false);
						break;
					case "rules":
						showRules();
						break;
					case "stats":
						showStats();
						break;
					case "privacy":
						ConsentScreen consentScreen = new ConsentScreen(config);
						consentScreen.addPopupListener(activity);
						consentScreen.showOnStage(stage);
						break;
					case "contact":
						// Runs only with an ads service present and after any discard
						// confirmation; the call passes the bundle and the mode's game name.
						if (config.ads != null && confirmDiscard(modeId)) {
							if (GameScreen.this.game != null &&
									!GameScreen.this.game.getModel().isFinished()) {
								SaveData saveData = new SaveData(GameScreen.this.game.getModel().getConfig(),
										GameScreen.this.gameSession.toBytes(), 13);
								Json json = new Json();
								String saveDataSerialized = json.toJson(saveData, SaveData.class);
							}
							config.ads.put(config.bundle, GameScreen.this.mode.game.name,
								null);
						}
						break;
					case "settings":
						showSettings();
						break;

					default:
						break;
				}
			}
		}.addPopupListener(activity).showOnStage(getStage2());
	}

	private void showRules()
	{
		final Actor content = mode.createRulesDialog();
		// Nothing is shown when the mode supplies no rules content.
		if (content != null) {
			ScrollPane sp = new ScrollPane(content, config.skin);
			// Horizontal scrolling is disabled, so the content only scrolls vertically.
			sp.setScrollingDisabled(true, false);

			final Popup popup = new Popup(config.skin.getDrawable("black")) {
				@Override public void dispose()
				{
					super.dispose();
					// Disposing the popup also disposes the rules content when it is Disposable.
					if (content instanceof Disposable)
						((Disposable) content).dispose();
				}

				@Override public void draw(Batch batch, float parentAlpha)
				{
					// The popup starts drawing with a cleared depth buffer and with depth writes
					// turned off.
					Gdx.gl.glDepthMask(true);
					Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
					Gdx.gl.glDepthMask(false);
					super.draw(batch, parentAlpha);
				}

				@Override public void layout()
				{
					super.layout();
					// Every child is stretched to the popup's size, which makes the bordered table
					// fill the screen.
					for(int i=0; i < getChildren().size; i++)
						((Actor) getChildren().get(i)).setBounds(0, 0, getWidth(), getHeight());
				}
			};
			popup.setModeTwo();
			popup.addPopupListener(activity);
			popup.setFillParent(true);

			final Actor b = WidgetFactory.createTitledIconButton(config.file,
				config.bundle,
				"icon-play", "play");
			b.addListener(new ClickListener()
			{
				@Override public void clicked(InputEvent event, float x, float y)
				{
					config.transition.playClick();
					popup.fadeOutAndRemove();
				}
			});

			// The table has three columns, border, content and border, plus a 1-unit white
			// separator above the button row.
			Table wt = new Table();
			wt.setFillParent(true);
			wt.add(config.skin2.topBorder()).colspan(3).row();
			wt.add(config.skin2.leftBorder());
			wt.add(sp).pad(8).expand().fill();
			wt.add(config.skin2.rightBorder()).row();
			wt.add(new Image(config.skin.getDrawable("white"))).expandX().height(1)
				.fill().colspan(3).row();
			wt.add(config.skin2.leftBorder());
			wt.add(b).center().expand().pad(5);
			wt.add(config.skin2.rightBorder()).row();
			wt.add(config.skin2.bottomBorder()).colspan(3).row();

			popup.addActor(wt);
			popup.showIn(stage.getRoot());
		}
	}

	private void showStats()
	{
		StatsView sv = mode.buildStatsPanel();
		sv.addPopupListener(activity);
		sv.showOnStage(getStage2());
	}

	private void showSettings()
	{
		// Settings open only while a game exists, because the panel is built for that game.
		if (game != null) {
			SoundSettingsPanel panel = mode.buildSettingsPanel(game);
			panel.addPopupListener(activity);
			panel.showOnStage(getStage2());
		}
	}



	final class TurnListener extends BorderHost.ListenerAdapter
	{
		@Override
		public void onStateChange(int playerIndex, boolean isco)
		{
			// An undo step is recorded only when the flag is true and a session exists.
			if (gameSession != null && isco)
				gameSession.record();
		}

		@Override
		public void onStep(int playerIndex)
		{
			// Indices that are multiples of 5, including 0, pulse the options button. Its scale is
			// 1 + 0.25·sin(percent·180°), which peaks at 1.25 halfway through and returns to 1
			// after one second.
			if (playerIndex%5 == 0) {
				TemporalAction action = new TemporalAction() {
					@Override
					public void update(float percent)
					{
						actor.setScale(1 + 0.25f * Math.max(0, MathUtils.sinDeg(percent*180)));
					}
				};
				action.setDuration(1f);
				action.setInterpolation(Interpolation.pow2Out);
				menuButton.addAction(action);
			}

			// Multiples of 10 both pulse the button and open the rules, if the mode has any.
			if (playerIndex%10 == 0 && mode.hasRules()) {
				showRules();
			}
		}
	}

	final class ActivityCounter implements PopupListener
	{
		/**
		 * Number of popups currently open. Only the step from 0 to 1 shrinks the menu controls,
		 * and only the step from 1 to 0 grows them back.
		 */
		private int depth;

		@Override public void onShow()
		{
			topBar.onShow();
			if (depth == 0) {
				menuContainer.clearActions();
				menuButton.clearActions();
				menuContainer.addAction(Actions.scaleTo(0,0, 0.5f, Interpolation.pow2Out));
				menuButton.addAction(Actions.scaleTo(0,0, 0.5f, Interpolation.pow2Out));
			}
			depth++;
			// The game's enabled flag is set to whether any popup is counted.
			if (game != null)
				game.setEnabled(depth > 0);
		}

		@Override public void onHide()
		{
			topBar.onHide();
			depth--;
			if (depth == 0) {
				// Running actions are cleared first, so a half-finished shrink does not fight the
				// grow.
				menuContainer.clearActions();
				menuButton.clearActions();
				menuContainer.addAction(Actions.scaleTo(1,1, 0.5f, Interpolation.pow2Out));
				ScaleToAction scale = Actions.scaleTo(1,1, 0.5f, Interpolation.pow2Out);
				SequenceAction wrapper = Actions.action(SequenceAction.class);
				wrapper.addAction(scale);
				menuButton.addAction(wrapper);
			}
			if (game != null)
				game.setEnabled(depth > 0);
		}
	};

	public final class SetupListener implements PlayerSelectPanel.SelectionListener<V>
	{
		private final boolean closable;

		public SetupListener(boolean closable)
		{
			this.closable = closable;
		}

		@Override
		public final void onSelected(GameSetup<V> setup)
		{
			// A null setup means the panel was cancelled: it leaves for the menu when closable and
			// otherwise keeps the current game.
			if (setup == null) {
				if (closable)
					returnToMenu();
				return;
			}


			// The current game is released before a new one is built, because startGame throws
			// while one is still attached.
			releaseGame();

			config.listener.logEventWithParams(mode.game.name, "new_game", "", 0L);
			try {
				Gdx.app.debug("GameScreen", "Creating game for setup: " + setup.toJson());
				WidgetGroup newGame = mode.buildGameView(setup);
				config.listener.logEventWithParams("players", setup.countOpenSeats()+"_"+setup.countFilledSeats(), mode.game.name, 0L);
				startGame(newGame, new GameOverHandler(GameScreen.this));
			} catch(Exception e) {
				// The failure is logged wrapped with the mode name, and an error dialog is shown;
				// its callback returns to the menu only when the panel was closable.
				Exception exception = new Exception("Failed to initialize new '" + mode.game.name + "' game", e);
				ExceptionLogger.logException(exception);
				Dialogs.createDialog(
					config, config.bundle.get("error.title"),
					config.bundle.get("error.new.game.failed"),
					closable ? returnRunnable : null)
				.addPopupListener(activity)
				.showOnStage(getStage2());
			}
		}
	}

}
