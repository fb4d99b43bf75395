/*
 * Lifecycle of one session mode: start, host, join, leave and list lobby players.
 */
package org.welvidex.fpack.network

interface NetworkState {
    fun getSessions(): Array<LobbyPlayer>

    fun start()

    fun host()

    fun leave()

    fun join()
}
