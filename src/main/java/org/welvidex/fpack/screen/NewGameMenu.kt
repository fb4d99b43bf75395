/*
 * Builds the in-game control cluster from undo, redo and new-game buttons, stacked as two groups
 * of which only one is shown and touchable at a time. Groups are vertical when the border host is
 * active and horizontal otherwise. Each frame, act advances only the visible children and compares
 * the model's finished flag with the last applied one, calling updateVisibility to start a
 * cross-fade when they differ.
 */
package org.welvidex.fpack.screen

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import org.welvidex.backgammon.model.UndoHistory
import org.welvidex.backgammon.widgets.BorderHost
import org.welvidex.fpack.FPackGame2
import org.welvidex.fpack.widget.WidgetFactory

/**
 * Two overlaid button groups: the primary one (undo, redo) is shown while the game is on and the
 * secondary (undo, new game) once it is finished. They cross-fade whenever isFinished changes.
 */
class NewGameMenu (context:FPackGame2, private val ui: BorderHost<*, *>, stateStack:UndoHistory<*>, screen:GameScreen<*>) : Stack() {

    private val primaryGroup:Group
    private val secondaryGroup:Group
    private var secondaryActive:Boolean= false

    init {

        // This single button instance is placed in the groups below; a scene2d actor has only one
        // parent, so adding it again moves it.
        val newGameButton = WidgetFactory.createLabeledButton(context.file, context.bundle, screen.mode.game, "options.new-game", true)
        newGameButton.addListener(object :ClickListener() {
            override fun clicked(event:InputEvent?, x:Float, y:Float) {
                context.transition.playClick()
                context.listener.logEventWithParams("ui_button_press", "game_new", screen.mode.game.name, 0L)
                screen.showSetup(false)
            }
        })

        // Contents are picked once from the finished state at construction; if the game is already
        // finished, the primary group stays empty and only the new-game button exists.
        if (ui.isActive) {
            primaryGroup  = VerticalGroup()
            secondaryGroup= VerticalGroup()
            secondaryGroup.addActor(newGameButton)
            if (ui.model.isFinished) {
                secondaryGroup.addActor(newGameButton)
            }
            else {
                // In the vertical layout, forward sits above back; the horizontal branch puts back
                // first.
                primaryGroup.addActor(ForwardButton(context, stateStack))
                primaryGroup.addActor(BackButton(context, stateStack))
                secondaryGroup.addActor(newGameButton)
                secondaryGroup.addActor(BackButton(context, stateStack))
            }
        }
        else {
            primaryGroup  = HorizontalGroup()
            secondaryGroup= HorizontalGroup()
            if (ui.model.isFinished) {
                secondaryGroup.addActor(newGameButton)
            }
            else {
                primaryGroup.addActor(BackButton(context, stateStack))
                primaryGroup.addActor(ForwardButton(context, stateStack))
                secondaryGroup.addActor(BackButton(context, stateStack))
                secondaryGroup.addActor(newGameButton)
            }
        }

        // Only the stack applies a transform; the two groups draw without one of their own.
        isTransform = true

        primaryGroup.isTransform = false
        secondaryGroup.isTransform = false
        addActor(primaryGroup)
        addActor(secondaryGroup)

        // Both groups start hidden at zero alpha, so updateVisibility fades the chosen one in
        // rather than popping it.
        secondaryGroup.color.a = 0f
        secondaryGroup.isVisible = false
        primaryGroup.color.a = 0f
        primaryGroup.isVisible = false
        updateVisibility()
    }

    /**
     * Replaces Group.act so that hidden children get no act calls at all: a faded-out group runs
     * no actions or button updates. The stack's own actions are not run here.
     */
    override fun act(delta:Float) {

        val children = children
        var i = 0
        val n = children.size
        // begin/end walk a snapshot, so children added or removed while acting don't disturb the
        // loop.
        val actors = children.begin()
        while (i < n) {
            val child: Actor = actors[i]
            if (child.isVisible) child.act(delta)
            i++
        }
        children.end()

        // secondaryActive holds the last applied finished state, so the transitions are rebuilt only
        // when it flips.
        if(ui.model.isFinished==secondaryActive) return


        updateVisibility()
    }

    private fun updateVisibility() {

        secondaryActive = ui.model.isFinished

        // Clearing pending actions lets a quick flip cut short a half-finished fade, and the new
        // fade starts from the current alpha.
        primaryGroup.clearActions()
        secondaryGroup.clearActions()

        if(secondaryActive) {
            // The outgoing group stops taking touches at once but stays drawn until its 0.25 fade
            // ends, then visible(false) hides it so act skips it.
            primaryGroup.touchable = Touchable.disabled
            primaryGroup.addAction(Actions.sequence(Actions.fadeOut(.25f), Actions.visible(false)))
            secondaryGroup.touchable = Touchable.enabled
            secondaryGroup.isVisible=true
            secondaryGroup.addAction(Actions.fadeIn(.25f))
            // toFront puts the incoming group on top for both drawing and hit tests.
            secondaryGroup.toFront()
        }
        else {
            secondaryGroup.touchable = Touchable.disabled
            secondaryGroup.addAction(Actions.sequence(Actions.fadeOut(.25f), Actions.visible(false)))
            primaryGroup.isVisible = true
            primaryGroup.touchable = Touchable.enabled
            primaryGroup.addAction(Actions.fadeIn(.25f))
            primaryGroup.toFront()
        }
    }

}
