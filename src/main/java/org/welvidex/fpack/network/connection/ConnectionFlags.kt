/*
 * Two read-only status flags, ready and connected, for a connection state.
 */
package org.welvidex.fpack.network.connection

interface ConnectionFlags {
    val isReady: Boolean

    val isConnected: Boolean
}
