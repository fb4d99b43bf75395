/*
 * Bundles what a screen needs, including the asset manager, sound manager, string bundle, skin,
 * listener, options and the Game held in viewport, together with the size bounds its viewport
 * uses. The constructor orders each width pair and each height pair so the min field holds the
 * smaller value. The copy constructor passes another config's fields through that same
 * constructor.
 */
package org.welvidex.gsm.screen;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.I18NBundle;

import org.welvidex.util.Analytics;
import org.welvidex.util.Marker;
import org.welvidex.util.SoundManager;

public class ScreenConfig {
	public final Analytics listener;
	public final String name;
	public final AssetManager file;
	public final SoundManager transition;
	public final com.badlogic.gdx.Game viewport;
	public I18NBundle bundle;
	public final Skin skin;
	public final Marker options;
	public float minWidth, maxWidth;
	/**
	 * These defaults are always replaced, since both constructors end in the main constructor's
	 * assignments.
	 */
	public float minHeight = Float.MAX_VALUE, maxHeight = Float.MAX_VALUE;

	public ScreenConfig (String name, com.badlogic.gdx.Game viewport, AssetManager file, SoundManager transition, I18NBundle bundle,
		Skin skin, Analytics listener, Marker options, float minWidth, float maxWidth, float minHeight, float maxHeight) {
		this.listener = listener;
		this.name = name;
		this.file = file;
		this.transition = transition;
		this.bundle = bundle;
		this.skin = skin;
		this.viewport = viewport;
		this.options = options;
		// Example: minWidth 800 and maxWidth 480 are stored as 480 and 800.
		if (minWidth > maxWidth) {
			this.minWidth = maxWidth;
			this.maxWidth = minWidth;
		} else {
			this.minWidth = minWidth;
			this.maxWidth = maxWidth;
		}
		if (minHeight > maxHeight) {
			this.minHeight = maxHeight;
			this.maxHeight = minHeight;
		} else {
			this.minHeight = minHeight;
			this.maxHeight = maxHeight;
		}
	}

	protected ScreenConfig (ScreenConfig screenConfig) {
		// References are shared, not copied; bounds that are already ordered pass through
		// unchanged.
		this(screenConfig.name, screenConfig.viewport, screenConfig.file, screenConfig.transition, screenConfig.bundle, screenConfig.skin,
			screenConfig.listener, screenConfig.options, screenConfig.minWidth, screenConfig.maxWidth, screenConfig.minHeight,
			screenConfig.maxHeight);
	}
}
