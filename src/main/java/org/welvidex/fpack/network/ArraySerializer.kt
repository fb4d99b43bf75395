/*
 * Writes a libGDX Array of arbitrary, possibly null items through Kryo as a count prefix followed
 * by each item's class and object, and reads the same layout back. The prefix is the item count
 * plus one, so zero can stand for a null array.
 */
package org.welvidex.fpack.network

import com.badlogic.gdx.utils.Array as GdxArray
import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output

class ArraySerializer : Serializer<GdxArray<Any?>>() {
    init {
        setAcceptsNull(true)
    }

    override fun write(kryo: Kryo, output: Output, array: GdxArray<Any?>?) {
        if (array == null) {
            output.writeVarInt(0, true)
            return
        }
        val length = array.size
        // Example: three items write 4, and read then loops 4 - 1 = 3 times.
        output.writeVarInt(length + 1, true)
        for (i in 0 until length) {
            kryo.writeClassAndObject(output, array.get(i))
        }
    }

    override fun read(
        kryo: Kryo, input: Input,
        type: Class<GdxArray<Any?>?>
    ): GdxArray<Any?>? {
        val length = input.readVarInt(true)
        if (length == 0) return null
        val array: GdxArray<Any?> = GdxArray<Any?>()
        for (i in 0 until length - 1) {
            // A null class marks a null item, which is still added so that positions match what
            // was written.
            val itemClass = kryo.readClass(input)
            val item: Any?
            if (itemClass != null) item =
                kryo.readObject(input, itemClass.getType(), itemClass.getSerializer()) else item = null
            array.add(item)
        }
        return array
    }
}
