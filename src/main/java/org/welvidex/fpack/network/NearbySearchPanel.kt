/*
 * Popup that runs a nearby-device search. On creation it leaves the current network state and
 * installs a NearbySearchHandler bound to itself as the play services' state. Cancel resets that
 * state and fades the popup out. Each frame, act rebuilds the bordered layout only when
 * hostWidget's warning flag changes. The layout stacks the status line, an optional no-BLE
 * warning, the game list while the warning is shown, the host widget and the cancel button.
 */
package org.welvidex.fpack.network

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.GdxRuntimeException
import org.welvidex.backgammon.widgets.Popup
import org.welvidex.dpifont.SnappingLabel
import org.welvidex.fpack.FPackGame2
import org.welvidex.fpack.widget.WidgetFactory

class NearbySearchPanel(val context: FPackGame2, private val iconSize: Int) : Popup(context.skin.getDrawable("black")), NetworkManager.StateListener {

	private val statusLabel: SnappingLabel = SnappingLabel(context.bundle["online.nearby.searching.host"], context.skin)
	private val cancelButton: Table = WidgetFactory.createTitledIconButton(context.file, context.bundle, "icon-cancel", "cancel")
	private val hostWidget = OfflineWarningPanel(context)

	private val gameList = Table()
	private val gameScroll = ScrollPane(gameList, context.skin)
	/**
	 * Starts at -1 so the first act call always builds the layout, because searching is only ever
	 * 0 or 1.
	 */
	private var lastSearching = -1

	init {
		setModeTwo()
		statusLabel.setAlignment(Align.center)
		gameList.add(WidgetFactory.createSpinner(context.file, iconSize)).expand().actor.name = "wait"
		gameScroll.setScrollingDisabled(true, false)
		// Close on tap
		cancelButton.addListener(object : ClickListener() {
			override fun clicked(event: InputEvent, x: Float, y: Float) {
				context.playServices.resetState()
				context.transition.playClick()
				fadeOutAndRemove()
			}
		})
		// Capture nearby connection callbacks
		val services = context.playServices
		// Only one handler may be installed at a time: opening a second panel while one is active
		// throws instead of replacing the first panel's handler.
		if (services.state is NearbySearchHandler) throw GdxRuntimeException("Nearby search is not reentrant (single callback design)")
		val state: NetworkState = services.state
		state.leave()
		services.state = NearbySearchHandler(context, this)
	}

	override fun act(delta: Float) {
		super.act(delta)
		val searching = if (hostWidget.warningShown) 1 else 0
		if (lastSearching != searching) {
			lastSearching = searching
			val table = Table()
			table.setFillParent(true)
			table.add(context.skin2.topBorder()).colspan(3).row()
			table.add(context.skin2.leftBorder())
			table.add(statusLabel).expand(1, 1).fill()
			table.add(context.skin2.rightBorder()).row()
			// Show BLE disabled warning
			val connection = context.session.secondaryState
			// This row is decided only when the layout is rebuilt, so a later change in the
			// connection is not shown until the flag flips.
			if (connection != null && !connection.isConnected) {
				val warningLabel = SnappingLabel(context.bundle["online.lobby.join.android.no.ble"], context.skin)
				warningLabel.setAlignment(Align.center)
				table.add(context.skin2.leftBorder())
				table.add(warningLabel).expand().fill()
				table.add(context.skin2.rightBorder()).row()
			}
			if (searching == 1) {
				table.add(context.skin2.leftBorder())
				table.add(gameScroll).expand(1, 8).fill()
				table.add(context.skin2.rightBorder()).row()
			}
			table.add(context.skin2.leftBorder())
			table.add(hostWidget).expand().fill()
			table.add(context.skin2.rightBorder()).row()
			table.add(context.skin2.leftBorder())
			table.add(cancelButton).expand(1, 2).center()
			table.add(context.skin2.rightBorder()).row()
			table.add(context.skin2.bottomBorder()).colspan(3).row()
			clearChildren()
			addActor(table)
		}
	}

}
