/*
 * Builds a Skin from a texture atlas and a skin JSON file, as libGDX's SkinLoader does, but first
 * registers resources supplied by the caller. ScaledFont instances among them are stored under the
 * BitmapFont type. Because skin.load runs after those resources are added, the JSON can name these
 * fonts wherever it expects a BitmapFont.
 */
package org.welvidex.dpifont;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.SkinLoader;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.ObjectMap;

import java.util.Iterator;

public final class FontSkinLoader extends SkinLoader {

	public FontSkinLoader (FileHandleResolver resolver) {
		super(resolver);
	}

	@Override
	public Skin loadSync (AssetManager assetManager, String fileName, FileHandle skinFile, SkinParameter parameter) {
		String name = skinFile.pathWithoutExtension();
		String atlasName = name + ".atlas";
		ObjectMap<String, Object> resources = null;
		if (parameter != null) {
			if (parameter.textureAtlasPath != null) atlasName = parameter.textureAtlasPath;
			if (parameter.resources != null) resources = parameter.resources;
		}

		// The atlas must already be loaded in the AssetManager under atlasName, or get throws.
		TextureAtlas atlas = assetManager.get(atlasName, TextureAtlas.class);
		Skin skin = new Skin(atlas);

		// Add the resources, registering scaled fonts as BitmapFont
		if (resources != null) {
			for (Iterator<ObjectMap.Entry<String, Object>> it = resources.entries().iterator(); it.hasNext();) {
				ObjectMap.Entry<String, Object> el = it.next();
				Class<?> cl = el.value.getClass();
				// This is an exact class test, so subclasses of ScaledFont are registered under
				// their own class.
				if (cl == ScaledFont.class) cl = BitmapFont.class;
				skin.add(el.key, el.value, cl);
			}
		}

		skin.load(skinFile);
		return skin;
	}
}
