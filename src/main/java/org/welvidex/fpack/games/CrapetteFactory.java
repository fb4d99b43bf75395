/*
 * Builds the screens for Nordique crapette. It registers the tableau view's options on the game
 * state and puts an auto-foundation toggle on the player list and settings pages, plus a card-face
 * picker in the settings. The game is shown in a FoundationTableauView whose cards come from a
 * TarotCardFactory built on the card shader and atlas. createGameActor joins a PlayerPanel to the
 * game actor through a PanelBinding listener.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.utils.Disposable;

import org.welvidex.games.NordiqueCrapetteGame;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.board.view.FoundationTableauView;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.TarotCardFactory;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.PanelBinding;
import org.welvidex.fpack.widget.PlayerPanel;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.SelectCardFace;
import org.welvidex.fpack.widget.SettingToggle;
import org.welvidex.fpack.widget.SoundSettingsPanel;
import org.welvidex.util.AssetGroup;

public final class CrapetteFactory extends GameWidgetFactory {


    public CrapetteFactory(FPackGame2 game) {
        super(game, "crapette.nordique",
            new AssetGroup(GameAssets.cardShader, GameAssets.cardsAtlas),
            new AssetGroup(GameAssets.cardShader, GameAssets.cardsAtlas, GameAssets.moveCardSound, GameAssets.flipCardSound, GameAssets.errorSound));
        // Registration runs once, in the constructor, on the "crapette.nordique" entry, before any
        // panel binds to those options.
        FoundationTableauView.registerOptions(game.gameState.getGame("crapette.nordique"));
    }


    @Override
    public PlayerSelectPanel createPlayerList(boolean referee, PlayerSelectPanel.SelectionListener selectionListener) {
        @SuppressWarnings("unchecked")
        PlayerSelectPanel<NordiqueCrapetteGame.Definition> panel = super.createPlayerList(referee, selectionListener);
        // Key "auto.foundation" with default true. The settings panel binds the same key, so both
        // pages show and change one value.
        panel.getPageContent("game.settings")
            .add(new SettingToggle(context.transition, context.skin, context.bundle, "card.auto.foundation", new SettingToggle.PreferenceValue(game, "auto.foundation", Boolean.TRUE)))
            .row();
        return panel;
    }


    @Override
    public SoundSettingsPanel buildSettingsPanel(BorderHost host) {
        var settings = super.buildSettingsPanel(host);

        SelectCardFace cardFaceSelect = new SelectCardFace(context, 3, 1, 3);
        // The picker is registered with addDisposable so its disposal is tied to the settings
        // panel; the cast requires SelectCardFace to implement Disposable.
        settings.addDisposable((Disposable) cardFaceSelect);
        settings.getPageContent("ui.settings")
            .add(cardFaceSelect)
            .left()
            .row();
        settings.getPageContent("game.settings")
            .add(new SettingToggle(context.transition, context.skin, context.bundle, "card.auto.foundation", new SettingToggle.PreferenceValue(game, "auto.foundation", Boolean.TRUE)))
            .left()
            .row();
        return settings;
    }


    @Override
    public BorderHost createScreen(Match m) {
        NordiqueCrapetteGame game = (NordiqueCrapetteGame) m;
        // The shader and atlas both appear in the constructor's asset groups, which is where these
        // lookups expect to find them.
        com.badlogic.gdx.graphics.glutils.ShaderProgram shader = GameAssets.cardShader.get(context.file);
        com.badlogic.gdx.graphics.g2d.TextureAtlas cards = GameAssets.cardsAtlas.get(context.file);
        final FoundationTableauView bh = new FoundationTableauView(
            game,
            context.transition,
            new TarotCardFactory(
                context.batchPool,
                cards, shader, context.gameData),
            GameAssets.moveCardSound, GameAssets.flipCardSound, GameAssets.errorSound);
        return bh;
    }


    @Override
    public Match createGame(GameSetup config, int[] gameState) {
        NordiqueCrapetteGame game = new NordiqueCrapetteGame(config);
        // A null gameState yields a fresh game; otherwise the saved ints are loaded.
        if (gameState != null) game.loadState(gameState, false, true, true);
        return game;
    }


    @Override
    public BorderHost createGameActor(Match rgt) {
        NordiqueCrapetteGame game = (NordiqueCrapetteGame) rgt;
        BorderHost<NordiqueCrapetteGame.Definition, NordiqueCrapetteGame> gameActor = super.createGameActor(game);
        PlayerPanel panel = new PlayerPanel(context, gameActor);

        // Unlike Connect Four, the panel is also connected through a PanelBinding holding both the
        // actor and the panel, added with addListener2.
        gameActor.addListener2(new PanelBinding(gameActor, panel));
        return gameActor;
    }

}
