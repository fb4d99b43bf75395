/*
 * Serializes matrices, vectors, floats, ints and longs into a byte array the caller supplies, in
 * big-endian order; floats are written as their IEEE 754 bit patterns through writeInt. The caller
 * must size the array, and nothing is returned.
 */
package org.welvidex.util;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

public final class ByteWriter {

    public static void writeMatrix(Matrix4 matrix4, byte[] dest, int offset) {
        // Writes all 16 entries in the order of matrix4.val, 64 bytes in total.
        for (int i = 0; i < 16; i++) {
            int val = Float.floatToIntBits(matrix4.val[i]);

            writeInt(val, dest, offset);
            offset += Integer.BYTES;
        }
    }

    public static void writeVector3(Vector3 vector3, byte[] dest, int offset) {

        // Writes three consecutive 4-byte floats, 12 bytes in all.
        writeInt(Float.floatToIntBits(vector3.x), dest, offset);
        writeInt(Float.floatToIntBits(vector3.y), dest, offset + Integer.BYTES);
        writeInt(Float.floatToIntBits(vector3.z), dest, offset + Integer.BYTES + Integer.BYTES);
    }

    public static void writeFloat(float value, byte[] dest, int offset) {
        int val = Float.floatToIntBits(value);

        writeInt(val, dest, offset);
    }

    public static void writeInt(int value, byte[] dest, int offset) {
        // The most significant byte comes first, so 0x01020304 becomes 01 02 03 04.
        dest[offset++] = (byte) (value >>> 24);
        dest[offset++] = (byte) (value >>> 16);
        dest[offset++] = (byte) (value >>> 8);
        dest[offset++] = (byte) value;
    }

    public static void writeLong(long value, byte[] dest, int offset) {
        dest[offset++] = (byte) (value >>> 56);
        dest[offset++] = (byte) (value >>> 48);
        dest[offset++] = (byte) (value >>> 40);
        dest[offset++] = (byte) (value >>> 32);
        dest[offset++] = (byte) (value >>> 24);
        dest[offset++] = (byte) (value >>> 16);
        dest[offset++] = (byte) (value >>> 8);
        dest[offset++] = (byte) value;
    }
}
