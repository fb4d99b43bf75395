/*
 * Stores a growable byte sequence in 1024-byte blocks, reaching byte i at block i >> shift, offset
 * i & mask, and keeps a write cursor in position. writeByte and writeShort append at the cursor
 * and add blocks as needed. getByte, setByte and getShort work on absolute indices that must
 * already lie in an allocated block.
 */
package org.welvidex.backgammon.model;

import com.badlogic.gdx.utils.Array;

// Growable byte buffer stored as a list of fixed-size blocks.
final class PagedByteStore {

    public final int shift;
    public final int size;
    public final int mask;
    private Array<byte[]> blocks;
    int position;

    public PagedByteStore() {
        shift = 10;
        size = 1 << shift;
        mask = size - 1;
        blocks = new Array<byte[]>();
    }

    public final byte[] getBlock(int index) {
        return blocks.get(index);
    }

    public final void ensureCapacity(int sizeInBytes) {
        int idx = 0;
        // Adds blocks until ceil(sizeInBytes / size) of them exist; for 2500 bytes the loop runs
        // three times and leaves three blocks. Blocks are never removed.
        for (int offset = 0; offset < sizeInBytes; ) {
            while (idx >= blocks.size)
                blocks.add(new byte[size]);
            int remaining = Math.min(sizeInBytes - offset, size);
            offset += remaining;
            idx++;
        }
    }

    public final void setPosition(int pos) {
        ensureCapacity(pos);
        position = pos;
    }

    public final void writeByte(byte data) {
        final int ioblock = position >> shift;
        final int ioidx = position & mask;
        while (ioblock >= blocks.size)
            blocks.add(new byte[size]);
        blocks.get(ioblock)[ioidx] = data;
        position++;
    }

    public final void writeShort(int data) {
        // Big-endian, with the high byte first, matching getShort.
        writeByte((byte) (data >> 8));
        writeByte((byte) data);
    }

    public final void setByte(int i, byte data) {
        final int ioblock = i >> shift;
        final int ioidx = i & mask;
        blocks.get(ioblock)[ioidx] = data;
    }

    public final byte getByte(int i) {
        final int ioblock = i >> shift;
        final int ioidx = i & mask;
        return blocks.get(ioblock)[ioidx];
    }

    public final int getShort(int i) {
        // Masking both bytes undoes sign extension, so the result lies in 0 to 65535.
        int i1 = (getByte(i) << 8) & 0xff00;
        return (i1 | ((getByte(i + 1)) & 0xff));
    }

    private void removeByteAt(int pos) {
        int block = pos >> shift, idx = pos & mask;
        while (block < blocks.size) {
            // Shifts the rest of this block left by one, then pulls the next block's first byte
            // into the last slot, carrying the removal through every later block; the block count
            // stays the same.
            System.arraycopy(blocks.get(block), idx + 1, blocks.get(block), idx, size - idx - 1);
            if (block + 1 < blocks.size)
                blocks.get(block)[size - 1] = blocks.get(block + 1)[0];
            block++;
            idx = 0;
        }
        // position drops by one per removed byte that lay before it.
        if (pos < position)
            position--;
    }

    public final void removeBytes(int pos, int num) {
        for (int i = 0; i < num; i++)
            removeByteAt(pos);
    }

}
