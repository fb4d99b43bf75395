/*
 * Sets up the AcesUp board view. The constructor limits zoom, uses a single-node drag collector,
 * installs a listener that animates cards arriving at the bottom of a tableau slot, and adds a
 * node at index 0 of each slot in use. createLayout builds the stacks for those slots, with a
 * fifth tableau pile only in variant 2.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.audio.Sound;

import org.welvidex.games.AcesUp;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.widgets.CardBoard;
import org.welvidex.backgammon.widgets.DragDrop;
import org.welvidex.backgammon.widgets.PageSkin;
import org.welvidex.backgammon.widgets.PawnLayout;
import org.welvidex.backgammon.widgets.PawnManager;
import org.welvidex.backgammon.widgets.PawnPosition;
import org.welvidex.backgammon.widgets.StackLayout;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

public final class BoardController extends CardBoard<AcesUp.AcesUpProfile, AcesUp> {

    public BoardController(AcesUp game, SoundManager soundManager, PageSkin pageSkin, AssetDescriptor<Sound> cardsDesc,
            AssetDescriptor<Sound> backDesc, AssetDescriptor<Sound> shadowDesc) {
        super(game, soundManager, pageSkin, cardsDesc, backDesc, shadowDesc);

        layout.setMaxZoom(1);

        dragDrop.collector = new DragDrop.SingleCollector();
        pawnManager.moveListener = new SlotMap.SlotListener() {

            @Override
            public final void onNodeChanged(SlotMap.SlotNode node, int source, int idx, Object trans) {
                int s0 = model.cardTable.slotOf(source);
                int s1 = model.cardTable.slotOf(node.getKey());
                // The third argument is true only when the node changed slot.
                pawnManager.updatePawn(node, true, s0 != s1);
                // Goes on only for a node that moved into a tableau slot, has CardUtils index 0
                // and sits at index 0 of that slot; for such a node the target position is
                // computed and animateDeal runs from the timeline value for that node.
                if (s0 == s1 || !AcesUp.isTableau(s1) || CardUtils.getIndex(node) != 0
                        || model.cardTable.indexInSlot(node.getKey()) != 0)
                    return;
                pawnLayout.applyState(node, tmpPosition);
                PawnManager.Timeline t = pawnManager.timeline;
                PawnPosition positionA = tmpPosition;
                float time = t.getValue(node);
                animateDeal(time, tmpPosition);
            }

        };

        for (int i = 0; i < 7; i++) {
            // Slot 4 is used only in variant 2, matching the pile count chosen in createLayout.
            if (i == 4 && model.getVariant() != 2)
                continue;
            // Slots after AcesUp.TAB[4] get flag value 0, the rest 9.
            SlotMap.SlotNode node = new SlotMap.SlotNode(CardUtils.withHighFlag(i > AcesUp.TAB[4] ? 0 : 9), 1);
            node.setKey(model.cardTable.encodeKey(i, 0));
            addCard(node);
        }

    }

    @Override
    public final PawnLayout<SlotMap.SlotNode> createLayout() {
        StackLayout stack = new StackLayout(model, boardGroup, skin);

        final int numPiles = model.getVariant() == 2 ? 5 : 4;

        for (int i = 0; i < numPiles; i++) {
            // The sixth argument counts down, so the first pile gets numPiles - 1 and the last 0;
            // slots 5 and 6 both use numPiles there and differ in the seventh argument.
            stack.addSlot(AcesUp.TAB[i], 0, 52, false, 1, numPiles - 1 - i, 0, 1, 0);
        }
        stack.addSlot(5, 0, 52, false, 0, numPiles, 0, 1, 0);
        stack.addSlot(6, 0, 52, false, 0, numPiles, -1, 1, 0);

        return stack;
    }

}
