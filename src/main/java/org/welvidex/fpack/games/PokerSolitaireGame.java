/*
 * Connects the poker solitaire model to a SolitaireView that draws cards through a
 * CardSpriteBuilder, which combines the shared batch pool, the card atlas, the card shader and the
 * game data. The shuffle and american.scoring options appear twice: as read-only lines in the
 * setup summary from createExtraPanel, and as toggles on the player-select settings page. The
 * settings panel also gets a card-face selector, which the panel disposes. createGame builds the
 * model and restores a saved state only when one is given.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Disposable;

import org.welvidex.games.PokerSolitaire;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.board.view.SolitaireView;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.fpack.CardSpriteBuilder;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.InfoBuilder;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.SelectCardFace;
import org.welvidex.fpack.widget.SettingToggle;
import org.welvidex.fpack.widget.SoundSettingsPanel;
import org.welvidex.util.AssetGroup;

public final class PokerSolitaireGame
extends GameWidgetFactory {

    @Override
    public final BorderHost createScreen(Match game) {
        PokerSolitaire model = (PokerSolitaire) game;
        ShaderProgram shader = GameAssets.cardShader.get(this.context.file);
        TextureAtlas cardsAtlas = GameAssets.cardsAtlas.get(this.context.file);
        // The atlas and shader are fetched with get, not loaded, so both must already be loaded
        // when the screen is created; both are in the first asset group.
        return new SolitaireView(model, this.context.transition, new CardSpriteBuilder(this.context.batchPool, cardsAtlas, shader, this.context.gameData), GameAssets.moveCardSound, GameAssets.flipCardSound, GameAssets.errorSound, this.context.skin.get("russo-14", Label.LabelStyle.class), GameAssets.fontDistanceShader.get(this.context.file));
    }

    public PokerSolitaireGame(FPackGame2 context) {
        // The first group holds only the card shader and atlas. The second adds the font shader
        // and the three sounds that createScreen passes to the view.
        super(context, "poker.solitaire", new AssetGroup(GameAssets.cardShader, GameAssets.cardsAtlas), new AssetGroup(
                GameAssets.cardShader, 
                GameAssets.cardsAtlas,
                GameAssets.fontDistanceShader,
                GameAssets.moveCardSound, 
                GameAssets.flipCardSound,
                GameAssets.errorSound));
    }

    @Override
    public final Actor createExtraPanel(GameSetup setup) {
        // The keys read here are the same strings that the toggles in createPlayerList write, so
        // renaming one side breaks the summary for that option.
        return new InfoBuilder(this.context.skin, this.context.bundle, setup).addBoolean("shuffle", "poker.solitaire.shuffle").addBoolean("american.scoring", "poker.solitaire.american.scoring").build();
    }

    @Override
    public final PlayerSelectPanel createPlayerList(boolean multiselect, PlayerSelectPanel.SelectionListener listener) {
        PlayerSelectPanel ps = super.createPlayerList(multiselect, listener);
        Table pageTable = ps.getPageContent("game.settings");
        // Each toggle writes its option straight into this.game's preferences under the key given
        // in PreferenceValue.
        pageTable.add(new SettingToggle(this.context.transition, this.context.skin, this.context.bundle, "poker.solitaire.shuffle", new SettingToggle.PreferenceValue(this.game, "shuffle"))).row();
        pageTable.add(new SettingToggle(this.context.transition, this.context.skin, this.context.bundle, "poker.solitaire.american.scoring", new SettingToggle.PreferenceValue(this.game, "american.scoring"))).row();
        return ps;
    }

    @Override
    public final SoundSettingsPanel buildSettingsPanel(BorderHost game) {
        SoundSettingsPanel ui = super.buildSettingsPanel(game);
        SelectCardFace scf = new SelectCardFace(this.context, 0, 0, 3);
        // Registered with the panel so that the selector is disposed together with the panel.
        ui.addDisposable((Disposable) scf);
        ui.getPageContent("ui.settings").add(scf).left().row();
        return ui;
    }

    @Override
    public final Match createGame(GameSetup setup, int[] state) {
        PokerSolitaire game = new PokerSolitaire(setup);
        if (state != null) {
            game.loadState(state, false, true, true);
        }
        return game;
    }
}
