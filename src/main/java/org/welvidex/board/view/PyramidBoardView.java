/*
 * Shows a pyramid solitaire game: the constructor adds a hidden label for an empty pyramid, a move
 * listener that sends cards landing in slot 2 flying off the board, and two placeholder actors,
 * the first of which draws from the stock when clicked. createLayout registers four StackLayout
 * arrangements in a StateSwitcher, and act picks one of them each frame from the screen shape and
 * the locked flag set by onVisibilityChanged. Taps go through onNodeTapped, which either plays a
 * move at once or keeps one card in selectedPiece, marked by a highlight actor that act keeps over
 * it; onStateChanged drops that selection.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Bezier;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.I18NBundle;

import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.Slot;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.games.PyramidSolitaire;
import org.welvidex.games.PyramidSolitaire.PyramidSettings;
import org.welvidex.backgammon.widgets.CardBoard;
import org.welvidex.backgammon.widgets.PageActor;
import org.welvidex.backgammon.widgets.PageSkin;
import org.welvidex.backgammon.widgets.PawnLayout;
import org.welvidex.backgammon.widgets.StackLayout;
import org.welvidex.backgammon.widgets.StateSwitcher;
import org.welvidex.backgammon.widgets.VisibilityListener;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;
import org.welvidex.dpifont.SnappingLabel;

public final class PyramidBoardView extends CardBoard<PyramidSettings, PyramidSolitaire> implements VisibilityListener
{
    /**
     * Card chosen by an earlier tap; the next tap looks for a pair move with it.
     */
    private PageActor selectedPiece;
    /**
     * Highlight for selectedPiece; null while nothing is selected or when the selection was
     * consumed at once.
     */
    private PageActor highlight;
    private final SnappingLabel stockLabel;
    /**
     * Placeholder at the bottom of pile 0; attach makes it celebrate when slot 0 holds no card.
     */
    private PageActor firstSlot;
    /**
     * True while the view is hidden; act uses it to clear bit 0 of the layout state.
     */
    private boolean locked;

    public PyramidBoardView(PyramidSolitaire c, SoundManager manager, PageSkin skin, Label.LabelStyle lstyle, AssetDescriptor<com.badlogic.gdx.audio.Sound> bgXfer, AssetDescriptor<com.badlogic.gdx.audio.Sound> bgSelect, AssetDescriptor<com.badlogic.gdx.audio.Sound> bgDeselect)
    {
        super(c, manager, skin, bgXfer, bgSelect, bgDeselect);
        // The label text comes from the strings bundle on the classpath, read as UTF-8.
        I18NBundle b = I18NBundle.createBundle(com.badlogic.gdx.Gdx.files.classpath("org/welvidex/bgl/ui/res/strings"), "UTF-8");
        stockLabel = new SnappingLabel(b.get("pyramid.finish.stock"), lstyle);
        stockLabel.setTouchable(Touchable.disabled);
        stockLabel.setAlignment(Align.center);
        stockLabel.setFillParent(true);
        stockLabel.setVisible(false);
        addActor(stockLabel);

        layout.setMaxZoom(0.9f);
        pawnManager.moveListener = new SlotMap.SlotListener()
        {
            // Flipped after each card sent to slot 2, so successive cards fly off to alternating
            // sides.
            int direction = 1;

            @Override
            public final void onNodeChanged(SlotNode node, int oldindex, int index, Object payload)
            {
                final int slot2 = model.cardTable.slotOf(oldindex);
                final int slot1 = model.cardTable.slotOf(node.getKey());
                // Only a card arriving in slot 2 from another slot takes the exit path; every
                // other change, including a move within one slot, restores full alpha and lets
                // pawnManager place the card, passing whether the slot changed.
                if (slot2 != slot1 && slot1 == 2)
                {
                    PageActor actor = (PageActor) node.getPayloadAs();
                    actor.setOpacity(2);
                    // The card leaves the stage when it lands: animations still due from its last
                    // move would never end and keep the board busy, so they are cancelled first.
                    actor.getTimeline().removeByFlags(-1);
                    Vector2 start = new Vector2(actor.getX(), actor.getY());
                    // A quadratic curve over 0.6 s: its control point lies 1.5 spacings sideways
                    // and 3 spacings along y, and it ends 3 spacings sideways at the starting
                    // height.
                    actor.moveAlongPath(0, new Bezier<Vector2>(start, new Vector2(start).add(skin.getSpacingX() * 1.5f * direction, skin.getSpacingY() * 3), new Vector2(start).add(skin.getSpacingX() * 3 * direction, 0)), 0.6f);
                    actor.addAction(Actions.rotateBy(540, 0.6f, null));
                    // The card spins 540 degrees over the same 0.6 s, fades during the second half
                    // and is then removed from its parent.
                    actor.addAction(Actions.sequence(Actions.delay(0.3f), Actions.alpha(0, 0.3f, null), Actions.removeActor()));
                    direction = -direction;
                }
                else
                {
                    ((PageActor) node.getPayloadAs()).getColor().a = 1;
                    pawnManager.updatePawn(node, true, slot2 != slot1);
                }
            }
        };

        PageActor actor;
        for (int i = 0; i < 2; i++)
        {
            // one placeholder actor per pile; clicking the first one draws from the stock
            actor = addCard(new SlotNode(CardUtils.withHighFlag(9), 1));
            // The placeholder sits at the bottom of pile i.
            actor.data.setKey(model.cardTable.encodeKey(i, 0));
            if (i == 0) firstSlot = actor;
            if (i == 0) actor.addListener(new ClickListener()
            {
                @Override
                public final void clicked(InputEvent event, float x, float y)
                {
                    if (!isFlagSet(model.getActiveMask())) return;
                    // Touch focus is cancelled for every listener before the stock is drawn.
                    getStage().cancelTouchFocusExcept((com.badlogic.gdx.scenes.scene2d.EventListener) null, (com.badlogic.gdx.scenes.scene2d.Actor) null);
                    // Draws from the stock while that move is pending; otherwise detaches the
                    // selection.
                    if (model.containsPending(model.stockIndex)) start(model.stockIndex, true, false);
                    else attach(null);
                }
            });
        }
    }

    @Override
    public final PawnLayout<SlotNode> createLayout()
    {
        StackLayout portrait = new StackLayout(model, boardGroup, skin);
        StackLayout left = new StackLayout(model, boardGroup, skin);
        StackLayout landscape = new StackLayout(model, boardGroup, skin);
        StackLayout right = new StackLayout(model, boardGroup, skin);

        // The four options are registered in this order; act passes a state from 0 to 3 to select
        // on this switcher.
        StateSwitcher switcher = new StateSwitcher<>();
        switcher.addOption(landscape);
        switcher.addOption(right);
        switcher.addOption(portrait);
        switcher.addOption(left);

        // Slot 2, whose arriving cards fly off the board, gets default placement in every
        // arrangement.
        portrait.addSlot(2);
        left.addSlot(2);
        landscape.addSlot(2);
        right.addSlot(2);

        // Slots 0 and 1 differ between arrangements only in their offsets: portrait and left
        // differ in the sign of x (4 against -4), and landscape and right swap the x offsets -0.75
        // and 0.75 between the two slots.
        portrait.addSlot(0, 0, 52, true, 0, 4, -0.25f, 1, 0);
        portrait.addSlot(1, 0, 52, true, 0, 4, -1.5f, 1, 0);
        left.addSlot(0, 0, 52, true, 0, -4, -0.25f, 1, 0);
        left.addSlot(1, 0, 52, true, 0, -4, -1.5f, 1, 0);
        landscape.addSlot(0, 0, 52, true, 0, -0.75f, -4.5f, 1, 0);
        landscape.addSlot(1, 0, 52, true, 0, 0.75f, -4.5f, 1, 0);
        right.addSlot(0, 0, 52, true, 0, 0.75f, -4.5f, 1, 0);
        right.addSlot(1, 0, 52, true, 0, -0.75f, -4.5f, 1, 0);

        float depth;
        // Each model.slots entry i becomes layout slot i + 3 holding one card, its offsets scaled
        // by 0.5 in x and by 0.3 in y for portrait and left or by 0.5 for the other two; z grows
        // by 0.01 per entry, so entry 10 sits at z 0.1.
        for (int i = 0; i < model.slots.length; i++)
        {
            depth = 0.01f * i;
            portrait.addSlot(i + 3, 0, 1, true, 0, model.slots[i].offsetX * 0.5f, model.slots[i].offsetY * 0.3f, 1, 0).findSlot(i + 3).position.z = depth; //pyramid
            left.addSlot(i + 3, 0, 1, true, 0, model.slots[i].offsetX * 0.5f, model.slots[i].offsetY * 0.3f, 1, 0).findSlot(i + 3).position.z = depth; //pyramid
            landscape.addSlot(i + 3, 0, 1, true, 0, model.slots[i].offsetX * 0.5f, model.slots[i].offsetY * 0.5f, 1, 0).findSlot(i + 3).position.z = depth; //pyramid
            right.addSlot(i + 3, 0, 1, true, 0, model.slots[i].offsetX * 0.5f, model.slots[i].offsetY * 0.5f, 1, 0).findSlot(i + 3).position.z = depth; //pyramid
        }

        return switcher;
    }

    @Override
    public final void onVisibilityChanged(boolean visible)
    {
        // Being hidden sets locked, which act reads when picking the arrangement.
        locked = !visible;
    }

    @Override
    public final void onNodeTapped(SlotNode node, int slotId)
    {
        // A card with rank order 12 that has its own move is played on the first tap, whatever is
        // selected.
        int rank = model.findSlotWithRank(node.getKey());
        if (rank != -1 && CardUtils.getRankOrder(node, 1) == 12)
        {
            start(rank, true, false);
            return;
        }
        // With nothing selected, the tap only selects.
        if (selectedPiece == null) //select
        {
            selectPiece((PageActor) node.getPayloadAs());
            return;
        }
        // The pair table is looked up in both orders, selected then tapped and tapped then
        // selected, and the first pending move found is started.
        rank = model.pairs.getIndexed(selectedPiece.data.getIndex(), node.getIndex()); // find complement
        if (model.containsPending(rank))
        {
            start(rank, true, false);
            return;
        }
        rank = model.pairs.getIndexed(node.getIndex(), selectedPiece.data.getIndex()); // find complement
        if (model.containsPending(rank))
        {
            start(rank, true, false);
            return;
        }

        // A second tap on the selected card draws from the stock when that card sits in slot 0 and
        // a stock draw is pending; otherwise it deselects.
        if (selectedPiece == node.getPayloadAs())
        {
            if (model.cardTable.slotOf(selectedPiece.data.getKey()) == 0 && model.containsPending(model.stockIndex)) //If selected piece is in stock and we have cards, draw the next card
            {
                start(model.stockIndex, true, false);
                return;
            }
            selectPiece(null);
            return;
        }
        // Any other card replaces the selection, and is attached only if selectPiece reports it
        // should be.
        if (selectPiece((PageActor) node.getPayloadAs())) attach(node);
    }

    @Override
    public final void act(float delta)
    {
        // Each frame the highlight copies the selected card's position, 0.01 higher in z, so it
        // follows the card while it moves.
        if (highlight != null) //update highlight position
        {
            highlight.setColor(Color.CYAN);
            tmpPosition.captureFrom(selectedPiece);
            tmpPosition.z += 0.01f;
            tmpPosition.apply(highlight, 0, false, 0);
            highlight.setTouchable(Touchable.disabled);
        }
        // bit 1: wide landscape screen, bit 0: not locked
        int state = model.getConfig().game.getPrefs().getBoolean("auto.landscape", true) && getWidth() > getHeight() ? 2 : 0;
        state |= locked ? 0 : 1;
        // relayout runs only when the switcher reports a change, not on every frame.
        if (((StateSwitcher) pawnLayout).select(state)) relayout();
        super.act(delta);
    }

    @Override
    public final void onStateChanged()
    {
        // Any selection and its highlight are dropped before the board updates for the new state.
        selectPiece(null);
        // The label shows while the game is unfinished and slot 3, the first pyramid entry, is
        // empty.
        stockLabel.setVisible(!model.isFinished() && model.cardTable.isSlotEmpty(3));
        super.onStateChanged();
    }

    /**
     * Toggles the selection and returns whether the caller should attach the piece: null or a
     * repeat of the current piece clears the selection and returns true, while a piece accepted by
     * model.addListener is attached here at once and false is returned.
     */
    private boolean selectPiece(final PageActor piece)
    {
        // The old highlight and the old piece's link to it are removed before any new choice is
        // made.
        if (highlight != null)
        {
            highlight.remove();
            highlight = null;
        }
        if (selectedPiece != null) selectedPiece.setUserObject(null);
        if (piece == selectedPiece) selectedPiece = null;
        else selectedPiece = piece;
        if (selectedPiece == null) return true;
        // If model.addListener accepts the card, it is attached at once and nothing stays
        // selected.
        if (model.addListener(selectedPiece.data))
        {
            attach(selectedPiece.data);
            selectedPiece = null;
            return false;
        }
        // create highlight
        highlight = new PageActor(skin, new SlotNode(CardUtils.withHighFlag(10)));
        highlight.initializing = true;
        // point back from source piece to its highlight
        selectedPiece.setUserObject(highlight);
        return true;
    }

    @Override
    public final void attach(Slot slot)
    {
        super.attach(slot);
        // When passCount exceeds shadowManager.frameOffset and a stock draw is pending, the head
        // node of slot 0, or the placeholder if slot 0 is empty, celebrates with the difference:
        // passCount 5 and frameOffset 3 give celebrate(2).
        if (passCount > shadowManager.frameOffset && model.containsPending(model.stockIndex))
        {
            SlotNode n = model.cardTable.getSlotHead(0);
            if (n == null) firstSlot.celebrate(passCount - shadowManager.frameOffset);
            else ((PageActor) n.getPayloadAs()).celebrate(passCount - shadowManager.frameOffset);
        }
    }
}
