package org.welvidex.fpack.network.connection

/**
 * Implemented by classes that hold a [ConnectionManager].
 */
interface StateHolder {
    /**
     * Returns the ConnectionManager, whose started, paused and running flags are the state.
     */
    fun getState(): ConnectionManager
}
