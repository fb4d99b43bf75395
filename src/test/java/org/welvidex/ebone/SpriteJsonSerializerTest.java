/*
 * Round-trips a SpritePack through libGDX Json with SpriteJsonSerializer registered, writing it to
 * a temporary file. The file is then read back with SpriteJsonSerializer.load, which asks an
 * ImageResolver for each region and shader. The first test expects one sprite per skin, named
 * sprite name plus skin name. It checks that part transforms, parent links, render order, image
 * back-links and animator fields are restored. The second test checks parent links for parts
 * written in the order root, a, b, a1.
 */
package org.welvidex.ebone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.welvidex.HeadlessGdx;

public class SpriteJsonSerializerTest {

    /**
     * Builds a skin that maps the image name "arm" to a region name of its own.
     */
    private static SkinDef skin(String name, String region) {
        SkinDef s = new SkinDef();
        s.name = name;
        s.regions.put("arm", region);
        return s;
    }

    @Test
    public void writtenPackReadsBackWithOneResolvedSpritePerSkin() throws Exception {
        HeadlessGdx.start();
        SpritePart root = new SpritePart("Root");
        // The 2 is the index the resolver later receives with each skin's region name, as in
        // "arm-red#2".
        ImageDef armImage = new ImageDef("arm", 2);
        armImage.shader = "glow";
        SpritePart arm = new SpritePart("arm", armImage);
        arm.setParent(root);
        arm.setPosition(5, 6);
        arm.setRotation(30);
        arm.setScale(2);
        arm.setColor(Color.RED);
        SpriteSheetAnimator walk = new SpriteSheetAnimator();
        walk.indices = new int[]{3, 4};
        walk.fps = 12;
        SpritePack pack = new SpritePack();
        // The pack's sprite list is emptied so that the read-back count comes only from the sprite
        // added below.
        pack.sprites.clear();
        pack.skins.add(skin("Red", "arm-red"));
        pack.skins.add(skin("Blue", "arm-blue"));
        // Arguments: all parts with the root first, the render parts, an int array, the animators
        // and the skins the sprite is built in.
        pack.sprites.add(new SpriteDef("hero", new SpritePart[]{root, arm}, new SpritePart[]{arm}, new int[]{0},
            new Animator[]{walk}, new SkinDef[]{pack.skins.get(0), pack.skins.get(1)}));

        Json json = new Json();
        // The serializer is registered for SpritePack only.
        json.setSerializer(SpritePack.class, new SpriteJsonSerializer());
        File file = new File(Files.createTempDirectory("sprites").toFile(), "hero.ebone");
        new FileHandle(file).writeString(json.toJson(pack), false);

        final Array<String> requested = new Array<String>();
        // The resolver records each request, as "name#index" for regions and the bare name for
        // shaders, and returns an empty region and a null shader.
        SpritePack read = SpriteJsonSerializer.load(new FileHandle(file), new ImageResolver() {
            @Override
            public TextureRegion resolve(String name, int index) {
                requested.add(name + "#" + index);
                return new TextureRegion();
            }

            @Override
            public ShaderProgram resolve(String shaderName) {
                requested.add(shaderName);
                return null;
            }
        });

        // One sprite written with two skins reads back as two sprites.
        assertEquals(2, read.sprites.size);
        assertTrue(requested.contains("arm-red#2", false) && requested.contains("arm-blue#2", false));
        assertTrue(requested.contains("glow", false));
        // The sprite's name joined with the skin name.
        SpriteDef red = read.get("heroRed");
        SpritePart readArm = red.getPart("arm");
        assertSame(red.getRoot(), readArm.getParent());
        assertEquals(5, readArm.getX(), 0);
        assertEquals(6, readArm.getY(), 0);
        assertEquals(30, readArm.getRotation(), 0);
        // setScale(2) set both axes; only the Y scale is checked.
        assertEquals(2, readArm.getScaleY(), 0);
        assertEquals(Color.RED, readArm.getColor());
        assertSame(readArm, red.getRenderParts()[0]);
        // Each image read back points to the part that owns it.
        assertSame(readArm, ((SolidImage) readArm.getImages()[0]).parent);
        assertArrayEquals(new int[]{3, 4}, red.get(SpriteSheetAnimator.class).indices);
        assertEquals(12, red.get(SpriteSheetAnimator.class).fps, 0);
        // Each skin's sprite gets its own part instances.
        assertTrue(read.get("heroBlue").getPart("arm") != readArm);
    }

    @Test
    public void partsWrittenInLevelOrderKeepTheirParents() throws Exception {
        HeadlessGdx.start();
        SpritePart root = new SpritePart("Root"), a = new SpritePart("a"), b = new SpritePart("b"), a1 = new SpritePart("a1");
        a.setParent(root);
        b.setParent(root);
        a1.setParent(a);
        SpritePack pack = new SpritePack();
        pack.sprites.clear();
        pack.skins.add(skin("Red", "arm-red"));
        pack.sprites.add(new SpriteDef("tree", new SpritePart[]{root, a, b, a1}, new SpritePart[0], new int[0],
            new Animator[0], new SkinDef[]{pack.skins.get(0)}));
        Json json = new Json();
        json.setSerializer(SpritePack.class, new SpriteJsonSerializer());
        File file = new File(Files.createTempDirectory("sprites").toFile(), "tree.ebone");
        new FileHandle(file).writeString(json.toJson(pack), false);
        // The parts carry no images, and this load passes a null resolver.
        SpriteDef read = SpriteJsonSerializer.load(new FileHandle(file), null).sprites.first();
        // a1 is written after a and must link to a, not to the root.
        assertSame(read.getPart("a"), read.getPart("a1").getParent());
        assertSame(read.getRoot(), read.getPart("b").getParent());
    }
}
