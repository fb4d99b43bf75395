/*
 * Builds the Chinese checkers screens. These are an info panel naming the stored variant, a player
 * list with a colour-blind toggle and four variant options, and a settings page with the same
 * toggle. The factory also makes the ColorBoardView, which draws pawns from shaded and
 * "pawn-blind" regions, and the ChineseCheckersBoard model. The variant options and the player
 * selector share state: each change in the number of players disables variants that do not allow
 * that many and falls back to the first option when the checked one becomes disabled.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import org.welvidex.games.ChineseCheckersBoard;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.board.view.ColorBoardView;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.InfoBuilder;
import org.welvidex.fpack.widget.OptionButton;
import org.welvidex.fpack.widget.PlayerSelect;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.SettingToggle;
import org.welvidex.fpack.widget.SoundSettingsPanel;
import org.welvidex.util.AssetGroup;

public final class ChineseCheckersFactory extends GameWidgetFactory {

    public ChineseCheckersFactory(FPackGame2 game) {
        super(game, "chinese.checkers",
            new AssetGroup(GameAssets.chineseCheckersSprites, GameAssets.pawnAtlas),
            new AssetGroup(GameAssets.chineseCheckersSprites, GameAssets.fontDistanceShader, GameAssets.pawnAtlas, GameAssets.swooshSound, GameAssets.errorSound));
    }


    @Override
    public Actor createExtraPanel(GameSetup config) {
        // Maps the stored "variant" value to its text key. The values used are 0, 2, 3 and 4, the
        // same ones the option buttons write.
        return new InfoBuilder(context.skin, context.bundle, config)
            .addValue("variant", 0, "chinese.checkers.variant.one.color")
            .addValue("variant", 2, "chinese.checkers.variant.one.color.fifteen")
            .addValue("variant", 3, "chinese.checkers.variant.two.colors")
            .addValue("variant", 4, "chinese.checkers.variant.three.colors")
            .build();
    }


    @Override
    public PlayerSelectPanel createPlayerList(boolean referee, PlayerSelectPanel.SelectionListener selectionListener) {
        @SuppressWarnings("unchecked")
        PlayerSelectPanel<ChineseCheckersBoard.Rules> panel = super.createPlayerList(referee, selectionListener);

        // Game variant
        ButtonGroup<OptionButton> variants = new ButtonGroup<>();
        // The minimum check count stays 0 while the options are built, so joining the group does
        // not force the first one checked. It is raised to 1 after all four are added, which keeps
        // one variant checked from then on.
        variants.setMinCheckCount(0);
        // One preference binding is shared by all four buttons, and each writes its own value into
        // "variant": 0, 2, 3 or 4.
        final OptionButton.PreferenceValue variant = new OptionButton.PreferenceValue(game, "variant");
        final OptionButton biSome = new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "chinese.checkers.variant.one.color", variants, 0, false, variant);
        final OptionButton quads = new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "chinese.checkers.variant.one.color.fifteen", variants, 2, false, variant);
        final OptionButton dualMono = new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "chinese.checkers.variant.two.colors", variants, 3, false, variant);
        final OptionButton triads = new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "chinese.checkers.variant.three.colors", variants, 4, false, variant);
        // The page heading is replaced with the rules-variant text, since the variant options go
        // on this page.
        panel.getLabel("game.settings").setText(context.bundle.get("rules.variant"));

        Table gameSettings = panel.getPageContent("game.settings");
        // The colour-blind setting is stored under "color.blind" with false as default; its label
        // reuses the "mastermind.color.blind" text key.
        gameSettings.add(new SettingToggle(context.transition, context.skin, context.bundle, "mastermind.color.blind", new SettingToggle.PreferenceValue(game, "color.blind", Boolean.FALSE))).row();
        gameSettings.add(biSome).expandX().left().row();
        gameSettings.add(quads).expandX().left().row();
        gameSettings.add(dualMono).expandX().left().row();
        gameSettings.add(triads).expandX().left().row();


        variants.setMinCheckCount(1);
        // Example: with 3 players only the three-colours option is disabled; with 4 or more, all
        // options but the first are disabled.
        panel.selector.addSelectionListener(new PlayerSelect.Listener() {
            @Override
            public void onSelectionChanged(PlayerSelect select) {
                int playerCount = select.frames.size();
                quads.setDisabled(playerCount >= 4);
                dualMono.setDisabled(playerCount >= 4);
                triads.setDisabled(playerCount >= 3);
                // getChecked is not null here because the minimum of one checked button is already
                // in force. A disabled choice falls back to the single-colour option, value 0,
                // which this listener never disables.
                if (variants.getChecked()
                    .isDisabled())
                    biSome.setChecked(true);
            }
        });

        return panel;
    }


    @Override
    public SoundSettingsPanel buildSettingsPanel(BorderHost host) {
        var settings = super.buildSettingsPanel(host);
        Table uiSettings = settings.getPageContent("ui.settings");
        // Here the toggle binds to the config of the host's model, with the same key and default
        // as on the player list.
        uiSettings.add(new SettingToggle(context.transition, context.skin, context.bundle, "mastermind.color.blind", new SettingToggle.PreferenceValue(host.getModel()
            .getConfig(), "color.blind", Boolean.FALSE))).row();
        return settings;
    }


    @Override
    public BorderHost createScreen(Match m) {
        ChineseCheckersBoard game = (ChineseCheckersBoard) m;
        // Pawns use the diffuse and specular regions plus every region named "pawn-blind", passed
        // as an indexed list.
        ColorBoardView bh = new ColorBoardView(game,
            context.transition,
            GameAssets.chineseCheckersSprites.get(context.file),
            GameAssets.pawnAtlas.get(context.file).findRegion("pawn-diffuse"),
            GameAssets.pawnAtlas.get(context.file).findRegion("pawn-specular"),
            GameAssets.pawnAtlas.get(context.file).findRegions("pawn-blind"),
            context.skin.get("russo-14-2x", Label.LabelStyle.class),
            GameAssets.fontDistanceShader.get(context.file),
            context.skin.getDrawable("black-mini-frame"),
            context.skin.get("default-black", Label.LabelStyle.class),
            GameAssets.swooshSound, GameAssets.errorSound);
        return bh;
    }


    @Override
    public Match createGame(GameSetup config, int[] gameState) {
        ChineseCheckersBoard game = new ChineseCheckersBoard(config);
        // A null gameState yields a fresh board; otherwise the saved ints are loaded into it.
        if (gameState != null) game.loadState(gameState, false, true, true);
        return game;
    }


}
