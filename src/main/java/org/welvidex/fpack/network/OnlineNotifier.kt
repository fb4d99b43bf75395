package org.welvidex.fpack.network

import com.badlogic.gdx.scenes.scene2d.ui.Table
import org.welvidex.dpifont.SnappingLabel
import org.welvidex.fpack.FPackGame2
import org.welvidex.fpack.widget.ProfileIcon

/**
 * Create a new notification to tell the player if someone left the online session or joined.
 * It will generate a widget made of some profile icons and a label.
 * It display the avatar of people that join or left
 */
object OnlineNotifier {

    @JvmStatic
    fun announceLeave(context: FPackGame2, leaver: Address, lobbyPlayers: Array<LobbyPlayer>){
        val message = context.bundle["online.has.left"]
        buildNotification(context, leaver, lobbyPlayers, message)
    }

    @JvmStatic
    fun announceJoin(context: FPackGame2, newComer: Address, lobbyPlayers: Array<LobbyPlayer>){
        val message = context.bundle["online.has.join"]
        buildNotification(context, newComer, lobbyPlayers, message)
    }


    /**
     * Builds the row and hands it to the input notification stack; returns null and shows nothing
     * when there is no local player.
     */
    @JvmStatic
    private fun buildNotification(context: FPackGame2, leaver: Address, lobbyPlayers: Array<LobbyPlayer>, message: String): Table? {
        val localPlayer = context.playServices.localAddress

        val widget = Table(context.skin)
        widget.background = context.skin.getDrawable("dark-gray")
        widget.name = "Online Notification"

        widget.add(context.playServices.getDisplayName(leaver)).pad(8f).left()

        // One icon per lobby entry with that address, so there are none when no entry matches.
        lobbyPlayers
            .filter { i -> i.address == leaver }
            .forEach { p ->
                widget.add(
                    ProfileIcon(
                        context.file,
                        context.bundle,
                        64f,
                        p.resolvePlayer(localPlayer, context.gameState.players, context.skin)
                    )
                ).pad(8f).left()
            }

        widget.add(SnappingLabel(message, context.skin)).pad(8f).left()

        // Pack first: the stack places the row from its height, which is only known after packing.
        widget.pack()
        context.input.addNotification(widget)

        return widget
    }

}
