/*
 * Undo button over the shared history that repeats while held and labels itself with the current
 * history position.
 */
package org.welvidex.fpack.screen

import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.utils.Align
import org.welvidex.backgammon.model.UndoHistory
import org.welvidex.dpifont.SnappingLabel
import org.welvidex.fpack.FPackGame2
import org.welvidex.fpack.GameAssets
import org.welvidex.fpack.widget.RepeatClickListener
import org.welvidex.fpack.widget.WidgetFactory

class BackButton(private val context:FPackGame2, private val stateStack:UndoHistory<*>) : WidgetFactory.SelectableGroup(context.file, Image(context.skin.getDrawable("icon-back"))) {

    private val label = SnappingLabel("", context.skin, "small-11")

    init {
        highlighted = true

        label.setAlignment(Align.bottom)
        label.setFillParent(true)
        addActor(label)

        addListener(object : RepeatClickListener() {

            override fun delayFor(count:Int):Float {
                // Sound plays on each of the first eight repeats and after that only on every
                // eighth (8, 16, ...), while undo runs on every call.
                if (count < 8 || (count and 7) == 0) context.transition.playSound(GameAssets.undoSound)
                stateStack.undo()
                // Delay shrinks by 0.1 per repeat with a floor of 0.05: count 0 gives 0.4, count 3
                // about 0.1, count 4 onward 0.05.
                return Math.max(.4f - count * .1f, .05f)
            }
        })
    }

    override fun act(delta:Float) {
        super.act(delta)
        // Highlighted only when nothing is left to undo, and the label is blank at position 0.
        highlighted = stateStack.position <= 0
        label.setText(if(stateStack.position==0) "" else stateStack.position.toString())
    }
}
