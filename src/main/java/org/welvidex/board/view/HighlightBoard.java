/*
 * Shows a Mahjong layout of 144 elements as tiles placed on a half-sprite grid from the model's x,
 * y and layer. It tints tiles according to the "highlight" preference. Two taps on tiles of the
 * same tier look in the model history for a move pairing them; when one is found, the move starts
 * and both tiles fly along Bezier curves to their midpoint. act relayouts when the view source's
 * index or the preference changes. TileLayout turns each node into a position and gives the board
 * bounds.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Bezier;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.IntArray;

import org.welvidex.games.Mahjong;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.RankCalc;
import org.welvidex.backgammon.model.Slot;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.widgets.AbstractCardBoard;
import org.welvidex.backgammon.widgets.CardView;
import org.welvidex.backgammon.widgets.CardView.CardViewSource;
import org.welvidex.backgammon.widgets.EffectActor;
import org.welvidex.backgammon.widgets.PawnLayout;
import org.welvidex.backgammon.widgets.PawnPosition;
import org.welvidex.backgammon.widgets.ViewPanZoom;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

public final class HighlightBoard extends AbstractCardBoard<Mahjong.MahjongSettings, Mahjong> {

    /**
     * Read with the same true default in onStateChanged, act and getHighlightColor.
     */
    public static void setDefaults(Preset<?> preset) {
        preset.addBool("highlight", true);
    }

    /**
     * Applied to the current selection here, in onNodeTapped and again on every act.
     */
    private final Color highlightColor = Color.GREEN;
    private boolean highlighted = false;
    private final CardViewSource style;
    /**
     * The tile picked by the first tap, or null. onNodeTapped is the only method that changes it.
     */
    private CardView selectedTile;
    private final AssetDescriptor<com.badlogic.gdx.audio.Sound> assets;
    /**
     * The view source index at the last relayout. act compares against it to detect a change of
     * style.
     */
    private int lastVersion;

    public HighlightBoard(Mahjong game,
                          SoundManager sm,
                          CardViewSource source,
                          AssetDescriptor<com.badlogic.gdx.audio.Sound> assets,
                          AssetDescriptor<com.badlogic.gdx.audio.Sound> mask) {
        super(game, sm, mask);
        this.style = source;
        this.assets = assets;
        // Tiles live in the group supplied by the view source, and TileLayout sets every
        // position's parent to it.
        boardGroup = style.getParentGroup();
        initBoard();
        dragDrop.addPawns(game.cardTable.getElements());


        layout.setMaxZoom(1);

        new ViewPanZoom().attach(boardGroup, layout);

    }


    @Override
    public PawnLayout<SlotNode> createLayout() {
        return new TileLayout();
    }

    @Override
    public EffectActor createActor(SlotNode data) {
        CardView cv = new CardView(style, data);
        // sizing is switched on for every tile view.
        cv.sizing = true;
        return cv;
    }

    @Override
    public void onStateChanged() {
        super.onStateChanged();

        if (((Mahjong.MahjongSettings) model.getConfig().game).getPrefs().getBoolean("highlight", true)) {
            // Every one of the 144 elements gets its color again, from getHighlightColor or plain
            // white.
            for (int i = 0; i < 144; i++) {
                SlotNode node = model.cardTable.getElement(i);
                ((CardView) node.getPayloadAs()).setOriginalColor(getHighlightColor(node));
            }
        } else {
            for (int i = 0; i < 144; i++) {
                ((CardView) model.cardTable.getElement(i).getPayloadAs()).setOriginalColor(Color.WHITE);
            }
        }

        // The loop above overwrote the selection's color, so it is reapplied here.
        if (selectedTile != null) {
            selectedTile.setOriginalColor(highlightColor);
        }
    }

    @Override
    public void onNodeTapped(final SlotNode node, int count) {
        final CardView secondTile = (CardView) node.getPayloadAs();

        // Tiles in a tile-index slot are hidden by TileLayout, so taps on them are ignored.
        if (secondTile != null && Mahjong.isTileIndex(model.cardTable.slotOf(secondTile.data.getKey())))
            return;

        // Any previous selection first loses its actions and scale and returns to its normal tint.
        if (selectedTile != null) {
            selectedTile.clearActions();
            selectedTile.setScale(1.0f);
            selectedTile.setOriginalColor(getHighlightColor(selectedTile.data));
        }

        // Tapping the selected tile again clears the selection. Otherwise a pair of the same tier
        // is checked against the history, in either order of first and third slot.
        if (secondTile == selectedTile) {
            selectedTile = null;
        } else if (selectedTile != null && secondTile != null && RankCalc.tierOf(selectedTile.data.getIndex()) == RankCalc.tierOf(secondTile.data.getIndex())) {
            IntArray hs = model.getHistory();

            int f = selectedTile.data.getIndex();
            int s = secondTile.data.getIndex();
            for (int i = 0; i < hs.size; i++) {
                if ((model.matcher.getFirstSlot(hs.get(i)) == f
                        && model.matcher.getThirdSlot(hs.get(i)) == s) || (model.matcher.getThirdSlot(hs.get(i)) == f
                        && model.matcher.getFirstSlot(hs.get(i)) == s)) {
                    // The selection is cleared before start so the matched tiles are not
                    // highlighted again.
                    selectedTile = null;
                    final int move = hs.get(i);
                    start(move, true, false);


                    EffectActor first = (EffectActor) model.cardTable.getElement(f).getPayloadAs();
                    EffectActor second = (EffectActor) model.cardTable.getElement(s).getPayloadAs();
                    Vector2 p1 = new Vector2(first.getX(), first.getY());
                    Vector2 p2 = new Vector2(second.getX(), second.getY());
                    Vector2 dest = new Vector2((p1.x + p2.x) * 0.5f, (p1.y + p2.y) * 0.5f);

                    // c is 1 when the first tile lies left of the second. c ^ 3 swaps 1 and 2:
                    // with c 1 and second slot 1 the control point shifts by +200, otherwise by
                    // -200.
                    int c = p1.x < p2.x ? 1 : 2;
                    int x1 = (model.matcher.getSecondSlot(move) == c ? c ^ 3 : c) == 1 ? -200 : 200;

                    Bezier<Vector2> b1 = new Bezier<Vector2>(p1, new Vector2(p1.x + x1, (p1.y + dest.y) * 0.5f), dest);

                    // The same rule is mirrored for the second tile, using the fourth slot.
                    c = p1.x < p2.x ? 2 : 1;
                    x1 = (model.matcher.getFourthSlot(move) == c ? c ^ 3 : c) == 1 ? -200 : 200;
                    Bezier<Vector2> b2 = new Bezier<Vector2>(p2, new Vector2(p2.x + x1, (p2.y + dest.y) * 0.5f), dest);
                    manager.playSound(assets);
                    first.setOpacity(1);
                    second.setOpacity(1);
                    // Both tiles scale to 3 and move along their curves over the same 0.5 seconds.
                    first.getTimeline().schedule(0f, 8, com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo(3, 3, 0.5f, null));
                    second.getTimeline().schedule(0f, 8, com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo(3, 3, 0.5f, null));
                    first.moveAlongPath(0f, b1, 0.5f);
                    second.moveAlongPath(0f, b2, 0.5f);
                    return;
                }
            }
            // Same tier but no move pairs them: the tap just moves the selection, with no error
            // shown.
            selectedTile = secondTile;
        } else {
            // A different tier flags the old selection with an error before it is replaced.
            if (selectedTile != null) {
                selectedTile.showError();
            }

            selectedTile = secondTile;
        }


        // Setup the effect
        if (selectedTile != null) {
            // A match mask of 3 hands the tile to attach. Any other mask gives it the highlight
            // color at normal scale.
            if (model.getMatchMask(selectedTile.data) == 3) {
                attach(selectedTile.data);
            } else {
                selectedTile.clearActions();
                selectedTile.setOriginalColor(highlightColor);
                selectedTile.setScale(1.0f);
            }
        }
    }

    @Override
    public void act(float delta) {
        super.act(delta);

        // A change in the view source index, for example a new tile style, forces a fresh layout.
        if (style.getIndex() != lastVersion) {
            relayout();
        }
        if (selectedTile != null) {
            selectedTile.setOriginalColor(highlightColor);
        }

        boolean highlight = ((Mahjong.MahjongSettings) model.getConfig().game).getPrefs().getBoolean("highlight", true);

        // Toggling the preference is caught here, and highlighted keeps the last value seen.
        if (highlighted != highlight) {
            highlighted = highlight;
            relayout();
        }

    }

    private Color getHighlightColor(SlotNode node) {
        if (!((Mahjong.MahjongSettings) model.getConfig().game).getPrefs().getBoolean("highlight", true)) return Color.WHITE;

        // Tiles outside a tile-index slot with match mask 3 get Color.LIGHT_GRAY. All others, and every
        // tile when the preference is off, get Color.WHITE.
        if (!Mahjong.isTileIndex(model.cardTable.slotOf(node.getKey())) && model.getMatchMask(node) == 3) {
            return Color.LIGHT_GRAY;
        }

        return Color.WHITE;
    }


    @Override
    public void relayout() {
        // The index is recorded before laying out, so act only relayouts again after a new change.
        lastVersion = style.getIndex();
        super.relayout();
    }

    final class TileLayout implements PawnLayout {

        @Override
        public void applyState(Slot item, PawnPosition position) {
            SlotNode node = (SlotNode) item;
            position.reset();

            // A tile in a tile-index slot keeps its current actor state but is hidden on layer z
            // 1.
            if (Mahjong.isTileIndex(model.cardTable.slotOf(node.getKey()))) {
                position.captureFrom((EffectActor) node.getPayloadAs());
                position.parent = boardGroup;
                position.visible = false;
                position.z = 1.0f;
                return;
            }

            int column = model.getTileX(node);
            int row = model.getTileY(node);
            int layer = model.getTileZ(node);
            // Each layer shifts a tile diagonally by the style's layer offset. Column 4, sprite
            // width 60, layer 2 and offset 3 give x = 120 + 6.
            int fakeAdd = style.getLayer() * layer;

            position.x = column * 0.5f * style.getSpriteWidth() + fakeAdd;
            position.y = row * 0.5f * style.getSpriteHeight() + fakeAdd;
            // z grows by 0.1 per layer, so upper layers draw above lower ones.
            position.z = 0.1f * layer;
            position.parent = boardGroup;
            position.visible = true;
        }

        @Override
        public Rectangle computeBounds(com.badlogic.gdx.scenes.scene2d.Group base, Rectangle viewport) {
            // The bounds start at -5,-5 and span the model's x and y range in half sprites, plus
            // one layer offset.
            return viewport.set(-5, -5, (model.getMaxX() - model.getMinX()) * 0.5f * style.getSpriteWidth() + style.getLayer(), (model.getMaxY() - model.getMinY()) * 0.5f * style.getSpriteHeight() + style.getLayer());
        }

        @Override
        public Vector2 computePosition(com.badlogic.gdx.scenes.scene2d.Group base, Vector2 dest) {
            return dest.set((model.getMaxX() - model.getMinX()) * 0.5f * style.getSpriteWidth() + style.getLayer(), (model.getMaxY() - model.getMinY()) * 0.5f * style.getSpriteHeight() + style.getLayer());
        }

        @Override
        public Rectangle computeOffsetBounds(com.badlogic.gdx.scenes.scene2d.Group base, Rectangle viewport) {
            // Offset bounds are the same as the plain bounds.
            return computeBounds(base, viewport);
        }
    }
}
