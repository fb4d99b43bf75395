/*
 * Shows a Klondike game as a card board that makes safe foundation moves on its own and switches
 * among four stack layouts. The constructor wires a move listener, an overlap test, drag filters
 * and placeholder pawns for piles 0 and 2 to 12. act builds a mode from hint visibility and
 * landscape orientation each frame and hands it to the StateSwitcher built by createLayout.
 * nextIndex picks the next move from the model history: a stock redraw first, then a foundation
 * move whose lower cards are already covered, else the superclass choice. onStateChanged swaps the
 * stock placeholder image whenever the stock's pending state changes.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;

import org.welvidex.games.Klondike;
import org.welvidex.games.Klondike.KlondikeSettings;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.Slot;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.widgets.CardBoard;
import org.welvidex.backgammon.widgets.DragDrop.MoveEntry;
import org.welvidex.backgammon.widgets.DragDrop.MoveFilter;
import org.welvidex.backgammon.widgets.DragDrop.SlotFilter;
import org.welvidex.backgammon.widgets.PageActor;
import org.welvidex.backgammon.widgets.PageSkin;
import org.welvidex.backgammon.widgets.PawnLayout;
import org.welvidex.backgammon.widgets.ShadowManager.OverlapTest;
import org.welvidex.backgammon.widgets.StackLayout;
import org.welvidex.backgammon.widgets.StateSwitcher;
import org.welvidex.backgammon.widgets.VisibilityListener;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

public final class AutoPlayBoard extends CardBoard<KlondikeSettings, Klondike> implements VisibilityListener {

    /**
     * Both preferences default to true here and in every getBoolean call that reads them:
     * "auto.landscape" in act and "auto.foundation" in nextIndex.
     */
    public static void setDefaults(Preset<?> preset) {
        preset.addBool("auto.foundation", true);
        preset.addBool("auto.landscape", true);
    }


    /**
     * Set by onVisibilityChanged. It starts true, so bit 1 of the layout mode stays clear until a
     * visibility change is reported.
     */
    private boolean hintsHidden = true;
    private final com.badlogic.gdx.scenes.scene2d.Actor statusLabel;
    /**
     * The placeholder pawn of pile 0, assigned in the constructor loop. attach and onStateChanged
     * dereference it.
     */
    private PageActor hintButton;


    public AutoPlayBoard(Klondike model, SoundManager sound, PageSkin pageSkin,
                         com.badlogic.gdx.scenes.scene2d.Actor statusLabel,
                         AssetDescriptor<com.badlogic.gdx.audio.Sound> texture, AssetDescriptor<com.badlogic.gdx.audio.Sound> back,
                         AssetDescriptor<com.badlogic.gdx.audio.Sound> highlight) {
        super(model, sound, pageSkin, texture, back, highlight);

        // The label becomes both a child and the feedback actor. layout() later pins it to the
        // bottom centre.
        addActor(this.statusLabel = statusLabel);
        setFeedbackActor(statusLabel);

        layout.setMaxZoom(0.95f);


        // On move listener override
        pawnManager.moveListener = (node, oldSlot, oldIndex, userData) -> {
            // update pawn
            int oldPos = model.cardTable.slotOf(oldSlot);
            // Both positions are pile indices taken from slot keys. Comparing them tells
            // updatePawn whether the card changed pile.
            int newPos = model.cardTable.slotOf(node.getKey());

            pawnManager.updatePawn(node, true, oldPos != newPos);

            // This only runs when the key really changed and one end is pile 1. It walks from that
            // pile's head through getPrev and skips the moved node itself.
            if (oldSlot != node.getKey() && (oldPos == 1 || newPos == 1)) {
                // The other waste pawns must be updated as well
                for (SlotNode wasteNode = model.cardTable.getSlotHead(1); wasteNode != null; wasteNode = wasteNode.getPrev()) {
                    if (wasteNode != node) {
                        pawnManager.updatePawn(wasteNode, true, false);
                    }
                }
            }
            // A card that just reached a foundation gets its final position from the layout.
            // animateDeal then retargets its flight at the current timeline progress, so it does
            // not restart.
            if (oldPos != newPos && Klondike.isFoundation(newPos)) {

                // set the temp position to the desired position where to fly
                pawnLayout.applyState(node, tmpPosition);

                // apply the target position at the current progress of the timeline
                float progress = pawnManager.timeline.getValue(node);
                animateDeal(progress, tmpPosition);
            }
        };

        // A target that has a destination pile overlaps only if three things hold: that
        // destination differs from its own pile index, the pawn is not already in that
        // destination, and the target position is flipped. Any other target overlaps only when not
        // flipped. The pawn given is the replayed copy after the move, so its displayed twin tells
        // where it was.
        OverlapTest overlapTest = (targetPile, targetPos, pawnSlot, pawnPos) -> {
            if (model.rules.hasValue(targetPile)) {
                final int tp = model.rules.getTarget(targetPile);
                // indexOf with identity=true finds pawnSlot among the targets. The pawn at the
                // same index in shadowManager.pawns is its displayed twin.
                return tp != model.rules.getPileIndex(targetPile)
                        && model.cardTable.slotOf(((SlotNode) shadowManager.pawns.get(shadowManager.targets.indexOf(pawnSlot, true))).getKey()) != tp && targetPos.flipped;
            }
            return !targetPos.flipped;
        };

        shadowManager.setOverlapTest(overlapTest);

        dragDrop.slotFilter = new SlotFilter(model);
        dragDrop.moveFilter = new MoveFilter() {
            @Override
            public boolean accepts(Slot slot, Array<MoveEntry> entries) {
                SlotNode node = (SlotNode)slot;
                int pos = model.cardTable.slotOf(node.getKey());
                int posIdx = model.cardTable.indexInSlot(node.getKey());
                // A drag needs at least one entry and a card outside pile 0. In pile 1 only the
                // top card may move: with 3 waste cards only index 2 (count 3 - 1) is accepted.
                return entries.size > 0
                        & (pos != 0) & (pos != 1 || posIdx == model.cardTable.getSlotCount(pos) - 1);
            }
        };

        // Pile placeholders, the first one is clickable
        for (int i = 0; i < 13; i++) {
            // Pile 1 gets no placeholder, so 12 placeholders are created.
            if (i == 1) continue;
            SlotNode hint;

            if (Klondike.isFoundation(i)) {
                // The & 3 keeps the offset from the first foundation pile in 0..3. For the second
                // foundation pile, val is 1 and the id is withHighFlag(13).
                int val = (i - Klondike.FOUNDATION_PILES[0]) & 3;
                hint = new SlotNode(CardUtils.withHighFlag(val + 12), 1);
            } else {
                hint = new SlotNode(CardUtils.withHighFlag(9), 1);
            }
            // Each placeholder is keyed to index 0 of its pile.
            hint.setKey(model.cardTable.encodeKey(i, 0));
            PageActor pageActor = addCard(hint);
            // Only the pile 0 placeholder becomes hintButton and gets the click handler.
            if (i == 0) {
                hintButton = pageActor;
                pageActor.addListener(new com.badlogic.gdx.scenes.scene2d.utils.ClickListener() {
                    @Override
                    public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
                        // Clicks are ignored unless the active mask flag is set. Otherwise a
                        // pending stock move starts, and with none pending attach(null) is called.
                        if (!isFlagSet(model.getActiveMask())) return;
                        event.handle();
                        if (model.containsPending(model.stockPile)) {
                            start(model.stockPile, true, false);
                        } else {
                            attach(null);
                        }
                    }
                });
            }
        }
    }

    @Override
    public PawnLayout<SlotNode> createLayout() {
        // The draw-three setting changes only slot 1's fifth argument: 3 here and 4 (prop0) in the
        // horizontal layouts.
        int prop = model.isDrawByThree() ? 3 : 0;
        // All four layouts declare the same 13 slots. The highlight variants differ from their
        // base mainly in the arguments of slots 0 to 5.
        StackLayout vertical = new StackLayout(model, boardGroup, skin)
                .addSlot(0, 0, 52, false, 0, 8, -1.6F, 1, 0)
                .addSlot(1, 0, 52, false, prop, 8, -0.0F, 1, 0)
                .addSlot(2, 0, 13, false, 0, 0, 2 - 2, 1, 0)
                .addSlot(3, 0, 13, false, 0, 0, 2 - 3, 1, 0)
                .addSlot(4, 0, 13, false, 0, 0, 2 - 4, 1, 0)
                .addSlot(5, 0, 13, false, 0, 0, 2 - 5, 1, 0)
                .addSlot(6, 0, 26, false, 1, 13 - 6, 0, 1, 0)
                .addSlot(7, 0, 26, false, 1, 13 - 7, 0, 1, 0)
                .addSlot(8, 0, 26, false, 1, 13 - 8, 0, 1, 0)
                .addSlot(9, 0, 26, false, 1, 13 - 9, 0, 1, 0)
                .addSlot(10, 0, 26, false, 1, 13 - 10, 0, 1, 0)
                .addSlot(11, 0, 26, false, 1, 13 - 11, 0, 1, 0)
                .addSlot(12, 0, 26, false, 1, 13 - 12, 0, 1, 0);

        StackLayout verticalHighlight = new StackLayout(model, boardGroup, skin)
                .addSlot(0, 0, 52, false, 0, 0, -1.6F, 1, 0)
                .addSlot(1, 0, 52, false, prop, 0, -0.0F, 1, 0)
                .addSlot(2, 0, 13, false, 0, 8, 2 - 2, 1, 0)
                .addSlot(3, 0, 13, false, 0, 8, 2 - 3, 1, 0)
                .addSlot(4, 0, 13, false, 0, 8, 2 - 4, 1, 0)
                .addSlot(5, 0, 13, false, 0, 8, 2 - 5, 1, 0)
                .addSlot(6, 0, 26, false, 1, 13 - 6, 0, 1, 0)
                .addSlot(7, 0, 26, false, 1, 13 - 7, 0, 1, 0)
                .addSlot(8, 0, 26, false, 1, 13 - 8, 0, 1, 0)
                .addSlot(9, 0, 26, false, 1, 13 - 9, 0, 1, 0)
                .addSlot(10, 0, 26, false, 1, 13 - 10, 0, 1, 0)
                .addSlot(11, 0, 26, false, 1, 13 - 11, 0, 1, 0)
                .addSlot(12, 0, 26, false, 1, 13 - 12, 0, 1, 0);

        int prop0 = model.isDrawByThree() ? 4 : 0;
        StackLayout horizontal = new StackLayout(model, boardGroup, skin)
                .addSlot(0, 0, 52, false, 0, 6, -1, 1, 0)
                .addSlot(1, 0, 52, false, prop0, 4.25F, -1, 1, 0)
                .addSlot(2, 0, 13, false, 0, 2 - 2, -1, 1, 0)
                .addSlot(3, 0, 13, false, 0, 3 - 2, -1, 1, 0)
                .addSlot(4, 0, 13, false, 0, 4 - 2, -1, 1, 0)
                .addSlot(5, 0, 13, false, 0, 5 - 2, -1, 1, 0)
                .addSlot(6, 0, 26, false, 1, 12 - 6, -2.05F, 1, 0)
                .addSlot(7, 0, 26, false, 1, 12 - 7, -2.05F, 1, 0)
                .addSlot(8, 0, 26, false, 1, 12 - 8, -2.05F, 1, 0)
                .addSlot(9, 0, 26, false, 1, 12 - 9, -2.05F, 1, 0)
                .addSlot(10, 0, 26, false, 1, 12 - 10, -2.05F, 1, 0)
                .addSlot(11, 0, 26, false, 1, 12 - 11, -2.05F, 1, 0)
                .addSlot(12, 0, 26, false, 1, 12 - 12, -2.05F, 1, 0);

        StackLayout horizontalHighlight = new StackLayout(model, boardGroup, skin)
                .addSlot(0, 0, 52, false, 0, 0, -1, 1, 0)
                .addSlot(1, 0, 52, false, prop0, 1.25f, -1, 1, 0)
                .addSlot(2, 0, 13, false, 0, 1 + 2, -1, 1, 0)
                .addSlot(3, 0, 13, false, 0, 2 + 2, -1, 1, 0)
                .addSlot(4, 0, 13, false, 0, 3 + 2, -1, 1, 0)
                .addSlot(5, 0, 13, false, 0, 4 + 2, -1, 1, 0)
                .addSlot(6, 0, 26, false, 1, 6 - 6, -2.05F, 1, 0)
                .addSlot(7, 0, 26, false, 1, 7 - 6, -2.05F, 1, 0)
                .addSlot(8, 0, 26, false, 1, 8 - 6, -2.05F, 1, 0)
                .addSlot(9, 0, 26, false, 1, 9 - 6, -2.05F, 1, 0)
                .addSlot(10, 0, 26, false, 1, 10 - 6, -2.05F, 1, 0)
                .addSlot(11, 0, 26, false, 1, 11 - 6, -2.05F, 1, 0)
                .addSlot(12, 0, 26, false, 1, 12 - 6, -2.05F, 1, 0);

        // act passes select a mode of 0 to 3: bit 1 when hints are shown, bit 2 when landscape
        // applies. The options are added in the order horizontal, horizontalHighlight, vertical,
        // verticalHighlight.
        StateSwitcher<SlotNode> grp = new StateSwitcher<>();

        grp.addOption(horizontal);
        grp.addOption(horizontalHighlight);
        grp.addOption(vertical);
        grp.addOption(verticalHighlight);
        return grp;
    }

    @Override
    public void attach(Slot data) {
        super.attach(data);
        // The button celebrates only when passCount is above frameOffset, a stock move is pending
        // and pile 0 is empty. With passCount 5 and frameOffset 3 it gets 2.
        if (passCount > shadowManager.frameOffset) {
            if (model.containsPending(model.stockPile) && model.cardTable.getSlotHead(0) == null) {
                hintButton.celebrate(passCount - shadowManager.frameOffset);
            }
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        hintsHidden = !visible;
    }

    @Override
    public void act(float delta) {
        int mod = 0;
        if (!hintsHidden) {
            mod |= 1;
        }
        // Landscape needs the preference on and width above height. An 800x600 board with hints
        // shown gives mod 3.
        if (((KlondikeSettings) model.getConfig().game).getPrefs().getBoolean("auto.landscape", true) && getWidth() > getHeight()) {
            mod |= 2;
        }
        // relayout runs only when select reports that the layout changed, not every frame.
        if (((StateSwitcher)pawnLayout).select(mod)) relayout();
        super.act(delta);
    }

    @Override
    public void layout() {
        // Align value 4 is libGDX's bottom alignment, so the label's bottom edge sits 16 units
        // above the container padding, centred horizontally.
        super.layout();
        // bottom aligned
        statusLabel.setPosition(getWidth() * 0.5f, layout.containerPadding.y + 16, 4);
    }

    @Override
    public void onStateChanged() {
        super.onStateChanged();
        // The id is withHighFlag(9) while the stock has a pending move, else withHighFlag(17). The
        // pawn is rebuilt and refreshed only when the id differs.
        int id = CardUtils.withHighFlag(model.containsPending(model.stockPile) ? 9 : (11 + 6));
        if (hintButton.data.getIndex() != id) {
            hintButton.data = new SlotNode(id, 1);
            hintButton.refresh();
        }
    }

    @Override
    public int nextIndex() {
        IntArray seq = model.getHistory();

        // An empty waste takes priority: if the history holds the stock move, it is returned
        // before any foundation check.
        if (model.cardTable.isSlotEmpty(1) && seq.contains(model.stockPile)) {
            return model.stockPile;
        } else if (((KlondikeSettings) model.getConfig().game).getPrefs().getBoolean("auto.foundation", true)) {
            // Moves are scanned in history order, and the first one that qualifies wins.
            for (int n = 0, S = seq.size; n < S; n++) {
                int i = seq.get(n);
                if (model.rules.hasValue(i)) {
                    // Only moves whose target is a foundation pile count.
                    if (Klondike.isFoundation(model.rules.getTarget(i))) {
                        SlotNode k = model.cardTable.getNodeByIndex(model.rules.getNode(i));

                        // Cards already on a foundation are skipped.
                        if (Klondike.isFoundation(model.cardTable.slotOf(k.getKey())))
                            continue;

                        int val = CardUtils.getRankOrder(k, 1);

                        // Rank orders 0 and 1 go up at once, with no check of the other
                        // foundations.
                        if (val < 2) return i;


                        // part is 1 for black and 0 otherwise, and opp is 2 or 3 to match. For val
                        // 5, the four foundation heads are checked for ranks 4 and 3.
                        int part = CardUtils.isBlack(k) ? 1 : 0;
                        int opp = part != 0 ? 2 : 3;

                        if (!(CardUtils.containsCard(model.cardTable.getSlotHead(Klondike.FOUNDATION_PILES[0]), part, val - 1, part, val - 2)
                                || CardUtils.containsCard(model.cardTable.getSlotHead(Klondike.FOUNDATION_PILES[1]), part, val - 1, part, val - 2)
                                || CardUtils.containsCard(model.cardTable.getSlotHead(Klondike.FOUNDATION_PILES[2]), part, val - 1, part, val - 2)
                                || CardUtils.containsCard(model.cardTable.getSlotHead(Klondike.FOUNDATION_PILES[3]), part, val - 1, part, val - 2))) {
                            // If no foundation head matches the card's own part, the move is
                            // skipped.
                            continue;
                        }

                        if (CardUtils.containsCard(model.cardTable.getSlotHead(Klondike.FOUNDATION_PILES[0]), opp, val - 1, opp, val - 2)
                                || CardUtils.containsCard(model.cardTable.getSlotHead(Klondike.FOUNDATION_PILES[1]), opp, val - 1, opp, val - 2)
                                || CardUtils.containsCard(model.cardTable.getSlotHead(Klondike.FOUNDATION_PILES[2]), opp, val - 1, opp, val - 2)
                                || CardUtils.containsCard(model.cardTable.getSlotHead(Klondike.FOUNDATION_PILES[3]), opp, val - 1, opp, val - 2)) {
                            // The move is returned only when some foundation head also matches the
                            // opp group. Otherwise the scan goes on, and it falls back to the
                            // superclass.
                            return i;
                        }
                    }
                }
            }
        }
        return super.nextIndex();
    }
}
