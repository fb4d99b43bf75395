/*
 * Wraps a non-Sequenced payload so send can number and queue it. The empty constructor serves
 * deserializers.
 */
package org.welvidex.fpack.network.connection

class ReliableMessage : Sequenced {
    lateinit var data: Any

    constructor()
    constructor(sequenceNumber: Int, data: Any) : this() {
        this.sequenceNumber = sequenceNumber
        this.data = data
    }

    override fun toString(): String {
        return "ReliableMessage[#" + sequenceNumber + ", " + data + ']'
    }
}
