/*
 * Builds a player table and, on each act(), keeps animated overlays in step with the model. The
 * constructor adds a header row, then one row per player whose text cells setCellText fills later.
 * act() may re-pack and pin the table to a top corner of its parent, then reuses markers and
 * bubbles in bit order, creating, sliding or fading them out as the bit sets grow, move or shrink.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.Scaling;
import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.dpifont.SnappingLabel;

/**
 * Shows a header row, then one row per player with avatar, name and one text cell per header cell.
 * Markers are drawn behind the rows of active players, and "thinking" bubbles in front of the rows
 * selected by the bits of the state's count.
 */
public final class StatusTable extends Table {
    private final Array<Actor> markers = new Array<>();
    private final Array<LoadingIndicator> bubbles = new Array<>();
    private final BorderHost<?, ?> state;
    private final Drawable markerDrawable;
    private final SnappingLabel[][] cells;
    /**
     * Cells per row: avatar, name and one per header cell; locates a player's first cell.
     */
    private final int columns;
    private final Drawable bubbleDrawable;
    private final Label.LabelStyle bubbleStyle;
    private final String thinkingText;
    public int side = 0;

    public StatusTable(BorderHost<?, ?> state,
                       Label.LabelStyle textStyle,
                       Drawable background,
                       Drawable markerDrawable,
                       Drawable bubbleDrawable,
                       Label.LabelStyle bubbleStyle,
                       Actor... headerCells) {
        this.state = state;
        this.markerDrawable = markerDrawable;
        cells = new SnappingLabel[state.getModel().getConfig().getPlayerCount()][headerCells.length];
        defaults().pad(2f);
        setBackground(background);
        columns = 2 + headerCells.length;

        // Two empty cells keep the header over the avatar and name columns.
        add();
        add();
        for (int i = 0; i < headerCells.length; i++) {
            if (headerCells[i] == null) {
                add();
            } else {
                // Header actors are sized to the size they already have.
                add(headerCells[i]).size(headerCells[i].getWidth(), headerCells[i].getHeight());
            }
        }
        row();
        for (int i=0;i<state.getModel().getConfig().getPlayerCount();i++) {
            final PlayerProfile player = state.getModel().getConfig().getPlayer(i);
            final SnappingLabel name = new SnappingLabel(player.getName(), textStyle);
            final Image avatar = new Image(player.getIcon(), Scaling.fit);
            add(avatar).size(32, 32);
            add(name).padRight(12);
            for (int j = 0; j < headerCells.length; ++j) {
                cells[i][j] = new SnappingLabel("", textStyle);
                add(cells[i][j]);
            }
            row();
        }

        this.bubbleDrawable = bubbleDrawable;
        this.bubbleStyle = bubbleStyle;

        thinkingText = I18NBundle.createBundle(Gdx.files.classpath("org/welvidex/bgl/ui/res/strings"), "UTF-8").get("thinking");
    }

    /**
     * row is the player index, col the header column counted from 0 after avatar and name.
     */
    public final void setCellText(int row, int col, String text) {
        cells[row][col].setText(text);
    }

    @Override
    public final void act(float delta) {
        super.act(delta);

        // Sides 1 and 2 pack to preferred size and pin the table to the parent's top-left or
        // top-right, offset by the background insets so the border lies outside; other values
        // leave the position alone.
        switch (side) {
            case 1:
                pack();
                if (getParent() != null)
                    setPosition(-getBackground().getLeftWidth(), getParent().getHeight() + getBackground().getTopHeight(), Align.topLeft);
                break;
            case 2:
                pack();
                if (getParent() != null)
                    setPosition(getParent().getWidth() + getBackground().getRightWidth(), getParent().getHeight() + getBackground().getTopHeight(), Align.topRight);
                break;
        }

        //Markers
        int freeSet = state.getModel().getActiveMask();
        int i = 0;
        for (; freeSet != 0; ) {
            // Lowest set bit first, so the i-th marker follows the i-th active player in index
            // order, not a fixed player.
            int b = Integer.numberOfTrailingZeros(freeSet);
            freeSet &= ~(1 << b);

            Actor actor;
            // Row 0 is the header, so player b's avatar cell is (b + 1) * columns; with three
            // header cells columns is 5 and player 1 maps to cell 10.
            Cell<?> c = getCells().get((b + 1) * columns);
            float y = c.getActorY() - c.getComputedPadBottom() - this.markerDrawable.getBottomHeight();

            // New markers start transparent, fade in over 0.4 s and go behind the rows.
            if (i >= markers.size) {
                actor = new Image(this.markerDrawable);
                actor.getColor().a = 0f;
                actor.addAction(Actions.alpha(1f, 0.4f, null));
                markers.add(actor);
                actor.setY(y);
                addActor(actor);
                actor.toBack();
            } else {
                actor = markers.get(i);
                // Existing markers ease toward the target: at delta 1/60 each frame covers a sixth
                // of the remaining distance.
                actor.setY(MathUtils.lerp(actor.getY(), y, Math.min(1f, 10f * delta)));
            }
            // Spans the table inside the background border, widened by the marker drawable's own
            // insets.
            actor.setWidth(getWidth() - (getBackground().getLeftWidth() - markerDrawable.getLeftWidth()) - (getBackground().getRightWidth() - markerDrawable.getRightWidth()));
            actor.setHeight(getRowHeight(b + 1) + this.markerDrawable.getTopHeight() + this.markerDrawable.getBottomHeight());
            actor.setX(getBackground().getLeftWidth() - markerDrawable.getLeftWidth());

            ++i;
        }
        // Surplus markers leave tracking at once but stay children until their fade-out removes
        // them.
        for (; markers.size > i; ) {
            Actor actor = markers.pop();
            actor.clearActions();
            actor.addAction(Actions.sequence(Actions.alpha(0f, 0.4f, null), Actions.removeActor()));
        }

        //Bubbles
        int cc = state.getCount();
        i = 0;
        for (; cc != 0; ) {
            int b = Integer.numberOfTrailingZeros(cc);
            cc &= ~(1 << b);

            LoadingIndicator actor;
            Cell<?> c = getCells().get((b + 1) * columns);
            float y = c.getActorY() - c.getComputedPadBottom() - bubbleDrawable.getBottomHeight() - 12;

            if (i >= bubbles.size) {
                actor = new LoadingIndicator(thinkingText, bubbleDrawable, bubbleStyle);
                actor.getColor().a = 0f;
                actor.addAction(Actions.alpha(1f, 0.4f, null));
                bubbles.add(actor);
                actor.setY(y);
                addActor(actor);
                actor.toFront();
            } else {
                actor = bubbles.get(i);
                actor.setY(MathUtils.lerp(actor.getY(), y, Math.min(1f, 10f * delta)));
            }
            // Sides 0, 1 and 2 put the bubble near the right border; other sides keep its current
            // x.
            switch (side) {
                case 0:
                case 1:
                    actor.setX(getWidth() - getBackground().getRightWidth() - this.bubbleDrawable.getLeftWidth() - 12);
                    break;
                case 2:
                    actor.setX(getWidth() - getBackground().getRightWidth() - this.bubbleDrawable.getLeftWidth() - 12);
                    break;
                default:
                    break;
            }

            ++i;
        }
        // Bubbles no longer selected by the count bits fade and are removed like markers.
        for (; bubbles.size > i; ) {
            Actor actor = bubbles.pop();
            actor.clearActions();
            actor.addAction(Actions.sequence(Actions.alpha(0f, 0.4f, null), Actions.removeActor()));
        }

    }

}
