/*
 * Stacks short-lived notification actors downward from the top edge of a group that takes no
 * input. Each added actor is placed below the existing ones, fades in, stays five seconds, then
 * fades out and removes itself. Each layout recomputes every child's slot, widens all children to
 * the widest one and centres them. Children either jump to their slots or glide there, depending
 * on how far the group's height moved since the previous layout.
 */
package org.welvidex.fpack.network

import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.scenes.scene2d.Action
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions.alpha
import com.badlogic.gdx.scenes.scene2d.actions.Actions.delay
import com.badlogic.gdx.scenes.scene2d.actions.Actions.moveTo
import com.badlogic.gdx.scenes.scene2d.actions.Actions.removeActor
import com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup
import kotlin.math.absoluteValue

class NotificationStack : WidgetGroup() {

    private val spacing = 8f
    /**
     * Height recorded at the end of each layout and compared with the next height to choose
     * between jumping and gliding.
     */
    private var lastHeight = -1f

    init {
        // With touch disabled, neither the group nor its notifications receive input.
        touchable = Touchable.disabled
        isTransform = false
    }

    fun addNotification(notification: Actor) {

        // Locate bottom border for the new notification, below the existing ones
        var bottom = height
        for (c in children) {
            bottom -= spacing + c.height
        }
        // Example: with height 400 and one 50-high child, bottom is 342, so a 40-high notification
        // lands at y 298.
        notification.y = bottom - spacing / 2 - notification.height

        addActor(notification)
        // Starting at alpha 0 lets the sequence fade it in over 0.2 s; removeActor at the end
        // takes it out of the group.
        notification.color.a = 0f


        notification.addAction(
            sequence(
                alpha(1f, .2f, null),
                delay(5f),
                alpha(0f, .2f, null),
                removeActor()
            )
        )

    }

    override fun layout() {
        super.layout()

        // True when the height moved by less than 30 since the last layout; then children glide to
        // changed slots, otherwise they jump.
        val hasHeightChanged = (lastHeight - height).absoluteValue < 30

        // The early return also ensures maxByOrNull below finds a child.
        if (children.size == 0) {
            lastHeight = height
            return
        }

        var nextY = height
        val maxWidth = children.maxByOrNull { it.width }!!.width

        // Each child gets half the spacing above and below it; example: height 400, spacing 8 and
        // heights 50 and 60 give y 346 and 278.
        for (c in children) {
            nextY -= spacing / 2
            val y = nextY - c.height

            c.x = (width - maxWidth) * .5f
            c.width = maxWidth

            if (!hasHeightChanged) {
                c.y = y
            } else if (c.y != y) {

                // Cancels any move still running so an older target does not fight the new one.
                c.actions.removeAll(ActionTypeFilter)
                c.addAction(
                    moveTo(
                        c.x, y, .5f,
                        Interpolation.fastSlow
                    )
                )
            }

            nextY = y - spacing / 2
        }

        lastHeight = height

    }

    private object ActionTypeFilter : Function1<Action, Boolean> {
        override fun invoke(action: Action): Boolean {
            return action is com.badlogic.gdx.scenes.scene2d.actions.MoveToAction
        }
    }
}
