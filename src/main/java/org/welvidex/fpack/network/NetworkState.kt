package org.welvidex.fpack.network

/**
 * Lifecycle surface that NetworkManager swaps; sessions backs NetworkManager.sessions.
 */
interface NetworkState {
    val sessions: Array<LobbyPlayer>

    fun start()

    fun host()

    fun leave()

    fun join()
}
