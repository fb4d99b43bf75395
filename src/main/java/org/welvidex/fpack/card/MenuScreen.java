package org.welvidex.fpack.card;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

import org.welvidex.backgammon.model.Preset;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.screen.GameScreen;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.gsm.screen.AbstractScreen;
import org.welvidex.util2.DebugKeyListener;
import org.welvidex.util2.FrameTimer;

/**
 * Game chooser shown after loading and when a game is left: the session's games that have a
 * factory, as a grid of game boxes or, when the menu is zoomed, as a carousel. The chosen game
 * opens in a GameScreen, resuming its autosave when there is one.
 */
public final class MenuScreen extends AbstractScreen<FPackGame2> implements LevelSelector.GameSelectionListener {
	private final Actor games;

	public MenuScreen(FPackGame2 config) {
		super(config, "org.welvidex.fpack.menu", config.batch);
		stage.addListener(DebugKeyListener.instance);

		Array<Preset<?>> presets = new Array<>();
		for (Preset<?> preset : config.gameState.getGames().games) {
			if (preset.data instanceof GameWidgetFactory)
				presets.add(preset);
		}
		if (config.gameData.menuZoomed)
			games = new LevelSelector(config.skin2, config.file, config.transition, config.bundle, config.bundle, config.gameData, presets, this);
		else
			games = new CardGrid(config, config.file, config.transition, config.bundle, config.gameData, presets, this);
		addDisposable((Disposable) games);
		stage.addActor(games);

		Image fade = new Image(config.skin.getDrawable("black"));
		fade.setFillParent(true);
		fade.setTouchable(Touchable.disabled);
		fade.addAction(Actions.sequence(Actions.alpha(0, .5f, null), Actions.removeActor()));
		stage.addActor(fade);
	}

	@Override
	public void onGameChosen() {
		// No second pick while the boxes fly out.
		stage.getRoot().setTouchable(Touchable.disabled);
	}

	@Override
	public void startGame(final String name) {
		// Run after this frame's act, which is still walking the stage this screen disposes.
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				GameWidgetFactory<?, ?> factory = (GameWidgetFactory<?, ?>) config.gameState.getGame(name).data;
				GameScreen<?> screen = new GameScreen(factory, config);
				screen.restoreAutosave();
				config.viewport.setScreen(screen);
				dispose();
			}
		});
	}

	@Override
	public void render(float interpolation) {
		float delta = FrameTimer.getDeltaTime();
		super.render(delta);
		Gdx.gl.glDepthMask(true);
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		config.draw(stage.getRoot());
		stage.act(delta);
		stage.draw();
		FrameTimer.clearRequested();
	}

	@Override
	public void resize(int width, int height) {
		super.resize(width, height);
		config.update(stage.getViewport().getWorldWidth() / (float) stage.getViewport().getScreenWidth());
	}
}
