/*
 * Builds and runs the end-of-game popup. The constructor records this game's scores in the local
 * leaderboards and picks the result text from the winner seat bitmask. It then assembles the
 * portrait, the title, optional score, leaderboard and statistics panels, and the bottom buttons,
 * all with staged fade, scale and particle animations. show() puts the overlay on a stage, either
 * at once or after a given Toggleable turns off. Each bottom button and a click on the bare popup
 * end in handleAction, which may first send, or offer to send, the scores to the online
 * leaderboard service, then fades the popup, may show a rewarded ad, and finally calls one
 * ResultListener callback. ResultLayout positions two or more info panels, and with three or more
 * it cycles all but the first through one shared slot.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.SnapshotArray;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.Locale;
import java.util.UUID;

import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.VisibilityMask;
import org.welvidex.backgammon.widgets.ActorFitUtils;
import org.welvidex.backgammon.widgets.ParticleUtils;
import org.welvidex.backgammon.widgets.Popup;
import org.welvidex.backgammon.widgets.PopupListener;
import org.welvidex.backgammon.widgets.Toggleable;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.network.LobbyConnection;
import org.welvidex.util.AdNetwork;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.dpifont.SnappingLabel;
import org.welvidex.leaderboard.Leaderboard;

/**
 * End-of-game overlay: shows the result, the scores, the leaderboard and the stats, and the buttons to go on.
 */
public final class ResultOverlay extends Popup {
    /**
     * shown turns true once the result sound has started, so act stops polling the loader;
     * disposed lets dispose run its unload only once.
     */
    private boolean shown = false, disposed = false;
    final FPackGame2 app;
    final ResultListener listener; // buttons listener
    /**
     * Registered as this popup's listener, and also handed to the placeholder popup in show and to
     * app.cache.show in handleAction.
     */
    final PopupListener owner;
    private final GameSetup<?> gameState; // state of the game
    /**
     * May be null, in which case nothing is submitted and neither the scores panel nor the
     * leaderboard panel is built.
     */
    private final SlotGroup slotGroup; // various counters
    /**
     * True while scores were recorded locally but not yet sent to the online service; handleAction
     * reads it to send them or to ask the player to log in, then clears it.
     */
    boolean leaderboardPending;
    /**
     * Profile of the single named winner; null for a loss, a tie or a guest winner shown only by
     * seat. When null, handleAction skips app.cache.show for the bare-click and home actions.
     */
    final PlayerProfile winner;
    /**
     * Win or loss sound, queued for loading in the constructor, played by act once it is loaded,
     * and unloaded in dispose.
     */
    private final AssetDescriptor<com.badlogic.gdx.audio.Sound> interstitial;

    /**
     * winner is a bitmask of seat indices where bit i means seat i won; zero or several bits mean
     * a loss or a tie. All building happens here, so the overlay is complete before show adds it
     * to a stage.
     */
    private ResultOverlay(FPackGame2 app, PopupListener owner, final GameSetup<?> gameState, int winner, SlotGroup slotGroup, ResultListener listener) {
        super(app.skin.getDrawable("heavy-gray"));
        this.owner = owner;
        this.app = app;
        this.listener = listener;
        this.gameState = gameState;
        this.slotGroup = slotGroup;

        addPopupListener(owner);
        // Transform is needed so the rotation set by show is applied when the popup draws.
        setTransform(true);
        setFillParent(false);

        // Copy the leaderboard before we submit scores
        final Leaderboard scoresBefore;
        // scoresBefore is non-null under the same slotGroup, local-only-player and
        // common-leaderboard tests that gate the leaderboard panel below. It is copied before the
        // loop below submits, so its ranks and scores are the standings from before this game.
        if (slotGroup != null && gameState.hasLocalOnlyPlayer() && slotGroup.findCommonOption() != null) {
            Leaderboard lb = slotGroup.findCommonOption();
            scoresBefore = new Leaderboard(lb);
        } else
            scoresBefore = null;

        // Submit scores
        boolean scoreSubmitted = false;
        if (slotGroup != null) {
            // Seat i of slotGroup pairs with player i of gameState; each seat's mask lists
            // candidate leaderboards and carries the value to submit.
            for (int i = 0; i < slotGroup.getSlotCount(); i++) {
                VisibilityMask visibilityMask = slotGroup.getSlot(i);
                PlayerProfile player = gameState.getPlayer(i);
                for (int iLb = 0; iLb < visibilityMask.getChildren().length; iLb++) {
                    final Leaderboard leaderboard = visibilityMask.getChildren()[iLb];
                    // Only human, non-guest players whose mask selects the leaderboard are
                    // recorded; AI and guest players never reach it.
                    if (!player.isAi() && !player.isGuest() && visibilityMask.isSet(leaderboard)) {
                        leaderboard.submitScore(player.getEffectiveId(), visibilityMask.getValue());
                        scoreSubmitted = true;
                    }
                }
            }
        }
        // Online submission stays pending only if something was recorded locally and a service
        // exists that is logged in or could be logged into.
        leaderboardPending = scoreSubmitted;
        leaderboardPending &= app.ui != null && (app.ui.isLoggedIn() || app.ui.isAvailable());
        // Already logged in: send now, so no prompt is ever needed; otherwise the choice waits for
        // the first button press in handleAction.
        if (leaderboardPending && app.ui.isLoggedIn()) {
            leaderboardPending = false;
            submitScores();
        }

        // Analytics for each AI player. A set bit with exactly one winner logs ai_winner, a set
        // bit among several winners logs ai_tie, and no bit logs ai_looser. With winner 0b101, an
        // AI in seat 2 logs ai_tie and an AI in seat 1 logs ai_looser.
        if (app.listener != null) {
            // Count ai games
            for (int i = 0; i < gameState.getPlayerCount(); i++) {
                PlayerProfile p = gameState.getPlayer(i);
                if (p.isAi()) {
                    if (((1 << i) & winner) != 0) {
                        app.listener.logEventWithParams(gameState.game.name, p.getId().toString(),
                                Integer.bitCount(winner) == 1 ? "ai_winner" : "ai_tie", 0L);
                    } else {
                        app.listener.logEventWithParams(gameState.game.name, p.getId().toString(), "ai_looser", 0L);
                    }
                }
            }
        }

        String text1, text2;
        PlayerProfile winnerProfile = null;
        boolean won = false;
        // A single winner, or no winner in a game of at most one player, is a decisive result. Any
        // other mask, such as 0 with two players or 0b11, falls to the tie text.
        if (Integer.bitCount(winner) <= 1 && (winner != 0 || gameState.getPlayerCount() <= 1)) {
            // The loss text is shown when nobody won, or when the winning seat is not an open seat
            // while free seats remain.
            if (winner == 0 || ((gameState.getOpenSeatMask() & winner) == 0 && gameState.countFreeSeats() > 0)) {
                text1 = app.bundle.get("you.loose");
                text2 = "";
            } else {
                // numberOfTrailingZeros gives the winning seat index; for example, winner 0b100
                // gives seat 2, which is displayed as seat 3.
                int iwinner = Integer.numberOfTrailingZeros(winner);
                winnerProfile = gameState.getPlayer(iwinner);
                // With exactly one free seat the generic win texts are used. A guest winner among
                // several players is named by seat and the profile is dropped, so no portrait,
                // fireworks or cache screen follow.
                if (gameState.countFreeSeats() == 1) {
                    text1 = app.bundle.get("you.win.1");
                    text2 = app.bundle.get("you.win.2");
                } else if (gameState.getPlayerCount() != 1 && winnerProfile.isGuest()) {
                    text1 = app.bundle.format("player.win.seat.1", iwinner + 1);
                    text2 = app.bundle.format("player.win.seat.2", iwinner + 1);
                    winnerProfile = null;
                } else {
                    text1 = app.bundle.format("player.win.1", winnerProfile.getName());
                    text2 = app.bundle.format("player.win.2", winnerProfile.getName());
                }
                won = true;
            }
        } else {
            text1 = app.bundle.get("tie");
            text2 = "";
        }
        // Kept for handleAction, which decides from it whether app.cache.show runs.
        this.winner = winnerProfile;

        Table topLineTable = new Table(app.skin);
        // Spacer weights 5, 1 and 5 share the spare width, so the portrait and the title sit near
        // the middle with a narrow gap between them.
        topLineTable.add().expand(5, 0);

        Group pic = null;
        if (winnerProfile != null) {
            Drawable img = winnerProfile.getIcon(app.skin);
            final Image bitmap = new Image(img, Scaling.fit);
            bitmap.pack();
            // Height is forced to 128 after pack, keeping the packed preferred width; Scaling.fit
            // keeps the drawable's aspect inside those bounds.
            bitmap.setHeight(128);
            bitmap.setOrigin(Align.center);

            pic = new Group();
            pic.setSize(bitmap.getWidth(), bitmap.getHeight());

            // Only a human winner gets the bounce-in and the star glow; an AI portrait appears at
            // once at full size.
            if (!winnerProfile.isAi()) {
                bitmap.setScale(0.5F);
                // Centre origin makes the portrait grow in place from half size to full size over
                // 0.5 s with a bounce.
                bitmap.addAction(Actions.scaleTo(1.f, 1.f, 0.5f, Interpolation.bounce));

                //GLOW
                Group glowGrp = new Group() {
                    @Override
                    public void drawChildren(Batch batch, float parentAlpha) {
                        // The children of glowGrp are drawn with additive blending, so overlapping
                        // stars brighten each other. The saved source and destination functions
                        // are restored in that order, so anything drawn after this group uses the
                        // batch's earlier blending.
                        int sbf = batch.getBlendDstFunc();
                        int scf = batch.getBlendSrcFunc();
                        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
                        super.drawChildren(batch, parentAlpha);
                        batch.setBlendFunction(scf, sbf);
                    }
                };
                pic.addActor(glowGrp);
                // Ten stars start at scale 0 on the portrait's centre. Each spins forever in a
                // random direction, one full turn per 5 + 1.5*i seconds, so 5 s for star 0 and
                // 18.5 s for star 9.
                for (int i = 0; i < 10; i++) {
                    Drawable star = app.skin.getDrawable("particle-star");
                    Image starImg = new Image(star);
                    starImg.pack();
                    starImg.setColor(new Color(1, 0.9f, 0.85f, 1));
                    starImg.setOrigin(Align.center);
                    starImg.setPosition(pic.getWidth() / 2, pic.getHeight() / 2, Align.center);
                    starImg.getColor().a = 0.4f;
                    starImg.setScale(0.0f);

                    // random(1) yields 0 or 1, so the angle is -360 or 360.
                    float angle = (MathUtils.random(1) * 2 - 1) * 360;
                    starImg.addAction(Actions.forever(Actions.rotateBy(angle, 5 + i * 1.5f, null)));

                    // Star i bursts to scale 10 after 0.25*i seconds, taking 0.25*i + 0.25
                    // seconds, so the burst ends at 0.5*i + 0.25 s.
                    starImg.addAction(Actions.delay(0.25f * i, Actions.scaleTo(10, 10, 0.25f * i + 0.25f, Interpolation.bounce)));
                    // Stars 0 to 5 shrink back to scale 1 from 0.5*i + 0.5 s and are then removed.
                    // Stars 6 to 9 wait the same time, then pulse forever between 1.2*(i+1) and
                    // i+1, pausing 0.25*i s before each pulse; for star 6 that is between 8.4 and
                    // 7.
                    if (i < 6)
                        starImg.addAction(Actions.sequence(Actions.delay(0.5f * i + 0.5f),
                                Actions.scaleTo(1, 1, 0.5f * i + 0.25f, Interpolation.pow2In),
                                Actions.removeActor()));
                    else
                        starImg.addAction(Actions.delay(0.5f * i + 0.5f, Actions.forever(Actions.sequence(Actions.delay(0.25f * i),
                                Actions.scaleTo(1.2f * (i + 1), 1.2f * (i + 1), 0.25f, Interpolation.sine),
                                Actions.scaleTo(1f * (i + 1), 1f * (i + 1), 0.25f, Interpolation.sine)))));
                    glowGrp.addActor(starImg);
                }
            }
            pic.addActor(bitmap);

            // The portrait cell keeps the image's preferred width and the fixed 128 height.
            topLineTable.add(pic).prefWidth(bitmap.getPrefWidth()).height(128).right().fillY();
            topLineTable.add().expand(1, 0);
        }

        Table textTable = new Table(app.skin);
        // Empty texts are skipped, so the loss and tie results show a single title line.
        for (int i = 0; i < 2; i++) {
            String text = (i == 0) ? text1 : text2;
            if (text.isEmpty())
                continue;
            textTable.add(
                    new GradientLabel(text, app.skin, "title")
            ).center().top().row();
        }

        topLineTable.add(textTable).center().left();
        topLineTable.add().expand(5, 0);

        // With the header untouchable, a click on it hits the popup itself, which the popup click
        // listener treats as the continue action.
        topLineTable.setTouchable(Touchable.disabled);
        // Star effect that sweeps across the header, using the skin atlas for its images, with 128
        // particles and a duration of 5 * 250 = 1250.
        final ParticleEffect fx = new ParticleEffect();
        fx.load(Gdx.files.internal("effects/stars.p"), app.skin.getAtlas(), null);
        ParticleUtils.setParticleCount(fx, 128);
        fx.reset();
        fx.setDuration(5 * 250);
        fx.start();
        // Final alias so the anonymous widget below can read the header's position and reach its
        // labels.
        final Table baseTable = topLineTable;

        // Invisible carrier for the sweep: its position drives the emitter, and its progress
        // reveals the header's contents.
        Widget starFX = new Widget() {
            private float elapsed = 0;

            @Override
            public void act(float delta) {
                super.act(delta);

                // elapsed only grows while the widget is on a stage, so the 2.5 s sweep begins
                // when the popup is shown.
                if (getStage() == null)
                    return;

                elapsed += delta;

                // ratio runs from 0 to 1 over 2.5 s, and x runs from -10 to 50 past the parent's
                // width. For example, with an 800-wide parent, x is -10 + 0.5*860 = 420 at 1.25 s.
                final float ratio = MathUtils.clamp(elapsed / 2.5f, 0, 1);
                final float startX = -10;
                final float endX = getParent().getWidth() + 50;
                final float x = startX + ratio * (endX - startX);
                final float baseY = baseTable.getY();
                final float baseHeight = baseTable.getHeight();
                final float middle = 0.5f;
                // y is the header's vertical centre in the parent's coordinates.
                final float y = baseY + baseHeight * middle;
                setPosition(x, y);
                validate();

                // While y is still 0, the emitter is neither moved nor advanced.
                if (y == 0)
                    return;

                // The emitter circles the widget at radius 25, and the angle passed to
                // MathUtils.cos and sin grows by 3600 per second.
                final float r = 25;
                final float angle = elapsed * 360 * 10;

                fx.setPosition(
                        getX() + MathUtils.cos(angle) * r,
                        getY() + MathUtils.sin(angle) * r);

                fx.update(delta);

                // Reveals whatever in the header lies left of x.
                offsetChildren(baseTable, x);

                // The widget is removed only after the sweep has crossed and the emitter reports
                // complete, so late particles are not cut off.
                if (ratio >= 1 && fx.isComplete())
                    remove();
            }

            // Fades in the actors that the stars have passed
            private void offsetChildren(Actor act, float limit) {
                // The recursion subtracts each group's x, so limit stays in the coordinates of the
                // actor being tested. GradientLabels receive the limit as their fade width. Any
                // other leaf starts a 0.5 s fade-in when it is fully transparent and its left edge
                // is at or before the limit.
                if (act instanceof Group) {
                    Group grp = (Group) act;
                    final SnapshotArray<Actor> cld = grp.getChildren();
                    for (int i = 0, n = cld.size; i < n; i++)
                        offsetChildren(cld.get(i), limit - act.getX());
                } else if (act instanceof GradientLabel) {
                    GradientLabel lab = (GradientLabel) act;
                    lab.setFadeWidth(limit);
                } else {
                    if (act.getColor().a == 0 && act.getX() <= limit) {
                        act.addAction(Actions.fadeIn(0.5f, Interpolation.fade));
                    }
                }
            }

            @Override
            public void draw(Batch batch, float parentAlpha) {
                // The emitter is drawn straight to the batch after the widget, so it does not
                // depend on the widget's bounds.
                super.draw(batch, parentAlpha);
                fx.draw(batch);
            }
        };
        // Effect widgets never take touches, so clicks pass to the layout beneath.
        starFX.setTouchable(Touchable.disabled);

        addActor(starFX);
        // starFX was added before layoutTbl, so the sweep draws beneath the layout; toFront moves
        // the portrait group to the end of the header's draw order.
        if (pic != null)
            pic.toFront();

        Table layoutTbl = new Table(app.skin);
        // childrenOnly lets clicks on empty space fall through to the popup, where its click
        // listener treats them as the continue action.
        layoutTbl.setTouchable(Touchable.childrenOnly);
        layoutTbl.setFillParent(true);
        // The header takes one vertical share; the info panels and the bottom bar add their own
        // weights below.
        layoutTbl.add(topLineTable).expand(1, 1).fill().row();
        addActor(layoutTbl);

        // Panels collected here are laid out together below: a single panel is shown alone, and
        // two or more go into ResultLayout.
        Array<Actor> glassActors = new Array<Actor>();
        //Scores
        Table scoresTbl = null;
        if (slotGroup != null) {
            //Scroll list of scores... (List is not selectable)
            final Table tbl = new Table(app.skin);
            tbl.defaults().pad(2);
            boolean has = false;
            // One row per allowed seat, with icon, name and the seat's score label. Null players
            // are skipped, and no panel is made if no row was added.
            for (int i = 0; i < gameState.getPlayerCount(); i++) {
                PlayerProfile player = gameState.getPlayer(i);
                if (player == null)
                    continue;
                if (slotGroup.isSlotAllowed(i)) {
                    tbl.add(new Image(player.getIcon(app.skin), Scaling.fit)).size(32);
                    tbl.add(new SnappingLabel(player.getName(), app.skin)).expandX().left().padRight(12);
                    tbl.add(new SnappingLabel(slotGroup.getSlotLabel(i), app.skin));
                    tbl.row();
                    has = true;
                }
            }
            if (has) {
                ScrollPane lst = new ScrollPane(tbl, app.skin);
                // Only vertical scrolling is left enabled, so long lists scroll without widening
                // the panel.
                lst.setScrollingDisabled(true, false);

                //Wrap list and title in table
                scoresTbl = new Table(app.skin);
                scoresTbl.setBackground(app.skin.getDrawable("burn-thin-frame"));

                scoresTbl.add(new SnappingLabel(app.bundle.get("scores"), app.skin)).center().pad(5).padBottom(10).row();
                scoresTbl.add(new Image(app.skin.getDrawable("white"))).fill().height(1).expandX().row();
                scoresTbl.add(lst).expandY().fill().pad(5);
            }

        }

        Table leaderboardTbl = null;

        //LeaderBoard
        if (slotGroup != null && gameState.hasLocalOnlyPlayer()) {
            // Built only for a local-only game with a common leaderboard; a leaderboard with no
            // player ids gives no panel.
            final Leaderboard lb = slotGroup.findCommonOption();
            if (lb != null) {
                Array<UUID> players = lb.getPlayerIds();
                if (players.size != 0) {
                    //Scroll list of scores... (List is not selectable)
                    final Table tbl = new Table(app.skin);
                    tbl.defaults().pad(2);

                    boolean has = false;
                    // Ranks are dense: equal scores share one rank, printed once, and the next
                    // different score takes the next number. For example, scores 90, 90 and 70
                    // show ranks 1, blank and 2. Equal scores are detected only between
                    // neighbouring rows.
                    int prevScore = Integer.MIN_VALUE, scoreCount = 0;
                    for (int i = 0, c = players.size; i < c; i++) {
                        UUID pid = players.get(i);
                        // Ids without a local profile are skipped and leave prevScore and the rank
                        // count unchanged.
                        PlayerProfile p = app.gameState.getPlayers().findProfile(pid);
                        if (p == null)
                            continue;
                        final int score = lb.scoreOf(pid);
                        if (score == prevScore) {
                            tbl.add(); // rank
                        } else {
                            scoreCount++;
                            // %2d pads single-digit ranks to two characters; Locale.UK fixes the
                            // digit formatting.
                            tbl.add(new SnappingLabel(String.format(Locale.UK, "%2d", scoreCount), app.skin)).top().left().padRight(8);
                            prevScore = score;
                        }
                        tbl.add(new Image(p.getIcon(app.skin), Scaling.fit)).size(32);
                        tbl.add(new SnappingLabel(p.getName(), app.skin)).expandX().left();
                        tbl.add(new SnappingLabel(lb.formatScore(score), app.skin));

                        // prevrank is the player's rank in the copy taken before this game's
                        // submission, and -1 means they were not listed, so they get the new icon.
                        // The number shown is old rank minus new rank: from 5 to 3 shows up and 2,
                        // and from 2 to 4 shows down and -2.
                        int prevrank = scoresBefore.rankOf(pid);
                        if (prevrank == -1) {
                            tbl.add(new Image(app.skin.getDrawable("new"))).center();
                            tbl.add();
                        } else if (prevrank == scoreCount) {
                            tbl.add(new Image(app.skin.getDrawable("equal"))).center();
                            tbl.add();
                        } else if (prevrank < scoreCount) {
                            tbl.add(new Image(app.skin.getDrawable("down"))).center();
                            tbl.add(new SnappingLabel(Integer.toString(prevrank - scoreCount), app.skin));
                        } else if (prevrank > scoreCount) {
                            tbl.add(new Image(app.skin.getDrawable("up"))).center();
                            tbl.add(new SnappingLabel(Integer.toString(prevrank - scoreCount), app.skin));
                        }
                        tbl.row();

                        // newbest is the player's score in the earlier copy. When it is positive
                        // and differs from the current score, a small line is added under the row.
                        // It puts that earlier score into the record message, spans all six cells
                        // of a row and gets its own star effect.
                        final int newbest = scoresBefore.scoreOf(pid);
                        if (newbest > 0 && newbest != score) { // personal record
                            final String newhighscore = app.bundle.format("leaderboard.new.highscore", lb.formatScore(newbest));
                            Label.LabelStyle stl = app.skin.get("small-11", Label.LabelStyle.class);
                            final Label label = new SnappingLabel(newhighscore, stl);
                            tbl.add(label).expandX().right().colspan(6).padTop(0);
                            tbl.row();

                            // Short star effect with a duration of 50 * 5 = 250 that runs along
                            // the record line.
                            final ParticleEffect fx2 = new ParticleEffect();
                            fx2.load(Gdx.files.internal("effects/stars.p"), app.skin.getAtlas(), null);
                            ParticleUtils.setParticleCount(fx2, 128);
                            fx2.reset();
                            fx2.setDuration(50 * 5);
                            fx2.start();

                            // Invisible carrier for the record-line effect, placed in the
                            // leaderboard table's coordinates.
                            Widget starFX2 = new Widget() {
                                private float elapsed = 0;
                                private float alpha;

                                @Override
                                public void act(float delta) {
                                    // For the first 1.25 s nothing runs, not even the widget's own
                                    // actions, so the effect begins after the panels start to
                                    // appear.
                                    elapsed += delta;
                                    if (elapsed < 1.25f)
                                        return;
                                    super.act(delta);

                                    if (getStage() == null)
                                        return;

                                    final float time = elapsed;
                                    final float fullTurn = 360;
                                    final float turns = 10;
                                    // angle grows by 3600 degrees per second, so cosDeg of half of
                                    // it repeats every 0.2 s. As a result, x swings between 0 and
                                    // the table's width five times a second.
                                    final float angle = time * fullTurn * turns;

                                    final float halfSpeed = 0.5f;
                                    final float cos = MathUtils.cosDeg(angle * halfSpeed);
                                    final float halfCos = 0.5f * cos;
                                    final float bias = 0.5f;
                                    final float ratio = halfCos + bias;
                                    final float width = tbl.getWidth();
                                    final float x = ratio * width;
                                    // y sits 20 above the record label's centre.
                                    final float y = label.getY() + 20 + label.getHeight() * 0.5f;

                                    setPosition(x, y);

                                    validate();

                                    if (y == 0)
                                        return;

                                    final float r = 25;
                                    fx2.setPosition(
                                            getX(),
                                            getY() + MathUtils.sin(angle) * r);

                                    // alpha is written by draw from the inherited alpha times this
                                    // widget's own alpha. Below 0.5, for example while
                                    // ResultLayout fades the panel, the effect is frozen and
                                    // hidden. alpha starts at 0, so the effect cannot advance
                                    // before the first draw.
                                    if (alpha > 0.5f)
                                        fx2.update(delta);

                                    // Removed once the emitter reports complete.
                                    if (fx2.isComplete())
                                        remove();
                                }

                                @Override
                                public void draw(Batch batch, float parentAlpha) {
                                    super.draw(batch, parentAlpha);
                                    alpha = parentAlpha * getColor().a;
                                    if (alpha > 0.5f)
                                        fx2.draw(batch);
                                }
                            };
                            starFX2.setTouchable(Touchable.disabled);
                            tbl.addActor(starFX2);
                            // Marks that at least one record line was shown in this panel.
                            has = true;
                        }
                    }
                    // Saves app.leaderboards after this game's local submissions above.
                    app.leaderboards.save();

                    ScrollPane lst = new ScrollPane(tbl, app.skin);
                    lst.setScrollingDisabled(true, false);

                    //Wrap list and title in table
                    leaderboardTbl = new Table(app.skin);
                    // A panel with at least one record line is tagged with Boolean.TRUE as its
                    // user object.
                    if (has) leaderboardTbl.setUserObject(Boolean.TRUE);
                    leaderboardTbl.setBackground(app.skin.getDrawable("burn-thin-frame"));

                    leaderboardTbl.add(new SnappingLabel(app.bundle.get("leaderboard.title"), app.skin)).center().pad(5).padBottom(10).row();
                    leaderboardTbl.add(new Image(app.skin.getDrawable("white"))).fill().height(1).expandX().row();
                    leaderboardTbl.add(lst).expandY().fill().pad(5).row();

                    //Google play
                    if (app.ui != null && app.ui.isLeaderboardAvailable(lb) && (app.ui.isLoggedIn() || app.ui.isAvailable())) {
                        // The online button is added only when the service has this leaderboard
                        // and is logged in or able to log in.
                        leaderboardTbl.add(new Image(app.skin.getDrawable("white"))).fill().height(1).expandX().row();

                        // bestScoreOf over all human ids gives the value shown on the button; a
                        // result of zero or less shows the plain label instead.
                        final int rank = lb.bestScoreOf(app.gameState.getPlayers().getHumanIds());
                        String buttonlb;
                        if (rank <= 0) {
                            buttonlb = app.bundle.get("gplus.open.leaderboard");
                        } else {
                            final String rankstr = lb.formatScore(rank);
                            buttonlb = app.bundle.format("gplus.open.leaderboard.overall", rankstr);
                        }

                        Table gplusbtn = new Table();
                        gplusbtn.add(WidgetFactory.createIconButton(app.file, "winner-cup"));
                        gplusbtn.add(new SnappingLabel(buttonlb, app.skin, "default-15")).expand().fill().row();
                        gplusbtn.addListener(new ClickListener() {
                            @Override
                            public void clicked(InputEvent event, float x, float y) {
                                app.transition.playClick();
                                // Cancelling stops any further handling of this click before the
                                // online leaderboard is opened.
                                event.cancel();
                                event.cancel();
                                app.ui.showLeaderboard(lb);
                            }
                        });

                        leaderboardTbl.add(gplusbtn).expandX().fill().pad(5);
                    }
                }
            }
        }

        Table statsTable = buildWinRateTable();
        Table elo = buildEloTable();

        // The order is leaderboard, ELO, then win rate, with the scores panel inserted first when
        // present. ResultLayout keeps child 0 in place and cycles the rest.
        if (leaderboardTbl != null)
            glassActors.add(leaderboardTbl);
        if (elo != null)
            glassActors.add(elo);
        if (statsTable != null)
            glassActors.add(statsTable);
        if (scoresTbl != null)
            glassActors.insert(0, scoresTbl);

        // A single panel is centred with vertical weight 3 and faded in over 1 s after 0.625 s;
        // two or more panels use weight 5 in ResultLayout.
        if (glassActors.size == 1) {
            glassActors.first().getColor().a = 0;
            glassActors.first().addAction(Actions.delay(0.625f, Actions.fadeIn(1, Interpolation.fade)));
            layoutTbl.add(glassActors.first()).center().expand(1, 3).center().row();
        } else if (glassActors.size >= 2) {
            WidgetGroup grp = new ResultLayout();

            grp.setTouchable(Touchable.childrenOnly);
            for (int i = 0; i < glassActors.size; i++)
                grp.addActor(glassActors.get(i));
            layoutTbl.add(grp).expand(1, 5).fill().row();
        }

        //Icon cycle
        final Group icon2 = new Group();
        // Two copies of icon-back, one offset by +8,+8 and one by -8,-8 and turned 180 degrees,
        // both at scale 0.8, form the 64 by 64 icon of the continue item.
        for (int i = 0; i < 2; i++) {
            Drawable backdecoimg = app.skin.getDrawable("icon-back");
            final Image icon = new Image(backdecoimg, Scaling.fit);
            icon.pack();
            icon.setPosition((1 - i * 2) * 8, (1 - i * 2) * 8);
            icon.setOrigin(Align.center);
            icon.setScale(0.8f);
            icon.setRotation(i * 180);
            icon2.addActor(icon);
        }
        icon2.setSize(64, 64);
        icon2.setOrigin(Align.center);

        // While waiting in an online lobby, the bar shows a spinner and a waiting message instead
        // of buttons. No click listeners are added then, so nothing in this overlay reaches
        // handleAction.
        if (app.playServices != null && app.playServices.state instanceof LobbyConnection) {
            Table table = new Table();

            table.add(WidgetFactory.createSpinner(app.file, 64)).expand().right();
            table.add(new SnappingLabel(
                    app.bundle.format("online.lobby.waiting.new.game", app.playServices.getDisplayName(app.playServices.getPrimaryAddress())), app.skin
            )).expand().left().row();

            layoutTbl.add(table).expand(1, 1).fill().row();
        } else {
            Table home = WidgetFactory.createTitledIconButton(app.file, app.bundle, "icon-home", "options.home");
            // The continue item's caption comes from the listener, given the game state and the
            // winner mask.
            Table done = WidgetFactory.createCaptionedItem(app.file, icon2, listener.describe(gameState, winner));
            Table nextrn = WidgetFactory.createLabeledButton(app.file, app.bundle, gameState.game, "options.new-game");

            Table bottomBarTbl = new Table();

            // Equal empty spacers around and between the three items spread them evenly across the
            // bar.
            bottomBarTbl.add().expand();
            bottomBarTbl.add(home).expand();
            bottomBarTbl.add().expand();
            bottomBarTbl.add(done).expand();
            bottomBarTbl.add().expand();
            bottomBarTbl.add(nextrn).expand();
            bottomBarTbl.add().expand();

            layoutTbl.add(bottomBarTbl).expand(1, 1).fill().row();

            // All three items start transparent, and transform is enabled so their pulse scaling
            // is drawn.
            home.getColor().a = 0;
            done.getColor().a = 0;
            nextrn.getColor().a = 0;
            home.setTransform(true);
            // The fade-ins start at 0.25, 0.75 and 1.25 s and each lasts 0.6 s. The pulses start
            // at 1.85, 2.15 and 2.45 s, just as each fade ends, and repeat every 2 s: 0.5 s of
            // scaling, then a 1.5 s pause.
            home.addAction(Actions.delay(0.25f, Actions.fadeIn(0.6f, Interpolation.fade)));
            home.addAction(Actions.delay(0.25f + 1.6f, Actions.forever(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.25f, Interpolation.sine),
                    Actions.scaleTo(1, 1, 0.25f, Interpolation.sine),
                    Actions.delay(1.5f)))));
            done.setTransform(true);
            done.addAction(Actions.delay(0.25f + 0.5f, Actions.fadeIn(0.6f, Interpolation.fade)));
            done.addAction(Actions.delay(2.15f, Actions.forever(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.25f, Interpolation.sine),
                    Actions.scaleTo(1, 1, 0.25f, Interpolation.sine),
                    Actions.delay(1.5f)))));
            nextrn.setTransform(true);
            nextrn.addAction(Actions.delay(0.25f + 1, Actions.fadeIn(0.6f, Interpolation.fade)));
            nextrn.addAction(Actions.delay(2.45f, Actions.forever(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.25f, Interpolation.sine),
                    Actions.scaleTo(1, 1, 0.25f, Interpolation.sine),
                    Actions.delay(1.5f)))));

            // Action codes used by handleAction: 0 bare popup click, 1 new game, 2 home, 3
            // continue.
            home.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    handleAction(2, true);
                }
            });
            nextrn.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    handleAction(1, true);
                }
            });
            done.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    handleAction(3, true);
                }
            });
            // A click on the popup itself, outside any scroll pane, goes on
            addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Only clicks whose target is the popup itself count, and the walk up the
                    // parents ignores any target inside a scroll pane.
                    if (!(event.getTarget() instanceof Popup))
                        return;
                    Actor act = event.getTarget();
                    while (act != null) {
                        if (act instanceof ScrollPane)
                            return;
                        act = act.getParent();
                    }
                    handleAction(0, true);
                }
            });

        }

        // The win sound plays for every decisive winner, including the generic win text and the
        // seat-numbered case; a loss or a tie plays the other sound.
        if (won) {
            interstitial = GameAssets.success2Sound;
        } else {
            interstitial = GameAssets.success1Sound;
        }
        // Only queued here; act polls the loader and plays the sound once it is loaded.
        interstitial.load(app.file);

        // Three fireworks rise at 20%, 50% and 80% of the width, starting 0.5, 1.25 and 2 s after
        // the overlay starts acting.
        if (winnerProfile != null) {
            for (int i = 0; i < 3; i++) {
                final ParticleEffect fx3 = new ParticleEffect();
                fx3.load(Gdx.files.internal("effects/firework-stars.p"), app.skin.getAtlas(), null);
                ParticleUtils.setParticleCount(fx3, 32 * 8);
                fx3.setDuration(5 * 250);
                fx3.start();
                final float off = i / 2f * 0.6f + 0.2f;
                Widget starFX3 = new Widget() {
                    private float elapsed = 0;
                    private com.badlogic.gdx.scenes.scene2d.actions.TemporalAction duration;
                    float p;

                    @Override
                    public void act(float delta) {
                        // The 1.25 s pow2Out TemporalAction is created on the first act and only
                        // feeds p, the rise progress from 0 to 1. It runs through super.act, so it
                        // begins after the widget's delay.
                        if (duration == null) {
                            duration = new com.badlogic.gdx.scenes.scene2d.actions.TemporalAction() {
                                @Override
                                protected void update(float percent) {
                                    p = percent;
                                }
                            };
                            duration.setDuration(1.25f);
                            duration.setInterpolation(Interpolation.pow2Out);
                            addAction(duration);
                        }

                        elapsed += delta;
                        if (elapsed < off * 2.5f)
                            return;
                        super.act(delta);

                        if (getParent() == null)
                            return;

                        // x stays at off times the parent's width, while y rises to 80% of the
                        // parent's height as p reaches 1.
                        setPosition(off * getParent().getWidth(), p * 0.8f * getParent().getHeight());
                        validate();
                        fx3.setPosition(getX(), getY());

                        fx3.update(delta);

                        // Removed once the firework emitter reports complete.
                        if (fx3.isComplete())
                            remove();
                    }

                    @Override
                    public void draw(Batch batch, float parentAlpha) {
                        super.draw(batch, parentAlpha);
                        fx3.draw(batch);
                    }
                };
                starFX3.setTouchable(Touchable.disabled);
                addActor(starFX3);
            }
        }
    }

    /**
     * angle rotates the finished overlay. If parent is null or disabled, the overlay appears now
     * and any actor named Button overlay is moved above it. Otherwise an empty popup is shown at
     * once, and a stage action waits for parent to turn off, then fades that placeholder and calls
     * show again with no parent.
     */
    public static void show(Toggleable parent, final FPackGame2 app, final PopupListener owner, final GameSetup<?> state,
                            final int winner, final SlotGroup slots,
                            final Stage ui, final float angle, final ResultListener listener) {
        if (parent == null || !parent.isEnabled()) {
            ui.getRoot().findActor("Header");
            ResultOverlay sub = new ResultOverlay(app, owner, state, winner, slots, listener);
            sub.setRotation(angle);
            sub.showOnStage(ui);

            Actor bg = ui.getRoot().findActor("Button overlay");
            if (bg != null)
                bg.toFront();
        } else {
            // Wait until the parent is done before showing the result
            final Popup wrapper = new Popup();
            wrapper.addPopupListener(owner);
            wrapper.showOnStage(ui);
            final Toggleable parentRef = parent;
            // Returning false keeps the action on the stage for the next frame; returning true
            // removes it once the overlay has been shown.
            ui.addAction(new Action() {
                @Override
                public boolean act(float delta) {
                    if (parentRef.isEnabled())
                        return false;
                    wrapper.fadeOutAndRemove();
                    show(null, app, owner, state, winner, slots, ui, angle, listener);
                    return true;
                }
            });
        }
    }

    /**
     * Advances app.file each frame until interstitial reports loaded, then plays it once through
     * app.transition.
     */
    @Override
    public void act(float delta) {
        super.act(delta);
        if (!shown) {
            app.file.update();
            if (interstitial.isLoaded(app.file)) {
                app.transition.playSound(interstitial);
                shown = true;
            }
        }
    }

    /**
     * Guarded so the sound is unloaded only once, even if dispose is called again.
     */
    @Override
    public void dispose() {
        if (disposed) return;
        disposed = true;
        interstitial.unload(app.file);
        super.dispose();
    }

    /**
     * After the normal layout, ActorFitUtils.fitToParent adjusts this popup to its parent on every
     * validation.
     */
    @Override
    public void validate() {
        super.validate();
        ActorFitUtils.fitToParent(this);
    }

    /**
     * Win-rate panel, built only for games whose maxValue is 1 and where player 0 has at least two
     * recorded games; any exception yields no panel.
     */
    private Table buildWinRateTable() {
        Table statsTable = null;
        try {
            if (gameState.game.maxValue() == 1 && gameState.game.getManager().countGamesWith(gameState.getPlayer(0).getId()) >= 2) {
                Table winRateTable = new Table(app.skin);
                StatsView.populateWinRate(app, winRateTable, gameState.game, gameState.getPlayer(0));

                Table containerTable = new Table(app.skin);
                containerTable.setBackground(app.skin.getDrawable("burn-thin-frame"));
                containerTable.add(new SnappingLabel(app.bundle.get("stats.win.rate"), app.skin)).center().pad(5).padBottom(10).row();
                containerTable.add(new Image(app.skin.getDrawable("white"))).fill().height(1).expandX().row();
                containerTable.add(new ScrollPane(winRateTable, app.skin)).expand().fill().pad(5);
                statsTable = containerTable;
            }
        } catch (Exception ignore) {
            // no stats table on failure
        }
        return statsTable;
    }

    /**
     * ELO panel, built for games whose maxValue exceeds 1 with at least two recorded games. It is
     * null when populateEloChart returns false or anything throws.
     */
    private Table buildEloTable() {
        Table statsTable = null;
        try {
            if (gameState.game.maxValue() > 1 && gameState.game.getManager().getGameCount() >= 2) {
                Table eloTable = new Table(app.skin);
                if (!StatsView.populateEloChart(app, eloTable, gameState.game))
                    return null;

                Table containerTable = new Table(app.skin);
                containerTable.setBackground(app.skin.getDrawable("burn-thin-frame"));
                containerTable.add(new SnappingLabel(app.bundle.get("stats.elo"), app.skin)).center().pad(5).padBottom(10).row();
                containerTable.add(new Image(app.skin.getDrawable("white"))).fill().height(1).expandX().row();
                containerTable.add(new ScrollPane(eloTable, app.skin)).expand().fill().pad(5);
                statsTable = containerTable;
            }
        } catch (Exception ignore) {
            // no stats table on failure
        }
        return statsTable;
    }

    /**
     * Sends each qualifying seat's value to the online service and does nothing unless logged in.
     * Besides AI and guest players, it skips active players and leaderboards without a gameId.
     */
    void submitScores() {
        if (slotGroup == null || app.ui == null || !app.ui.isLoggedIn())
            return;
        for (int i = 0; i < slotGroup.getSlotCount(); i++) {
            VisibilityMask visibilityMask = slotGroup.getSlot(i);
            PlayerProfile player = gameState.getPlayer(i);
            for (int iLb = 0; iLb < visibilityMask.getChildren().length; iLb++) {
                Leaderboard leaderboard = visibilityMask.getChildren()[iLb];
                if (!player.isAi() && !player.isGuest() && !player.isActive() && visibilityMask.isSet(leaderboard))
                    if (leaderboard.gameId != null)
                        app.ui.submitScore(leaderboard, visibilityMask.getValue());
            }
        }
    }

    /**
     * googlePlus allows the login prompt. The prompt's buttons call back with false, so the prompt
     * is offered at most once per press and the action then goes on.
     */
    private void handleAction(final int action, final boolean googlePlus) {
        final Stage stage = getStage();
        // Does nothing once the overlay has left its stage.
        if (stage == null)
            return;
        // Cancels every touch focus on the stage, so no other listener finishes this gesture.
        stage.cancelTouchFocusExcept(null, null);
        app.transition.playClick();

        // Logged in with scores pending: they are sent without asking, and the action continues.
        if (leaderboardPending && app.ui != null && app.ui.isLoggedIn()) {
            submitScores();
            leaderboardPending = false;
        } else if (googlePlus && leaderboardPending && app.ui != null && !app.gameData.onlineGamingDeclined) {
            final FramedPanel popup = new FramedPanel(app.skin, app.bundle.format("gplus.login", app.ui.getServiceName()), app.skin.getDrawable("dark-gray"), app.skin2);
            final Label label = new SnappingLabel(app.bundle.format("gplus.login.leaderboard", app.ui.getServiceName()), app.skin);
            label.setAlignment(Align.center);
            popup.content.add(label).colspan(2).pad(2).row();

            final CheckBox box = new CheckBox(app.bundle.get("gplus.dont.ask"), app.skin);

            Actor cancel = WidgetFactory.createTitledIconButton(app.file, app.bundle, "icon-cancel", "no");
            cancel.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    popup.fadeOutAndRemove();
                    // Declining stores the checkbox state, so a ticked box stops future prompts;
                    // confirming clears that flag, tries to submit and clears the pending state.
                    app.gameData.onlineGamingDeclined = box.isChecked();
                    handleAction(action, false);
                }
            });
            Actor ok = WidgetFactory.createTitledIconButton(app.file, app.bundle, "icon-ok", "yes");
            ok.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    popup.fadeOutAndRemove();
                    app.gameData.onlineGamingDeclined = false;
                    submitScores();
                    leaderboardPending = false;
                    handleAction(action, false);
                }
            });

            popup.content.add(box).center().colspan(2).pad(8, 2, 8, 2).expand().row();
            popup.content.add(cancel).center().expand();
            popup.content.add(ok).center().expand();

            popup.showOnStage(getStage());
            return;
        }

        final Stage context = stage;
        // Fades the overlay out first; the chosen action runs after the optional ad.
        fadeOutAndRemove();
        final Preferences pref = Gdx.app.getPreferences(app.gameId);

        // Sum of getTotalScore over every preset, compared below with the value saved under
        // last.interstitial.time.spent.
        float totalTimeSpent = 0;
        for (Preset t : app.gameState.getGames().games) {
            totalTimeSpent += t.getManager().getTotalScore();
        }

        // Runs the chosen action, either after the ad or directly. app.cache.show runs only when
        // there is a single named winner; for home, onHome is called when that screen exits.
        final AdNetwork.RewardedCallback next = new AdNetwork.RewardedCallback() {
            private boolean fired = false;

            @Override
            public void onFinished() {
                if (fired) {
                    Gdx.graphics.setContinuousRendering(true);
                    app.transition.resumeMusic();
                }
                final Stage ui = context;
                switch (action) {
                    case 0:
                        if (winner != null)
                            app.cache.show(ui, owner, null);
                        break;
                    case 1:
                        listener.onNewGame();
                        break;
                    case 2:
                        if (winner != null) {
                            Runnable onExit = new Runnable() {
                                @Override
                                public void run() {
                                    listener.onHome();
                                }
                            };
                            app.cache.show(ui, owner, onExit);
                        } else
                            listener.onHome();
                        break;
                    case 3:
                        listener.onContinue();
                        break;
                }
            }
        };

        // The first pass through here stores the install time, so later passes measure from it.
        if (!pref.contains("install.date")) {
            pref.putLong("install.date", TimeUtils.millis());
            pref.flush();
        }
        long installDate = pref.getLong("install.date", TimeUtils.millis());
        float lastInterstitial = pref.getFloat("last.interstitial.time.spent", 0f);

        // An ad needs the config flag, at least 23 hours (82,800,000 ms) since install, and a
        // total at least 300 above the saved value; otherwise the action runs immediately.
        if (app.config.adsEnabled && TimeUtils.timeSinceMillis(installDate) >= 1000L * 60 * 60 * 23 &&
                totalTimeSpent - lastInterstitial >= 300) {
            // Not premium: show an interstitial once enough time passed since installation and since the last one
            app.store.showRewardedAd(next);
        } else
            next.onFinished();
    }

    /**
     * Callbacks for the overlay's final actions; describe supplies the continue item's caption
     * from the game state and the winner mask.
     */
    public abstract static class ResultListener {
        public abstract void onNewGame();

        public abstract void onContinue();

        public abstract void onHome();

        public abstract String describe(GameSetup<?> gameSetup, int winners);
    }

    /**
     * Places the info panels. Child 0 is the primary panel; with three or more children, the rest
     * share one slot and take turns in it.
     */
    static final class ResultLayout extends WidgetGroup {
        /**
         * Sizes from the last rebuild, so the three-panel animations restart only when something
         * changes.
         */
        private float lastWidth, lastHeight, lastPrefWidth, lastPrefHeight;
        /**
         * True only on the first layout pass; later passes start the animations without the
         * opening delays.
         */
        private boolean animateIn = true;

        @Override
        public void layout() {
            super.layout();
            int n = getChildren().size;
            // A single panel is packed to its preferred size and centred.
            if (n == 1) {
                float width = getWidth(), height = getHeight();

                Table tbl = (Table) getChildren().get(0);

                tbl.pack();

                tbl.setPosition(width * 0.5f, height * 0.5f, Align.center);

            } else if (n == 2) {
                // With two panels, the first is given the larger of the two preferred widths.
                float width = getWidth(), height = getHeight();

                Table gplay = (Table) getChildren().get(0);
                Table newgame = (Table) getChildren().get(1);

                float w1 = gplay.getPrefWidth();
                float w2 = newgame.getPrefWidth();

                float h1 = gplay.getPrefHeight();
                float h2 = newgame.getPrefHeight();

                w1 = Math.max(w1, w2);

                // Side by side when the parent is wider than tall. Heights are made equal to the
                // taller one, capped at this group's height, and the spare width x is split 40%
                // before, 20% between and 40% after. For example, width 1000 with panel widths 300
                // and 250 gives x 450, the first panel at 180 and the second at 570.
                if (getParent().getWidth() > getParent().getHeight()) {
                    float x = width - w1 - w2;

                    h1 = h2 = Math.max(h1, h2);
                    h1 = h2 = Math.min(h1, height);

                    float offset1 = 0.4f;
                    float offset2 = 0.2f;

                    float nx = x * offset1;
                    float ny = (height - h2) * 0.5f;

                    gplay.setBounds(nx, ny, w1, h1);
                    newgame.setBounds(nx + w1 + x * offset2, ny, w2, h2);
                } else {
                    // Stacked when the parent is not wider than tall: the second panel sits below
                    // the first, both at the first panel's width, and y is the spare height.
                    float y = height - h1 - h2;

                    // Not enough room: shrink the taller table first, then both
                    if (y < 0) {
                        // pl and pr are how far each panel can shrink before reaching 130. The
                        // taller excess is trimmed toward the other's first, then any remaining
                        // deficit is split equally, which may go below 130. For example, height
                        // 500 with panels 400 and 300 gives pl 270 and pr 170; the first loses
                        // 100, then both lose 50, ending at 250 each.
                        float pl = Math.max(0, h1 - 130);
                        float pr = Math.max(0, h2 - 130);
                        if (pr > pl) {
                            float a = Math.min(pr - pl, -y);
                            h2 -= a;
                            pr -= a;
                            y += a;
                        }
                        if (pl > pr) {
                            float a = Math.min(pl - pr, -y);
                            h1 -= a;
                            y += a;
                        }
                        if (y < 0) {
                            float a = 0.5f * y;
                            h1 += a;
                            h2 += a;
                            y = 0;
                        }
                    }

                    float offset1 = 0.4f;
                    float offset2 = 0.2f;

                    // The spare height is split 40% below, 20% between and 40% above.
                    float nx = (width - w1) * 0.5f;
                    float ny = y * offset1;

                    gplay.setBounds(nx, ny + h2 + y * offset2, w1, h1);
                    newgame.setBounds(nx, ny, w1, h2);
                }

            } else {
                // The cycling slot's width and height are the largest preferred values among
                // children 1 onward.
                float width = getWidth(), height = getHeight();

                Array<Actor> cld = getChildren();
                float w = 0, h = 0;
                for (int i = 1; i < cld.size; i++) {
                    Table tbl = (Table) cld.get(i);
                    w = Math.max(w, tbl.getPrefWidth());
                    h = Math.max(h, tbl.getPrefHeight());
                }

                // Positions and animations are rebuilt only when the size or a preferred size
                // changed, since rebuilding restarts every cycle.
                if (width != lastWidth || height != lastHeight || w != lastPrefWidth || h != lastPrefHeight) {

                    lastWidth = width;
                    lastHeight = height;

                    lastPrefWidth = w;
                    lastPrefHeight = h;

                    float w2 = w;
                    // The slot height is capped at this group's height, and the primary panel is
                    // at least as wide as the slot.
                    float h2 = Math.min(h, height);

                    Table gplay = (Table) cld.get(0);
                    w = gplay.getPrefWidth();
                    h = gplay.getPrefHeight();

                    w = Math.max(w, w2);

                    float nx, ny, offsetX, offsetY;
                    // Primary panel on the left and slot on the right, with the same 40/20/40
                    // split; slides move vertically by 1.5 slot heights.
                    if (getParent().getWidth() > getParent().getHeight()) {
                        float x = width - w - w2;

                        h = Math.min(Math.max(h, h2), height);

                        float offset1 = 0.4f;
                        float offset2 = 0.2f;

                        nx = x * offset1;
                        ny = (height - h) * 0.5f;

                        gplay.setBounds(nx, ny, w, h);
                        for (int i = 1; i < cld.size; i++)
                            cld.get(i).setBounds(nx + w + x * offset2, ny, w2, h);
                        offsetY = 1.5f * h2;
                        offsetX = 0;
                    } else {
                        // In the stacked case, slides move sideways by 1.5 slot widths.
                        offsetX = 1.5f * w2;

                        float y = height - h - h2;

                        // Not enough room: shrink the taller table first, then both
                        if (y < 0) {
                            float pl = Math.max(0, h - 130);
                            float pr = Math.max(0, h2 - 130);
                            if (pr > pl) {
                                float a = Math.min(pr - pl, -y);
                                h2 -= a;
                                pr -= a;
                                y += a;
                            }
                            if (pl > pr) {
                                float a = Math.min(pl - pr, -y);
                                h -= a;
                                y += a;
                            }
                            if (y < 0) {
                                float a = 0.5f * y;
                                h += a;
                                h2 += a;
                                y = 0;
                            }
                        }

                        float offset1 = 0.4f;
                        float offset2 = 0.2f;

                        nx = (width - w) * 0.5f;
                        ny = y * offset1;

                        gplay.setBounds(nx, ny + h2 + y * offset2, w, h);
                        for (int i = 1; i < cld.size; i++)
                            cld.get(i).setBounds(nx, ny, w, h2);
                        offsetY = 0;
                    }

                    // Cycling panel i starts at delay0 + 4*(i-1) seconds. Each loop lasts 5 s plus
                    // end, which is 4 s per cycling panel. For example, with three children, end
                    // is 3 and each loop takes 8 s, so the two cycling panels alternate every 4 s
                    // and overlap briefly while fading.
                    final float delay0 = animateIn ? 2 : 0, deltaOffset = 4;
                    float start = delay0;
                    float end = (cld.size - 2) * deltaOffset - 1;

                    //Animate !
                    for (int i = 1; i < cld.size; i++) {
                        Table tbl = (Table) cld.get(i);
                        // Each panel starts invisible and untouchable; touch is enabled only while
                        // it is on show.
                        tbl.getColor().a = 0;
                        tbl.clearActions();
                        tbl.setTouchable(Touchable.disabled);
                        // Each loop jumps back by the offset, waits 0.1 s and enables touch. It
                        // then slides into place while fading in over 0.9 s and holds for 3 s.
                        // Next it fades out while sliding on past its place for 1 s, disables
                        // touch and jumps back to its rest position before waiting out end.
                        tbl.addAction(Actions.delay(start, Actions.forever(Actions.sequence(
                                Actions.moveBy(-offsetX, -offsetY, 0, null),
                                Actions.delay(0.1f),
                                Actions.touchable(Touchable.enabled),
                                Actions.parallel(
                                        Actions.fadeIn(0.9f, Interpolation.fade),
                                        Actions.moveBy(offsetX, offsetY, 0.9f, Interpolation.pow2Out)
                                ),
                                Actions.delay(3f),
                                Actions.parallel(
                                        Actions.fadeOut(1f, Interpolation.fade),
                                        Actions.moveBy(offsetX, offsetY, 1, Interpolation.pow2Out)
                                ),
                                Actions.touchable(Touchable.disabled),
                                Actions.moveBy(-offsetX, -offsetY, 0, null),
                                Actions.delay(end)
                        ))));
                        start += deltaOffset;
                    }

                    {
                        // The primary panel slides in once by the same offset: after 0.725 s over
                        // 1 s on the first pass, otherwise at once over 0.5 s.
                        Table tbl = (Table) cld.get(0);
                        tbl.getColor().a = 0;
                        tbl.clearActions();
                        tbl.addAction(Actions.delay(animateIn ? 0.725f : 0, Actions.sequence(
                                Actions.moveBy(-offsetX, -offsetY, 0, null),
                                Actions.parallel(
                                        Actions.fadeIn(animateIn ? 1 : 0.5f, Interpolation.fade),
                                        Actions.moveBy(offsetX, offsetY, !animateIn ? 0.5f : 1, Interpolation.pow2Out)
                                )
                        )));
                    }
                }
            }
            // Cleared after the first pass of any kind, including the one- and two-panel cases.
            animateIn = false;
        }
    }
}
