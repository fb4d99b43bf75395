package org.welvidex.fpack;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Array;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.welvidex.HeadlessGdx;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.widgets.PageActor;
import org.welvidex.ebone.SpritePart;

import static org.junit.Assert.assertEquals;

/**
 * The card games draw every card through CardSpriteBuilder: a pile placeholder shows its suit, a
 * playing card its pips, both read from the card code in the slot node.
 */
public class CardSpriteBuilderTest {

    @Test
    public void cardFaceFollowsTheCardCode() {
        HeadlessGdx.start();
        // The headless backend has no GL; texture uploads go to a GL that does nothing.
        GL20 headlessGl = Gdx.gl20;
        Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[]{GL20.class},
            (proxy, method, args) -> method.getReturnType() == int.class ? 0
                : method.getReturnType() == boolean.class ? Boolean.FALSE : null);
        Texture texture;
        try {
            texture = new Texture(new Pixmap(16, 16, Pixmap.Format.RGBA8888));
        } finally {
            Gdx.gl = Gdx.gl20 = headlessGl;
        }
        TextureAtlas atlas = new TextureAtlas();
        for (String name : new String[]{"card-front", "card-outline", "card-back-tarot", "classic-7", "classic-spade", "classic-heart"}) {
            atlas.addRegion(name, texture, 0, 0, 16, 16);
        }
        CardSpriteBuilder builder = new CardSpriteBuilder(null, atlas, null, null);

        // FreeCell marks its hearts cell with placeholder kind 13: an outline with the heart.
        PageActor heartsCell = new PageActor(builder, new SlotNode(CardUtils.withHighFlag(13), 1));
        assertEquals("[Root, suit]", partNames(builder.createBackSprite(heartsCell).getRenderParts()).toString());

        // The seven of spades: the front, seven spade pips and two corner labels with their marks.
        PageActor seven = new PageActor(builder, new SlotNode(CardUtils.packSuitIndex(0, 6), 1));
        Array<String> names = partNames(builder.createBackSprite(seven).getRenderParts());
        assertEquals("Root", names.first());
        for (int i = 0; i < 7; i++) {
            assertEquals(true, names.contains("spade." + i, false));
        }
        assertEquals(false, names.contains("spade.7", false));
    }

    private static Array<String> partNames(SpritePart[] parts) {
        Array<String> names = new Array<>();
        for (SpritePart part : parts) {
            names.add(part.name);
        }
        return names;
    }
}
