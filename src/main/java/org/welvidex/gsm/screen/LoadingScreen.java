/*
 * Runs a queue of load tasks a few at a time within each frame while drawing a progress image and
 * a spinner, then tells a listener that loading is done. Tasks run strictly in the order added,
 * and each task's advance is called until it reports 1. Overall progress is the weighted share of
 * finished tasks plus the current task's fraction. When the queue is empty the screen can fade the
 * stage to fadeColor, then calls onLoadingFinished and disposes itself on a later frame.
 */
package org.welvidex.gsm.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.SkinLoader;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.viewport.Viewport;

import org.welvidex.util.AssetDescriptor;
import org.welvidex.gsm.widget.RotatingImage;

public class LoadingScreen extends ScreenAdapter {
	private final Stage stage;
	private final Array<LoadTask> tasks;
	private final Texture texture;
	private final Image progressImage;
	private final TextureRegion progressRegion;
	private final RotatingImage spinner;
	private final LoadingListener listener;
	private final Image logoImage;
	private final Image rightImage;
	private final Image[] dotImages;
	private final Table spinnerTable;
	/**
	 * Index of the task now being advanced; every task before it has finished.
	 */
	private int taskIndex = 0;
	/**
	 * Used only for timing messages in the log.
	 */
	private long startMillis;
	private long lastTaskMillis;
	private Color fadeColor = null;
	private boolean loggingEnabled = false;
	/**
	 * Set once the queue is empty, after which render only acts and draws the stage.
	 */
	private boolean finished = false;
	/**
	 * Overall fraction done in [0,1], recomputed each frame while loading.
	 */
	private float progress = 0;

	/**
	 * @param listener Will be notified when loading is finished
	 */
	public LoadingScreen (Viewport viewport, LoadingListener listener) {
		this.listener = listener;
		stage = new Stage(viewport);
		tasks = new Array<LoadTask>();
		startMillis = lastTaskMillis = TimeUtils.millis();

		// Falls back to another classpath image when the loading image is absent, so the texture
		// can still be created.
		FileHandle file = Gdx.files.classpath("org/welvidex/gsm/res/loading.png");
		if (!file.exists())
			file = Gdx.files.classpath("com/badlogic/gdx/utils/arial-15.png");

		texture = new Texture(file);
		Texture.TextureFilter linear = Texture.TextureFilter.Linear;
		texture.setFilter(linear, linear);

		Table rootTable = new Table();
		rootTable.setFillParent(true);

		// Float arguments are UV fractions: the left image is the top-left quarter and the right
		// image the top-right quarter. The progress region below is the bottom-left quarter,
		// stacked over the left image.
		TextureRegion region = new TextureRegion(texture, 0, 0, 0.5f, 0.5f);
		Image leftImage = new Image(new TextureRegionDrawable(region), Scaling.fit);
		leftImage.setAlign(Align.topRight);


		region = new TextureRegion(texture, 0.5f, 0, 1, 0.5f);
		rightImage = new Image(new TextureRegionDrawable(region), Scaling.fit);
		rightImage.setAlign(Align.topLeft);

		Stack imgStack = new Stack();
		imgStack.add(leftImage);

		progressRegion = new TextureRegion(texture, 0, 0.5f, 0.5f, 1);
		// Scaling.none keeps the region at its own size, so when render shrinks the region the
		// image shrinks, anchored top-right, instead of stretching.
		progressImage = new Image(new TextureRegionDrawable(progressRegion), Scaling.none, Align.topRight);
		imgStack.add(progressImage);

		Table innerTable = new Table();
		innerTable.add(imgStack).pad(20).padRight(0);
		innerTable.add(rightImage).pad(20).padLeft(0);

		// Integer arguments are pixel coordinates; origin 16,16 is the centre of the 32x32
		// spinner, so it rotates in place.
		region = new TextureRegion(texture, 224, 224, 32, 32);
		spinner = new RotatingImage(new TextureRegionDrawable(region), Scaling.none);
		spinner.enableSnap();
		spinner.setOrigin(16, 16);

		region = new TextureRegion(texture, 128, 128, 102, 32);
		logoImage = new Image(new TextureRegionDrawable(region), Scaling.none);

		region = new TextureRegion(texture, 232, 128, 8, 32);

		dotImages = new Image[3];
		dotImages[0] = new Image(new TextureRegionDrawable(region), Scaling.none);
		dotImages[1] = new Image(new TextureRegionDrawable(region), Scaling.none);
		dotImages[2] = new Image(new TextureRegionDrawable(region), Scaling.none);
		for (int i = 0; i < dotImages.length; i++) {
			dotImages[i].setVisible(false);
		}
		dotImages[0].addAction(Actions.forever(Actions.sequence(Actions.visible(true), Actions.delay(0.6f),
			Actions.visible(false), Actions.delay(0.2f))));
		dotImages[1].addAction(Actions.delay(0.2f, Actions.forever(Actions.sequence(Actions.visible(true),
			Actions.delay(0.4f), Actions.visible(false), Actions.delay(0.4f)))));
		dotImages[2].addAction(Actions.delay(0.4f, Actions.forever(Actions.sequence(Actions.visible(true),
			Actions.delay(0.2f), Actions.visible(false), Actions.delay(0.6f)))));

		spinnerTable = new Table();
		spinnerTable.reset();

		spinnerTable.add(spinner);

		// Empty row as tall as the spinner row below, keeping the image row centred vertically in
		// the filled table.
		rootTable.add().height(spinnerTable.getPrefHeight()).row();
		rootTable.add(innerTable).expandX().center().row();
		rootTable.add(spinnerTable).expandX().center().row();
		stage.addActor(rootTable);
		setTheme(Color.WHITE, Color.BLACK);
		stage.setKeyboardFocus(stage.getRoot());

	}

	@Override
	public void dispose () {
		super.dispose();
		stage.dispose();
		texture.dispose();
	}

	public final Stage getStage () {
		return stage;
	}

	public final Texture getTexture () {
		return texture;
	}

	public final float getProgress () {
		return progress;
	}

	public final void disableLogging () {
		loggingEnabled = false;
	}

	/** Adds a task to run while the screen is rendered
	 */
	public final void addTask (LoadTask task) {
		tasks.add(task);
	}

	/**
	 * The background becomes the root actor's color, which render also uses as the clear color.
	 */
	public final void setTheme (Color background, Color foreground) {
		stage.getRoot().setColor(background);
		spinner.setColor(foreground);
		logoImage.setColor(foreground);
		rightImage.setColor(foreground);
		for (int i = 0; i < 3; i++)
			dotImages[i].setColor(foreground);
	}

	/**
	 * Sets the color the stage fades to when loading is finished; null finishes without fading
	 * @param color the fade color
	 */
	public final void setFadeColor (Color color) {
		fadeColor = color;
	}

	@Override
	public final void show () {
		Gdx.input.setInputProcessor(stage);
	}

	@Override
	public final void resize (int width, int height) {
		stage.getViewport().update(width, height, true);
	}

	@Override
	public final void render (float delta) {
		// Asks for another frame each time, so loading keeps advancing when continuous rendering
		// is off.
		Gdx.graphics.requestRendering();
		super.render(delta);

		if (!finished) {

			// One full turn per second, drawn in 30-degree steps because the spinner has snapping
			// enabled.
			spinner.rotateBy(-delta * 360f);

			// Rebuilt from scratch each frame: weights of tasks before taskIndex count in full,
			// and weightSum totals all tasks.
			progress = 0;
			float weightSum = 0;
			for (int i = 0; i < tasks.size; i++) {
				if (i < taskIndex)
					progress += tasks.get(i).getWeight();
				weightSum += tasks.get(i).getWeight();
			}
			long ts = TimeUtils.millis();

			float taskProgress = 0;
			// Advances tasks for at most 7.5 ms (90% of half a 60 fps frame) and at most four
			// calls per frame; a task reaching 1 moves taskIndex on, and the next call starts the
			// following task.
			for (int i = 0; TimeUtils.timeSinceMillis(
				ts) < (1000f / 60f / 2f) * 0.9f && taskIndex < tasks.size
				&& i < 4; i++) {
				LoadTask task = tasks.get(taskIndex);

				//Advance the loading of the current task
				taskProgress = task.advance();

				if (taskProgress >= 1) {//IT'S DONE!
					if (loggingEnabled)
						Gdx.app.log("LoadingScreen",
							"Task '" + task.toString() + "' finished in " + TimeUtils
								.timeSinceMillis(lastTaskMillis) + "ms");
					lastTaskMillis = TimeUtils.millis();
					progress += task.getWeight();
					taskIndex++;
					// Reset so a finished task's 1 is not counted again as the next task's partial
					// progress.
					taskProgress = 0;
				}
			}
			// Example: weights 1143 and 96, with the first task half done, give (0 + 0.5 × 1143) /
			// 1239 ≈ 0.46.
			if (taskIndex < tasks.size) {
				LoadTask task = tasks.get(taskIndex);
				progress += taskProgress * task.getWeight();
				progress /= weightSum;

				// Logs when the last frame took longer than 18 ms.
				if (loggingEnabled && Gdx.graphics.getRawDeltaTime() > 0.018f)
					Gdx.app.log("LoadingScreen",
						"Stuttering of " + (int)(Gdx.graphics.getRawDeltaTime() * 1000) + " ms [Active task is '"
							+ task + "', overall progress is " + (int)(progress * 100)
							+ "%]");
				// The region's bottom edge eases toward a target that runs linearly from 0.90625
				// at progress 0 to 0.56640625 at progress 1. Each frame it closes min(1, 8·delta)
				// of the gap, about 13% at 60 fps.
				progressRegion.setV2(progressRegion.getV2() + (0.90625f + progress * (0.56640625f - 0.90625f) - progressRegion.getV2()) * Math
					.min(1, delta * 8));
				((TextureRegionDrawable)progressImage.getDrawable()).setRegion(progressRegion);
				// The region's size changed, so layout must run again.
				progressImage.invalidateHierarchy();
			} else {//Finished !
				// An empty queue reaches this branch on the first frame; finished keeps it from
				// running again.
				progress = 1;
				finished = true;
				progressImage.remove();
				spinner.setVisible(false);

				if (loggingEnabled)
					Gdx.app.log("LoadingScreen", "Loading finished in " + TimeUtils.timeSinceMillis(
						startMillis) + "ms");

				// Posted rather than run at once, so the listener and dispose run at the start of
				// a later frame instead of during this render or the stage's act.
				final Runnable finish = new Runnable() {
					@Override
					public final void run () {
						listener.onLoadingFinished();
						dispose();
					}
				};
				if (fadeColor != null) {
					// The root color is also the clear color, so the whole screen fades before
					// finish is posted.
					stage.addAction(
						Actions.sequence(Actions.color(fadeColor, 0.25f, Interpolation.pow2Out),
							Actions.run(new Runnable() {
								@Override
								public final void run () {
									Gdx.app.postRunnable(finish);
								}
							})));
				} else
					Gdx.app.postRunnable(finish);
			}
		}

		// Runs every frame, even after finishing, so the fade action keeps progressing.
		stage.act();
		Gdx.gl.glClearColor(stage.getRoot().getColor().r, stage.getRoot().getColor().g, stage.getRoot().getColor().b,
			1f);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		stage.draw();

	}

	public interface LoadingListener {
		void onLoadingFinished ();
	}

	/**
	 * advance is called repeatedly, up to four times a frame, until it returns 1 or more;
	 * getWeight sets the task's share of overall progress.
	 */
	public interface LoadTask {
		/**
		 * @return the weight of this particular loading task compared to other loading tasks
		 */
		float getWeight ();

		/** Advance the state of this task.
		 * WARNING: The method is called on the OpenGL thread !
		 *
		 * @return the progress of this task in range [0,1]
		 */
		float advance ();
	}

	/**
	 * Supplies a fixed weight and uses its name as toString, which the log messages print.
	 */
	public static abstract class AbstractTask implements LoadTask {
		private final String name;
		private final float weight;

		public AbstractTask (String name, float weight) {
			this.name = name;
			this.weight = weight;
		}

		@Override
		public final float getWeight () {
			return weight;
		}

		@Override
		public String toString () {
			return name;
		}
	}

	/**
	 * Each advance lets the AssetManager do one update step and reports its progress, so queued
	 * assets load across frames; the weight is fixed at 1143.
	 */
	public static final class LoadAssetsTask implements LoadTask {
		private final AssetManager assets;
		private final float weight;

		public LoadAssetsTask (AssetManager assets) {
			this.assets = assets;
			weight = 1143f;
		}

		@Override
		public final float getWeight () {
			return weight;
		}

		@Override
		public final float advance () {
			assets.update();
			return assets.getProgress();
		}

		@Override
		public final String toString () {
			return "LoadAssets";
		}
	}

	/**
	 * The first advance resets progress, calls onStart on the calling thread and starts run on a
	 * new thread. Later calls only return progress, which run must set to 1 for loading to finish;
	 * the default run does this at once.
	 */
	public static class ThreadTask implements Runnable, LoadTask {
		public float progress;
		private final String name;
		private final float weight;
		private Thread thread = null;

		public ThreadTask (String name, float weight) {
			this.name = name;
			this.weight = weight;
		}

		/**
		 * Runs on the thread calling advance, just before the worker thread starts.
		 */
		protected void onStart () { }

		@Override
		public final float getWeight () {
			return weight;
		}

		@Override
		public final float advance () {
			if (thread == null) {
				progress = 0;
				onStart();//Prepare the thread
				thread = new Thread(this);
				thread.setName("Thread:" + name);
				thread.start();
			}
			return progress;
		}

		@Override
		public void run () {//Override me !
			progress = 1;
		}

		@Override
		public String toString () {
			return name;
		}
	}

	/**
	 * Loads a skin within a single advance call, which always returns 1; the weight is 96.
	 */
	public static class LoadSkinTask implements LoadTask {
		protected final AssetManager file;
		private final float weight;
		private final String[] keys;
		private final AssetDescriptor<TextureAtlas> textureLoader;
		private final AssetDescriptor<Skin> skinLoader;
		/**
		 * Exposed through getParameters so callers can add resources; advance adds the atlas
		 * region under each key before loading.
		 */
		private final ObjectMap<String, Object> parameters;

		public LoadSkinTask (AssetManager file, AssetDescriptor<Skin> skinLoader,
							 AssetDescriptor<TextureAtlas> textureLoader, String... keys) {
			this.file = file;
			weight = 48f * 2f;
			this.textureLoader = textureLoader;
			this.skinLoader = skinLoader;
			this.keys = keys;
			parameters = new ObjectMap<String, Object>();
		}

		public final ObjectMap<String, Object> getParameters () {
			return parameters;
		}

		@Override
		public final float getWeight () {
			return weight;
		}

		@Override
		public float advance () {
			// The atlas's first region is mapped to every key; Array.first throws if the atlas has
			// no regions.
			TextureAtlas atlas = textureLoader.get(file);
			TextureRegion region =
				new TextureRegion(atlas.getRegions().first());
			for (int i = 0; i < keys.length; i++)
				parameters.put(keys[i], region);
			AssetDescriptor<Skin> baseSkinLoader = skinLoader;
			// The atlas path and the parameter map go to the skin loader, and the skin is loaded
			// with loadBlocking before the task returns.
			SkinLoader.SkinParameter params =
				new SkinLoader.SkinParameter(textureLoader.path, parameters);
			AssetDescriptor<Skin> skinDescriptor =
				new AssetDescriptor<Skin>(baseSkinLoader.path, baseSkinLoader.type,
					params);
			skinDescriptor.loadBlocking(file);
			return 1f;
		}

		@Override
		public String toString () {
			return "LoadSkinTask";
		}
	}

}
