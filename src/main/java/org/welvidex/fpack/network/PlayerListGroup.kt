/*
 * Vertical list that keeps one DevicePane per session address in the play services, reconciled on
 * every act call. Panes whose address matches no session are removed and missing ones are added.
 * The primary and secondary session panes are moved to the front.
 */
package org.welvidex.fpack.network

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup
import org.welvidex.fpack.FPackGame2

class PlayerListGroup(private val context: FPackGame2) : VerticalGroup() {

	init {
		space(8f)
		this.columnCenter()
		grow()
	}

	override fun act(delta: Float) {
		super.act(delta)
		// Garbage collect
		var i = 0
		while (i < children.size) {
			val c = children[i]
			if (c is DevicePane) {
				val sess = c
				// If session not alive
				var w1: LobbyPlayer? = null
				for (w2 in context.playServices.sessions) if (w2.address == sess.address) {
					w1 = w2
					break
				}
				if (w1 == null) {
					removeActor(c)
					// Skips the increment, since removal shifts the next child into index i.
					continue
				}
			}
			i++
		}
		val primaryAddress = context.playServices.primaryAddress
		val secondaryAddress = context.playServices.secondaryAddress
		// Add a pane for each session
		val sessions = context.playServices.sessions
		var primaryActor: Actor? = null
		var secondaryActor: Actor? = null
		for (w1 in sessions) {
			var actor: Actor? = null
			for (child in children) {
				if (child is DevicePane) {
					val sess = child
					if (sess.address == w1.address) {
						actor = sess
						break
					}
				}
			}
			if (actor == null) {
				actor = DevicePane(context, w1.address)
				addActor(actor)
			}
			if (w1.address == primaryAddress) primaryActor = actor
			if (w1.address == secondaryAddress) secondaryActor = actor
		}
		// Put primary and secondary first
		if (primaryActor != null) primaryActor.toBack()
		// Secondary goes back last, so it ends up first, followed by primary.
		if (secondaryActor != null) secondaryActor.toBack()
	}

}
