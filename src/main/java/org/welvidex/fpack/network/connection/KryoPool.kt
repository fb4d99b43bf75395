/*
 * A libGDX Pool that hands out Kryo instances, each built by createKryo with the same
 * registrations. Kryo numbers classes in registration order, so both peers must register the same
 * classes in the same order. Callers receive Any and must cast it to Kryo.
 */
package org.welvidex.fpack.network.connection

import com.badlogic.gdx.utils.Pool
import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import java.util.UUID

open class KryoPool() : Pool<Any>() {
    public override fun newObject(): Any {
        return createKryo()
    }

    /**
     * Subclasses can override this to change the set of registered classes.
     */
    protected open fun createKryo(): Kryo {
        val k = Kryo()
        k.register(UUID::class.java, UUIDSerializer())
        k.register(Platform::class.java)
        k.register(EndPointInfo::class.java)
        k.register(ReliableMessage::class.java)
        k.register(ReliableMessagePosition::class.java)
        k.register(ReliableMessageAck::class.java)
        k.register(ConnectionPoints::class.java)
        k.register(TCPServerInfo::class.java)
        k.register(HandshakeDone::class.java)
        // Array<Any> maps to Object[], the type of ConnectionPoints.connectionPoints.
        k.register(Array<Any>::class.java)
        return k;
    }


    /**
     * Writes a UUID as two longs, 16 bytes, with the most significant half first. Kotlin evaluates
     * arguments left to right, so read restores the halves in that same order. isImmutable lets
     * Kryo's copy return the same instance.
     */
    class UUIDSerializer : Serializer<UUID>() {
        init {
            isImmutable = true
        }

        override fun write(kryo: Kryo, output: Output, uuid: UUID) {
            output.writeLong(uuid.mostSignificantBits)
            output.writeLong(uuid.leastSignificantBits)
        }

        override fun read(kryo: Kryo, input: Input, type: Class<UUID>): UUID {
            return UUID(input.readLong(), input.readLong())
        }
    }

}
