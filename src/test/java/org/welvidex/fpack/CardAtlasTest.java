package org.welvidex.fpack;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.welvidex.HeadlessGdx;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.widgets.PageActor;
import org.welvidex.ebone.GenericPolygonBatchPool;

/** The card makers build every card of every card face from the regions of graphics/cards.atlas. */
public class CardAtlasTest {

    @Test
    public void everyCardOfEveryFaceFindsItsImagesInTheCardAtlas() {
        HeadlessGdx.start();
        // Textures need a GL; the headless backend leaves it unset, so every GL call answers 0.
        if (Gdx.gl == null) Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(),
            new Class[]{GL20.class}, (proxy, method, args) -> method.getReturnType() == int.class ? 0
                : method.getReturnType() == boolean.class ? false : null);
        TextureAtlas atlas = new TextureAtlas(Gdx.files.classpath("graphics/cards.atlas"));
        for (int face = 0; face < 16; face++) {
            CardSprites classic = new CardSpriteBuilder(new GenericPolygonBatchPool(), atlas, null, null).setState(face);
            CardSprites tarot = new TarotCardFactory(new GenericPolygonBatchPool(), atlas, null, null).setState(face);
            // A missing region fails with a NullPointerException while the sprites are built.
            for (int suit = 0; suit < 4; suit++)
                for (int rank = 0; rank < 13; rank++)
                    new PageActor(classic, new SlotMap.SlotNode(CardUtils.packTypeGroupSuitIndex(0, 0, suit, rank)));
            for (int suit = 0; suit < 5; suit++)
                for (int rank = 0; rank < (suit == 4 ? 22 : 14); rank++)
                    new PageActor(tarot, new SlotMap.SlotNode(CardUtils.packTypeGroupSuitIndex(3, 0, suit, rank)));
            for (int special = 0; special < 18; special++) {
                new PageActor(classic, new SlotMap.SlotNode(CardUtils.withHighFlag(special)));
                new PageActor(tarot, new SlotMap.SlotNode(CardUtils.withHighFlag(special)));
            }
        }
    }
}
