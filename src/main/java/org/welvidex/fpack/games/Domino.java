/*
 * Builds the screen, panels and model for dominoes on top of GameWidgetFactory. createScreen makes
 * a tile renderer from the domino and UI atlases, then hands DominoTable a factory that creates
 * either a skip or a draw button when asked. createPlayerList offers three mutually exclusive
 * variants plus a hide-hand toggle, and the toggle is shown only while more than one selectable
 * player is chosen. createExtraPanel labels the chosen variant value from a GameSetup, and the
 * settings dialog adds a domino style picker and the same hide-hand toggle.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.badlogic.gdx.utils.Array;

import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.board.view.DominoTable;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.fpack.DominoTileRenderer;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.BackgroundSwitcher;
import org.welvidex.fpack.widget.InfoBuilder;
import org.welvidex.fpack.widget.OptionButton;
import org.welvidex.fpack.widget.PlayerSelect;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.SelectDominoButton;
import org.welvidex.fpack.widget.SettingToggle;
import org.welvidex.fpack.widget.SoundSettingsPanel;
import org.welvidex.fpack.widget.WidgetFactory;
import org.welvidex.util.AssetGroup;

public final class Domino extends GameWidgetFactory {

    @Override
    public final BorderHost createScreen(final Match model) {
        final org.welvidex.games.Domino game = (org.welvidex.games.Domino) model;
        // The renderer is final because the anonymous ButtonFactory below captures it to draw the
        // draw-button icon.
        final DominoTileRenderer renderer = new DominoTileRenderer(context.batchPool, context.gameData, GameAssets.dominoAtlas.get(context.file), GameAssets.uiAtlas.get(context.file));
        Table skipIcon = WidgetFactory.createTitledIconButton(context.file, context.bundle, "icon-play", "continue.game");
        // Packing sets the table to its preferred size before DominoTable receives it.
        skipIcon.pack();

        return new DominoTable(game, renderer,
            context.skin.getDrawable("dark-gray"), context.skin.getDrawable("white"), context.skin.get(Label.LabelStyle.class),
            context.skin.getDrawable("burn-thin-frame"), context.skin.getDrawable("burn-thin-frame.bw"),
            context.skin.newDrawable("shadow", 1, 1, 1, .5f), context.skin.getDrawable("crown"),
            context.skin.getDrawable("black-mini-frame"), context.skin.get("default-black", Label.LabelStyle.class),
            new DominoTable.ButtonFactory() {
                @Override
                public final Actor createButton(boolean skip) {
                    // Passing true gives a play icon titled "domino.skip"; passing false gives a
                    // stacked tile icon titled "domino.draw" at size 64. Transform is enabled so
                    // that scaling or rotating the group affects its children, which a scene2d
                    // Group only does when transform is on.
                    Group b = skip ? WidgetFactory.createTitledIconButton(context.file, context.bundle, "icon-play", "domino.skip") :
                        WidgetFactory.createStackedIcon(context.file, renderer, context.bundle.get("domino.draw"), 64, true);
                    b.setTransform(true);
                    return b;
                }
            },
            skipIcon,
            context.transition, GameAssets.swooshSound, GameAssets.errorSound);
    }

    public Domino(final FPackGame2 context) {
        // The first asset group is empty. The second lists the domino atlas and the two sounds
        // that the table uses.
        super(context, "domino",
            new AssetGroup(),
            new AssetGroup(GameAssets.dominoAtlas, GameAssets.swooshSound, GameAssets.errorSound));
        DominoTable.hideHandHint(context.gameState.getGame("domino"));
    }

    @Override
    public final Actor createBanner() {
        // The cast assumes the base banner is a BackgroundSwitcher; its scale field is set to 0.5.
        Actor bckgrnd = super.createBanner();
        ((BackgroundSwitcher) bckgrnd).scale = 0.5f;
        return bckgrnd;
    }

    @Override
    public final Actor createExtraPanel(final GameSetup setup) {
        // Values 0, 1 and 2 of the "variant" key get the same labels as the option buttons with
        // those indices in createPlayerList.
        return new InfoBuilder(context.skin, context.bundle, setup)
            .addValue("variant", 0, "domino.variant.double.six.draw")
            .addValue("variant", 1, "domino.variant.double.six.block")
            .addValue("variant", 2, "domino.variant.muggins")
            .build();
    }

    @Override
    public final PlayerSelectPanel createPlayerList(boolean network, PlayerSelectPanel.SelectionListener selectionListener) {
        PlayerSelectPanel playerSelectPanel = super.createPlayerList(network, selectionListener);
        Table table = playerSelectPanel.getPageContent("game.settings");
        ButtonGroup btgrp = new ButtonGroup<>();
        // This one PreferenceValue is shared by all three buttons, each of which carries its own
        // index from 0 to 2 for the "variant" key.
        OptionButton.PreferenceValue prefs = new OptionButton.PreferenceValue(game, "variant");
        // With libgdx's default minimum of one, the first button joining the group would be forced
        // on. Lowering the minimum to zero first lets the stored variant decide which button is
        // checked. Raising it back to one afterwards stops the user from unchecking every button.
        btgrp.setMinCheckCount(0);
        table.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "domino.variant.double.six.draw", btgrp, 0, false, prefs)).expandX().left().row();
        table.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "domino.variant.double.six.block", btgrp, 1, false, prefs)).expandX().left().row();
        table.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "domino.variant.muggins", btgrp, 2, false, prefs)).expandX().left().row();
        btgrp.setMinCheckCount(1);

        final Image sep = new Image(context.skin.getDrawable("white"));
        final SettingToggle hideCards = new SettingToggle(context.transition, context.skin, context.bundle, "hide.dominoes", new SettingToggle.PreferenceValue(game, "hide.hand"));
        table.add(sep).fill().expandX().height(1).padTop(2).row();
        table.add(hideCards).row();

        playerSelectPanel.selector.addSelectionListener(new PlayerSelect.Listener() {
            // This is kept between callbacks and passed back to getPlayers; it is null on the
            // first call.
            Array<PlayerProfile> players;
            @Override
            public final void onSelectionChanged(final PlayerSelect list) {
                players = list.getPlayers(players);
                // Only profiles that report isSelectable count toward the total.
                int total = 0; //Count selectable players
                for (int i = 0, l = players.size; i < l; i++) {
                    PlayerProfile player = players.get(i);
                    if (player.isSelectable())
                        total++;
                }

                // For example, with one selectable player the total is 1, so the separator and the
                // toggle are hidden. With two, both are shown.
                sep.setVisible(total > 1);
                hideCards.setVisible(total > 1);
                // A hidden actor still keeps its cell's space in a Table, so the cell's height is
                // set to zero to close the gap. It goes back to the preferred height when the
                // actors are shown.
                table.getCell(hideCards).height(total > 1 ? Value.prefHeight : Value.zero);
                // The layout is invalidated up the tree so that the page re-lays out at its new
                // height.
                table.invalidateHierarchy();
            }
        });
        return playerSelectPanel;
    }

    @Override
    public final SoundSettingsPanel buildSettingsPanel(final BorderHost gameActor) {
        final SoundSettingsPanel dialog = super.buildSettingsPanel(gameActor);

        SelectDominoButton dominoButton = new SelectDominoButton(context);
        dialog.addDisposable(dominoButton);
        dialog.getPageContent("ui.settings").add(dominoButton).left().row();
        // This toggle uses the same "hide.hand" key as the one in the player list, so both edit
        // one stored value.
        dialog.getPageContent("ui.settings").add(new SettingToggle(context.transition, context.skin, context.bundle, "hide.dominoes", new SettingToggle.PreferenceValue(game, "hide.hand"))).row();

        return dialog;
    }

    @Override
    public final Match createGame(final GameSetup setup, final int[] savedState) {
        org.welvidex.games.Domino game = new org.welvidex.games.Domino(setup);
        // A null savedState starts a fresh game; otherwise the saved int array is restored.
        if (savedState != null)
            game.loadState(savedState, false, true, true);
        return game;
    }
}
