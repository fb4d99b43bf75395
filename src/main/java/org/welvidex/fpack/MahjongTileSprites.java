/*
 * Builds mahjong tile sprites for fifteen layouts, chosen by tileIndex or, while tileIndex is
 * negative, by the theme. Per-layout tables give the tile image, its insets and a padding value. A
 * symbol picked from the card's index is fitted inside the insets and stacked on a shadow and the
 * tile back. Back masks are cached per layout in a private sprite pack and copied per actor with
 * copyWithSource, while face sprites are built fresh each time. The group returned for the tiles
 * sorts its children with DEPTH_ORDER.
 */
package org.welvidex.fpack;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Scaling;

import java.util.Comparator;

import org.welvidex.backgammon.widgets.BatchGroup;
import org.welvidex.backgammon.widgets.CardView;
import org.welvidex.backgammon.widgets.Opacity;
import org.welvidex.ebone.GenericPolygonBatchPool;
import org.welvidex.ebone.SpriteDef;
import org.welvidex.ebone.SpritePack;
import org.welvidex.ebone.SpritePart;

public final class MahjongTileSprites extends BaseSpriteFactory implements CardView.CardViewSource {
    public static final Comparator<com.badlogic.gdx.scenes.scene2d.Actor> DEPTH_ORDER;
    private static final int[] TILE_WIDTHS;
    private static final int[] TILE_OFFSET_A;
    private static final int[] TILE_OFFSET_B;
    private static final int[] TILE_OFFSET_C;
    private static final int[] TILE_OFFSET_D;
    private static final String[] TILE_IMAGE_NAMES;
    private static final int[] TILE_IMAGE_INDICES;
    private static final String[] SYMBOL_NAMES;
    /**
     * -1 means follow theme.mahjongTile. Any other value must be a layout index from 0 to 14,
     * since every per-layout table has fifteen entries.
     */
    public int tileIndex;
    private final GenericPolygonBatchPool pool;
    private final GameSettings theme;
    private final TextureAtlas tileAtlas;
    private final TextureAtlas commonAtlas;
    private final SpritePack spritePack;

    public MahjongTileSprites(GenericPolygonBatchPool pool, GameSettings theme, TextureAtlas tileAtlas, TextureAtlas commonAtlas) {
        this.tileIndex = -1;
        this.pool = pool;
        this.theme = theme;
        this.tileAtlas = tileAtlas;
        this.commonAtlas = commonAtlas;
        this.spritePack = new SpritePack();
        // Empties the mask cache. createBackSprite fills it lazily, one entry per layout.
        this.spritePack.sprites.clear();
    }

    // Layouts 4, 9 and 14 use the larger "tile" image instead of "mahjong-tile".
    public static boolean isSpecialIndex(int index) {
        return index == 14 || index == 4 || index == 9;
    }

    @Override
    public final int getIndex() {
        return this.tileIndex < 0 ? this.theme.mahjongTile : this.tileIndex;
    }

    @Override
    public final float getSpriteWidth() {
        return isSpecialIndex(this.getIndex()) ? 100.0F : 98.0F;
    }

    @Override
    public final float getSpriteHeight() {
        return isSpecialIndex(this.getIndex()) ? 144.0F : 128.0F;
    }

    @Override
    public final com.badlogic.gdx.scenes.scene2d.Group getParentGroup() {
        // A new group is made on every call. It uses the VisibilityImage vertex layout, which the
        // face images built here also use.
        BatchGroup group = new BatchGroup(this.pool, BaseSpriteFactory.VisibilityImage.VERTEX_ATTRIBUTES);
        group.childSorter = DEPTH_ORDER;
        group.setName("Mahjong tile group (z pass)");
        return group;
    }

    @Override
    public final int getLayer() {
        int index = this.getIndex();
        // Returns the layout's padding entry: 6 for layouts 3, 8 and 13, and 12 for the rest.
        return TILE_WIDTHS[index];
    }

    @Override
    public final SpriteDef createBackSprite(CardView pageActor) {
        int index = this.getIndex();
        String name = "mahjong.z.mask." + index;
        SpriteDef def = this.spritePack.get(name);
        if (def != null) {
            return this.copyWithSource(def, pageActor);
        } else {
            // The quad scale is the sprite size less half the padding. Layout 0 gives 98 - 6 = 92
            // by 128 - 6 = 122, layout 3 gives 95 by 125, and layout 4 gives 94 by 138.
            float padding = (float) TILE_WIDTHS[index];
            Array parts = new Array(SpritePart.class);
            TextureAtlas.AtlasRegion white = this.commonAtlas.findRegion("white");
            addQuadPart(pageActor, parts, white, this.getSpriteWidth() - padding * 0.5F, this.getSpriteHeight() - padding * 0.5F);
            def = new SpriteDef(name, (SpritePart[]) parts.toArray(), (SpritePart[]) parts.toArray(), new int[parts.size], SpriteDef.NO_ANIMATOR, SpriteDef.NO_SKIN);
            this.spritePack.sprites.add(def);
            return this.copyWithSource(def, pageActor);
        }
    }

    @Override
    public final SpriteDef createFaceSprite(CardView pageActor) {
        int index = this.getIndex();
        // Layouts 0-4 form family 0, 5-9 family 1 and 10-14 family 2, which uses animal pictures.
        int family = index / 5;
        boolean animalTiles = family == 2;
        // The name is built, but the finished definition is not stored in the pack, so each call
        // builds new parts.
        String name = "mahjong." + index + "." + pageActor.data.getIndex();
        Array parts = new Array(SpritePart.class);
        // This empty part is added first so that it becomes the root. addPart parents every later
        // part to parts.first() and offsets it by that part's origin.
        SpritePart tilePart = new SpritePart();
        parts.add(tilePart);
        TextureAtlas.AtlasRegion tileRegion;
        // Layouts with -1 in TILE_IMAGE_INDICES (4, 9 and 14) use the plain "tile" region; the
        // rest use "mahjong-tile" frames 1 to 4.
        if (TILE_IMAGE_INDICES[index] >= 0) {
            tileRegion = this.tileAtlas.findRegion(TILE_IMAGE_NAMES[index], TILE_IMAGE_INDICES[index]);
        } else {
            tileRegion = this.tileAtlas.findRegion(TILE_IMAGE_NAMES[index]);
        }

        if (isSpecialIndex(index)) {
            // Special layouts use shadow frame 4 at double size, then stretch y to 2.205 and set
            // alpha 0.75. The masks 1 for the shadow, 2 for the back and 4 for the symbol let the
            // shadow mode choose which layers draw.
            SpritePart shadowPart = addImagePart(pageActor, parts, "shadow", this.tileAtlas.findRegion("mahjong-tile_shadow", 4), 2.0F, 0.0F, 1);
            shadowPart.setColor(new Color(1.0F, 1.0F, 1.0F, 0.75F)).setScale(2.0F, 2.2050002F);
        } else {
            // Other layouts use the "_shadow" variant of their own tile image, at double size with
            // alpha 0.75.
            addImagePart(pageActor, parts, "shadow", TILE_IMAGE_INDICES[index] >= 0 ? this.tileAtlas.findRegion(TILE_IMAGE_NAMES[index] + "_shadow", TILE_IMAGE_INDICES[index]) : this.tileAtlas.findRegion(TILE_IMAGE_NAMES[index]), 2.0F, 0.0F, 1).setColor(new Color(1.0F, 1.0F, 1.0F, 0.75F));
        }

        addImagePart(pageActor, parts, "back", tileRegion, 1.0F, 0.0F, 2);
        TextureAtlas.AtlasRegion symbol;
        if (animalTiles) {
            // Four card indices share each picture. Index 130 gives 130 / 4 + 1 = 33, which is
            // past 32, so the region is "player-ai-2".
            int animal = pageActor.data.getIndex() / 4 + 1;
            if (animal <= 32) {
                symbol = this.commonAtlas.findRegion("animals", animal);
            } else {
                symbol = this.commonAtlas.findRegion("player-ai-" + (animal - 31));
            }
        } else if (family == 1) {
            // The first eight indices map to pictures 1-8. After that each group of four shares
            // one picture: index 8 gives (8 + 28) / 4 = 9, and index 12 gives 10.
            if (pageActor.data.getIndex() < 8) {
                symbol = this.tileAtlas.findRegion("mahjong", pageActor.data.getIndex() + 1);
            } else {
                symbol = this.tileAtlas.findRegion("mahjong", (pageActor.data.getIndex() + 28) / 4);
            }
        } else if (SYMBOL_NAMES[pageActor.data.getIndex()] == null) {
            symbol = this.tileAtlas.findRegion("mahjong", 38);
        } else {
            symbol = this.tileAtlas.findRegion(SYMBOL_NAMES[pageActor.data.getIndex()]);
        }

        // If the region lookup found nothing, the tile gets no symbol part.
        if (symbol != null) {
            float offsetA = (float) TILE_OFFSET_A[index];
            float offsetB = (float) TILE_OFFSET_B[index];
            float offsetC = (float) TILE_OFFSET_C[index];
            float offsetD = (float) TILE_OFFSET_D[index];
            float margin = animalTiles ? 4.0F : 2.0F;
            // The fit box is the tile's original size minus insets A and B across, C and D down,
            // and the margin on both sides. For example, layout 4 with a 100 by 144 tile leaves
            // 100 - 14 - 1 - 4 = 81 by 125, and a 64 by 64 symbol fits to 81 wide.
            Vector2 fitted = Scaling.fit.apply((float) symbol.originalWidth, (float) symbol.originalHeight, (float) tileRegion.originalWidth - offsetA - offsetB - 2.0F * margin, (float) tileRegion.originalHeight - offsetC - offsetD - 2.0F * margin);
            // fit keeps the aspect ratio, so the ratio on x serves as the scale for both axes. In
            // the example above it is 81 / 64, about 1.27.
            float symbolScale = fitted.x / (float) symbol.originalWidth;
            // The symbol is shifted on both axes by half of A minus B: 6.5 for the special layouts
            // and 0 for the others.
            addImagePart(pageActor, parts, "symbol", symbol, symbolScale, 0.5F * (offsetA - offsetB), 4);
        }

        SpriteDef def = new SpriteDef(name, (SpritePart[]) parts.toArray(), (SpritePart[]) parts.toArray(), new int[parts.size], SpriteDef.NO_ANIMATOR, SpriteDef.NO_SKIN);
        return def;
    }

    static {
        // Each per-layout table has fifteen entries indexed by layout. The special layouts 4, 9
        // and 14 carry the small insets 14 and 1.
        TILE_WIDTHS = new int[]{12, 12, 12, 6, 12, 12, 12, 12, 6, 12, 12, 12, 12, 6, 12};
        TILE_OFFSET_A = new int[]{85, 85, 85, 85, 14, 85, 85, 85, 85, 14, 85, 85, 85, 85, 14};
        TILE_OFFSET_B = new int[]{85, 85, 85, 85, 1, 85, 85, 85, 85, 1, 85, 85, 85, 85, 1};
        TILE_OFFSET_C = new int[]{75, 75, 75, 75, 14, 75, 75, 75, 75, 14, 75, 75, 75, 75, 14};
        TILE_OFFSET_D = new int[]{75, 75, 75, 75, 1, 75, 75, 75, 75, 1, 75, 75, 75, 75, 1};
        TILE_IMAGE_NAMES = new String[]{"mahjong-tile", "mahjong-tile", "mahjong-tile", "mahjong-tile", "tile", "mahjong-tile", "mahjong-tile", "mahjong-tile", "mahjong-tile", "tile", "mahjong-tile", "mahjong-tile", "mahjong-tile", "mahjong-tile", "tile"};
        TILE_IMAGE_INDICES = new int[]{1, 2, 3, 4, -1, 1, 2, 3, 4, -1, 1, 2, 3, 4, -1};
        SYMBOL_NAMES = new String[]{"fall", "spring", "summer", "winter", "lotus", "orchid", "peony", "chrysanthemum", "pinyin3", "pinyin3", "pinyin3", "pinyin3", "pinyin4", "pinyin4", "pinyin4", "pinyin4", "pinyin5", "pinyin5", "pinyin5", "pinyin5", "pinyin6", "pinyin6", "pinyin6", "pinyin6", "pinyin1", "pinyin1", "pinyin1", "pinyin1", "pinyin2", "pinyin2", "pinyin2", "pinyin2", null, null, null, null, "circle1", "circle1", "circle1", "circle1", "circle2", "circle2", "circle2", "circle2", "circle3", "circle3", "circle3", "circle3", "circle4", "circle4", "circle4", "circle4", "circle5", "circle5", "circle5", "circle5", "circle6", "circle6", "circle6", "circle6", "circle7", "circle7", "circle7", "circle7", "circle8", "circle8", "circle8", "circle8", "circle9", "circle9", "circle9", "circle9", "bamboo1", "bamboo1", "bamboo1", "bamboo1", "bamboo2", "bamboo2", "bamboo2", "bamboo2", "bamboo3", "bamboo3", "bamboo3", "bamboo3", "bamboo4", "bamboo4", "bamboo4", "bamboo4", "bamboo5", "bamboo5", "bamboo5", "bamboo5", "bamboo6", "bamboo6", "bamboo6", "bamboo6", "bamboo7", "bamboo7", "bamboo7", "bamboo7", "bamboo8", "bamboo8", "bamboo8", "bamboo8", "bamboo9", "bamboo9", "bamboo9", "bamboo9", "pinyin7", "pinyin7", "pinyin7", "pinyin7", "pinyin8", "pinyin8", "pinyin8", "pinyin8", "pinyin9", "pinyin9", "pinyin9", "pinyin9", "pinyin10", "pinyin10", "pinyin10", "pinyin10", "pinyin11", "pinyin11", "pinyin11", "pinyin11", "pinyin12", "pinyin12", "pinyin12", "pinyin12", "pinyin13", "pinyin13", "pinyin13", "pinyin13", "pinyin14", "pinyin14", "pinyin14", "pinyin14", "pinyin15", "pinyin15", "pinyin15", "pinyin15"};
        // Orders by source value first, then by descending x + y.
        DEPTH_ORDER = new Comparator<com.badlogic.gdx.scenes.scene2d.Actor>() {
            @Override
            public int compare(com.badlogic.gdx.scenes.scene2d.Actor first, com.badlogic.gdx.scenes.scene2d.Actor second) {
                // If either actor is not an Opacity, the pair compares as equal.
                if (first instanceof Opacity && second instanceof Opacity) {
                    int result = Float.compare(((Opacity) first).getOpacity(), ((Opacity) second).getOpacity());
                    if (result != 0) {
                        return result;
                    } else {
                        float firstY = first.getY();
                        float secondY = second.getY();
                        float firstX = first.getX();
                        // Example: first at (10, 20) and second at (5, 5) compares 10 against 30,
                        // which is negative, so first sorts ahead of second.
                        return Float.compare(second.getX() + secondY, firstX + firstY);
                    }
                } else {
                    return 0;
                }
            }
        };
    }
}
