package org.welvidex.ebone;

/**
 * An image held by a {@link SpritePart}. Bit 1 of dirtyAttributes marks a moved part, bit 2 a changed color.
 */
public abstract class ImagePart {
    protected int dirtyAttributes = 3;

    public void markDirty(int mask) {
        dirtyAttributes |= mask;
    }

    /**
     * The image for the copy of a sprite: oldParts are the source sprite's parts, newParts the copy's, and index the
     * position of the part that holds this image.
     */
    public abstract ImagePart newInstance(SpritePart[] oldParts, SpritePart[] newParts, int index);
}
