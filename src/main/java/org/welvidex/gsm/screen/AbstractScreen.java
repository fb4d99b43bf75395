/*
 * Base for scene2d screens that share one configuration and may sit on top of a parent screen.
 * Each screen builds its own Stage on a BoundedViewport sized by the config's bounds. show, hide,
 * pause, resume, resize and render pass through to the parent first, so the parent stays drawn
 * underneath. show and hide report the screen's name to the config's listener and give input to
 * this stage or take it away, and dispose releases whatever was registered with addDisposable.
 */
package org.welvidex.gsm.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

import org.welvidex.util.SoundManager;

public abstract class AbstractScreen<T extends ScreenConfig> implements AppScreen {
	public final T config;
	protected final String name;
	public final Stage stage;
	private Label label = null;
	private Array<Disposable> disposables;
	/**
	 * When true, dispose also releases the stage and the batch it draws with; otherwise dispose
	 * leaves both alone.
	 */
	protected boolean ownsStage;
	/**
	 * Set to true by a child screen's show and back to false by its hide, while this screen is
	 * that child's parent.
	 */
	protected boolean suspended;
	protected Screen parentScreen;

	protected AbstractScreen (T config, String name, Batch batch) {
		Gdx.app.debug("Screen", "Creating screen : " + name);
		this.config = config;
		this.name = name;
		stage = new Stage(new BoundedViewport(config.minWidth, config.maxWidth, config.minHeight, config.maxHeight), batch);
	}

	@Override
	public final void show () {
		if (config.listener != null) {
			config.listener.logEvent(name);
		}
		// If the parent's show sets an input processor, the assignment after this block overrides
		// it, so this stage is the one that receives input.
		if (parentScreen != null) {
			if (parentScreen instanceof AbstractScreen)
				((AbstractScreen)parentScreen).suspended = true;
			parentScreen.show();
		}
		Gdx.input.setInputProcessor(stage);
	}

	@Override
	public final void hide () {
		if (config.listener != null) {
			config.listener.setScreenName(name);
		}
		if (parentScreen != null) {
			parentScreen.hide();
			if (parentScreen instanceof AbstractScreen)
				((AbstractScreen)parentScreen).suspended = false;
		}
		Gdx.input.setInputProcessor(null);
	}

	@Override
	public void dispose () {
		Gdx.app.debug("Screen", "Disposing screen : " + name);
		if (ownsStage) {
			stage.getBatch().dispose();
			stage.dispose();
		}
		// Each registration is disposed once, so a resource added twice is disposed twice;
		// clearing the list keeps a second dispose call from repeating them.
		if (disposables != null && disposables.size > 0) {
			for (int i = 0; i < disposables.size; i++)
				disposables.get(i).dispose();
			disposables.clear();
		}
	}

	/**
	 * @param disposable resource to be disposed by the screen
	 */
	public final void addDisposable (Disposable disposable) {
		if (disposables == null)
			disposables = new Array<>();
		disposables.add(disposable);
	}

	/**
	 * @param disposable resource to be removed from the disposables
	 */
	public final boolean removeDisposable (Disposable disposable) {
		// Removal compares by identity; returns false when nothing was ever registered or this
		// object is not in the list.
		return disposables != null && disposables.removeValue(disposable, true);
	}

	@Override
	public void render (float delta) {
		if (parentScreen != null) {
			// The parent is rendered with a zero delta, so it draws but receives no elapsed time.
			parentScreen.render(delta * 0);
		}

		// Fade the music volume toward its target
		SoundManager transition = config.transition;
		// Moves the volume 0.2 per second toward musicVolume: at 1.0 with target 0.5 and delta 0.1
		// it becomes 0.98. Near the target the min/max stop an overshoot, so 0.51 would step to
		// 0.49 but is held at 0.5.
		if (transition.currentMusic != null && transition.currentMusic.getVolume() != transition.musicVolume) {
			float direction =
				(transition.currentMusic.getVolume() > transition.musicVolume) ? -1 : 1;
			float newMusicVolume = MathUtils.clamp(transition.currentMusic.getVolume() + direction * delta * 0.2f, 0, 1);
			newMusicVolume = (direction > 0) ? Math.min(newMusicVolume, transition.musicVolume)
				: Math.max(newMusicVolume, transition.musicVolume);
			transition.currentMusic.setVolume(newMusicVolume);
		}
	}

	@Override
	public void pause () {
		if (parentScreen != null)
			parentScreen.pause();
	}

	@Override
	public void resume () {
		if (parentScreen != null)
			parentScreen.resume();
	}

	@Override
	public void resize (int width, int height) {
		// A zero width or height is dropped before reaching the parent or the viewport, whose
		// scaling divides by the scaled screen size.
		if (width == 0 || height == 0) return;
		if (parentScreen != null)
			parentScreen.resize(width, height);
		stage.getViewport().update(width, height, true);
	}

	public final Stage getStage2 () {
		return stage;
	}

	public final T getConfig () {
		return config;
	}

}
