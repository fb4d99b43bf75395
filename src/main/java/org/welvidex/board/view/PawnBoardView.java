/*
 * Draws an 8×8 pawn board: the constructor builds a background mesh and 64 ToggleActors, one
 * stored as the payload of each cardTable slot node, and wires clicks to the model's move list. A
 * tap on a cell starts the first valid move from model.getHistory() whose target is that cell; any
 * other tap clears the selection. The view listens to cardTable itself, so each node change
 * lengthens the PawnMover duration that onStateChanged resets, and dispose has to run to
 * unregister it. BoardLayout maps slot indices to cell positions and hit points back to indices.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;

import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.games.ReversiGame;
import org.welvidex.games.ReversiGame.GameInfo;
import org.welvidex.backgammon.widgets.EdgeAligner;
import org.welvidex.backgammon.widgets.HitTestBase;
import org.welvidex.backgammon.widgets.MarginActor;
import org.welvidex.backgammon.widgets.MeshData;
import org.welvidex.backgammon.widgets.MeshSpriteWidget;
import org.welvidex.backgammon.widgets.PawnMover;
import org.welvidex.backgammon.widgets.SeatWidget;
import org.welvidex.backgammon.widgets.ShaderLabel;
import org.welvidex.backgammon.widgets.ShadowLayer;
import org.welvidex.backgammon.widgets.ToggleActor;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

public class PawnBoardView extends ShadowLayer<GameInfo, ReversiGame> implements SlotMap.SlotListener
{
    private final AssetDescriptor<com.badlogic.gdx.audio.Sound> selectCue;
    private final AssetDescriptor<com.badlogic.gdx.audio.Sound> deselectCue;
    private final PawnMover mover;
    /**
     * When true, onStateChanged plays a lone pass move by itself, without animation, if that pass
     * is the only entry in the move list.
     */
    public boolean autoSelectSingle = true;

    public PawnBoardView(final ReversiGame c, SoundManager m, MeshData bg, TextureAtlas atlas,
            Label.LabelStyle lstyle, com.badlogic.gdx.graphics.glutils.ShaderProgram qr, com.badlogic.gdx.scenes.scene2d.utils.Drawable shndlr, Label.LabelStyle tlstyle,
            AssetDescriptor<com.badlogic.gdx.audio.Sound> bgSelect, AssetDescriptor<com.badlogic.gdx.audio.Sound> bgDeselect, AssetDescriptor<com.badlogic.gdx.audio.Sound> bgXfer)
    {
        super(c, new BoardLayout(), m, bgXfer);
        this.selectCue = bgSelect;
        this.deselectCue = bgDeselect;
        // The mover works on the same cardTable this view listens to; dispose releases it.
        this.mover = new PawnMover(c.cardTable, layout2);

        final Array<AtlasRegion> pawns = atlas.findRegions("pawn");

        // Registered here and removed again in dispose; between the two, every node change reaches
        // onNodeChanged.
        model.cardTable.addListener(this);

        // With no local player on side 2, the zoom is capped at 0.9.
        if (model.getConfig().countLocalOnSide(2) == 0) layout.setMaxZoom(0.9f);

        Group pieces = new Group();
        pieces.setTransform(false);

        MeshSpriteWidget widget = new MeshSpriteWidget(bg);

        pieces.setSize(widget.getWidth(), widget.getHeight());
        pieces.addActor(widget);
        pieces.addActor(new MarginActor(0).setPadding(48));
        // Shifting the group by -48 on both axes matches the 48-unit padding of the margin actor
        // added just before.
        pieces.setPosition(-48, -48);
        root.addActor(pieces);

        Group chipgroup = new Group();
        pieces.addActor(chipgroup);
        // One actor per board cell, 0 to 63; each actor is stored as its node's payload, tying the
        // cell's node to the actor that draws it.
        for (int i = 0; i < 64; i++)
        {
            SlotNode node = model.cardTable.getElement(i);
            final AtlasRegion reg0 = pawns.get(0);
            ToggleActor actor = new ToggleActor(node, reg0)
            {
                @Override
                public final AtlasRegion regionFor(float tz)
                {
                    // Maps tz in 0..1 onto the pawn frames in reverse, truncating: with 5 frames,
                    // tz 0 gives frame 4, tz 0.5 gives frame 2 and tz 1 gives frame 0.
                    return pawns.get((int) ((1f - tz) * (pawns.size - 1)));
                }

                @Override
                public final void onToggled(boolean forward)
                {
                    super.onToggled(forward);
                    // Every pawn toggle plays the deselect cue; the select cue belongs to start.
                    manager.playSound(deselectCue);
                }
            };
            actor.setStateListener(stateHandler);
            actor.setScale(0.8f);
            node.setPayload(actor);
            chipgroup.addActor(actor);
        }
        container = pieces;
        shadowMode = 2;

        addListener(new ClickListener()
        {
            @Override
            public final void clicked(InputEvent event, float x, float y)
            {
                // Outside the active turn, a click only detaches any selection.
                if (!isFlagSet(model.getActiveMask()))
                {
                    attach(null);
                    return;
                }

                // The clicked cell is matched against the targets of the valid moves; the first
                // match is started with animation and without recording, while a cell no move
                // targets, or a point off the board (-1), clears the selection.
                int slot = findIndexAt(x, y);
                final IntArray arr = model.getHistory();
                for (int i = 0, s = arr.size; i < s; i++)
                {
                    final int trans = arr.get(i);
                    if (model.rules.hasValue(trans) && model.rules.getTarget(trans) == slot)
                    {
                        start(trans, true, false);
                        return;
                    }
                }
                select(null);
            }
        });
        SeatWidget seatWidget = new SeatWidget(this, new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(pawns.get(0)), new ShaderLabel(qr, "", lstyle), shndlr, tlstyle);
        seatWidget.listener = new EdgeAligner(layout);
        addActor(seatWidget);
        // A second listener clears the selection during the turn when the click was not already
        // handled.
        addListener(new ClickListener()
        {
            @Override
            public final void clicked(InputEvent event, float x, float y)
            {
                if (!isFlagSet(model.getActiveMask())) return;
                if (!event.isHandled()) select(null);
            }
        });
        // The layout is computed once every actor is in place.
        relayout();
    }

    @Override
    public void dispose()
    {
        super.dispose();
        model.cardTable.removeListener(this);
        mover.dispose();
    }

    @Override
    public final void computeBounds(Rectangle bounds)
    {
        // Same 544 by 544 area as BoardLayout.getBounds.
        bounds.set(0, 0, 544, 544);
    }

    @Override
    public final void start(int move, boolean animate, boolean record)
    {
        super.start(move, animate, record);
        // The cue follows super.start, for clicked moves and for the automatic pass alike.
        manager.playSound(selectCue);
    }

    @Override
    public void onStateChanged()
    {
        super.onStateChanged();
        // Reset here and raised by 0.15 s in onNodeChanged for each node change that follows, so
        // four changes add up to 0.6 s.
        mover.duration = 0f;
        // A turn whose only valid move is the pass is played at once while autoSelectSingle is
        // set.
        if (autoSelectSingle && isFlagSet(model.getActiveMask()) && model.getHistory().size == 1 && model.passIndex == model.getHistory().first())
            start(model.passIndex, false, false);
    }

    @Override
    public final void onNodeChanged(SlotNode node, int oldindex, int index, Object payload)
    {
        mover.duration += 0.15f;
    }

    static final class BoardLayout extends HitTestBase
    {
        private BoardLayout()
        {
        }

        @Override
        public final void getCellPosition(int index, int slot, Vector2 out)
        {
            // Index 64 lies off the board: out is left untouched, and isOccupied reports it as
            // empty.
            if (index == 64) return;
            // The low three bits give the column and the next three the row, at 64 units per cell
            // minus 32: index 10 is column 2, row 1, so out becomes (96, 32).
            out.set((index & 7) * 64 - 32, (index >> 3 & 7) * 64 - 32);
        }

        @Override
        public final int indexAt(float x, float y)
        {
            // Coordinates are shifted by 64 before being split into 64-unit cells: x 200 gives
            // column floor(136/64) = 2, and any x below 64 gives a negative column that isOnBoard
            // rejects, returning -1.
            int i = (int) Math.floor((x - 64f) / 64f);
            int j = (int) Math.floor((y - 64f) / 64f);
            return !ReversiGame.isOnBoard(i, j) ? -1 : ReversiGame.toIndex(i, j);
        }

        @Override
        public final Rectangle getBounds()
        {
            // A new Rectangle on each call, so a caller can change it without affecting others.
            return new Rectangle(0f, 0f, 544f, 544f);
        }

        @Override
        public final Vector2 getExtraSize()
        {
            return new Vector2(544f, 544f);
        }

        @Override
        public final boolean isOccupied(int index)
        {
            // Every index except 64 counts as occupied.
            return index != 64;
        }
    }
}
