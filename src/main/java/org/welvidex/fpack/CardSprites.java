/*
 * Builds card sprite definitions from a texture atlas, caches each one in a SpritePack under a
 * string key, and hands out per-actor copies of them. The card's display state is worked out from
 * its selected and flipped flags, mapped through the optional GameSettings, and used to create the
 * shaded render group. Front designs are put together from layered atlas images chosen by a
 * pattern number. Each layer is a CardImage, which fills four extra smoothing floats per vertex on
 * update from the parent chain's scale and rotation, the screen width and the owner's opacity.
 */
package org.welvidex.fpack;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;

import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.widgets.ActorComparators;
import org.welvidex.backgammon.widgets.Opacity;
import org.welvidex.backgammon.widgets.PageActor;
import org.welvidex.backgammon.widgets.PageSkin;
import org.welvidex.backgammon.widgets.ShadedGroup;
import org.welvidex.ebone.GenericPolygonBatchPool;
import org.welvidex.ebone.ImageDef;
import org.welvidex.ebone.ImagePart;
import org.welvidex.ebone.SolidImage;
import org.welvidex.ebone.SpriteDef;
import org.welvidex.ebone.SpritePack;
import org.welvidex.ebone.SpritePart;

public abstract class CardSprites extends BaseSpriteFactory implements PageSkin {
    // Vertex layout with an extra smoothing attribute
    public static final VertexAttributes vertexAttributes = new VertexAttributes(
        new VertexAttribute(1, 3, "a_position"),
        new VertexAttribute(4, 4, "a_color"),
        new VertexAttribute(16, 2, "a_texCoord0"),
        new VertexAttribute(32, 4, "a_smoothing"));

    @Override
    public final int getSlotCount() {
        // Without a theme the stored state is returned unchanged.
        if (cardTheme != null) {
            // Selected but not flipped gives 2, flipped but not selected gives 1, and both or
            // neither give 0; the theme then maps that for this deck, and the result is stored as
            // well as returned.
            int state = (selected && !flipped) ? 2 : 0;
            state = (!selected && flipped) ? 1 : state;
            state = cardTheme.getCardSkin(deckIndex, state);
            setState(state);
            return state;
        }
        return this.state;
    }

    @Override
    public final com.badlogic.gdx.scenes.scene2d.Group getSlot(int state) {
        // The size argument grows linearly with the state: state 0 passes 0 and state 1 passes 1 *
        // 4 * 24 * 2 = 192.
        final ShadedGroup shadedGroup = new ShadedGroup(batchPool, vertexAttributes, state * 4 * 24 * 2, shader);
        // Children are ordered with the by-value comparator.
        shadedGroup.childComparator = ActorComparators.byValue;
        shadedGroup.setName("Card group (z pass)");
        return shadedGroup;
    }

    protected final SpritePack spritePack;
    /**
     * Also returned as the gap between cards.
     */
    protected final int quadSize = 8;

    public final float getGap() {
        return quadSize;
    }

    /**
     * Only locked has an explicit initialiser, but all three flags start false as Java defaults.
     */
    protected boolean flipped, selected, locked = false;
    protected int state = 0, styleIndex = 0;

    private final GenericPolygonBatchPool batchPool;

    protected final com.badlogic.gdx.graphics.g2d.TextureAtlas atlas; //Atlas containing the card images
    protected final com.badlogic.gdx.graphics.glutils.ShaderProgram shader; //Shader to use to render the card units
    protected final GameSettings cardTheme;
    protected final int deckIndex;

    protected CardSprites(final GenericPolygonBatchPool batchPool, final int deckIndex, final com.badlogic.gdx.graphics.g2d.TextureAtlas atlas, final com.badlogic.gdx.graphics.glutils.ShaderProgram shader, final GameSettings backGammonSettings) {
        this.batchPool = batchPool;
        this.atlas = atlas;
        this.shader = shader;
        this.cardTheme = backGammonSettings;
        this.deckIndex = deckIndex;
        this.spritePack = new SpritePack();
        this.spritePack.sprites.clear();
        // Setting -1 first means any later setState call counts as a change from this value.
        this.state = -1;
        if (backGammonSettings != null) {
            refreshState();
        } else {
            setState(0);
        }
    }


    private void refreshState() {
        if (cardTheme != null) { //Refresh card skin slot state according to selection and flipped state
            int state = (selected && !flipped) ? 2 : 0;
            state = (!selected && flipped) ? 1 : state;
            // This follows the same selected/flipped rule as getSlotCount, but asks the theme with
            // index 0 rather than deckIndex.
            state = cardTheme.getCardSkin(0, state);
            setState(state);
        }
    }

    public CardSprites setState(final int state) {
        // An unchanged state returns early; either way this is returned so calls can be chained.
        if (this.state == state) {return this;}
        this.state = state;
        return this;
    }

    public final CardSprites setStyle(final int index) {
        this.styleIndex = index;
        return this;
    }

    /**
     * This only ever sets the flag to true, then works out the state again.
     */
    public final CardSprites setFlipped() {
        this.flipped = true;
        refreshState();
        return this;
    }

    public final CardSprites setSelected() {
        this.selected = true;
        refreshState();
        return this;
    }


    @Override
    protected final SpriteDef copyWithSource(final SpriteDef source, final Opacity opacityContext) {
        // The base copy is made first; then every CardImage in its render parts is pointed at the
        // given opacity context, so a copy of a shared cached definition reads the opacity of the
        // actor it serves.
        final SpriteDef s = super.copyWithSource(source, opacityContext);
        final SpritePart[] parts = s.getRenderParts();
        for (int i = 0, n = parts.length; i < n; i++) {
            for (final ImagePart image : parts[i].getImages()) {
                if (image instanceof CardImage) {
                    ((CardImage) image).context = opacityContext;
                }
            }
        }
        return s;
    }


    @Override
    public SpriteDef createHighlightSprite(final PageActor actor) {
        // One fixed key, so the single-part pile sprite is built once and cached for later calls.
        final String key = "card.pile";

        SpriteDef d = spritePack.get(key);
        if (d != null) {return copyWithSource(d, actor);}

        final Array<SpritePart> parts = new Array<>(SpritePart.class);

        // The border flag is true here, so the CardImage is built with glowing enabled.
        addPart(actor, parts, "back", "card-front", 1f, 1, 0, 0, 1, null, true, false);

        // Every call with this key returns a copy of the stored definition.
        d = new SpriteDef(key, parts.toArray(), parts.toArray(), new int[parts.size], SpriteDef.NO_ANIMATOR, SpriteDef.NO_SKIN);
        spritePack.sprites.add(d);
        return copyWithSource(d, actor);
    }


    @Override
    public final SpriteDef createFrontSprite(final PageActor actor) {
        final String key;
        // With a theme, the pattern comes from the card's group plus 3, looked up for this deck;
        // without one, the index from setStyle is used. The key joins card type and pattern, so
        // type 3 with pattern 5 gives "card.back.3.5".
        final int pattern = (cardTheme != null) ? cardTheme.getCardSkin(deckIndex, CardUtils.getGroup(actor.data) + 3) : styleIndex;
        key = "card.back." + CardUtils.getType(actor.data) + "." + pattern;

        SpriteDef d = spritePack.get(key);
        if (d != null) {return copyWithSource(d, actor);}

        Color gradient1, gradient2;
        final int z_back = 1, z_fore = 1;
        final int z_pattern = 1;
        // The card area is the spacing less 16 on each axis. bacSize is half of that width and
        // patternSize half of that height; they are used as offsets by the wave patterns.
        final float cardSizeW = getSpacingX() - 16f, cardSizeH = getSpacingY() - 16f;
        final float bacSize = 0.5f * cardSizeW;
        final float patternSize = 0.5f * cardSizeH;

        // Type 3 cards use the tarot outline; every other type uses the normal card outline.
        final String theMainshape = CardUtils.getType(actor.data) == 3 ? "tarot-front" : "card-front";

        final Array<SpritePart> parts = new Array<>(SpritePart.class);
        switch (pattern) {
            case 0:
                // Type 3 takes "tarot-back", and all other types "card-back-tarot", as one
                // bordered layer.
                addPart(actor, parts, "back", CardUtils.getType(actor.data) == 3 ? "tarot-back" : "card-back-tarot", 1f, 1, 0, 0, 1, null, true, false);
                break;
            case 1:
            case 2:
            case 3:
                gradient1 = new Color(0xf3f3f3ff);
                gradient2 = new Color(0x8f8f8fff);
                // A bordered light-to-grey frame comes first. Its four corner colours go in the
                // order g1, g2, g2, g1, so the grey sits on two of the corners.
                addPart(actor, parts, "Root", theMainshape, 1f, z_back, 0, 0, 1, new Color[]{gradient1, gradient2, gradient2, gradient1}, true, false);

                gradient1 = new Color(0xa00000ff);
                gradient2 = new Color(0xb20000ff);
                // The inner panel is 0.93 scale and then shrunk by 17 units on each axis; for a
                // 100-wide area the factor is (100 - 17) / 100 = 0.83. Pattern 1 gives red, 2
                // gives blue and 3 gives green.
                addPart(actor, parts, "back", theMainshape, 0.93f, z_fore, 0, 0, 1, (pattern == 1) ? new Color[]{gradient1, gradient2, new Color(0x580000ff), new Color(0x4d0000ff)} : ((pattern == 2) ? new Color[]{new Color(0x0035a0ff), new Color(0x003eb2ff), new Color(0x000e57ff), new Color(0x00094dff)} : new Color[]{new Color(0x00be00ff), new Color(0x00bc00ff), new Color(0x004d00ff), new Color(0x004f00ff)}), false, false)
                    .setScale((cardSizeW - 17f) / cardSizeW, (cardSizeH - 17f) / cardSizeH);

                // Opaque white on the first corner colour and transparent white on the other
                // three, so the overlay fades away from one corner.
                addPart(actor, parts, "pattern", "pattern-oxygen", 1f, z_pattern, 0, 0, 1, new Color[]{new Color(0xffffffff), new Color(0xffffff00), new Color(0xffffff00), new Color(0xffffff00)}, false, false);
                break;
            case 4:
            case 5:
                // The same outline and same pattern image are used for both values; only the fill
                // colour differs between pattern 4 and pattern 5.
                SpritePart fPart = addPart(actor, parts, "Root", theMainshape, 1f, z_fore, 0, 0, 1, null, true, false);
                SpritePart pPart;
                if (pattern == 5) {
                    fPart.setColor(new Color(0x171c5aff));
                    pPart = addPart(actor, parts, "pattern", "pattern-back-00", 1f, z_pattern, 0, 0, 1, null, false, false);
                } else {
                    fPart.setColor(new Color(0x781313ff));
                    pPart = addPart(actor, parts, "pattern", "pattern-back-00", 1f, z_pattern, 0, 0, 1, null, false, false);
                }
                if (CardUtils.getType(actor.data) == 3) {
                    // The pattern is stretched vertically by 1.27 for type 3 cards.
                    pPart.setScale(1f, 1.27f);
                }
                break;
            case 6:
            case 7:
                final Color waveColor;
                if (pattern == 7) {
                    gradient1 = new Color(0x1396d6ff);
                    gradient2 = new Color(0x8fd0f3ff);
                    waveColor = new Color(0f, 0.5f, 1f, 0.2f);
                } else {
                    gradient1 = new Color(0xd6df79ff);
                    gradient2 = new Color(0xb5ce2bff);
                    waveColor = new Color(0x7385143f);
                }
                // Two wave layers and two bubble layers sit patternSize above and below centre. In
                // each pair the second is rotated 180 degrees, and the bubbles are moved sideways
                // by 0.8 of bacSize.
                final float end = patternSize;
                // The corner order is g1, g1, g2, g2 here, which gives a different gradient
                // direction from the 1–3 frame.
                addPart(actor, parts, "Root", theMainshape, 1f, z_fore, 0, 0, 1, new Color[]{gradient1, gradient1, gradient2, gradient2}, true, false);
                addPart(actor, parts, "Root", "pattern-wave", 1.9f, z_pattern, 0, -end, 12, null, false, false).setColor(waveColor);
                addPart(actor, parts, "Root", "pattern-wave", 1.2f, z_pattern, -bacSize * 0.2f, end, 18, null, false, false).setColor(waveColor).setRotation(180f);
                addPart(actor, parts, "Root", "pattern-bubbles", 1.3f, z_pattern, -bacSize * 0.8f, -end + 3, 12, null, false, false);
                addPart(actor, parts, "Root", "pattern-bubbles", 0.7f, z_pattern, bacSize * 0.8f, end - 3, 18, null, false, false).setRotation(180f);
                break;
            case 8:
            case 9:
            case 10:
                gradient1 = new Color(0xf3f3f3ff);
                gradient2 = new Color(0x8f8f8fff);
                addPart(actor, parts, "Root", theMainshape, 1f, z_back, 0, 0, 1, new Color[]{gradient1, gradient2, gradient2, gradient1}, true, false);

                gradient1 = new Color(0xa00000ff);
                gradient2 = new Color(0xb20000ff);
                // The frame matches patterns 1–3, but the colours map differently: 8 is red, 10 is
                // blue and 9 is green.
                addPart(actor, parts, "back", theMainshape, 0.93f, z_fore, 0, 0, 1, (pattern == 8) ? new Color[]{gradient1, gradient2, new Color(0x580000ff), new Color(0x4d0000ff)} : ((pattern == 10) ? new Color[]{new Color(0x0035a0ff), new Color(0x003eb2ff), new Color(0x000e57ff), new Color(0x00094dff)} : new Color[]{new Color(0x00be00ff), new Color(0x00bc00ff), new Color(0x004d00ff), new Color(0x004f00ff)}), false, false)
                    .setScale((cardSizeW - 17f) / cardSizeW, (cardSizeH - 17f) / cardSizeH);

                // A half-transparent white web sits on top at 1.1 scale.
                addPart(actor, parts, "pattern", "card-back-spider", 1.1f, z_pattern, 0, 0, 1, null, false, false).setColor(new Color(0xffffff7f));
                break;
        }
        // A pattern outside 0–10 adds no parts, so an empty definition gets cached under its key.
        d = new SpriteDef(key, parts.toArray(), parts.toArray(), new int[parts.size], SpriteDef.NO_ANIMATOR, SpriteDef.NO_SKIN);
        spritePack.sprites.add(d);

        return copyWithSource(d, actor);
    }


    protected final SpritePart addPart(final PageActor actor, final Array<SpritePart> parts, final String name, final String imageName, final float scale, final int order,
                                       final float x, final float y, final int indexResource, final Color[] gradient, final boolean bord, final boolean tool) {
        // The region is used straight away, so imageName has to exist in the atlas. The smoothing
        // scale is fixed at 1.0.
        final com.badlogic.gdx.graphics.g2d.TextureRegion SrcImg = atlas.findRegion(imageName);
        return addImagePart(actor, parts, name, SrcImg, scale, 1.0f, order, x, y, indexResource, gradient, bord, tool);
    }


    /**
     * Creates a card image from the given region and adds it as a new part
     *
     * @param actor    the owner providing the opacity
     * @param parts    the parts of the sprite being built
     * @param name     the parent part name
     * @param spr      the image region
     * @param size     the scale of the part
     * @param scale    the smoothing scale of the image
     * @param gradient the corner colors, or null
     */
    protected final SpritePart addImagePart(final Opacity actor, final Array<SpritePart> parts, final String name, final com.badlogic.gdx.graphics.g2d.TextureRegion spr, final float size, final float scale, final int order,
                                            final float x, final float y, final int indexResource, final Color[] gradient, final boolean bord, final boolean tool) {
        // bord becomes the glowing flag and tool the mirrored flag. The first part of a sprite
        // follows its parents' rotation; every later part gets fixedRotation and ignores it.
        CardImage part = new CardImage(actor, new SpritePart(), spr.getTexture(), shader,
            ImageDef.QUAD_INDICES, ImageDef.getVertices(spr),
            ImageDef.getUV(ImageDef.getVertices(spr), spr), gradient, bord, tool, parts.size != 0);
        part.scale = scale;
        return addPart(parts, name, part, spr, size, order, x, y, indexResource, 8);
    }

    public static final class CardImage extends SolidImage {
        public static final VertexAttributes attributes = new VertexAttributes(
            new VertexAttribute(1, 3, "a_position"),
            new VertexAttribute(4, 4, "a_color"),
            new VertexAttribute(16, 2, "a_texCoord0"),
            new VertexAttribute(32, 4, "a_smoothing"));
        /**
         * When set, update treats the accumulated rotation as zero.
         */
        private final boolean fixedRotation;
        /**
         * When set, update reorders the horizontal texture coordinates to match the sign of the
         * parent scale.
         */
        private final boolean mirrored;
        /**
         * Adds a quarter of the current alpha to the smoothing data, and makes opacity changes
         * trigger a rebuild.
         */
        private final boolean glowing;
        public float scale = 1f;
        /**
         * lastTime starts at -1, which no screen width matches, so the first update always
         * rebuilds the smoothing data.
         */
        private float lastTime = -1, lastValue = 0;
        /**
         * Set to 8 by the building constructor and carried over by copies; used as a divisor in
         * the smoothing coefficient.
         */
        private final int repeatCount;
        private Opacity context;

        CardImage(final Opacity context, final SpritePart parent, final com.badlogic.gdx.graphics.Texture region, final com.badlogic.gdx.graphics.glutils.ShaderProgram shader,
                  final short[] indices, final float[] vertices,
                  final float[] texCoods, final Color[] gradient, final boolean glowing, final boolean mirrored, final boolean fixedRotation) {
            super(CardImage.attributes, parent, region, shader,
                indices, vertices,
                texCoods, gradient);
            repeatCount = 8;
            this.glowing = glowing;
            this.mirrored = mirrored;
            this.fixedRotation = fixedRotation;
            this.context = context;
        }

        private CardImage(final SolidImage source, final SpritePart partSource) {
            super(source, partSource);
            // The source must be a CardImage; every flag, the context and the scale are copied
            // from it.
            final CardImage c = (CardImage) source;
            this.repeatCount = c.repeatCount;
            this.glowing = c.glowing;
            this.mirrored = c.mirrored;
            this.fixedRotation = c.fixedRotation;
            this.context = c.context;
            this.scale = c.scale;
        }

        private CardImage createCopy(final SpritePart[] parents, final int index) {
            return new CardImage(this, parents[index]);
        }

        @Override
        public final SolidImage newInstance(final SpritePart[] modelParents, final SpritePart[] parents, final int index) {
            // modelParents is ignored; the copy is attached to parents[index].
            return createCopy(parents, index);
        }

        @Override
        public final void update() {
            // The screen width is stored as "time", so a resize also forces the smoothing data to
            // be rebuilt.
            final float time = com.badlogic.gdx.Gdx.graphics.getWidth();
            // A rebuild happens when a glowing image's opacity has changed, when the width has
            // changed, or when dirty bit 1 or 2 is set. lastValue is refreshed only after this
            // test, since updating it first would stop the opacity trigger from ever firing.
            if (((glowing && lastValue != context.getOpacity()) || time != lastTime || (dirtyAttributes & 1) != 0 || (dirtyAttributes & 2) != 0)) {
                lastTime = time;
                float compAngle, compX;
                compX = 1;
                SpritePart parentPart = parent;
                compAngle = 0;
                // Walks up the parent chain, multiplying the horizontal scales and adding up the
                // rotations.
                while (parentPart != null) {
                    compX *= parentPart.getScaleX();
                    compAngle += parentPart.getRotation();
                    parentPart = parentPart.getParent();
                }
                if (fixedRotation) {compAngle = 0;}
                if (mirrored) {
                    float temp, temp1;
                    temp1 = vertices[4];
                    temp = vertices[vertexSize + 4];
                    // Vertices 0 and 3 get one u value and vertices 1 and 2 the other. With u0 =
                    // 0.2, u1 = 0.4 and a negative scale, they are swapped, so vertex 0 gets 0.4.
                    if (compX < 0f ? temp1 < temp : temp < temp1) {
                        float t = temp;
                        temp = temp1;
                        temp1 = t;
                    }
                    vertices[4] = temp1;
                    vertices[vertexSize + 4] = temp;
                    vertices[vertexSize * 2 + 4] = temp;
                    vertices[vertexSize * 3 + 4] = temp1;
                }

                // The magnitude is kept at 0.25 or more, with the sign kept, so the coefficient
                // below cannot blow up near zero scale.
                if (compX < 0f) {
                    if (compX > -0.25f) {compX = -0.25f;}
                } else {
                    if (compX < 0.25f) {compX = 0.25f;}
                }
                compX *= (time * 0.5f);

                // For scale 1, a parent scale of 1 and an 800-wide screen, compX is 400, and coeff
                // = 0.25 / (8 * 400) ≈ 0.000078.
                final float coeff = 0.25f * scale / ((float) repeatCount * compX);
                // Opacity is clamped to 1–2, so diffuse stays between 4 and 8; an opacity of 0.5
                // still gives 4.
                final float diffuse = 4.0f * MathUtils.clamp(context.getOpacity(), 1f, 2f);
                final float compAngleCos = MathUtils.cosDeg(compAngle);
                final float compAngleSin = MathUtils.sinDeg(compAngle);
                // At angle 0 the shift is diffuse divided by the texture width and height; any
                // rotation turns it through the combined angle.
                final float sX = +diffuse * (compAngleCos - compAngleSin) / (float) texture.getWidth();
                final float sY = diffuse * (compAngleCos + compAngleSin) / (float) texture.getHeight();
                final float alfa = this.glowing ? currentColor.a * 0.25f : 0;
                // Offsets 6 and 7 get the coefficient and the glow alpha, and 8 and 9 get the
                // texture coordinates moved back by the shift.
                for (int i = 0, il = vertices.length; i < il; i += vertexSize) {
                    vertices[i + 6] = coeff;
                    vertices[i + 7] = alfa;
                    vertices[i + 8] = vertices[i + 4] - sX;
                    vertices[i + 9] = vertices[i + 5] - sY;
                }

            }

            // A new opacity is written into the z position of every vertex.
            if (lastValue != context.getOpacity()) {
                lastValue = context.getOpacity();
                for (int i = 0, il = vertices.length; i < il; i += vertexSize) {vertices[i + 2] = lastValue;}
            }
            // The base update runs only after all of this vertex data has been written.
            super.update();
        }
    }

}
