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
import org.welvidex.games.DraughtsGame;
import org.welvidex.games.DraughtsGame.DraughtsConfig;
import org.welvidex.backgammon.model.SlotMap.SlotListener;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.widgets.EdgeAligner;
import org.welvidex.backgammon.widgets.EffectActor;
import org.welvidex.backgammon.widgets.HitTestBase;
import org.welvidex.backgammon.widgets.MeshData;
import org.welvidex.backgammon.widgets.MeshSpriteWidget;
import org.welvidex.backgammon.widgets.PolylinePath;
import org.welvidex.backgammon.widgets.RegionActor;
import org.welvidex.backgammon.widgets.SeatWidget;
import org.welvidex.backgammon.widgets.ShaderLabel;
import org.welvidex.backgammon.widgets.ShadowLayer;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

/**
 * Draughts board view, for the 10x10 international and the 8x8 checkers variants. Pieces are
 * RegionActors attached to slot nodes. A king is two pieces stacked on one square: the upper one
 * shows the queen region and lets touches through to the lower one, which carries the moves.
 * Pieces in the two piles (spares and captured pieces) are hidden. A capture chain moves its piece
 * along every hop.
 */
public final class BoardWidget2 extends ShadowLayer<DraughtsConfig, DraughtsGame>
        implements SlotListener {

    private final AssetDescriptor<com.badlogic.gdx.audio.Sound> moveSound;
    private final TextureAtlas.AtlasRegion[] pieces;
    private final TextureAtlas.AtlasRegion[] queens;
    private final float pieceScale;
    private final float halfPiece;
    private final Drawable pathStyle;
    private final SeatWidget header;
    private int selectedIndex = -1;

    /**
     * The squares of a board of size x size cells, square col + (row << 4) at column col and row
     * row. The piles are not on the board.
     */
    static final class SquareLayout extends HitTestBase {
        private final int size;
        private final float cell;
        private final float halfPiece;

        SquareLayout(int size, float cell, float halfPiece) {
            this.size = size;
            this.cell = cell;
            this.halfPiece = halfPiece;
        }

        @Override
        public final Rectangle getBounds() {
            return new Rectangle(0, 0, size * cell, size * cell);
        }

        @Override
        public final Vector2 getExtraSize() {
            return new Vector2(size * cell, size * cell);
        }

        @Override
        public final boolean isOccupied(int square) {
            return !DraughtsGame.isKingSquare(square) && DraughtsGame.column(square) < size && DraughtsGame.row(square) < size;
        }

        @Override
        public final int indexAt(float x, float y) {
            if (x < 0 || y < 0) return -1;
            int col = (int) (x / cell);
            int row = (int) (y / cell);
            return col < size && row < size ? DraughtsGame.encode(col, row) : -1;
        }

        @Override
        public final void getCellPosition(int square, int index, Vector2 out) {
            if (!isOccupied(square)) return;
            // The actor is placed by its corner, so half its size is taken off the cell centre. The
            // crown of a king sits a little higher than the piece under it.
            out.set((DraughtsGame.column(square) + 0.5f) * cell - halfPiece,
                    (DraughtsGame.row(square) + 0.5f) * cell - halfPiece + index * cell * 0.1f);
        }
    }

    public BoardWidget2(final DraughtsGame game, final SoundManager manager, final MeshData board,
                        final Drawable pathStyle,
                        final TextureAtlas.AtlasRegion blackPiece, final TextureAtlas.AtlasRegion whitePiece,
                        final TextureAtlas.AtlasRegion blackQueen, final TextureAtlas.AtlasRegion whiteQueen,
                        final Label.LabelStyle labelStyle, com.badlogic.gdx.graphics.glutils.ShaderProgram labelShader,
                        Drawable thinking, Label.LabelStyle smallStyle,
                        AssetDescriptor<com.badlogic.gdx.audio.Sound> moveSound, AssetDescriptor<com.badlogic.gdx.audio.Sound> errorSound) {
        super(game, new SquareLayout(game.getVariant() == 0 ? 10 : 8, board.width / (game.getVariant() == 0 ? 10 : 8),
                whitePiece.originalWidth / 2f), manager, errorSound);
        this.moveSound = moveSound;
        // Player 0 plays black and moves first: the preset gives seat 0 black and seat 1 white, the
        // colours of the seats' markers.
        this.pieces = new TextureAtlas.AtlasRegion[]{blackPiece, whitePiece};
        this.queens = new TextureAtlas.AtlasRegion[]{blackQueen, whiteQueen};
        final float cell = board.width / (game.getVariant() == 0 ? 10 : 8);
        this.pieceScale = cell * 0.85f / whitePiece.originalWidth;
        this.halfPiece = whitePiece.originalWidth / 2f;
        this.pathStyle = pathStyle;
        model.cardTable.addListener(this);
        shadowMode = 2;

        if (model.getConfig().countLocalOnSide(2) == 0) {
            layout.setMaxZoom(0.9f);
        }

        final Group boardGroup = new Group();
        boardGroup.setTransform(false);
        final MeshSpriteWidget boardImage = new MeshSpriteWidget(board);
        boardGroup.setSize(boardImage.getWidth(), boardImage.getHeight());
        boardGroup.addActor(boardImage);
        root.addActor(boardGroup);
        // Turned toward the first player, as the other board views do.
        boardGroup.setOrigin(Align.center);
        boardGroup.setRotation(model.getConfig().getSide(0) * 90f);
        boardGroup.setTransform(boardGroup.getRotation() != 0f);
        container = boardGroup;

        final Group pieceGroup = new Group();
        boardGroup.addActor(pieceGroup);

        for (int i = 0; i < model.cardTable.getElementCount(); i++) {
            final SlotNode node = model.cardTable.getElement(i);
            final RegionActor actor = new RegionActor(node, pieces[DraughtsGame.groupOf(node.index)]);
            node.setPayload(actor);
            pieceGroup.addActor(actor);
            actor.addListener(new ClickListener() {
                @Override
                public final void clicked(InputEvent event, float x, float y) {
                    if (!isFlagSet(model.getActiveMask())) return;
                    BoardWidget2.this.manager.playClick();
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
            actor.setScale(pieceScale);
            actor.setStateListener(stateHandler);
            actor.setHandler(new ShadowDragSource(node));
            dragAndDrop.addSource(actor.getHandler());
            showAsKing(node);
        }

        this.header = new SeatWidget(this, new TextureRegionDrawable(whitePiece), new ShaderLabel(labelShader, "", labelStyle), thinking, smallStyle);
        this.header.listener = new EdgeAligner(layout);
        addActor(header);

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

    /**
     * The upper piece of a stack is a crown: it shows the queen of its owner and takes no touch, so
     * the lower piece, whose key the moves carry, is the one picked up.
     */
    private void showAsKing(SlotNode node) {
        final RegionActor actor = node.getPayloadAs();
        final boolean crown = !DraughtsGame.isKingSquare(model.cardTable.slotOf(node.getKey()))
                && model.cardTable.indexInSlot(node.getKey()) > 0;
        actor.setRegion(crown ? queens[DraughtsGame.groupOf(node.index)] : pieces[DraughtsGame.groupOf(node.index)]);
        actor.setTouchable(crown ? Touchable.disabled : Touchable.enabled);
    }

    @Override
    public final void dispose() {
        super.dispose();
        header.dispose();
        model.cardTable.removeListener(this);
    }

    @Override
    public final void computeBounds(Rectangle rect) {
        rect.set(layout2.getBounds());
    }

    @Override
    public final void act(float delta) {
        // selectedIndex only lives from a start() until the next frame.
        selectedIndex = -1;
        super.act(delta);
    }

    @Override
    public final void start(int move, boolean player, boolean ai) {
        // Set before super.start, so the node changes raised from there see the chosen chain.
        this.selectedIndex = move;
        super.start(move, player, ai);
        manager.playSound(moveSound);
    }

    @Override
    public final void onNodeChanged(SlotNode node, int oldKey, int oldIndex, Object payload) {
        final int slot = model.cardTable.slotOf(node.getKey());
        final EffectActor actor = node.getPayloadAs();
        actor.clearActions();
        actor.setColor(Color.WHITE);
        showAsKing(node);

        // Captured pieces go back to a pile, where they are not shown.
        if (!layout2.isOccupied(slot)) {
            actor.animateVisibility(0.3f, false, 0.3f);
            return;
        }
        actor.setVisible(true);

        // The piece of a capture chain started this frame travels every hop.
        if (selectedIndex != -1 && model.squares.hasValue(selectedIndex)) {
            final IntArray steps = model.squares.getSteps(selectedIndex);
            if (steps != null && model.rules.getTarget(steps.peek()) == slot) {
                actor.toFront();
                final PolylinePath path = new PolylinePath(steps.size + 1);
                path.addPoint(new Vector2(actor.getX(), actor.getY()));
                for (int i = 0; i < steps.size; i++) {
                    layout2.getCellPosition(model.rules.getTarget(steps.get(i)), model.cardTable.indexInSlot(node.getKey()), scratch);
                    path.addPoint(new Vector2(scratch));
                }
                actor.moveAlongPath(0, path, 0.6f);
                return;
            }
        }

        scratch.set(actor.getX(), actor.getY());
        layout2.getCellPosition(slot, model.cardTable.indexInSlot(node.getKey()), scratch);
        // A crown taken from a pile appears on its square.
        if (!layout2.isOccupied(model.cardTable.slotOf(oldKey))) actor.setPosition(scratch.x, scratch.y);
        actor.moveTo(0, scratch.x, scratch.y, slot != model.cardTable.slotOf(oldKey) || layout2.contains2(payload));
    }

    /**
     * A capture chain also shows its hops, so that two chains ending on the same square can be told
     * apart. The ghost piece at the end plays the chain when clicked.
     */
    @Override
    public final Actor createShadow(final int move, final boolean moving, float delay) {
        final Actor ghost = super.createShadow(move, moving, delay);
        if (ghost == null || !model.squares.hasValue(move)) return ghost;
        final IntArray steps = model.squares.getSteps(move);
        final Group group = new Group();
        group.setTouchable(Touchable.childrenOnly);
        layout2.getCellPosition(model.rules.getPileIndex(steps.first()), 0, scratch);
        float x1 = scratch.x + halfPiece;
        float y1 = scratch.y + halfPiece;
        final float thickness = halfPiece * pieceScale * 0.5f;
        for (int i = 0; i < steps.size; i++) {
            layout2.getCellPosition(model.rules.getTarget(steps.get(i)), 0, scratch);
            final float x2 = scratch.x + halfPiece;
            final float y2 = scratch.y + halfPiece;
            final Image hop = new Image(pathStyle);
            hop.getColor().set(1.0f, 0.5f, 1.0f, 0.5f);
            hop.setSize(Vector2.len(x2 - x1, y2 - y1), thickness);
            hop.setOrigin(0, thickness / 2);
            hop.setPosition(x1, y1 - thickness / 2);
            hop.setRotation(MathUtils.atan2(y2 - y1, x2 - x1) * MathUtils.radiansToDegrees);
            group.addActor(hop);
            x1 = x2;
            y1 = y2;
        }
        group.addActor(ghost);
        group.setColor(1, 1, 1, 0);
        group.addAction(Actions.delay(delay, Actions.fadeIn(0.5f, Interpolation.pow2Out)));
        return group;
    }
}
