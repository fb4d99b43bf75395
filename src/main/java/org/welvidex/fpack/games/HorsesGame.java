/*
 * Builds the user interface for the horses dice-race game on top of GameWidgetFactory. The
 * constructor names the game "horses" and hands two asset groups to the base class. createGame
 * makes a HorsesBoard from a setup and restores a saved int state when one is given, and
 * createScreen turns that board into a BoardGroup fed with sprites, fonts, sounds and the chosen
 * dice skin. createPlayerList adds a page of horse counts (2, 3, 4) and a page of variants (0, 1),
 * bound to the "n.horses" and "variant" preferences, while createExtraPanel maps those same values
 * back to their bundle labels.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import org.welvidex.games.HorsesBoard;
import org.welvidex.games.HorsesBoard.HorsesSettings;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.board.view.BoardGroup;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.backgammon.widgets.MeshData;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.InfoBuilder;
import org.welvidex.fpack.widget.OptionButton;
import org.welvidex.fpack.widget.PlayerPanel;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.SelectDiceButton;
import org.welvidex.fpack.widget.SoundSettingsPanel;
import org.welvidex.fpack.widget.StatsView;
import org.welvidex.util.AssetGroup;

/**
 * Each override that takes a Match casts it to HorsesBoard, so it must only be given matches
 * produced by createGame here; any other type fails with ClassCastException.
 */
public final class HorsesGame extends GameWidgetFactory {
    @Override
    public final BorderHost createGameActor(Match match) {
        // The cast comes before the base call, and the PlayerPanel is created against the returned
        // host with its reference dropped here.
        BorderHost<HorsesSettings, HorsesBoard> table = super.createGameActor((HorsesBoard) match);
        new PlayerPanel(this.context, table);
        return table;
    }

    @Override
    public final BorderHost createScreen(Match match) {
        HorsesBoard m = (HorsesBoard) match;
        m.getVariant();
        // The sprites, the chess atlas and the font shader fetched below are all listed in the
        // constructor's asset groups and are read through the context's file source.
        final MeshData av = GameAssets.horsesSprites.get(this.context.file);
        // The dice skin comes from music.skins indexed by gameData.diceFace[1], so that entry must
        // lie inside the skins array; the knight region from the chess atlas, the fling text from
        // the bundle and three label styles go in alongside the dice, click and swoosh sounds.
        var brd = new BoardGroup(m, this.context.transition, av,
                GameAssets.chessPiecesAtlas.get(this.context.file).findRegion("chess-white-knight"), this.context.skin.get("russo-14-2x", Label.LabelStyle.class), GameAssets.fontDistanceShader.get(this.context.file),
                this.context.skin.getDrawable("black-mini-frame"),
                this.context.skin.get("default-black", Label.LabelStyle.class),
                GameAssets.diceRollSound, GameAssets.clickSound, GameAssets.swooshSound,
                this.context.bundle.get("roll.dice.fling"),
                this.context.skin.getDrawable("hand"),
                this.context.skin.get("default", Label.LabelStyle.class), this.context.music.skins[this.context.gameData.diceFace[1]]);
        
        // Registers the shared gameData dice listener on this board's dice stack, so rolls made on
        // the board reach it.
        brd.stack.addDiceListener(this.context.gameData.diceListener);

        return brd;
    }

    public HorsesGame(FPackGame2 context) {
        // The first group holds only the chess atlas and horse sprites; the second adds the dice
        // model and texture, the font shader and the three sounds that createScreen passes to the
        // board.
        super(context, "horses", new AssetGroup(GameAssets.chessPiecesAtlas, GameAssets.horsesSprites), new AssetGroup(GameAssets.chessPiecesAtlas, GameAssets.horsesSprites,
                GameAssets.dice6Model, GameAssets.diceTexture,
                GameAssets.fontDistanceShader, GameAssets.diceRollSound, GameAssets.swooshSound, GameAssets.clickSound));
    }

    @Override
    public final com.badlogic.gdx.scenes.scene2d.Actor createExtraPanel(GameSetup gameSetup) {
        // Each addValue pairs an option key and value with a bundle label, e.g. a setup with
        // n.horses = 3 is shown with the text of horses.nb.3; the pairs mirror the buttons built
        // in createPlayerList.
        return new InfoBuilder(this.context.skin, this.context.bundle, gameSetup)
                .addValue("n.horses", 2, "horses.nb.2")
                .addValue("n.horses", 3, "horses.nb.3")
                .addValue("n.horses", 4, "horses.nb.4")
                .addValue("variant", 0, "horses.variant.french")
                .addValue("variant", 1, "horses.variant.french.fast")
                .build();
    }

    @Override
    public final PlayerSelectPanel createPlayerList(boolean pack, PlayerSelectPanel.SelectionListener listener) {
        // An anonymous subclass is used only to override refresh, so the seat colours follow the
        // player count of the current setup.
        var panel = new PlayerSelectPanel<HorsesSettings>(this.context, (HorsesSettings) this.game, pack, listener) {

            @Override
            public final void refresh() {
                // The palette is applied after the base refresh, so the seat view ends with the
                // palette of its player count. With no setup, nothing is applied. The count must
                // lie inside BoardGroup.PALETTES.
                super.refresh();
                if (seatView.model.game != null)
                    seatView.model.setCustomColors(BoardGroup.PALETTES[seatView.model.game.getPlayerCount()]);
            }
        };

        {
            // The minimum check count stays at 0 while the three buttons are built, so each can
            // take its state from the preference, and is raised to 1 afterwards so the user cannot
            // uncheck the last selected count.
            Table tab = panel.getPageContent("horses.nb");
            ButtonGroup buttonGroup = new ButtonGroup<>();
            OptionButton.PreferenceValue pref = new OptionButton.PreferenceValue(this.game, "n.horses");
            buttonGroup.setMinCheckCount(0);
            tab.add(new OptionButton(this.context.transition, this.context.skin, this.context.bundle, this.context.fontName, this.context.listener,
                    "horses.nb.2", buttonGroup, 2, false, pref)).expandX().left().row();
            tab.add(new OptionButton(this.context.transition, this.context.skin, this.context.bundle, this.context.fontName, this.context.listener,
                    "horses.nb.3", buttonGroup, 3, false, pref)).expandX().left().row();
            tab.add(new OptionButton(this.context.transition, this.context.skin, this.context.bundle, this.context.fontName, this.context.listener,
                    "horses.nb.4", buttonGroup, 4, false, pref)).expandX().left().row();
            buttonGroup.setMinCheckCount(1);
        }
        {
            // Same pattern for the variant page, with values 0 and 1 stored under the "variant"
            // key.
            Table tab = panel.getPageContent("horses.variant");
            ButtonGroup buttonGroup = new ButtonGroup<>();
            OptionButton.PreferenceValue pref = new OptionButton.PreferenceValue(this.game, "variant");
            buttonGroup.setMinCheckCount(0);
            tab.add(new OptionButton(this.context.transition, this.context.skin, this.context.bundle, this.context.fontName, this.context.listener,
                    "horses.variant.french", buttonGroup, 0, false, pref)).expandX().left().row();
            tab.add(new OptionButton(this.context.transition, this.context.skin, this.context.bundle, this.context.fontName, this.context.listener,
                    "horses.variant.french.fast", buttonGroup, 1, false, pref)).expandX().left().row();
            buttonGroup.setMinCheckCount(1);
        }
        return panel;
    }

    @Override
    public final SoundSettingsPanel buildSettingsPanel(BorderHost table) {
        SoundSettingsPanel panel = super.buildSettingsPanel(table);
        // Adds a dice-selection button at the end of the base ui.settings page.
        panel.getPageContent("ui.settings").add(new SelectDiceButton(context)).left().row();
        return panel;
    }

    @Override
    public final StatsView buildStatsPanel() {
        var statsView = super.buildStatsPanel();
        // The dice page is added before it is returned, so it is there when first shown.
        statsView.isFirstPage();
        return statsView;
    }

    @Override
    public final Match createGame(GameSetup gameSetup, int[] state) {
        // With a null state the board starts fresh from the setup; otherwise the saved int array
        // is loaded with the same three flags the other games here use.
        HorsesBoard horses = new HorsesBoard(gameSetup);
        if (state != null)
            horses.loadState(state, false, true, true);
        return horses;
    }
}
