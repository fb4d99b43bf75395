/*
 * Supplies card sprites for a single-slot layout. Card fronts come from one atlas and, when the
 * slot count is 0, an animal picture comes from a second atlas. Mask and empty-card sprites are
 * built once, stored in the inherited sprite pack, and copied per actor with copyWithSource.
 * Filled cards get a new definition on each call. setState sets the base and page sizes that the
 * spacing and page getters report.
 */
package org.welvidex.fpack;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Array;

import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.widgets.PageActor;
import org.welvidex.ebone.GenericPolygonBatchPool;
import org.welvidex.ebone.SpriteDef;
import org.welvidex.ebone.SpritePart;

public final class CardSprites2 extends CardSprites {
    private final TextureAtlas animalAtlas;
    private float cardWidth;
    private float cardHeight;
    private float baseWidth;
    private float baseHeight;

    public CardSprites2(GenericPolygonBatchPool pool, TextureAtlas atlas, TextureAtlas animalAtlas, com.badlogic.gdx.graphics.glutils.ShaderProgram shader, GameSettings theme) {
        super(pool, 1, atlas, shader, theme);
        this.animalAtlas = animalAtlas;
    }

    @Override
    public final float getSpacingX() {
        // Adds a 16 unit gap. After setState this gives 140 + 16 = 156 across and 200 + 16 = 216
        // down. Before that, both fields are 0 and the spacing is 16.
        return this.baseWidth + 16.0F;
    }

    @Override
    public final float getSpacingY() {
        return this.baseHeight + 16.0F;
    }

    @Override
    public final float getPageHeight() {
        return this.cardHeight;
    }

    @Override
    public final float getPageWidth() {
        return this.cardWidth;
    }

    @Override
    public final SpriteDef createShadowSprite(PageActor pageActor) {
        // Looked up by a fixed name, so every actor shares one cached mask definition.
        SpriteDef def = this.spritePack.get("card.z.mask");
        if (def != null) {
            return this.copyWithSource(def, pageActor);
        } else {
            Array parts = new Array(SpritePart.class);
            TextureAtlas.AtlasRegion region = this.atlas.findRegion("card-front");
            // The quad is 85% of card-front's width and 90% of its height, about its centre. If
            // card-front were a plain region 140 wide, x would run from 70 - 59.5 = 10.5 to 129.5.
            addQuadPart(pageActor, parts, region, 0.85F, 0.9F);
            def = new SpriteDef("card.z.mask", (SpritePart[]) parts.toArray(), (SpritePart[]) parts.toArray(), new int[parts.size], SpriteDef.NO_ANIMATOR, SpriteDef.NO_SKIN);
            this.spritePack.sprites.add(def);
            return this.copyWithSource(def, pageActor);
        }
    }

    @Override
    public final SpriteDef createBackSprite(PageActor pageActor) {
        int slotCount = this.getSlotCount();
        // Null data and empty slots share one definition cached per slot count, for example
        // "card.front.1.empty".
        if (pageActor.data == null || CardUtils.isEmptySlot(pageActor.data)) {
            String name = "card.front." + slotCount + ".empty";
            SpriteDef def = this.spritePack.get(name);
            if (def != null) {
                return this.copyWithSource(def, pageActor);
            } else {
                Array parts = new Array(SpritePart.class);
                addPart(pageActor, parts, "Root", "card-front", 1.0F, 1, 0.0F, 0.0F, 1, null, true, false);
                def = new SpriteDef(name, (SpritePart[]) parts.toArray(), (SpritePart[]) parts.toArray(), new int[parts.size], SpriteDef.NO_ANIMATOR, SpriteDef.NO_SKIN);
                this.spritePack.sprites.add(def);
                return this.copyWithSource(def, pageActor);
            }
        } else {
            int cardIndex = CardUtils.getIndex(pageActor.data);
            // For slot count 0 and card index 5, the name is "card.0.5" and the animal region used
            // is index 6. This branch builds a new definition on every call, and neither caches it
            // nor passes it through copyWithSource.
            String name = "card." + slotCount + "." + cardIndex;
            Array rawParts = new Array(SpritePart.class);
            addPart(pageActor, rawParts, "Root", "card-front", 1.0F, 1, 0.0F, 0.0F, 1, null, true, false);
            if (slotCount == 0) {
                addImagePart(pageActor, rawParts, "Root", this.animalAtlas.findRegion("animals", cardIndex + 1), 1.0F, 16.0F, 1, 0.0F, 0.0F, 1, null, false, false);
            }

            SpriteDef def = new SpriteDef(name, (SpritePart[]) rawParts.toArray(), (SpritePart[]) rawParts.toArray(), new int[rawParts.size], SpriteDef.NO_ANIMATOR, SpriteDef.NO_SKIN);
            return def;
        }
    }

    @Override
    public final CardSprites setState(int state) {
        // A repeated state returns early, so the sizes below are set only when the state changes.
        if (this.state == state) {
            return this;
        } else {
            super.setState(state);
            this.baseWidth = 140.0F;
            this.baseHeight = 200.0F;
            // Both sizes come out at 32: 200 * 32 / 200 and 140 * 32 / 140.
            this.cardHeight = this.baseHeight * 32.0F / 200.0F;
            this.cardWidth = this.baseWidth * 32.0F / 140.0F;
            return this;
        }
    }

    @Override
    public final boolean canTurn(PageActor pageActor, int direction) {
        // Cards from this factory never turn, whatever the direction.
        return false;
    }
}
