/*
 * Shows the MemoryGame board as a grid of one-card slots, with drag moves passed through a
 * DragDrop.RejectAllFilter, and turns taps into moves. A tap does nothing while stateHandler is
 * enabled. Otherwise a history holding only the checkTurn move is started first. Failing that, a
 * history move whose selector's first pawn is the tapped node is started. Only if neither applies
 * is the node attached as a slot.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.utils.IntArray;

import org.welvidex.games.MemoryGame;
import org.welvidex.backgammon.model.Slot;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.widgets.CardBoard;
import org.welvidex.backgammon.widgets.DragDrop;
import org.welvidex.backgammon.widgets.PageSkin;
import org.welvidex.backgammon.widgets.PawnLayout;
import org.welvidex.backgammon.widgets.StackLayout;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

public final class SelectionController extends CardBoard<MemoryGame.MemoryDef, MemoryGame>
{

    public SelectionController(MemoryGame game, SoundManager soundManager, PageSkin pageSkin, AssetDescriptor<Sound> cardsDesc, AssetDescriptor<Sound> backDesc, AssetDescriptor<Sound> shadowDesc)
    {
        super(game, soundManager, pageSkin, cardsDesc, backDesc, shadowDesc);

        this.dragDrop.moveFilter = new DragDrop.RejectAllFilter();
    }

    @Override
    public final PawnLayout<SlotMap.SlotNode> createLayout()
    {
        StackLayout stack = new StackLayout(model, boardGroup, skin);
        for(int i = 0; i < model.getBoardWidth(); i++)
        {
            for(int j = 0; j < model.getBoardHeight(); j++)
            {
                // Slot ids run row by row: on a board 4 wide, column 1 of row 2 gets id 1 + 4 * 2
                // = 9.
                stack.addSlot(i + model.getBoardWidth() * j, 1, 1, false, 0, i, j, 1, 0);
            }
        }
        stack.addSlot(56);
        return stack;
    }

    @Override
    public final void onNodeTapped(SlotMap.SlotNode node, int button)
    {
        if(stateHandler.isEnabled())
            return;

        if(model.getHistory().size == 1 && model.getHistory().first() == model.checkTurn)
        {
            start(model.getHistory().first(), true, false);
            return;
        }

        if(node != null)
        {
            int key = node.getKey();
            IntArray history = model.getHistory();
            for(int i = 0, n = history.size; i < n; i++)
            {
                int mv = history.get(i);
                // The first matching move in history order wins; moves without a selector value
                // are skipped.
                if(model.selector.hasValue(mv) && model.selector.getPawnFirst(mv) == key)
                {
                    start(mv, true, false);
                    return;
                }
            }

        }
        // A null node also reaches this line and is passed on as a null slot.
        attach((Slot) node);
    }

    @Override
    public final void attach(Slot slot)
    {
        if(stateHandler.isEnabled()) return;

        // Repeats the tap guards, so a slot attached by any other caller is still held back while
        // the history holds only the checkTurn move.
        if(model.getHistory().size == 1 && model.getHistory().first() == model.checkTurn)
        {
            start(model.getHistory().first(), true, false);
            return;
        }
        super.attach(slot);
    }

}
