/*
 * Builds the scene2d view of a NeutronGame board on top of the ShadowLayer base. The constructor
 * makes a board group, rotated by quarter turns, holding the mesh background, a margin and one
 * actor per SlotMap node, and stores each actor as that node's payload. Cell clicks either select
 * the cell or show shadows for it, and cells are also registered as drag sources. BoardGeometry
 * gives the base cell positions and hit tests on a grid of 256-unit squares. GlowCell draws
 * ownerless cells as nested rings plus eight additive glow sprites that drift over time.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TransformDrawable;

import org.welvidex.games.NeutronGame;
import org.welvidex.games.NeutronGame.NeutronSetup;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.widgets.EdgeAligner;
import org.welvidex.backgammon.widgets.EffectActor;
import org.welvidex.backgammon.widgets.HitTestBase;
import org.welvidex.backgammon.widgets.MarginActor;
import org.welvidex.backgammon.widgets.MeshData;
import org.welvidex.backgammon.widgets.MeshSpriteWidget;
import org.welvidex.backgammon.widgets.PawnMover;
import org.welvidex.backgammon.widgets.RegionActor;
import org.welvidex.backgammon.widgets.SeatWidget;
import org.welvidex.backgammon.widgets.ShadowLayer;
import org.welvidex.backgammon.widgets.ShaderLabel;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

/**
 * Board view for {@link NeutronGame}: cells laid out on a square grid over a mesh background.
 */
public final class LevelBoardActor extends ShadowLayer<NeutronSetup, NeutronGame> {
    /**
     * Played after every base start() call, in addition to the piece sound passed to the base.
     */
    final private AssetDescriptor<com.badlogic.gdx.audio.Sound> cellSource;
    /**
     * backDrawable wraps outlineRegion and is drawn by GlowCell as the frame behind its rings.
     */
    final private TransformDrawable ringDrawable, glowDrawable, backDrawable;
    /**
     * Built over model.cardTable and layout2, and released in dispose().
     */
    final private PawnMover highlighter;
    final private SeatWidget infoButton;

    public LevelBoardActor(final NeutronGame model, final SoundManager manager, final MeshData boardMesh,
                           final TextureAtlas.AtlasRegion outlineRegion, final TextureAtlas.AtlasRegion altOutlineRegion,
                           final TransformDrawable ringDrawable,
                           final TransformDrawable glowDrawable, final Label.LabelStyle labelStyle,
                           final com.badlogic.gdx.graphics.glutils.ShaderProgram shaderHandler,
                           final Drawable seatButtonStyle,
                           final Label.LabelStyle seatNameStyle,
                           AssetDescriptor<com.badlogic.gdx.audio.Sound> cellSoundSource,
                           AssetDescriptor<com.badlogic.gdx.audio.Sound> pieceSoundSource) {
        super(model, new BoardGeometry(model), manager, pieceSoundSource);
        this.cellSource = cellSoundSource;
        this.ringDrawable = ringDrawable;
        this.glowDrawable = glowDrawable;
        this.backDrawable = new TextureRegionDrawable(outlineRegion);
        this.highlighter = new PawnMover(model.cardTable, layout2);

        // When the model's config reports zero for countLocalOnSide(2), the zoom is capped at 0.9.
        if (model.getConfig().countLocalOnSide(2) == 0)
            layout.setMaxZoom(0.9f);

        shadowMode = 2;

        // Board group: background, margin and cells
        final Group container = new Group();
        container.setPosition(-48f, -48f);
        final MeshSpriteWidget boardBack = new MeshSpriteWidget(boardMesh);
        // The size must be set before setOrigin(1), because the centered origin is computed from
        // the current width and height; with zero size the rotation below would pivot on a corner.
        container.setSize(boardBack.getWidth(), boardBack.getHeight());
        container.addActor(new MarginActor(0f).setPadding(56f));
        // 1: centered origin
        container.setOrigin(1);
        // Side 0's config value gives quarter turns, for example 1 gives 90 degrees and 2 gives
        // 180.
        container.setRotation(model.getConfig().getSide(0) * 90f);
        // Transform is switched on only when rotated, because a Group without transform ignores
        // its rotation when drawing children.
        container.setTransform(container.getRotation() != 0);
        // Children draw in insertion order, so the margin lies below the background and the cell
        // group added next lies above both.
        container.addActor(boardBack);
        root.addActor(container);

        // Cells go into their own group inside the board group
        final Group cellGroup = new Group();
        container.addActor(cellGroup);
        // Stored in the base field so that code working on container, such as placing shadows,
        // uses this board group.
        this.container = container;

        // Create cell actors
        for (int i = 0; i < model.cardTable.getElementCount(); i++) {
            final SlotMap.SlotNode node = model.cardTable.getElement(i);
            final EffectActor cell;

            final int owner = NeutronGame.ownerOf(node);
            if (owner == -1) {
                // no owner: animated glow cell
                cell = new GlowCell(node);
            } else {
                // Owner -1 has already been handled, so owner 0 gets outlineRegion and positive
                // owners get altOutlineRegion.
                cell = new RegionActor(node, owner <= 0 ? outlineRegion : altOutlineRegion);
                cell.setScale(2);
            }
            // The payload links the model node back to its actor, so code holding only the node
            // can reach the view.
            node.setPayload(cell);
            cellGroup.addActor(cell);

            cell.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Clicks do nothing unless isFlagSet accepts the model's current active mask.
                    if (!isFlagSet(model.getActiveMask()))
                        return;

                    manager.playClick();
                    // Cancels touch focus held by other listeners, so a drag started elsewhere
                    // does not continue after this click.
                    getStage().cancelTouchFocusExcept(null, null);
                    // Old shadows are cleared before either branch, so targets from a previous
                    // selection never stay visible.
                    clearShadows();

                    // A node without a match becomes the selection; a node with a match resets
                    // passCount and shows its shadows instead.
                    if (!model.hasMatch(node.getKey())) {
                        select(node);
                    } else {
                        passCount = 0;
                        showShadowsFor(node);
                    }
                }
            });
            cell.setStateListener(stateHandler);
            cell.setHandler(new ShadowDragSource(node));
            // Each cell is a drag source as well as a click target, so moves can be made either
            // way.
            dragAndDrop.addSource(cell.getHandler());
        }

        // Seat widget showing the side's piece as chip
        final Drawable chipStyle =
            new TextureRegionDrawable(outlineRegion);
        final Drawable passStyle =
            new TextureRegionDrawable(altOutlineRegion);

        // The chip picks its drawable from the lowest set bit of activeMask: 0b01 gives bit 0 and
        // chipStyle, and 0b10 gives bit 1 and passStyle. Its alpha is forced to 0 and its scale to
        // 0.75.
        infoButton = new SeatWidget(this, new Image(), new ShaderLabel(shaderHandler, "", labelStyle), seatButtonStyle, seatNameStyle) {
            @Override
            public void updateVisuals() {
                super.updateVisuals();
                // Zero has no set bit and a negative mask has the sign bit, so both keep the base
                // visuals only.
                if (activeMask <= 0)
                    return;

                int side = Integer.numberOfTrailingZeros(activeMask);
                chip.setColor(1f, 1f, 1f, 0f);
                chip.setScale(0.75f);
                ((Image) chip).setDrawable(side == 0 ? chipStyle : passStyle);
                // 20: bottom right origin
                chip.setOrigin(20);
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
                // Events already handled by a child are skipped, so only clicks left unhandled
                // clear the selection.
                if (event.isHandled())
                    return;
                select(null);
            }
        });

        // Runs once every child exists, so the layout takes in the board group and the seat
        // widget.
        relayout();
    }

    @Override
    public void dispose() {
        super.dispose();
        infoButton.dispose();
        highlighter.dispose();
    }

    @Override
    public void computeBounds(Rectangle aabb) {
        // Square side is (size*4 + 0.5)*64, for example size 5 gives 20.5*64 = 1312 units.
        aabb.set(0, 0, (model.size * 4 + 0.5f) * 64f, (model.size * 4 + 0.5f) * 64f);
    }

    @Override
    public void start(int pol, boolean withSound, boolean onMove) {
        super.start(pol, withSound, onMove);
        manager.playSound(cellSource);
    }

    /** Cell positions and hit testing on the square grid. */
    final static class BoardGeometry extends HitTestBase {
        private final NeutronGame model;

        BoardGeometry(NeutronGame model) {
            this.model = model;
        }

        @Override
        public int getVertexCount(int position) {
            return 1;
        }

        @Override
        public void getCellPosition(int nodeIndex, int localIndex, Vector2 outPos) {
            // For an unoccupied node, outPos is left as the caller passed it.
            if (!isOccupied(nodeIndex)) return;
            // Each cell spans 4*64 = 256 units, and the point sits 64 units in; column 2 row 1
            // gives (576, 320).
            outPos.set(
                model.column(nodeIndex) * 4 * 64 + 128 - 64,
                model.row(nodeIndex) * 4 * 64 + 128 - 64);
        }

        @Override
        public int indexAt(float localX, float localY) {
            // Hit testing covers size*size cells of 256 by 256 units.
            int maxCells = model.size * model.size;
            return findHitIndex(localX, localY, maxCells, 256f, 256f);
        }

        @Override
        public Rectangle getBounds() {
            // Same square extent as computeBounds in the outer class.
            return new Rectangle(0, 0, (model.size * 4 + 0.5f) * 64f, (model.size * 4 + 0.5f) * 64f);
        }

        @Override
        public Vector2 getExtraSize() {
            return new Vector2((model.size * 4 + 0.5f) * 64f, (model.size * 4 + 0.5f) * 64f);
        }
    }

    final class GlowCell extends EffectActor {
        /**
         * Animation clock, started at a random value from 0 to 12345 so that cells do not glow in
         * step, then advanced by each act() delta.
         */
        private float d1;

        GlowCell(SlotMap.SlotNode data) {
            super(data);
            setSize(256f, 256f);
            d1 = MathUtils.random(12345);
        }

        @Override
        public Actor newInstance() {
            // The copy wraps a new SlotNode built from this cell's data and gets its own random
            // phase.
            return new GlowCell(new SlotMap.SlotNode(data));
        }


        @Override
        public void act(float delta) {
            super.act(delta);
            this.d1 += delta;
        }

        @Override
        public void draw(Batch g, float parentAlpha) {
            // A 64-unit inset on every side: a 256-unit cell leaves a 128-unit frame area.
            float x0 = getX() + 64;
            float y0 = getY() + 64;
            float w0 = getWidth() - 128;
            float h0 = getHeight() - 128;

            float alfa = getColor().a * parentAlpha;
            final float A = 12;

            g.setColor(1, 1, 1, alfa);

            backDrawable.draw(g, x0, y0 + 1, w0 - 1, h0 - 1);
            // Rings are inset by A=12 more per side, so 128 shrinks to 104.
            x0 += A;
            y0 += A;
            w0 -= 2 * A;
            h0 -= 2 * A;

            // Ring outlines
            g.setColor(0.1f, 0.8f, 1f, alfa);
            ringDrawable.draw(g, x0, y0, w0, h0);

            g.setColor(1, 1, 1, alfa);
            // The inner white ring is 32 units further in: 104 - 64 = 40 units wide.
            ringDrawable.draw(g, x0 + 32, y0 + 32, w0 - 64, h0 - 64);

            // Animated soft glow effects, blended additively
            int sfactor = g.getBlendSrcFunc();
            int dfactor = g.getBlendDstFunc();
            // GL_SRC_ALPHA, GL_ONE
            g.setBlendFunction(770, 1);
            final float GFX = 0.25f;

            g.setColor(1, 1, 1, GFX * alfa);
            // d0 is half the ring width, 52 for a 256 cell, and x0/y0 move to the cell center.
            float d0 = w0 * 0.5f;
            x0 += d0;
            y0 += h0 * 0.5f;

            for (int ii = 0; ii < 8; ii++) {
                // Generate lissajous xy-coordinates within circle
                float r = 0.8f * d0;
                float a1 = ii * 123 + d1 * 20f;
                float a2 = d1 * 80f + ii * 456;
                float cos1 = MathUtils.cosDeg(a1);
                float sin1 = MathUtils.sinDeg(a1);
                float cos2 = MathUtils.cosDeg(a2);
                float sin2 = MathUtils.sinDeg(a2) * 0.5f;
                // Rotates the vector (cos2, sin2) by a1; with sin2 halved its length lies between
                // 0.5 and 1, so dist runs from -0.4 to 0.35.
                float dx = cos1 * cos2 - sin1 * sin2;
                float dy = sin1 * cos2 + cos1 * sin2;
                float dist = dx * dx + dy * dy - 0.65f;
                // Size peaks at 0.8*d0 (41.6) where dist is 0 and shrinks toward the ends, for
                // example dist -0.4 gives 0.16*d0; the max keeps it non-negative.
                float fd = d0 * Math.max(0, 0.8f - dist * 4 * dist);
                // Animate along lissajous-curve
                float fx = x0 + dx * r;
                float fy = y0 + dy * r;

                g.setColor(1, 1, 1, GFX * alfa);
                ringDrawable.draw(g, fx - fd / 4, fy - fd / 4, fd / 2, fd / 2);

                g.setColor(1, 1, 1, 0.75f * alfa);
                // The glow is fd wide, centered on (fx, fy), and rotated a2 degrees about its own
                // center.
                glowDrawable.draw(g, fx - fd / 2, fy - fd / 2, fd / 2, fd / 2, fd, fd, 1, 1, a2);
            }
            g.setBlendFunction(sfactor, dfactor);
        }

    }
}
