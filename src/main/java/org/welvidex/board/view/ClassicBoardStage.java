/*
 * Drives a 20-column card board view. It seeds placeholder cards for columns 2–19, limits which
 * cards may be dragged and where they may land, and animates cards that leave stack columns.
 * createLayout builds four StackLayouts inside a StateSwitcher. Every frame, act picks one of them
 * from a hidden/landscape flag value. When the landscape bit is clear, act also pushes the second
 * half of the row columns below the tallest column of the first half. autoMove asks nextIndex for
 * a move, which tries the stock, then stack-column moves that pass a suit check, then the
 * superclass choice; with no move, autoMove may call balanceColumns.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.IntArray;

import org.welvidex.games.FortyThieves;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.widgets.CardBoard;
import org.welvidex.backgammon.widgets.PawnLayout;
import org.welvidex.backgammon.widgets.EffectActor;
import org.welvidex.backgammon.widgets.PageSkin;
import org.welvidex.backgammon.widgets.StackLayout;
import org.welvidex.backgammon.widgets.StateSwitcher;
import org.welvidex.backgammon.widgets.VisibilityListener;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

/**
 * Board view for the 20-column FortyThieves game with portrait and landscape layouts.
 */
public final class ClassicBoardStage extends CardBoard<FortyThieves.FortyThievesDef, FortyThieves>
      implements VisibilityListener {

    /**
     * HUD actor that is also the feedback actor; layout re-anchors it on every layout pass.
     */
    private final com.badlogic.gdx.scenes.scene2d.Actor hud;
    /**
     * Vertical step, in layout units, between the first and second slot rows; the bottom layouts
     * also use it as the y of column 1 and as the step between groups of stack columns.
     */
    private final float rowGap = 1.1f;
    /**
     * Reused by act for slot bounds, so the per-frame height scan allocates nothing.
     */
    private final Rectangle scratchRect = new Rectangle();
    /**
     * Read by act as bit 0 of the layout flags: false sets the bit.
     */
    private boolean visible = true;

    public ClassicBoardStage(FortyThieves model, SoundManager soundManager, PageSkin skin, com.badlogic.gdx.scenes.scene2d.Actor hud, AssetDescriptor<com.badlogic.gdx.audio.Sound> backDescriptor, AssetDescriptor<com.badlogic.gdx.audio.Sound> frontDescriptor, AssetDescriptor<com.badlogic.gdx.audio.Sound> highlightDescriptor) {
        super(model, soundManager, skin, backDescriptor, frontDescriptor, highlightDescriptor);
        setFeedbackActor(hud);
        this.hud = hud;
        layout.setAlignmentY(1f);

        // Placeholder cards marking the empty columns
        for (int index = 2; index < 20; index++) {
            // Subtraction binds before &, so the offset from stackColumns[0] is taken modulo 4,
            // e.g. an offset of 5 gives 1 and suit 13; row columns get 0 and all others get 9.
            int suit = FortyThieves.isStackColumn(index)
                  ? (index - FortyThieves.stackColumns[0] & 3) + 12
                  : FortyThieves.isRowColumn(index) ? 0 : 9;
            SlotMap.SlotNode node = new SlotMap.SlotNode(CardUtils.withHighFlag(suit), 1);
            // Key for position 0 of column index.
            node.setKey(this.model.cardTable.encodeKey(index, 0));
            addCard(node);
        }

        // A drag may land only on the node the rules link to its touch source, and never when the
        // source is the stock index.
        dragDrop.slotFilter = (target, touchSource) -> touchSource != this.model.stockIndex && target == this.model.rules.getNodeData(touchSource);

        dragDrop.moveFilter = (target, sequence) -> {
            // Dragging is refused unless this board's flag is set in the model's active mask.
            if (!isFlagSet(this.model.getActiveMask())) return false;
            if (!(target instanceof SlotMap.SlotNode)) return false;
            SlotMap.SlotNode node = ((SlotMap.SlotNode)target);
            int column = this.model.cardTable.slotOf(node.getKey());
            // Cards in column 0 can never be dragged.
            if (column == 0) return false;
            // From column 1 or a stack column only the top card moves: its index must equal the
            // column's count minus one.
            if (column == 1 || FortyThieves.isStackColumn(column)) return this.model.cardTable.indexInSlot(node.getKey()) == this.model.cardTable.getSlotCount(column) - 1;
            // A dragged run must be a descending sequence of one suit
            boolean valid = true;
            while (node.getNext() != null) {
                int nodeSuit = CardUtils.getSuit(node);
                int nodeValue = CardUtils.getIndex(node);
                node = node.getNext();
                // The non-short-circuit & means every link is checked; e.g. 9, 8, 7 of one suit
                // stays valid, while 9, 7 fails on rank.
                valid &= nodeSuit == CardUtils.getSuit(node) & nodeValue == CardUtils.getIndex(node) + 1;
            }
            return valid;
        };

        pawnManager.moveListener = (node, newKey, oldKey, state) -> {
            int slot = this.model.cardTable.slotOf(newKey);
            int previousSlot = this.model.cardTable.slotOf(node.getKey());
            // The third argument is true only when the card changes column.
            pawnManager.updatePawn(node, true, slot != previousSlot);
            // A card leaving a stack column gets its target position from the layout and is
            // animated there using the timeline value for its node.
            if (slot != previousSlot && FortyThieves.isStackColumn(previousSlot)) {
                pawnLayout.applyState(node, tmpPosition);
                animateDeal(pawnManager.timeline.getValue(node), tmpPosition);
            }
        };
    }

    /**
     * Registers the three preferences this class reads, each defaulting to true.
     */
    public static void applyDefaults(Preset<?> preset) {
        preset.addBool("auto.foundation", true);
        preset.addBool("auto.landscape", true);
        preset.addBool("optimize.zoom", true);
    }

    @Override
    public final PawnLayout<SlotMap.SlotNode> createLayout() {
        StackLayout portraitTop = new StackLayout(model, boardGroup, skin);
        StackLayout landscapeTop = new StackLayout(model, boardGroup, skin);
        StackLayout portraitBottom = new StackLayout(model, boardGroup, skin);
        StackLayout landscapeBottom = new StackLayout(model, boardGroup, skin);

        // x column for each slot index; indices 0–9 are row 0 and 10–19 are row 1, so column
        // numbers repeat across the two rows.
        final int[] portraitTopColumns = {8, 9, 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        final int[] landscapeTopColumns = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        final int[] portraitBottomColumns = {4, 4, 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3, 4, 0, 1, 2, 3, 4};
        final int[] landscapeBottomColumns = {0, 0, 1, 2, 3, 4, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0, 1, 2, 3, 4};

        for (int index = 0; index < 20; index++) {
            // Padding is 64 for slots 0 and 1, 13 for stack columns and 16 for the rest.
            int vpad = index < 2 ? 64 : FortyThieves.isStackColumn(index) ? 13 : 16;
            int row = index < 10 ? 0 : 1;
            // index / 10 is integer division, so the top layouts put slots 0–9 at y 0 and slots
            // 10–19 at -1.1.
            portraitTop.addSlot(index, 6, vpad, false, row, portraitTopColumns[index], index / 10 * -rowGap, 1f, 0f);
            landscapeTop.addSlot(index, 6, vpad, false, row, landscapeTopColumns[index], index / 10 * -rowGap, 1f, 0f);
            // Bottom layouts default to -2.1. Index 0 goes at 0 and index 1 at -1.1. Stack columns
            // drop by 1.1 for every four indices from 2, through integer division, so index 7
            // gives 1 * -1.1. Later row columns go below the measured first row.
            float v = -2f - 0.1f;
            if (index == 0) v = 0;
            else if (index == 1) v = -rowGap;
            else if (FortyThieves.isStackColumn(index)) v = (index - 2) / 4 * -rowGap;
            else if (index >= FortyThieves.rowColumns[5]) {
                // Second row goes below the tallest stack of the first row
                Rectangle r = new Rectangle();
                // The slot height is converted to rows with getSpacingY; e.g. a height of 3
                // spacings gives -2.1 - 3 = -5.1.
                landscapeTop.findSlot(FortyThieves.rowColumns[0]).computeBounds(r, 1);
                v = -2f - 0.1f - r.height / skin.getSpacingY();
            }
            portraitBottom.addSlot(index, 6, vpad, false, row, portraitBottomColumns[index], v, 1f, 0f);
            landscapeBottom.addSlot(index, 6, vpad, false, row, landscapeBottomColumns[index], v, 1f, 0f);
        }

        // The option order fixes each layout's index: act passes a 0–3 flag value to select, and
        // autoMove checks currentIndex < 2 for the first two layouts added.
        StateSwitcher stateSwitcher = new StateSwitcher<>();
        stateSwitcher.addOption(portraitBottom);
        stateSwitcher.addOption(landscapeBottom);
        stateSwitcher.addOption(portraitTop);
        stateSwitcher.addOption(landscapeTop);
        return stateSwitcher;
   }

    @Override
    public final void onVisibilityChanged(boolean visible) {
        // Stores the inverse of the argument; act sets bit 0 when the stored value is false.
        this.visible = !visible;
    }

    @Override
    public final void layout() {
        super.layout();
        // Alignment 4 is libGDX Align.bottom, so the HUD's bottom edge sits 16 above the container
        // padding, centred horizontally.
        hud.setPosition(getWidth() * 0.5f, layout.containerPadding.y + 16f, 4);
    }

    @Override
    public final void act(float delta) {
        // Bit 1: landscape layout, bit 0: hidden
        final int flags = (visible ? 0 : 1)
              | ((((FortyThieves.FortyThievesDef)model.getConfig().game).getPrefs().getBoolean("auto.landscape", true) && getWidth() > getHeight()) ?
              2 : 0);
        // The landscape bit is set only when auto.landscape is on and the stage is wider than it
        // is tall; select returning true means a different layout was chosen, which needs a full
        // relayout.
        if (((StateSwitcher) pawnLayout).select(flags)) {
            relayout();
        } else if (flags < 2) {
            // With the landscape bit clear, the second half of the row columns is kept just below
            // the tallest column of the first half, whose heights change as cards move.
            int columns = model.getColumnCount();
            // E.g. 10 columns measure rowColumns[0..4] and move rowColumns[5..9].
            int half = columns / 2;
            StackLayout current = (StackLayout) ((StateSwitcher) pawnLayout).current;
            float height = 0f;
            for (int i = FortyThieves.rowColumns[0]; i <= FortyThieves.rowColumns[half - 1]; i++) {
                current.findSlot(i).computeBounds(scratchRect, 1);
                height = Math.max(height, scratchRect.height);
            }
            float v = -2f - 0.1f - height / skin.getSpacingY();
            // The exact comparison means the move and the animation run only on frames where the
            // target y changed, not on every frame.
            if (current.findSlot(FortyThieves.rowColumns[half]).position.y != v) {
                for (int i = FortyThieves.rowColumns[half]; i <= FortyThieves.rowColumns[columns - 1]; i++) {
                    current.findSlot(i).position.y = v;
                }
                model.setDirty(true);
                // Every card is sent to its position in the updated layout with a 0.5 duration.
                for (int i = 0; i < model.cardTable.getElementCount(); i++) {
                    SlotMap.SlotNode node = model.cardTable.getElement(i);
                    pawnLayout.applyState(node, tmpPosition);
                    tmpPosition.apply((EffectActor) node.getPayloadAs(), 0.5f, false, 0f);
                }
            }
        }

        super.act(delta);
    }
    @Override
    public final void autoMove() {
        int index = nextIndex();
        if (index != -1) {
            start(index, false, false);
        } else {
            if (((FortyThieves.FortyThievesDef)model.getConfig().game).getPrefs().getBoolean("optimize.zoom", true) && isFlagSet(model.getActiveMask())) {
                // The board counts as fitting when the actor and view heights match within 1e-5.
                boolean fits = Math.abs(layout.actorBounds.height - layout.viewBounds.height) < 1e-05;
                // Columns are balanced only while one of the two layouts added first to the
                // switcher is current.
                if (fits && ((StateSwitcher) pawnLayout).currentIndex < 2) {
                    model.balanceColumns();
                }
            }
        }
    }

    @Override
    public final int nextIndex() {
        IntArray history = model.getHistory();
        // When column 1 is empty and the stock is among the available entries, the stock is taken
        // first.
        if (model.cardTable.isSlotEmpty(1) && history.contains(model.stockIndex)) {
            return model.stockIndex;
        }
        // Auto foundation looks for a history entry whose rule targets a stack column and whose
        // card is not already in one.
        if (((FortyThieves.FortyThievesDef)model.getConfig().game).getPrefs().getBoolean("auto.foundation", true)) {
            int count = history.size;
            for (int i = 0; i < count; i++) {
                int candidate = history.get(i);
                if (!model.rules.hasValue(candidate)) continue;
                int column = model.rules.getTarget(candidate);
                if (!FortyThieves.isStackColumn(column)) continue;

                SlotMap.SlotNode card = model.rules.getNodeData(candidate);
                if (FortyThieves.isStackColumn(model.cardTable.slotOf(card.getKey()))) {
                    continue;
                }

                int value = CardUtils.getRankOrder(card, 1);
                int suit = CardUtils.getSuit(card);
                // Hold back cards still needed to build down on the tableau
                boolean blocked = false;
                // A card above rank 1 waits unless at least two stack-column heads share its suit
                // and none of them is below value - 2; e.g. value 5 with heads 4 and 3 passes, but
                // heads 4 and 2 block it.
                if (value > 1) {
                    int blockers = 0;
                    for (int s = 0; s < 8; s++) {
                        SlotMap.SlotNode blocker = model.cardTable.getSlotHead(FortyThieves.stackColumns[s]);
                        if (blocker != null && CardUtils.getSuit(blocker) == suit) {
                            blockers++;
                            if (CardUtils.getRankOrder(blocker, 1) < value - 2) {
                                blocked = true;
                                break;
                            }
                        }
                    }
                    blocked |= blockers < 2;
                }
                if (blocked) {
                    continue;
                }

                // Keeps the last other history entry that moves a card of the same suit to the
                // same column; with none, this candidate wins.
                int other = -1;
                for (int j = 0; j < count; j++) {
                    int candidate2 = history.get(j);
                    if (i != j && model.rules.hasValue(candidate2) && column == model.rules.getTarget(candidate2) && suit == CardUtils.getSuit(model.rules.getNodeData(candidate2))) {
                        other = candidate2;
                    }
                }
                if (other == -1) {
                    return candidate;
                }

                SlotMap.SlotNode anchor = model.rules.getNodeData(other);
                // A card with nothing before it is preferred, then the other card if it has
                // nothing before it.
                if (card.getPrev() == null) {
                    return candidate;
                } else if (anchor.getPrev() == null) {
                    return other;
                }
                // If both cards sit on a same-suit card one rank above this card's value, the one
                // at the lower position in its column goes first.
                if (CardUtils.getSuit(card.getPrev()) == suit && CardUtils.getRankOrder(card.getPrev(), 1) == value + 1
                      && CardUtils.getSuit(anchor.getPrev()) == suit && CardUtils.getRankOrder(anchor.getPrev(), 1) == value + 1) {
                    if (model.cardTable.indexInSlot(card.getKey()) <= model.cardTable.indexInSlot(anchor.getKey()))
                        return candidate;
                    else return other;
                }

                // Counts how often each card appears among stack-column moves; a card listed twice
                // yields to the other, and if neither is listed twice the scan moves on to the
                // next candidate.
                int aCount = 0;
                int bCount = 0;
                for (int c = 0; c < count; c++) {
                    int column2 = history.get(c);
                    if (model.rules.hasValue(column2) && FortyThieves.isStackColumn(model.rules.getTarget(column2))) {
                        SlotMap.SlotNode node = model.rules.getNodeData(column2);
                        if (node == card) aCount++;
                        if (node == anchor) bCount++;
                    }
                }
                if (aCount == 2) return other;
                if (bCount == 2) return candidate;
            }
        }
        // Fallback when none of the rules above picked a move.
        return super.nextIndex();
    }
}
