/*
 * Drives a 16-column card board view with one StackLayout of two eight-slot rows and a placeholder
 * card in each column. A move that the model lists in movingStacks is played as a chain. start
 * plays the first step and queues the rest in pendingSources, nextIndex hands the queued head back
 * once the model reports it pending, and onStateChanged drops the queue when its head leaves the
 * history. Before the queue, nextIndex offers moves into cell columns that pass a colour-lane
 * check.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.utils.IntArray;

import org.welvidex.games.FreeCell;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.widgets.CardBoard;
import org.welvidex.backgammon.widgets.PawnLayout;
import org.welvidex.backgammon.widgets.PageSkin;
import org.welvidex.backgammon.widgets.StackLayout;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

/**
 * Board view for the FreeCell game, playing multi-card moves one card at a time.
 */
public final class SpiderBoardStage extends CardBoard<FreeCell.FreeCellDef, FreeCell> {

    /**
     * HUD actor that is also the feedback actor; layout re-anchors it on every layout pass.
     */
    private final com.badlogic.gdx.scenes.scene2d.Actor hud;
    /**
     * Remaining steps of a chained move, head first; cleared when a new chain starts or when its
     * head leaves the history.
     */
    private final IntArray pendingSources = new IntArray();

    public SpiderBoardStage(FreeCell model, SoundManager soundManager, PageSkin skin, com.badlogic.gdx.scenes.scene2d.Actor hud, AssetDescriptor<com.badlogic.gdx.audio.Sound> backDescriptor, AssetDescriptor<com.badlogic.gdx.audio.Sound> frontDescriptor, AssetDescriptor<com.badlogic.gdx.audio.Sound> highlightDescriptor) {
        super(model, soundManager, skin, backDescriptor, frontDescriptor, highlightDescriptor);
        setFeedbackActor(hud);
        this.hud = hud;
        layout.setAlignmentY(1f);

        // Placeholder cards marking the empty columns
        for (int index = 0; index < 16; index++) {
            // Cell columns cycle through suits 12–15 using (index - cellColumns[0]) & 3; all
            // others get 9.
            int suit = FreeCell.isCellColumn(index) ? CardUtils.withHighFlag((index - FreeCell.cellColumns[0] & 3) + 12) : CardUtils.withHighFlag(9);
            SlotMap.SlotNode node = new SlotMap.SlotNode(suit, 1);
            node.setKey(this.model.cardTable.encodeKey(index, 0));
            addCard(node);
        }

        pawnManager.moveListener = (node, newKey, oldKey, state) -> {
            int slot = this.model.cardTable.slotOf(newKey);
            int previousSlot = this.model.cardTable.slotOf(node.getKey());
            // The third argument is true only when the card changes column; cards leaving a cell
            // column are animated to their new layout position.
            pawnManager.updatePawn(node, true, slot != previousSlot);
            if (slot != previousSlot && FreeCell.isCellColumn(previousSlot)) {
                pawnLayout.applyState(node, tmpPosition);
                animateDeal(pawnManager.timeline.getValue(node), tmpPosition);
            }
        };
    }

    /**
     * Registers the auto.foundation preference, default true.
     */
    public static void applyDefaults(Preset<?> preset) {
        preset.addBool("auto.foundation", true);
    }

    @Override
    public final PawnLayout<SlotMap.SlotNode> createLayout() {
        StackLayout layout = new StackLayout(model, boardGroup, skin);
        for (int index = 0; index < 8; index++) {
            // Slots index and index + 8 share x column index; the second row sits 1.25 lower.
            layout.addSlot(index, 0, 13, true, 0, (float) index, 0.0f, 1.0f, 0.0f);
            layout.addSlot(index + 8, 0, 13, true, 1, (float) index, -1.25f, 1.0f, 0.0f);
        }
        return layout;
    }

    @Override
    public final void layout() {
        super.layout();
        hud.setPosition(getWidth() * 0.5f, layout.containerPadding.y + 16f, 4);
    }

    @Override
    public final void onStateChanged() {
        super.onStateChanged();
        // If the queued head is no longer among the history entries, the whole queue is dropped so
        // nextIndex won't offer it.
        if (pendingSources.size != 0 && !model.getHistory().contains(pendingSources.first())) {
            pendingSources.clear();
        }
    }

    @Override
    public final void start(int index, boolean autoMove, boolean supportIndirectDrag) {
        // Starting the queued head pops it, whether the call came from nextIndex or from the
        // player.
        if (pendingSources.size > 0 && pendingSources.first() == index) {
            pendingSources.removeIndex(0);
        }

        // Multi-card moves run as a chain of single moves; the rest is queued
        if (model.movingStacks.hasValue(index)) {
            IntArray chain = model.movingStacks.getSteps(index);
            pendingSources.clear();
            // addAll(chain, 1, size - 1) queues every step after the first; e.g. steps a, b, c
            // start a and queue b, c.
            pendingSources.addAll(chain, 1, chain.size - 1);
            super.start(chain.first(), autoMove, supportIndirectDrag);
        } else {
            super.start(index, autoMove, supportIndirectDrag);
        }
    }

    @Override
    public final int nextIndex() {
        IntArray history = model.getHistory();
        if (((FreeCell.FreeCellDef)model.getConfig().game).getPrefs().getBoolean("auto.foundation", true)) {
            int count = history.size;
            for (int index = 0; index < count; index++) {
                int slotIndex = history.get(index);
                // Only moves into a cell column whose card isn't already in one are considered.
                if (!model.rules.hasValue(slotIndex) || !FreeCell.isCellColumn(model.rules.getTarget(slotIndex))) {
                    continue;
                }

                SlotMap.SlotNode card = model.cardTable.getNodeByIndex(model.rules.getNode(slotIndex));
                if (FreeCell.isCellColumn(model.cardTable.slotOf(card.getKey()))) {
                    continue;
                }

                int value = CardUtils.getRankOrder(card, 1);
                // A card with a rank order below 2 is moved at once.
                if (value < 2) {
                    return slotIndex;
                }

                boolean black = CardUtils.isBlack(card);
                // Black cards check lanes 1 and 2; other cards check lanes 0 and 3.
                int laneA = black ? 1 : 0;
                int laneB = laneA != 0 ? 2 : 3;
                // Ranks value - 1 and value - 2 are passed to containsCard for each of the four
                // cell heads; e.g. a 6 checks 5 and 4.
                int ceiling = value - 1;
                int floor = value - 2;

                SlotMap.SlotNode firstCell = model.cardTable.getSlotHead(FreeCell.cellColumns[0]);
                boolean sameLaneCellExists = CardUtils.containsCard(firstCell, laneA, ceiling, laneA, floor)
                        || CardUtils.containsCard(model.cardTable.getSlotHead(FreeCell.cellColumns[1]), laneA, ceiling, laneA, floor)
                        || CardUtils.containsCard(model.cardTable.getSlotHead(FreeCell.cellColumns[2]), laneA, ceiling, laneA, floor)
                        || CardUtils.containsCard(model.cardTable.getSlotHead(FreeCell.cellColumns[3]), laneA, ceiling, laneA, floor);
                boolean oppositeLaneCellExists = CardUtils.containsCard(model.cardTable.getSlotHead(FreeCell.cellColumns[0]), laneB, ceiling, laneB, floor)
                        || CardUtils.containsCard(model.cardTable.getSlotHead(FreeCell.cellColumns[1]), laneB, ceiling, laneB, floor)
                        || CardUtils.containsCard(model.cardTable.getSlotHead(FreeCell.cellColumns[2]), laneB, ceiling, laneB, floor)
                        || CardUtils.containsCard(model.cardTable.getSlotHead(FreeCell.cellColumns[3]), laneB, ceiling, laneB, floor);

                // The card is moved only when both lanes match in some cell; otherwise the next
                // entry is tried.
                if (sameLaneCellExists && oppositeLaneCellExists) {
                    return slotIndex;
                }
            }
        }

        // Queued chain steps come after auto moves, and only when the model reports the head
        // pending.
        if (pendingSources.size > 0 && model.containsPending(pendingSources.first())) {
            return pendingSources.first();
        }
        return super.nextIndex();
    }
}
