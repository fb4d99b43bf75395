/*
 * Puts a 4x4 grid of cards on the board and drives four foundation moves from arrow keys, flings
 * and taps. The constructor seeds sixteen empty placeholder nodes, empties the shadow manager and
 * drag group, removes existing listeners and makes the board group untouchable, so input reaches
 * the model only through the one gesture listener added here. Each input starts a foundation move
 * only while the active-mask flag is set and that move is pending.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;

import org.welvidex.games.KingPileGame;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.Slot;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.widgets.CardBoard;
import org.welvidex.backgammon.widgets.PageSkin;
import org.welvidex.backgammon.widgets.PawnLayout;
import org.welvidex.backgammon.widgets.PawnManager;
import org.welvidex.backgammon.widgets.StackLayout;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

public final class PileBoardTable extends CardBoard<KingPileGame.KingPileInfo, KingPileGame> {

    /**
     * Reused on every fling, so angle calculation allocates no vector.
     */
    private final Vector2 flingVector = new Vector2();

    public PileBoardTable(KingPileGame model, SoundManager snd, PageSkin skin,
                          AssetDescriptor<com.badlogic.gdx.audio.Sound> tableSkin,
                          AssetDescriptor<com.badlogic.gdx.audio.Sound> cardSkin,
                          AssetDescriptor<com.badlogic.gdx.audio.Sound> highlightSkin) {
        super(model, snd, skin, tableSkin, cardSkin, highlightSkin);
        // The sixteen placeholders are keyed at index 0 of slots 0 through 15, matching the grid
        // slots in createLayout.
        for (int slot = 0; slot < 16; slot++) {
            SlotNode slotNode = new SlotNode(CardUtils.emptyCard(), 1);
            slotNode.setKey(this.model.cardTable.encodeKey(slot, 0));
            addCard(slotNode);
        }

        shadowManager.pawns.clear();
        shadowManager.targets.clear();
        shadowManager.startRecalculation();
        dragDrop.dragGroup.clear();

        pawnManager.timeline = new PawnManager.NoOpTimeline();
        // Removes the listeners already on the table, so the gesture listener below is the only
        // one; the untouchable board group keeps hits on its children from reaching them.
        clearListeners();
        boardGroup.setTouchable(Touchable.disabled);

        addListener(new ActorGestureListener() {
            @Override
            public boolean handle(Event event) {
                // Without the flag, every event is refused, including gestures, because
                // super.handle is never reached.
                if (!isFlagSet(model.getActiveMask())) return false;
                if (!(event instanceof InputEvent)) return false;
                final InputEvent tEv = (InputEvent) event;
                // Each arrow key starts the foundation move named for the opposite side. Any other
                // key, or a key whose move is not pending, falls through to the gesture handling.
                if (tEv.getType() == InputEvent.Type.keyDown) {
                    if (tEv.getKeyCode() == Input.Keys.DOWN && model.containsPending(model.topFoundation)) {
                        start(model.topFoundation, true, false);
                        return true;
                    }
                    if (tEv.getKeyCode() == Input.Keys.UP && model.containsPending(model.bottomFoundation)) {
                        start(model.bottomFoundation, true, false);
                        return true;
                    }
                    if (tEv.getKeyCode() == Input.Keys.LEFT && model.containsPending(model.rightFoundation)) {
                        start(model.rightFoundation, true, false);
                        return true;
                    }
                    if (tEv.getKeyCode() == Input.Keys.RIGHT && model.containsPending(model.leftFoundation)) {
                        start(model.leftFoundation, true, false);
                        return true;
                    }
                }
                return super.handle(event);
            }

            @Override
            public void fling(InputEvent event, float velocityX, float velocityY, int button) {
                if (!isFlagSet(model.getActiveMask())) return;
                flingVector.set(velocityX, velocityY);
                // Vector2.angle gives degrees from 0 to 360, counterclockwise from the x axis.
                // Each sector spans 25 degrees on either side of 0, 90, 180 or 270; for example,
                // velocity (0, 500) gives 90 and starts the top move. Flings in the gaps between
                // sectors do nothing.
                final float angle = flingVector.angle();
                if (((angle < 25.0f || angle > 335.0f) && model.containsPending(model.leftFoundation))) {
                    start(model.leftFoundation, true, false);
                } else if (65.0f < angle && angle < 115.0f && model.containsPending(model.topFoundation)) {
                    start(model.topFoundation, true, false);
                } else if (155.0f < angle && angle < 205.0f && model.containsPending(model.rightFoundation)) {
                    start(model.rightFoundation, true, false);
                } else if (245.0f < angle && angle < 295.0f && model.containsPending(model.bottomFoundation)) {
                    start(model.bottomFoundation, true, false);
                }
            }

            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                if (isFlagSet(model.getActiveMask())) {
                    // Only a tap that no other listener has handled calls attach with a null slot;
                    // the cast selects the Slot overload.
                    if (!event.isHandled()) {
                        attach((Slot) null);
                    }
                }
            }
        });

        // Lays out once after the nodes and the listener are in place.
        relayout();
    }

    @Override
    public PawnLayout<SlotNode> createLayout() {
        StackLayout rc;
        rc = new StackLayout(model, boardGroup, skin);
        int s;
        for (s = 0; s < 16; s++) {
            // Slot s sits in column s % 4 and row s >> 2; for example, slot 6 is column 2, row 1.
            rc.addSlot(s, 0, 1, true, 0, s % 4, s >> 2, 1, 0);
        }
        for (s = 0; s < 13; s++) {
            // Slots 16 through 28 are registered with the default single-argument settings.
            rc.addSlot(s + 16);
        }
        return rc;
    }
}
