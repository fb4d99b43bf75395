/*
 * Renders a two-player CrapetteGame board with 22 slots and runs multi-step moves one step at a
 * time. The constructor adds a placeholder for each slot id, click handlers on both foundation and
 * stock slots, a drag-drop slot filter that checks a move's node data, and a pawn listener that
 * animates cards entering a tableau slot. start splits a move-stack move into its first step and a
 * pendingStack holding the other steps. nextIndex offers the head of that queue while it is still
 * pending, after two auto-foundation checks, and onStateChanged drops the queue once its head
 * leaves the history.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.IntArray;

import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.Slot;
import org.welvidex.backgammon.model.SlotMap.SlotListener;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.games.CrapetteGame;
import org.welvidex.backgammon.widgets.CardBoard;
import org.welvidex.backgammon.widgets.DragDrop.NotBlockedFilter;
import org.welvidex.backgammon.widgets.DragDrop.SlotPredicate;
import org.welvidex.backgammon.widgets.PageActor;
import org.welvidex.backgammon.widgets.PageSkin;
import org.welvidex.backgammon.widgets.PawnLayout;
import org.welvidex.backgammon.widgets.PawnManager;
import org.welvidex.backgammon.widgets.PawnPosition;
import org.welvidex.backgammon.widgets.ShadowManager.OverlapChecker;
import org.welvidex.backgammon.widgets.StackLayout;
import org.welvidex.backgammon.widgets.ViewFitter;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

public final class TableauView extends CardBoard<CrapetteGame.CrapetteVariant, CrapetteGame> {

    /**
     * The remaining steps of the last multi-step move passed to start, in order; the head is the
     * next step to offer, and it is removed when started.
     */
    private final IntArray pendingStack = new IntArray();

    public TableauView(CrapetteGame model, SoundManager soundManager, PageSkin skin, AssetDescriptor<Sound> cardsAsset, AssetDescriptor<Sound> cardBacksAsset, AssetDescriptor<Sound> shadowAsset) {
        super(model, soundManager, skin, cardsAsset, cardBacksAsset, shadowAsset);
        //Drag/Drop
        shadowManager.setOverlapTest(new OverlapChecker());
        dragDrop.moveFilter = new NotBlockedFilter();
        dragDrop.slotFilter = new SlotPredicate() {
            @Override
            public final boolean accepts(Slot slot, int targetKey) {
                // For a move-stack key the middle step is checked: index (size - 1) / 2, so index
                // 2 of five steps or index 1 of four. The slot must be that step's node data. A
                // plain rule key is compared directly, and any other key is accepted.
                if (model.moveStacks.hasValue(targetKey)) {
                    IntArray stack = model.moveStacks.getSteps(targetKey);
                    int top = stack.get((stack.size - 1) / 2);
                    return slot == model.rules.getNodeData(top);
                } else if (model.rules.hasValue(targetKey)) {
                    return model.rules.getNodeData(targetKey) == slot;
                }
                return true;
            }
        };

        pawnManager.moveListener = new SlotListener() {

            @Override
            public final void onNodeChanged(SlotNode node, int oldIndex, int changeMask, Object oldPayload) {
                int oldMappedKey = model.cardTable.slotOf(oldIndex);
                int currentMappedKey = model.cardTable.slotOf(node.getKey());
                pawnManager.updatePawn(node, true, oldMappedKey != currentMappedKey);
                //card entered a tableau stack: slide it into place
                if (oldMappedKey != currentMappedKey && CrapetteGame.isTableauIndex(currentMappedKey)) {
                    pawnLayout.applyState(node, tmpPosition);
                    PawnManager.Timeline timeline = pawnManager.timeline;
                    PawnPosition target = tmpPosition;
                    float value = timeline.getValue(node);
                    animateDeal(value, tmpPosition);
                }
            }
        };

        // Slot ids 0 to 21 each get a depth-0 placeholder. Tableau slots cycle 12 to 15 by their
        // offset from the first tableau slot (offsets 0 to 7 give 12, 13, 14, 15, 12, ...), and
        // every other slot uses 9.
        int t = 22;
        for (int k = 0; k < t; k++) {
            int digit = CrapetteGame.isTableauIndex(k) ? ((k - CrapetteGame.tableauSlots[0]) & 3) + 12 : 9;
            SlotNode node = new SlotNode(CardUtils.withHighFlag(digit), 1);
            node.setKey(model.cardTable.encodeKey(k, 0));
            PageActor actor = addCard(node);
            if (k == CrapetteGame.foundationSlots[0] || k == CrapetteGame.foundationSlots[1]) {
                // The loop variable is not effectively final, so it is copied before the anonymous
                // listener captures it.
                int key = k;
                actor.addListener(new ClickListener() {
                    @Override
                    public final void clicked(InputEvent event, float x, float y) {
                        //ignore if not in active player selected
                        if (!isFlagSet(model.getActiveMask())) return;
                        getStage().cancelTouchFocusExcept(null, null);
                        // The active player is the lowest set bit of the mask; mask 0b10 gives
                        // player 1. A click on your own foundation starts a pending deal first,
                        // then a pending stock move; anything else clears the selection.
                        int player = Integer.numberOfTrailingZeros(model.getActiveMask());
                        if (CrapetteGame.foundationSlots[player] == key
                                && model.containsPending(model.dealAction)) {
                            start(model.dealAction, true, false);
                        } else if (CrapetteGame.foundationSlots[player] == key
                                && model.containsPending(model.stockAction)) {
                            start(model.stockAction, true, false);
                        } else {
                            //cancel any remaining pending move
                            attach(null);
                        }
                    }
                });
            } else if (k == CrapetteGame.stockSlots[0] || k == CrapetteGame.stockSlots[1]) {
                int key = k;
                actor.addListener(new ClickListener() {
                    @Override
                    public final void clicked(InputEvent event, float x, float y) {
                        //ignore if not in active player selected
                        if (!isFlagSet(model.getActiveMask())) return;
                        getStage().cancelTouchFocusExcept(null, null);
                        // A click on your own stock starts a pending stock move; any other stock
                        // click clears the selection.
                        int player = Integer.numberOfTrailingZeros(model.getActiveMask());
                        if (CrapetteGame.stockSlots[player] == key
                                && model.containsPending(model.stockAction)) {
                            start(model.stockAction, true, false);
                        } else attach(null);
                    }
                });
            }
        }
    }

    /**
     * Registers both flags with a default of true; nextIndex reads "optimize.zoom" with a fallback
     * of false.
     */
    public static void registerOptions(Preset<?> preset) {
        preset.addBool("auto.foundation", true);
        preset.addBool("optimize.zoom", true);
    }

    @Override
    public final PawnLayout<SlotNode> createLayout() {
        // With exactly one open seat, YAW is 0 and YN is -1; otherwise YAW is 180 and YN is 1.
        // These values apply only to player 2's row and to the first tableau and reserve column.
        // Player rows sit at 0.25 and 5.25 in the seventh argument, and the four tableau/reserve
        // rows fall between them at 1.25 to 4.25.
        boolean flipped = model.getConfig().countOpenSeats() == 1;
        float YAW = flipped ? 0 : 180f;
        StackLayout stackLayout = new StackLayout(model, boardGroup, skin);
        //player 1
        stackLayout.addSlot(CrapetteGame.foundationSlots[0], 0, 52, false, 0, -1.75f, 0.25f, 1, 0);
        stackLayout.addSlot(CrapetteGame.stockSlots[0], 0, 52, false, 0, -0.5f, 0.25f, 1, 0);
        stackLayout.addSlot(CrapetteGame.cellSlots[0], 0, 24, false, 0, 0.75f, 0.25f, 1, 0);
        //player 2
        stackLayout.addSlot(CrapetteGame.foundationSlots[1], 0, 52, false, 0, -1.75f, 5.25f, 1, YAW);
        stackLayout.addSlot(CrapetteGame.stockSlots[1], 0, 52, false, 0, -0.5f, 5.25f, 1, YAW);
        stackLayout.addSlot(CrapetteGame.cellSlots[1], 0, 24, false, 0, 0.75f, 5.25f, 1, YAW);
        float YN = flipped ? -1 : 1;
        //tableau
        for (int k = 0; k < 4; k++) {
            stackLayout.addSlot(CrapetteGame.tableauSlots[k], 0, 13, false, 0, -1, k + 1.25f, YN, YAW);
            stackLayout.addSlot(CrapetteGame.tableauSlots[4 + k], 0, 13, false, 0, 0, k + 1.25f, 1, 0);

            stackLayout.addSlot(CrapetteGame.reserveSlots[k], 0, 12, false, 2, -2, k + 1.25f, YN, YAW);
            stackLayout.addSlot(CrapetteGame.reserveSlots[4 + k], 0, 12, false, 2, 1, k + 1.25f, 1, 0);
        }
        return stackLayout;
    }

    @Override
    public final void attach(Slot slot) {
        super.attach(slot);

        // After the base attach, once passCount has reached the shadow manager's frameOffset and a
        // deal is pending, the active player's foundation card celebrates.
        if ((passCount >= shadowManager.frameOffset) &&
                model.containsPending(model.dealAction)
        ) {
            int player = Integer.numberOfTrailingZeros(model.getActiveMask());
            cards.get(CrapetteGame.foundationSlots[player]).celebrate(passCount);
        }
    }

    @Override
    public final int nextIndex() {

        // The first choice is a lone history entry that targets a tableau slot, taken only while
        // auto.foundation is on and the active player is not AI.
        IntArray stack = model.getHistory();
        if (stack.size == 1 &&
                model.rules.hasValue(stack.first()) &&
                CrapetteGame.isTableauIndex(model.rules.getTarget(stack.first())) &&
                ((CrapetteGame.CrapetteVariant) model.getConfig().game).getPrefs().getBoolean("auto.foundation", true) &&
                !model.getConfig().getPlayer(Integer.numberOfTrailingZeros(model.getActiveMask())).isAi()) {
            return stack.first();
        }

        // With exactly two entries, the first is taken when both have rule values, share the same
        // node and the first targets a tableau slot, under the same preference and AI conditions.
        if (stack.size == 2 &&
                model.rules.hasValue(stack.first()) &&
                model.rules.hasValue(stack.get(1)) &&
                CrapetteGame.isTableauIndex(model.rules.getTarget(stack.first())) &&
                ((CrapetteGame.CrapetteVariant) model.getConfig().game).getPrefs().getBoolean("auto.foundation", true) &&
                !model.getConfig().getPlayer(Integer.numberOfTrailingZeros(model.getActiveMask())).isAi() &&
                model.rules.getNode(stack.first()) == model.rules.getNode(stack.get(1))) {
            return stack.first();
        }

        //always start with first move
        if (pendingStack.size > 0 && model.containsPending(pendingStack.first())) {
            return pendingStack.first();
        }

        // With optimize.zoom on and this board active, the reserve is compacted when the actor
        // bounds width matches the view bounds width within 1e-05; the base choice is still
        // returned afterwards.
        if (((CrapetteGame.CrapetteVariant) model.getConfig().game).getPrefs().getBoolean("optimize.zoom", false)
                && isFlagSet(model.getActiveMask())) {
            ViewFitter fitter = layout;
            if (Math.abs(fitter.actorBounds.width - fitter.viewBounds.width) < 1e-05) {
                model.compactReserve();
            }
        }
        return super.nextIndex();
    }

    @Override
    public final void onStateChanged() {
        super.onStateChanged();
        //drop the queued moves once the next one is no longer available
        if (pendingStack.size > 0 && !model.getHistory().contains(pendingStack.first())) {
            pendingStack.clear();
        }
    }

    @Override
    public final void start(int targetKey, boolean verifyMoveExist, boolean forceLoading) {
        // Starting the step at the head of the queue removes it, so the queue moves forward one
        // step per start.
        if (pendingStack.size > 0) {
            if (pendingStack.first() == targetKey) {
                pendingStack.removeIndex(0);
            }
        }
        // A move-stack key replaces the queue with steps 1 to the end and starts only step 0;
        // steps [a, b, c] start a and leave [b, c]. A later start(b) removes b, leaving [c].
        if (model.moveStacks.hasValue(targetKey)) {
            IntArray stack = model.moveStacks.getSteps(targetKey);
            pendingStack.clear();
            pendingStack.addAll(stack, 1, stack.size - 1);
            super.start(stack.first(), verifyMoveExist, forceLoading);
        } else {
            super.start(targetKey, verifyMoveExist, forceLoading);
        }
    }
}
