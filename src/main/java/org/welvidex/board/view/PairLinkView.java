/*
 * Renders a Shisensho tile board and handles tile taps: a first tap selects a tile and a second
 * tap on a same-tier tile looks for a matching pair among the model's history entries. On a match
 * it starts that entry, slides both tiles toward the link's turning line and draws the link as
 * thin image segments that fade out. TileLayouter places each tile from its model column and row,
 * rotating the grid when the view is taller than wide. act() watches tile metrics, the "highlight"
 * preference and orientation, and calls relayout() when any of them changes. selectedTile is the
 * one piece of selection state shared by tap handling, state refresh and per-frame updates.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.IntArray;

import org.welvidex.backgammon.widgets.AbstractCardBoard;
import org.welvidex.backgammon.widgets.CardView;
import org.welvidex.backgammon.widgets.CountedAction;
import org.welvidex.backgammon.widgets.EffectActor;
import org.welvidex.backgammon.widgets.Opacity;
import org.welvidex.backgammon.widgets.PawnLayout;
import org.welvidex.backgammon.widgets.PawnPosition;
import org.welvidex.backgammon.widgets.ViewPanZoom;
import org.welvidex.games.Shisensho;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.RankCalc;
import org.welvidex.backgammon.model.Slot;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

/**
 * Presentation of a {@link Shisensho} model on top of an {@link AbstractCardBoard}.
 * Selecting two matching tiles that can be linked draws the link between them and removes the pair.
 * <p>
 * Options:
 * <ul>
 * <li>{@code highlight} tint the tiles that cannot currently be played</li>
 * </ul>
 */
public final class PairLinkView extends AbstractCardBoard<Shisensho.ShisenshoDef, Shisensho> {
    /**
     * Tint applied to the selected tile; onStateChanged and act reapply it so base-color refreshes
     * do not hide the selection.
     */
    private final Color highlightColor = Color.GREEN;
    /**
     * Source of sprite width, height, layer depth and a metrics index; every position and bound in
     * this class is a multiple of these sizes.
     */
    private final CardView.CardViewSource tileMetrics;
    /**
     * Sound asset played once for each matched pair.
     */
    private final AssetDescriptor<com.badlogic.gdx.audio.Sound> listener;
    private final com.badlogic.gdx.scenes.scene2d.utils.Drawable lineDrawable;
    /**
     * The currently selected tile, or null; onNodeTapped sets and clears it, while onStateChanged
     * and act only recolor it.
     */
    private CardView selectedTile;
    /**
     * Metrics index at the last relayout; act compares it with tileMetrics.getIndex() to detect a
     * metrics change.
     */
    private int cachedLayoutKey;
    /**
     * Last seen value of the "highlight" preference; starts false, so the first act() sees a
     * change whenever the stored value is true.
     */
    private boolean highlightEnabled = false;

    public PairLinkView(
            Shisensho state_model, SoundManager soundManager, CardView.CardViewSource tileMetrics,
            com.badlogic.gdx.scenes.scene2d.utils.Drawable lineDrawable, AssetDescriptor<com.badlogic.gdx.audio.Sound> listener,
            AssetDescriptor<com.badlogic.gdx.audio.Sound> back_texture) {
        // The last argument, a sound asset, is passed straight to the base board.
        super(state_model, soundManager, back_texture);
        this.tileMetrics = tileMetrics;
        this.listener = listener;
        this.lineDrawable = lineDrawable;
        // boardGroup must be set before initBoard so the base board builds into the tile metrics'
        // parent group.
        boardGroup = tileMetrics.getParentGroup();
        initBoard();
        // The drag-drop helper gets the card table's elements only after initBoard has run.
        dragDrop.addPawns(state_model.cardTable.getElements());

        // Pan and zoom operate on the same group and layout that tiles are placed in.
        ViewPanZoom vpz = new ViewPanZoom();
        vpz.attach(boardGroup, layout);
    }

    /**
     * Registers the "highlight" flag with default true, the same default every getBoolean read in
     * this class uses.
     */
    public static void addHighlightOption(Preset<?> prst) {
        prst.addBool("highlight", true);
    }

    @Override
    public final PawnLayout<SlotNode> createLayout() {
        return new TileLayouter();
    }

    @Override
    public final EffectActor createActor(SlotNode node) {
        // One CardView per slot node; sizing = true is set before the actor is returned to the
        // base board.
        CardView cardView = new CardView(tileMetrics, node);
        cardView.sizing = true;
        return cardView;
    }

    @Override
    public final void onStateChanged() {
        // The base refresh runs first, and the colors below are then set on top of it.
        super.onStateChanged();

        // With highlight on, each tile gets its color from tileColor; with it off, all 144
        // elements are reset to white.
        if (model.getConfig().game.getPrefs().getBoolean("highlight", true)) {
            for (int i = 0; i < 144; ++i) {
                SlotNode node = model.cardTable.getElement(i);
                CardView cardView = (CardView) node.getPayloadAs();
                cardView.setOriginalColor(tileColor(node));
            }
        } else {
            for (int i = 0; i < 144; ++i) {
                SlotNode node = model.cardTable.getElement(i);
                ((CardView) node.getPayloadAs()).setOriginalColor(Color.WHITE);
            }
        }

        // Recoloring the tiles above would drop the green tint, so the selected tile gets it back
        // last.
        if (selectedTile != null) {
            selectedTile.setOriginalColor(highlightColor);
        }
    }

    @Override
    public final void onNodeTapped(SlotNode node, int pointer) {
        // cardView may be null; the checks below treat a null payload like tapping empty space.
        CardView cardView = (CardView) node.getPayloadAs();
        // Taps on tiles whose slot is none (tiles already removed) are ignored before the
        // selection is changed.
        if (cardView != null && Shisensho.isNone(model.cardTable.slotOf(cardView.data.getKey()))) return;

        // Clears the previous selection's animations, scale and tint first, so every branch below
        // starts from a plain tile.
        if (selectedTile != null) {
            selectedTile.clearActions();
            selectedTile.setScale(1);
            selectedTile.setOriginalColor(tileColor(selectedTile.data));
        }

        // Tapping the selected tile again only deselects it.
        if (cardView == selectedTile) {
            selectedTile = null;
        } else if (selectedTile == null || cardView == null || (RankCalc.tierOf(selectedTile.data.getIndex()) != RankCalc.tierOf(cardView.data.getIndex()))) {
            if (selectedTile != null) {
                selectedTile.clearActions();
            }
            selectedTile = cardView;

            if (selectedTile != null) {
                // A playable tile is tinted green at normal scale; an unplayable one is handed to
                // attach() as a Slot instead.
                if (model.isPlayable(selectedTile.data)) {
                    selectedTile.clearActions();
                    selectedTile.setOriginalColor(highlightColor);
                    selectedTile.setScale(1);
                } else {
                    attach((Slot) selectedTile.data);
                }
            }
        } else {
            // Same tier: scan the history entries for a pair whose two tile slots equal s1 and s2
            // in either order.
            IntArray history = model.getHistory();
            int s1 = model.cardTable.slotOf(selectedTile.data.getKey());
            int s2 = model.cardTable.slotOf(cardView.data.getKey());

            for (int i = 0; i < history.size; i++) {
                int index = history.get(i);
                if ((model.pairs.firstTile(index) == s1 && model.pairs.secondTile(index) == s2) ||
                        (model.pairs.secondTile(index) == s1 && model.pairs.firstTile(index) == s2)) {

                    // found a link
                    EffectActor s1card = (EffectActor) model.cardTable.getSlotHead(s1).getPayloadAs(),
                            s2card = (EffectActor) model.cardTable.getSlotHead(s2).getPayloadAs();
                    // Selection is cleared before start() so later refreshes do not tint a tile
                    // that is being removed.
                    selectedTile = null;
                    start(index, true, false);
                    // Both cards' timelines are cleared with flag mask 7 before the link animation
                    // is set up.
                    s1card.getTimeline().removeByFlags(7);
                    s2card.getTimeline().removeByFlags(7);
                    manager.playSound(listener);

                    // turn selects which branch below draws the link; pos is the grid line where
                    // the link turns.
                    final int turn = model.pairs.direction(index);
                    final int pos = model.pairs.turnIndex(index);
                    final float xstep = tileMetrics.getSpriteWidth();
                    final float ystep = tileMetrics.getSpriteHeight();

                    // The group is offset by half a tile, so segment coordinates given at tile
                    // origins land on tile centers; toBack keeps the lines under the tiles.
                    com.badlogic.gdx.scenes.scene2d.Group archor = new LinkGroup();
                    archor.setPosition(xstep * 0.5f, ystep * 0.5f);
                    boardGroup.addActor(archor);
                    archor.toBack();

                    // The line group waits 0.2 s, fades to alpha 0 over 0.5 s and removes itself;
                    // CountedAction ties the sequence to stateHandler.
                    archor.addAction(CountedAction.obtain(stateHandler, Actions.sequence(
                            Actions.delay(0.2f), Actions.alpha(0.0f, 0.5f, null), Actions.removeActor())));

                    // Half the line thickness: every segment is 2 * off = 8 units wide across its
                    // short side.
                    final float off = 4;
                    // Landscape uses the model's grid directly, matching the landscape mapping in
                    // TileLayouter.applyState.
                    if (getWidth() > getHeight()) {//landscape
                        if (turn == 1) {//horizontal
                            //move to collapsed position
                            s1card.moveToPosition(0f, pos * xstep, s1card.getY(), true, 0.25f);
                            s2card.moveToPosition(0f, pos * xstep, s2card.getY(), true, 0.25f);

                            //move to vertical line
                            float c = (s1card.getY() + s2card.getY()) * 0.5f;
                            s1card.moveToPosition(0.25f, pos * xstep, c, true, 0.25f);
                            s2card.moveToPosition(0.25f, pos * xstep, c, true, 0.25f);

                            //line between s1 and vertical line
                            if (s1card.getX() < pos * xstep - off) {
                                archor.addActor(createSegment(s1card.getX() + xstep * 0.5f, s1card.getY() - off,
                                        pos * xstep - off, s1card.getY() + off));
                            } else if (s1card.getX() > pos * xstep + off) {
                                archor.addActor(createSegment(s1card.getX() - xstep * 0.5f, s1card.getY() - off,
                                        pos * xstep + off, s1card.getY() + off));
                            }

                            //line between s2 and vertical line
                            if (s2card.getX() < pos * xstep - off) {
                                archor.addActor(createSegment(s2card.getX() + xstep * 0.5f, s2card.getY() - off,
                                        pos * xstep - off, s2card.getY() + off));
                            } else if (s2card.getX() > pos * xstep + off) {
                                archor.addActor(createSegment(s2card.getX() - xstep * 0.5f, s2card.getY() - off,
                                        pos * xstep + off, s2card.getY() + off));
                            }

                            //vertical line between s1 and s2
                            if (s1card.getY() > s2card.getY()) {
                                archor.addActor(createSegment(pos * xstep - off, s1card.getY() + off,
                                        pos * xstep + off, s2card.getY() - off));
                            } else if (s1card.getY() < s2card.getY()) {
                                archor.addActor(createSegment(pos * xstep - off, s1card.getY() - off,
                                        pos * xstep + off, s2card.getY() + off));
                            }
                        } else {//vertical
                            //move to collapsed position
                            s1card.moveToPosition(0f, s1card.getX(), pos * ystep, true, 0.25f);
                            s2card.moveToPosition(0f, s2card.getX(), pos * ystep, true, 0.25f);

                            //move to horizontal line
                            final float c = (s1card.getX() + s2card.getX()) * 0.5f;
                            s1card.moveToPosition(0.25f, c, pos * ystep, true, 0.25f);
                            s2card.moveToPosition(0.25f, c, pos * ystep, true, 0.25f);

                            //line between s1 and horizontal line
                            if (s1card.getY() < pos * ystep - off) {
                                archor.addActor(createSegment(s1card.getX() - off, s1card.getY() + ystep * 0.5f,
                                        s1card.getX() + off, pos * ystep - off));
                            } else if (s1card.getY() > pos * ystep + off) {
                                archor.addActor(createSegment(s1card.getX() - off, s1card.getY() - ystep * 0.5f,
                                        s1card.getX() + off, pos * ystep + off));
                            }

                            //line between s2 and horizontal line
                            if (s2card.getY() < pos * ystep - off) {
                                archor.addActor(createSegment(s2card.getX() - off, s2card.getY() + ystep * 0.5f,
                                        s2card.getX() + off, pos * ystep - off));
                            } else if (s2card.getY() > pos * ystep + off) {
                                archor.addActor(createSegment(s2card.getX() - off, s2card.getY() - ystep * 0.5f,
                                        s2card.getX() + off, pos * ystep + off));
                            }

                            //horizontal line between s1 and s2
                            if (s1card.getX() > s2card.getX()) {
                                archor.addActor(createSegment(s1card.getX() + off, pos * ystep - off,
                                        s2card.getX() - off, pos * ystep + off));
                            } else if (s1card.getX() < s2card.getX()) {
                                archor.addActor(createSegment(s1card.getX() - off, pos * ystep - off,
                                        s2card.getX() + off, pos * ystep + off));
                            }
                        }
                    } else {//portrait
                        // In portrait the grid is rotated, so turn 0 gives a vertical screen line
                        // here, while in landscape turn 1 does.
                        if (turn == 0) {//horizontal
                            // Mirrors the turning line the same way applyState maps rows to screen
                            // columns: pos = 2 gives x = 6, so the line sits at 6 * xstep.
                            float x = 8 - pos;

                            //move to collapsed position
                            s1card.moveToPosition(0f, x * xstep, s1card.getY(), true, 0.25f);
                            s2card.moveToPosition(0f, x * xstep, s2card.getY(), true, 0.25f);

                            //move to vertical line
                            float c = (s1card.getY() + s2card.getY()) * 0.5f;
                            s1card.moveToPosition(0.25f, x * xstep, c, true, 0.25f);
                            s2card.moveToPosition(0.25f, x * xstep, c, true, 0.25f);

                            //line between s1 and vertical line
                            if (s1card.getX() < x * xstep - off) {
                                archor.addActor(createSegment(s1card.getX() + xstep * 0.5f, s1card.getY() - off,
                                        x * xstep - off, s1card.getY() + off));
                            } else if (s1card.getX() > x * xstep + off) {
                                archor.addActor(createSegment(s1card.getX() - xstep * 0.5f, s1card.getY() - off,
                                        x * xstep + off, s1card.getY() + off));
                            }

                            //line between s2 and vertical line
                            if (s2card.getX() < x * xstep - off) {
                                archor.addActor(createSegment(s2card.getX() + xstep * 0.5f, s2card.getY() - off,
                                        x * xstep - off, s2card.getY() + off));
                            } else if (s2card.getX() > x * xstep + off) {
                                archor.addActor(createSegment(s2card.getX() - xstep * 0.5f, s2card.getY() - off,
                                        x * xstep + off, s2card.getY() + off));
                            }

                            //vertical line between s1 and s2
                            if (s1card.getY() > s2card.getY()) {
                                archor.addActor(createSegment(x * xstep - off, s1card.getY() + off,
                                        x * xstep + off, s2card.getY() - off));
                            } else if (s1card.getY() < s2card.getY()) {
                                archor.addActor(createSegment(x * xstep - off, s1card.getY() - off,
                                        x * xstep + off, s2card.getY() + off));
                            }
                        } else {//vertical
                            //move to collapsed position
                            s1card.moveToPosition(0f, s1card.getX(), pos * ystep, true, 0.25f);
                            s2card.moveToPosition(0f, s2card.getX(), pos * ystep, true, 0.25f);

                            //move to horizontal line
                            final float c = (s1card.getX() + s2card.getX()) * 0.5f;
                            s1card.moveToPosition(0.25f, c, pos * ystep, true, 0.25f);
                            s2card.moveToPosition(0.25f, c, pos * ystep, true, 0.25f);

                            //line between s1 and horizontal line
                            if (s1card.getY() < pos * ystep - off) {
                                archor.addActor(createSegment(s1card.getX() - off, s1card.getY() + ystep * 0.5f,
                                        s1card.getX() + off, pos * ystep - off));
                            } else if (s1card.getY() > pos * ystep + off) {
                                archor.addActor(createSegment(s1card.getX() - off, s1card.getY() - ystep * 0.5f,
                                        s1card.getX() + off, pos * ystep + off));
                            }

                            //line between s2 and horizontal line
                            if (s2card.getY() < pos * ystep - off) {
                                archor.addActor(createSegment(s2card.getX() - off, s2card.getY() + ystep * 0.5f,
                                        s2card.getX() + off, pos * ystep - off));
                            } else if (s2card.getY() > pos * ystep + off) {
                                archor.addActor(createSegment(s2card.getX() - off, s2card.getY() - ystep * 0.5f,
                                        s2card.getX() + off, pos * ystep + off));
                            }

                            //horizontal line between s1 and s2
                            if (s1card.getX() > s2card.getX()) {
                                archor.addActor(createSegment(s1card.getX() + off, pos * ystep - off,
                                        s2card.getX() - off, pos * ystep + off));
                            } else if (s1card.getX() < s2card.getX()) {
                                archor.addActor(createSegment(s1card.getX() - off, pos * ystep - off,
                                        s2card.getX() + off, pos * ystep + off));
                            }
                        }
                    }

                    // Both matched cards get the same scale animation; the return below skips the
                    // fallback selection.
                    s1card.animateScale(0.25f, 3f, 3f, 0.5f);
                    s2card.animateScale(0.25f, 3f, 3f, 0.5f);
                    return;
                }
            }

            // no link found: select the new tile instead
            selectedTile.clearActions();
            // No history entry links the two tiles, so the tapped tile becomes the new selection
            // under the same playable or attach rule as above.
            selectedTile = cardView;
            if (selectedTile != null) {
                if (model.isPlayable(selectedTile.data)) {
                    selectedTile.clearActions();
                    selectedTile.setOriginalColor(highlightColor);
                    selectedTile.setScale(1);
                } else {
                    attach((Slot) selectedTile.data);
                }
            }
        }
    }

    private Image createSegment(float x1, float y1, float x2, float y2) {
        Image image = new Image(lineDrawable);
        // Width and height are taken as x2 - x1 and y2 - y1, so callers pass the two corners of
        // the segment rectangle.
        image.setBounds(x1, y1, x2 - x1, y2 - y1);
        return image;
    }

    @Override
    public final void act(float delta) {
        super.act(delta);

        // Relayout when the tile metrics changed.
        if (tileMetrics.getIndex() != cachedLayoutKey) {
            // relayout() stores the new metrics index, so this fires once for each change.
            relayout();
        }

        if (selectedTile != null) {
            // Reapplied every frame so relayouts or color resets cannot leave the selected tile
            // untinted.
            selectedTile.setOriginalColor(highlightColor);
        }

        // Toggling the preference triggers a relayout, which refreshes tile colors through the
        // base board.
        boolean onf = model.getConfig().game.getPrefs().getBoolean("highlight", true);
        if (highlightEnabled != onf) {
            highlightEnabled = onf;
            relayout();
        }

        TileLayouter layouter1 = (TileLayouter) pawnLayout;
        boolean landscape = getWidth() > getHeight();
        // Orientation is decided by the view's own size; the layouter flag is updated before
        // relayout so applyState uses the new mapping.
        boolean d = layouter1.landscape != landscape;

        if (d) {
            layouter1.landscape = landscape;
        }

        if (d) {
            relayout();
        }
    }

    private Color tileColor(SlotNode node) {
        // Returns white with highlight off; with it on, only tiles still on the board that are not
        // playable are gray.
        if (!model.getConfig().game.getPrefs().getBoolean("highlight", true)) return Color.WHITE;
        if (!Shisensho.isNone(model.cardTable.slotOf(node.getKey())) && !model.isPlayable(node)) {
            return Color.LIGHT_GRAY;
        } else return Color.WHITE;
    }

    @Override
    public final void relayout() {
        // The key is stored before the base relayout so act() sees the metrics as current.
        cachedLayoutKey = tileMetrics.getIndex();
        super.relayout();
    }

    /** Container for the segments of a link line. */
    static final class LinkGroup extends com.badlogic.gdx.scenes.scene2d.Group implements Opacity {
        @Override
        public final float getOpacity() {
            // Reports opacity 0, and setOpacity below leaves the group unchanged.
            return 0;
        }

        @Override
        public final void setOpacity(float alpha) {
        }
    }

    final class TileLayouter implements PawnLayout {
        /**
         * Set by act() from the view's width and height; it picks the grid mapping used by every
         * method of this class.
         */
        boolean landscape;

        @Override
        public final void applyState(Slot s, PawnPosition p) {
            SlotNode s1 = (SlotNode) s;
            p.reset();
            // Removed tiles keep their current actor position, taken by captureFrom, and are
            // hidden rather than moved.
            if (Shisensho.isNone(model.cardTable.slotOf(s1.getKey()))) {
                p.captureFrom((EffectActor) s1.getPayloadAs());
                p.parent = boardGroup;
                p.visible = false;
                p.z = 0;
            } else {
                // Grid coordinates come from the model; both orientations put tiles on the board
                // group at z 0.
                final int x = PairLinkView.this.model.column(s1);
                final int y = PairLinkView.this.model.row(s1);
                if (landscape) {
                    p.x = x * tileMetrics.getSpriteWidth();
                    p.y = y * tileMetrics.getSpriteHeight();
                } else {
                    // Portrait rotates the grid: model column 5, row 2 goes to screen x = 6 *
                    // width, y = 5 * height.
                    p.x = (8 - y) * tileMetrics.getSpriteWidth();
                    p.y = x * tileMetrics.getSpriteHeight();
                }
                p.z = 0;
                p.parent = boardGroup;
                p.visible = true;
            }
        }

        @Override
        public final Rectangle computeBounds(com.badlogic.gdx.scenes.scene2d.Group actor, Rectangle reuse) {
            // The board is 16 by 9 tiles in landscape and 9 by 16 in portrait, plus one layer
            // depth each way for the tile thickness.
            if (landscape)
                return reuse.set(0, 0,
                        16 * tileMetrics.getSpriteWidth() + tileMetrics.getLayer(),
                        9 * tileMetrics.getSpriteHeight() + tileMetrics.getLayer());
            else
                return reuse.set(0, 0,
                        9 * tileMetrics.getSpriteWidth() + tileMetrics.getLayer(),
                        16 * tileMetrics.getSpriteHeight() + tileMetrics.getLayer());
        }

        @Override
        public final Vector2 computePosition(com.badlogic.gdx.scenes.scene2d.Group actor, Vector2 reuse) {
            // Returns the same width and height as computeBounds, packed into a vector.
            if (landscape)
                return reuse.set(16 * tileMetrics.getSpriteWidth() + tileMetrics.getLayer(),
                        9 * tileMetrics.getSpriteHeight() + tileMetrics.getLayer());
            else
                return reuse.set(9 * tileMetrics.getSpriteWidth() + tileMetrics.getLayer(),
                        16 * tileMetrics.getSpriteHeight() + tileMetrics.getLayer());
        }

        @Override
        public final Rectangle computeOffsetBounds(com.badlogic.gdx.scenes.scene2d.Group actor, Rectangle reuse) {
            // Offset bounds are the same as the plain bounds, as the layout adds no margin.
            return computeBounds(actor, reuse);
        }
    }
}
