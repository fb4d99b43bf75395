/*
 * Lobby strip that shows a profile icon for each nearby session whose resolved profile is active,
 * beside a header with the slot count and a waiting hint. act keeps it current every frame:
 * warning badges follow the readiness of the two session states, icons are dropped when their
 * session disappears and added when a new one appears, and the optional PlayerSelect hears of each
 * removal, addition and click. A click on the view that no listener has handled opens a LobbyPanel
 * on the same stage.
 */
package org.welvidex.fpack.network

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Scaling
import org.welvidex.dpifont.SnappingLabel
import org.welvidex.fpack.FPackGame2
import org.welvidex.fpack.widget.PlayerSelect
import org.welvidex.fpack.widget.ProfileIcon
import org.welvidex.fpack.widget.WidgetFactory

class LobbyPanel2(
    private val context: FPackGame2,
    private val selector: PlayerSelect<*>?,
    private val slotCount: Int
) : Stack() {

    private val header: Table
    internal val playerList: Table
    private val waitingLabel: SnappingLabel
    private val badges: VerticalGroup

    private val scrollPane: ScrollPane

    init {

        header = Table(context.skin)
        badges = VerticalGroup()
        waitingLabel = SnappingLabel(
            "Waiting for players to connect\nTouch here for more options",
            context.skin
        )
            .also {
                it.setAlignment(Align.center)
            }

        // The header shows slotCount next to a phone icon, pushed right, while the waiting label
        // fills the rest.
        header.add(WidgetFactory.createIconWithText(context.file, "icon-phone", slotCount.toString())).expand().right()
        header.add(waitingLabel).expand().fill()

        playerList = Table(context.skin)

        val view = Table()
        view.background = context.skin.getDrawable("gray")
        view.add(playerList)
        view.add(header).expand().fill()
        view.add().expand().fill()

        // Horizontal scrolling stays enabled and vertical is disabled, so a long row of icons
        // scrolls sideways.
        scrollPane = ScrollPane(view, context.skin)
            .apply { setScrollingDisabled(false, true) }

        addActor(scrollPane)
        addActor(badges)
        // Activity state : wifi and ble
        badges.align(Align.right)
        // Badges sit above the scroll pane in the stack; disabling touch lets presses reach the
        // view beneath.
        badges.touchable = Touchable.disabled

        view.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                // Skips events already marked handled, so a click consumed elsewhere does not also
                // open the options panel.
                if (!event.isHandled) {
                    context.transition.playClick()
                    LobbyPanel(context).showOnStage(stage)
                }
            }
        })
    }

    override fun act(delta: Float) {
        super.act(delta)

        context.session.primaryState?.apply {
            // The badge is looked up by name each frame, removed once the state is ready and
            // created only if missing, so at most one wifi badge exists; the ble badge below
            // follows the same rule.
            var stateActor = badges.findActor<Actor>("wifi.state")
            if (this.isReady) {
                stateActor?.remove()
            } else if (stateActor == null) {
                stateActor = Image(
                    WidgetFactory.createWarningDrawable(context, "wifi", 32),
                    Scaling.fit
                )
                stateActor.name = "wifi.state"
                badges.addActor(stateActor)
            }
        }

        context.session.secondaryState?.apply {
            var stateActor = badges.findActor<Actor>("ble.state")
            if (this.isReady) {
                stateActor?.remove()
            } else if (stateActor == null) {
                stateActor = Image(
                    WidgetFactory.createWarningDrawable(context, "bluetooth", 32),
                    Scaling.fit
                )
                stateActor.name = "ble.state"
                badges.addActor(stateActor)
            }
        }

        // Check for changes in active sessions
        val nearbyPlayers = context.playServices.sessions
        // First : check for obsolete cells in playerList
        var i = 0
        // The index advances only when the icon is kept; after removeActor the next child shifts
        // into slot i, so it is checked without being skipped.
        while (i < playerList.children.size) {
            val cell = playerList.children[i] as ProfileIcon
            if (nearbyPlayers.any { it.id == cell.player.id }) {
                i++
                continue
            }

            // Remove cell
            selector?.onRemoved(cell)
            playerList.removeActor(cell)
        }

        // Now check for new entities
        val localName = context.playServices.localAddress ?: return

        // Reached only when a local address is known; otherwise act returns early and the waiting
        // label keeps the alpha it had on the previous frame.
        nearbyPlayers.forEach { np ->
            // Slot already defined ?
            if (playerList.children.none { (it as ProfileIcon).player.id == np.id }) {
                // Resolve the participant type from the player list
                val profile = np.resolvePlayer(
                    localName, context.gameState.players, context.skin
                )
                // A profile that is not active gets no icon, so its session is resolved again on
                // the next frame.
                if (profile.isActive) {

                    val pi = ProfileIcon(context.file, context.bundle, 64f, profile)
                    pi.addListener(object : ClickListener() {
                        override fun clicked(event: InputEvent, x: Float, y: Float) {
                            context.transition.playClick()
                            selector?.onChanged(pi)
                        }
                    })
                    playerList.add(pi)
                    // The selector learns of the new icon and then gets the same onChanged call
                    // that a click on it makes.
                    selector?.onAdded(pi)
                    selector?.onChanged(pi)
                }
            }
        }

        // Refresh states
        waitingLabel.color.a = if (playerList.children.size == 0) 1f else 0f
    }

}
