/*
 * Kryo serializer for libGDX float arrays that also accepts null: it writes a varint count raised
 * by one, so zero marks null, and then each float.
 */
package org.welvidex.fpack.network

import com.badlogic.gdx.utils.FloatArray
import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output

class FloatArraySerializer : Serializer<FloatArray?>() {
    init {
        acceptsNull = true
    }

    override fun write(kryo: Kryo, output: Output, value: FloatArray?) {
        val array = value
        if (array == null) {
            output.writeVarInt(0, true)
            return
        }
        // For example, [1.5, 2.0] writes count 3 and then both values; read takes 3, subtracts 1
        // and reads two floats. An empty array writes 1, not 0.
        output.writeVarInt(array.size + 1, true)
        var i = 0
        val n = array.size
        while (i < n) {
            // Only the first size entries of the backing array are written, so spare capacity is
            // skipped.
            output.writeFloat(array.items[i++])
        }
    }

    override fun read(kryo: Kryo, input: Input, type: Class<FloatArray?>): FloatArray? {
        val length = input.readVarInt(true)
        if (length == 0) return null
        val elementLength = length - 1
        val array = FloatArray()
        for (i in 0 until elementLength) {
            array.add(input.readFloat())
        }
        return array
    }
}
