package org.welvidex.ebone;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.ObjectMap;

/**
 * A skin: the region names a sprite draws with in place of its own. A sprite with skins is copied once per skin
 * (SpritePack.resolveImages).
 */
public class SkinDef {
    public String name = "";
    /** Region name of the sprite to the region name of this skin; names not listed stay. */
    public ObjectMap<String, String> regions = new ObjectMap<String, String>();

    public String map(String regionName) {
        return regions.get(regionName, regionName);
    }

    /** Resolves through the current skin, then the wrapped resolver. */
    public static class SkinImageResolver implements ImageResolver {
        private final ImageResolver resolver;
        public SkinDef skin;

        public SkinImageResolver(ImageResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        public TextureRegion resolve(String name, int index) {
            return resolver.resolve(skin == null ? name : skin.map(name), index);
        }

        @Override
        public ShaderProgram resolve(String shaderName) {
            return resolver.resolve(shaderName);
        }
    }
}
