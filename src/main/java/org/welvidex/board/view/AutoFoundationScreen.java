/*
 * Runs a Spider board on top of CardBoard. A stored boolean preference turns on automatic moves to
 * the lowRange slots. The constructor adds one placeholder card for every slot but the last. It
 * also hooks a move listener that starts a deal animation when a card with index 0 lands in a slot
 * inside SpiderGame's range. createLayout defines where the slots sit, and nextIndex prefers a
 * history key whose target lies within lowRange while that preference is on.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.IntArray;

import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.games.SpiderGame;
import org.welvidex.backgammon.widgets.CardBoard;
import org.welvidex.backgammon.widgets.PawnLayout;
import org.welvidex.backgammon.widgets.DragDrop;
import org.welvidex.backgammon.widgets.PageSkin;
import org.welvidex.backgammon.widgets.PawnManager;
import org.welvidex.backgammon.widgets.PawnPosition;
import org.welvidex.backgammon.widgets.StackLayout;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

public final class AutoFoundationScreen extends CardBoard<SpiderGame.SpiderSettings, SpiderGame> {

    /**
     * Registers the same "auto.foundation" key, default true, that nextIndex reads, so both places
     * must keep the key string identical.
     */
    public static void enableAutoFoundation(Preset<?> preset) {
        preset.addBool("auto.foundation", true);
    }

    /**
     * Kept so layout() can re-anchor the hint after each resize.
     */
    private final Actor hintActor;

    public AutoFoundationScreen(SpiderGame game, SoundManager manager,
                                PageSkin pageSkin,
                                Actor hintActor,
                                AssetDescriptor<com.badlogic.gdx.audio.Sound> sheet,
                                AssetDescriptor<com.badlogic.gdx.audio.Sound> chips,
                                AssetDescriptor<com.badlogic.gdx.audio.Sound> board_xmp) {
        super(game, manager, pageSkin, sheet, chips, board_xmp);
        setFeedbackActor(hintActor);
        this.hintActor = hintActor;
        // Caps zoom at 1, so the layout can shrink the board but never magnify it.
        layout.setMaxZoom(1f);
        //add foundation slots
        for (int i = 0; i < model.cardTable.getSlotTotal() - 1; i++) {
            // Every slot except the last gets a placeholder whose face index depends on whether
            // SpiderGame.isInRange accepts that slot (2 if so, 9 if not), marked with the high
            // flag.
            int faceIndex = SpiderGame.isInRange(i) ? 2 : 9;
            SlotMap.SlotNode card = new SlotMap.SlotNode(CardUtils.withHighFlag(faceIndex), 1);
            // The key encodes slot i at position 0, so each placeholder sits at the base of its
            // slot.
            card.setKey(model.cardTable.encodeKey(i, 0));
            addCard(card);
        }

        //Finish foundation animation
        pawnManager.moveListener = new SlotMap.SlotListener() {
            @Override
            public final void onNodeChanged(SlotMap.SlotNode node, int from, int to,
                                      Object token) {
                // from is an old key, not a slot, so it is mapped through slotOf just like the
                // node's current key.
                int oldSlot = model.cardTable.slotOf(from);
                int newSlot = model.cardTable.slotOf(node.getKey());

                // The last argument is true only when the node actually changed slot.
                pawnManager.updatePawn(node, true, oldSlot != newSlot);
                // Créer une pile à partir d'une fondation
                if (oldSlot != newSlot && SpiderGame.isInRange(newSlot)
                        && CardUtils.getIndex(node) == 0) {
                    //Apply position
                    pawnLayout.applyState(node, tmpPosition);

                    // Reached only for an index-0 card that moved into an in-range slot; its
                    // target state is now in tmpPosition, and the deal animation starts from the
                    // timeline's current progress for that node.
                    PawnManager.Timeline seq = pawnManager.timeline;
                    PawnPosition dstPos = tmpPosition;
                    float fraction = seq.getValue(node);
                    animateDeal(fraction, dstPos);
                }
            }
        };

        // Returns true for the restart key when the first position is face down and the second is
        // face up; in every other case the result is just whether the first position is flipped.
        shadowManager.setOverlapTest((slotNode, pawnPosition, slot, pawnPosition2) -> {
            if (slotNode == model.restartKey && !pawnPosition.flipped && pawnPosition2.flipped) {
                return true;
            } else {
                return pawnPosition.flipped;
            }
        });

        // Drops are filtered by the model's own table rules, which needs the model to be a
        // TableGame.
        dragDrop.slotFilter = new DragDrop.SlotFilter((TableGame) model);
    }

    @Override
    public final PawnLayout<SlotMap.SlotNode> createLayout() {
        StackLayout layout = new StackLayout((TableGame) model, boardGroup, skin);
        //Row 0
        layout.addSlot(0, 0, 54, false, 0, 0, 0, 1f, 0);

        //Spot
        layout.addSlot(19, 0, 54, false, 0, 0, 0, 1f, 0);

        //Foundation and dealing spots
        for (int i = 0; i < 8; i++) {
            // Eight stacked slots of capacity 13 fill row 0, columns 2 to 9, in lowRange order.
            layout.addSlot(SpiderGame.lowRange[i], 0, 13, true, 0, 2 + i, 0, 1f, 0);
        }

        //Row 1
        for (int i = 0; i < 10; i++) {
            // Ten columns of capacity 18 make up row 1, using the -1.15f value as their fourth
            // numeric setting.
            layout.addSlot(SpiderGame.columns[i], 0, 18, false, 1, i, -1.15f, 1f, 0);
        }
        return layout;
    }

    @Override
    public final void layout() {
        super.layout();
        // Centers the hint horizontally and keeps its bottom edge 16 units above the container
        // padding.
        hintActor.setPosition(getWidth() * 0.5f, layout.containerPadding.y + 16f, Align.bottom);
    }

    @Override
    public final int nextIndex() {
        // When the preference is on, history is scanned from the front and the first key with a
        // rule value whose target falls between lowRange's first and last entries (inclusive) is
        // returned; otherwise the base choice is used.
        if (model.getConfig().game.getPrefs().getBoolean("auto.foundation", true)) {
            IntArray history = model.getHistory();
            for (int i = 0; i < history.size; i += 1) {
                int key = history.get(i);
                if (model.rules.hasValue(key)
                        && model.rules.getTarget(key) >= SpiderGame.lowRange[0]
                        && model.rules.getTarget(key) <= SpiderGame.lowRange[SpiderGame.lowRange.length - 1]) {
                    return key;
                }
            }
        }
        return super.nextIndex();
    }

}
