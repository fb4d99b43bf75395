/*
 * A popup lobby panel that shows a status line, a player list, the OfflineWarningPanel and two
 * buttons: one discards the network session and one just closes the panel. Each act call picks a
 * localized status message from the playServices state. The layout is rebuilt only when
 * modePanel.warningShown changes, and lastMode remembers the last value so the same widget
 * instances can be rearranged. Discarding either happens at once or goes through a confirmation
 * FramedPanel. Only its yes button resets the network state and closes both popups.
 */
package org.welvidex.fpack.network

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import org.welvidex.backgammon.widgets.Popup
import org.welvidex.fpack.FPackGame2
import org.welvidex.fpack.widget.FramedPanel
import org.welvidex.fpack.widget.GradientLabel
import org.welvidex.fpack.widget.WidgetFactory
import org.welvidex.util.BoundsProvider
import org.welvidex.dpifont.SnappingLabel

class LobbyPanel(context: FPackGame2) : Popup(context.skin.getDrawable("black")) {

    @JvmField
    val game: FPackGame2

    private val titleLabel: GradientLabel
    private val statusLabel: SnappingLabel
    private val playerList: PlayerListGroup
    private val modePanel: OfflineWarningPanel
    private val buttonTable: Table

    /**
     * -1 is neither 0 nor 1, so the first act call always builds the layout.
     */
    private var lastMode = -1

    init {
        game = context
        titleLabel = GradientLabel(game.bundle["online.lobby.title"], game.skin, "title")
        statusLabel = SnappingLabel("", game.skin)
        playerList = PlayerListGroup(game)
        modePanel = OfflineWarningPanel(game)
        buttonTable = Table()
        setModeTwo()

        statusLabel.setAlignment(Align.center)

        val bDiscard = WidgetFactory.createTitledIconButton(game.file, game.bundle, "icon-cancel", "online.discard.yes")
        bDiscard.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, pX: Float, pY: Float) {
                game.transition.playClick()

                // Special case: a host without other players discards the session without confirmation
                if (game.playServices.state is NetworkHost) {
                    // Sessions are counted by distinct id, and HashSet.add returns false for
                    // repeats. For example, ids [a, a, b] give two players and ask for
                    // confirmation, while [a, a] gives one player and discards at once. All null
                    // ids count as a single player.
                    val players = game.playServices.sessions
                    val uniquePlayers = HashSet<Any?>()
                    val distinctPlayers = ArrayList<LobbyPlayer>().also { p ->
                        players.forEach { b -> if (uniquePlayers.add(b.id)) p.add(b) }
                    }
                    if (distinctPlayers.size <= 1) {
                        game.playServices.resetState()
                        fadeOutAndRemove()
                        return
                    }
                }

                // The confirmation text differs for a host and a joiner, but both paths lead to
                // the same two buttons.
                val popup = FramedPanel(game.skin, game.bundle["online.discard.title"],
                    game.skin.getDrawable("dark-gray"),
                    game.skin2 as BoundsProvider)
                var msg = if (game.playServices.state is NetworkHost)
                    "online.discard.host.message" else "online.discard.join.message"
                val textLabel = SnappingLabel(game.bundle[msg], game.skin)
                textLabel.setAlignment(Align.center)

                popup.content.add(textLabel).colspan(2).pad(2f).row()

                // Confirming closes the dialog first, then resets the session, then removes this
                // lobby.
                var tableOther = WidgetFactory.createTitledIconButton(game.file, game.bundle, "icon-cancel", "online.discard.yes")
                tableOther.addListener(object : ClickListener() {
                    override fun clicked(event: InputEvent, pX: Float, pY: Float) {
                        game.transition.playClick()
                        popup.fadeOutAndRemove()
                        game.playServices.resetState()
                        fadeOutAndRemove()
                    }
                })

                popup.content.add(tableOther).center().expand()

                // Declining closes only the confirmation dialog and leaves the lobby and the
                // session as they are.
                tableOther = WidgetFactory.createTitledIconButton(game.file, game.bundle, "icon-play", "online.discard.no")
                tableOther.addListener(object : ClickListener() {
                    override fun clicked(event: InputEvent, pX: Float, pY: Float) {
                        game.transition.playClick()
                        popup.fadeOutAndRemove()
                    }
                })
                popup.content.add(tableOther).center().expand()
                popup.showOnStage(stage)
            }
        })

        val bConfirm = WidgetFactory.createTitledIconButton(game.file, game.bundle, "icon-ok", "online.discard.no")
        bConfirm.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, pX: Float, pY: Float) {
                game.transition.playClick()
                fadeOutAndRemove()
            }
        })

        buttonTable.add(bDiscard).expand()
        buttonTable.add(bConfirm).expand()
    }

    override fun act(delta: Float) {
        super.act(delta)

        // The order of these cases matters. A host with no session whose address differs from
        // localAddress, including an empty session list, must match the alone message before
        // isJoined or isHosting is tested.
        val msg: String = when {
            game.playServices.isHosting &&
                    game.playServices.sessions.firstOrNull { it.address != game.playServices.localAddress } == null ->
                "online.lobby.host.nearby.alone.info"
            game.playServices.isJoined -> "online.lobby.host.online.info"
            game.playServices.isHosting -> "online.lobby.host.nearby.info"
            game.playServices.primaryAddress is NearbyAddress -> "online.lobby.join.nearby.info"
            else -> "online.lobby.join.online.info"
        }

        statusLabel.setText(game.bundle[msg])

        // When the warning is shown the layout uses mode 1, with status and list, and otherwise
        // mode 0.
        val mode = if (modePanel.warningShown) 1 else 0

        if (lastMode != mode) {
            lastMode = mode

            // The table has three columns, with border pieces on the left and right and content in
            // the middle. Full-width rows use colspan(3).
            val table = Table()
            table.setFillParent(true)
            table.add(game.skin2.topBorder()).colspan(3).row()
            table.add(titleLabel).colspan(3).expandX().center().row()

            if (mode == 0) {
                // Only the mode panel, no status or player list
                table.add(game.skin2.leftBorder())
                table.add(modePanel).expand(1, 1).center()
                table.add(game.skin2.rightBorder()).row()
            } else if (mode == 1) {
                table.add(statusLabel).colspan(3).expand(1, 1).center().row()

                table.add(game.skin2.leftBorder())
                // The vertical expand weight of 10 against 1 for the status and mode rows gives
                // the list about 10/12 of the spare height.
                table.add(playerList).expand(1, 10).minHeight(256f)
                table.add(game.skin2.rightBorder()).row()

                table.add(game.skin2.leftBorder())
                table.add(modePanel).expand(1, 1).center()
                table.add(game.skin2.rightBorder()).row()
            }

            table.add(game.skin2.leftBorder())
            // The button row takes the title label's preferred height.
            table.add(buttonTable).expandX().prefHeight(titleLabel.prefHeight).fill()
            table.add(game.skin2.rightBorder()).row()
            table.add(game.skin2.bottomBorder()).colspan(3).row()

            // The old layout table is dropped before the new one is added, so only one layout is
            // attached at a time.
            clearChildren()
            addActor(table)
        }
    }
}
