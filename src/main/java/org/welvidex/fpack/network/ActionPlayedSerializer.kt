package org.welvidex.fpack.network

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output

class ActionPlayedSerializer : Serializer<Any>() {
	/** Variable length encoding of [sequenceNumber], action (zigzag) and [elapsed], then fixed length state and newState */
	override fun read(kryo: Kryo, input: Input, type: Class<Any>): Any {
		val msg = ActionPlayedMessage()
		// Only state and newState is INT
		msg.sequenceNumber = input.readVarInt(true)
		// Zigzag encoding keeps small negative action codes short.
		msg.action = input.readVarInt(false)
		msg.elapsed = input.readVarInt(true)
		msg.state = input.readInt()
		msg.newState = input.readInt()
		return msg
	}

	override fun write(kryo: Kryo, output: Output, `object`: Any) {
		// Any other message type fails here with a ClassCastException.
		val msg = `object` as ActionPlayedMessage
		output.writeVarInt(msg.sequenceNumber, true)
		output.writeVarInt(msg.action, false)
		output.writeVarInt(msg.elapsed, true)
		output.writeInt(msg.state)
		output.writeInt(msg.newState)
	}
}
