/*
 * Kryo serializer that writes a MapPreferences as its backing map and reads such a map back into a
 * new MapPreferences, using one MapSerializer set up in init for both directions.
 */
package org.welvidex.fpack.network

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.esotericsoftware.kryo.serializers.DefaultSerializers
import com.esotericsoftware.kryo.serializers.MapSerializer
import org.welvidex.backgammon.model.MapPreferences
import java.util.HashMap

internal class DataSerializer : Serializer<Any>() {

    private val mapSerializer = MapSerializer()
    private val mapClass = HashMap<String, Any>().javaClass

    /**
     * Fixing keys as non-null Strings lets the map serializer skip per-key class and null markers;
     * read and write share this setup, so their byte layouts match.
     */
    init {
        mapSerializer.setKeysCanBeNull(false)
        mapSerializer.setKeyClass(String::class.java, DefaultSerializers.StringSerializer())
    }

    override fun read(kryo: Kryo, input: Input, type: Class<Any>): Any {
        val prefs = MapPreferences()
        prefs.put(mapSerializer.read(kryo, input, mapClass as Class<MutableMap<Any?, Any?>>) as Map<String, Any>)
        return prefs
    }

    override fun write(kryo: Kryo, output: Output, `object`: Any) {
        val prefs = `object` as MapPreferences
        val map = prefs.get() as Map<String, Any>
        mapSerializer.write(kryo, output, map)
    }

}
