/*
 * Builds the two selectable illustration cards for nearby and online play. Each card is a gray,
 * clipped Table whose size comes only from one empty cell of 128×64 times scale. The phones, cloud
 * and dots are added with addActor at absolute positions, outside the cell layout. Dots fade in
 * and out on staggered delays, forming pulses that travel between the icons. wrapCard then either
 * returns the bare illustration in compact mode or frames it with a title.
 */
package org.welvidex.fpack.network

import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.actions.Actions.alpha
import com.badlogic.gdx.scenes.scene2d.actions.Actions.delay
import com.badlogic.gdx.scenes.scene2d.actions.Actions.forever
import com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence
import com.badlogic.gdx.scenes.scene2d.actions.Actions.visible
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.I18NBundle
import org.welvidex.dpifont.SnappingLabel
import org.welvidex.fpack.GameAssets
import org.welvidex.fpack.widget.WidgetFactory

object ModeSelectCards {

    fun buildNearbyCard(assets: AssetManager, bundle: I18NBundle, compact: Boolean): WidgetFactory.SelectableGroup {

        val skin: Skin = GameAssets.skin.get(assets)

        val table = Table(skin)
        // Full-size cards double every scaled coordinate and size, while compact ones use them as
        // they are.
        val scale = if (compact) 1f else 2f
        table.setBackground(skin.getDrawable("gray"))
        table.setClip(true)

        val phone1 = Image(skin.getDrawable("icon-phone"))
        // A centered origin makes the scale and rotation pivot on the icon's middle and not its
        // corner.
        phone1.setOrigin(Align.center)
        phone1.setPosition(scale*16f, 96f, Align.top)
        phone1.setScale(scale*0.5f)
        phone1.setRotation(-10f)

        val phone2 = Image(skin.getDrawable("icon-phone"))
        phone2.setOrigin(Align.center)
        phone2.setPosition(scale*112f, 96f, Align.top)
        phone2.setScale(scale*0.5f)
        phone2.setRotation(10f)

        val dotDrawable = skin.getDrawable("dot")

        // Pass k=0 places dots left to right, while k=1 reverses the order with 5-i and flips the
        // rotation, so the second pulse runs back. At scale 2, i=0 sits at x=92 for k=0 and at
        // x=172 for k=1.
        for (k in 0..1) {
            for (i in 0..5) {
                var image = Image(dotDrawable)
                image.setOrigin(Align.center)
                image.setScale(scale*0.5f)
                image.setPosition(scale*((if (k == 0) i else 5-i)*8 + 46f), scale*24.0f,
                    Align.center)
                image.setRotation(if (k == 0) -90f else 90f)
                // Dots start transparent and hidden so nothing shows during the start delay.
                image.getColor().a = 0.0f
                image.setVisible(false)
                // The start delay sits outside forever, so each dot keeps its offset. Neighbours
                // light 0.05s apart, and the return pass starts 1s later. One cycle lasts
                // 0.05+0.1+0.15+2 = 2.3s for every dot.
                image.addAction(Actions.delay(1.0f*k + i*0.05f,
                    forever(sequence(
                        visible(true),
                        alpha(1f, 0.05f, null),
                        delay(0.1f),
                        alpha(0f, 0.15f, null),
                        visible(false),
                        delay(2f)
                    )))
                )
                table.addActor(image)
            }
        }

        // The empty cell alone sets the packed table size, and clipping hides any actor outside
        // it.
        table.add().size(scale*128f, scale*64f)
        table.addActor(phone1)
        table.addActor(phone2)
        table.pack()

        return wrapCard(assets, table, bundle["online.select.nearby.title"], compact)
    }


    fun buildOnlineCard(assets: AssetManager, bundle: I18NBundle, compact: Boolean): WidgetFactory.SelectableGroup {

        val skin: Skin = GameAssets.skin.get(assets)

        val table = Table()
        val scale = if (compact) 1f else 2f
        table.setBackground(skin.getDrawable("gray"))
        table.setClip(true)

        val localPhone = Image(skin.getDrawable("icon-phone"))
        localPhone.setOrigin(Align.center)
        localPhone.setScale(0.7f*scale*0.5f)
        localPhone.setPosition(scale*8f, 80f, Align.top)
        localPhone.setRotation(-30f)

        val onlineCloud = Image(skin.getDrawable("player-online"))
        onlineCloud.setOrigin(Align.center)
        onlineCloud.setScale(0.6f*scale)
        onlineCloud.setPosition(62f*scale, 48f*scale, Align.center)

        val remotePhone = Image(skin.getDrawable("icon-phone"))
        remotePhone.setScale(scale*0.7f*0.5f)
        remotePhone.setOrigin(Align.center)
        remotePhone.setPosition(scale*120f, 80f, Align.top)
        remotePhone.setRotation(30f)

        val dotDrawable = skin.getDrawable("dot")

        // Each k pass draws two five-dot diagonals, one between the local phone and the cloud and
        // one between the cloud and the remote phone. Every cycle lasts 3.3s.
        for (k in 0..1) {

            for (i in 0..4) {
                val image = Image(dotDrawable)
                image.setOrigin(Align.center)
                // For k=0 this segment runs from (24,20) up to (44,40) toward the cloud, and for
                // k=1 it runs back down, both in units before scale.
                image.setPosition(scale*(24f + (if (k == 0) i else 4-i)*5f), scale*(20f + (if (k == 0) i else 4-i)*5f), Align.center)
                image.setScale(scale*0.5f)
                image.setRotation(if (k == 0) -45f else 135f)
                image.getColor().a = 0.0f
                image.setVisible(false)
                image.addAction(Actions.delay(1.0f*2f*k + i*0.05f,
                    forever(sequence(
                        visible(true),
                        alpha(1f, 0.05f, null),
                        delay(0.1f),
                        alpha(0f, 0.15f, null),
                        visible(false),
                        delay(3f)
                    )))
                )
                table.addActor(image)
            }

            for (i in 0..4) {
                val image = Image(dotDrawable)
                image.setOrigin(Align.center)
                // For k=0 the y values fall from 44 to 24 away from the cloud, and for k=1 they
                // rise toward it. The x order flips in the same way.
                image.setPosition(scale*(80f + (if (k == 0) i else 4-i)*5f), scale*(24f + (if (k == 1) i else 4-i)*5f), Align.center)
                image.setScale(scale*0.5f)
                image.setRotation(if (k == 0) -135f else 45f)
                image.getColor().a = 0.0f
                image.setVisible(false)
                // Start times combine both segments into one exchange: local to cloud at 0s, cloud
                // to remote at 0.5s, remote to cloud at 1.5s and cloud to local at 2s.
                image.addAction(Actions.delay(1.0f*k + i*0.05f + 0.5f,
                    forever(sequence(
                        visible(true),
                        alpha(1f, 0.05f, null),
                        delay(0.1f),
                        alpha(0f, 0.15f, null),
                        visible(false),
                        delay(3f)
                    )))
                )
                table.addActor(image)
            }
        }

        table.add().size(scale*128f, scale*64f)
        table.addActor(localPhone)
        table.addActor(onlineCloud)
        table.addActor(remotePhone)
        table.pack()

        return wrapCard(assets, table, bundle["online.select.online.title"], compact)
    }


    /**
     * Compact mode wraps the bare content. Otherwise the content sits under a padded title label
     * inside a thin frame background, and that table is wrapped.
     */
    fun wrapCard(assets: AssetManager, content: Actor, title: String, compact: Boolean): WidgetFactory.SelectableGroup {
        if (compact)
            return WidgetFactory.SelectableGroup(assets, content)

        val skin: Skin = GameAssets.skin.get(assets)

        val table = Table()
        table.setBackground(skin.getDrawable("burn-thin-frame"))

        val textLabel = SnappingLabel(title, skin)
        table.add(textLabel).pad(5f).expandX().row()
        table.add(content)
        table.pack()

        return WidgetFactory.SelectableGroup(assets, table)
    }
}
