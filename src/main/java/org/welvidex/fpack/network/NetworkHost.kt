/*
 * Host side of a session that keeps the lobby players, the current shared state and, for nearby
 * connections, a topology of endpoints with their signal flags. join is the sync step: it reads
 * the active screen to pick the state, reconciles local players and the topology, then broadcasts
 * to remote addresses only the parts whose reference changed. After leave sets NetworkNotes, join
 * does nothing. start and host turn nearby advertising and connection acceptance off and on.
 */
package org.welvidex.fpack.network

import com.badlogic.gdx.utils.Array
import com.badlogic.gdx.utils.IntArray
import org.welvidex.backgammon.model.PlayerProfile
import org.welvidex.fpack.FPackGame2
import org.welvidex.fpack.network.connection.EndPointInfo
import org.welvidex.fpack.screen.GameScreen

internal class NetworkHost(
    private val context: FPackGame2,
    val localAddress: Address,
    private val localName: String
) :
    MessageChannel,
    NetworkState {

    /**
     * Replaced with a new array on every change rather than edited in place, so join can detect
     * changes by reference.
     */
    private var participants = arrayOf<LobbyPlayer>()
    /**
     * Endpoints and their signal flags are parallel arrays: connections[i] belongs to
     * endpoints[i].
     */
    private var participantStates = NetworkTopology(arrayOf(), intArrayOf())
    private var state: Any = ReservedSlotAc()

    private var gameHandler: GameManager? = null

    private val pendingEndpoints = EndpointRegistry()

    private val handlerName: String = "HostHandler"

    init {

        // Advertising and accepting follow the address kind; discovery is off for the host in
        // every case.
        context.session.setAdvertising(localAddress is NearbyAddress)
        context.session.setAcceptingConnections(localAddress is NearbyAddress)
        context.session.setDiscovering(false)

        // if nearby connection : establish lobby server
        if (localAddress is NearbyAddress) {

            // Both branches register the connection: connected ones through addNearbyAddress,
            // which looks the same connection up again by endpoint id.
            for (connection in context.session.connections.values) {
                if (connection.isConnected) {
                    addNearbyAddress(NearbyAddress(connection.endPoint.id))
                } else {
                    pendingEndpoints.register(connection)
                }
            }
        }

    }

    /**
     * Stop listeners
     */
    override fun start() {
        if (localAddress is NearbyAddress) {
            context.session.setAdvertising(false)
            context.session.setAcceptingConnections(false)
            pendingEndpoints.releaseAll()
        }
    }

    override fun host() {
        if (localAddress is NearbyAddress) {
            context.session.setAdvertising(true)
            context.session.setAcceptingConnections(true)

            for (connection in context.session.connections.values) {
                if (connection.isConnected) {
                    addNearbyAddress(NearbyAddress(connection.endPoint.id))
                } else {
                    pendingEndpoints.register(connection)
                }
            }
        }
    }

    override fun leave() {
        // Disconnect all participants
        state = NetworkNotes()
        sendReliable(state, true)

        if (localAddress is NearbyAddress) {
            pendingEndpoints.releaseAll()
        }
    }

    override fun join() {
        if (state is NetworkNotes)
            return

        // Now inspect active screen to get the config setup or the game itself
        val currentScreen = context.viewport.screen
        val oldState = state
        val oldParticipants = participants

        val setupScreen = if (currentScreen is GameScreen<*>) currentScreen.findSetupView() else null
        // An open setup view wins over the game on the same screen, and any other screen falls
        // back to a reserved slot.
        when {
            setupScreen != null -> {
                val setup = setupScreen.buildSetup()
                syncParticipants(setup.getPlayers())
                // State is replaced only when the built setup differs from the stored one; an
                // equal setup keeps the old reference and is not sent again.
                if (!(state is SetupWrapper && setup == (state as SetupWrapper).setup))
                    state = SetupWrapper(setup.copy())
            }
            currentScreen is GameScreen<*> && currentScreen.getGame() != null -> {
                val playersActive = currentScreen.getGame().getModel().getConfig().getPlayers()
                syncParticipants(playersActive)
                // Detect new game
                val handler = gameHandler
                // A GameManager is created only when there is none or it serves another game UI;
                // the old one is disposed, and the new GameState reference triggers a broadcast
                // below.
                if (handler == null || handler.gameUI != currentScreen.getGame()) {
                    handler?.dispose()
                    gameHandler = GameManager(currentScreen.getGame(), this)
                    state = GameState(currentScreen.getGame().getModel())
                }
            }
            else -> {
                if (state !is ReservedSlotAc) {
                    state = ReservedSlotAc()
                }
            }
        }

        // Broadcast updates if any

        // Synch participants
        val oldStates = participantStates

        if (localAddress is NearbyAddress) {
            // Here every participant address is treated as a NearbyAddress; several players on one
            // device collapse to one endpoint after distinct.
            val addr = participants.map { it.address as NearbyAddress }
            val updParts = addr.distinct()
            updParts.forEach { s ->
                // Find remote participant with same id
                val i = participantStates.endpoints.indexOfFirst { it.id == s.id }
                val pid = context.playServices.getSignalFlags(s)
                // An unknown endpoint is appended only when the session still has a connection for
                // it; otherwise it is tried again on a later join.
                if (i == -1) {
                    val pending = context.session.connections[s.id]
                    if (pending != null) {
                        participantStates = NetworkTopology(
                            participantStates.endpoints + pending.endPoint,
                            participantStates.connections + pid
                        )
                    }
                } else if (participantStates.connections[i] != pid) {
                    // Copy the topology before the first change so the old one stays untouched
                    if (oldStates === participantStates) {
                        participantStates = NetworkTopology(
                            participantStates.endpoints.clone(),
                            participantStates.connections.clone()
                        )
                    }
                    // Example: endpoints [A, B] with flags [1, 2]; if B now reports 3, the copy
                    // becomes [1, 3] and its new reference is broadcast.
                    participantStates.connections[i] = pid
                }
            }
            var i = 0
            while (i < participantStates.endpoints.size) {
                // On the first endpoint no longer among the participants, the topology is rebuilt
                // from those still present, so one rebuild drops every stale entry and the loop
                // stops. Example: [A, B, C] with participants A and C gives [A, C].
                if (updParts.firstOrNull { participantStates.endpoints[i].id == it.id } == null) {
                    val filterPartInfo = mutableListOf<EndPointInfo>()
                    val filterPsid = IntArray()
                    for (j in participantStates.endpoints.indices) {
                        if (updParts.firstOrNull { participantStates.endpoints[j].id == it.id } != null) {
                            filterPartInfo.add(participantStates.endpoints[j])
                            filterPsid.add(participantStates.connections[j])
                        }
                    }
                    participantStates = NetworkTopology(
                        filterPartInfo.toTypedArray(),
                        filterPsid.toArray()
                    )
                    break
                }
                i++
            }
            if (participantStates !== oldStates) {
                sendReliable(participantStates, true)
            }
        }

        if (participants !== oldParticipants) {
            sendReliable(PlayerArrayHolder(participants), true)
        }
        if (state !== oldState) {
            sendReliable(state, true)
        }
    }

    /**
     * Brings the participant list in line with the given players: entries at the local address
     * whose id is gone are removed, and profiles the filter keeps that have no entry are added
     * under the local address and name. Remote entries are not removed here.
     */
    private fun syncParticipants(players: Array<PlayerProfile>) {
        // Now we can process slots
        // Remove local players which are not configured anymore

        for (i in participants.indices) {
            // Check if slot is not active anymore
            if (participants[i].address == localAddress && players.find { participants[i].id == it.id } == null) {
                // One filter removes every stale local entry at once, so the scan stops after the
                // first hit.
                participants = participants.filter { it.address != localAddress || players.any { pp -> it.id == pp.id } }.toTypedArray()
                break
            }
        }

        // Check for new players
        players.filterNot { it.isActive }.forEach { profile ->
            val remote = participants.find { profile.id == it.id }
            if (remote == null) {
                participants = participants.plus(
                    LobbyPlayer(
                        this@NetworkHost.localAddress,
                        this@NetworkHost.localName,
                        profile.id, profile.linkedId, profile.name, profile.type, profile.iconPath
                    )
                )
            }
        }
    }


    /**
     * Registers the session connection for this endpoint id; does nothing for a non-nearby host.
     */
    private fun addNearbyAddress(addr: Address) {
        if (localAddress is NearbyAddress) {
            pendingEndpoints.register(context.session.connections[(addr as NearbyAddress).id])
        }
    }

    override fun poll(): Any {
        return state
    }

    /**
     * Only stores the state; nothing is sent here, and a later join compares against the state it
     * finds on entry.
     */
    override fun send(state: Any) {
        this.state = state
    }

    override fun getSessions(): kotlin.Array<LobbyPlayer> {
        return participants
    }

    override fun sendReliable(message: Any, relay: Boolean) {
        // Each distinct remote address gets the message once, however many players share it; the
        // local address is skipped.
        val pCopy = participants
        pCopy
            .distinctBy { it.address }
            .filter { it.address != context.playServices.localAddress }
            .forEach { context.playServices.sendTo(it.address, message, relay) }
    }

}
