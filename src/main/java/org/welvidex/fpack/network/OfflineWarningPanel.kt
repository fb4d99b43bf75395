/*
 * Shows a vertical stack of clickable warning panels, each opening settings, and reconciles which
 * are attached on every frame in act from the session's primary and secondary state. Both panels
 * are built once in the constructor but only attached or detached during act. A shared info label
 * is inserted at the top whenever warningShown ends up true.
 */
package org.welvidex.fpack.network

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Scaling
import org.welvidex.dpifont.SnappingLabel
import org.welvidex.fpack.FPackGame2
import org.welvidex.fpack.widget.BorderedContainer
import org.welvidex.fpack.widget.WidgetFactory

class OfflineWarningPanel(private val context: FPackGame2) : VerticalGroup() {
    /**
     * Readable from outside but recomputed from false on every act, so it reflects only the latest
     * frame.
     */
    var warningShown: Boolean = false
        private set

    /**
     * Created once and inserted at index 0 in act, so it always sits above the panels.
     */
    private val unreachableLabel: SnappingLabel = SnappingLabel(context.bundle.get("online.lobby.unreachable.info"), context.skin)

    private val wifiPanel: BorderedContainer<Actor>
    private val bluetoothPanel: BorderedContainer<Actor>

    /**
     * fill() and a 16-unit spacing lay children full width with gaps; the panels are built here
     * but not attached.
     */
    init {
        var image: Image
        var label: SnappingLabel
        var table: Table
        fill()
        space(16f)
        table = Table()
        image = Image(
            WidgetFactory.createWarningDrawable(context, "wifi", 32),
            Scaling.fit
        )
        table.add(image)
        label = SnappingLabel(context.bundle.get("online.lobby.wifi.deactivated.info"), context.skin)
        label.setAlignment(1)
        table.add(label).padLeft(16f).expand().fill()
        // The white drawable is the container's bordered background around the icon and label
        // table.
        val wifiPanel = BorderedContainer<Actor>(context.skin.getDrawable("white"), table)
        this.wifiPanel = wifiPanel
        this.wifiPanel.fill()
        this.wifiPanel.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                this@OfflineWarningPanel.context.ui.openSettings()
                context
            }
        })
        table = Table()
        image = Image(
            WidgetFactory.createWarningDrawable(context, "bluetooth", 32),
            Scaling.fit
        )
        table.add(image)
        label = SnappingLabel(context.bundle.get("online.lobby.bluetooth.deactivated.info"), context.skin)
        label.setAlignment(1)
        table.add(label).padLeft(16f).expand().fill()
        val bluetoothPanel = BorderedContainer<Actor>(context.skin.getDrawable("white"), table)
        this.bluetoothPanel = bluetoothPanel
        this.bluetoothPanel.fill()
        // Naming the panel lets other code find it with findActor("ble.state").
        this.bluetoothPanel.setName("ble.state")
        this.bluetoothPanel.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                this@OfflineWarningPanel.context.ui.openSettings()
                context
            }
        })
    }

    /**
     * A null state leaves its panel exactly as it was; the parent checks stop a panel from being
     * added twice.
     */
    override fun act(delta: Float) {
        super.act(delta)
        this.warningShown = false
        val primaryState = this.context.session.primaryState
        if (primaryState != null) {
            // A ready primary state detaches the wifi panel and sets warningShown; a non-ready one
            // reattaches it at the end of the stack.
            if (primaryState.isReady) {
                this.warningShown = true
                this.wifiPanel.remove()
            } else if (this.wifiPanel.getParent() == null) {
                addActor(this.wifiPanel)
            }
        }
        val secondaryState = this.context.session.secondaryState
        if (secondaryState != null) {
            if (secondaryState.isReady) {
                this.bluetoothPanel.remove()
                this.warningShown = true
            } else if (this.bluetoothPanel.getParent() == null) {
                addActor(this.bluetoothPanel)
            }
        }
        // The label is only touched when its attachment disagrees with warningShown, avoiding a
        // remove and add each frame.
        if (this.warningShown && this.unreachableLabel.getParent() == null) {
            addActorAt(0, this.unreachableLabel)
        } else if (!this.warningShown && this.unreachableLabel.getParent() != null) {
            this.unreachableLabel.remove()
        }
    }
}
