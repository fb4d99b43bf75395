/*
 * Builds the dice-based Game of Goose board for the shared framework. The constructor registers
 * sprites, atlas, dice, font shader and sounds, and the settings dialog gains a dice selector.
 * createScreen gathers skin styles, loaded assets and the chosen dice skin into a CardBoardScreen.
 * Matches are GooseAi instances, restored from a save when one is given, and no win listener is
 * attached.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.backgammon.widgets.DiceSkin;
import org.welvidex.backgammon.widgets.MeshData;
import org.welvidex.board.view.CardBoardScreen;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.SelectDiceButton;
import org.welvidex.fpack.widget.SoundSettingsPanel;
import org.welvidex.fpack.widget.StatsView;
import org.welvidex.games.GooseAi;
import org.welvidex.util.AssetGroup;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

public final class GameOfGooseGame extends GameWidgetFactory {

    public GameOfGooseGame(FPackGame2 game) {
        // The first asset group is empty; every asset this game draws or plays sits in the second
        // group, which matches what createScreen reads.
        super(game, "game.of.goose", new AssetGroup(), new AssetGroup(GameAssets.gameOfGooseSprites, GameAssets.draughtsAtlas, GameAssets.diceTexture,
            GameAssets.dice6Model, GameAssets.fontDistanceShader, GameAssets.swooshSound,
            GameAssets.diceRollSound, GameAssets.bonusSound, GameAssets.malusSound, GameAssets.errorSound));
    }

    @Override
    public final SoundSettingsPanel buildSettingsPanel(final BorderHost actor) {
        SoundSettingsPanel settingsPanel = super.buildSettingsPanel(actor);
        // The dice selector is added left-aligned to the "ui.settings" page, after whatever rows
        // the base panel already holds.
        SelectDiceButton selectDiceButton = new SelectDiceButton(context);
        settingsPanel.getPageContent("ui.settings").add(selectDiceButton).left().row();
        return settingsPanel;
    }

    @Override
    public final StatsView buildStatsPanel() {
        StatsView statsView = super.buildStatsPanel();
        statsView.isFirstPage();
        return statsView;
    }

    @Override
    public final Match createGame(GameSetup setup, int[] saveGameState) {
        GooseAi theGame = new GooseAi(setup);
        // A non-null save array restores the match state right after construction; a null one
        // leaves the game as built from the setup.
        if (saveGameState != null) theGame.loadState(saveGameState, false, true, true);
        return theGame;
    }

    @Override
    public final BorderHost createScreen(final Match match) {
        final GooseAi theGame = (GooseAi)match;
        SoundManager soundManager = context.transition;
        // Every asset read from context.file below is listed in the constructor's second group.
        MeshData meshData = GameAssets.gameOfGooseSprites.get(context.file);
        com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion draughtWhite = GameAssets.draughtsAtlas.get(context.file).findRegion("draught-white");
        Label.LabelStyle rusto = context.skin.get("russo-14-2x", Label.LabelStyle.class);
        com.badlogic.gdx.graphics.glutils.ShaderProgram distfont = GameAssets.fontDistanceShader.get(context.file);
        Drawable numberBg = context.skin.getDrawable("black-mini-frame");
        Label.LabelStyle numberFont = context.skin.get("default-black", Label.LabelStyle.class);
        AssetDescriptor<com.badlogic.gdx.audio.Sound> swooshSound = GameAssets.swooshSound;
        AssetDescriptor<com.badlogic.gdx.audio.Sound> bonusSound = GameAssets.bonusSound;
        AssetDescriptor<com.badlogic.gdx.audio.Sound> malusSound = GameAssets.malusSound;
        AssetDescriptor<com.badlogic.gdx.audio.Sound> errorSound = GameAssets.errorSound;
        AssetDescriptor<com.badlogic.gdx.audio.Sound> diceRollSound = GameAssets.diceRollSound;
        String flingHint = context.bundle.get("roll.dice.fling");
        context.skin.getDrawable("white");
        Drawable hand = context.skin.getDrawable("hand");
        Label.LabelStyle dicePipStyle = context.skin.get("default", Label.LabelStyle.class);
        // Index 1 of gameData.diceFace picks the skin from context.music.skins, so that entry must
        // stay within the skins array.
        DiceSkin diceSkin = context.music.skins[context.gameData.diceFace[1]];

        // The arguments are positional and several share a type. The five sounds must stay in the
        // order swoosh, bonus, malus, error, dice roll, because swapping two would still compile.
        CardBoardScreen screen = new CardBoardScreen(theGame, soundManager, meshData, draughtWhite, rusto,
            distfont, numberBg, numberFont, swooshSound, bonusSound, malusSound, errorSound, diceRollSound,
            flingHint, hand, dicePipStyle, diceSkin);
        // Dice events from the screen's overlay are forwarded to the shared dice listener in
        // gameData.
        screen.overlay.addDiceListener(context.gameData.diceListener);
        return screen;
    }
}
