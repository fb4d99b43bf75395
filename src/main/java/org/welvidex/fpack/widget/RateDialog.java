/*
 * Decides from the game's stored preferences whether to ask the user to rate the game and, if so,
 * shows a popup whose "no", "later" and "now" buttons fade in. "No" and "now" store a flag that
 * stops future prompts, "later" stores the earliest time to ask again, and "now" also opens the
 * store page. Each button plays a click, hides the popup, logs an event when the game has a
 * listener and runs the close callback.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.TimeUtils;

import org.welvidex.backgammon.widgets.Popup;
import org.welvidex.backgammon.widgets.PopupListener;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.dpifont.SnappingLabel;

public final class RateDialog {

    /**
     * How many launches until we ask first time.
     */
    private int launchesRequired = 2;

    /**
     * Delay in days used when no time to ask again is stored.
     */
    public int firstDelayDays = 1;
    /**
     * Delay in days until we ask again after 'later'.
     */
    int laterDelayDays = 1;

    public RateDialog(FPackGame2 game, String storeUrl) {
        this.game = game;
        this.storeUrl = storeUrl;
    }

    /**
     * Skips if there is no store url, the user already rated or declined, or we need to wait longer.
     * In that case close is run right away.
     *
     * @param r where the popup is shown
     * @param l listener added to the popup, may be null
     * @param close run when the popup is closed or skipped, may be null
     */
    public final void show(final com.badlogic.gdx.scenes.scene2d.Stage r, final PopupListener l, final Runnable close) {

        // All state lives in the preferences named by game.gameId: rate.dont, rate.launch (a
        // launch count) and rate.after (a time in milliseconds).
        final com.badlogic.gdx.Preferences p = com.badlogic.gdx.Gdx.app.getPreferences(game.gameId);

        // Any one condition skips the prompt: no store url, rate.dont present with any value,
        // fewer than launchesRequired (2) launches, or the current time before rate.after.
        if (storeUrl==null || p.contains("rate.dont") ||
                p.getInteger("rate.launch", 0) < launchesRequired ||
                TimeUtils.millis() < p.getLong("rate.after", TimeUtils.millis() + (firstDelayDays * 86400000L))
                ) {
            // Close still runs when skipped, so callers can continue the same way whether or not
            // the prompt appeared.
            if (close!=null) close.run();
            return;
        }

        final Popup popup = new Popup(game.skin.getDrawable("heavy-gray"));
        if (l!=null)
            popup.addPopupListener(l);

        final com.badlogic.gdx.scenes.scene2d.Actor none = WidgetFactory.createTitledIconButton(game.file, game.bundle, "icon-cancel", "rate.no");
        final com.badlogic.gdx.scenes.scene2d.Actor later = WidgetFactory.createTitledIconButton(game.file, game.bundle, "icon-forward", "rate.later");
        final com.badlogic.gdx.scenes.scene2d.Actor now = WidgetFactory.createTitledIconButton(game.file, game.bundle, "icon-ok", "rate.now");

        // The buttons start fully transparent and fade in over 0.2, 0.4 and 0.6 seconds, so they
        // appear left to right in the order they are placed in the row.
        none.getColor().a = 0;
        later.getColor().a = 0;
        now.getColor().a = 0;
        none.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn(0.2f, Interpolation.fade));
        later.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn(0.4f, Interpolation.fade));
        now.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn(0.6f, Interpolation.fade));

        none.addListener(new com.badlogic.gdx.scenes.scene2d.utils.ClickListener() {
            @Override public final void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
                final com.badlogic.gdx.Preferences pp = com.badlogic.gdx.Gdx.app.getPreferences(game.gameId);
                // The flag changes only the in-memory preferences until flush writes it out.
                pp.putBoolean("rate.dont", true);
                pp.flush();
                game.transition.playClick();
                popup.hidePromotion();
                if (game.listener != null)
                    game.listener.logEventWithParams("ui_button_press", "rate_never", "", 0L);
                if (close!=null) close.run();
            }
        });
        later.addListener(new com.badlogic.gdx.scenes.scene2d.utils.ClickListener() {
            @Override public final void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
                final com.badlogic.gdx.Preferences pp = com.badlogic.gdx.Gdx.app.getPreferences(game.gameId);
                // A day is 86,400,000 ms, so with laterDelayDays at 1 the prompt is skipped for
                // the next 24 hours.
                pp.putLong("rate.after", TimeUtils.millis() + (laterDelayDays * 86400000L));
                pp.flush();
                game.transition.playClick();
                popup.hidePromotion();
                if (game.listener != null)
                    game.listener.logEventWithParams("ui_button_press", "rate_later", "", 0L);
                if (close!=null) close.run();
            }
        });
        now.addListener(new com.badlogic.gdx.scenes.scene2d.utils.ClickListener() {
            @Override public final void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
                final com.badlogic.gdx.Preferences pp = com.badlogic.gdx.Gdx.app.getPreferences(game.gameId);
                // Rating now also sets rate.dont, so the prompt is not shown again after the store
                // page is opened.
                pp.putBoolean("rate.dont", true);
                pp.flush();
                game.transition.playClick();
                popup.hidePromotion();
                if (game.listener != null)
                    game.listener.logEventWithParams("ui_button_press", "rate_now", "", 0L);
                if (close!=null) close.run();
                // Close runs before the store page is opened.
                com.badlogic.gdx.Gdx.net.openURI(storeUrl);
            }
        });

        final Label title = new SnappingLabel("", game.skin, "title");
        title.setAlignment(1);
        // The title text depends on orientation, so it is picked on every layout of the table: the
        // landscape text when it is wider than tall, otherwise the portrait text.
        final Table parent = new Table(game.skin) {
            @Override
            public final void layout() {
                super.layout();
                if (getWidth() > getHeight())
                    title.setText(game.bundle.get("rate.title.landscape"));
                else
                    title.setText(game.bundle.get("rate.title.portrait"));
            }
        };

        // Title and explanation each span the three button columns below them.
        parent.add(title).colspan(3).expand().row();
        final Label expl = new SnappingLabel(game.bundle.get("rate.explanation"), game.skin);
        expl.setAlignment(1);
        // expand(1, 6) gives the explanation a vertical expand weight of 6 against the title's 1,
        // so it takes most of the spare height.
        parent.add(expl).colspan(3).expand(1, 6).row();

        parent.add(none).expand().center();
        parent.add(later).expand().center();
        parent.add(now).expand().center();
        // The table fills the popup, and the popup is then shown on the given stage.
        parent.setFillParent(true);

        popup.addActor(parent);

        popup.showOnStage(r);
    }

    /**
     * Supplies the preferences name, skin, bundle, button assets, click sound and event listener
     * used by show.
     */
    public final FPackGame2 game;
    /**
     * When null, show skips the prompt; otherwise the "now" button opens it as a URI.
     */
    final String storeUrl;
}
