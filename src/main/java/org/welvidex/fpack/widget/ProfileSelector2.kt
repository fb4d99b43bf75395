/*
 * Shows player profile icons stacked in one square of side size. A lone profile stays visible, a
 * selected profile shows alone, and with no selection refreshButtons loops the icons through a
 * fade in, hold and fade out in turn. showProfilePopup either passes the only profile straight to
 * its callback or opens a full-screen popup to choose one. buttons[i] is built from profiles[i],
 * and both the popup and the loop rely on that pairing.
 */
package org.welvidex.fpack.widget

import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.GdxRuntimeException
import com.badlogic.gdx.utils.I18NBundle
import org.welvidex.backgammon.model.PlayerProfile
import org.welvidex.backgammon.widgets.Popup
import org.welvidex.dpifont.SnappingLabel
import org.welvidex.fpack.FPackGame2
import kotlin.math.max

class ProfileSelector2(assets: AssetManager, local: I18NBundle, private val size: Float, private vararg val profiles: PlayerProfile)
    : WidgetGroup() {

    private var selectedProfile: PlayerProfile? = null
    private val buttons: Array<ProfileIcon>

    init {
        isTransform = false
        if (profiles.size == 1) {
            setSelectedProfile(profiles[0])
        }
        buttons = Array(profiles.size) {
            ProfileIcon(assets, local, size, profiles[it]).also {
                addActor(it)
            }
        }
        setSize(size, size)
        refreshButtons()
    }

    /**
     * Ignores repeats and, with a single profile, any change at all. Otherwise a profile missing
     * from profiles throws, and a valid change restarts the icon animations.
     */
    private fun setSelectedProfile(ownedPlayer: PlayerProfile?) {
        if (selectedProfile == ownedPlayer) return
        if (profiles.size != 1) {
            selectedProfile = ownedPlayer
            if (selectedProfile != null && !profiles.contains(selectedProfile))
                throw GdxRuntimeException("Selected an undeclared profile: '${selectedProfile!!.name}' while valid ones are: ${profiles.contentToString()}")
            refreshButtons()
        }
    }

    /**
     * At least size wide, widened to the widest icon's preferred width.
     */
    override fun getPrefWidth(): Float {
        var w = this.size
        for (i in profiles.indices) {
            w = max(w, buttons[i].prefWidth)
        }
        return w
    }

    override fun getPrefHeight(): Float {
        return this.size
    }

    override fun layout() {
        super.layout()
        for (button in buttons) {
            // Only AI and guest icons are stretched to the group's width; others keep their own.
            if (button.player.isAi || button.player.isGuest) {
                button.width = width
            }
        }
    }

    private fun refreshButtons() {
        // Each icon shows for 3 s (0.5 in, 2 hold, 0.5 out), and the loop lasts 2.5 s per icon.
        // For 3 icons delayGap is 4.5, so icon 0 cycles through 0.5+2+0.5+4.5 = 7.5 s, and each
        // next icon starts 2.5 s later, fading in as the previous one fades out.
        val time: Float = 1f

        // Without a selection, the profiles take turns fading in and out in an endless loop
        val delayGap: Float = (buttons.size - 2) * time * 2.5f + time * 2f

        // Clears old loops first so a refresh never stacks a second forever action on an icon.
        buttons.forEach { b -> b.clearActions() }
        buttons.forEachIndexed { i, share ->
            if (buttons.size == 1) {
                share.isVisible = true
                share.color.a = 1f
            } else if (selectedProfile != null) {
                share.isVisible = share.userObject === selectedProfile
                share.color.a = 1f
            } else {
                share.isVisible = false
                share.color.a = 0f
                if (i == 0) {
                    share.addAction(Actions.forever(Actions.sequence(
                            Actions.visible(true),
                            Actions.alpha(1f, time * 0.5f, null),
                            Actions.delay(time * 2f),
                            Actions.alpha(0f, time * 0.5f, null),
                            Actions.visible(false),
                            Actions.delay(delayGap))
                    ))
                } else if (i == buttons.size - 1) {
                    // The last icon starts shown and fades out while icon 0 fades in, then returns
                    // after delayGap, 2.5 s before icon 0 comes back.
                    share.isVisible = true
                    share.color.a = 1f
                    share.addAction(Actions.forever(Actions.sequence(
                            Actions.alpha(0f, time * 0.5f, null),
                            Actions.visible(false),
                            Actions.delay(delayGap),
                            Actions.visible(true),
                            Actions.alpha(1f, time * 0.5f, null),
                            Actions.delay(time * 2f))
                    ))
                } else {
                    // Middle icon i waits 2.5·i s, shows for 3 s, then waits out the rest so its
                    // cycle length matches the others.
                    share.addAction(Actions.forever(Actions.sequence(
                            Actions.delay(time * 2.5f * i),
                            Actions.visible(true),
                            Actions.alpha(1f, time * 0.5f, null),
                            Actions.delay(time * 2f),
                            Actions.alpha(0f, time * 0.5f, null),
                            Actions.visible(false),
                            Actions.delay(delayGap - time * 2.5f * i))
                    ))
                }
            }
        }
    }

    internal class DismissListener(private val game: FPackGame2, private val popup: Popup) : ClickListener() {
        override fun clicked(event: InputEvent, x: Float, y: Float) {
            // Icon clicks cancel their event, so this listener skips them instead of playing a
            // second click and fading the popup out again.
            if (!event.isCancelled) {
                game.transition.playClick()
                popup.fadeOutAndRemove()
            }
        }
    }

    fun showProfilePopup(game: FPackGame2, onProfileSelected: (PlayerProfile) -> Unit) {
        //Only one possible choice
        if (profiles.size == 1) {
            onProfileSelected(buttons[0].player)
            return
        }
        val b = game.skin.getDrawable("dark-gray")
        val p = Popup(b)
        p.setFillParent(true)
        // Uses this widget's stage, so the widget must already be on one.
        p.showOnStage(stage)

        val container = Table(game.skin)
        container.setFillParent(true)

        // Extra height goes 2 parts to the title row and 3 to the empty bottom row, so the list
        // sits a little above centre.
        container.add(SnappingLabel(game.bundle["select.ai"], game.skin)).center().expand(1, 2).row()

        val table = Table()
        // Built from the last profile down, so the last profile is listed first; padding shrinks
        // as profiles are added, giving 13 for two and 7 for four.
        for (i in profiles.size - 1 downTo 0) {
            val pi = ProfileIcon(game.file, game.bundle,
                    this.size,
                    profiles[i], true)
            val c0 = Table()
            c0.background = game.skin.getDrawable("burn-thin-frame")
            c0.add(pi).left().expand().pad(4f)
            table.add(c0).fill().pad((5 - profiles.size) * 3f + 4f).fill().row()

            pi.addListener(object : ClickListener() {
                override fun clicked(event: InputEvent, x: Float, y: Float) {
                    game.transition.playClick()
                    p.fadeOutAndRemove()
                    // buttons[i] was built from profiles[i], so this hands the clicked profile to
                    // the callback.
                    onProfileSelected(buttons[i].player)
                    event.cancel()
                }
            })
        }

        container.add(table).center().row()
        container.add().expand(1, 3).row()

        p.addActor(container)

        p.addListener(DismissListener(game, p))
    }
}
