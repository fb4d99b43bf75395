/*
 * Holds the state for one lobby link. send only stores the value that poll returns, and
 * sendReliable forwards to play services for the local address. start, host, join and leave set
 * the session's running and paused flags. The lateinit fields must be assigned before any of these
 * are called.
 */
package org.welvidex.fpack.network

import org.welvidex.fpack.FPackGame2

class LobbyConnection : MessageChannel, NetworkState {
    private var state: Any? = null
    private var slots: Array<LobbyPlayer>? = null
    private lateinit var lobbyHandler: EndpointRegistry
    private lateinit var app: FPackGame2
    lateinit var local: Address
    lateinit var remote: Address
    override fun start() {
        app.session.isRunning = false
        app.session.isPaused = false
        app.playServices.sendTo(local, StartMessage(), true)
    }

    override fun host() {
        if (local is NearbyAddress) {
            val conn = app.session.connections[(local as NearbyAddress).id]
            app.session.isRunning = true
            // The session is paused when no connection has this id or the connection is not
            // connected.
            app.session.isPaused = conn == null || !conn.isConnected
            lobbyHandler.register(conn)
        }
    }

    override fun leave() {
        // Replacing the stored state with NetworkNotes means the next poll yields no GameState.
        state = NetworkNotes()
        app.playServices.sendTo(local, ReservedEvent(), true)
        if (local is NearbyAddress) {
            lobbyHandler.releaseAll()
        }
    }

    override fun join() {
        // A missing connection also pauses, since null is not equal to true.
        app.session.isPaused = (
            local is NearbyAddress
                    && app.session.connections[(local as NearbyAddress).id]?.isConnected != true
        )
    }

    override fun poll(): Any? {
        return state
    }

    override fun send(state: Any) {
        this.state = state
    }

    override fun sendReliable(message: Any, restartActionClock: Boolean) {
        app.playServices.sendTo(local, message, restartActionClock)
    }

    override fun getSessions(): Array<LobbyPlayer> = slots ?: arrayOf()
}
