/*
 * Builds the SpriteDef layouts that draw playing cards from texture-atlas regions: a shadow, an
 * empty-slot front, special cards carrying the high flag, and ordinary rank-and-suit faces. A
 * layout index from getSlotCount, 0 to 15, picks the texture family, the face textures and one of
 * four face arrangements. setState must run first: it sets the 140 by 200 base size from which
 * every offset below is computed, and the page size for that state. Shadow, empty and special
 * definitions are cached in spritePack by name and handed out through copyWithSource, while
 * ordinary faces are rebuilt on each call. The default locale picks the rank letters.
 */
package org.welvidex.fpack;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Array;

import java.util.Locale;

import org.welvidex.ebone.GenericPolygonBatchPool;
import org.welvidex.ebone.SpriteDef;
import org.welvidex.ebone.SpritePart;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.widgets.PageActor;

/**
 * Card geometry here follows the last state given to setState; state, selected, flipped, atlas and
 * spritePack are inherited and drive the layouts below.
 */
public final class CardSpriteBuilder extends CardSprites {
    /**
     * Read only by the three corner loops of layouts 0 to 10; while false those loops draw just
     * corners 1 and 2, at (64, -94) and (-64, 94) with the default base size, and skip corners 0
     * and 3.
     */
    private boolean                      fullFaceCorners;
    /**
     * Set only by setState; the base width cancels out, so states 1, 4, 7 and 10 give 47.
     */
    private       float                  cardWidth;
    /**
     * Set only by setState; states 1, 4, 7 and 10 give 42.
     */
    private       float                  cardHeight;
    /**
     * 140 once setState has run with a new state and 0 before; every horizontal offset and spread
     * in createBackSprite multiplies it, so faces built earlier have those offsets at zero.
     */
    private       float                  baseWidth;
    /**
     * 200 after setState, 0 before; vertical offsets, pip spread and border lengths scale with it.
     */
    private       float                  baseHeight;

    /**
     * Indexed by CardUtils.getSuit and appended to a layout prefix, so suit 1 under layout 3 reads
     * the region "guyenne-heart"; the sprite name also embeds it.
     */
    private final String[]               suitNames      = {"spade", "heart", "square", "club"};
    /**
     * Row from languageIndex, column from the rank order 0 to 12; each entry is appended to
     * "classic-" to find the rank glyph, so rank 10 under the French row reads "classic-V".
     */
    private final String[][]             rankNames      = {
            {"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"},
            {"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "V", "D", "R"},
            {"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "R"}};
    /**
     * One prefix per layout index 0 to 15; createBackSprite indexes this with getSlotCount before
     * its layout switch, so an ordinary card needs a count in that range or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    private final String[]               texturePrefixes = {
            "classic-",
            "classic-",
            "classic-",
            "guyenne-",
            "guyenne-",
            "guyenne-",
            "classic-",
            "classic-",
            "classic-",
            "tarot-",
            "tarot-",
            "tarot-",
            "oxygen-",
            "oxygen-",
            "guyenne-",
            "guyenne-"
    };
    /**
     * Face-card textures as [layout][rank - 10][suit], covering layouts 0 to 11 only; layouts 12
     * to 15 use oxygen-jack, oxygen-queen and oxygen-king instead. Layouts 6 to 8 give every suit
     * the same texture for a given rank.
     */
    private final String[][][]           faceNames      = {
            new String[][] {{"jack-spade", "jack-heart", "jack-square", "jack-club"},
                            {"queen-spade", "queen-heart", "queen-square", "queen-club"},
                            {"king-spade", "king-heart", "king-square", "king-club"}},

            new String[][] {{"jack-spade", "jack-heart", "jack-square", "jack-club"},
                            {"queen-spade", "queen-heart", "queen-square", "queen-club"},
                            {"king-spade", "king-heart", "king-square", "king-club"}},

            new String[][] {{"jack-spade", "jack-heart", "jack-square", "jack-club"},
                            {"queen-spade", "queen-heart", "queen-square", "queen-club"},
                            {"king-spade", "king-heart", "king-square", "king-club"}},

            new String[][] {{"jack-spade-2", "jack-heart-2", "jack-square-2", "jack-club-2"},
                            {"queen-spade-2", "queen-heart-2", "queen-square-2", "queen-club-2"},
                            {"king-spade-2", "king-heart-2", "king-square-2", "king-club-2"}},

            new String[][] {{"jack-spade-2", "jack-heart-2", "jack-square-2", "jack-club-2"},
                            {"queen-spade-2", "queen-heart-2", "queen-square-2", "queen-club-2"},
                            {"king-spade-2", "king-heart-2", "king-square-2", "king-club-2"}},

            new String[][] {{"jack-spade-2", "jack-heart-2", "jack-square-2", "jack-club-2"},
                            {"queen-spade-2", "queen-heart-2", "queen-square-2", "queen-club-2"},
                            {"king-spade-2", "king-heart-2", "king-square-2", "king-club-2"}},

            new String[][] {{"jack-3", "jack-3", "jack-3", "jack-3"},
                            {"queen-3", "queen-3", "queen-3", "queen-3"},
                            {"king-3", "king-3", "king-3", "king-3"}},

            new String[][] {{"jack-3", "jack-3", "jack-3", "jack-3"},
                            {"queen-3", "queen-3", "queen-3", "queen-3"},
                            {"king-3", "king-3", "king-3", "king-3"}},

            new String[][] {{"jack-3", "jack-3", "jack-3", "jack-3"},
                            {"queen-3", "queen-3", "queen-3", "queen-3"},
                            {"king-3", "king-3", "king-3", "king-3"}},

            new String[][] {{"tarot-jack-spade", "tarot-jack-heart", "tarot-jack-square", "tarot-jack-club"},
                            {"tarot-queen-spade", "tarot-queen-heart", "tarot-queen-square", "tarot-queen-club"},
                            {"tarot-king-spade", "tarot-king-heart", "tarot-king-square", "tarot-king-club"}},

            new String[][] {{"tarot-jack-spade", "tarot-jack-heart", "tarot-jack-square", "tarot-jack-club"},
                            {"tarot-queen-spade", "tarot-queen-heart", "tarot-queen-square", "tarot-queen-club"},
                            {"tarot-king-spade", "tarot-king-heart", "tarot-king-square", "tarot-king-club"}},

            new String[][] {{"tarot-jack-spade", "tarot-jack-heart", "tarot-jack-square", "tarot-jack-club"},
                            {"tarot-queen-spade", "tarot-queen-heart", "tarot-queen-square", "tarot-queen-club"},
                            {"tarot-king-spade", "tarot-king-heart", "tarot-king-square", "tarot-king-club"}},
    };

    @Override
    public final float getSpacingX() {
        // Base width plus a 16-unit gap, so 156 after setState and 16 before it.
        return baseWidth + 16;
    }

    @Override
    public final float getSpacingY() {
        // Base height plus 16, so 216 after setState.
        return baseHeight + 16;
    }

    @Override
    public final float getPageWidth() {
        // Reports the card height as the page width, while getPageHeight reports the card width;
        // states 1, 4, 7 and 10 thus give a page 42 wide and 47 high.
        return cardHeight;
    }

    @Override
    public final float getPageHeight() {
        return cardWidth;
    }

    @Override
    public final boolean canTurn(PageActor card, int tableSlot) {
        // Decided from the layout index alone, except for layouts 12 and 14; indexes outside 0 to
        // 15 reach the final false.
        switch (getSlotCount()) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 6:
            case 7:
            case 9:
            case 10:
                return true;
            case 2:
            case 5:
            case 8:
            case 11:
            case 13:
            case 15:
                return false;
            case 12:
            case 14:
                // Turns when the card sits in table slot 0 or its CardUtils index is 9 or less;
                // for example index 7 in slot 3 turns, index 12 in slot 3 does not.
                return tableSlot == 0 || CardUtils.getIndex(card.data) <= 9;
        }
        return false;
    }

    public CardSpriteBuilder(GenericPolygonBatchPool pool, com.badlogic.gdx.graphics.g2d.TextureAtlas atlas,
                             com.badlogic.gdx.graphics.glutils.ShaderProgram defaultShader, GameSettings spriteVertexSpec) {
        // Base sizes stay 0 until setState is called with a state different from the current one.
        super(pool, 0, atlas, defaultShader, spriteVertexSpec);
    }

    @Override
    public final SpriteDef createShadowSprite(PageActor card) {
        String spriteName;
        Array<SpritePart> parts;
        // Unflagged cards get an opaque shadow textured with card-front; flagged cards get the
        // mask name and a null region.
        boolean solid = !CardUtils.hasHighFlag(card.data);
        spriteName = solid ? "card.z.alpha" : "card.z.mask";
        // The name is looked up first; only on a miss is a definition built and registered, so a
        // name must stand for exactly one shape.
        SpriteDef previous = spritePack.get(spriteName);
        if (previous != null) return copyWithSource(previous, card);
        parts = new Array<>(SpritePart.class);
        addQuadPart(card, parts, solid ? atlas.findRegion("card-front") : null, 0.85f, 0.9f);
        // As in every definition here, the part array is passed twice along with a zeroed int
        // array of the same length.
        SpriteDef def = new SpriteDef(spriteName, parts.toArray(), parts.toArray(),
                                      new int[parts.size], SpriteDef.NO_ANIMATOR, SpriteDef.NO_SKIN);
        // Registering before returning makes the next request for this name take the cached path.
        spritePack.sprites.add(def);
        return copyWithSource(def, card);
    }

    /**
     * Maps the default locale's ISO language code to a rankNames row: French 1, Spanish 2,
     * anything else 0. It is read on every call, so a locale change affects the next ordinary face
     * built.
     */
    private static int languageIndex() {
        switch (Locale.getDefault().getLanguage()) {
            case "fr":
                return 1;
            case "es":
                return 2;
            default:
                return 0;
        }
    }

    @Override
    public final SpriteDef createBackSprite(PageActor card) {
        Array<SpritePart> parts;
        // Layout index 0 to 15; it selects texture prefix, face textures and arrangement, and is
        // part of every sprite name.
        int cards = getSlotCount();
        String spriteName;
        if (card.data == null) {
            // Keyed by layout alone, since an empty slot shows only the bare card-front region.
            spriteName = "card.front." + cards + ".empty";
            final SpriteDef previous = spritePack.get(spriteName);
            if (previous != null) return copyWithSource(previous, card);
            parts = new Array<>(SpritePart.class);
            addPart(card, parts, "Root", "card-front", 1, 1, 0, 0, 1, null, true, false);
            SpriteDef def = new SpriteDef(spriteName, parts.toArray(), parts.toArray(),
                                          new int[parts.size], SpriteDef.NO_ANIMATOR, SpriteDef.NO_SKIN);
            spritePack.sprites.add(def);
            return copyWithSource(def, card);
        }
        Color color;
        if (CardUtils.hasHighFlag(card.data)) {
            // The switch below maps values nine apart (2 and 11, 3 and 12, up to 8 and 17) to the
            // same symbol; any other value draws the root alone.
            int constant = CardUtils.getRank(card.data);
            boolean whiteVerso = CardUtils.isLowCard(card.data);
            boolean solid = CardUtils.isSimpleRank(card.data);
            // The key holds layout and constant but not whiteVerso or solid, so a cached sprite is
            // reused whatever those flags are on later cards of the same constant.
            spriteName = "card.special." + cards + "." + constant;
            final SpriteDef previous = spritePack.get(spriteName);
            if (previous != null) return copyWithSource(previous, card);
            parts = new Array<>(SpritePart.class);
            // Low cards use the filled card-front region, others card-outline; constant 10 alone
            // passes 4 instead of 1 as the sixth argument.
            final SpritePart root = addImagePart(card, parts, "Root",
                                           atlas.findRegion(whiteVerso ? "card-front" : "card-outline"), 1,
                                           constant == 10 ? 4 : 1, 1, 0, 0,
                                           1, null, solid,
                                           false);
            // Solid cards tint the symbol black for constants 3 and 6 and red 0xdf0000 for every
            // other value, including 12 and 15.
            if (solid) {
                if (constant == 3 || constant == 6)
                    color = Color.BLACK;
                else
                    color = new Color(0xdf_00_00_ff);
            } else {
                // Non-solid: the root gets alpha 0.5 for low cards and 0.75 otherwise, and the
                // symbol always ends at white with alpha 0.75, via a new Color for low cards.
                color = new Color(1, 1, 1, whiteVerso ? 0.5f : 0.75f);
                root.setColor(color);
                if (whiteVerso) color = new Color(1, 1, 1, 0.75f);
            }
            // Example: constant 13 under layout 12 adds a suit part from "oxygen-heart" tinted
            // with the colour chosen above.
            switch (constant) {
                case 2:
                case 11:
                    // Ace glyph at 2.5 scale; column 0 is "A" in every rankNames row, so the
                    // locale never changes it.
                    addPart(card, parts, "ace", "classic-" + rankNames[languageIndex()][0],
                            2.5f, 1, 0,
                            0, 1, null, false, true).setColor(color);
                    break;
                case 3:
                case 12:
                    addPart(card, parts, "suit", texturePrefixes[cards] + suitNames[0], 1f, 1, 0, 0,
                            1, null, false,
                            false).setColor(color);
                    break;
                case 4:
                case 13:
                    addPart(card, parts, "suit", texturePrefixes[cards] + suitNames[1], 1f, 1, 0, 0,
                            1, null, false,
                            false).setColor(color);
                    break;
                case 5:
                case 14:
                    addPart(card, parts, "suit", texturePrefixes[cards] + suitNames[2], 1f, 1, 0, 0,
                            1, null, false,
                            false).setColor(color);
                    break;
                case 6:
                case 15:
                    addPart(card, parts, "suit", texturePrefixes[cards] + suitNames[3], 1f, 1, 0, 0,
                            1, null, false,
                            false).setColor(color);
                    break;
                case 8:
                case 17:
                    // The cross uses one fixed region whatever the layout.
                    addPart(card, parts, "cross", "cross", 1f, 1, 0, 0, 1, null, false,
                            false).setColor(color);
                    break;
            }
            // Stored under spriteName so the next identical request returns through
            // copyWithSource.
            SpriteDef def = new SpriteDef(spriteName, parts.toArray(), parts.toArray(),
                                          new int[parts.size], SpriteDef.NO_ANIMATOR, SpriteDef.NO_SKIN);
            spritePack.sprites.add(def);
            return copyWithSource(def, card);
        } else {
            // Suit and rank order (second argument 1) drive everything below: ranks 0 to 9 draw
            // pips, 10 to 12 draw face art.
            int face = CardUtils.getSuit(card.data),
                rank = CardUtils.getRankOrder(card.data, 1);
            final String suitName = suitNames[face];
            // Example: suit 1 under layout 4 gives "card.4.heart." followed by the lowercased
            // CardUtils.cardRanks entry for the rank.
            spriteName = "card." + cards + '.' + suitName + '.' + CardUtils.cardRanks[rank].toLowerCase();
            // Unlike the other two paths, this name is never looked up or stored, and the result
            // is returned without copyWithSource.
            parts = new Array<>(SpritePart.class);
            final int kind = languageIndex();
            // Example: layout 12 with suit 3 gives "oxygen-club".
            final String suit = texturePrefixes[cards] + suitName;
            // Horizontal pip spread used by jumbo layouts only.
            float pipRatio = 0.45f;
            // The colour arrays are assigned and read only in layouts 12 to 15, bcolor only in 12
            // and 14.
            Color[] wcolors, shcolors, hcolors, fccolors, cdcolors;
            Color bcolor;
            switch (cards) {
                case 0:
                case 1:
                case 3:
                case 4:
                case 6:
                case 7:
                case 9:
                case 10: {
                    // Jumbo layouts use larger corner glyphs (1.25 instead of 0.75), half-size
                    // pips and smaller heads inside an off-white centre panel.
                    final boolean jumbo = cards == 1 || cards == 4 || cards == 7 || cards == 10;
                    float scale, sy = 0;
                    addPart(card, parts, "Root", "card-front", 1, 1, 0, 0, 1, null, true, false);
                    color = new Color(CardUtils.isBlack(card.data) ? Color.BLACK : new Color(0xdf_00_00_ff));
                    scale = jumbo ? 1.25f : 0.75f;
                    com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion f = atlas.findRegion("classic-" + rankNames[kind][rank]);
                    // Glyph size minus 16 in each direction, scaled like the corner glyph; tw and
                    // th push the corner suit marks clear of the rank. Example: a 40-high region
                    // at scale 0.75 gives th = 18.
                    float tw = (f.originalWidth - 16) * scale;
                    float th = (f.originalHeight - 16) * scale;
                    com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion m = atlas.findRegion(suit);
                    // Suit region size minus 16, used only to pad the jumbo panel.
                    float tmw = (m.originalWidth - 16);
                    float tmh = (m.originalHeight - 16);
                    if (jumbo) {
                        //Background behind the centre
                        SpritePart p = addPart(card, parts, "back.jumbo", "card-front", baseHeight * 0.55f * 0.5f / 4f, 1, 0, 0, 1, null, false, false);
                        // With base 140 by 200 the x scale is (31.5 + tmw / 2) / 140 and the y
                        // scale (55 + tmh / 2) / 200; sy is 0 throughout, so it adds nothing.
                        p.setScale((baseWidth * 0.45f * 0.5f + tmw * 0.5f + sy) / baseWidth,
                                   (baseHeight * 0.55f * 0.5f + tmh * 0.5f + sy) / baseHeight);
                        p.setColor(new Color(0xef_ef_ef_ff));
                    }
                    // Ranks 10, 11 and 12 are face cards; faceNames rows start at rank 10, so rank
                    // 10 reads row 0.
                    if (rank >= 10) {
                        String fc = faceNames[cards][rank - 10][face];
                        // Head scale 0.95 * 0.5 / 0.75, about 0.633, on normal cards and 0.4 * 0.5
                        // / 0.75, about 0.267, on jumbo; tarot layouts 9 and 10 cut the height to
                        // 0.89 of that.
                        float hx = (jumbo ? 0.4f : 0.95f) * 0.5f / 0.75f;
                        float hy;
                        if (cards == 9 || cards == 10) {
                            hy = 0.89f * hx;
                        } else {
                            hy = hx;
                        }
                        // Only when selected or not flipped: layout 0 negates the horizontal scale
                        // for rank 12 and up, and layout 6 shrinks both scales by 0.85.
                        if (selected || !flipped) {
                            if (cards == 0 && rank >= 12) {
                                hx = -hx;
                            } else if (cards == 6) {
                                hx *= 0.85f;
                                hy *= 0.85f;
                            }
                        }
                        // Two head copies: one at y = 8 * hy, the other at -8 * hy turned 180
                        // degrees; a normal layout-0 card puts them near y = 5.07 and -5.07.
                        addPart(card, parts, suitName + ".head.up", fc, hy, 4, 0, hy * 8, 1, null, false, false).setScale(hx, hy);
                        addPart(card, parts, suitName + ".head.down", fc, hy, 4, 0, -hy * 8, 1, null, false, false).setRotation(180).setScale(hx, hy);
                    } else {
                        // Pip box half-extents with base 140 by 200: 59.5 by 95 on normal cards,
                        // 31.5 by 55 on jumbo; each offset in PIP_OFFSETS_NARROW is a fraction of
                        // these.
                        float bx = (jumbo ? pipRatio : 0.85f) * baseWidth / 2f;
                        float by = (jumbo ? 0.55f : 0.95f) * baseHeight / 2f;
                        float pls = jumbo ? 0.5f : 1;
                        // Example: rank 3, four pips, on a normal card lands at (29.75, 28.5) and
                        // its three mirror images; aces use the full pls scale, other ranks half.
                        for (int i = 0; i < PIP_OFFSETS_NARROW[rank].length; i++) {
                            addPart(card, parts, suitName + '.' + i, suit,
                                    pls * (rank == 0 ? 1 : 0.5f), 1,
                                    PIP_OFFSETS_NARROW[rank][i][0] * bx,
                                    PIP_OFFSETS_NARROW[rank][i][1] * by, 1, null, false,
                                    false).setColor(color);
                        }
                    }
                    //Corner ranks
                    int[] mo = {12, 20, 10, 18};
                    // mo gives each corner its own ninth argument (12, 20, 10, 18); bit 0 of i
                    // picks the sign of x and bit 1 the sign of y.
                    for (int i = 0; i < 4; i++) {
                        if (fullFaceCorners || (i != 0 && i != 3)) {
                            // Inset 6 from each edge: with base 140 by 200 the corners sit at x =
                            // 64 or -64 and y = 94 or -94.
                            float bx = ((i & 1) * 2 - 1) * (baseWidth / 2f - 6);
                            float by = ((i >> 1) * 2 - 1) * (baseHeight / 2f - 6);
                            SpritePart e = addPart(card, parts, "face." + i, "classic-" + rankNames[kind][rank], scale, 1, bx, by, mo[i], null, false, true);
                            e.setColor(color);
                            // Corners with i >> 1 equal to 0 turn 180 degrees, the others 360.
                            e.setRotation(180 + (i >> 1) * 180);
                        }
                    }

                    //Corner suit marks
                    float mdx = 0.30f;
                    // Scale of the corner suit marks: 0.3 on normal cards, 0.5 on jumbo.
                    if (jumbo) mdx = 0.50f;
                    // Flipped cards put the mark beside the rank, moved inward along x by tw + 3.
                    if (flipped) {
                        //Beside the corner rank
                        for (int i = 0; i < 4; i++) {
                            if (fullFaceCorners || (i != 0 && i != 3)) {
                                float bx = ((i & 1) * 2 - 1) * (baseWidth / 2f - 6 - tw - 3);
                                float by = ((i >> 1) * 2 - 1) * (baseHeight / 2f - 6);
                                SpritePart e = addPart(card, parts, "face.mark.h." + i, suit, mdx, 1, bx, by, mo[i], null, false, false);
                                e.setColor(color);
                                e.setRotation(180 + (i >> 1) * 180);
                            }
                        }
                    }
                    // Selected or unflipped cards put it under the rank, moved inward along y by
                    // th + 3; a card both flipped and selected gets both marks.
                    if (selected || !flipped) {
                        //Below the corner rank
                        for (int i = 0; i < 4; i++) {
                            if (fullFaceCorners || (i != 0 && i != 3)) {
                                float bx = ((i & 1) * 2 - 1) * (baseWidth / 2f - 6);
                                float by = ((i >> 1) * 2 - 1) * (baseHeight / 2f - 6 - th - 3);
                                SpritePart e = addPart(card, parts, "face.mark.v." + i, suit, mdx, 1, bx, by, mo[i], null, false, false);
                                e.setColor(color);
                                e.setRotation(180 + (i >> 1) * 180);
                            }
                        }
                    }
                    break;
                }
                case 2:
                case 5:
                case 8:
                case 11: {
                    // Layouts 2, 5, 8 and 11 show one large centre symbol and a single corner
                    // rank.
                    addPart(card, parts, "Root", "card-front", 1, 1, 0, 0, 1, null, true, false);
                    color = new Color(CardUtils.isBlack(card.data) ? Color.BLACK : new Color(0xdf_00_00_ff));
                    // Face art sits 90 below centre (0.45 of 200) at two-thirds scale.
                    float by = baseHeight * -0.45f;
                    if (rank >= 10) {
                        addPart(card, parts, suitName + ".jack",
                                faceNames[cards][rank - 10][face], 0.6666667f, 1, 0, by, 4,
                                null,
                                false, false);
                    } else {
                        // Selection shifts the pip right by 14 and down from -20 to -40, with base
                        // 140 by 200.
                        float bx = selected ? baseWidth * 0.1f : 0;
                        float fy = selected ? -0.2f : -0.1f;
                        addPart(card, parts, suitName + '.' + rank, suit, 1.5f, 1, bx, baseHeight * fy,
                                1, null,
                                false, false).setColor(color);
                    }
                    // Rank glyph at 1.5 scale at (-56, 90).
                    addPart(card, parts, "face." + rank, "classic-" + rankNames[kind][rank], 1.5f, 1, baseWidth * -0.4f, baseHeight * 0.45f, 10, null, false, true).setColor(color);
                    if (selected) {
                        com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion m = atlas.findRegion("classic-" + rankNames[kind][rank]);
                        // Glyph height minus 16, scaled by 1.75, sets how far below y = 94 the
                        // mark goes; its x is -64.
                        float th = (m.originalHeight - 16) * 1.75f;
                        addPart(card, parts, "face.mark", suit, 0.7f, 1, -(baseWidth /
                                                                      2f - 6), baseHeight / 2f - 6 - th - 3, 10, null, false, false).setColor(color);
                    } else {
                        // Unselected, the mark moves to the opposite side at (58.8, 90).
                        addPart(card, parts, "face.mark", suit, 0.75f, 1, baseWidth * 0.42f, baseHeight * 0.45f, 18, null, false, false).setColor(color);
                    }
                    break;
                }
                case 12:
                case 14: {
                    // Layout 14 uses dark backgrounds (red or near-black) with light art and a
                    // white border; layout 12 uses light backgrounds with black or red art and a
                    // black border.
                    if (cards == 14) {
                        if (CardUtils.isRed(card.data)) {
                            wcolors = new Color[] {
                                    new Color(0xa3_02_02_ff),
                                    new Color(0xb3_03_03_ff),
                                    new Color(0x63_00_00_ff),
                                    new Color(0x59_00_00_ff)};
                        } else {
                            wcolors = new Color[] {
                                    new Color(0x3e_3f_3c_ff),
                                    new Color(0x4b_4d_49_ff),
                                    new Color(0x08_09_08_ff),
                                    new Color(0x00_00_00_ff)};
                        }
                        // First entry opaque, the other three transparent; these four-entry arrays
                        // are passed as addPart's colour argument instead of a single tint.
                        shcolors = new Color[] {
                                new Color(0xff_ff_ff_ff),
                                new Color(0xff_ff_ff_00),
                                new Color(0xff_ff_ff_00),
                                new Color(0xff_ff_ff_00)};
                        cdcolors = new Color[] {
                                new Color(0xff_ff_ff_ff),
                                new Color(0xff_ff_ff_ff),
                                new Color(0xaf_af_af_ff),
                                new Color(0xaf_af_af_ff)};
                        // fccolors and cdcolors share one array here, so pips, face art and corner
                        // marks get the same light colours, and null hcolors leaves the corner
                        // ranks without a colour array.
                        bcolor = Color.WHITE;
                        fccolors = cdcolors;
                        hcolors = null;
                    } else {
                        wcolors = new Color[] {
                                new Color(0xe3_e3_e3_ff),
                                new Color(0xe3_e3_e3_ff),
                                new Color(0xff_ff_ff_ff),
                                new Color(0xff_ff_ff_ff)};
                        // The pattern colours key off isBlack while the pip colours key off isRed.
                        if (CardUtils.isBlack(card.data)) {
                            shcolors = new Color[] {
                                    new Color(0x00_00_00_ff),
                                    new Color(0x00_00_00_00),
                                    new Color(0x00_00_00_00),
                                    new Color(0x00_00_00_00)};
                        } else {
                            shcolors = new Color[] {
                                    new Color(0x59_00_00_ff),
                                    new Color(0x59_00_00_00),
                                    new Color(0x59_00_00_00),
                                    new Color(0x59_00_00_00)};
                        }
                        if (CardUtils.isRed(card.data)) {
                            fccolors = new Color[] {
                                    new Color(0xd9_00_00_ff),
                                    new Color(0xd9_00_00_ff),
                                    new Color(0x95_00_00_ff),
                                    new Color(0x95_00_00_ff)};
                        } else {
                            fccolors = new Color[] {
                                    new Color(0x00_00_00_ff),
                                    new Color(0x00_00_00_ff),
                                    new Color(0x6f_6f_6f_ff),
                                    new Color(0x6f_6f_6f_ff)};
                        }
                        // Face ranks get their own art palette; pip ranks reuse the pip colours.
                        if (rank >= 10) {
                            if (CardUtils.isRed(card.data)) {
                                cdcolors = new Color[] {
                                        new Color(0xd9_00_00_ff),
                                        new Color(0xd9_00_00_ff),
                                        new Color(0x95_00_00_ff),
                                        new Color(0x95_00_00_ff)};
                            } else {
                                cdcolors = new Color[] {
                                        new Color(0xaf_af_af_ff),
                                        new Color(0xaf_af_af_ff),
                                        new Color(0x3f_3f_3f_ff),
                                        new Color(0x3f_3f_3f_ff)};
                            }
                        } else {
                            cdcolors = fccolors;
                        }
                        bcolor = Color.BLACK;
                        if (CardUtils.isBlack(card.data)) {
                            hcolors = new Color[] {
                                    new Color(0x08_08_08_ff),
                                    new Color(0x08_08_08_ff),
                                    new Color(0x55_55_55_ff),
                                    new Color(0x55_55_55_ff)};
                        } else {
                            hcolors = new Color[] {
                                    new Color(0xdc_15_15_ff),
                                    new Color(0xdc_15_15_ff),
                                    new Color(0x95_00_00_ff),
                                    new Color(0x95_00_00_ff)};
                        }
                    }
                    addPart(card, parts, "Root", "card-front", 1, 1, 0, 0, 1, wcolors, true, false);
                    // The pattern goes only under aces and face cards, 3.5 right of centre with
                    // base width 140.
                    if (rank == 0 || rank == 10 || rank == 11 || rank == 12)
                        addPart(card, parts, "pattern", "pattern-oxygen", 0.9f, 1,
                                baseWidth * 0.025f, 0, 1, shcolors, false, false);
                    if (rank == 10) {
                        addPart(card, parts, suitName + ".jack", "oxygen-jack", 1, 1, 0, 0, 1, cdcolors,
                                false,
                                false);
                    } else if (rank == 11) {
                        addPart(card, parts, suitName + ".queen", "oxygen-queen", 1, 1, 0, 0, 1,
                                cdcolors, false,
                                false);
                    } else if (rank == 12) {
                        addPart(card, parts, suitName + ".king", "oxygen-king", 1, 1, 0, 0, 1, cdcolors,
                                false,
                                false);
                    } else {
                        // The loop bound comes from the narrow table and the offsets from the wide
                        // one; every row of the two tables has the same length, so each wide row
                        // is read in full.
                        for (int i = 0; i < PIP_OFFSETS_NARROW[rank].length; i++) {
                            // Wide spread 62.3 by 120 with base 140 by 200, so rank 3 pips land at
                            // (31.15, 60) and its mirror images.
                            float bx = baseWidth * 0.89f / 2f;
                            float by = baseHeight * 1.2f / 2f;
                            addPart(card, parts, suitName + '.' + i, suit, rank == 0 ? 1 : 0.5f, 1,
                                    PIP_OFFSETS_WIDE[rank][i][0] * bx, PIP_OFFSETS_WIDE[rank][i][1] * by, 1,
                                    fccolors, false, false);
                        }
                    }
                    // Two rank glyphs at 0.5 scale on opposite corners, (56, 90) and (-56, -90),
                    // both named "face." plus the rank.
                    addPart(card, parts, "face." + rank, "classic-" + rankNames[kind][rank], 0.5f, 1, baseWidth * 0.4f, baseHeight * 0.45f, 18, hcolors, false, true);
                    addPart(card, parts, "face." + rank, "classic-" + rankNames[kind][rank], 0.5f, 1, baseWidth * -0.4f, baseHeight * -0.45f, 12, hcolors, false, true);
                    // Small suit marks beside them at x = -57.4 and 57.4.
                    addPart(card, parts, "face.mark.tl", suit, 0.25f, 1, baseWidth *
                                                                     -0.41f, baseHeight * 0.45f, 10, fccolors, false, false);
                    addPart(card, parts, "face.mark.br", suit, 0.25f, 1, baseWidth *
                                                                     0.41f, baseHeight * -0.45f, 20, fccolors, false, false);

                    //Border
                    SpritePart e = addPart(card, parts, "border.top", "line", 1, 1, 0, baseHeight * 0.45f, 1, null, false, false);
                    // Top and bottom lines at y = 90 and -90 are turned 90 degrees and stretched
                    // by 15.4 (0.11 of 140); left and right at x = -57.4 and 57.4 stretch by 24.8
                    // (0.124 of 200); all take bcolor.
                    e.setRotation(90);
                    e.setScale(0.5f, baseWidth * 0.11f);
                    e.setColor(bcolor);
                    e = addPart(card, parts, "border.bottom", "line", 1, 1, 0,
                                baseHeight * -0.45f, 1, null, false, false);
                    e.setRotation(90);
                    e.setScale(0.5f, baseWidth * 0.11f);
                    e.setColor(bcolor);
                    e = addPart(card, parts, "border.left", "line", 1, 1, baseWidth * -0.41f, 0, 1, null, false, false);
                    e.setScale(0.5f, baseHeight * 0.124f);
                    e.setColor(bcolor);
                    e = addPart(card, parts, "border.right", "line", 1, 1, baseWidth * 0.41f, 0, 1, null, false, false);
                    e.setScale(0.5f, baseHeight * 0.124f);
                    e.setColor(bcolor);
                    break;
                }
                case 13:
                case 15: {
                    // Layout 15 takes layout 14's dark palette and layout 13 layout 12's light
                    // one, but with no pattern or border: one large centre item and one corner
                    // rank.
                    if (cards == 15) {
                        wcolors = CardUtils.isRed(card.data) ?
                                new Color[] {
                                        new Color(0xa3_02_02_ff),
                                        new Color(0xb3_03_03_ff),
                                        new Color(0x63_00_00_ff),
                                        new Color(0x59_00_00_ff)
                                } :
                                new Color[] {
                                        new Color(0x3e_3f_3c_ff),
                                        new Color(0x4b_4d_49_ff),
                                        new Color(0x08_09_08_ff),
                                        new Color(0x00_00_00_ff)
                                };
                        cdcolors = new Color[] {
                                new Color(0xff_ff_ff_ff),
                                new Color(0xff_ff_ff_ff),
                                new Color(0xaf_af_af_ff),
                                new Color(0xaf_af_af_ff)
                        };
                        fccolors = cdcolors;
                        hcolors = null;
                    } else {
                        wcolors = new Color[] {
                                new Color(0xe3_e3_e3_ff),
                                new Color(0xe3_e3_e3_ff),
                                new Color(0xff_ff_ff_ff),
                                new Color(0xff_ff_ff_ff)
                        };
                        if (CardUtils.isRed(card.data))
                            fccolors = new Color[] {
                                    new Color(0xd9_00_00_ff),
                                    new Color(0xd9_00_00_ff),
                                    new Color(0x95_00_00_ff),
                                    new Color(0x95_00_00_ff)
                            };
                        else
                            fccolors = new Color[] {
                                    new Color(0x00_00_00_ff),
                                    new Color(0x00_00_00_ff),
                                    new Color(0x6f_6f_6f_ff),
                                    new Color(0x6f_6f_6f_ff)
                            };
                        if (rank >= 10) {
                            if (CardUtils.isRed(card.data))
                                cdcolors = new Color[] {
                                        new Color(0xd9_00_00_ff),
                                        new Color(0xd9_00_00_ff),
                                        new Color(0x95_00_00_ff),
                                        new Color(0x95_00_00_ff)
                                };
                            else
                                cdcolors = new Color[] {
                                        new Color(0xaf_af_af_ff),
                                        new Color(0xaf_af_af_ff),
                                        new Color(0x3f_3f_3f_ff),
                                        new Color(0x3f_3f_3f_ff)
                                };
                        } else
                            cdcolors = fccolors;
                        hcolors = CardUtils.isBlack(card.data) ?
                                new Color[] {
                                        new Color(0x08_08_08_ff),
                                        new Color(0x08_08_08_ff),
                                        new Color(0x55_55_55_ff),
                                        new Color(0x55_55_55_ff)
                                } :
                                new Color[] {
                                        new Color(0xdc_15_15_ff),
                                        new Color(0xdc_15_15_ff),
                                        new Color(0x95_00_00_ff),
                                        new Color(0x95_00_00_ff)
                                };
                    }
                    addPart(card, parts, "Root", "card-front", 1, 1, 0, 0, 1, wcolors, true, false);
                    {
                        // Centre items sit 25 below centre and shift right by 14 when selected.
                        float bx = selected ? baseWidth * 0.1f : 0;
                        float by = baseHeight * -0.125f;
                        if (rank == 10) {
                            addPart(card, parts, suitName + ".jack", "oxygen-jack", 1, 1, bx, by, 1, cdcolors, false, false);
                        } else if (rank == 11) {
                            addPart(card, parts, suitName + ".queen", "oxygen-queen", 1, 1, bx, by, 1, cdcolors, false, false);
                        } else if (rank == 12) {
                            addPart(card, parts, suitName + ".king", "oxygen-king", 1, 1, bx, by, 1, cdcolors, false, false);
                        } else {
                            // Selected pips drop further, to -40.
                            float py = selected ? baseHeight * -0.2f : by;
                            addPart(card, parts, suitName + '.' + rank, suit, 1.5f, 1, bx, py, 1, fccolors, false, false);
                        }
                    }

                    // Corner rank x: -0.43 * 140 = -60.2 for pip ranks, -63 for face ranks.
                    float bdx = rank < 10 ? -0.43f : -0.45f;

                    addPart(card, parts, "face." + rank, "classic-" + rankNames[kind][rank], 1.5f, 1, bdx * baseWidth, baseHeight * 0.45f, 10, hcolors, false, true);
                    if (selected) {
                        com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion m = atlas.findRegion("classic-" + rankNames[kind][rank]);
                        float th = (m.originalHeight - 16) * 1.75f;
                        // Selected mark inset 4 rather than 6: x = -66, and th + 3 below y = 96.
                        addPart(card, parts, "face.mark", suit, 0.7f, 1, -(baseWidth /
                                                                      2f - 4), baseHeight / 2f - 4 - th - 3, 10, fccolors, false, false);
                    } else {
                        addPart(card, parts, "face.mark", suit, 0.75f, 1, baseWidth * 0.42f, baseHeight * 0.45f, 18, fccolors, false, false);
                    }
                    break;
                }
            }
            return new SpriteDef(spriteName, parts.toArray(), parts.toArray(),
                                 new int[parts.size],
                                 SpriteDef.NO_ANIMATOR, SpriteDef.NO_SKIN);
        }
    }

    @Override
    public final CardSprites setState(int st) {
        if (state != st) {
            super.setState(st);
            // Base sizes are reset on every change before the switch picks card dimensions.
            baseWidth = 140f;
            baseHeight = 200f;
            switch (st) {
                case 0:
                case 3:
                case 6:
                case 9:
                    // Base sizes cancel, so each group yields its literal numbers: 32 wide by 32
                    // high here.
                    cardHeight = baseHeight * 32f / 200f;
                    cardWidth = baseWidth * 32f / 140f;
                    break;
                case 1:
                case 4:
                case 7:
                case 10:
                    // 47 wide by 42 high.
                    cardHeight = baseHeight * 42f / 200f;
                    cardWidth = baseWidth * 47f / 140f;
                    break;
                case 2:
                case 5:
                case 8:
                case 11:
                    // 60 wide by 60 high.
                    cardHeight = baseHeight * 60f / 200f;
                    cardWidth = baseWidth * 60f / 140f;
                    break;
                case 12:
                case 14:
                    // 30 wide by 35 high.
                    cardHeight = baseHeight * 35f / 200f;
                    cardWidth = baseWidth * 30f / 140f;
                    break;
                case 13:
                case 15:
                    // 60 wide by 50 high.
                    cardHeight = baseHeight * 50f / 200f;
                    cardWidth = baseWidth * 60f / 140f;
                    break;
            }
        }
        return this;
    }

    /**
     * Pip positions for ranks 0 to 9 as fractions of the pip box half-extents, used by layouts 0
     * to 11; row n has n + 1 entries, for example row 3 holds four points at x = 0.5 or -0.5 and y
     * = 0.3 or -0.3.
     */
    private final static float[][][]     PIP_OFFSETS_NARROW     = {
            {{0, 0}},
            {{0, 0.3f}, {0, -0.3f}},
            {{0, 0.5f}, {0, 0}, {0, -0.5f}},
            {{0.5f, 0.3f}, {0.5f, -0.3f}, {-0.5f, 0.3f}, {-0.5f, -0.3f}},
            {{0, 0}, {0.5f, 0.3f}, {0.5f, -0.3f}, {-0.5f, 0.3f}, {-0.5f, -0.3f}},
            {{0.5f, 0.5f}, {0.5f, 0}, {0.5f, -0.5f}, {-0.5f, 0.5f}, {-0.5f, 0}, {-0.5f, -0.5f}},
            {{0.5f, 0.5f}, {0.5f, 0}, {0.5f, -0.5f}, {-0.5f, 0.5f}, {-0.5f, 0}, {-0.5f, -0.5f}, {0, -0.25f}},
            {{0.5f, -0.5f}, {0.5f, -0.16f}, {0.5f, 0.16f}, {0.5f, 0.5f}, {-0.5f, -0.5f}, {-0.5f, -0.16f}, {-0.5f, 0.16f}, {-0.5f, 0.5f}},
            {{0, 0}, {0.5f, -0.5f}, {0.5f, -0.16f}, {0.5f, 0.16f}, {0.5f, 0.5f}, {-0.5f, -0.5f}, {-0.5f, -0.16f}, {-0.5f, 0.16f}, {-0.5f, 0.5f}},
            {{0, 0.33f}, {0, -0.33f}, {0.5f, -0.5f}, {0.5f, -0.16f}, {0.5f, 0.16f}, {0.5f, 0.5f}, {-0.5f, -0.5f}, {-0.5f, -0.16f}, {-0.5f, 0.16f}, {-0.5f, 0.5f}},
    };
    /**
     * Same ranks for layouts 12 and 14; only rows 1, 3 and 4 differ from the narrow table, moving
     * their pips out to y = 0.5 or -0.5.
     */
    private final static float[][][]     PIP_OFFSETS_WIDE       = {
            {{0, 0}},
            {{0, 0.5f}, {0, -0.5f}},
            {{0, 0.5f}, {0, 0}, {0, -0.5f}},
            {{0.5f, 0.5f}, {0.5f, -0.5f}, {-0.5f, 0.5f}, {-0.5f, -0.5f}},
            {{0, 0}, {0.5f, 0.5f}, {0.5f, -0.5f}, {-0.5f, 0.5f}, {-0.5f, -0.5f}},
            {{0.5f, 0.5f}, {0.5f, 0}, {0.5f, -0.5f}, {-0.5f, 0.5f}, {-0.5f, 0}, {-0.5f, -0.5f}},
            {{0.5f, 0.5f}, {0.5f, 0}, {0.5f, -0.5f}, {-0.5f, 0.5f}, {-0.5f, 0}, {-0.5f, -0.5f}, {0, -0.25f}},
            {{0.5f, -0.5f}, {0.5f, -0.16f}, {0.5f, 0.16f}, {0.5f, 0.5f}, {-0.5f, -0.5f}, {-0.5f, -0.16f}, {-0.5f, 0.16f}, {-0.5f, 0.5f}},
            {{0, 0}, {0.5f, -0.5f}, {0.5f, -0.16f}, {0.5f, 0.16f}, {0.5f, 0.5f}, {-0.5f, -0.5f}, {-0.5f, -0.16f}, {-0.5f, 0.16f}, {-0.5f, 0.5f}},
            {{0, 0.33f}, {0, -0.33f}, {0.5f, -0.5f}, {0.5f, -0.16f}, {0.5f, 0.16f}, {0.5f, 0.5f}, {-0.5f, -0.5f}, {-0.5f, -0.16f}, {-0.5f, 0.16f}, {-0.5f, 0.5f}},
    };
}
