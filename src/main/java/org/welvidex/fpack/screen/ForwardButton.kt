/*
 * Redo button that mirrors the undo button: each press or held repeat calls redo on the shared
 * history, and it hides itself when no entries lie ahead.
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

class ForwardButton(private val context:FPackGame2, private val stateStack:UndoHistory<*>) : WidgetFactory.SelectableGroup(context.file, Image(context.skin.getDrawable("icon-forward"))) {
    
    private val label = SnappingLabel("", context.skin, "small-11")

    init {
        label.setAlignment(Align.bottom)
        label.setFillParent(true)
        addActor(label)

        addListener(object:RepeatClickListener() {
            override fun delayFor(count:Int):Float {
                // Same throttling as undo: a sound on each of the first eight repeats, then on
                // every eighth.
                if (count < 8 || (count and 7) == 0) context.transition.playSound(GameAssets.redoSound)
                stateStack.redo()
                return Math.max(.4f - count * .1f, .05f)
            }
        })
    }

    override fun act(delta:Float) {
        super.act(delta)
        // avail counts entries from position onward; e.g. count 5, position 3 gives avail 2, so
        // the button shows with label 1.
        val avail = stateStack.count - stateStack.position
        isVisible = avail > 0
        // With avail 0 the label keeps its old text, but the whole button is hidden.
        if(avail>0) label.setText((avail-1).toString())
    }
}
