/*
 * Field-less marker message registered with Kryo, printed with a fixed label.
 */
package org.welvidex.fpack.network.connection

class HandshakeDone {
    override fun toString(): String {
        return "HandShakeDone"
    }
}
