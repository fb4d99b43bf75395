/*
 * Wraps an array of connection point objects sent through Kryo and printed as a list.
 */
package org.welvidex.fpack.network.connection

class ConnectionPoints {
    override fun toString(): String {
        return "ConnectionPoints[" + connectionPoints.asList() + ']'
    }

    lateinit var connectionPoints: Array<Any>
}
