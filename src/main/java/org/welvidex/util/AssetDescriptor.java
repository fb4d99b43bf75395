/*
 * Bundles an asset path, its class and optional loader parameters, so the same triple is passed to
 * every AssetManager call; the path is the key for loading, lookup and unloading. On iOS, Sound
 * and Music paths ending in .ogg are rewritten to .m4a at construction.
 */
package org.welvidex.util;

import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.Gdx;

public final class AssetDescriptor <T> {
    public final String path;
    public final Class<T> type;
    public final AssetLoaderParameters<T> loader;

    public AssetDescriptor(String path, Class<T> type) {
        this(path, type, null);
    }

    /**
     * Reads Gdx.app, so it needs a running application.
     */
    public AssetDescriptor(String path, Class<T> type, AssetLoaderParameters<T> loader) {
        String assetPath = path;
        // on this application type, audio is loaded from .m4a files instead of .ogg
        if (Gdx.app.getType() == com.badlogic.gdx.Application.ApplicationType.iOS
                && (type == com.badlogic.gdx.audio.Sound.class || type == com.badlogic.gdx.audio.Music.class)) {
            // Example: sfx/click.ogg loses its last four characters and becomes sfx/click.m4a;
            // other extensions, types and platforms keep the path unchanged.
            if (path.endsWith(".ogg")) {
                assetPath = path.substring(0, path.length() - 4) + ".m4a";
            }
        }
        this.path       = assetPath;
        this.type       = type;
        this.loader     = loader;
    }

    public boolean isLoaded(AssetManager assetManager) {
        return assetManager.isLoaded(path, type);
    }

    public void load(AssetManager assetManager) {
        assetManager.load(path, type, loader);
    }

    /**
     * Same as load followed by finishLoading() and get, with the loader given at construction.
     */
    public T loadBlocking(AssetManager assetManager) {
        assetManager.load(path, type, loader);
        // finishLoading also completes every other asset already queued on the manager, not just
        // this one.
        assetManager.finishLoading();
        return get(assetManager);
    }

    public void unload(AssetManager assetManager) {
        assetManager.unload(path);
    }

    public T get (AssetManager assetManager) {
        return assetManager.get(path, type);
    }

    @Override
    public String toString () {
        return String.format("Asset[%s, '%s']", type.getCanonicalName(), path);
    }
}
