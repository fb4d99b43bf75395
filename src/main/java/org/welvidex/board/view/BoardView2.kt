/*
 * Draws a chess position with libGDX scene2d actors and turns taps and clicks into moves for the
 * model held by the base board class. The init block wires the shadow manager, drag-drop and a
 * node listener that animates kind-2 pieces along an L-shaped path, then builds the rotated board
 * group and a seat info panel. Taps go through onNodeTapped and start, which may open the
 * promotion dialog instead of playing. On each state change onStateChanged clears the selection,
 * tints the two side slots when in check, and shows draw choices or new piece actors. An optional
 * auto-play step may follow.
 */
package org.welvidex.board.view

import com.badlogic.gdx.audio.Sound
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import com.badlogic.gdx.math.Polygon
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.IntArray
import com.badlogic.gdx.utils.Scaling
import com.dorvolio.engine.hash.PawnTable
import com.dorvolio.engine.hash.TranspositionTable
import kotlin.math.abs
import org.welvidex.games.ChessGame as Chess
import org.welvidex.backgammon.model.Action
import org.welvidex.backgammon.model.Slot
import org.welvidex.backgammon.model.SlotMap
import org.welvidex.backgammon.widgets.AbstractCardBoard
import org.welvidex.backgammon.widgets.ActorFitUtils
import org.welvidex.backgammon.widgets.EdgeAligner
import org.welvidex.backgammon.widgets.MarginActor
import org.welvidex.backgammon.widgets.MeshData
import org.welvidex.backgammon.widgets.MeshSpriteWidget
import org.welvidex.backgammon.widgets.PawnLayout
import org.welvidex.backgammon.widgets.PawnPosition
import org.welvidex.backgammon.widgets.EffectActor
import org.welvidex.backgammon.widgets.PolylinePath
import org.welvidex.backgammon.widgets.RegionActor
import org.welvidex.backgammon.widgets.SeatWidget
import org.welvidex.backgammon.widgets.ShaderLabel
import org.welvidex.backgammon.widgets.ShadowManager
import org.welvidex.util.AssetDescriptor
import org.welvidex.util.SoundManager

/**
 * Renders the interactive chess board and handles human input:
 * piece selection, move shadows, promotion choices and check highlighting.
 */
class BoardView2(
    chess: Chess,
    sounds: SoundManager,
    map: MeshData,
    val pawnRegions: Array<TextureAtlas.AtlasRegion>,
    private val promotionDialog: PromotionDialog,
    nameStyle: Label.LabelStyle,
    shader: ShaderProgram,
    tooltipFrame: Drawable,
    tooltipStyle: Label.LabelStyle,
    private val moveSound: AssetDescriptor<Sound>,
    invalidMoveSound: AssetDescriptor<Sound>
) : AbstractCardBoard<Chess.ChessLevels, Chess>(chess, sounds, invalidMoveSound) {

    /**
     * When true, onStateChanged plays the first history slot whose rule flags equal 4, as long as
     * the active mask passes isFlagSet.
     */
    var autoPlay = false

    /**
     * Actor most recently added by onStateChanged for a drawTracker entry; the next state change
     * fades it out over 0.4 s and removes it.
     */
    private var lastMovingActor: Actor? = null
    /**
     * Last seen value of the "pawn.face.human" preference, compared in act. It starts false, so
     * with the default preference of true the first act call triggers a relayout.
     */
    private var humanFaceCached = false

    /** Layer inside the board group that hosts the pawns. */
    private val pieceLayer: Group = Group()
    /**
     * Node whose move shadows are showing. Tapping empty board space, a state change, or a tap
     * with no free index clears it.
     */
    private var selectedPawn: SlotMap.SlotNode? = null
    private val infoPanel: SeatWidget

    init {
        initBoard()

        // With no local player on side 2, zoom is capped at 0.9.
        if (model.config.countLocalOnSide(2) == 0) {
            layout.setMaxZoom(0.9f)
        }

        (shadowManager.getGrid() as Action<Chess.ChessLevels, Chess>).parent.enPassantDisabled = true
        shadowManager.setShadowMode(4)
        // A shadow is allowed only on a target whose side matches the side to move. For example,
        // an active mask of 1 accepts targets on side 0.
        shadowManager.setOverlapTest(object : ShadowManager.OverlapTest {
            override fun test(
                index: Int,
                movingActor: PawnPosition,
                to: Slot,
                shadowActor: PawnPosition
            ): Boolean {
                val i: Int = Chess.sideOf(to.index)
                return i == model.getActiveMask() - 1
            }
        })
        dragDrop.setSnapDistance(32f, 0f)
        // Every node change goes through this listener. Kind-2 moves that match an L offset are
        // animated here and return early. All other changes fall through to a plain updatePawn.
        pawnManager.setListener(object : SlotMap.SlotListener {
            override fun onNodeChanged(
                pawn: SlotMap.SlotNode,
                fromKey: Int,
                index: Int,
                source: Any?
            ) {
                // Both squares must be on the board, so moves into or out of off-board slots skip
                // the path animation.
                if (Chess.pieceKind(pawn.index) == 2) {
                    val srcSquare: Int = model.cardTable.slotOf(fromKey)

                    val targetSquare: Int = model.cardTable.slotOf(pawn.key)
                    if (Chess.isOnBoard(srcSquare) && Chess.isOnBoard(
                            targetSquare
                        )
                    ) {
                        // Knight offsets, used to detect an L-shaped move.
                        val deltas = arrayOf(
                            intArrayOf(-2, 1), intArrayOf(2, 1), intArrayOf(-2, -1), intArrayOf(2, -1),
                            intArrayOf(-1, 2), intArrayOf(1, 2), intArrayOf(-1, -2), intArrayOf(1, -2)
                        )

                        val fromFile: Int = Chess.fileOf(srcSquare)
                        val fromRank: Int = Chess.rankOf(srcSquare)
                        val toFile: Int = Chess.fileOf(targetSquare)
                        val toRank: Int = Chess.rankOf(targetSquare)

                        for (i in 0..7) {
                            val file1: Int = fromFile + deltas[i][0]
                            val rank1: Int = fromRank + deltas[i][1]
                            // A knight move is animated along its L: first the longer leg, then the shorter one.
                            if (!(toFile == file1 && toRank == rank1)) continue
                            // Without an actor no path is built, and the loop keeps looking before
                            // falling back to updatePawn.
                            val actor: EffectActor? = pawn.payload as EffectActor?
                            if (actor != null) {
                                actor.toFront()
                                val polylinePath: PolylinePath = PolylinePath(3)
                                polylinePath.addPoint(
                                    Vector2(
                                        actor.getX(),
                                        actor.getY()
                                    )
                                )

                                // A temporary node is used only to ask the layout where the corner
                                // square and the target square are drawn.
                                val s: SlotMap.SlotNode = SlotMap.SlotNode(0)

                                // The corner keeps the leg with the larger offset first. With
                                // delta (2,1) from file 1, rank 0, the corner is (toFile=3,
                                // fromRank=0). With delta (1,2), it is (fromFile=1, toRank=2).
                                if (abs(deltas[i][0]) > abs(deltas[i][1])) {
                                    s.setKey(
                                        model.cardTable.encodeKey(
                                            Chess.toIndex(
                                                toFile,
                                                fromRank
                                            ), 0
                                        )
                                    )
                                } else {
                                    s.setKey(
                                        model.cardTable.encodeKey(
                                            Chess.toIndex(
                                                fromFile,
                                                toRank
                                            ), 0
                                        )
                                    )
                                }
                                pawnLayout.applyState(s, tmpPosition)
                                polylinePath.addPoint(
                                    Vector2(
                                        tmpPosition.x,
                                        tmpPosition.y
                                    )
                                )

                                s.setKey(model.cardTable.encodeKey(Chess.toIndex(toFile, toRank), 0))
                                pawnLayout.applyState(s, tmpPosition)
                                polylinePath.addPoint(
                                    Vector2(
                                        tmpPosition.x,
                                        tmpPosition.y
                                    )
                                )
                                // The path runs from the actor's current spot to the corner and
                                // then to the target, taking 0.6 s with no delay. The return skips
                                // updatePawn so it does not snap the actor straight to the target.
                                actor.moveAlongPath(0.0f, polylinePath, 0.6f)
                                return
                            }
                        }
                    }
                }
                pawnManager.updatePawn(pawn, true, true)
            }
        })
        val boardGroup: Group = Group()
        val boardBackground: MeshSpriteWidget = MeshSpriteWidget(map)
        boardGroup.addActor(boardBackground)
        boardGroup.addActor(
            MarginActor(0f).setPadding(
                48f
            )
        )
        boardGroup.setSize(boardBackground.getWidth(), boardBackground.getHeight())
        // The board group is shifted by (-16,16), against the 48-unit margin actor added next to
        // the background.
        boardGroup.setPosition(
            -16f,
            16f
        )
        this.boardGroup.addActor(boardGroup)
        boardGroup.setOrigin(Align.center)
        // Each side step rotates the board by 90 degrees around its center.
        boardGroup.setRotation(chess.config.getSide(0) * 90f)
        // Transform is only needed when the group is rotated, so an unrotated board draws without
        // it.
        boardGroup.setTransform(boardGroup.getRotation() != 0f)
        // The piece layer is added after the background, so pieces draw above it. applyState
        // parents every piece position here.
        boardGroup.addActor(pieceLayer)

        val i: Image = Image(null, Scaling.fit)
        i.setOrigin(Align.center)
        i.setScale(0.8f)
        // Seat panel with a chip image scaled to 0.8 around its center. EdgeAligner keeps it
        // positioned against the layout.
        infoPanel = object : SeatWidget(this, i, ShaderLabel(shader, "", nameStyle), tooltipFrame, tooltipStyle) {
            private val activeDrawable: Drawable
            private val inactiveDrawable: Drawable

            // Regions 5 and 11 are the ones createActor picks for kind 5 on side 0 and on side 1.
            init {
                activeDrawable = SpriteDrawable(
                    Sprite(
                        pawnRegions.get(5)
                    )
                )
                inactiveDrawable = SpriteDrawable(
                    Sprite(
                        pawnRegions.get(11)
                    )
                )
            }

            override fun updateVisuals() {
                super.updateVisuals()
                // A non-positive active mask leaves the chip as the base class set it.
                if (activeMask <= 0) return
                val avatar: Image = getChip() as Image
                avatar.setColor(Color.WHITE)
                // The chip is reset to white and then made fully transparent, and its drawable is
                // still swapped below.
                avatar.getColor().a = 0f
                avatar.setDrawable(if ((activeMask == 1)) activeDrawable else inactiveDrawable)
            }
        }
        infoPanel.setListener(EdgeAligner(layout))
        addActor(infoPanel)
        // A click that no child handled, such as one on empty board space, cancels the current
        // selection while it is this side's turn.
        addListener(object : ClickListener() {
            override fun clicked(
                event: InputEvent,
                x: Float,
                y: Float
            ) {
                if (isFlagSet(model.getActiveMask()) &&
                    !event.isHandled() && selectedPawn != null
                ) {
                    selectedPawn = null
                    shadowManager.clearShadows()
                }
            }
        })
        relayout()
    }

    /**
     * After the base cleanup, the engine's shared transposition and pawn tables are released.
     */
    override fun dispose() {
        super.dispose()
        TranspositionTable.release()
        PawnTable.release()
    }

    /** Selects a pawn and shows its moves, or plays the move directly when one is found. */
    override fun onNodeTapped(pawn: SlotMap.SlotNode, index: Int) {
        // Old shadows are always cleared first, so only one node's shadows are visible at a time.
        shadowManager.clearShadows()
        val free = shadowManager.findFreeIndex(pawn)
        // With no free index the node is attached directly and any selection is dropped.
        if (free == -1) {
            selectedPawn = null
            attach(pawn)
            return
        }
        // Without a single move target the node becomes the selection, passCount is reset and its
        // shadows are shown. Otherwise that move starts at once.
        val targetIndex = shadowManager.findMoveIndex(pawn)

        if (targetIndex == -1) {
            selectedPawn = pawn
            passCount = 0
            shadowManager.showShadowsFor(pawn)
        } else {
            start(targetIndex, true, false)
        }
    }

    /**
     * This calls the base start directly, so the promotion check in the override is skipped, and
     * the move sound always plays.
     */
    fun selectSquare(slot: Int) {
        super.start(slot, true, false)
        manager.playSound(moveSound)
    }

    override fun start(slot: Int, immediate: Boolean, fromClipboard: Boolean) {
        // A rule entry with non-zero flags on this side's turn opens the promotion choices instead
        // of playing the move.
        if (isFlagSet(model.getActiveMask()) &&
            (model.rules.hasValue(slot) && model.rules.getFlags(slot) != 0)
        ) {
            val color: Int = model.rules.getNode(slot)
            val size: Int = model.getHistory().size
            var queen: Int = -1
            var knight: Int = -1
            var rook: Int = -1
            var bishop: Int = -1
            // The search scans history for rule entries with the same node value as the tapped
            // slot and maps flags 1 to 4 to rook, knight, bishop and queen. A later match
            // overwrites an earlier one, and any choice not found stays -1.
            for (index in 0 until size) {
                val i: Int = model.getHistory().get(index)
                if (!model.rules.hasValue(i)) continue
                if (model.rules.getNode(i) != color) {
                    continue
                }
                when (model.rules.getFlags(i)) {
                    1 -> rook = i
                    2 -> knight = i
                    3 -> bishop = i
                    4 -> queen = i
                    else -> {}
                }
            }
            promotionDialog.showPromotionChoices(this, queen, knight, rook, bishop)
        } else {
            // The move sound plays only for slots that have a rule entry.
            super.start(slot, immediate, fromClipboard)
            if (model.rules.hasValue(slot)) {
                manager.playSound(moveSound)
            }
        }
    }

    override fun onStateChanged() {
        super.onStateChanged()
        // Any open selection or promotion prompt belongs to the old state, so both are cleared.
        selectedPawn = null
        promotionDialog.hidePromotion()
        val h1 = model.getActiveMask()

        val arr: IntArray = model.getHistory()
        val checkColor: Color = if (model.isCheck()) Color.PINK else Color.WHITE

        // The slots for board indexes 0 and 1 must exist because of the !! operator. Only the one
        // matching the active mask (1 or 2) turns pink, and only when the model reports check.
        val player0Slot: SlotMap.SlotNode = model.cardTable.findElementById(Chess.toBoardIndex(0))!!
        (player0Slot.payload as EffectActor)
            .setOriginalColor(
                if (h1 == 1) checkColor else Color.WHITE
            )

        val player1Slot: SlotMap.SlotNode = model.cardTable.findElementById(Chess.toBoardIndex(1))!!
        (player1Slot.payload as EffectActor)
            .setOriginalColor(
                if (h1 == 2) checkColor else Color.WHITE
            )

        // The actor from the previous state fades out over 0.4 s and is then removed from the
        // stage.
        val previousActor: Actor? = lastMovingActor
        if (previousActor != null) {
            previousActor.addAction(Actions.sequence(Actions.alpha(0.0f, 0.4f, null), Actions.removeActor()))
        }
        lastMovingActor = null

        // Each history slot tracked by drawTracker is sorted by its validation mask: 3 is the
        // first option, 0 is the second, and any other value gets a new piece actor that fades in
        // over 0.4 s.
        if (isFlagSet(model.getActiveMask())) {
            var firstSlot: Int = -1
            var secondSlot: Int = -1
            for (index in 0 until arr.size) {
                val slot: Int = arr.get(index)
                if (model.drawTracker.hasValue(slot)) {
                    val state: Int = model.drawTracker.getValidationMask(slot)
                    if (state == 0) {
                        secondSlot = slot
                    } else if (state == 3) {
                        firstSlot = slot
                    } else {
                        // When several actors are created in one pass, lastMovingActor ends up as
                        // the last one.
                        val actor: Actor = promotionDialog.createPieceActor(this, slot)
                        actor.getColor().a = 0f
                        actor.clearActions()
                        actor.addAction(Actions.alpha(1.0f, 0.4f, null))
                        actor.setRotation(
                            ActorFitUtils.computeRotation(
                                model
                            )
                        )
                        addActor(actor)
                        lastMovingActor = actor
                    }
                }
            }

            // The two-option dialog opens only when both a mask-3 slot and a mask-0 slot were
            // found.
            if (firstSlot != -1 && secondSlot != -1) {
                promotionDialog.showTwoOptions(
                    this,
                    firstSlot,
                    secondSlot
                )
            }
        }

        // The first history slot with rule flags 4 is played through selectSquare, and then the
        // method returns.
        if ((autoPlay)) {
            if ((isFlagSet(model.getActiveMask()))) {
                for (index in 0 until arr.size) {
                    val i: Int = arr.get(index)
                    if (!model.rules.hasValue(i)) continue
                    if (model.rules.getFlags(i) == 4) {
                        selectSquare(i)
                        return
                    }
                }
            }
        }
    }

    override fun createLayout(): PawnLayout<SlotMap.SlotNode> {
        return object : PawnLayout<SlotMap.SlotNode> {
            override fun applyState(pawn: SlotMap.SlotNode, position: PawnPosition) {
                // The slot chooses the placement branch, and the index within the slot spaces
                // captured pieces along a row 32 units apart.
                val tableIndex: Int = model.cardTable.slotOf(pawn.key)
                val target: Int = model.cardTable.indexInSlot(pawn.key)

                val isHumanFace: Boolean =
                    (model.config.game.prefs.getBoolean("pawn.face.human", true))
                val seat: Int = Chess.sideOf(pawn.index)
                // With human faces on, a side whose player is not selectable is flipped: seat 1
                // faces 0 degrees and seat 0 faces 180. Otherwise seat 0 faces 0 degrees and every
                // other seat faces 180.
                if (isHumanFace) {
                    val player = model.config.getPlayer(seat)

                    if (!player.isSelectable) position.rotation =
                        if (seat == 1) 0f else 180f
                    else
                        position.rotation =
                            if (seat == 0) 0f else 180f
                } else {
                    position.rotation =
                        if (seat == 0) 0f else 180f
                }

                position.parent = pieceLayer
                // Black-id slots hide the piece at a tenth of its size, at x=256. It sits at y=608
                // for seats other than 0 and at y=-32 for seat 0.
                if (Chess.isBlackId(tableIndex)) {
                    position.x = 256f
                    position.y = if (seat != 0) 608f else -32f
                    position.scaleY = 0.1f
                    position.scaleX = 0.1f
                    position.visible = false
                } else if (tableIndex == Chess.whiteIds.get(0)) {
                    position.x = target * 32f
                    position.y = -32f
                    position.scaleY = 0.5f
                    position.scaleX = 0.5f
                    position.visible = true
                } else if (tableIndex == Chess.whiteIds.get(1)) {
                    position.x = target * 32f
                    position.y = 544f
                    position.scaleY = 0.5f
                    position.scaleX = 0.5f
                    position.visible = true
                } else {
                    // Board squares are 64 units wide and pieces sit at square centers. File 3,
                    // rank 2 gives (224,160).
                    position.x =
                        Chess.fileOf(tableIndex) * 64f + 32f
                    position.y =
                        Chess.rankOf(tableIndex) * 64f + 32f
                    position.scaleY = 1.0f
                    position.scaleX = 1.0f
                    position.visible = true
                }
            }

            override fun computeBounds(
                container: Group,
                extent: Rectangle
            ): Rectangle {
                return computeOffsetBounds(container, extent)
            }

            override fun computePosition(
                container: Group,
                extent: Vector2
            ): Vector2 {
                // The extent is 8.5 by 9.5 squares, which is 544 by 608, leaving room for the
                // off-board rows.
                return extent.set(8.5f * 64, 9.5f * 64)
            }

            override fun computeOffsetBounds(
                container: Group,
                extent: Rectangle
            ): Rectangle {
                return extent.set(0f, 0f, 8.5f * 64, 9.5f * 64)
            }
        }
    }

    /**
     * The promotion dialog is laid out whenever the board is, so it follows size changes.
     */
    override fun layout() {
        super.layout()
        promotionDialog.layout()
    }

    /** Creates the actor of a chess piece. */
    override fun createActor(pawn: SlotMap.SlotNode): EffectActor {
        val tableIndex: Int = Chess.pieceKind(pawn.index)
        val side: Int = Chess.sideOf(pawn.index)
        // Each side has six regions in a row, so kind 3 on side 1 uses region 9.
        val region: TextureAtlas.AtlasRegion = pawnRegions.get(tableIndex + side * 6)
        return object : RegionActor(pawn, region) {
            init {
                // The hit area is the middle square of the region, with half its original size. A
                // 128×128 region gives ww=hh=64 and a polygon from (32,32) to (96,96).
                val ww: Float = this.region.originalWidth / 2.0f
                val hh: Float = this.region.originalHeight / 2.0f
                setBounds(
                    Polygon(
                        floatArrayOf(
                            0.5f * ww,
                            0.5f * hh,
                            ww * 1.5f,
                            0.5f * hh,
                            ww * 1.5f,
                            hh * 1.5f,
                            0.5f * ww,
                            hh * 1.5f
                        )
                    )
                )
            }

            // Pieces in a white-id slot show no error and no celebration effect.
            override fun showError() {
                if (Chess.isWhiteId(model.cardTable.slotOf(data.key))) {
                    return
                }
                super.showError()
            }

            override fun celebrate(duration: Int) {
                if (Chess.isWhiteId(model.cardTable.slotOf(data.key))) {
                    return
                }
                super.celebrate(duration)
            }
        }
    }

    override fun act(delta: Float) {
        super.act(delta)
        // The preference is polled every frame, and a change re-lays out the pieces so their
        // rotation updates.
        if (humanFaceCached !=
            model.config.game.prefs.getBoolean("pawn.face.human", true)
        ) {
            humanFaceCached =
                model.config.game.prefs.getBoolean("pawn.face.human", true)
            relayout()
        }
    }
}
