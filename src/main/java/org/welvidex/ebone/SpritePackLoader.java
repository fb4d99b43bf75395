/*
 * Plugs sprite pack loading into the libGDX AssetManager. getDependencies declares each atlas
 * named in the parameter so the manager loads them first. load then fetches those atlases, wraps
 * them in an atlas image resolver and hands the file to SpriteJsonSerializer.
 */
package org.welvidex.ebone;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.SynchronousAssetLoader;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Array;

public class SpritePackLoader extends SynchronousAssetLoader<SpritePack, SpritePackLoader.SpritePackParameter> {

    public SpritePackLoader(FileHandleResolver resolver) {
        super(resolver);
    }

    @Override
    public Array<AssetDescriptor> getDependencies(String fileName, FileHandle file, SpritePackParameter parameter) {
        if (parameter != null && parameter.atlases != null) {
            final Array<AssetDescriptor> deps = new Array<AssetDescriptor>();
            for (int i = 0; i < parameter.atlases.length; ++i)
                deps.add(new AssetDescriptor(parameter.atlases[i], TextureAtlas.class));
            return deps;
        }
        // With no parameter or no atlas list there are no dependencies, and load passes a null
        // resolver to the serializer.
        return null;
    }

    @Override
    public SpritePack load(AssetManager am, String fileName, FileHandle file, SpritePackParameter parameter) {
        ImageResolver.AtlasImageResolver imgres = null;
        if (parameter != null && parameter.atlases != null) {
            TextureAtlas[] atlases = new TextureAtlas[parameter.atlases.length];
            for (int i = 0; i < parameter.atlases.length; ++i)
                atlases[i] = am.get(parameter.atlases[i], TextureAtlas.class);
            imgres = new ImageResolver.AtlasImageResolver(atlases);
        }
        return SpriteJsonSerializer.load(file, imgres);
    }

    public static class SpritePackParameter extends AssetLoaderParameters<SpritePack> {
        /**
         * Atlas file paths, each loaded as a TextureAtlas dependency; may be null.
         */
        public String[] atlases;

        public SpritePackParameter() {
        }

        public SpritePackParameter(String ... atlases) {
            this.atlases = atlases;
        }
    }
}
