/*
 * Configures FreeCell for the shared game framework by overriding GameWidgetFactory hooks for
 * setup, dialogs, the info panel, the match and its SpiderBoardStage. The deal index runs through
 * all of them: it is rerolled when the player list opens and after a result of 1, shown in the
 * extra panel, and logged by the FreecellWinListener that every created match carries. An
 * auto-foundation toggle appears in both the player list and the settings dialog.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Disposable;

import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.board.view.SpiderBoardStage;
import org.welvidex.fpack.CardSpriteBuilder;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.GameFooter;
import org.welvidex.fpack.widget.InfoBuilder;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.SelectCardFace;
import org.welvidex.fpack.widget.SettingToggle;
import org.welvidex.fpack.widget.SoundSettingsPanel;
import org.welvidex.fpack.widget.WidgetFactory;
import org.welvidex.games.FreeCell;
import org.welvidex.games.FreeCell.FreeCellDef;
import org.welvidex.util.AssetGroup;

public final class FreecellGame extends GameWidgetFactory {

    public FreecellGame(FPackGame2 game) {
        // The second asset group adds the move, flip and error sounds that createScreen passes to
        // the stage; both groups share the shader and atlas.
        super(game, "freecell", new AssetGroup(GameAssets.cardShader, GameAssets.cardsAtlas), new AssetGroup(GameAssets.cardShader, GameAssets.cardsAtlas, GameAssets.moveCardSound, GameAssets.flipCardSound, GameAssets.errorSound));
        SpiderBoardStage.applyDefaults(game.gameState.getGame("freecell"));
    }

    @Override
    public final GameSetup createSetup(final Match prevGame) {
        GameSetup<FreeCellDef> setup = super.createSetup(prevGame);
        // Only a result of 1 replaces the deal, using a random index from 0 to size minus one;
        // other results keep the base setup's deal.
        if(prevGame.getResult() == 1) {
            Preset.Option option = ((FreeCellDef) game).findOption("deal");
            setup.getOptions().putInteger("deal", MathUtils.random(option.size() - 1));
        }
        return setup;
    }

    @Override
    public final com.badlogic.gdx.scenes.scene2d.Actor createExtraPanel(GameSetup setup) {
        com.badlogic.gdx.scenes.scene2d.Actor infoPanel = new InfoBuilder(context.skin, context.bundle, setup)
            .addText(context.bundle.format("deal.number", Integer.valueOf(setup.getOptions().getInteger("deal"))))
            .build();
        return infoPanel;
    }

    @Override
    public final String getOptionLabel(GameSetup setup, int mask) {
        if(setup.getPlayerCount() == 1) {
            // A single player sees the play-deal label when the open-seat mask overlaps the given
            // mask, and the retry-deal label otherwise.
            if((setup.getOpenSeatMask() & mask) != 0)
                return context.bundle.get("options.play.deal");
            else
                return context.bundle.get("options.retry.deal");
        }
        return super.getOptionLabel(setup, mask);
    }

    @Override
    public final BorderHost createGameActor(final Match game) {
        BorderHost<FreeCellDef, FreeCell> actor = super.createGameActor((FreeCell) game);
        new GameFooter(context, actor, true);
        return actor;
    }

    /**
     * Build select player panel
     */
    @Override
    public final PlayerSelectPanel createPlayerList(boolean isGame, PlayerSelectPanel.SelectionListener l) {
        Preset.Option option = ((FreeCellDef) game).findOption("deal");
        // A random deal index is stored on the definition before the base panel is built, so the
        // list opens on a new deal.
        option.setIndexed(game, MathUtils.random(option.size()-1));

        PlayerSelectPanel<FreeCellDef> infoPanel = super.createPlayerList(isGame, l);
        // The toggle is bound to the definition's "auto.foundation" preference with a default of
        // true; buildSettingsPanel adds the same binding.
        infoPanel.getPageContent("ui.settings").add(new SettingToggle(context.transition, context.skin,
            context.bundle, "card.auto.foundation", new SettingToggle.PreferenceValue(game, "auto.foundation", true))
        ).row();
        return infoPanel;
    }

    /**
     * Build the settings panel
     *
     * @param actor
     * @return the preference panel
     */
    @Override
    public final SoundSettingsPanel buildSettingsPanel(final BorderHost actor) {
        SoundSettingsPanel settingsPanel = super.buildSettingsPanel(actor);
        SelectCardFace selectCardFace = new SelectCardFace(context, 0,1,3);
        // The cast matches addDisposable's Disposable parameter, so the panel keeps the card face
        // selector with its disposables.
        settingsPanel.addDisposable((Disposable) selectCardFace);
        settingsPanel.getPageContent("ui.settings").add(selectCardFace).left().row();
        settingsPanel.getPageContent("ui.settings").add(new SettingToggle(context.transition, context.skin,
            context.bundle, "card.auto.foundation", new SettingToggle.PreferenceValue(game, "auto.foundation", true))
        ).row();
        return settingsPanel;
    }

    @Override
    public final Match createGame(GameSetup setup, int[] saveGameState) {
        FreeCell theGame = new FreeCell(setup);
        if (saveGameState != null) theGame.loadState(saveGameState, false, true, true);
        // The listener is attached after any save is loaded, so restored and new matches both
        // report their deal outcome on finish.
        theGame.addListener(new FreecellWinListener(this, theGame));
        return theGame;
    }

    @Override
    public final BorderHost createScreen(final Match match) {
        final FreeCell theGame = (FreeCell)match;
        final com.badlogic.gdx.graphics.glutils.ShaderProgram cardShader = GameAssets.cardShader.get(context.file);
        com.badlogic.gdx.graphics.g2d.TextureAtlas cardsAtlas = GameAssets.cardsAtlas.get(context.file);
        CardSpriteBuilder cliImporter = new CardSpriteBuilder(context.batchPool, cardsAtlas, cardShader, context.gameData);

        return new SpiderBoardStage(theGame, context.transition, cliImporter,
            WidgetFactory.createToggleIcon(context.file, "button-fast-forward", "button-play"),
            GameAssets.moveCardSound, GameAssets.flipCardSound, GameAssets.errorSound);
    }
}
