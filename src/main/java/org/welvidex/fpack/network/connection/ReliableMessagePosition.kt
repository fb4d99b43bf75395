/*
 * Carries one position number, shown by toString.
 */
package org.welvidex.fpack.network.connection

class ReliableMessagePosition {
    private var position: Int = 0

    override fun toString(): String {
        return "ReliableMessagePos[#$position]"
    }

}
