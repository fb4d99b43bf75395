/*
 * Carries one sequence number for acknowledgement, shown by toString.
 */
package org.welvidex.fpack.network.connection

class ReliableMessageAck {
    private var sequence: Int = 0

    override fun toString(): String {
        return "ReliableMessageACK[#$sequence]"
    }

}
