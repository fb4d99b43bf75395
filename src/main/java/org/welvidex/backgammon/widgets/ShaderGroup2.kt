package org.welvidex.backgammon.widgets

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup

class ShaderGroup2 : WidgetGroup() {
    var shader: ShaderProgram? = null

    override fun draw(batch: Batch, parentAlpha: Float) {
        // Swaps only when a different shader is set, and restores the batch's previous shader once
        // the children are drawn.
        if (shader != null && batch.shader != shader) {
            val oldShader = batch.shader
            batch.shader = shader
            super.draw(batch, parentAlpha)
            batch.shader = oldShader
        } else
            super.draw(batch, parentAlpha)
    }

}
