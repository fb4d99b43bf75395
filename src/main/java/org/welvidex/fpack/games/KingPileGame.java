/*
 * Wires the king pile card game into the app. createGame builds the model and restores any saved
 * int state, createScreen draws it with a PileBoardTable that uses a CardSpriteBuilder over the
 * card atlas and shader, and createGameActor adds a footer to the base host. The constructor
 * registers the id "king.pile" with its two asset groups, and the settings panel gains a card-face
 * selector.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Disposable;

import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.board.view.PileBoardTable;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.CardSpriteBuilder;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.GameFooter;
import org.welvidex.fpack.widget.SelectCardFace;
import org.welvidex.fpack.widget.SoundSettingsPanel;
import org.welvidex.util.AssetGroup;

public final class KingPileGame extends GameWidgetFactory {
    @Override
    public final BorderHost createGameActor(Match match) {
        // The match is cast to the model class of the same simple name, written fully qualified
        // because this factory class shadows it.
        BorderHost table = super.createGameActor((org.welvidex.games.KingPileGame) match);
        // The footer gets true here, while the Klondike factory passes false.
        new GameFooter(context, table, true);
        return table;
    }

    @Override
    public final BorderHost createScreen(final Match match) {
        final org.welvidex.games.KingPileGame m = (org.welvidex.games.KingPileGame) match;
        final ShaderProgram sp = GameAssets.cardShader.get(this.context.file);
        final com.badlogic.gdx.graphics.g2d.TextureAtlas ta = GameAssets.cardsAtlas.get(this.context.file);
        return new PileBoardTable(m, this.context.transition, new CardSpriteBuilder(context.batchPool, ta,
                sp, this.context.gameData), GameAssets.moveCardSound, GameAssets.flipCardSound, GameAssets.errorSound);
    }

    public KingPileGame(FPackGame2 context) {
        super(context, "king.pile", new AssetGroup(GameAssets.cardShader, GameAssets.cardsAtlas),
                new AssetGroup(GameAssets.cardShader, GameAssets.cardsAtlas, GameAssets.moveCardSound, GameAssets.flipCardSound, GameAssets.errorSound));
    }

    @Override
    public final SoundSettingsPanel buildSettingsPanel(BorderHost table) {
        SoundSettingsPanel panel = super.buildSettingsPanel(table);
        // The selector is handed to addDisposable, so it is released with the panel; its arguments
        // 0, 0, 3 differ from the 0, 1, 3 the other card games pass.
        SelectCardFace sc = new SelectCardFace(this.context, 0, 0, 3);
        panel.addDisposable((Disposable) sc);
        panel.getPageContent("ui.settings").add(sc).left().row();
        return panel;
    }

    @Override
    public final Match createGame(GameSetup gameSetup, int[] state) {
        org.welvidex.games.KingPileGame game = new org.welvidex.games.KingPileGame(gameSetup);
        // A null state leaves a fresh deal from the setup; otherwise the saved array is loaded.
        if (state != null)
            game.loadState(state, false, true, true);
        return game;
    }
}
