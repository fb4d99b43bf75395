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
import org.welvidex.fpack.widgets.PlayerIcon
import org.welvidex.fpack.widget.SelectableGroup

class DevicePane(private val context: FPackGame2, private val address: Address) : Table(context.skin) {
    private val playerIcons = HorizontalGroup()
    private val statusLabel = SnappingLabel("", context.skin)

    init {
        val scrollPane = ScrollPane(playerIcons, context.skin)
        scrollPane.setScrollingDisabled(false, true)
        val deviceImage = context.playServices.createDeviceTable(address)
        deviceImage.pack()
        val selectableDevice = SelectableGroup(context.assets, deviceImage)
        selectableDevice.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                context.sound.play()
                if (context.playServices.isSelectionEnabled()) {
                    // The comparison result is not used
                    address == context.playServices.localAddress()
                }
            }
        })

        val localPlayerIcons = Table(context.skin)
        localPlayerIcons.add(scrollPane).expand().fill().row()

        statusLabel.setAlignment(Align.center)
        add<SelectableGroup>(selectableDevice).pad(8f).padBottom(0f)
        val playersState = VerticalGroup()
        playersState.align(Align.center)
        if (address == context.playServices.hostAddress()) {
            playersState.addActor(
                SnappingLabel(
                    context.bundle.get("online.lobby.host"),
                    context.skin
                )
            )
        }
        playersState.addActor(localPlayerIcons)
        add<VerticalGroup>(playersState).expandX().fill().pad(8f).padBottom(0f)
        row()
        add<SnappingLabel>(statusLabel).colspan(2).fill().padBottom(8f)
    }

    override fun act(delta: Float) {
        super.act(delta)
        // Update state
        if (address == context.playServices.localAddress()) {
            statusLabel.setText(context.bundle.get("online.device.pane.local"))
        } else if (!context.playServices.isConnected(address)) {
            statusLabel.setText(
                context.bundle.get(
                    "online.device.pane.reconnecting",
                )
            )
        } else {
            when (context.playServices.connectionType(address)) {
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
            val icon = playerIcons.children[i] as PlayerIcon
            var slot: LobbyPlayer? = null
            for (lobbyPlayer in context.playServices.lobbyPlayers()) {
                if (lobbyPlayer.address == address && lobbyPlayer.id == icon.player.id) {
                    slot = lobbyPlayer
                    break
                }
            }
            if (slot == null) playerIcons.removeActor(icon)
        }

        val localAddress = context.playServices.localAddress() ?: return

        // Discover new players
        for (lobbyPlayer in context.playServices.lobbyPlayers()) {
            if (lobbyPlayer.address == address) {
                var existingIcon: PlayerIcon? = null
                for (icon in playerIcons.children) {
                    if (lobbyPlayer.id == (icon as PlayerIcon).player.id) {
                        existingIcon = icon
                        break
                    }
                }
                if (existingIcon == null) {
                    val player = lobbyPlayer.resolvePlayer(localAddress, context.library.players, context.skin)
                    playerIcons.addActor(PlayerIcon(context.assets, context.library.localization, 64f, player))
                }
            }
        }
    }
}
