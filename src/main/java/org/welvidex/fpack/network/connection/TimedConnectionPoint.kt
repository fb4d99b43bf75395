package org.welvidex.fpack.network.connection

/**
 * Connection.TimeoutTask checks these points only when index equals 2.
 */
interface TimedConnectionPoint : ConnectionPoint {
    /**
     * Time in milliseconds, or -1 when not set.
     */
    val expiryTime: Long
}
