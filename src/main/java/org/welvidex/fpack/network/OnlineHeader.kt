/*
 * Each frame, act polls the play-services state, fades the header in or out, and keeps a padding
 * entry in skin2 sized to its visible height. While fully visible it also fits its pads to the
 * stage's safe area, picks the status text, toggles the warning icons and announces peers that
 * joined or left. guard follows the lobby popup through onShow and onHide, and the header hides
 * while it is active. dispose removes the padding entry that init adds.
 */
package org.welvidex.fpack.network

import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Disposable
import com.badlogic.gdx.utils.Scaling
import org.welvidex.backgammon.widgets.PopupListener
import org.welvidex.backgammon.widgets.ReferenceCounter
import org.welvidex.dpifont.SnappingLabel
import org.welvidex.fpack.FPackGame2
import org.welvidex.fpack.screen.GameScreen
import org.welvidex.fpack.widget.WidgetFactory
import java.util.ArrayList
import kotlin.math.max

/**
 * Top bar shown on the main screens while an online or nearby session is active. It shows the
 * connection state (offline, watching, hosting, searching, guest), the number of players and
 * wifi/bluetooth/reconnecting warnings, and opens the lobby panel on tap.
 *
 * While shown it reserves top padding in proportion to its alpha, so the reserved space grows
 * and shrinks together with the fade animation.
 */
class OnlineHeader(context: FPackGame2) : Table(), Disposable, PopupListener {

    private val context: FPackGame2
    private var statusLabel: SnappingLabel
    private var countLabel: SnappingLabel
    private val statusIcons = HorizontalGroup()

    private var visible: Boolean
    /**
     * Peer list from the previous check; act compares against it to detect joins and leaves and to
     * refresh the count.
     */
    private var lastPeers: Array<LobbyPlayer> = arrayOf()
    /**
     * Key of this header's padding entry in skin2; the hash code keeps entries of separate headers
     * apart in the usual case.
     */
    private val headerTag = "OnlineScreenHeader_" + hashCode()
    private val guard = ReferenceCounter()

    init {
        this.context = context

        name = "Header"
        touchable = Touchable.enabled
        background = context.skin.getDrawable("gray")

        val worldIcon = WorldSparkWidget(context.skin.getDrawable("player-online"), context.skin.getDrawable("alpha-star"))
        worldIcon.isTransform = true
        worldIcon.setOrigin(Align.bottom)
        worldIcon.setScale(0.5f)

        statusLabel = SnappingLabel("", context.skin)
        countLabel = SnappingLabel("0", context.skin)
        val phoneIcon = Image(context.skin.getDrawable("icon-phone"), Scaling.fit)

        // The icon is drawn at half scale through its transform, but its layout size stays
        // unscaled, so the cell height uses the scaled value.
        add(worldIcon).height(worldIcon.height * worldIcon.scaleY)
        add(statusLabel).padLeft(4f)
        add().expand()
        add(countLabel).padRight(4f)
        add(phoneIcon).size(28f).padRight(8f)
        add(statusIcons)

        // Registered here and removed only in dispose, so every header must be disposed.
        context.skin2.addPadding(headerTag)

        if (context.playServices != null) {
            lastPeers = context.playServices!!.sessions!!
            // Players sharing an address count once.
            countLabel.setText(lastPeers.distinctBy { it.address }.size)
            addListener(object : ClickListener() {
                override fun clicked(event: InputEvent, x: Float, y: Float) {
                    context.transition.playClick()
                    LobbyPanel(context).addPopupListener(guard).showOnStage(stage)
                }
            })
        }

        // Same rule as in act, applied up front so a header that starts hidden shows no fade-out
        // on its first frame.
        visible = !(context.playServices == null ||
                context.playServices!!.state is OfflineSession ||
                context.playServices!!.state is NearbySearchHandler ||
                guard.isActive)

        if (!visible) {
            color.a = 0f
            isVisible = false
        }
    }

    override fun dispose() {
        context.skin2.removePadding(headerTag)
    }

    override fun onShow() { guard.onShow() }

    override fun onHide() { guard.onHide() }

    override fun act(delta: Float) {
        val wasVisible = visible
        val ps = context.playServices
        visible = ps != null &&
                ps.state !is OfflineSession &&
                ps.state !is NearbySearchHandler &&
                !guard.isActive

        // Actions start only when visibility changes, so a fade is not restarted every frame, and
        // clearActions cancels a fade still running the other way.
        if (visible != wasVisible) {
            clearActions()
            if (visible) {
                // isVisible must be true before the fade-in because act below skips running
                // actions while the actor is hidden.
                isVisible = true
                addAction(Actions.fadeIn(0.5f, Interpolation.fastSlow))
            } else {
                addAction(Actions.sequence(
                    Actions.fadeOut(0.5f, Interpolation.fastSlow),
                    Actions.run {
                        // Padding reaches zero only after the fade ends; until then it shrinks
                        // with alpha below.
                        context.skin2.setTop(headerTag, 0f)
                        isVisible = false
                    }
                ))
            }
        }
        if (isVisible) super.act(delta)

        // The negated comparison also returns when alpha is NaN.
        if (!(color.a > 0f)) return

        // Example: a 20-high label gives max(32, 20) + 4 = 36, and at alpha 0.5 the reserved
        // padding is 18; invalidateHierarchy makes layouts pick the new value up.
        val headerHeight = max(32f, countLabel.prefHeight) + 4f
        val targetPadding = headerHeight * color.a
        if (targetPadding != context.skin2.getTop(headerTag)) {
            context.skin2.setTop(headerTag, targetPadding)
            invalidateHierarchy()
        }

        // While fading out, only the padding keeps updating.
        if (!visible) return

        val screen = context.viewport.screen
        val safeArea = context.skin2.computeStageBounds(stage)
        // Each pad is set only when it differs, so layout is not invalidated every frame; left and
        // right match the safe-area insets, and top is the top inset less the header height.
        if (padLeft != safeArea.x) padLeft(safeArea.x)
        if (padRight != stage.viewport.worldWidth - safeArea.width - safeArea.x) {
            padRight(stage.viewport.worldWidth - safeArea.width - safeArea.x)
        }
        if (padTop != stage.viewport.worldHeight - safeArea.height - safeArea.y - headerHeight) {
            padTop(stage.viewport.worldHeight - safeArea.height - safeArea.y - headerHeight)
        }
        if (padBottom != 4f) padBottom(4f)

        // The first matching branch wins, so watching a game with no open seats takes precedence
        // over hosting; if nothing matches, the label keeps its previous text.
        if (ps!!.state is OfflineSession) {
            statusLabel.setText(context.bundle.get("online.header.offline"))
        } else if (screen is GameScreen<*> &&
            screen.getGame() != null &&
            screen.getGame()!!.getModel().getConfig().countOpenSeats() == 0
        ) {
            statusLabel.setText(context.bundle.get("online.header.watching"))
        } else if (ps.isJoined) {
            statusLabel.setText(context.bundle.get("online.header.hosting.online"))
        } else if (ps.isHosting) {
            statusLabel.setText(context.bundle.get("online.header.hosting.nearby"))
        } else if (ps.state is NearbySearchHandler) {
            statusLabel.setText(context.bundle.get("online.header.searching.nearby"))
        } else if (ps.secondaryAddress is NearbyAddress) {
            statusLabel.setText(context.bundle.get("online.header.guest.nearby"))
        } else if (ps.secondaryAddress is OnlineAddress) {
            statusLabel.setText(context.bundle.get("online.header.guest.online"))
        }

        // The warning icon is added once while the radio is not ready and removed when it becomes
        // ready; a null state leaves the icons as they are.
        val wifiFlags = context.session.primaryState
        if (wifiFlags != null) {
            val existing = statusIcons.findActor<Actor?>("wifi.state")
            when {
                wifiFlags.isReady -> existing?.remove()
                existing == null -> {
                    val img = Image(WidgetFactory.createWarningDrawable(context, "wifi", 24), Scaling.fit)
                    img.name = "wifi.state"
                    statusIcons.addActor(img)
                }
            }
        }

        val bleFlags = context.session.secondaryState
        if (bleFlags != null) {
            val existing = statusIcons.findActor<Actor?>("ble.state")
            when {
                bleFlags.isReady -> existing?.remove()
                existing == null -> {
                    val img = Image(WidgetFactory.createWarningDrawable(context, "bluetooth", 24), Scaling.fit)
                    img.name = "ble.state"
                    statusIcons.addActor(img)
                }
            }
        }

        val peers = ps.sessions!!
        val reconnecting = statusIcons.findActor<Actor?>("reconnecting")
        val contenders = ArrayList<Address>(peers.size)
        for (d in peers) contenders.add(d.address)
        // Holds the first peer address that is not reachable; the reconnecting icon is shown while
        // any such address exists.
        val isReachable = contenders.firstOrNull { !ps.isReachable(it) }
        if (isReachable == null) {
            reconnecting?.remove()
        } else if (reconnecting == null) {
            val img = Image(context.skin.getDrawable("warning"), Scaling.fit)
            img.name = "reconnecting"
            statusIcons.addActor(img)
        }

        // contentEquals compares element by element with equals, so an unchanged list skips the
        // announcements.
        if (!lastPeers.contentEquals(peers)) {
            val self = ps.primaryAddress
            val peerList = peers.distinctBy { it.address }
            // Announcements run only if the header was already visible and the own address is
            // known, so the first list seen after appearing becomes the baseline silently.
            if (wasVisible && self != null) {
                for (prev in lastPeers.distinctBy { it.address }) {
                    if (prev !in peers && prev.address != self) {
                        OnlineNotifier.announceLeave(context, prev.address, lastPeers)
                    }
                }
                for (cur in peerList) {
                    if (cur !in lastPeers && cur.address != self) {
                        OnlineNotifier.announceJoin(context, cur.address, lastPeers)
                    }
                }
            }
            // Kept even when nothing was announced, so later changes are measured from this frame.
            lastPeers = peers
            countLabel.setText(peerList.size)
        }
    }
}
