/*
 * Builds a picker with one row of overlapping boy and girl avatars for each entry of nbPlayers.
 * Each row shows its count, and rows flagged in isRace also carry a race label on top. A frame
 * image outlines the selected row, and clicking a row or dragging the frame onto one calls select.
 * select stores the count in settings, slides the frame over and notifies the listener. nbPlayers,
 * isRace and items are parallel arrays, and selectedIndex indexes all three.
 */
package org.welvidex.fpack.widget

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.GdxRuntimeException
import org.welvidex.backgammon.widgets.FlowGroup
import org.welvidex.backgammon.widgets.ShaderGroup
import org.welvidex.dpifont.SnappingLabel
import org.welvidex.fpack.GameSettings
import org.welvidex.util.SoundManager
import kotlin.math.max

class PlayerCountPicker(skin: Skin,
                        sounds: SoundManager,
                        private val settings: GameSettings,
                        val nbPlayers: IntArray,
                        val isRace: BooleanArray,
                        raceLabel: String,
                        private val grayscaleShader: ShaderProgram,
                        private val listener: PlayerCountPicker.PlayerCountListener?)
    : FlowGroup() {

    private var selectedIndex = 0
    private val grayImage: com.badlogic.gdx.scenes.scene2d.ui.Image = Image(skin.getDrawable("gray"))
    private val frame: com.badlogic.gdx.scenes.scene2d.ui.Image
    private val items: Array<PlayerRow>

    init {
        grayImage.setFillParent(true)
        addActor(grayImage)

        // Largest count, used to size every row alike so the rows line up; the !! throws if
        // nbPlayers is empty.
        val maxPlayers = nbPlayers.max()!!

        spacing = 5
        enableCentering()

        // Picks the last entry whose count equals the stored setting, ignoring isRace; with no
        // match the selection stays on index 0.
        for (i in nbPlayers.indices) {
            if (nbPlayers[i] == settings.nbPlayers)
                selectedIndex = i
        }

        frame = Image(skin.getDrawable("ui-frame"))

        val dnd = DragAndDrop()
        dnd.addSource(object : DragAndDrop.Source(frame) {

            override fun dragStart(event: InputEvent, x: Float, y: Float, pointer: Int): DragAndDrop.Payload? {
                if (actor.stage == null) return null

                val payload = DragAndDrop.Payload()
                val dragActor = Image(skin.getDrawable("ui-frame"))
                dragActor.setSize(actor.width, actor.height)
                payload.dragActor = dragActor

                val action = Image(skin.getDrawable("ui-frame"))
                action.setSize(actor.width, actor.height)
                action.color = Color.RED
                payload.invalidDragActor = action

                dragActor.setOrigin(frame.width * 0.5f, frame.height * 0.5f)

                // Both offsets reduce to -x and -y, so a grab at (10, 4) on the frame passes
                // (frame.width - 10, -4) to the shared DragAndDrop.
                val offsetX = -frame.originX + (frame.originX - x) * 1f
                val offsetY = -frame.originY + (frame.originY - y) * 1f
                dnd.setDragActorPosition(frame.width + offsetX, offsetY)

                return payload
            }
        })

        // Above six players the avatars overlap more: with 10 players dinv is 0.5 and finv 0.2, so
        // each avatar starts a fifth of its width after the previous one; up to six, finv is 0.4.
        val dinv = if (maxPlayers > 6) 5f / maxPlayers else 1f
        val finv = 0.4f * dinv
        items = Array(nbPlayers.size) { i ->
            val cont = PlayerRow(maxPlayers, finv)

            for (p in 0 until nbPlayers[i]) {
                val ava = Image(skin.getDrawable(if (((i + p) and 1) == 0) "player-boy" else "player-girl"))
                ava.setSize(ava.prefWidth * 0.3f, ava.prefHeight * 0.3f)
                // Avatars step by finv of their width, and shorter rows shift by half the missing
                // avatars to stay centred: with maxPlayers 4, a count of 2 and finv 0.4, they sit
                // at 0.4 and 0.8 widths.
                ava.setPosition(ava.width * (p + 0.5f * (maxPlayers - nbPlayers[i])) * finv, 0f)
                cont.addActor(ava)
            }

            // Packs while the row holds only avatars, so its size comes from PlayerRow's
            // avatar-based preferred size, before any label is added.
            cont.pack()

            if (isRace[i]) {
                val lbl = SnappingLabel(raceLabel, skin, "default-15-gray-back")
                lbl.pack()
                cont.width = max(lbl.width, cont.width)
                // Doubling the label height leaves room for this label at the top and the count
                // label added later at the bottom.
                cont.height = max(lbl.height * 2f, cont.height)
                lbl.setAlignment(Align.center)
                lbl.setPosition(0f, cont.height, Align.topLeft)
                lbl.width = cont.width
                cont.addActor(lbl)
            }

            cont.addListener(PlayerRowClickListener(i, this, sounds))

            val lbl = SnappingLabel(nbPlayers[i].toString(), skin, if (isRace[i]) "default-15-gray-back" else "default-gray-back")
            lbl.pack()
            lbl.setAlignment(Align.center)
            cont.addActor(lbl)
            lbl.setPosition(0f, 0f)
            lbl.width = cont.width

            addActor(cont)

            dnd.addTarget(PlayerRowDropTarget(i, cont, this))

            cont
        }

        pack()

        frame.setPosition(items[selectedIndex].x - spacing, items[selectedIndex].y - spacing)
        frame.setSize(items[selectedIndex].width + spacing * 2, items[selectedIndex].height + spacing * 2)
        // Added last so it draws over the rows; shouldSkip keeps the flow layout from moving it.
        addActor(frame)
    }

    fun selectedCount() = nbPlayers[selectedIndex]

    /**
     * Only race rows react to the limit: those above it get the grayscale shader and the rest lose
     * theirs, while non-race rows keep whatever shader they have.
     */
    fun limitPlayers(nbPlayers: Int) {
        for (i in this.nbPlayers.indices) {
            if (isRace[i]) {
                items[i].shader = if (this.nbPlayers[i] <= nbPlayers) null else grayscaleShader
            }
        }

        // Scans back from the last entry for a race row within the limit or a non-race row no
        // larger than the current count. For counts [2, 3, 4, 4] with only the last a race row
        // selected and a limit of 3, the scan stops at index 2 and selects the non-race 4.
        if (isRace[selectedIndex] && selectedCount() > nbPlayers) {
            for (i in this.nbPlayers.indices.reversed()) {
                if (this.nbPlayers[i] <= nbPlayers && isRace[i] || this.nbPlayers[i] <= selectedCount() && !isRace[i]) {
                    select(this.nbPlayers[i], isRace[i])
                    break
                }
            }
        }
    }

    /**
     * Matches the first entry with both the count and the race flag, writes the count to settings,
     * moves the frame there over a quarter second and notifies the listener. It throws if no entry
     * matches.
     */
    fun select(nPlayers: Int, isRace: Boolean) {
        for (i in nbPlayers.indices) {
            if (nbPlayers[i] == nPlayers && this.isRace[i] == isRace) {
                selectedIndex = i
                settings.nbPlayers = nPlayers
                frame.clearActions()
                frame.addAction(Actions.moveTo(items[selectedIndex].x - spacing, items[selectedIndex].y - spacing,
                        0.25f, Interpolation.pow2Out))
                listener?.onPlayersSelected(nPlayers)
                return
            }
        }

        throw GdxRuntimeException("Invalid number of players requested: $nPlayers, $isRace")
    }

    override fun shouldSkip(actor: Actor): Boolean {
        return actor === frame || actor === grayImage
    }

    /**
     * Clears any running slide and snaps the frame to the selected row, since the flow layout may
     * have moved the rows.
     */
    override fun layout() {
        super.layout()
        frame.clearActions()
        frame.setPosition(items[selectedIndex].x - spacing, items[selectedIndex].y - spacing)
    }

    internal class PlayerRowClickListener(private val index: Int,
                                          private val picker: PlayerCountPicker,
                                          private val sounds: SoundManager)
        : ClickListener() {

        override fun clicked(event: InputEvent, x: Float, y: Float) {
            sounds.playClick()
            picker.select(picker.nbPlayers[index], picker.isRace[index])
        }
    }

    internal class PlayerRowDropTarget(private val index: Int, row: PlayerRow, private val picker: PlayerCountPicker)
        : DragAndDrop.Target(row) {

        override fun drop(source: DragAndDrop.Source, payload: DragAndDrop.Payload, x: Float, y: Float, pointer: Int) {
            picker.select(picker.nbPlayers[index], picker.isRace[index])
        }

        /**
         * Every row accepts the frame, whatever shader limitPlayers gave it.
         */
        override fun drag(source: DragAndDrop.Source, payload: DragAndDrop.Payload, x: Float, y: Float, pointer: Int): Boolean {
            return true
        }
    }

    /**
     * Rows measure themselves from their first child, so at least one avatar must be added before
     * pack. The width spans count avatars stepped by scale: 4 avatars with scale 0.4 give 2.2
     * avatar widths.
     */
    internal class PlayerRow(private val count: Int, private val scale: Float) : ShaderGroup() {

        override fun getPrefWidth(): Float {
            return ((count - 1) * scale + 1f) * children.get(0).width
        }

        override fun getPrefHeight(): Float {
            return children.get(0).height
        }
    }

    interface PlayerCountListener {
        fun onPlayersSelected(size: Int)
    }
}
