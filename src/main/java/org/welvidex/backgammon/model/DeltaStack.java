/*
 * Keeps a stack of equal-length int[] states in one growing byte buffer. The first push stores the
 * full array, and each later push appends a bit-packed delta entry that holds only the slots that
 * changed. The buffer starts with a big-endian depth word and slot count, then the base values,
 * then the delta entries, each closed by a 1 bit. BitWriter appends at the end of the newest entry
 * and BitReader replays entries from the start; both work on the same PagedByteStore. The stack
 * field mirrors the top state so that the next push can diff against it. Rolling back or popping
 * replays the base plus the first depth-1 entries and moves the writer there, so later pushes
 * overwrite the dropped entries.
 */
package org.welvidex.backgammon.model;

import com.badlogic.gdx.Gdx;

import org.welvidex.util2.StringUtils;

public final class DeltaStack {

    /**
     * Encoded history, shared by the writer and the reader.
     */
    private final PagedByteStore buffer = new PagedByteStore();
    /**
     * Copy of the newest state, used as the base for the next delta; null until the first push or
     * load, and again after a reset.
     */
    private int[] stack;
    private final BitWriter writer = new BitWriter(buffer);
    private final BitReader reader = new BitReader(buffer);
    /**
     * Width of a slot index in delta entries, fixed by the first push as the bits needed for
     * length-1 (26 slots give 5 bits); it is also saved in the export header because load needs it
     * before decoding.
     */
    private int bitsPerValue;

    public DeltaStack() {
        this.reset();
    }

    /**
     * A writer at byte 0 means nothing has been pushed, so the header word is not read.
     */
    public final int getDepth() {
        if (this.writer.bytePos == 0) {
            return 0;
        }
        return writer.readHeader();
    }

    /**
     * Rewinds the buffer position and both cursors and drops the stack copy, so the next push
     * takes the full-state path.
     */
    private void reset() {
        this.stack = null;
        this.buffer.position = 0;
        this.reader.reset();
        this.writer.reset();
    }

    /**
     * Restores a stack from toBytes output: a 12-byte little-endian header (bitsPerValue, writer
     * byte, writer bit offset) followed by the raw buffer bytes.
     */
    public final void load(final byte[] data) {
        this.reset();
        this.bitsPerValue = readInt(data, 0);
        this.writer.currentByte = readInt(data, 4);
        this.writer.bitPos = readInt(data, 8);
        int offset = data.length - 12;
        this.buffer.ensureCapacity(offset);
        this.buffer.setPosition(offset);
        int i = 0, p = 0;
        // Copies the payload block by block, at most buffer.size bytes into each block.
        while (p < offset) {
            int length = Math.min(offset - p, this.buffer.size);
            System.arraycopy(data, p + 12, this.buffer.getBlock(i), 0, length);
            ++i;
            p += length;
        }
        // Depth and slot count come from the big-endian words that the first push wrote at the
        // start of the payload.
        int depth = reader.readIntAt(0);
        final int wst = reader.readIntAt(4);//read count
        if (this.stack == null || this.stack.length != wst) {
            this.stack = new int[wst];
        }
        // Rebuilds the top state (step depth-1), which leaves the reader just past the last entry;
        // the writer is placed there so that new pushes append after it.
        decodeInto(this.stack, depth - 1);
        this.writer.seekBit(this.reader.getBitPosition());
    }

    /**
     * Exports the header and every buffer byte up to and including the writer's current byte,
     * which may be partly filled; a writer at byte 40 gives 41 payload bytes and a 53-byte array.
     */
    public final byte[] toBytes() {
        // Pads with zero bytes so the byte at writer.bytePos exists before it is copied.
        while (this.buffer.position <= this.writer.bytePos) {
            this.buffer.writeByte((byte) 0);
        }
        final int inpos = this.writer.bytePos + 1;
        byte[] rs = new byte[inpos + 12];
        writeInt(rs, 0, bitsPerValue);
        writeInt(rs, 4, this.writer.currentByte);
        writeInt(rs, 8, this.writer.bitPos);
        int offset, i = 0, p = 0;
        while (p < inpos) {
            offset = Math.min(inpos - p, this.buffer.size);
            System.arraycopy(this.buffer.getBlock(i), 0, rs, p + 12, offset);
            ++i;
            p += offset;
        }
        return rs;
    }

    /**
     * Little-endian, unlike the big-endian ints inside the buffer; used only for the 12-byte
     * export header.
     */
    private static void writeInt(final byte[] data, final int ptr, final int v) {
        data[ptr] = (byte) (v & 0xFF);
        data[ptr + 1] = (byte) ((v >> 8) & 0xFF);
        data[ptr + 2] = (byte) ((v >> 16) & 0xFF);
        data[ptr + 3] = (byte) ((v >> 24) & 0xFF);
    }

    private static int readInt(final byte[] data, final int ptr) {
        return data[ptr + 3] << 24 | data[ptr + 2] << 16 | data[ptr + 1] << 8 | data[ptr];
    }

    /**
     * Pushes a state. The first push stores it whole; later pushes store only the slots that
     * changed: bits 0,0 for a single slot, 0,1 for a range of slots, and a final 1 ends the entry.
     */
    public final void push(final int[] data) {
        // An empty buffer means this is the first state: it is stored whole as depth 1, the slot
        // count, then each value as a 4-byte int, and it fixes bitsPerValue.
        if (this.writer.bytePos == 0) {
            this.bitsPerValue = 32 - Integer.numberOfLeadingZeros(data.length - 1);
            if (this.stack == null) {
                this.stack = new int[data.length];
            }
            System.arraycopy(data, 0, this.stack, 0, data.length);
            this.writer.writeInt(1);
            this.writer.writeInt(data.length);
            for (int x = 0; x < data.length; ++x) {
                this.writer.writeInt(data[x]);
            }
            this.logStats("Initial push");
            return;
        }
        // Increments the depth word in place before the delta is appended.
        this.writer.writeIntAt(0, this.writer.readHeader() + 1);
        // ir marks the first slot of the open run of changed slots (-1 when no run is open); is
        // receives the run's last slot on the step that closes it.
        int is, ir = -1, i = 0;
        while (i < data.length) {
            is = -1;
            // A run opens at the first differing slot and closes at the next equal slot, whose
            // index minus one is the run's end.
            if (data[i] != this.stack[i] && ir == -1) {
                ir = i;
            }
            else if (data[i] == this.stack[i] && ir != -1) {
                is = i - 1;
            }
            // A run still open at the last slot ends there.
            if (i == data.length - 1 && ir != -1 && is == -1) {
                is = i;
            }
            if (is != -1) {
                // Single slot: nb is the position of the highest differing bit plus one, so only
                // the low nb bits are stored and the decoder keeps the higher bits, which are
                // equal. For example, slot 1 changing from 5 to 7 in a 3-slot state gives xor 2
                // and nb 2, and writes 0,0, then index 1 in 2 bits, then 1 in 5 bits, then 11.
                if (is == ir) {
                    final int nb = (32 - Integer.numberOfLeadingZeros(data[ir] ^ this.stack[ir]));
                    this.writer.writeBit(0);
                    this.writer.writeBit(0);
                    this.writer.writeBits(ir, this.bitsPerValue);
                    this.writer.writeBits(nb - 1, 5);
                    this.writer.writeBits(data[ir], nb);
                }
                else if (is > ir) {
                    int j, nb = 0, w;
                    for (j = ir; j <= is; ++j) {
                        w = 32 - Integer.numberOfLeadingZeros(data[j] ^ this.stack[j]);
                        if (w > nb) {
                            nb = w;
                        }
                    }
                    this.writer.writeBit(0);
                    this.writer.writeBit(1);
                    this.writer.writeBits(ir, this.bitsPerValue);
                    this.writer.writeBits(is, this.bitsPerValue);
                    this.writer.writeBits(nb - 1, 5);
                    for (j = ir; j <= is; ++j) {
                        this.writer.writeBits(data[j], nb);
                    }
                }
                // Closes the run so the next differing slot starts a new one.
                ir = -1;
            }
            ++i;
        }
        // The 1 bit ends this entry; decodeInto counts these bits to find entry boundaries.
        this.writer.writeBit(1);
        // Keeps stack equal to the top state for the next diff.
        System.arraycopy(data, 0, this.stack, 0, data.length);
        logStats("Push");
    }

    /**
     * Truncates the stack to depth states. depth must lie between 0 and the current depth; above
     * that, decodeInto throws. Depth 0 resets everything.
     */
    public final void rollbackTo(final int depth) {
        if (depth < 0) {
            throw new RuntimeException();
        }
        final int cdepth = this.getDepth();
        if (depth == cdepth) {
            return;
        }
        if (depth == 0) {
            this.reset();
        }
        else {
            // Replays to state depth-1 into stack and moves the writer to the end of that entry,
            // then rewrites the depth word. seekBit keeps only the bits below the offset in the
            // partial byte, so the next push overwrites the rest.
            decodeInto(this.stack, depth - 1);
            this.writer.seekBit(this.reader.getBitPosition());
            this.writer.writeIntAt(0, depth);
        }
    }

    /**
     * Returns the top state, in data if its length matches and otherwise in a new array, then
     * drops it. At depth 1 the buffer is reset; deeper stacks roll back one level, so stack holds
     * the new top.
     */
    public final int[] pop(int[] data) {
        if (data == null || data.length != this.stack.length) {
            data = new int[this.stack.length];
        }
        System.arraycopy(this.stack, 0, data, 0, this.stack.length);
        final int depth = this.getDepth();
        if (depth == 0) {
            throw new RuntimeException();
        }
        if (depth == 1) {
            this.reset();
        }
        else {
            this.rollbackTo(depth - 1);
        }
        logStats("Pop");
        return data;
    }

    /**
     * Rebuilds state number step (0 is the base) by reading the base values and then applying
     * delta records until step end bits have been read. The reader is left just past that entry,
     * which load and rollbackTo rely on. A null data gets a new array of the current slot count.
     * Throws if step is not below the stored depth.
     */
    public final int[] decodeInto(final int[] data, int step) {
        reader.reset();//Rewind to the start of the buffer
        final int[] ds = (data == null ? new int[this.stack.length] : data);
        if (step >= reader.readInt()) {
            throw new RuntimeException();
        }
        final int count = reader.readInt();//read count
        int p;
        for (p = 0; p < count; ++p) {
            ds[p] = this.reader.readInt();
        }
        // A 0 bit starts a record (the next bit is 1 for a range, 0 for a single slot); a 1 bit
        // ends an entry.
        while (step > 0) {
            if (this.reader.readBit() == 0) {
                if (this.reader.readBit() != 0) {
                    p = this.reader.readBits(this.bitsPerValue);
                    int q = this.reader.readBits(this.bitsPerValue);
                    final int nb = this.reader.readBits(5) + 1;
                    // ml clears the low nb bits and keeps the rest of the old value; for nb 32 the
                    // shift would wrap, so the mask is 0 and the whole value is replaced.
                    final int ml = (nb == 32 ? 0 : ~((1 << nb) - 1));
                    while (p <= q) {
                        ds[p] = (ds[p] & ml) | this.reader.readBits(nb);
                        ++p;
                    }
                }
                else {
                    p = this.reader.readBits(this.bitsPerValue);
                    final int nb2 = this.reader.readBits(5) + 1;
                    final int v = this.reader.readBits(nb2);
                    // Same masking as the range case, for a single slot.
                    final int mask = (nb2 == 32 ? 0 : ~((1 << nb2) - 1));
                    ds[p] = (ds[p] & mask) | v;
                }
            }
            else {
                --step;
            }
        }
        return ds;
    }

    /**
     * Logs depth, buffer size, and an average of delta bytes per state (buffer size minus the base
     * values' bytes, divided by depth) together with cursor fields, at debug level under the
     * StateStack tag.
     */
    private void logStats(final String s) {
        final String fmt = "%s : [%d states, %d total bytes, %d bytes per state] - [out.digits:%d, out.numDigits:%d, in.digits:%d, in.pos:%d, in.bitPos:%d]";
        final String msg = StringUtils.format(fmt, s, this.getDepth(), this.buffer.position, (this.getDepth() != 0) ? ((this.buffer.position - this.stack.length * 4) / this.getDepth()) : 0, this.writer.currentByte, this.writer.bitPos, this.reader.currentByte, this.reader.pos, this.reader.bitPos);
        Gdx.app.debug("StateStack", msg);
    }

    /**
     * Appends bits least significant first within each byte. bytePos and bitPos give the next bit
     * to write, and currentByte is the partial byte so far, stored back after every bit.
     */
    static final class BitWriter {

        int bytePos;
        int currentByte;
        int bitPos;
        private final PagedByteStore buffer;

        public BitWriter(PagedByteStore buffer) {
            this.buffer = buffer;
            this.reset();
        }

        public final void reset() {
            this.bytePos = 0;
            this.currentByte = 0;
            this.bitPos = 0;
        }

        /**
         * Moves to an absolute bit offset. Bit 83 is byte 10, bit 3, and currentByte is reloaded
         * with the low 3 bits of byte 10 so the earlier bits there survive.
         */
        public final void seekBit(final int bitAbsolutePos) {
            final int byteAbsolutePos = bitAbsolutePos / Byte.SIZE;
            final int cBitPos = bitAbsolutePos & (Byte.SIZE - 1);
            if (cBitPos == 0x0) {
                this.bytePos = byteAbsolutePos;
                this.currentByte = (this.bitPos = 0);
            }
            else {
                this.bytePos = byteAbsolutePos;
                this.bitPos = cBitPos;
                this.currentByte = (((1 << cBitPos) - 1) & this.buffer.getByte(this.bytePos));
            }
        }

        public final void writeBit(final int b) {
            if (b < 0 || b > 1) {
                throw new IllegalArgumentException("Illegal bit: " + b);
            }
            while (this.buffer.position <= this.bytePos) {
                this.buffer.writeByte((byte) 0);
            }
            // Adding acts as OR because the bits at and above bitPos in currentByte are 0 after
            // reset, seekBit or a byte change.
            this.currentByte += (b << this.bitPos);
            this.buffer.setByte(this.bytePos, (byte) this.currentByte);
            if (++this.bitPos == Byte.SIZE) {
                this.currentByte = (this.bitPos = 0);
                ++this.bytePos;
            }
        }

        /**
         * Writes the low numBits bits of x, most significant first; higher bits of x are ignored.
         */
        public final void writeBits(final int x, final int numBits) {
            for (int i = numBits - 1; i >= 0; --i) {
                this.writeBit((x >> i) & 0x1);
            }
        }

        /**
         * Byte-aligned only; used for the header words and the base state.
         */
        public final void writeInt(final int x) {
            if (this.bitPos != 0) {
                throw new RuntimeException();
            }
            this.writeIntAt(this.bytePos, x);
            this.bytePos += 4;
        }

        /**
         * Writes a big-endian int at a fixed byte, growing the buffer first; also used to rewrite
         * the depth word.
         */
        public final void writeIntAt(final int bytepos, final int i) {
            while (this.buffer.position <= bytepos + 4) {
                this.buffer.writeByte((byte) 0);
            }
            this.buffer.setByte(bytepos, (byte) (i >>> 24 & 0xFF));
            this.buffer.setByte(bytepos + 1, (byte) (i >>> 16 & 0xFF));
            this.buffer.setByte(bytepos + 2, (byte) (i >>> 8 & 0xFF));
            this.buffer.setByte(bytepos + 3, (byte) (i & 0xFF));
        }

        public final int readHeader() {
            final int depth = this.buffer.getByte(0) << 24 & 0xFFFFFFFF | this.buffer.getByte(1) << 16 & 0xFF0000 | this.buffer.getByte(2) << 8 & 0xFF00 | this.buffer.getByte(3) & 0xFF;
            return depth;
        }
    }

    /**
     * Reads bits in the order BitWriter writes them. bitPos 8 means no byte is loaded, so the next
     * readBit fetches byte pos; pos is therefore one past the loaded byte.
     */
    static final class BitReader {

        int pos;
        int bitPos;
        int currentByte;
        private final PagedByteStore buffer;

        public BitReader(PagedByteStore buffer) {
            this.buffer = buffer;
        }

        public final void reset() {
            this.pos = 0;
            this.currentByte = 0;
            this.bitPos = Byte.SIZE;
        }

        /**
         * Absolute offset of the next bit. After reset this is 0; after reading the header and a
         * 3-slot base (pos 20, bitPos 8) it is 160.
         */
        public final int getBitPosition() {
            return (this.pos - 1) * Byte.SIZE + this.bitPos;
        }

        public final int readIntAt(final int pos) {
            return this.buffer.getByte(pos) << 24 & 0xFFFFFFFF | this.buffer.getByte(pos + 1) << 16 & 0xFF0000 | this.buffer.getByte(pos + 2) << 8 & 0xFF00 | this.buffer.getByte(pos + 3) & 0xFF;
        }

        /**
         * Works only while no partial byte is loaded, which holds right after reset and after
         * earlier readInt calls.
         */
        public final int readInt() {
            if (this.bitPos != Byte.SIZE) {
                throw new RuntimeException("Unimplemented");
            }
            final int e = readIntAt(this.pos);
            this.pos += 4;
            return e;
        }

        public final int readBit() {
            if (this.bitPos == Byte.SIZE) {
                this.currentByte = this.buffer.getByte(this.pos);
                ++this.pos;
                this.bitPos = 0;
            }
            final int b = (this.currentByte >> this.bitPos) & 0x1;
            ++this.bitPos;
            return b;
        }

        /**
         * Assembles numBits bits most significant first, matching writeBits.
         */
        public final int readBits(final int numBits) {
            int x = 0;
            for (int i = 0; i < numBits; ++i) {
                x = (x << 1 | this.readBit());
            }
            return x;
        }
    }

}
