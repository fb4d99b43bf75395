/*
 * Holds a pack's sprite definitions and skins, starting with one default sprite. resolveImages
 * binds images through a resolver and expands each skinned sprite into one sprite per skin,
 * appending the copies to the same list. get and getSkin then look entries up by name.
 */
package org.welvidex.ebone;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;

public class SpritePack {
    private static final String TAG = "SpritePack";
    public final Array<SpriteDef> sprites = new Array<SpriteDef>();

    public final Array<SkinDef> skins = new Array<SkinDef>();

    public SpritePack() {
        super();
        sprites.add(new SpriteDef());
    }

    public void resolveImages(ImageResolver resolver) {
        // Size is read once, so skinned copies appended during the loop are not visited again.
        final int s = sprites.size;
        // One skin resolver is created lazily and reused, with its skin field switched before each
        // resolve.
        SkinDef.SkinImageResolver skr = null;
        for (int i = 0; i < s; ++i) {
            SpriteDef sprite = sprites.get(i);
            SkinDef[] skins = sprite.getSkins();
            if (skins.length == 0) {
                sprite.resolveImages(resolver);
            } else {
                // Create skinned sprites
                if (skr == null)
                    skr = new SkinDef.SkinImageResolver(resolver);

                // Skins run last to first so every copy is made from the sprite before its own
                // name gets a suffix; with skins A and B, sprite hero yields an appended heroB and
                // is itself renamed heroA.
                for (int j = skins.length - 1; j >= 0; --j) {
                    skr.skin = skins[j];
                    SpriteDef def;
                    if (j == 0)
                        def = sprite;
                    else {
                        def = sprite.newInstance();
                        sprites.add(def); // Adds the new sprite in the Pack
                    }
                    def.name = def.name + skins[j].name;
                    def.resolveImages(skr);
                }
            }
        }

    }

    /**
     * Searches for a sprite by name.
     *
     * @param name sprite name
     * @return the sprite object, or null if not found
     */
    public SpriteDef get(String name) {
        final int s = sprites.size;
        // Linear scan in which the first match wins when names repeat; a miss is logged at debug
        // level and returns null.
        for (int i = 0; i < s; ++i) {
            SpriteDef sprite = sprites.get(i);
            if (sprite.name.equals(name))
                return sprite;
        }
        Gdx.app.debug(TAG, "Sprite not found : '" + name + "'");
        return null;
    }

    public SkinDef getSkin(String name) {
        final int s = skins.size;
        for (int i = 0; i < s; ++i) {
            SkinDef skin = skins.get(i);
            if (skin.name.equals(name))
                return skin;
        }
        Gdx.app.debug(TAG, "Skin not found : '" + name + "'");
        return null;
    }
}
