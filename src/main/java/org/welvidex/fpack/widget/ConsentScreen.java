/*
 * Builds a full-screen privacy consent popup with localized HTML text, an optional group of three
 * ad-choice check boxes, and refuse and accept buttons inside a bordered, scrolling frame.
 * Accepting a valid choice stores it in game.gameData and saves it, frees the HTML widgets, and
 * then does one of two things. If human players already exist, the popup fades out. Otherwise its
 * contents are replaced by a welcome form that creates the first player profile, preceded by an
 * extra page with a skip button when game.config.amazon is set. Refusing only shows an explanatory
 * dialog and leaves the screen open.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.backgammon.widgets.Popup;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.util.AdNetwork;
import org.welvidex.dpifont.SnappingLabel;
import org.welvidex.html.HtmlWidget;

public class ConsentScreen extends Popup {

    /**
     * All work happens in this constructor and the class declares no fields, so later steps reach
     * earlier widgets only through the final locals that the listeners capture.
     */
    @SuppressWarnings("unchecked")
    public ConsentScreen(final FPackGame2 game) {
        super(game.skin.getDrawable("black"));
        setModeTwo();
        setFillParent(true);
        // Runs after the Popup setup calls, so whatever Popup put on this group is cleared and
        // only the actors added below remain.
        clear();

        final GradientLabel titleLabel = new GradientLabel(game.bundle.get("privacy.title"), game.skin, "title");
        titleLabel.setAlignment(Align.center);
        titleLabel.setWrap(true);

        // Each HtmlWidget gets its own resolver and is disposed in the accept handler once the
        // consent is stored.
        final HtmlWidget baseHtml = new HtmlWidget(new BoardHtmlResolver(game, true));
        baseHtml.setFont(game.skin.getFont("normal"));
        baseHtml.setHtml(game.bundle.get("privacy.base"));
        final HtmlWidget defaultHtml = new HtmlWidget(new BoardHtmlResolver(game, true));
        defaultHtml.setFont(game.skin.getFont("normal"));
        defaultHtml.setHtml(game.bundle.get("privacy.default"));
        final HtmlWidget adsHtml, adsResetHtml;
        // The ad texts exist only when ads are enabled; otherwise both stay null, which is why the
        // accept handler checks for null before disposing them.
        if (game.config.adsEnabled) {
            adsHtml = new HtmlWidget(new BoardHtmlResolver(game, true));
            adsHtml.setFont(game.skin.getFont("normal"));
            adsHtml.setHtml(game.bundle.get("privacy.ads"));
            // This resolver overrides onWidget to handle only the widget named "showProviders";
            // any other name falls through to the default BoardHtmlResolver handling.
            adsResetHtml = new HtmlWidget(new BoardHtmlResolver(game, true) {

                @Override
                public void onWidget(String name) {
                    if ("showProviders".equals(name)) {
                        Gdx.app.log("Privacy", "Requesting provider list from ad network");
                        // A spinner popup covers the screen while the ad network call runs, and
                        // the callback below removes it again.
                        final Container<Actor> container = new Container<Actor>();
                        container.setFillParent(true);
                        container.setActor(WidgetFactory.createSpinner(game.file, 64));
                        final Popup popup = new Popup(game.skin.getDrawable("black"));
                        popup.setModeTwo();
                        popup.addActor(container);
                        popup.showOnStage(ConsentScreen.this.getStage());
                        game.store.showInterstitialAd(new AdNetwork.InterstitialCallback() {

                            @Override
                            public void onFinished() {
                                popup.hidePromotion();
                                Dialogs.createDialog(game, game.bundle.get("privacy.providers.error.title"), game.bundle.get("privacy.providers.error.content"), null).showOnStage(ConsentScreen.this.getStage());
                            }
                        });
                    } else {
                        super.onWidget(name);
                    }
                }
            });
            adsResetHtml.setFont(game.skin.getFont("normal"));
            adsResetHtml.setHtml(game.bundle.get("privacy.ads.reset"));
        } else {
            adsHtml = null;
            adsResetHtml = null;
        }
        final CheckBox cbPersonalized = new CheckBox(game.bundle.get("privacy.checkbox.personalized"), game.skin);
        final CheckBox cbNotPersonalized = new CheckBox(game.bundle.get("privacy.checkbox.not.personalized"), game.skin);
        final CheckBox cbAdFree = new CheckBox(game.bundle.get("privacy.checkbox.ad.free"), game.skin);
        // A min count of 0 lets the group start with nothing checked, and a max of 1 keeps at most
        // one box checked at a time; the accept handler depends on both, because it treats "none
        // checked" as a separate case.
        final ButtonGroup<CheckBox> buttonGroup = new ButtonGroup<CheckBox>(cbPersonalized, cbNotPersonalized, cbAdFree);
        buttonGroup.setMinCheckCount(0);
        buttonGroup.setMaxCheckCount(1);
        // On a repeat visit the stored choice is pre-selected: targetedAds true checks the
        // personalized box, and false checks the non-personalized one. The ad-free box is never
        // pre-checked.
        if (game.gameData.privacyProcessed) {
            cbPersonalized.setChecked(game.gameData.targetedAds);
            cbNotPersonalized.setChecked(!game.gameData.targetedAds);
        }

        final Actor refuseButton = WidgetFactory.createTitledIconButton(game.file, game.bundle, "icon-cancel", "privacy.refuse");
        final Actor acceptButton = WidgetFactory.createTitledIconButton(game.file, game.bundle, "icon-ok", "privacy.accept");

        final Table buttons = new Table();
        // The three empty expanding cells take equal shares of the spare width, so the two buttons
        // sit evenly spaced in the row.
        buttons.add().expand();
        buttons.add(refuseButton).center().expand();
        buttons.add().expand();
        buttons.add(acceptButton).center().expand();
        buttons.add().expand();

        // Refusing records nothing and never closes the screen; the user can only leave by
        // accepting.
        refuseButton.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.transition.playClick();

                Dialogs.createDialog(game, game.bundle.get("privacy.refuse.title"), game.bundle.get("privacy.refuse.content"), null).showOnStage(getStage());
            }
        });
        acceptButton.addListener(new ClickListener() {

            @Override
            public void clicked(final InputEvent event, float x, float y) {
                game.transition.playClick();
                // With ads disabled no choice is needed, and the handler goes straight to storing
                // the consent. With ads enabled the checked box picks one branch, tested in this
                // order: ad-free, non-personalized, personalized, none.
                if (game.config.adsEnabled) {
                    // The ad-free choice logs an event, disables game.listener and opens the URI
                    // held in game.fontName. It then returns without setting privacyProcessed or
                    // saving, so the screen stays up.
                    if (cbAdFree.isChecked()) {
                        game.listener.logEventWithParams("privacy", "propose_full", "", 0L);
                        game.listener.setEnabled(false);
                        Gdx.net.openURI(game.fontName);
                        return;
                    } else if (cbNotPersonalized.isChecked()) {
                        game.listener.logEventWithParams("privacy", "disabled", "", 0L);
                        game.gameData.targetedAds = false;
                        game.store.setTargetedAds(game.gameData.targetedAds);

                    } else if (cbPersonalized.isChecked()) {
                        game.listener.logEventWithParams("privacy", "enabled", "", 0L);
                        game.gameData.targetedAds = true;
                        game.store.setTargetedAds(game.gameData.targetedAds);
                    } else {
                        game.listener.setEnabled(false);

                        Dialogs.createDialog(game, game.bundle.get("privacy.fillform.title"), game.bundle.get("privacy.fillform.content"), null).showOnStage(getStage());
                        return;
                    }
                }
                // Reached only when ads are disabled or one of the two ad-consent boxes is
                // checked. game.listener is enabled again here, undoing any earlier disable from
                // the ad-free or empty-form branches.
                game.listener.setEnabled(true);
                game.gameData.privacyProcessed = true;
                // The install is no longer a first run: the privacy screen is not asked again.
                game.gameData.markMigrated();
                game.saveState();
                // The consent layout is removed before its HTML widgets are disposed, so none of
                // them remain on screen after their resources are freed.
                clear();
                baseHtml.dispose();
                defaultHtml.dispose();
                if (adsHtml != null) adsHtml.dispose();
                if (adsResetHtml != null) adsResetHtml.dispose();

                // If at least one human player exists, the screen simply fades out. Otherwise a
                // first player profile has to be created before the popup can close.
                if (game.gameState.getPlayers().getHumanIds().size > 0) {
                    // Disabling touch stops taps from reaching the popup while it fades out.
                    setTouchable(Touchable.disabled);
                    game.saveState();
                    fadeOutAndRemove();
                } else {
                    if (game.config.amazon) {
                        // The resolver is kept in its own local so the skip handler can call
                        // disposeAssets on it along with the widget.
                        final BoardHtmlResolver amazonResolver = new BoardHtmlResolver(game, true);
                        final HtmlWidget amazonHtml = new HtmlWidget(amazonResolver);
                        amazonHtml.setFont(game.skin.getFont("normal"));
                        amazonHtml.setHtml(game.bundle.get("amazon.underground"));
                        final Actor skipButton = WidgetFactory.createTitledIconButton(game.file, game.bundle, "icon-play", "welcome.skip");
                        // Three-column frame: the top and bottom borders span all columns, the
                        // left and right borders wrap the middle cell, and a 1-pixel white line
                        // separates the text from the skip button.
                        final Table amazonTable = new Table(game.skin);
                        amazonTable.setFillParent(true);
                        amazonTable.add(game.skin2.topBorder()).colspan(3).row();
                        amazonTable.add(game.skin2.leftBorder());
                        amazonTable.add(amazonHtml).expand().fill();
                        amazonTable.add(game.skin2.rightBorder()).row();
                        amazonTable.add(new Image(game.skin.getDrawable("white"))).expandX().height(1f).fill().colspan(3).row();
                        amazonTable.add(game.skin2.leftBorder());
                        amazonTable.add(skipButton).expandX().fill().padBottom(64f);
                        amazonTable.add(game.skin2.rightBorder()).row();
                        amazonTable.add(game.skin2.bottomBorder()).colspan(3).row();
                        addActor(amazonTable);
                        skipButton.addListener(new ClickListener() {

                            @Override
                            public void clicked(InputEvent event, float x, float y) {
                                game.transition.playClick();
                                // Clears the extra page and frees its HTML assets, then builds the
                                // same welcome form as the non-amazon branch further down.
                                clear();
                                amazonResolver.disposeAssets();
                                amazonHtml.dispose();
                                final Table table = new Table(game.skin);
                                table.add(WidgetFactory.createIconButton(game.file, "icon-ok")).row();
                                table.add(new SnappingLabel(game.bundle.get("welcome.create"), game.skin));
                                final Label subtitleLabel = new SnappingLabel(game.bundle.get("welcome.avatar"), game.skin);
                                subtitleLabel.setAlignment(Align.center);
                                subtitleLabel.setWrap(true);
                                final Table namePanel = new Table(game.skin);
                                namePanel.setBackground(game.skin.getDrawable("burn-thin-frame"));
                                namePanel.getBackground().setTopHeight(0);
                                namePanel.getBackground().setMinHeight(0);
                                namePanel.getBackground().setBottomHeight(0);
                                // MathUtils.random(1, 20) includes both ends, so the default name
                                // comes from bundle keys firstname.1 through firstname.20. The
                                // field accepts at most 10 characters.
                                final TextField nameField = new TextField(game.bundle.get("firstname." + MathUtils.random(1, 20)), game.skin, "light");
                                nameField.setMaxLength(10);
                                namePanel.add(new SnappingLabel(game.bundle.get("name"), game.skin)).left().pad(5f);
                                namePanel.add(nameField).expandX().fill();
                                final AvatarPicker avatarPicker = new AvatarPicker(game.transition, game.listener, game.skin, 64);
                                // Picks a random starting avatar from 0 to animalCount - 1
                                // inclusive.
                                avatarPicker.select(MathUtils.random(avatarPicker.animalCount - 1));
                                final ScrollPane scrollPane = new ScrollPane(avatarPicker, game.skin);
                                // The listener sits on the whole table, so tapping either the icon
                                // or the label beneath it submits the form.
                                table.addListener(new ClickListener() {

                                    @Override
                                    public void clicked(InputEvent nameEvent, float nameX, float nameY) {
                                        game.transition.playClick();
                                        final String playerName = nameField.getText().trim();
                                        // The name is trimmed first. For example, "  Al " becomes
                                        // "Al", whose length 2 is below 3, so the form stays and
                                        // an info panel explains why; "Ann" is accepted.
                                        if (playerName.length() < 3) {
                                            cancel();
                                            final FramedPanel framedPanel = new FramedPanel(game.skin, game.bundle.get("invalid.name.title"), game.skin.getDrawable("dark-gray"), game.skin2);
                                            final Label infoLabel = new SnappingLabel(game.bundle.get("invalid.name"), game.skin);
                                            infoLabel.setAlignment(Align.center);
                                            final Actor okButton = WidgetFactory.createTitledIconButton(game.file, game.bundle, "icon-ok", "ok");
                                            framedPanel.content.add(infoLabel).colspan(2).pad(2f).row();
                                            okButton.addListener(new ClickListener() {

                                                @Override
                                                public void clicked(InputEvent okEvent, float okX, float okY) {
                                                    game.transition.playClick();
                                                    framedPanel.fadeOutAndRemove();
                                                }
                                            });
                                            framedPanel.content.add(okButton).center().expand();
                                            framedPanel.showOnStage(getStage());

                                        } else {
                                            // A valid name clears the form, then builds the
                                            // profile from the picked avatar's skin path and the
                                            // trimmed name. The profile is added to the players
                                            // and seated at index 0 before the state is saved and
                                            // the popup fades out.
                                            clear();

                                            final PlayerProfile profile = new PlayerProfile();
                                            profile.setIconPath(avatarPicker.getSkinPath());
                                            profile.setName(playerName);
                                            profile.setSkin(game.skin);
                                            game.gameState.getPlayers().addProfile(profile);
                                            game.gameData.setPlayerSeat(null, 0, profile);

                                            setTouchable(Touchable.disabled);
                                            game.saveState();
                                            fadeOutAndRemove();
                                        }
                                    }
                                });
                                // Added to the popup itself, so every touch on the form passes
                                // through it; calling super keeps ClickListener's own touch
                                // tracking intact.
                                addListener(new ClickListener() {

                                    @Override
                                    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                                        // Focus the touched actor and hide the on-screen keyboard unless the name field was touched
                                        event.getStage().setKeyboardFocus(event.getTarget());
                                        if (event.getTarget() != nameField) {
                                            Gdx.input.setOnscreenKeyboardVisible(false);
                                        }
                                        return super.touchDown(event, x, y, pointer, button);
                                    }
                                });

                                // Same bordered three-column frame as the other pages. The title,
                                // subtitle, name panel, avatar scroller and submit table each take
                                // the middle cell of one row, and the name panel and scroller are
                                // capped at 800 pixels wide.
                                final Table container = new Table(game.skin);
                                container.setFillParent(true);

                                container.add(game.skin2.topBorder()).colspan(3).row();
                                container.add(game.skin2.leftBorder());
                                container.add(new GradientLabel(game.bundle.get("welcome"), game.skin, "title")).expandX().center();
                                container.add(game.skin2.rightBorder()).row();
                                container.add(game.skin2.leftBorder());
                                container.add(subtitleLabel).expandX().fill().pad(5f);
                                container.add(game.skin2.rightBorder()).row();
                                container.add(game.skin2.leftBorder());
                                container.add(namePanel).maxWidth(800f).expandX().fill();
                                container.add(game.skin2.rightBorder()).row();
                                container.add(game.skin2.leftBorder());
                                container.add(scrollPane).maxWidth(800f).expand().fill();
                                container.add(game.skin2.rightBorder()).row();
                                container.add(game.skin2.leftBorder());
                                container.add(table).expand().fill();
                                container.add(game.skin2.rightBorder()).row();
                                container.add(game.skin2.bottomBorder()).colspan(3).row();
                                addActor(container);
                            }
                        });
                    } else {
                        // Without the amazon page the welcome form is built right away; this
                        // branch mirrors the form built in the skip handler above.
                        final Table table = new Table(game.skin);
                        table.add(WidgetFactory.createIconButton(game.file, "icon-ok")).row();
                        table.add(new SnappingLabel(game.bundle.get("welcome.create"), game.skin));
                        final Label subtitleLabel = new SnappingLabel(game.bundle.get("welcome.avatar"), game.skin);
                        subtitleLabel.setAlignment(Align.center);
                        subtitleLabel.setWrap(true);
                        final Table namePanel = new Table(game.skin);
                        namePanel.setBackground(game.skin.getDrawable("burn-thin-frame"));
                        namePanel.getBackground().setTopHeight(0);
                        namePanel.getBackground().setMinHeight(0);
                        namePanel.getBackground().setBottomHeight(0);
                        final TextField nameField = new TextField(game.bundle.get("firstname." + MathUtils.random(1, 20)), game.skin, "light");
                        nameField.setMaxLength(10);
                        namePanel.add(new SnappingLabel(game.bundle.get("name"), game.skin)).left().pad(5f);
                        namePanel.add(nameField).expandX().fill();
                        final AvatarPicker avatarPicker = new AvatarPicker(game.transition, game.listener, game.skin, 64);
                        avatarPicker.select(MathUtils.random(avatarPicker.animalCount - 1));
                        final ScrollPane scrollPane = new ScrollPane(avatarPicker, game.skin);
                        table.addListener(new ClickListener() {

                            @Override
                            public void clicked(InputEvent nameEvent, float nameX, float nameY) {
                                game.transition.playClick();
                                final String playerName = nameField.getText().trim();
                                // Names shorter than 3 characters after trimming are rejected with
                                // an info panel, and the form stays open.
                                if (playerName.length() < 3) {
                                    cancel();
                                    final FramedPanel framedPanel = new FramedPanel(game.skin, game.bundle.get("invalid.name.title"), game.skin.getDrawable("dark-gray"), game.skin2);
                                    final Label infoLabel = new SnappingLabel(game.bundle.get("invalid.name"), game.skin);
                                    infoLabel.setAlignment(Align.center);
                                    final Actor okButton = WidgetFactory.createTitledIconButton(game.file, game.bundle, "icon-ok", "ok");
                                    framedPanel.content.add(infoLabel).colspan(2).pad(2f).row();
                                    okButton.addListener(new ClickListener() {

                                        @Override
                                        public void clicked(InputEvent okEvent, float okX, float okY) {
                                            game.transition.playClick();
                                            framedPanel.fadeOutAndRemove();
                                        }
                                    });
                                    framedPanel.content.add(okButton).center().expand();
                                    framedPanel.showOnStage(getStage());

                                } else {
                                    // A valid name clears the form, then adds the new profile to
                                    // the players and seats it at index 0. The state is saved
                                    // before the popup fades out with touch disabled.
                                    clear();

                                    final PlayerProfile profile = new PlayerProfile();
                                    profile.setIconPath(avatarPicker.getSkinPath());
                                    profile.setName(playerName);
                                    profile.setSkin(game.skin);
                                    game.gameState.getPlayers().addProfile(profile);
                                    game.gameData.setPlayerSeat(null, 0, profile);

                                    setTouchable(Touchable.disabled);
                                    game.saveState();
                                    fadeOutAndRemove();
                                }
                            }
                        });
                        addListener(new ClickListener() {

                            @Override
                            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                                // Focus the touched actor and hide the on-screen keyboard unless the name field was touched
                                event.getStage().setKeyboardFocus(event.getTarget());
                                if (event.getTarget() != nameField) {
                                    Gdx.input.setOnscreenKeyboardVisible(false);
                                }
                                return super.touchDown(event, x, y, pointer, button);
                            }
                        });

                        final Table container = new Table(game.skin);
                        container.setFillParent(true);

                        container.add(game.skin2.topBorder()).colspan(3).row();
                        container.add(game.skin2.leftBorder());
                        container.add(new GradientLabel(game.bundle.get("welcome"), game.skin, "title")).expandX().center();
                        container.add(game.skin2.rightBorder()).row();
                        container.add(game.skin2.leftBorder());
                        container.add(subtitleLabel).expandX().fill().pad(5f);
                        container.add(game.skin2.rightBorder()).row();
                        container.add(game.skin2.leftBorder());
                        container.add(namePanel).maxWidth(800f).expandX().fill();
                        container.add(game.skin2.rightBorder()).row();
                        container.add(game.skin2.leftBorder());
                        container.add(scrollPane).maxWidth(800f).expand().fill();
                        container.add(game.skin2.rightBorder()).row();
                        container.add(game.skin2.leftBorder());
                        container.add(table).expand().fill();
                        container.add(game.skin2.rightBorder()).row();
                        container.add(game.skin2.bottomBorder()).colspan(3).row();
                        addActor(container);
                    }

                }
            }
        });

        // With ads enabled the order is: base text, ad text, the check boxes, the reset text with
        // its provider link, then the default text. Without ads only the base and default texts
        // appear.
        final Table content = new Table(game.skin);
        content.add(titleLabel).expandX().fill().row();
        if (game.config.adsEnabled) {
            final VerticalGroup vg = new VerticalGroup();
            vg.align(Align.left);
            vg.columnAlign(Align.left);
            vg.addActor(cbPersonalized);
            vg.addActor(cbNotPersonalized);
            vg.addActor(cbAdFree);
            content.add(baseHtml).pad(32f, 32f, 0f, 32f).expandX().fill().row();
            content.add(adsHtml).pad(0f, 32f, 0f, 32f).expandX().fill().row();
            content.add(vg).pad(0f, 32f, 0f, 32f).expandX().fill().row();
            content.add(adsResetHtml).pad(0f, 32f, 0f, 32f).expandX().fill().row();
            content.add(defaultHtml).pad(32f, 32f, 0f, 32f).expandX().fill().row();
        } else {
            content.add(baseHtml).pad(32f, 32f, 0f, 32f).expandX().fill().row();
            content.add(defaultHtml).pad(32f, 32f, 0f, 32f).expandX().fill().row();
        }
        // An empty expanding last cell takes up any spare height, so short content stays at the
        // top of the scroll pane.
        content.add().expand();
        final ScrollPane scrollPane = new ScrollPane(content, game.skin);
        // Only vertical scrolling is allowed, so the wrapped HTML fits the pane's width, and the
        // scroll bars stay visible.
        scrollPane.setScrollingDisabled(true, false);
        scrollPane.setFadeScrollBars(false);

        // Bordered frame with the scrolling text above a 1-pixel white separator and the button
        // row below it.
        final Table container = new Table(game.skin);
        container.setFillParent(true);
        container.add(game.skin2.topBorder()).colspan(3).row();
        container.add(game.skin2.leftBorder());
        container.add(scrollPane).expand().fill();
        container.add(game.skin2.rightBorder()).row();
        container.add(new Image(game.skin.getDrawable("white"))).expandX().height(1f).fill().colspan(3).row();
        container.add(game.skin2.leftBorder());
        container.add(buttons).pad(32f).expandX().fill();
        container.add(game.skin2.rightBorder()).row();
        container.add(game.skin2.bottomBorder()).colspan(3).row();
        addActor(container);
    }
}
