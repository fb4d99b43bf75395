/*
 * Connects the current NetworkState, the nearby session and the online network, and answers
 * per-address questions such as display name, reachability and signal flags for both NearbyAddress
 * and OnlineAddress. A session listener registered at construction replaces the cached topology on
 * every update, and dispose must remove it again. UI helpers turn those answers into address
 * tables, and AddressIcon asks the manager again on every draw, so icons follow live connection
 * state. resetState leaves any non-offline state and tidies the lobby popup and game screen.
 */
package org.welvidex.fpack.network

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable
import com.badlogic.gdx.utils.Disposable
import com.badlogic.gdx.utils.Scaling
import org.welvidex.backgammon.widgets.Popup
import org.welvidex.dpifont.SnappingLabel
import org.welvidex.fpack.FPackGame
import org.welvidex.fpack.FPackGame2
import org.welvidex.fpack.network.connection.DefaultListener
import org.welvidex.fpack.network.connection.EndPointInfo
import org.welvidex.fpack.network.connection.Connection
import org.welvidex.fpack.network.connection.ConnectionManager
import org.welvidex.fpack.screen.GameScreen
import org.welvidex.fpack.widget.Dialogs
import org.welvidex.gsm.screen.AbstractScreen

/**
 * Needs both the application, for the current screen, and the game context, for session, network
 * and skin.
 */
class NetworkManager(private val app: FPackGame, private val context: FPackGame2) :
    Disposable {
    /**
     * Starts empty so lookups find nothing until the first topologyUpdated callback replaces it.
     */
    private var topology: NetworkTopology = NetworkTopology(
        emptyArray(),
        IntArray(0)
    )
    /**
     * Starts offline; resetState is the path that returns it to an OfflineSession.
     */
    @JvmField
    var state: NetworkState = OfflineSession(context)
    private val logTag: String = "NetworkManager"

    /**
     * Fixed at construction from the session's local endpoint id, so the session must exist when
     * the manager is built.
     */
    val localAddress: Address = NearbyAddress(context.session.localEndPoint.id)
    /**
     * Swaps in the whole topology object on each update; readers see either the old or the new
     * snapshot, never a merge.
     */
    private val listener: DefaultListener = object : DefaultListener() {
        override fun topologyUpdated(session: ConnectionManager, topology: NetworkTopology) {
            this@NetworkManager.topology = topology
        }
    }
    private val lock = object {}

    /**
     * Synchronizes on the listeners collection itself, the same monitor dispose uses, so adding
     * and removing cannot interleave.
     */
    init {
        if (context.session != null) {
            synchronized(context.session.listeners) {
                context.session.listeners.add(this.listener)
            }
        }
    }

    /**
     * Removes the exact listener instance added in init; without this call the session keeps the
     * listener and keeps updating this manager's topology.
     */
    override fun dispose() {
        if (context.session != null) {
            synchronized(context.session.listeners) {
                context.session.listeners.remove(this.listener)
            }
        }
    }

    /**
     * A host reports its own address; a lobby connection reports the remote side; offline and any
     * other state give null.
     */
    val primaryAddress: Address?
        get() = when (this.state) {
            is NetworkHost -> {
                (this.state as NetworkHost).localAddress
            }

            is LobbyConnection -> {
                (this.state as LobbyConnection).remote
            }

            else -> {
                null
            }
        }

    /**
     * Differs from primaryAddress only for a lobby connection, where it is the local side; a host
     * reports its local address for both.
     */
    val secondaryAddress: Address?
        get() = when (this.state) {
            is NetworkHost -> {
                (this.state as NetworkHost).localAddress
            }

            is LobbyConnection -> {
                (this.state as LobbyConnection).local
            }

            else -> {
                null
            }
        }

    val sessions: Array<LobbyPlayer>
        get() = this.state.getSessions()

    /**
     * isHosting and isJoined both require a NetworkHost and split only on whether its local
     * address is a NearbyAddress, so at most one is true.
     */
    val isHosting: Boolean
        get() = this.state is NetworkHost && (this.state as NetworkHost).localAddress is NearbyAddress

    val isJoined: Boolean
        get() = this.state is NetworkHost && (this.state as NetworkHost).localAddress !is NearbyAddress

    /**
     * No-op when already offline; otherwise leave() runs before the state is replaced, so the old
     * state can shut down while still current.
     */
    fun resetState() {
        if (this.state !is OfflineSession) {
            this.state.leave()
            this.state = OfflineSession(this.context)
            if (this.app.screen != null) {
                // Assumes every screen shown by the app is an AbstractScreen; any other type
                // throws ClassCastException here.
                val screen = this.app.screen as AbstractScreen<*>
                val stage = screen.stage
                // The lobby popup is found by its actor name, so it only closes if it was
                // registered as "LobbyModal".
                val modal = stage.root.findActor<Popup>("LobbyModal")
                if (modal != null) {
                    modal.fadeOutAndRemove()
                }

                if (screen is GameScreen<*>) {
                    val game = screen.getGame()
                    // Only a game whose config has a reserved player is released and sent back to
                    // setup; other running games stay as they are.
                    if (game != null && game.getModel().getConfig().hasReservedPlayer()) {
                        screen.releaseGame()
                        screen.showSetup(true)
                    }
                }
            }
        }
    }

    /**
     * Returns early when there is no online network or no pending invitation, so an empty list
     * opens no popup.
     */
    fun openInvitations() {
        if (this.context.network == null || this.context.network.getInvitations().isEmpty()) return
        val background = Dialogs.createBackground(context)
        val screen = app.screen as AbstractScreen<*>
        val popup = background.showOnStage(screen.stage)
        val onDismiss = { popup.fadeOutAndRemove() }
        // Closes the popup before handing the invitation on, and handleInvitation then resets any
        // current session.
        val onAccept = { onlineInvitation: OnlineInvitation ->
            popup.fadeOutAndRemove()
            handleInvitation(onlineInvitation)
        }
    }

    /**
     * Resets first, so any active session is left before the invitation popup appears.
     */
    fun handleInvitation(invitation: OnlineInvitation) {
        this.resetState()

        val background = Dialogs.createBackground(context)
        val screen = app.screen as AbstractScreen<*>
        val popup = background.showOnStage(screen.stage)
    }

    /**
     * For a nearby peer that is neither local nor directly connected this returns "Unknown",
     * because unlike createAddressTable it does not consult the topology.
     */
    fun getDisplayName(address: Address): String {
        if (address is NearbyAddress) {
            var endPoint: EndPointInfo? = null
            if (address == this.localAddress) {
                endPoint = context.session.localEndPoint
            } else {
                val connection: Connection? = context.session.connections[address.id]
                if (connection != null) {
                    endPoint = connection.endPoint
                }
            }
            if (endPoint != null) {
                return endPoint.name
            }
        } else if (address is OnlineAddress) {
            var found: OnlineParticipant? = null
            for (participant in context.network.getParticipants()) {
                // The non-null assertion throws if the participant list contains a null entry.
                if (participant!!.participantId == address.participantId) {
                    found = participant
                    break
                }
            }
            if (found != null) {
                // A matching participant with a null name still gives "Unknown".
                return found.name ?: "Unknown"
            }
            return "Unknown"
        }
        return "Unknown"
    }

    /**
     * Always a 64-unit icon row, then a name row when a name is found; addresses of any other type
     * get only the phone icon.
     */
    fun createAddressTable(address: Address): Table {
        val table = Table(this.context.skin)
        if (address is NearbyAddress) {
            val iconsize = 64f
            table.add(Image(AddressIcon(this, address, this.context.skin), Scaling.fit))
                .size(iconsize)
                .row()
            if (address.id != this.context.session.localEndPoint.id) {
                val connection: Connection? = this.context.session.connections[address.id]
                var name: String? = null
                val endPoint = connection?.endPoint
                val endpointName = endPoint?.name
                // A live connection's endpoint name wins; when any link in that chain is null, the
                // name comes from the last topology snapshot instead.
                if (connection != null && endPoint != null && endpointName != null) {
                    name = endpointName
                } else {
                    val found: EndPointInfo? =
                        topology.endpoints.firstOrNull { it.id == address.id }
                    if (found != null) {
                        name = found.name
                    }
                }
                // If neither source knows the peer, the table holds only the icon.
                if (name != null) {
                    table.add(SnappingLabel(name, this.context.skin)).row()
                }
            } else {
                table.add(
                    SnappingLabel(this.context.session.localEndPoint.name, this.context.skin)
                ).row()
            }
            return table
        } else if (address is OnlineAddress) {
            var found: OnlineParticipant? = null
            for (participant in this.context.network.getParticipants()) {
                if (participant!!.participantId == address.participantId) {
                    found = participant
                    break
                }
            }
            val iconsize = 64f
            val icon = this.context.skin.getDrawable("icon-phone")
            table.add(Image(icon, Scaling.fit)).size(iconsize).row()
            if (found != null) {
                table.add(SnappingLabel(found.name, this.context.skin)).row()
            }
            return table
        }
        val iconsize = 64f
        val icon = this.context.skin.getDrawable("icon-phone")
        table.add(Image(icon, Scaling.fit)).size(iconsize).row()
        return table
    }

    /**
     * The local peer is always reachable, a direct connection decides by isConnected, and
     * otherwise a topology entry with non-zero flags counts as reachable. For example, with flags
     * [0, 3], the endpoint at index 1 is reachable and the one at index 0 is not; unknown ids are
     * unreachable and online addresses always reachable.
     */
    fun isReachable(address: Address): Boolean {
        if (address is NearbyAddress) {
            if (address.id == this.context.session.localEndPoint.id) {
                return true
            }
            val connection: Connection? = this.context.session.connections[address.id]
            if (connection != null) {
                return connection.isConnected
            }
            val index = this.topology.endpoints.indexOfFirst { it.id == address.id }
            if (index == -1) {
                return false
            }
            // Relies on connections being index-aligned with endpoints; a shorter array throws
            // here.
            return this.topology.connections[index] != 0
        } else if (address is OnlineAddress) {
            return true
        }
        return false
    }

    // Bit 1: wifi, bit 2: bluetooth
    fun getSignalFlags(address: Address): Int {
        // Local gives 0. A direct connection yields bit 1 for connection point 1 and bit 2 for
        // point 2, so both give 3. Otherwise the topology's stored flags are returned unchanged,
        // unknown ids give 0, and online addresses report wifi only (1).
        if (address is NearbyAddress) {
            if (address.id == this.context.session.localEndPoint.id) {
                return 0
            }
            val connection: Connection? = this.context.session.connections[address.id]
            if (connection != null) {
                var flags = 0
                if (connection.hasConnectionPoint(1)) {
                    flags = flags or 1
                }
                if (connection.hasConnectionPoint(2)) {
                    flags = flags or 2
                }
                return flags
            }
            val index = this.topology.endpoints.indexOfFirst { it.id == address.id }
            if (index == -1) {
                return 0
            }
            return this.topology.connections[index]
        } else if (address is OnlineAddress) {
            return 1
        }
        return 0
    }


    /**
     * Every call is logged with the message's toString, whatever its type or whether delivery
     * happens.
     */
    fun sendTo(address: Address, message: Any, reliable: Boolean) {
        com.badlogic.gdx.Gdx.app.log(
            this.logTag,
            ("Sending " + message + " to " + address) + " (reliable: " + reliable + ")"
        )
        if (address is NearbyAddress) {
            val connection: Connection? = this.context.session.connections[address.id]
            // With no connection for the id the message is dropped without any error.
            connection?.send(message, reliable)
        } else if (address is OnlineAddress) {
            // Only the participant id is read here; nothing is sent
            address.participantId
        }
    }

    interface StateListener

    /**
     * Draws the phone region scaled to the target bounds, then at most one status overlay path: a
     * marker for self, a warning when unreachable, or wifi and bluetooth badges.
     */
    class AddressIcon(
        private val manager: NetworkManager,
        private val address: NearbyAddress,
        private val skin: Skin
    ) : BaseDrawable() {
        /**
         * Regions are resolved once at construction; libGDX Skin throws if any name is missing
         * from the skin.
         */
        private val phoneRegion: TextureRegion = skin.getRegion("icon-phone")
        private val hereRegion: TextureRegion = skin.getRegion("here")
        private val wifiRegion: TextureRegion = skin.getRegion("wifi")
        private val bluetoothRegion: TextureRegion = skin.getRegion("bluetooth")
        private val warningRegion: TextureRegion = skin.getRegion("warning")

        override fun draw(batch: Batch, x: Float, y: Float, width: Float, height: Float) {
            // Overlays scale relative to the phone region's drawn size. For example, a 32-pixel
            // phone drawn at 64 gives scale 2, so a 16-pixel wifi region is drawn at 16 × 4 × 0.75
            // = 48.
            val scale = width / this.phoneRegion.getRegionWidth()
            batch.draw(this.phoneRegion, x, y, width, height)
            // The local peer gets only the here marker, and the early return skips the
            // reachability and signal checks.
            if (this.address == this.manager.localAddress) {
                val width2 = hereRegion.getRegionWidth() * (scale * 2.0f) * 0.75f
                val height2 = hereRegion.getRegionHeight() * (scale * 2.0f) * 0.75f
                batch.draw(this.hereRegion, x + (width * 0.25f), y - (height * 0.05f), width2, height2)
                return
            }
            // The warning uses twice the badge factor (scale × 4) and is drawn from the icon's
            // centre; returning here hides signal badges for unreachable peers.
            if (!this.manager.isReachable(this.address)) {
                val width2 = warningRegion.getRegionWidth() * (scale * 4.0f) * 0.75f
                val height2 = warningRegion.getRegionHeight() * (scale * 4.0f) * 0.75f
                batch.draw(this.warningRegion, x + (width * 0.5f), y + (height * 0.5f), width2, height2)
                return
            }
            // Wifi sits toward the right and bluetooth toward the left, so with flags 3 both
            // badges appear side by side.
            val flags = this.manager.getSignalFlags(this.address)
            if ((flags and 1) != 0) {
                val width2 = wifiRegion.getRegionWidth() * (scale * 2.0f) * 0.75f
                val height2 = wifiRegion.getRegionHeight() * (scale * 2.0f) * 0.75f
                batch.draw(this.wifiRegion, x + (width * 0.5f), y - (height * 0.05f), width2, height2)
            }
            if ((flags and 2) != 0) {
                val width2 = bluetoothRegion.getRegionWidth() * (scale * 2.0f) * 0.75f
                val height2 = bluetoothRegion.getRegionHeight() * (scale * 2.0f) * 0.75f
                batch.draw(this.bluetoothRegion, x - (width * 0.1f), y - (height * 0.05f), width2, height2)
            }
        }

        /**
         * The minimum size is the phone region's pixel size, while createAddressTable sizes the
         * cell to 64 regardless.
         */
        override fun getMinWidth(): Float {
            return this.phoneRegion.getRegionWidth().toFloat()
        }

        override fun getMinHeight(): Float {
            return this.phoneRegion.getRegionHeight().toFloat()
        }
    }
}
