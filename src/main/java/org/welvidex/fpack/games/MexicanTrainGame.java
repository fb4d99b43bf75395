/*
 * Supplies the Mexican Train domino game's setup panels, settings and scene to the shared widget
 * framework. A "hide.hand" preference links three places. The constructor applies the stored
 * option, the player list adds a toggle for it once more than one selectable player is chosen, and
 * the settings panel always offers the same toggle. createGame builds the model from the setup,
 * restoring a saved state when one is given. createScreen builds one tile renderer that the scene
 * and the TrainActionHandler button factory share.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.board.view.MexicanTrainScene;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.fpack.DominoTileRenderer;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.PlayerSelect;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.SelectDominoButton;
import org.welvidex.fpack.widget.SettingToggle;
import org.welvidex.fpack.widget.SoundSettingsPanel;
import org.welvidex.fpack.widget.WidgetFactory;
import org.welvidex.util.AssetGroup;

public final class MexicanTrainGame extends GameWidgetFactory {

    public MexicanTrainGame(FPackGame2 game) {
        super(game,
            "mexican.train",
            new AssetGroup(),
            new AssetGroup(GameAssets.dominoAtlas, GameAssets.swooshSound, GameAssets.errorSound));

        // Passes the stored "mexican.train" game state to the scene's hide-hand handling when the
        // factory is constructed, before any scene exists.
        MexicanTrainScene.applyHideHandOption(game.gameState.getGame("mexican.train"));
    }

    @Override
    public final PlayerSelectPanel createPlayerList(boolean show_solo, PlayerSelectPanel.SelectionListener listener) {
        PlayerSelectPanel panel = super.createPlayerList(show_solo, listener);
        // The listener runs on every selection change and keeps the "game.settings" page in step
        // with the number of selectable players.
        panel.selector.addSelectionListener(new PlayerSelect.Listener() {
            // Kept between calls and passed back into getPlayers, which returns the array to use;
            // it is null on the first change.
            Array<PlayerProfile> players;

            @Override
            public void onSelectionChanged(PlayerSelect selector) {
                players = selector.getPlayers(players);
                // Counts only players whose isSelectable is true. For example, three listed
                // players with one unselectable give a count of 2, which leads to the toggle being
                // added.
                int count = 0;
                for (int i = 0, n = players.size; i < n; i++) {
                    PlayerProfile player = players.get(i);
                    if (player.isSelectable()) {
                        ++count;
                    }
                }
                // The hide option only matters with several players at the table
                if (count > 1 && !panel.hasPage("game.settings")) {
                    // The toggle is added only when hasPage reports no "game.settings" page. It
                    // writes the same "hide.hand" preference as the toggle in buildSettingsPanel.
                    panel.getPageContent("game.settings").add(new SettingToggle(context.transition,
                        context.skin,
                        context.bundle,
                        "hide.dominoes",
                        new SettingToggle.PreferenceValue(MexicanTrainGame.this.game, "hide.hand"))).row();
                } else if (count <= 1 && panel.hasPage("game.settings")) {
                    // When the count drops to one or zero, an existing page is hidden rather than
                    // removed.
                    panel.hide(panel.getPage("game.settings"));
                }

            }
        });
        return panel;
    }

    @Override
    public final SoundSettingsPanel buildSettingsPanel(BorderHost host) {

        SoundSettingsPanel settings = super.buildSettingsPanel(host);
        {
            // The domino selector is registered with the panel through addDisposable before it is
            // placed on the "ui.settings" page.
            SelectDominoButton dominoSelect = new SelectDominoButton(context);
            settings.addDisposable((Disposable) dominoSelect);
            settings.getPageContent("ui.settings").add(dominoSelect).left().row();
            // Binds to the same "hide.hand" preference as the setup-page toggle, so either toggle
            // changes one stored value.
            settings.getPageContent("ui.settings").add(new SettingToggle(context.transition,
                context.skin,
                context.bundle,
                "hide.dominoes",
                new SettingToggle.PreferenceValue(MexicanTrainGame.this.game, "hide.hand"))).row();
        }
        return settings;
    }

    @Override
    public final Match createGame(GameSetup setup, int[] state) {
        // The model class is fully qualified because this factory class has the same simple name,
        // MexicanTrainGame.
        org.welvidex.games.MexicanTrainGame game = new org.welvidex.games.MexicanTrainGame(setup);

        if (state != null) {
            game.loadState(state, false, true, true);
        }
        return game;
    }

    @Override
    public final BorderHost createScreen(Match m) {
        org.welvidex.games.MexicanTrainGame g = (org.welvidex.games.MexicanTrainGame) m;
        DominoTileRenderer tileRender =
            new DominoTileRenderer(context.batchPool,
                context.gameData,
                GameAssets.dominoAtlas.get(context.file),
                GameAssets.uiAtlas.get(context.file));
        // The same renderer goes to both the button factory and the scene, so the draw button's
        // stacked icon and the board tiles come from one renderer.
        MexicanTrainScene.ButtonFactory buttonFactory = new TrainActionHandler(this, tileRender);

        Table tableContinue = WidgetFactory.createTitledIconButton(context.file, context.bundle, "icon-play", "continue.game");
        // Packing gives the continue table its preferred size before the scene receives it.
        tableContinue.pack();

        // The shadow drawable is a new copy of the skin's "shadow" tinted white at half alpha; the
        // other drawables and styles are taken from the skin and the domino atlas as they are.
        return new MexicanTrainScene(g,
            tileRender,
            new com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable(GameAssets.dominoAtlas.get(context.file).createSprite("train-diffuse")),
            new com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable(GameAssets.dominoAtlas.get(context.file).createSprite("train-specular")),
            GameAssets.dominoAtlas.get(context.file).findRegion("rails"),
            context.skin.getDrawable("icon-cancel"),
            context.skin.getDrawable("lock"),
            context.skin.getDrawable("dark-gray"),
            context.skin.getDrawable("white"),
            context.skin.get(Label.LabelStyle.class),
            context.skin.getDrawable("burn-thin-frame"),
            context.skin.getDrawable("burn-thin-frame.bw"),
            context.skin.newDrawable("shadow", 1, 1, 1, 0.50f),
            context.skin.getDrawable("crown"),
            context.skin.getDrawable("black-mini-frame"),
            context.skin.get("default-black", Label.LabelStyle.class),
            buttonFactory,
            tableContinue,
            context.transition,
            GameAssets.swooshSound,
            GameAssets.errorSound);
    }
}
