/*
 * A gray-backed horizontal strip of fixed 64-unit profile icons, followed by a ProfileSelector2
 * list that fills the remaining width. Clicks on an icon or on the list are passed to the
 * ActorListener via onAdded, and each is handed to onRemoved once when created.
 */
package org.welvidex.fpack.widget

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import org.welvidex.backgammon.model.PlayerProfile
import org.welvidex.fpack.FPackGame2
import java.util.Arrays

class ProfileSelector (private val context:FPackGame2, private val selector:ActorListener, val profiles:Array<PlayerProfile>) : WidgetGroup() {
    private val iconSize=64f
    val profileList:ProfileSelector2
    private val icons=ArrayList<ProfileIcon>()

    init {
        val assets=context.file
        val bundle=context.bundle
        // The list receives its own copy of the profiles array, so later changes to profiles don't
        // reach it.
        profileList= ProfileSelector2(assets, bundle, iconSize, *Arrays.copyOf(profiles, profiles.size))


        val image=Image(context.skin.getDrawable("gray"))
        image.setFillParent(true)
        addActor(image)

        addActor(profileList)
        profileList.addListener(object : ClickListener() {
            override fun clicked(event:InputEvent, x:Float, y:Float) {
                selector.onAdded(profileList)
            }
        })
        selector.onRemoved(profileList)
    }

    override fun getPrefHeight():Float {
        // Height is the icon plus a 5 margin above and below.
        return iconSize+10f
    }

    fun addProfile(selection:PlayerProfile):ProfileIcon {
        val assets=context.file
        val bundle=context.bundle
        val icon=ProfileIcon(assets, bundle, iconSize, selection)
        icon.addListener(object : ClickListener() {
            override fun clicked(event:InputEvent, x:Float, y:Float) {
                selector.onAdded(icon)
            }
        })
        icons.add(icon)
        addActor(icon)
        // The list is brought back to the front after each new icon is added.
        profileList.toFront()
        selector.onRemoved(icon)
        return icon
    }

    fun removeProfile(icon:ProfileIcon) {
        icons.remove(icon)
        removeActor(icon)
    }

    override fun layout() {
        super.layout()
        // Icons sit at x 5, 74, 143, ...; with two icons the list starts at 143 and spans width
        // minus 143.
        var x=5f
        for(icon in icons) {
            icon.setBounds(x, 5f, iconSize, iconSize)
            x+=iconSize+5f
        }
        profileList.setBounds(x, 5f, width-x, iconSize)
    }
}
