/*
 * Displays one network device as a table row: the device's own widget on the left, and on the
 * right a host label above a horizontally scrolling row of player icons. The host label appears
 * only for the primary address. A status line spans both columns below. Each frame, act refreshes
 * the status text from play services and brings the icons in line with the session list. It first
 * removes icons whose player no longer has a session at this address, then adds icons for sessions
 * that have none.
 */
package org.welvidex.fpack.network

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import org.welvidex.dpifont.SnappingLabel
import org.welvidex.fpack.FPackGame2
import org.welvidex.fpack.widget.ProfileIcon
import org.welvidex.fpack.widget.WidgetFactory.SelectableGroup

class DevicePane(private val context: FPackGame2, val address: Address) : Table(context.skin) {
    private val playerIcons = HorizontalGroup()
    private val statusLabel = SnappingLabel("", context.skin)

    init {
        val scrollPane = ScrollPane(playerIcons, context.skin)
        // Horizontal scrolling stays on and vertical scrolling is turned off, so a long list of
        // players scrolls sideways in a single row.
        scrollPane.setScrollingDisabled(false, true)
        val deviceImage = context.playServices.createAddressTable(address)
        // Packing gives the device widget its preferred size before it is wrapped in the
        // selectable group.
        deviceImage.pack()
        val selectableDevice = SelectableGroup(context.file, deviceImage)
        selectableDevice.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                context.transition.playClick()
                if (context.playServices.isHosting) {
                    // The comparison result is not used
                    address == context.playServices.localAddress
                }
            }
        })

        val localPlayerIcons = Table(context.skin)
        localPlayerIcons.add(scrollPane).expand().fill().row()

        statusLabel.setAlignment(Align.center)
        add<SelectableGroup>(selectableDevice).pad(8f).padBottom(0f)
        val playersState = VerticalGroup()
        playersState.align(Align.center)
        if (address == context.playServices.primaryAddress) {
            playersState.addActor(
                SnappingLabel(
                    context.bundle.get("online.lobby.host"),
                    context.skin
                )
            )
        }
        playersState.addActor(localPlayerIcons)
        add<VerticalGroup>(playersState).expandX().fill().pad(8f).padBottom(0f)
        // The status label starts a new row and spans both columns above it, the device widget and
        // the player column.
        row()
        add<SnappingLabel>(statusLabel).colspan(2).fill().padBottom(8f)
    }

    override fun act(delta: Float) {
        super.act(delta)
        // Update state
        if (address == context.playServices.localAddress) {
            statusLabel.setText(context.bundle.get("online.device.pane.local"))
        } else if (!context.playServices.isReachable(address)) {
            statusLabel.setText(
                context.bundle.get(
                    "online.device.pane.reconnecting",
                )
            )
        } else {
            // Flags 1, 2 and 3 pick the Wi-Fi, Bluetooth and combined texts; any other value
            // leaves the label with whatever text an earlier frame gave it.
            when (context.playServices.getSignalFlags(address)) {
                1 -> statusLabel.setText(
                    context.bundle.get(
                        "online.device.pane.connected.wifi",
                    )
                )

                2 -> statusLabel.setText(
                    context.bundle.get(
                        "online.device.pane.connected.bt",
                    )
                )

                3 -> statusLabel.setText(
                    context.bundle.get(
                        "online.device.pane.connected.both",
                    )
                )
            }
        }

        // Update players
        for (i in playerIcons.children.size - 1 downTo 0) {
            // The loop runs from the last child down, so removeActor can shift later children
            // without any being skipped; the cast holds because this class only ever adds
            // ProfileIcon children.
            val icon = playerIcons.children[i] as ProfileIcon
            var slot: LobbyPlayer? = null
            for (lobbyPlayer in context.playServices.sessions) {
                if (lobbyPlayer.address == address && lobbyPlayer.id == icon.player.id) {
                    slot = lobbyPlayer
                    break
                }
            }
            // An icon survives only if some session has both this pane's address and the icon
            // player's id.
            if (slot == null) playerIcons.removeActor(icon)
        }

        // Without a local address no new icons are created this frame, though stale ones were
        // already removed above.
        val localAddress = context.playServices.localAddress ?: return

        // Discover new players
        for (lobbyPlayer in context.playServices.sessions) {
            if (lobbyPlayer.address == address) {
                var existingIcon: ProfileIcon? = null
                for (icon in playerIcons.children) {
                    if (lobbyPlayer.id == (icon as ProfileIcon).player.id) {
                        existingIcon = icon
                        break
                    }
                }
                if (existingIcon == null) {
                    // resolvePlayer needs the local address and the known players; the icon is
                    // then drawn at size 64.
                    val player = lobbyPlayer.resolvePlayer(localAddress, context.gameState.players, context.skin)
                    playerIcons.addActor(ProfileIcon(context.file, context.bundle, 64f, player))
                }
            }
        }
    }
}
