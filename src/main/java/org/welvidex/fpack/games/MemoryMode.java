/*
 * Plugs the memory game into the shared game framework by overriding GameWidgetFactory hooks under
 * the id "memory". The board.size setting links the pieces. The player list offers one option
 * button for each size value from 0 to 4, bound to that preference. The info panel shows the label
 * that matches the chosen value. createGame builds a MemoryGame from the setup and restores a
 * saved state when one is given. The actor and screen hooks cast the match to MemoryGame and wire
 * the player panel, card sprites and sounds around it.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Disposable;

import org.welvidex.fpack.CardSprites2;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.InfoBuilder;
import org.welvidex.fpack.widget.OptionButton;
import org.welvidex.fpack.widget.PanelBinding;
import org.welvidex.fpack.widget.PlayerPanel;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.SelectCardFace;
import org.welvidex.fpack.widget.SoundSettingsPanel;
import org.welvidex.games.MemoryGame;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.board.view.SelectionController;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.util.AssetGroup;

public final class MemoryMode extends GameWidgetFactory {

    public MemoryMode(FPackGame2 app) {
        // The second group lists the same shader and atlas as the first, plus the move, flip and
        // error sounds.
        super(app, "memory",
              new AssetGroup(GameAssets.cardShader, GameAssets.cardsAtlas),
              new AssetGroup(GameAssets.cardShader, GameAssets.cardsAtlas,
                             GameAssets.moveCardSound, GameAssets.flipCardSound, GameAssets.errorSound));
    }

    @Override
    public final Actor createExtraPanel(GameSetup gameSetup) {
        // Each addValue call pairs a board.size value with the bundle key shown for it.
        return new InfoBuilder(context.skin, context.bundle, gameSetup)
            .addValue("board.size", 0, "memory.mini")
            .addValue("board.size", 1, "memory.small")
            .addValue("board.size", 2, "memory.medium")
            .addValue("board.size", 3, "memory.large")
            .addValue("board.size", 4, "memory.xlarge").build();
    }

    @Override
    public final SoundSettingsPanel buildSettingsPanel(BorderHost host) {
        SoundSettingsPanel panel = super.buildSettingsPanel(host);
        SelectCardFace faceBox = new SelectCardFace(context, 1, 0, 3);
        // Registering faceBox with the panel ties its disposal to the panel's.
        panel.addDisposable((Disposable) faceBox);
        panel.getPageContent("ui.settings").add(faceBox).left().row();
        return panel;
    }

    @Override
    public final BorderHost createGameActor(Match match) {
        // The cast throws if the match is not a MemoryGame.
        BorderHost<MemoryGame.MemoryDef, MemoryGame> actor = super.createGameActor((MemoryGame) match);
        PlayerPanel playerWidget = new PlayerPanel(context, actor);
        // The PanelBinding listener keeps the player panel linked to the game actor.
        actor.addListener2(new PanelBinding(actor, playerWidget));
        return actor;
    }

    @Override
    public final BorderHost createScreen(Match state) {
        MemoryGame game = (MemoryGame) state;
        // get does not load anything, so the shader and atlas must already be loaded when the
        // screen is built.
        com.badlogic.gdx.graphics.glutils.ShaderProgram bs = GameAssets.cardShader.get(context.file);
        com.badlogic.gdx.graphics.g2d.TextureAtlas atlas = GameAssets.cardsAtlas.get(context.file);
        return new SelectionController(
            game,
            context.transition,
            new CardSprites2(
                context.batchPool, atlas, context.skin.getAtlas(),
                bs, context.gameData),
            GameAssets.moveCardSound, GameAssets.flipCardSound, GameAssets.errorSound
        );
    }

    @Override
    public final PlayerSelectPanel createPlayerList(boolean showHelp, final PlayerSelectPanel.SelectionListener selectedPlayer) {
        PlayerSelectPanel<MemoryGame.MemoryDef> list = super.createPlayerList(showHelp, selectedPlayer);
        list.getLabel("game.settings").setText(context.bundle.get("memory.board.size"));
        Table settings = list.getPageContent("game.settings");
        ButtonGroup group = new ButtonGroup<>();
        OptionButton.PreferenceValue preferenceValue = new OptionButton.PreferenceValue(game, "board.size");
        // With a minimum of zero, a libGDX ButtonGroup does not auto-check buttons as they are
        // added. Raising the minimum to one afterwards keeps at least one size checked.
        group.setMinCheckCount(0);

        settings.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "memory.mini", group, 0, false, preferenceValue)).row();
        settings.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "memory.small", group, 1, false, preferenceValue)).row();
        settings.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "memory.medium", group, 2, false, preferenceValue)).row();
        // The two largest sizes receive context.config.limited as their flag, while the smaller
        // three always receive false.
        settings.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "memory.large", group, 3, context.config.limited, preferenceValue)).row();
        settings.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "memory.xlarge", group, 4, context.config.limited, preferenceValue)).row();
        group.setMinCheckCount(1);
        return list;
    }

    @Override
    public final Match createGame(GameSetup gameSetup, int[] gameState) {
        MemoryGame game = new MemoryGame(gameSetup);
        // A null state means a new game; otherwise the saved int array is restored into the new
        // game.
        if (gameState != null) {
            game.loadState(gameState, false, true, true);
        }
        return game;
    }

}
