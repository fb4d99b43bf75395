/*
 * A WidgetGroup sized to the world image, with a spark image on top that runs two endless actions
 * in parallel. One rotates the spark a full turn every 2.5 s. The other plays three hops separated
 * by short delays. Each hop places the spark through three points and, at the same time, pops its
 * scale from 0.1 to 0.5 and back to 0.
 */
package org.welvidex.fpack.network

import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.badlogic.gdx.utils.Align

/**
 * A globe icon with a glowing spark that spins, jumps between points on the globe and
 * pops in and out.
 */
class WorldSparkWidget(worldDrawable: Drawable, sparkDrawable: Drawable) : WidgetGroup() {
    private val worldImage: Image
    private val sparkImage: Image

    init {
        worldImage = Image(worldDrawable)
        addActor(worldImage)

        sparkImage = object : Image(sparkDrawable) {
            override fun draw(batch: Batch, parentAlpha: Float) {
                // Draw a glow: draw with additive, then draw with normal blending.
                val dstFunc: Int = batch.blendDstFunc
                val srcFunc: Int = batch.blendSrcFunc
                batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE)
                super.draw(batch, parentAlpha)
                batch.setBlendFunction(srcFunc, dstFunc)
                super.draw(batch, parentAlpha)
            }
        }
        // A centred origin keeps the rotation and the scale pulse about the spark's middle.
        sparkImage.setOrigin(Align.center)
        addActor(sparkImage)
        // Sizes the group to its preferred size, which is the world image's alone.
        pack()

        sparkImage.addAction(Actions.forever(Actions.rotateBy(360f, 2.5f)))
        // moveTo and scaleTo without a duration finish at once, and a sequence advances one
        // finished action per frame, so within a hop the spark jumps through its three points in
        // successive frames and then stays at the last one while the 0.4 s grow and 0.4 s shrink
        // play. One cycle lasts about 0.1 + 0.8 + 0.2 + 0.8 + 0.1 + 0.8 = 2.8 s.
        sparkImage.addAction(
            Actions.forever(
                Actions.sequence(
                    Actions.delay(0.1f),
                    Actions.parallel(
                        Actions.sequence(
                            Actions.moveTo(7f, 13f, 0f, null),
                            Actions.moveTo(19f, 42f),
                            Actions.moveTo(52f, 52f)
                        ),
                        Actions.sequence(
                            Actions.scaleTo(0.1f, 0.1f),
                            Actions.scaleTo(0.5f, 0.5f, 0.4f),
                            Actions.scaleTo(0f, 0f, 0.4f)
                        )
                    ),
                    Actions.delay(0.2f),
                    Actions.parallel(
                        Actions.sequence(
                            Actions.moveTo(2f, 39f, 0f, null),
                            Actions.moveTo(24f, 14f),
                            Actions.moveTo(54f, 12f)
                        ),
                        Actions.sequence(
                            Actions.scaleTo(0.1f, 0.1f),
                            Actions.scaleTo(0.5f, 0.5f, 0.4f),
                            Actions.scaleTo(0f, 0f, 0.4f)
                        )
                    ),
                    Actions.delay(0.1f),
                    Actions.parallel(
                        Actions.sequence(
                            Actions.moveTo(2f, 42f, 0f, null),
                            Actions.moveTo(41f, 48f),
                            Actions.moveTo(59f, 30f)
                        ),
                        Actions.sequence(
                            Actions.scaleTo(0.1f, 0.1f),
                            Actions.scaleTo(0.5f, 0.5f, 0.4f),
                            Actions.scaleTo(0f, 0f, 0.4f)
                        )
                    )
                )
            )
        )
    }

    /**
     * The spark is left out of the preferred size, so its hops and scaling never change the
     * layout.
     */
    override fun getPrefWidth(): Float = worldImage.prefWidth

    override fun getPrefHeight(): Float = worldImage.prefHeight
}
