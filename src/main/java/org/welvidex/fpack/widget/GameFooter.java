/*
 * Shows a status bar that attaches itself to the given board host and lays out up to three labels
 * in a row: score, elapsed time and moves. The score label exists only when showScore is set and
 * the model has rules, and moveListener doubles as that flag, so createFooterActor and
 * updateFooterActor agree on it. Label text is refreshed from act, layout and the host's
 * completion and state callbacks. A repeating timer and the slot listener only ask for a new
 * frame, so the clock still advances when rendering is not continuous. validate keeps the bar at
 * its preferred height and at the width of its parent or the viewport, and onStart undoes the
 * registrations made by the constructor.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.Layout;
import com.badlogic.gdx.utils.Timer;

import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.util2.StringUtils;
import org.welvidex.dpifont.SnappingLabel;

public class GameFooter extends Table implements BorderHost.Listener {

    private Image              background;
    private final FPackGame2   game;
    private final BorderHost<?, ?> model;
    /**
     * Starts at -1, which no non-negative elapsed time matches, so the first refresh always writes
     * the time label.
     */
    private int                    lastSeconds = -1;
    private final SlotGroup.SlotListener moveListener;
    /**
     * Index 0 holds score, 1 time and 2 moves; slot 0 stays null when there is no score column.
     */
    private final Actor[] footerActors;
    private final Cell[]        footerCells;
    private final Timer.Task refreshTask;

    public GameFooter(final FPackGame2 game, BorderHost<?, ?> model, boolean showScore) {
        this.model = model;
        this.game = game;

        final Skin skin = GameAssets.skin.get(game.file);

        background = new Image(skin.getDrawable("gray"));
        setTouchable(Touchable.childrenOnly);
        // The next step casts the host to WidgetGroup and adds the footer to it, so a host of any
        // other type throws here.
        setVisible(true);

        ((WidgetGroup) model).addActor(this);

        if (showScore && model.getModel().getRules() != null) {
            moveListener = new SlotGroup.SlotListener() {
                @Override
                public void onSlotChanged(int slotIndex) {
                    Gdx.graphics.requestRendering();
                }
            };
            model.getModel().getRules().addListener(moveListener);
        } else {
            moveListener = null;
        }

        // The background is a plain child, not in a cell, so the first cell is the left 128-wide
        // spacer that refreshFooter resizes; the two 128 spacers together are the 256 that
        // refreshFooter reserves.
        addActor(background);
        add().width(128).height(skin.get(Label.LabelStyle.class).font.getLineHeight());
        footerActors = new Actor[3];
        footerCells = new Cell[3];
        for (int i = 0; i < 3; i++) {
            footerActors[i] = createFooterActor(skin, i);
            footerCells[i] = add(footerActors[i]).expand().center();
        }
        add().width(128);

        refreshTask = new Timer.Task() {
            @Override
            public void run() {
                Gdx.graphics.requestRendering();
            }
        };
        // Fires first after 0.5 s, then every second until onStart cancels it; it only requests a
        // frame, and the text itself changes in act.
        Timer.schedule(refreshTask, 0.5f, 1f);

        model.addListener2(this);
        refreshFooter();
    }

    /** Detaches this footer from the model and stops the refresh timer. */
    @Override
    public final void onStart() {
        model.removeListener(this);
        // The rules lose the same moveListener instance added in the constructor, and only when
        // one was created.
        if (moveListener != null) {
            model.getModel().getRules().removeListener(moveListener);
        }
        refreshTask.cancel();
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // Every frame refreshes the labels and recomputes which of them fit.
        refreshFooter();
    }

    @Override
    public final void onStep(int iter) {}
    @Override
    public final void onComplete() {
        refreshFooter();
    }
    @Override
    public final void onStateChange(int former, boolean laststep) {
        refreshFooter();
    }

    @Override
    public void layout() {
        // Without a stage the background keeps its last bounds; with one it starts at (-rect.x,
        // -rect.y) and is widened by the viewport world width minus rect.width, using the
        // rectangle from computeStageBounds.
        if (getStage() != null) {
            Rectangle rect = game.skin2.computeStageBounds(getStage());
            background.setBounds(
                    -rect.x, -rect.y,
                    getWidth() + getStage().getViewport().getWorldWidth() - rect.width, getHeight() + rect.y);
        }
        super.layout();
        refreshFooter();
    }

	private void refreshFooter() {
		// Truncates elapsed time to whole seconds for comparison with lastSeconds.
		int seconds = (int) model.getModel().getTime();
	    // Keeps the left spacer exactly one label line tall, which sets the height of the footer's
	    // row.
	    final Skin skin = GameAssets.skin.get(game.file);
	    ((Cell) getCells().first()).height(skin.get(Label.LabelStyle.class).font.getLineHeight());

        // Space left for labels after the two spacers. Each present label uses 4 plus its
        // preferred width in order, and once the budget reaches zero or below, that label and
        // every later one leave their cells. Example: width 400 gives 144; a score of 100 leaves
        // 40, a time of 120 leaves -84, so time and moves are hidden.
        float width = getWidth() - 32 * 8;
	    for (int i = 0; i < 3; i++) {
            Actor actor = footerActors[i];
            // The time label is rewritten only when the elapsed whole seconds change.
            if (seconds != lastSeconds || i != 1) updateFooterActor(i, footerActors[i]);
            // A null slot, possible only for score, takes no space and its cell is not touched;
            // updateFooterActor reads slot 0 only when moveListener is set, which is exactly when
            // that slot holds a label.
            if (actor != null) {
                width -= 4;
                if (actor instanceof Layout) width -= ((Layout) actor).getPrefWidth();
                else width -= actor.getWidth();
                // The label stays in footerActors, so one hidden here returns once the width
                // allows it again.
                footerCells[i].setActor(width > 0 ? footerActors[i] : null);
            }
		}
	    lastSeconds = seconds;
    }

    /**
     * Gives null for index 0 when there is no score column and for any index outside 0 to 2;
     * otherwise an empty label.
     */
    protected Actor createFooterActor(Skin skin, int index) {
        switch (index) {
            case 0:
                if (moveListener != null) return new SnappingLabel("", skin);
                break;
            case 1:
            case 2:
                return new SnappingLabel("", skin);
        }
        return null;
    }

    /**
     * Casts every actor to SnappingLabel, so a subclass returning other actors from
     * createFooterActor must override this as well. Score reads slot value 0 of the rules, and
     * moves reads the model's flags.
     */
    protected void updateFooterActor(int index, Actor actor) {
        switch (index) {
            case 0:
                if (moveListener != null) ((SnappingLabel) actor).setText(game.bundle.format("footer.score", model.getModel().getRules().getSlotValue(0)));
                break;
            case 1:
                ((SnappingLabel) actor).setText(game.bundle.format("footer.time", StringUtils.formatTime(model.getModel().getTime())));
                break;
            case 2:
                ((SnappingLabel) actor).setText(game.bundle.format("footer.moves", model.getModel().getFlags()));
                break;
        }
    }

    @Override
    public void validate() {
        super.validate();
        Group parentActor = getParent();

        // Height is pinned to the preferred height; only when it changes does the palette's
        // padding get a rectangle with x and width 0 and with y and height equal to that height.
        float footerHeight = getPrefHeight();
        if (getHeight() != footerHeight) {
            setHeight(footerHeight);
            Rectangle rect = new Rectangle();
            rect.set(0f, footerHeight, 0f, footerHeight);
            model.getPalette().setPadding(3, rect);
        }

        if (parentActor != null) {
            float width;
            Stage stage = getStage();
            // A footer placed directly on the stage root spans the viewport world width; otherwise
            // it matches its parent's width.
            if (stage != null && parentActor == stage.getRoot())
                width = stage.getViewport().getWorldWidth();
            else width = parentActor.getWidth();
            if (getWidth() != width) {
                setWidth(width);
                // Invalidating after a width change lays the cells out again, which also changes
                // how many labels refreshFooter lets fit.
                invalidate();
            }
        }
    }
}
