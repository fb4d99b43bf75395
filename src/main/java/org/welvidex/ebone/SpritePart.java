package org.welvidex.ebone;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.reflect.ClassReflection;

import org.welvidex.util2.ArrayUtils;

/**
 * A bone in a sprite hierarchy holding images. Bit 1 of dirtyAttributes marks position changes and
 * bit 2 marks color changes; both reach children through inheritDirtyState.
 */
public class SpritePart extends Movable {
    /**
     * Shared by every part without images. addImage and removeImage replace the array instead of
     * writing into it.
     */
    private static ImagePart[] NO_IMAGES = new ImagePart[0];

    protected SpritePart parent;
    protected Color color = Color.WHITE;
    /**
     * Scratch color reused by every draw call of this part.
     */
    protected Color tmpColor = new Color();
    public String name = "Unnamed Bone";
    public float length;
    protected ImagePart[] images;

    private int dirtyAttributes;

    public SpritePart() {
        super();
        images = NO_IMAGES;
        length = 100;
    }

    public SpritePart(String name) {
        super();
        this.name = name;
        images = NO_IMAGES;
        length = 100;
    }

    public SpritePart(String name, ImagePart d) {
        super();
        this.name = name;
        images = new ImagePart[]{d};
        length = 100;
    }

    public SpritePart(ImagePart d) {
        super();
        images = new ImagePart[]{d};
        length = 100;
    }

    public SpritePart(ImagePart[] d) {
        super();
        images = d;
        length = 100;
    }

    public SpritePart newInstance(SpritePart[] skeleton, SpritePart[] newSkeleton, int skinID) {
        SpritePart def;
        if (images.length == 0)
            def = new SpritePart();
        else {
            // The array is copied, but the ImagePart objects and the color stay shared with the
            // source part.
            ImagePart[] ip = new ImagePart[images.length];
            System.arraycopy(images, 0, ip, 0, ip.length);
            def = new SpritePart(ip);
        }

        def.name = name;
        def.length = length;
        def.color = color;
        def.setFromMovable(this);

        // The parent is remapped by position. Its index in skeleton selects the part at the same
        // index in newSkeleton, so that entry must already be filled when this runs.
        if (getParent() != null)
            def.setParent(newSkeleton[ArrayUtils.indexOf(skeleton, getParent())]);
        return def;
    }

    public SpritePart getParent() {
        return parent;
    }

    /**
     * Returns the root bone in the hierarchy, where this bone's ancestor bones can be found.
     */
    public SpritePart getRoot() {
        // Returns this part itself when it has no parent.
        SpritePart p = parent;

        SpritePart b = this;
        while (p != null) {
            b = p;
            p = p.parent;
        }
        return b;
    }

    public void setParent(SpritePart parent) {
        // Reassigning the same parent keeps the current dirty state.
        if (parent == this.parent)
            return;
        this.parent = parent;
        // Both position (1) and color (2) are dirty
        dirtyAttributes = 3;
    }

    /**
     * Merges the parent's dirty attributes into this part when none of the bits in dirtyMask are set locally,
     * then marks all images dirty if any bit of dirtyMask is set.
     *
     * @param dirtyMask The mask to detect changes
     */
    public void inheritDirtyState(int dirtyMask) {
        // Only climbs when none of the masked bits are set here, then merges in all of the
        // parent's bits. For example, with mask 1, a clean part whose parent moved gains bit 1 and
        // marks all its images dirty.
        if ((dirtyAttributes & dirtyMask) == 0 && parent != null) {
            parent.inheritDirtyState(dirtyMask); // caution: recursion
            dirtyAttributes |= parent.dirtyAttributes;
        }
        if ((dirtyAttributes & dirtyMask) != 0) {
            int s = images.length;
            for (int i = 0; i < s; ++i) {
                images[i].markDirty(dirtyMask);
            }
        }
    }

    public void markCleanUpward(int dirtyMask) {
        // Clears the masked bits on this part and every ancestor, so other parts sharing those
        // ancestors no longer inherit them.
        dirtyAttributes &= ~dirtyMask;
        if (parent != null)
            parent.markCleanUpward(dirtyMask);
    }

    @Override
    protected void onMoved() {
        // Position dirty
        dirtyAttributes |= 1;
    }

    public SpritePart setColor(Color color) {
        this.color = color;
        // Color dirty
        dirtyAttributes |= 2;
        return this;
    }

    public Color getColor() {
        return color;
    }

    public ImagePart[] getImages() {
        return images;
    }

    /**
     * Returns the number of transforms between this part and the root.
     *
     * @return The number of transforms between this part and the root.
     */
    public int getParentDepth() {
        if (parent == null) return 0;
        return parent.getParentDepth() + 1;
    }

    public boolean isParent(SpritePart b) {
        return parent == b || (parent != null && parent.isParent(b));
    }

    public void setImages(ImagePart[] images) {
        this.images = images;
    }

    public SpritePart addImage(ImagePart i) {
        ImagePart[] nips = new ImagePart[images.length + 1];
        System.arraycopy(images, 0, nips, 0, images.length);
        nips[images.length] = i;
        this.images = nips;
        return this;
    }

    /**
     * i must be one of the images; the index it had is returned.
     */
    public int removeImage(ImagePart i) {
        int idx = ArrayUtils.indexOf(images, i);
        ImagePart[] nips = new ImagePart[images.length - 1];
        System.arraycopy(images, 0, nips, 0, idx);
        System.arraycopy(images, idx + 1, nips, idx, images.length - idx - 1);
        this.images = nips;
        return idx;
    }

    /**
     * Draws the image at the given index, combining this part's color with the given color components.
     *
     * @param batch    The batch
     * @param resolver The resolver used for image definitions, may be null
     * @param imageOp  Index of the image to draw; nothing is drawn if out of range
     * @param opacity  The alpha component
     */
    protected void draw(com.badlogic.gdx.graphics.g2d.Batch batch, boolean usePivot, ImageResolver resolver, int imageOp, float red, float green, float blue, float opacity) {
        if (imageOp >= images.length) return;

        final ImagePart image = images[imageOp];

        // tmpColor is filled from this part's color and the given components, and is only
        // meaningful during this call.
        tmpColor.set(color);
        tmpColor.mul(red, green, blue, opacity);

        //Apply regular images
        if (ClassReflection.isInstance(ImageDef.class, image) && resolver != null) {
            ((ImageDef) image).draw(batch, resolver, this, tmpColor.toFloatBits(), true);
        } else if (ClassReflection.isInstance(LiveImage.class, image)) {

            // LiveImage takes the combined color directly. ImageDef parts are drawn only when a
            // resolver is given, so the overloads without one draw only LiveImage parts.
            LiveImage limg = (LiveImage) image;
            limg.setColor(tmpColor);
            limg.draw(batch, usePivot);
        }
    }

    public void draw(com.badlogic.gdx.graphics.g2d.Batch batch, boolean usePivot, ImageResolver resolver, int imageOp, Color tint) {
        draw(batch, usePivot, resolver, imageOp, tint.r, tint.g, tint.b, tint.a);
    }

    public void draw(com.badlogic.gdx.graphics.g2d.Batch batch, boolean usePivot, ImageResolver resolver, int imageOp, float opacity) {
        draw(batch, usePivot, resolver, imageOp, 1f, 1f, 1f, opacity);
    }

    public void draw(com.badlogic.gdx.graphics.g2d.Batch batch, boolean usePivot, int imageOp, Color tint) {
        draw(batch, usePivot, null, imageOp, tint.r, tint.g, tint.b, tint.a);
    }

    public void draw(com.badlogic.gdx.graphics.g2d.Batch batch, boolean usePivot, int imageOp, float opacity) {
        draw(batch, usePivot, null, imageOp, 1f, 1f, 1f, opacity);
    }

    public ImagePart getImage(ImageResolver resolver, Vector2 pt) {
        // pt is expected in parent coordinates and is converted in place to local ones; it stays
        // converted after the call.
        parentToLocalCoordinates(pt);
        int l = images.length;
        // The first ImageDef containing the point wins; LiveImage parts are never hit.
        for (int i = 0; i < l; ++i)
            if (ClassReflection.isInstance(ImageDef.class, images[i]))
                if (((ImageDef) images[i]).contains(resolver, pt.x, pt.y))
                    return images[i];
        return null;
    }

    /**
     * Transforms the coordinates relative to this bone to the coordinates relative to the root bone.
     *
     * @param worldCoords The world coordinates to be transformed.
     * @return the world coordinates relative to the root bone.
     */
    public Vector2 localToRootCoordinates(Vector2 worldCoords) {
        // Applies this part's transform first, then each ancestor's up to and including the root.
        // The argument is modified and returned.
        SpritePart b = this;
        do {
            b.localToParentCoordinates(worldCoords);
            b = b.parent;
        } while (b != null);
        return worldCoords;
    }

    /**
     * Transforms the specified root coordinate to this bone's local coordinate system.
     *
     * @return the local coordinates relative to this bone
     */
    public Vector2 rootToLocalCoordinates(Vector2 worldCoords) {
        rootToLocalCoordinates(this, worldCoords);
        return worldCoords;
    }

    protected static void rootToLocalCoordinates(SpritePart part, Vector2 pt){
        SpritePart p = part.parent;
        if(p != null) {
            // Recursing before converting applies the outermost ancestor first, the reverse of
            // localToRootCoordinates.
            rootToLocalCoordinates(p, pt);
        }
        part.parentToLocalCoordinates(pt);
    }

    /**
     * Returns a new array with part inserted at index, which ranges from 0 to length. For example,
     * [a, b, c] with index 1 gives [a, part, b, c].
     */
    public static SpritePart[] add(SpritePart[] skeleton, SpritePart part, int index){
        int len = skeleton.length;
        SpritePart[] nskeleton = new SpritePart[len+1];
        if(index > 0)
            System.arraycopy(skeleton, 0, nskeleton, 0, index);
        if(index < len)
            System.arraycopy(skeleton, index, nskeleton, index+1, len - index);
        nskeleton[index] = part;
        return nskeleton;
    }

    /**
     * Returns a new array without the entry at index, which ranges from 0 to length-1. For
     * example, [a, b, c] with index 1 gives [a, c].
     */
    public static SpritePart[] remove(SpritePart[] skeleton, int index){
        int len = skeleton.length-1;
        SpritePart[] nskeleton = new SpritePart[len];
        if(index > 0)
            System.arraycopy(skeleton, 0, nskeleton, 0, index);
        if(index < len)
            System.arraycopy(skeleton, index+1, nskeleton, index, len - index);
        return nskeleton;
    }
}
