/*
 * Builds the scene2d view of a NineMensMorrisGame board on the ShadowLayer base, and listens to
 * the model's SlotMap to rescale pieces as they move between board points and hand or reserve
 * slots. The constructor creates an unrotated board group with one HighlightedActor per node,
 * colored by ring, that reacts to clicks and drags. On black's turn refreshShadows builds shadows
 * from the model history rather than the base rules. Each shadow is a copy of the pawn's actor
 * that fades in and starts the move when clicked. TrackGeometry places both sides' hand slots
 * along the bottom and top edges and board points on a 64-unit grid.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.Scaling;

import org.welvidex.games.NineMensMorrisGame;
import org.welvidex.games.NineMensMorrisGame.NineMensMorrisConfig;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.widgets.EdgeAligner;
import org.welvidex.backgammon.widgets.EffectActor;
import org.welvidex.backgammon.widgets.HighlightedActor;
import org.welvidex.backgammon.widgets.HitTestBase;
import org.welvidex.backgammon.widgets.MarginActor;
import org.welvidex.backgammon.widgets.MeshData;
import org.welvidex.backgammon.widgets.MeshSpriteWidget;
import org.welvidex.backgammon.widgets.PawnMover;
import org.welvidex.backgammon.widgets.SeatWidget;
import org.welvidex.backgammon.widgets.ShadowLayer;
import org.welvidex.backgammon.widgets.ShaderLabel;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

/**
 * Board view for {@link NineMensMorrisGame}: board points on a grid, with the hand slots
 * of both sides laid out along the bottom and top edges.
 */
public final class TrackLevelActor extends ShadowLayer<NineMensMorrisConfig, NineMensMorrisGame> implements SlotMap.SlotListener {

    /**
     * Played after every base start() call.
     */
    private final AssetDescriptor<com.badlogic.gdx.audio.Sound> cellSource;
    final private PawnMover highlighter;
    final private SeatWidget infoButton;


    public TrackLevelActor(final NineMensMorrisGame model, final SoundManager manager, final MeshData boardMesh,
                           final TextureAtlas.AtlasRegion outlineRegion, final TextureAtlas.AtlasRegion altOutlineRegion,
                           final Label.LabelStyle labelStyle,
                           final com.badlogic.gdx.graphics.glutils.ShaderProgram shaderHandler,
                           final Drawable seatButtonStyle,
                           final Label.LabelStyle seatNameStyle,
                           AssetDescriptor<com.badlogic.gdx.audio.Sound> cellSoundSource,
                           AssetDescriptor<com.badlogic.gdx.audio.Sound> pieceSoundSource) {

        // Whether side 0's config value is nonzero decides which hand slots TrackGeometry puts on
        // which edge.
        super(model, new TrackGeometry(model.getConfig().getSide(0) != 0), manager, pieceSoundSource);
        this.cellSource = cellSoundSource;
        this.highlighter = new PawnMover(model.cardTable, layout2);

        // Registration must be undone in dispose(), which removes this listener again.
        model.cardTable.addListener(this);

        if (model.getConfig().countLocalOnSide(2) == 0)
            layout.setMaxZoom(0.9f);

        // Board group: background, margin and cells
        final Group container = new Group();
        // The board is never rotated here, so the transform stays off.
        container.setTransform(false);
        final MeshSpriteWidget boardBack = new MeshSpriteWidget(boardMesh);
        container.addActor(boardBack);
        container.addActor(new MarginActor(0f).setPadding(48f));
        // Size is set before setOrigin(1) below, so the centered origin uses the mesh dimensions.
        container.setSize(boardBack.getWidth(), boardBack.getHeight());
        container.setPosition(-48f, -16f);
        root.addActor(container);
        // 1: centered origin
        container.setOrigin(1);

        // Cells go into their own group inside the board group
        final Group cellGroup = new Group();
        container.addActor(cellGroup);
        this.container = container;

        shadowMode = 2;

        // Create cell actors
        for (int i = 0; i < model.cardTable.getElementCount(); i++) {
            final SlotMap.SlotNode node = model.cardTable.getElement(i);

            final EffectActor cell = new HighlightedActor(node, outlineRegion, altOutlineRegion);
            // Ring 0 starts white and every other ring starts black.
            cell.setOriginalColor(NineMensMorrisGame.ringOf(node) == 0 ? Color.WHITE : Color.BLACK);
            // 0.75 matches the board-point scale used by onNodeAdded and onNodeChanged.
            cell.setScale(0.75f);
            node.setPayload(cell);
            cell.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if (!isFlagSet(model.getActiveMask()))
                        return;

                    manager.playClick();
                    getStage().cancelTouchFocusExcept(null, null);
                    clearShadows();

                    if (!model.hasMatch(node.getKey())) {
                        select(node);
                    } else {
                        passCount = 0;
                        showShadowsFor(node);
                    }
                }
            });
            cell.setHandler(new ShadowDragSource(node));
            cell.setStateListener(stateHandler);
            dragAndDrop.addSource(cell.getHandler());
            cellGroup.addActor(cell);
        }

        // Seat widget with both sides' pieces stacked as chip
        Stack stack = new Stack();
        // Two images stacked: the outlineRegion image is the first child and lies under the
        // altOutlineRegion one.
        for (int k = 0; k < 2; k++) {
            stack.addActor(new Image(new SpriteDrawable(new TextureAtlas.AtlasSprite(k == 0 ? outlineRegion : altOutlineRegion)),
                Scaling.fit));
        }


        infoButton = new SeatWidget(this, stack, new ShaderLabel(shaderHandler, "", labelStyle),
            seatButtonStyle, seatNameStyle) {
            @Override
            public void updateVisuals() {
                super.updateVisuals();
                Color c = chip.getColor();
                // Only the first, bottom image takes the chip's RGB, with alpha forced to 1; the
                // second image keeps its own color.
                Actor image = ((Stack) chip).getChildren().first();
                image.setColor(c.r, c.g, c.b, 1);
            }
        };
        infoButton.listener = new EdgeAligner(layout);
        addActor(infoButton);

        // A click that nothing else handled clears the selection
        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (!isFlagSet(model.getActiveMask()))
                    return;
                if (event.isHandled())
                    return;
                select(null);
            }
        });

        relayout();

    }

    @Override
    public void dispose() {
        super.dispose();
        infoButton.dispose();
        // Stops cardTable from calling back into the disposed view.
        model.cardTable.removeListener(this);
        highlighter.dispose();
    }

    /**
     * A node with no predecessor is checked itself; otherwise the result is that of its
     * predecessor.
     */
    @Override
    public boolean isMovable(SlotMap.SlotNode node) {
        // delegate to the previous node when there is one
        return super.isMovable(node.getPrev() != null ? node.getPrev() : node);
    }

    @Override
    public void computeBounds(Rectangle aabb) {
        // Fixed extent independent of the model; getBounds uses y -8 and height 560 instead.
        aabb.set(-8f, 0f, 496f, 544f);
    }

    @Override
    public void start(int pol, boolean withSound, boolean onMove) {
        super.start(pol, withSound, onMove);
        manager.playSound(cellSource);
    }

    @Override
    public void refreshShadows(float duration) {
        // On black's turn shadows come from the model history, one per entry, and are added to
        // container and recorded in shadowActors.
        if (model.isBlackTurn()) {
            clearShadows();
            if (!isFlagSet(model.getActiveMask()))
                return;

            IntArray set = model.getHistory();
            for (int i = 0, size = set.size; i < size; i++) {
                // Null results, when the mask test fails or the rules have no value, are skipped.
                final Actor shadow = createShadow(set.get(i), false, duration);
                if (shadow != null) {
                    container.addActor(shadow);
                    shadowActors.add(shadow);
                }
            }
        } else {
            super.refreshShadows(duration);
        }
    }

    @Override
    public Actor createShadow(final int index, boolean show, float duration) {
        if (!isFlagSet(model.getActiveMask()))
            return null;

        // The index is mapped before the rules lookup; an absolute index with no rules value gives
        // no shadow.
        int absolute = model.mapIndex(index);
        if (!model.rules.hasValue(absolute))
            return null;
        final int pawnId = model.rules.getNode(absolute);
        final int reservedPos = model.rules.getTarget(absolute);

        // The shadow is a fresh copy of the pawn's actor, so the real piece stays where it is.
        final Actor shadow = ((EffectActor) model.cardTable.getNodeByIndex(pawnId).getPayloadAs()).newInstance();
        // scratch starts at the copy's position, which stays if getCellPosition leaves it
        // unchanged.
        scratch.set(shadow.getX(), shadow.getY());

        // For a reserve target the shadow sits at 1.25 scale on the pawn's current slot position;
        // otherwise it sits at 0.75 on the target, at the index equal to the slot's current count,
        // the next free place.
        if (NineMensMorrisGame.isReserveSlot(reservedPos)) {
            shadow.setScale(1.25f);
            layout2.getCellPosition(model.cardTable.slotOf(pawnId), model.cardTable.indexInSlot(pawnId), scratch);
        } else {
            shadow.setScale(0.75f);
            layout2.getCellPosition(reservedPos, model.cardTable.getSlotCount(reservedPos), scratch);
        }
        shadow.setPosition(scratch.x, scratch.y);
        // It starts invisible, then after the delay fades to alpha 0.25 over 0.5 seconds.
        shadow.getColor().a = 0;
        shadow.addAction(Actions.delay(duration, Actions.alpha(0.25f, 0.5f, Interpolation.fade)));
        shadow.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (!isFlagSet(model.getActiveMask()))
                    return;
                getStage().cancelTouchFocusExcept(null, null);
                clearShadows();
                // Clicking the shadow starts the move for this index with sound and with onMove
                // false.
                start(index, true, false);
            }
        });
        return shadow;
    }


    @Override
    public void onNodeAdded(SlotMap.SlotNode slot) {
        super.onNodeAdded(slot);
        // Pieces in reserve or hand slots are shown at 0.5 scale and others at 0.75, applied at
        // once when added.
        int slotIndex = model.cardTable.slotOf(slot.getKey());
        boolean reserved = NineMensMorrisGame.isReserveSlot(slotIndex) || NineMensMorrisGame.isHandSlot(slotIndex);
        ((EffectActor) slot.getPayloadAs()).setScale(reserved ? 0.5f : 0.75f);
    }

    @Override
    public void onNodeChanged(SlotMap.SlotNode node, int oldPos, int newPos, Object payload) {
        int slotIndex = model.cardTable.slotOf(node.getKey());
        boolean reserved = NineMensMorrisGame.isReserveSlot(slotIndex) || NineMensMorrisGame.isHandSlot(slotIndex);
        float scale = reserved ? 0.5f : 0.75f;
        Actor dobj = (Actor) node.getPayloadAs();
        // Any running action on the actor is dropped before the 0.5-second scale animation starts.
        dobj.clearActions();
        dobj.addAction(Actions.scaleTo(scale, scale, 0.5f, Interpolation.pow2Out));
    }

    /**
     * Positions of the board points and of both sides' hand slots; the flag swaps
     * which hand slots go to the bottom and which to the top edge.
     */
    final static class TrackGeometry extends HitTestBase {
        /**
         * edgeA and edgeB are always opposite indices, 0 and 1 in some order.
         */
        private final int edgeA;
        private final int edgeB;

        TrackGeometry(boolean blackSeated) {
            this.edgeA = blackSeated ? 1 : 0;
            this.edgeB = blackSeated ? 0 : 1;
        }

        @Override
        public int getVertexCount(int position) {
            return 1;
        }

        @Override
        public void getCellPosition(int nodeIndex, int localIndex, Vector2 outPos) {
            // Bottom row at y -4, 32 units apart: index 0 gives x 64, and black's slot mirrors
            // from 448 down. The top row at y 516 runs from x 448 for white and from 64 for black.
            if (nodeIndex == NineMensMorrisGame.whiteHandSlots[edgeA]) {
                outPos.set((localIndex + 1.0f) * 32f + 32f, -4f);
            } else if (nodeIndex == NineMensMorrisGame.blackHandSlots[edgeB]) {
                outPos.set(448f - (localIndex + 1.0f) * 32f + 32f, -4f);
            } else if (nodeIndex == NineMensMorrisGame.whiteHandSlots[edgeB]) {
                outPos.set((13f - localIndex) * 32f + 32f, 516f);
            } else if (nodeIndex == NineMensMorrisGame.blackHandSlots[edgeA]) {
                outPos.set(448f - (13f - localIndex) * 32f + 32f, 516f);
            } else {
                // Board points sit at (column+1)*64 shifted 2 units left, for example column 0 row
                // 0 gives (62, 64).
                outPos.set((NineMensMorrisGame.columnOf(nodeIndex) + 1) * 64 - 2, (NineMensMorrisGame.rowOf(nodeIndex) + 1) * 64);
            }
        }

        @Override
        public Rectangle getBounds() {
            return new Rectangle(-8f, -8f, 496f, 560f);
        }

        @Override
        public Vector2 getExtraSize() {
            return new Vector2(480f, 544f);
        }

        @Override
        public int indexAt(float localX, float localY) {
            // Hit testing covers 28 indices in 64 by 64 cells.
            return findHitIndex(localX, localY, 28, 64f, 64f);
        }
    }
}
