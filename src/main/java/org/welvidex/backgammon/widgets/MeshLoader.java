/*
 * Loads mesh assets for an AssetManager from gzip-compressed UBJSON. getDependencies parses the
 * file, resolves the referenced texture relative to the mesh's folder and requests it as a
 * mipmapped texture. load then fetches that texture and builds MeshData from the width, height and
 * passes. The parsed tree and the texture file stay in fields between the two calls, so for each
 * file they must run in that order, one file at a time.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.SynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.TextureLoader.TextureParameter;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.UBJsonReader;

import java.util.zip.GZIPInputStream;

public final class MeshLoader extends SynchronousAssetLoader {
    private final UBJsonReader reader = new UBJsonReader();
    private FileHandle textureFile;
    private JsonValue root;

    public MeshLoader(FileHandleResolver resolver) {
        super(resolver);
        reader.oldFormat = false;
    }

    @Override
    public final Array getDependencies(String fileName, FileHandle file, AssetLoaderParameters parameters) {
        try {
            // Any read or parse failure is rethrown as a GdxRuntimeException with the original as
            // its cause.
            GZIPInputStream is = new GZIPInputStream(file.read());
            this.root = reader.parse(is);
            is.close();
        } catch (Exception e) {
            throw new GdxRuntimeException("File access error", e);
        }

        this.textureFile = file.parent();
        // Backslashes become slashes, then each leading ../ climbs one directory and each ./ is
        // dropped. Example: mesh a/b/m.bin with texture ..\\t.png gives a/t.png. A name starting
        // with any other dot, such as .t.png, leaves the loop unchanged.
        String textureName = this.root.getString("texture").replaceAll("\\\\", "/");
        while (textureName.startsWith(".")) {
            if (textureName.startsWith("../")) {
                this.textureFile = this.textureFile.parent();
                textureName = textureName.substring(3);
                continue;
            }
            if (textureName.startsWith("./")) {
                textureName = textureName.substring(2);
                continue;
            }
            break;
        }
        this.textureFile = this.textureFile.child(textureName);

        // Create dependencies
        final Array deps = new Array();
        TextureParameter params = new TextureParameter();
        // RGBA8888 with mipmaps and trilinear minification. The descriptor's path is the key that
        // load uses to look the texture up.
        params.format = Pixmap.Format.RGBA8888;
        params.genMipMaps = true;
        params.minFilter = Texture.TextureFilter.MipMapLinearLinear;
        params.magFilter = Texture.TextureFilter.Linear;
        deps.add(new AssetDescriptor(this.textureFile, Texture.class, params));

        return deps;
    }

    @Override
    public final Object load(AssetManager manager, String fileName, FileHandle file, AssetLoaderParameters parameter) {

        // Normalizing slashes makes this key match the path under which the dependency descriptor
        // was registered.
        Texture tex = manager.get(textureFile.path().replaceAll("\\\\", "/"), Texture.class);

        JsonValue pas = this.root.get("passes");
        // Passes keep their order in the file, with i following the sibling links.
        MeshData.MeshPass[] passes = new MeshData.MeshPass[pas.size];
        JsonValue pass = pas.child;
        for (int i = 0; pass != null; pass = pass.next, i++) {

            final float[] vtx = pass.get("vertices").asFloatArray();
            final short[] ind = pass.get("indices").asShortArray();
            MeshData.MeshPass p = new MeshData.MeshPass(pass.getString("name"), vtx, ind);
            passes[i] = p;
        }

        MeshData md = new MeshData(tex, root.getFloat("width"), root.getFloat("height"), passes);
        // Dropping the tree releases it once MeshData holds the arrays.
        this.root = null;
        return md;
    }

}
