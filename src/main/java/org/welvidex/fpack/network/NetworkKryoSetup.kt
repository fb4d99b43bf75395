/*
 * Pool of Kryo instances, each built by createKryo with the same registrations. By default Kryo
 * gives registered classes increasing ids in call order. Both ends must therefore register the
 * same classes in the same order to read each other's data. One GameSetupSerializer is shared by
 * every instance in the pool, so setting its library once serves them all.
 */
package org.welvidex.fpack.network

import com.badlogic.gdx.utils.Array
import com.badlogic.gdx.utils.FloatArray
import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.serializers.DefaultArraySerializers
import com.esotericsoftware.kryo.serializers.DeflateSerializer
import com.esotericsoftware.kryo.serializers.FieldSerializer
import org.welvidex.backgammon.model.GameSetup
import org.welvidex.backgammon.model.MapPreferences
import org.welvidex.backgammon.model.PlayerProfile
import org.welvidex.fpack.network.connection.EndPointInfo
import org.welvidex.fpack.network.connection.KryoPool

class NetworkKryoSetup : KryoPool() {
    /**
     * Serializer for game setups.
     * Its game library must be set before deserializing.
     */
    @JvmField
    val serializer = GameSetupSerializer()

    override fun newObject(): Any {
        // Pooled objects come from createKryo, so each one carries the full set of registrations.
        return createKryo()
    }

    override fun createKryo(): Kryo {
        val k = super.createKryo()

        k.register(ByteArray::class.java, DefaultArraySerializers.ByteArraySerializer())
        // IntArray here is the Kotlin int array, while FloatArray below is the libGDX type
        // imported above.
        k.register(IntArray::class.java, DefaultArraySerializers.IntArraySerializer())
        // Array is the libGDX collection; Kotlin arrays of EndPointInfo and LobbyPlayer are
        // registered separately below.
        k.register(Array::class.java, ArraySerializer())
        k.register(FloatArray::class.java, FloatArraySerializer())
        k.register(ReservedMessage::class.java)
        k.register(StartMessage::class.java)
        k.register(ReservedRecord::class.java)
        k.register(ReservedEvent::class.java)
        k.register(NetworkNotes::class.java)
        k.register(LobbyPlayer::class.java)
        k.register(ReservedResult::class.java)
        k.register(kotlin.Array<EndPointInfo>::class.java)
        k.register(NetworkTopology::class.java)
        k.register(kotlin.Array<LobbyPlayer>::class.java)
        k.register(PlayerArrayHolder::class.java)
        k.register(PlayerProfile.PlayerType::class.java)
        k.register(ReservedData::class.java)
        k.register(ReservedSignal::class.java)
        k.register(SetupWrapper::class.java)
        // GameState fields are written by a field serializer, and the result is compressed with
        // deflate.
        k.register(
            GameState::class.java,
            DeflateSerializer(FieldSerializer<GameState>(k, GameState::class.java))
        )
        k.register(ActionPlayedMessage::class.java, ActionPlayedSerializer())
        k.register(SerializedState::class.java)
        k.register(PlayerProfile::class.java)
        k.register(NearbyAddress::class.java)
        k.register(OnlineAddress::class.java)
        // This is the shared instance from the field above, so the library set there applies here.
        k.register(GameSetup::class.java, serializer)
        k.register(MapPreferences::class.java, DataSerializer())

        return k
    }
}
