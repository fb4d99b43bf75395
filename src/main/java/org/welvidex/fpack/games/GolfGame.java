/*
 * Configures Golf for the shared game framework. It adds a card footer on the game actor, a
 * three-way variant choice in the player list, a card face selector in settings, an info panel
 * naming the chosen variant, and a PileBoardScreen for play. The option buttons and the info panel
 * share variant values 0, 1 and 2 through the "variant" key. Matches are GolfAi instances; no deal
 * is randomised and no win listener is attached.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Disposable;

import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.board.view.PileBoardScreen;
import org.welvidex.fpack.CardSpriteBuilder;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.GameFooter;
import org.welvidex.fpack.widget.InfoBuilder;
import org.welvidex.fpack.widget.OptionButton;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.SelectCardFace;
import org.welvidex.fpack.widget.SoundSettingsPanel;
import org.welvidex.games.GolfAi;
import org.welvidex.games.GolfAi.GolfDefinition;
import org.welvidex.util.AssetGroup;

public final class GolfGame extends GameWidgetFactory {

    public GolfGame(FPackGame2 game) {
        // The second asset group adds the move, flip and error sounds that createScreen hands to
        // the pile board.
        super(game, "golf", new AssetGroup(GameAssets.cardShader, GameAssets.cardsAtlas), new AssetGroup(GameAssets.cardShader, GameAssets.cardsAtlas, GameAssets.moveCardSound, GameAssets.flipCardSound, GameAssets.errorSound));
    }

    @Override
    public final BorderHost createGameActor(final Match game) {
        BorderHost<GolfDefinition, GolfAi> actor = super.createGameActor((GolfAi) game);
        new GameFooter(context, actor, true);
        return actor;
    }

    @Override
    public final PlayerSelectPanel createPlayerList(boolean isGame, PlayerSelectPanel.SelectionListener l) {
        PlayerSelectPanel<GolfDefinition> infoPanel = super.createPlayerList(isGame, l);
        Table pageContent = infoPanel.getPageContent("golf.variant");

        ButtonGroup variantGroup = new ButtonGroup<>();
        // One preference binding serves all three buttons, which differ only by the value 0, 1 or
        // 2.
        OptionButton.PreferenceValue preference = new OptionButton.PreferenceValue(game, "variant");

        // The minimum stays 0 while the three buttons join the group, so none is force-checked; it
        // is raised to 1 afterwards so a choice is always kept.
        variantGroup.setMinCheckCount(0);
        // Each row expands horizontally and aligns left so the variant labels line up.
        pageContent.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener,
            "golf.variant.strict", variantGroup, 0, false, preference)).expandX().left().row();
        pageContent.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener,
            "golf.variant.queen", variantGroup, 1, false, preference)).expandX().left().row();
        pageContent.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener,
            "golf.variant.corner", variantGroup, 2, false, preference)).expandX().left().row();
        variantGroup.setMinCheckCount(1);
        return infoPanel;
    }

    @Override
    public final SoundSettingsPanel buildSettingsPanel(final BorderHost actor) {
        SoundSettingsPanel settingsPanel = super.buildSettingsPanel(actor);
        SelectCardFace selectCardFace = new SelectCardFace(context, 0,1,3);
        settingsPanel.addDisposable((Disposable) selectCardFace);
        settingsPanel.getPageContent("ui.settings").add(selectCardFace).left().row();
        return settingsPanel;
    }

    @Override
    public final com.badlogic.gdx.scenes.scene2d.Actor createExtraPanel(GameSetup setup) {
        // Maps the stored variant 0, 1 or 2 to its label; these values must match the ones given
        // to the option buttons.
        com.badlogic.gdx.scenes.scene2d.Actor infoPanel = new InfoBuilder(context.skin, context.bundle, setup)
            .addValue("variant", 0, "golf.variant.strict")
            .addValue("variant", 1, "golf.variant.queen")
            .addValue("variant", 2, "golf.variant.corner")
            .build();
        return infoPanel;
    }

    @Override
    public final Match createGame(GameSetup setup, int[] saveGameState) {
        GolfAi theGame = new GolfAi(setup);
        // A non-null save array restores the match right after construction; a null one leaves the
        // game as built from the setup.
        if (saveGameState != null) theGame.loadState(saveGameState, false, true, true);
        return theGame;
    }

    @Override
    public final BorderHost createScreen(final Match match) {
        final GolfAi theGame = (GolfAi)match;
        final com.badlogic.gdx.graphics.glutils.ShaderProgram cardShader = GameAssets.cardShader.get(context.file);
        com.badlogic.gdx.graphics.g2d.TextureAtlas cardsAtlas = GameAssets.cardsAtlas.get(context.file);
        CardSpriteBuilder cliImporter = new CardSpriteBuilder(context.batchPool, cardsAtlas, cardShader, context.gameData);

        // Unlike the other card stages in these factories, PileBoardScreen gets no fast-forward
        // toggle icon, only the three card sounds.
        return new PileBoardScreen(theGame, context.transition, cliImporter, GameAssets.moveCardSound, GameAssets.flipCardSound, GameAssets.errorSound);
    }
}
