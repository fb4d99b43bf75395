/*
 * Builds sprite parts for tiles and cards, and defines three image types whose shade follows an
 * Opacity source. The static helpers append parts to an Array. The first part appended becomes the
 * root, and every later part is parented to it and offset by its origin. On update, each image
 * copies the source's opacity into the third float of every vertex, but only when that opacity has
 * changed. copyWithSource points those sources at a new actor on a fresh instance of a template,
 * which the subclasses use to reuse one cached definition for many actors.
 */
package org.welvidex.fpack;

import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.reflect.ClassReflection;

import org.welvidex.backgammon.widgets.Opacity;
import org.welvidex.backgammon.widgets.ShadowModeProvider;
import org.welvidex.ebone.ImageDef;
import org.welvidex.ebone.ImagePart;
import org.welvidex.ebone.SolidImage;
import org.welvidex.ebone.SpriteDef;
import org.welvidex.ebone.SpritePart;

public abstract class BaseSpriteFactory {
    /**
     * Calls newInstance on the template, then walks every image of every render part of the result
     * and sets source on each of the three shade image types. Images of any other type keep
     * whatever source they had.
     */
    protected SpriteDef copyWithSource(SpriteDef template, Opacity src) {
        SpriteDef def = template.newInstance();
        SpritePart[] parts = def.getRenderParts();
        int n = parts.length;

        for (int i = 0; i < n; ++i) {
            SpritePart part = parts[i];
            ImagePart[] images = part.getImages();

            for (ImagePart img : images) {
                if (img instanceof TileShadeImage) {
                    ((TileShadeImage) img).source = src;
                } else if (img instanceof VisibilityImage) {
                    ((VisibilityImage) img).source = src;
                } else if (img instanceof ShadeQuadImage) {
                    ((ShadeQuadImage) img).source = src;
                }
            }
        }

        return def;
    }

    /**
     * Attaches image to its own parent part, then sets that part's name, origin, scale and
     * position and appends it to parts. When parts is empty the new part becomes the root with no
     * parent. Otherwise it is parented to parts.first(), and x and y are shifted by the root's
     * origin. For an atlas region the original, unstripped size is used, so trimming during
     * packing does not move the origin.
     */
    protected static SpritePart addPart(Array<SpritePart> parts, String name, SolidImage image, TextureRegion region, float scale, int posFlags, float x, float y, int alignMask, int padding) {
        SpritePart parentPart = parts.size == 0 ? null : parts.first();
        SpritePart part = image.parent;
        boolean isQuad = region instanceof TextureAtlas.AtlasRegion;
        float regionWidth = isQuad ? ((TextureAtlas.AtlasRegion) region).originalWidth : region.getRegionWidth();
        float regionHeight = isQuad ? ((TextureAtlas.AtlasRegion) region).originalHeight : region.getRegionHeight();
        part.addImage(image);
        if (parentPart != null) {
            part.setParent(parentPart);
            x += parentPart.getOriginX();
            y += parentPart.getOriginY();
        }

        // posFlags picks the origin. Bit 2 puts originY at regionHeight - padding and bit 4 puts
        // it at padding; bit 8 puts originX at padding and bit 16 at regionWidth - padding. An
        // axis with neither of its bits set is centred. The value 1 that addImagePart passes sets
        // none of these bits, so a 98 by 128 region gets origin (49, 64).
        float originY = (posFlags & 2) != 0 ? regionHeight - (float) padding : ((posFlags & 4) != 0 ? (float) padding : regionHeight * 0.5F);
        float originX = (posFlags & 8) != 0 ? (float) padding : ((posFlags & 16) != 0 ? regionWidth - (float) padding : regionWidth * 0.5F);
        // alignMask shifts the position by half the padded size, times scale. With bit 2, height
        // 128, padding 6 and scale 1, y drops by (128 - 12) * 0.5 = 58. Bit 4 raises y by the same
        // amount, and bits 8 and 16 move x right or left.
        if ((alignMask & 2) != 0) {
            y -= (regionHeight - (float) (padding * 2)) * 0.5F * scale;
        } else if ((alignMask & 4) != 0) {
            y += (regionHeight - (float) (padding * 2)) * 0.5F * scale;
        }

        if ((alignMask & 8) != 0) {
            x += (regionWidth - (float) (padding * 2)) * 0.5F * scale;
        } else if ((alignMask & 16) != 0) {
            x -= (regionWidth - (float) (padding * 2)) * 0.5F * scale;
        }

        part.name = name;
        part.setOrigin(originX, originY);
        part.setScale(scale);
        part.setPosition(x, y);
        parts.add(part);
        return part;
    }

    /**
     * Creates a fresh part holding a VisibilityImage and adds it at (pos, pos), centred, with no
     * padding or align shift. The alignMask argument becomes the image's draw mask, not addPart's
     * alignMask, which is fixed at 1 here.
     */
    protected static SpritePart addImagePart(Opacity source, Array<SpritePart> parts, String name, TextureRegion region, float scale, float pos, int alignMask) {
        SpritePart spritePart = new SpritePart();
        VisibilityImage vi = new VisibilityImage(source, spritePart, region, alignMask);
        return addPart(parts, name, vi, region, scale, 1, pos, pos, 1, 0);
    }

    /**
     * Builds an untextured quad over the region's drawn area, scaled about the centre of its
     * original size, and appends it. A null region still appends an empty part, so parts grows by
     * one on every call.
     */
    protected static SpritePart addQuadPart(Opacity source, Array<SpritePart> parts, TextureRegion region, float scaleX, float scaleY) {
        SpritePart part = new SpritePart();
        if (region != null) {
            float quadX;
            float quadY;
            float quadWidth;
            float quadHeight;
            float regionWidth;
            float regionHeight;
            if (ClassReflection.isInstance(TextureAtlas.AtlasRegion.class, region)) {
                TextureAtlas.AtlasRegion atlasRegion = (TextureAtlas.AtlasRegion) region;
                regionWidth = (float) atlasRegion.originalWidth;
                regionHeight = (float) atlasRegion.originalHeight;
                // For an atlas region the quad covers only the packed pixels, from the offset to
                // the offset plus the packed size, inside the original bounds. The width and
                // height variables actually hold the right and top edges.
                quadX = atlasRegion.offsetX;
                quadWidth = atlasRegion.offsetX + atlasRegion.packedWidth;
                quadY = atlasRegion.offsetY;
                quadHeight = atlasRegion.offsetY + atlasRegion.packedHeight;
            } else {
                regionWidth = region.getRegionWidth();
                regionHeight = region.getRegionHeight();
                quadX = 0.0F;
                quadWidth = regionWidth;
                quadY = 0.0F;
                quadHeight = regionHeight;
            }

            float cx = regionWidth * 0.5F;
            float cy = regionHeight * 0.5F;
            // Each edge is scaled away from the centre. For a plain 2 by 2 region and scaleX 92:
            // cx is 1, minX = 1 - 92 = -91 and maxX = 1 + 92 = 93, a span of 184.
            float minX = cx + (quadX - cx) * scaleX;
            float maxX = cx + (quadWidth - cx) * scaleX;
            float minY = cy + (quadY - cy) * scaleY;
            float maxY = cy + (quadHeight - cy) * scaleY;
            // Corners are stored as x, y pairs in the order bottom-left, bottom-right, top-right,
            // top-left, to match the shared quad indices.
            float[] quadVertices = new float[]{minX, minY, maxX, minY, maxX, maxY, minX, maxY};
            ShadeQuadImage quadImg = new ShadeQuadImage(source, part, ImageDef.QUAD_INDICES, quadVertices);
            part.addImage(quadImg);
            part.setOrigin(cx, cy);
        }

        parts.add(part);
        return part;
    }

    public static final class VisibilityImage extends SolidImage {
        public static final VertexAttributes VERTEX_ATTRIBUTES;

        private Opacity source;
        private float shade;
        private int mask;

        /**
         * Takes the texture, vertices and UVs from the region. Shade starts at 0, so the first
         * update rewrites the vertices only if the opacity is not 0.
         */
        VisibilityImage(Opacity source, SpritePart parent, TextureRegion region, int mask) {
            super(VERTEX_ATTRIBUTES, parent, region.getTexture(), null, ImageDef.QUAD_INDICES, ImageDef.getVertices(region), ImageDef.getUV(ImageDef.getVertices(region), region), null);
            this.shade = 0.0F;
            this.source = source;
            this.mask = mask;
        }

        /**
         * Copy used by newInstance. It keeps source and mask but resets shade to 0, so the copy's
         * vertices are rewritten on its first update unless the opacity is 0.
         */
        private VisibilityImage(SolidImage image, SpritePart part) {
            super(image, part);
            this.shade = 0.0F;
            VisibilityImage other = (VisibilityImage) image;
            this.source = other.source;
            this.mask = other.mask;
        }

        /**
         * Ignores oldParts and attaches the copy to newParts[indexOfParent]. The two other image
         * types do the same.
         */
        @Override
        public SolidImage newInstance(SpritePart[] oldParts, SpritePart[] newParts, int indexOfParent) {
            return this.copyFor(newParts, indexOfParent);
        }

        private VisibilityImage copyFor(SpritePart[] newParts, int indexOfParent) {
            return new VisibilityImage(this, newParts[indexOfParent]);
        }

        @Override
        public final void update() {
            // Rewrites only when the opacity has changed since the last call, stepping one vertex
            // at a time, and calls super.update afterwards either way.
            if (this.shade != this.source.getOpacity()) {
                this.shade = this.source.getOpacity();
                int n = this.vertices.length;

                for (int i = 0; i < n; i += super.vertexSize) {
                    this.vertices[i + 2] = this.shade;
                }
            }

            super.update();
        }

        // Drawn only when the source's shadow mode shares a bit with the mask.
        @Override
        public final void draw(com.badlogic.gdx.graphics.g2d.Batch batch, boolean hasBatchEnded) {
            // Casts source to ShadowModeProvider, so a source that does not implement it throws
            // ClassCastException here.
            if ((((ShadowModeProvider) this.source).getShadowMode() & this.mask) != 0) {
                super.draw(batch, hasBatchEnded);
            }

        }

        static {
            // Nine floats per vertex: three for position, four for unpacked colour and two for
            // texture coordinates, using the libGDX usage codes 1, 4 and 16. Offset 2 in each
            // vertex is therefore the z of a_position.
            VERTEX_ATTRIBUTES = new VertexAttributes(new VertexAttribute(1, 3, "a_position"), new VertexAttribute(4, 4, "a_color"), new VertexAttribute(16, 2, "a_texCoord0"));
        }
    }

    /**
     * Tracks shade like VisibilityImage but has no shadow-mode check in draw. Its only constructor
     * copies another TileShadeImage, and shade starts at Java's default of 0.
     */
    public static final class TileShadeImage extends SolidImage {
        public static final VertexAttributes VERTEX_ATTRIBUTES;
        public Opacity source;
        private float shade;

        private TileShadeImage(SolidImage image, SpritePart newParent) {
            super(image, newParent);
            this.source = ((TileShadeImage) image).source;
        }

        @Override
        public SolidImage newInstance(SpritePart[] oldParts, SpritePart[] newParts, int indexOfParent) {
            return this.copyFor(newParts, indexOfParent);
        }

        private TileShadeImage copyFor(SpritePart[] newParts, int indexOfParent) {
            return new TileShadeImage(this, newParts[indexOfParent]);
        }

        @Override
        public final void update() {
            if (this.shade != this.source.getOpacity()) {
                this.shade = this.source.getOpacity();
                int n = this.vertices.length;

                for (int i = 0; i < n; i += super.vertexSize) {
                    this.vertices[i + 2] = this.shade;
                }
            }

            super.update();
        }

        static {
            VERTEX_ATTRIBUTES = new VertexAttributes(new VertexAttribute(1, 3, "a_position"), new VertexAttribute(4, 4, "a_color"), new VertexAttribute(16, 2, "a_texCoord0"));
        }
    }

    /**
     * Position-only image with no texture, built by addQuadPart. It writes the shade the same way
     * but runs super.update first rather than last.
     */
    public static final class ShadeQuadImage extends SolidImage {
        public Opacity source;
        private float shade;

        ShadeQuadImage(Opacity source, SpritePart parent, short[] indices, float[] vertices) {
            super(new VertexAttributes(VertexAttribute.Position()), parent, indices, vertices);
            // The shade starts at -123, so the first update rewrites the vertices unless the
            // source opacity is exactly -123.
            this.shade = -123.0F;
            this.source = source;
        }

        private ShadeQuadImage(SolidImage image, SpritePart newParent) {
            super(image, newParent);
            // The copy resets shade the same way, so each copy rewrites its own vertices on its
            // first update.
            this.shade = -123.0F;
            this.source = ((ShadeQuadImage) image).source;
        }

        @Override
        public SolidImage newInstance(SpritePart[] oldParts, SpritePart[] newParts, int indexOfParent) {
            return this.copyFor(newParts, indexOfParent);
        }

        private ShadeQuadImage copyFor(SpritePart[] newParts, int indexOfParent) {
            return new ShadeQuadImage(this, newParts[indexOfParent]);
        }

        @Override
        public final void update() {
            super.update();
            if (this.shade != this.source.getOpacity()) {
                this.shade = this.source.getOpacity();
                int n = this.vertices.length;

                for (int i = 0; i < n; i += super.vertexSize) {
                    this.vertices[i + 2] = this.shade;
                }
            }

        }
    }
}
