/*
 * Connects the pyramid solitaire model to a PyramidBoardView that draws cards through a
 * CardSpriteBuilder, built from the shared batch pool, card atlas, card shader and game data. Game
 * actors get a GameFooter. The solvable and single.draw options appear both as read-only lines in
 * createExtraPanel and as toggles on the player-select settings page. The settings panel adds a
 * card-face selector and a left-handed toggle that reads and writes the shared context.gameData
 * directly rather than a preference. createGame restores a saved state only when one is given.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Disposable;

import org.welvidex.games.PyramidSolitaire;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.board.view.PyramidBoardView;
import org.welvidex.backgammon.widgets.BorderHost;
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
import org.welvidex.util.AssetGroup;

public final class PyramidGame
extends GameWidgetFactory {

    @Override
    public final BorderHost createGameActor(Match game) {
        // The cast fails unless the match is a PyramidSolitaire. The footer is not kept; it is
        // passed true here, where the peg solitaire factory passes false.
        BorderHost model = super.createGameActor((PyramidSolitaire) game);
        new GameFooter(this.context, model, true);
        return model;
    }

    @Override
    public final BorderHost createScreen(Match game) {
        PyramidSolitaire model = (PyramidSolitaire) game;
        ShaderProgram shader = GameAssets.cardShader.get(this.context.file);
        TextureAtlas cardsAtlas = GameAssets.cardsAtlas.get(this.context.file);
        // Unlike the poker view, this one takes the skin's default LabelStyle rather than a named
        // style.
        return new PyramidBoardView(model, this.context.transition, new CardSpriteBuilder(this.context.batchPool, cardsAtlas, shader, this.context.gameData), this.context.skin.get(Label.LabelStyle.class), GameAssets.moveCardSound, GameAssets.flipCardSound, GameAssets.errorSound);
    }

    public PyramidGame(FPackGame2 context) {
        // The shader and atlas are in both groups; only the second adds the three sounds that the
        // view uses.
        super(context, "pyramid", new AssetGroup(GameAssets.cardShader, GameAssets.cardsAtlas), new AssetGroup(GameAssets.cardShader, GameAssets.cardsAtlas, GameAssets.moveCardSound, GameAssets.flipCardSound, GameAssets.errorSound));
    }

    @Override
    public final Actor createExtraPanel(GameSetup setup) {
        // The summary reads solvable and single.draw, the same keys that the two toggles in
        // createPlayerList write.
        return new InfoBuilder(this.context.skin, this.context.bundle, setup).addBoolean("solvable", "solvable.deal.only").addBoolean("single.draw", "pyramid.single.draw").build();
    }

    @Override
    public final PlayerSelectPanel createPlayerList(boolean multiselect, PlayerSelectPanel.SelectionListener listener) {
        PlayerSelectPanel ps = super.createPlayerList(multiselect, listener);
        Table pageTable = ps.getPageContent("game.settings");
        pageTable.add(new SettingToggle(this.context.transition, this.context.skin, this.context.bundle, "solvable.deal.only", new SettingToggle.PreferenceValue(this.game, "solvable"))).row();
        pageTable.add(new SettingToggle(this.context.transition, this.context.skin, this.context.bundle, "pyramid.single.draw", new SettingToggle.PreferenceValue(this.game, "single.draw"))).row();
        return ps;
    }

    @Override
    public final SoundSettingsPanel buildSettingsPanel(BorderHost game) {
        SoundSettingsPanel ui = super.buildSettingsPanel(game);
        SelectCardFace scf = new SelectCardFace(this.context, 0, 1, 3);
        // Registered with the panel so that the selector is disposed along with it.
        ui.addDisposable((Disposable) scf);
        ui.getPageContent("ui.settings").add(scf).left().row();
        // This setting bypasses the game's preferences: it reads and writes leftHanded on the
        // shared gameData, so the change is visible to anything else that holds the same gameData.
        ui.getPageContent("ui.settings").add(new SettingToggle(this.context.transition, this.context.skin, this.context.bundle, "left.handed", new SettingToggle.BooleanSetting(){

            @Override
            public final boolean getValue() {
                return PyramidGame.this.context.gameData.leftHanded;
            }

            @Override
            public final void setValue(boolean value) {
                PyramidGame.this.context.gameData.leftHanded = value;
            }
        })).left().row();
        return ui;
    }

    @Override
    public final Match createGame(GameSetup setup, int[] state) {
        // Without saved state, the model starts from the setup alone.
        PyramidSolitaire game = new PyramidSolitaire(setup);
        if (state != null) {
            game.loadState(state, false, true, true);
        }
        return game;
    }
}
