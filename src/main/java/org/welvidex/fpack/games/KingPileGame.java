package org.welvidex.fpack.games;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Disposable;

import org.welvidex.engine.games.KingPile;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.board.view.PileBoardTable;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.fpack.AppContext;
import org.welvidex.fpack.Assets;
import org.welvidex.fpack.CardSkin;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.GameFooter;
import org.welvidex.fpack.widget.SelectCardFace;
import org.welvidex.fpack.widget.SoundSettingsPanel;
import org.welvidex.util.AssetList;

/**
 * Widget factory for "king.pile". The second asset list adds the three sounds that createScreen
 * passes to the table.
 */
public final class KingPileGame extends GameWidgetFactory {
    @Override
    public final BorderHost createGameActor(Match match) {
        BorderHost table = super.createGameActor((KingPile) match);
        // The footer is built for its effect on the table. It passes true here, where Klondike
        // passes false.
        new GameFooter(context, table, true);
        return table;
    }

    @Override
    public final BorderHost createScreen(final Match match) {
        final KingPile m = (KingPile) match;
        final ShaderProgram sp = Assets.CARD_SHADER.get(this.context.file);
        final com.badlogic.gdx.graphics.g2d.TextureAtlas ta = Assets.CARD_ATLAS.get(this.context.file);
        // Receives the CardSkin itself, not the card set from createCardSet that the other card
        // tables take.
        return new PileBoardTable(m, this.context.transition, new CardSkin(context.batchPool, ta,
                sp, this.context.gameData), Assets.CARD_PLACE_SOUND, Assets.CARD_FLIP_SOUND, Assets.CLICK_SOUND);
    }

    public KingPileGame(AppContext context) {
        super(context, "king.pile", new AssetList(Assets.CARD_SHADER, Assets.CARD_ATLAS),
                new AssetList(Assets.CARD_SHADER, Assets.CARD_ATLAS, Assets.CARD_PLACE_SOUND, Assets.CARD_FLIP_SOUND, Assets.CLICK_SOUND));
    }

    @Override
    public final SoundSettingsPanel buildSettingsPanel(BorderHost table) {
        SoundSettingsPanel panel = super.buildSettingsPanel(table);
        SelectCardFace sc = new SelectCardFace(this.context, 0, 0, 3);
        // Registered with the panel so the selector is disposed together with it.
        panel.addDisposable((Disposable) sc);
        panel.getPageContent("ui.settings").add(sc).left().row();
        return panel;
    }

    @Override
    public final Match createSetup(GameSetup gameSetup, int[] state) {
        KingPile game = new KingPile(gameSetup);
        // A null state means a new game. Otherwise the saved state is restored.
        if (state != null)
            game.loadState(state, false, true, true);
        return game;
    }
}
