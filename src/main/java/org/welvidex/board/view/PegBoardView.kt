/*
 * Shows a peg solitaire board in scene2d: a mesh board widget and a pawn group sit inside
 * boardMap, which is added to boardGroup. The layout places each pawn on a 64-unit grid from its
 * slot's column and row, or hides and enlarges it when the slot is off the board. Taps go through
 * the shadow manager: a pawn with no free index is passed to attach, a pawn with a move index
 * starts that move with the move sound, and any other pawn becomes selected with its shadows
 * shown. An unhandled board click or a state change clears the selection.
 */
package org.welvidex.board.view

import com.badlogic.gdx.audio.Sound
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.math.Polygon
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import org.welvidex.util.AssetDescriptor
import org.welvidex.games.PegSolitaireGame
import org.welvidex.backgammon.model.SlotMap
import org.welvidex.backgammon.widgets.AbstractCardBoard
import org.welvidex.backgammon.widgets.EffectActor
import org.welvidex.backgammon.widgets.HighlightedActor
import org.welvidex.backgammon.widgets.MarginActor
import org.welvidex.backgammon.widgets.MeshData
import org.welvidex.backgammon.widgets.MeshSpriteWidget
import org.welvidex.backgammon.widgets.PawnLayout
import org.welvidex.backgammon.widgets.PawnPosition
import org.welvidex.util.SoundManager

class PegBoardView(pegSolitaire: PegSolitaireGame, sounds: SoundManager, map: MeshData, private val diffuse: TextureAtlas.AtlasRegion, private val specular: TextureAtlas.AtlasRegion, private val moveSound: AssetDescriptor<Sound>, invalidMoveSound: AssetDescriptor<Sound>) : AbstractCardBoard<PegSolitaireGame.PegSolitaireInfo, PegSolitaireGame>(pegSolitaire, sounds, invalidMoveSound) {
    /**
     * Pawn whose shadows are showing; null when nothing is selected.
     */
    private var selectedPawn: SlotMap.SlotNode? = null
    private val boardMap: Group
    /**
     * Parent of every pawn position, nested inside boardMap so pawns move with the board.
     */
    private val pawnGroup: Group
    override fun createActor(pawn: SlotMap.SlotNode): EffectActor {
        val actor = HighlightedActor(pawn, diffuse, specular)
        // The hit polygon is 80% of the region's size, inset by 10% of that reduced size; a
        // 100×100 region gives corners (8,8) to (88,88).
        val widthNE = diffuse.originalWidth * 0.8f
        val heightNE = diffuse.originalHeight * 0.8f
        val x1 = widthNE * 0.1f
        val y1 = heightNE * 0.1f
        val x2 = x1 + widthNE
        val y2 = y1 + heightNE
        actor.setBounds(Polygon(floatArrayOf(x1, y1, x2, y1, x2, y2, x1, y2)))
        actor.setOriginalColor(Color(0.3f, 0.1f, 0f, 1f))
        return actor
    }

    override fun createLayout(): PawnLayout<SlotMap.SlotNode> {
        return object : PawnLayout<SlotMap.SlotNode> {
            override fun applyState(pawn: SlotMap.SlotNode, position: PawnPosition) {
                val slotIndex = model.cardTable.slotOf(pawn.key)
                position.parent = pawnGroup
                // 81 marks a pawn that is not on any board cell
                if (slotIndex != 81) {
                    // Column 2, row 3 gives x = 64 + 128 = 192 and y = 64 + 192 = 256, so cell
                    // centres are 64 units apart with a one-cell margin.
                    val col = PegSolitaireGame.columnOf(slotIndex)
                    val row = PegSolitaireGame.rowOf(slotIndex)
                    position.x = 64f + col * 64.0f
                    position.y = 64f + row * 64.0f
                    position.scaleX = 1.0f
                    position.scaleY = 1.0f
                    position.visible = true
                } else {
                    // Off-board pawns keep their actor's current coordinates and are scaled 3×
                    // while hidden, so they do not jump before disappearing.
                    position.x = pawn.getPayloadAs<Actor>().x
                    position.y = pawn.getPayloadAs<Actor>().y
                    position.scaleX = 3.0f
                    position.scaleY = 3.0f
                    position.visible = false
                }
            }

            override fun computePosition(container: Group, extent: Vector2): Vector2 {
                // The board's size minus one 64-unit cell is written into extent and returned.
                return extent.set(boardMap.width - 64.0f, boardMap.height - 64.0f)
            }

            override fun computeBounds(container: Group, extent: Rectangle): Rectangle {
                return computeOffsetBounds(container, extent)
            }

            override fun computeOffsetBounds(container: Group, extent: Rectangle): Rectangle {
                // Bounds start at the origin and span the same reduced size that computePosition
                // returns.
                return extent.set(0.0f, 0.0f, boardMap.width - 64.0f, boardMap.height - 64.0f)
            }
        }
    }

    override fun onNodeTapped(pawn: SlotMap.SlotNode, pawnIdx: Int) {
        // Old shadows are cleared first so a previous selection's shadows never stay on screen.
        shadowManager.clearShadows()

        // A result of -1 means the pawn has no free index.
        if (shadowManager.findFreeIndex(pawn) == -1) {
            selectedPawn = null
            attach(pawn)
        } else {
            val slotIndex = shadowManager.findMoveIndex(pawn)
            // Without a move index the pawn becomes the new selection and passCount is reset.
            if (slotIndex == -1) {
                selectedPawn = pawn
                passCount = 0
                shadowManager.showShadowsFor(pawn)
            } else {
                // A move index starts the move at once, forced and not delayed.
                start(slotIndex, true, false)
            }
        }
    }


    override fun onStateChanged() {
        super.onStateChanged()
        // A new state makes any earlier selection stale.
        selectedPawn = null
    }

    override fun start(slotIndex: Int, force: Boolean, delayed: Boolean) {
        super.start(slotIndex, force, delayed)
        // The move sound plays after the base class has started the move.
        manager.playSound(moveSound)
    }

    init {
        boardMap = Group()
        pawnGroup = Group()
        initBoard()
        palette.setMaxZoom(0.9f)
        shadowManager.setShadowMode(1)
        // With auto refresh off, shadows change only through the explicit calls in the tap and
        // click handlers.
        shadowManager.autoRefresh = false
        shadowManager.setOverlapTest(OverlapFilter)
        layout.setExtraSize(32f, 0f)
        // Groups with transform disabled draw without a transform matrix, so their children ignore
        // group rotation and scale.
        boardMap.isTransform = false
        pawnGroup.isTransform = false
        val board = MeshSpriteWidget(map)
        val center = MarginActor(-49f).useAbsolutePosition()
        center.setSize(224f, 224f)
        center.setPosition(144f, 144f)
        boardGroup.addActor(center)
        boardMap.setSize(board.width, board.height)
        boardMap.addActor(board)
        boardMap.setPosition(-32f, -32f)
        boardGroup.addActor(boardMap)
        boardMap.addActor(pawnGroup)
        addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                val table = model
                // Only while the model's activeMask flag is set, and only for clicks no child
                // handled, does a board click drop the selection and its shadows.
                if (isFlagSet(table.activeMask)) {
                    if (!event.isHandled) {
                        if (selectedPawn != null) {
                            selectedPawn = null
                            shadowManager.clearShadows()
                        }
                    }
                }
            }
        })
        // Layout is run once all actors and settings are in place.
        relayout()
    }
}
