package org.welvidex.fpack.network.connection

/**
 * Represents a connection point in the network.
 */
interface ConnectionPoint {
    /**
     * Matched against the id passed to Connection.hasConnectionPoint.
     */
    val id: Int

    val index: Int
}
