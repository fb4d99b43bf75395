/*
 * Builds the screens, panels and model for the Crapette card game on top of GameWidgetFactory. The
 * constructor registers the game under the key "crapette" and registers TableauView options on the
 * game state stored under that key. createGame makes the model from a setup, and createScreen
 * draws it as a TableauView. createGameActor wraps the model in a host that carries a player
 * panel. The player list and the settings dialog both call addSettings, so the same two toggles
 * appear in each place, backed by the variant's preferences.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import org.welvidex.games.CrapetteGame;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.board.view.TableauView;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.fpack.CardSpriteBuilder;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.PagedDialog;
import org.welvidex.fpack.widget.PanelBinding;
import org.welvidex.fpack.widget.PlayerPanel;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.SelectCardFace;
import org.welvidex.fpack.widget.SettingToggle;
import org.welvidex.fpack.widget.SoundSettingsPanel;
import org.welvidex.util.AssetGroup;

public final class Crapette extends GameWidgetFactory {

    @Override
    public final BorderHost createGameActor(final Match model) {
        // The cast means a Match of any other type fails here with a ClassCastException.
        BorderHost<CrapetteGame.CrapetteVariant, CrapetteGame> gameActor = super.createGameActor((CrapetteGame) model);
        final PlayerPanel playerPanel = new PlayerPanel(context, gameActor);
        // The listener reads the model and its rules at the moment of each change, not at
        // creation. When slot which changes, the panel row with that same index gets the label the
        // rules give for it.
        gameActor.addListener2(new PanelBinding(gameActor, new SlotGroup.SlotListener() {
            @Override
            public final void onSlotChanged(final int which) {
                playerPanel.setRowText(which, gameActor.getModel().getRules().getSlotLabel(which));
            }
        }));
        return gameActor;
    }

    @Override
    public final BorderHost createScreen(final Match model) {
        final CrapetteGame game = (CrapetteGame) model;
        ShaderProgram cardShader = GameAssets.cardShader.get(context.file);
        final TextureAtlas atlas = GameAssets.cardsAtlas.get(context.file);
        // The atlas and the shader come from context.file, and both are listed in the
        // constructor's asset groups.
        CardSpriteBuilder builder = new CardSpriteBuilder(context.batchPool, atlas, cardShader, context.gameData);
        return new TableauView(game, context.transition, builder,
            GameAssets.moveCardSound, GameAssets.flipCardSound, GameAssets.errorSound);
    }

    public Crapette(final FPackGame2 context) {
        // The second asset group adds the three sounds that createScreen passes to TableauView.
        super(context, "crapette",
            new AssetGroup(GameAssets.cardShader, GameAssets.cardsAtlas),
            new AssetGroup(GameAssets.cardShader, GameAssets.cardsAtlas, GameAssets.moveCardSound, GameAssets.flipCardSound, GameAssets.errorSound));
        TableauView.registerOptions(context.gameState.getGame("crapette"));
    }

    @Override
    public final PlayerSelectPanel createPlayerList(final boolean network, final PlayerSelectPanel.SelectionListener selectionListener) {
        PlayerSelectPanel playerSelectPanel = super.createPlayerList(network, selectionListener);
        playerSelectPanel.seatView.model.setOppositeMode();
        // The cast requires the base class's game field to hold a CrapetteVariant.
        addSettings(playerSelectPanel, ((CrapetteGame.CrapetteVariant) game).getPrefs());
        return playerSelectPanel;
    }

    @Override
    public final SoundSettingsPanel buildSettingsPanel(final BorderHost gameActor) {
        final SoundSettingsPanel dialog = super.buildSettingsPanel(gameActor);
        SelectCardFace cardFace = new SelectCardFace(context, 0, 2, 3, 4);
        dialog.addDisposable(cardFace);
        dialog.getPageContent("ui.settings").add(cardFace).left().row();
        addSettings(dialog, ((CrapetteGame.CrapetteVariant) game).getPrefs());
        return dialog;
    }

    /**
     * Both toggles default to true and write the keys "auto.foundation" and "optimize.zoom".
     * Because this is shared by the player list and the settings dialog, either place edits the
     * same stored values.
     */
    private void addSettings(PagedDialog settings, Preferences preferences) {
        settings.getPageContent("game.settings").add(new SettingToggle(context.transition, context.skin, context.bundle, "card.auto.foundation", new SettingToggle.PreferenceValue(preferences, "auto.foundation", true))).row();
        settings.getPageContent("game.settings").add(new SettingToggle(context.transition, context.skin, context.bundle, "crapette.optimize.zoom", new SettingToggle.PreferenceValue(preferences, "optimize.zoom", true))).row();
    }

    @Override
    public final Match createGame(final GameSetup setup, final int[] savedState) {
        CrapetteGame game = new CrapetteGame(setup);
        // A null savedState starts a fresh game; otherwise the saved int array is restored into
        // the new model.
        if (savedState != null)
            game.loadState(savedState, false, true, true);
        return game;
    }
}
