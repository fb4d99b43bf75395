package org.welvidex.ebone;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

/**
 * Finds the regions and shaders that image definitions name.
 */
public interface ImageResolver {
    /** @param index the region index, -1 for a region without one; null when not found */
    TextureRegion resolve(String name, int index);

    /** null when the name is null or unknown: the image then draws with the batch's shader. */
    ShaderProgram resolve(String shaderName);

    /** Looks regions up in atlases, in order; atlases hold no shaders. */
    class AtlasImageResolver implements ImageResolver {
        private final TextureAtlas[] atlases;

        public AtlasImageResolver(TextureAtlas... atlases) {
            this.atlases = atlases;
        }

        @Override
        public TextureRegion resolve(String name, int index) {
            for (TextureAtlas atlas : atlases) {
                TextureRegion r = index < 0 ? atlas.findRegion(name) : atlas.findRegion(name, index);
                if (r != null) return r;
            }
            return null;
        }

        @Override
        public ShaderProgram resolve(String shaderName) {
            return null;
        }
    }
}
