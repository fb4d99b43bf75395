/*
 * Builds a clickable choice that shows a nearby card, an online card, or both. Each card sits on a
 * gray background beside a wrapped, centred description. The cards go in a Stack, so they overlap;
 * when both exist, they cross-fade in a loop, and a random pick decides which one shows first. A
 * click anywhere on the stack plays the transition click sound and then runs the supplied
 * callback.
 */
package org.welvidex.fpack.network

import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.actions.Actions.alpha
import com.badlogic.gdx.scenes.scene2d.actions.Actions.delay
import com.badlogic.gdx.scenes.scene2d.actions.Actions.forever
import com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence
import com.badlogic.gdx.scenes.scene2d.actions.Actions.visible
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import org.welvidex.dpifont.SnappingLabel
import org.welvidex.fpack.FPackGame2

/**
 * onClick runs after the click sound, on every click, whichever card is visible.
 */
internal class OnlineChoiceStack(val context: FPackGame2, onClick: () -> Unit) : Stack() {

    init {

        val nearbyDetail = SnappingLabel(context.bundle["online.select.nearby"], context.skin)
        nearbyDetail.setWrap(true)
        nearbyDetail.setAlignment(Align.center)

        val nearby = Table(context.skin)
        nearby.background = context.skin.getDrawable("gray")
        nearby.add(ModeSelectCards.buildNearbyCard(context.file, context.bundle, true))
        nearby.add(nearbyDetail).expand().fill()
        nearby.pad(5f)

        val onlineDetail = SnappingLabel(context.bundle["online.select.online"], context.skin)
        onlineDetail.setAlignment(Align.center)
        onlineDetail.setWrap(true)

        val online = Table(context.skin)
        online.background = context.skin.getDrawable("gray")
        online.add(ModeSelectCards.buildOnlineCard(context.file, context.bundle, true))
        online.add(onlineDetail).expand().fill()
        online.pad(5f)


        // Each card is added only when its backing service exists; with just one of them there is
        // no animation, and that card stays shown.
        if (context.session != null) {
            add(nearby)
        }
        if (context.network != null) {
            add(online)
        }

        // Add animation
        if (context.session != null && context.network != null) {
            // Both loops have the same 13.5 s period (0.75 + 6 + 0.75 + 6). After the shared 6 s
            // start delay, one card fades out while the other fades in, at 6, 12.75, 19.5 s and so
            // on.
            if (MathUtils.randomBoolean()) {

                // The card shown second starts transparent and hidden, so only the other one is
                // seen until the first cross-fade.
                online.color.a = 0f
                online.isVisible = false
                online.addAction(
                    delay(6f,
                        forever(
                            sequence(
                                visible(true),
                                alpha(1f, .75f, null),
                                delay(6f),
                                alpha(0f, .75f, null),
                                visible(false),
                                delay(6f)
                            )
                        )
                    )
                )

                // Mirror of the loop above: this card fades out as the other fades in, stays
                // hidden 6 s, then fades back in as the other fades out.
                nearby.addAction(
                    delay(6f,
                        forever(
                            sequence(
                                alpha(0f, .75f, null),
                                visible(false),
                                delay(6f),
                                visible(true),
                                alpha(1f, .75f, null),
                                delay(6f)
                            )
                        )
                    )
                )


            } else {

                // The same pair of loops with the roles swapped, so here the nearby card appears
                // second.
                nearby.color.a = 0f
                nearby.isVisible = false
                nearby.addAction(
                    delay(6f,
                        forever(
                            sequence(
                                visible(true),
                                alpha(1f, .75f, null),
                                delay(6f),
                                alpha(0f, .75f, null),
                                visible(false),
                                delay(6f)
                            )
                        )
                    )
                )

                online.addAction(
                    delay(6f,
                        forever(
                            sequence(
                                alpha(0f, .75f, null),
                                visible(false),
                                delay(6f),
                                visible(true),
                                alpha(1f, .75f, null),
                                delay(6f)
                            )
                        )
                    )
                )
            }
        }

        // The listener is on the stack rather than on a card, so a click on whichever card is
        // showing triggers the same action.
        addListener(object : ClickListener() {
            override fun clicked(evt: InputEvent?, x: Float, y: Float) {
                context.transition.playClick()
                onClick()
            }
        })
    }

}
