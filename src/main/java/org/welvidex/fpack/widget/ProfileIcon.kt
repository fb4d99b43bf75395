/*
 * Shows a player's avatar as a square selectable icon, with a name strip when large and, for AI or
 * guest players, three detail labels to its right. Children are added in a fixed order, so the
 * detail labels are the last three, and getPrefWidth and layout index them from the end. The
 * player is stored as userObject for listeners to read.
 */
package org.welvidex.fpack.widget

import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup
import com.badlogic.gdx.scenes.scene2d.utils.Layout
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.I18NBundle
import com.badlogic.gdx.utils.Scaling
import org.welvidex.backgammon.model.PlayerProfile
import org.welvidex.dpifont.SnappingLabel
import org.welvidex.fpack.GameAssets

class ProfileIcon @JvmOverloads constructor(assets:AssetManager, local:I18NBundle, private val size:Float, @JvmField val player:PlayerProfile, private val showDetails:Boolean= false) : WidgetGroup() {

    init {
        val skin = GameAssets.skin.get(assets)

        isTransform = false
        touchable = Touchable.enabled
        val image = Image(player.getIcon(skin), Scaling.fit)
        // A 4-unit inset on the left and bottom: size 64 gives a 60x60 image at (4,4).
        image.setPosition(4f, 4f)
        image.setSize(size-4f, size-4f)
        image.touchable= Touchable.disabled
        addActor(WidgetFactory.SelectableGroup(assets, image))

        // The name strip is added only when the icon is larger than 32.
        if(size>32f) {
            val label=SnappingLabel(player.name, skin, "default-gray-back")
            label.setEllipsis(true)
            label.setAlignment(Align.center)
            label.setPosition(2f, 2f)
            label.setSize(size-4f, label.prefHeight)
            label.touchable=Touchable.disabled
            addActor(label)
        }

        // getPrefWidth and layout treat the last three children as these detail labels.
        if(player.isAi || player.isGuest) {

            val l1 = SnappingLabel(player.name, skin)
            // The two info lines come from bundle keys built from effectiveId plus .info.1 and
            // .info.2.
            val l2 = SnappingLabel(local.get("${player.effectiveId}.info.1"), skin, "default-15")
            val l3 = SnappingLabel(local.get("${player.effectiveId}.info.2"), skin, "default-15")
            l1.setEllipsis(true)
            l2.setEllipsis(true)
            l3.setEllipsis(true)
            addActor(l1)
            addActor(l2)
            addActor(l3)
        }
        userObject=player

        // Width starts at size; extra room for the detail labels comes only from getPrefWidth when
        // showDetails is set.
        setWidth(size)
        setHeight(size)
    }

    override fun getPrefWidth():Float {
        var w=size

        // Grows to fit the widest detail label after the icon and an 8 gap; e.g. size 64 and a
        // 120-wide label give 192.
        if(showDetails && (player.isAi || player.isGuest))
            for (i in children.size-3..children.size-1)
                w=Math.max(w,size+8f+(children[i] as Layout).prefWidth)

        return w
    }

    override fun getPrefHeight():Float {
        return size
    }

    override fun layout() {
        super.layout()

        // Labels start at x = size + 4, and when 24 or less is left they are hidden.
        val availableWidth=width-size-4f
        val availableHeight=height-4f

        if(player.isAi || player.isGuest) {
            var h=0f
            for (i in children.size-3..children.size-1)
                // h is the sum of the three preferred heights, used below to share out the height.
                h+=(children[i] as Layout).prefHeight

            var y=availableHeight
            for (i in children.size-3..children.size-1){
                if(availableWidth<=24f)
                    (children[i] as Actor).isVisible=false
                else {
                    (children[i] as Actor).width = availableWidth
                    (children[i] as Actor).height = (children[i] as Layout).prefHeight * availableHeight / h
                    // 10 = top-left alignment
                    (children[i] as Actor).setPosition(size + 4f, y,10)
                    (children[i] as Actor).isVisible=true
                }
                // y steps down even for hidden labels, using whatever height they last had.
                y-=(children[i] as Actor).height
            }
        }
    }

}
