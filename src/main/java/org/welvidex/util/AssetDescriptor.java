package org.welvidex.util;

import com.badlogic.gdx.a.c;
import com.badlogic.gdx.a.e;
import com.badlogic.gdx.g;

public final class AssetDescriptor <T> {
    public final String path;
    public final Class<T> type;
    public final c<T> loader;

    public AssetDescriptor(String path, Class<T> type) {
        this(path, type, null);
    }

    /**
     * The path is rewritten once here, so load, get, unload and isLoaded all use the same key. For
     * example, "sfx/hit.ogg" becomes "sfx/hit.m4a".
     */
    public AssetDescriptor(String path, Class<T> type, c<T> loader) {
        String assetPath = path;
        // on this application type, audio is loaded from .m4a files instead of .ogg
        if (g.a.d() == com.badlogic.gdx.a_2.a_3.f
                && (type == com.badlogic.gdx.b.b_2.class || type == com.badlogic.gdx.b.a_2.class)) {
            // Only a trailing ".ogg" is swapped; other extensions and other asset types keep their
            // path unchanged.
            if (path.endsWith(".ogg")) {
                assetPath = path.substring(0, path.length() - 4) + ".m4a";
            }
        }
        this.path       = assetPath;
        this.type       = type;
        this.loader     = loader;
    }

    public boolean isLoaded(e assetManager) {
        return assetManager.b(path, type);
    }

    public void load(e assetManager) {
        assetManager.a(path, type, loader);
    }

    /**
     * Same as load followed by c() and get, with the loader given at construction.
     */
    public T loadBlocking(e assetManager) {
        assetManager.a(path, type, loader);
        assetManager.c();
        return get(assetManager);
    }

    public void unload(e assetManager) {
        assetManager.b(path);
    }

    public T get (e assetManager) {
        return assetManager.a(path, type);
    }

    @Override
    public String toString () {
        return String.format("Asset[%s, '%s']", type.getCanonicalName(), path);
    }
}
