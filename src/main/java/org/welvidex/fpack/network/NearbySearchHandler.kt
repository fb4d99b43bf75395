/*
 * A network state that turns the session's scanning and advertising flags on or off and pins the
 * session's current connections in its own registry. Construction and host switch both flags on
 * and register the connections. start switches them off and releases them, and leave only releases
 * them.
 */
package org.welvidex.fpack.network

import org.welvidex.fpack.FPackGame2

class NearbySearchHandler(private val context: FPackGame2, private val callback: NetworkManager.StateListener) :
    NetworkState {
    private var state: Any = ReservedSlotAc()
    private var peers: Array<LobbyPlayer> = arrayOf()
    private val registry = EndpointRegistry()
    private val handlerName = "SearchNearbyHandler"

    init {
        context.session.setScanning(true)
        context.session.setBroadcasting(false)
        context.session.setAdvertising(true)
        registry.registerAll(context.session.connections.values)
    }

    override fun start() {
        context.session.setScanning(false)
        context.session.setAdvertising(false)
        registry.releaseAll()
    }

    override fun host() {
        context.session.setScanning(true)
        context.session.setAdvertising(true)
        // registerAll skips ids already held, so calling host after construction does not acquire
        // the same connections twice.
        registry.registerAll(context.session.connections.values)
    }

    override fun join() {
    }

    override fun leave() {
        registry.releaseAll()
    }

    override fun getSessions(): Array<LobbyPlayer> = peers
}
