/*
 * Offline network state: host, join, leave and start do nothing, and no sessions are listed.
 * Building it clears the in-game, running and started flags of any existing session.
 */
package org.welvidex.fpack.network

import org.welvidex.fpack.FPackGame2

class OfflineSession(private val context: FPackGame2) : NetworkState {
    override fun host() {
    }

    override fun leave() {
    }

    override fun join() {
    }

    override fun getSessions(): Array<LobbyPlayer> {
        return arrayOf()
    }

    private val state: NetworkNotes

    init {
        state = NetworkNotes()

        context.session?.setInGame(false)
        context.session?.isRunning = false
        context.session?.isStarted = false
    }

    override fun start() {

    }
}
