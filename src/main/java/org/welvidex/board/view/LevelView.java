/*
 * Draws an Alquerque board with one actor per piece on top of the shared shadow-and-drag layer.
 * The constructor places the board mesh in a group turned toward player 0's side. It gives every
 * table node a RegionActor and wires clicks to either show move shadows or select the piece.
 * onNodeChanged animates pieces to their slot positions, and a move started from a multi-jump cell
 * follows a polyline through each jump target. For multi-jump cells, createShadow draws the jump
 * path and a faded copy of the piece at the landing cell, and clicking that copy starts the move.
 * selectedIndex holds the cell passed to start until the next act, which lets onNodeChanged
 * recognise moves started from it.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.IntArray;

import org.welvidex.games.Alquerque;
import org.welvidex.games.Alquerque.AlquerqueSettings;
import org.welvidex.backgammon.model.SlotMap.SlotListener;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.widgets.EdgeAligner;
import org.welvidex.backgammon.widgets.EffectActor;
import org.welvidex.backgammon.widgets.HitTestBase;
import org.welvidex.backgammon.widgets.MarginActor;
import org.welvidex.backgammon.widgets.MeshData;
import org.welvidex.backgammon.widgets.MeshSpriteWidget;
import org.welvidex.backgammon.widgets.PolylinePath;
import org.welvidex.backgammon.widgets.RegionActor;
import org.welvidex.backgammon.widgets.SeatWidget;
import org.welvidex.backgammon.widgets.ShaderLabel;
import org.welvidex.backgammon.widgets.ShadowLayer;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

public final class LevelView extends ShadowLayer<AlquerqueSettings, Alquerque>
        implements SlotListener {

    /**
     * Sound played by every call to start.
     */
    private final AssetDescriptor<com.badlogic.gdx.audio.Sound> tileCache;
    /**
     * Drawable stretched into the path segments drawn by createShadow.
     */
    private final Drawable imageStyle;
    private final SeatWidget header;
    /**
     * Cell of the move started since the last act, or -1 when there is none.
     */
    private int selectedIndex;

    /**
     * Fixed geometry for a 1312×1440 board area, with one vertex per cell and each board cell 256
     * px from its neighbour.
     */
    static final class PathLayout extends HitTestBase {

        @Override
        public final int getVertexCount(int cellIndex) {
            return 1;
        }

        @Override
        public final Rectangle getBounds() {
            return new Rectangle(0, 32, 1312, 1440);
        }

        @Override
        public final Vector2 getExtraSize() {
            return new Vector2(1312, 1440);
        }

        @Override
        public final int indexAt(float px, float py) {
            return this.findHitIndex(px, py, 25, 256, 256);
        }

        @Override
        public final void getCellPosition(int cellIndex, int vertexIndex, Vector2 outPosition) {
            // The two end squares line their pieces up below and above the board
            if (cellIndex == Alquerque.endSquares[0]) {
                outPosition.set(vertexIndex * 2.5f * 32, -48f - 60f);
            } else if (cellIndex == Alquerque.endSquares[1]) {
                // Pieces on the second end square run leftward from x = 1152 in 80 px steps at y =
                // 1260, so vertex 3 sits at x = 912; on the first end square they run rightward
                // from x = 0 at y = -108.
                outPosition.set(1280f - vertexIndex * 2.5f * 32 - 128, 1280f - 20f);
            } else {
                // A cell in column 2, row 1 maps to (2 × 256 + 64, 1 × 256 + 64) = (576, 320).
                outPosition.set((Alquerque.column(cellIndex) * 4) * 64 + 64, (Alquerque.row(cellIndex) * 4) * 64 + 64);
            }
        }
    }

    public LevelView(final Alquerque program, final SoundManager manager, final MeshData ts, final TextureAtlas.AtlasRegion r1, final TextureAtlas.AtlasRegion r2, final Drawable origamiButtonStyle, final Label.LabelStyle font5, com.badlogic.gdx.graphics.glutils.ShaderProgram fontShader, Drawable iconStyle, Label.LabelStyle fontStyleSmall, AssetDescriptor<com.badlogic.gdx.audio.Sound> tileCache, AssetDescriptor<com.badlogic.gdx.audio.Sound> soundCache) {
        super(program, new PathLayout(), manager, soundCache);
        this.tileCache = tileCache;
        imageStyle = origamiButtonStyle;
        // Registration is undone in dispose.
        model.cardTable.addListener(this);
        shadowMode = 2;

        if (model.getConfig().countLocalOnSide(2) == 0) {
            layout.setMaxZoom(0.9f);
        }

        // Board holder offset by (-48, 48) and turned by side × 90° about its centre; its
        // transform is kept on only when that rotation is non-zero.
        final Group fixup = new Group();

        fixup.setTransform(false);
        fixup.setPosition(-48, 48);

        final MeshSpriteWidget mainImage = new MeshSpriteWidget(ts);

        fixup.setSize(mainImage.getWidth(), mainImage.getHeight());
        fixup.addActor(mainImage);
        fixup.addActor(new MarginActor(0f).setPadding(56));
        root.addActor(fixup);
        fixup.setOrigin(Align.center);
        fixup.setRotation(model.getConfig().getSide(0) * 90f);
        fixup.setTransform(fixup.getRotation() != 0f);

        final Group container1 = container = fixup;
        final Group squares = new Group();

        container1.addActor(squares);

        //Blocks
        for (int i = 0; i < model.cardTable.getElementCount(); i++) {
            final SlotNode node = model.cardTable.getElement(i);
            final TextureAtlas.AtlasRegion img = Alquerque.sideOf(node) == 1 ? r2 : r1;
            // Pieces on an end square never show error or celebration effects.
            final RegionActor actor = new RegionActor(node, img) {
                @Override
                public final void showError() {
                    if (Alquerque.isEndSquare(model.cardTable.slotOf(data.getKey()))) {
                        return;
                    }
                    super.showError();
                }

                @Override
                public final void celebrate(int dir) {
                    if (Alquerque.isEndSquare(model.cardTable.slotOf(data.getKey()))) {
                        return;
                    }
                    super.celebrate(dir);
                }
            };
            node.setPayload(actor);
            squares.addActor(actor);
            actor.addListener(new ClickListener() {
                @Override
                public final void clicked(InputEvent event, float x, float y) {
                    // Clicks are ignored unless the active mask flag is set; otherwise a piece
                    // with a match shows its move shadows after passCount is reset, and any other
                    // piece becomes the selection.
                    if (!isFlagSet(model.getActiveMask())) return;
                    LevelView.this.manager.playClick();
                    getStage().cancelTouchFocusExcept(null, (Actor) null);
                    clearShadows();
                    if (model.hasMatch(node.getKey())) {
                        passCount = 0;
                        showShadowsFor(node);
                    } else {
                        select(node);
                    }
                }
            });

            // Board pieces are drawn at scale 2; onNodeAdded drops pieces on end squares to 1.
            actor.setScale(2);

            actor.setStateListener(stateHandler);
            // Each piece is also a drag source, so moves can be dragged as well as clicked.
            actor.setHandler(new ShadowDragSource(node));
            dragAndDrop.addSource(actor.getHandler());
        }

        //Seat widget
        final TextureRegionDrawable img = new TextureRegionDrawable(r1);

        this.header = new SeatWidget(this, img, new ShaderLabel(fontShader, "", font5), iconStyle, fontStyleSmall);
        this.header.listener = new EdgeAligner(layout);
        addActor(header);

        // A click not handled by an earlier listener, such as one on empty board, clears the
        // selection.
        addListener(new ClickListener() {
            @Override
            public final void clicked(InputEvent event, float x, float y) {
                if (isFlagSet(model.getActiveMask()) && !event.isHandled()) {
                    select(null);
                }
            }
        });

        relayout();
    }

    @Override
    public final void dispose() {
        super.dispose();
        header.dispose();
        // Removes the table listener added in the constructor.
        model.cardTable.removeListener(this);
    }

    @Override
    public final void computeBounds(Rectangle rect) {
        // Same area as PathLayout.getBounds.
        rect.set(0, 32, 1312, 1440);
    }

    @Override
    public final void act(float delta) {
        // Cleared before super.act, so a value set by start lasts only until the next frame.
        selectedIndex = -1;
        super.act(delta);
    }

    @Override
    public final void start(int cell, boolean attack, boolean force) {
        // Set before super.start, so any onNodeChanged raised within that call sees the started
        // cell.
        this.selectedIndex = cell;
        super.start(cell, attack, force);
        manager.playSound(tileCache);
    }

    @Override
    public final void onNodeAdded(SlotNode node) {
        super.onNodeAdded(node);
        boolean useScale1 = Alquerque.isEndSquare(model.cardTable.slotOf(node.getKey()));

        ((EffectActor) node.getPayloadAs()).setScale(useScale1 ? 1 : 2);
    }

    @Override
    public final void onNodeChanged(SlotNode node, int newKey, int slotIndex, Object owner) {
        int oldSlot = model.cardTable.slotOf(node.getKey());
        int newSlot = model.cardTable.slotOf(newKey);
        // The piece eases over 0.5 s to scale 1 on an end square and 2 elsewhere, matching
        // onNodeAdded.
        float scale = Alquerque.isEndSquare(oldSlot) ? 1f : 2f;
        final EffectActor actor = (EffectActor) node.getPayloadAs();

        actor.clearActions();
        actor.setColor(Color.WHITE);
        actor.getTimeline().schedule(0, 8,
                Actions.scaleTo(
                        scale, scale, 0.5f, Interpolation.pow2Out
                )
        );

        // When the started cell has multi-jump steps and the last step's target is this node's
        // slot, the piece is the jumping one.
        if (selectedIndex != -1 && model.multiJumps.hasValue(selectedIndex)) {
            IntArray function = model.multiJumps.getSteps(selectedIndex);
            //On jump End
            int last = model.rules.getTarget(function.get(function.size - 1));

            if (last == oldSlot) {
                actor.toFront();
                // The polyline starts at the actor's current spot and then visits each step
                // target, so two steps give three points; the early return skips the plain move
                // below.
                final PolylinePath fn = new PolylinePath(function.size + 1);

                fn.addPoint(new Vector2(actor.getX(), actor.getY()));
                for (int i = 0; i < function.size; i++) {
                    layout2.getCellPosition(model.rules.getTarget(function.get(i)), 0, scratch);
                    fn.addPoint(new Vector2(scratch));
                }

                actor.moveAlongPath(0, fn, 0.6f);
                return;
            }
        }

        scratch.set(actor.getX(), actor.getY());
        // Plain move to this node's position inside its slot.
        layout2.getCellPosition(oldSlot, model.cardTable.indexInSlot(node.getKey()), scratch);
        actor.moveTo(0, scratch.x, scratch.y, oldSlot != newSlot || layout2.contains2(owner));
    }

    @Override
    public final Actor createShadow(final int selectedCell, final boolean isAttack, float startTime) {
        // Cells without multi-jump steps use the inherited shadow.
        if (!model.multiJumps.hasValue(selectedCell)) {
            return super.createShadow(selectedCell, isAttack, startTime);
        }

        final ClickListener listener = new ClickListener() {
            @Override
            public final void clicked(InputEvent event, float x, float y) {
                // The ghost commits the jump only when the active flag is set, no drag state is
                // running and the model still lists the cell as pending.
                if (isFlagSet(model.getActiveMask()) && !stateHandler.isEnabled()) {
                    if (model.containsPending(selectedCell)) {
                        getStage().cancelTouchFocusExcept(null, (Actor) null);
                        clearShadows();
                        start(selectedCell, true, false);
                    }
                }
            }
        };
        final IntArray function2 = model.multiJumps.getSteps(selectedCell);
        final Group newGroup = new Group();

        newGroup.setTouchable(Touchable.childrenOnly);
        // The path starts at the pile the first step leaves from.
        layout2.getCellPosition(model.rules.getPileIndex(function2.first()), 0, scratch);
        float x1 = scratch.x;
        float y1 = scratch.y;

        //Path
        for (int i = 0; i < function2.size; i++) {
            layout2.getCellPosition(model.rules.getTarget(function2.get(i)), 0, scratch);
            final Image cell = new Image(imageStyle);

            cell.getColor().set(1.0f, 0.5f, 1.0f, 0.5f);
            // Each bar runs from the previous point to the next target; from (64, 64) to (576,
            // 576) it is about 724 px long at 45°.
            cell.setSize(Vector2.len(scratch.x - x1, scratch.y - y1), 40);
            // With the origin at the left end, the rotation pivots at the segment start.
            cell.setOrigin(Align.left);
            newGroup.addActor(cell);
            // Both coordinates are shifted by 128 px, and Align.left anchors the bar's left edge
            // there.
            cell.setPosition(x1 + 32 + 64 + 16 + 16, 32 + y1 + 64 + 16 + 16, Align.left);
            cell.setRotation(MathUtils.atan2(scratch.y - y1, scratch.x - x1) * MathUtils.radiansToDegrees);

            x1 = scratch.x;
            y1 = scratch.y;
        }

        //Fake
        SlotNode fakeEnd = model.rules.getNodeData(function2.first());
        // The ghost is a fresh copy of the piece actor of the node at the first step.
        final Actor fake = ((EffectActor) fakeEnd.getPayloadAs()).newInstance();

        int lastCell = model.rules.getTarget(function2.get(function2.size - 1));
        // Vertex index equals the current slot count, so the ghost sits at the next free place in
        // the landing cell.
        layout2.getCellPosition(lastCell, model.cardTable.getSlotCount(lastCell), scratch);
        fake.setPosition(scratch.x, scratch.y);
        fake.addListener(listener);
        fake.getColor().a = 0.25f;
        newGroup.addActor(fake);

        // The group starts fully transparent and fades in over 0.5 s after a delay of startTime.
        newGroup.setColor(1, 1, 1, 0);
        newGroup.addAction(Actions.delay(
                startTime, Actions.fadeIn(0.5f, Interpolation.pow2Out)
        ));
        return newGroup;
    }
}
