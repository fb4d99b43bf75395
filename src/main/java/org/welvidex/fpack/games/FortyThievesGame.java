/*
 * Configures Forty Thieves for the shared game framework by overriding GameWidgetFactory hooks for
 * setup, dialogs, the info panel, the match and its board stage. The deal index on the shared
 * definition is rerolled whenever the player list opens, and also on the next setup after a result
 * of 1. The player list offers two variants, 0 and 8, through the "variant" preference, and the
 * extra panel shows the chosen one again. Each match carries a FortyThievesWinListener that
 * reports the deal and variant outcome when the match finishes.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Disposable;

import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.board.view.ClassicBoardStage;
import org.welvidex.fpack.CardSpriteBuilder;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.GameFooter;
import org.welvidex.fpack.widget.InfoBuilder;
import org.welvidex.fpack.widget.OptionButton;
import org.welvidex.fpack.widget.PagedDialog;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.SelectCardFace;
import org.welvidex.fpack.widget.SettingToggle;
import org.welvidex.fpack.widget.SoundSettingsPanel;
import org.welvidex.fpack.widget.WidgetFactory;
import org.welvidex.games.FortyThieves;
import org.welvidex.games.FortyThieves.FortyThievesDef;
import org.welvidex.util.AssetGroup;

public final class FortyThievesGame extends GameWidgetFactory {

    public FortyThievesGame(FPackGame2 game) {
        // Both asset groups hold the card shader and atlas; the second also lists the move, flip
        // and error sounds that createScreen passes to the board stage.
        super(game, "forty.thieves", new AssetGroup(GameAssets.cardShader, GameAssets.cardsAtlas), new AssetGroup(GameAssets.cardShader, GameAssets.cardsAtlas, GameAssets.moveCardSound, GameAssets.flipCardSound, GameAssets.errorSound));
        ClassicBoardStage.applyDefaults(game.gameState.getGame("forty.thieves"));
    }

    @Override
    public final GameSetup createSetup(final Match prevGame) {
        GameSetup<FortyThievesDef> setup = super.createSetup(prevGame);
        // The deal is replaced only after a previous match with result 1; for any other result the
        // deal from the base setup is kept.
        if(prevGame.getResult() == 1) {
            Preset.Option option = ((FortyThievesDef) game).findOption("deal");
            // MathUtils.random(n) returns 0 to n inclusive, so size minus one gives a valid index:
            // with five deal options the stored deal is 0 to 4. At least one deal option must
            // exist.
            setup.getOptions().putInteger("deal", MathUtils.random(option.size() - 1));
        }
        return setup;
    }

    @Override
    public final com.badlogic.gdx.scenes.scene2d.Actor createExtraPanel(GameSetup setup) {
        com.badlogic.gdx.scenes.scene2d.Actor infoPanel = new InfoBuilder(context.skin, context.bundle, setup)
            .addValue("variant", 0, "forty.thieves.variant.strict")
            .addValue("variant", 8, "forty.thieves.variant.josephine")
            .build();
        return infoPanel;
    }

    @Override
    public final String getOptionLabel(GameSetup setup, int mask) {
        // Only single-player setups get custom labels. When the open-seat mask shares a bit with
        // the given mask, as in 0b10 & 0b10, the label is the play-deal text; otherwise it is the
        // retry-deal text. Other player counts use the base label.
        if(setup.getPlayerCount() == 1) {
            if((setup.getOpenSeatMask() & mask) != 0)
                return context.bundle.get("options.play.deal");
            else
                return context.bundle.get("options.retry.deal");
        }
        return super.getOptionLabel(setup, mask);
    }

    @Override
    public final BorderHost createGameActor(final Match game) {
        BorderHost<FortyThievesDef, FortyThieves> actor = super.createGameActor((FortyThieves) game);
        new GameFooter(context, actor, true);
        return actor;
    }

    /**
     * Build select player panel
     */
    @Override
    public final PlayerSelectPanel createPlayerList(boolean isGame, PlayerSelectPanel.SelectionListener l) {
        Preset.Option option = ((FortyThievesDef) game).findOption("deal");
        // The deal index is set on the definition before the base panel is built, so every opening
        // of the player list starts from a new random deal.
        option.setIndexed(game, MathUtils.random(option.size()-1));
        PlayerSelectPanel<FortyThievesDef> infoPanel = super.createPlayerList(isGame, l);
        infoPanel.getLabel("variant").setText(context.bundle.get("forty.thieves.variant"));

        Table pageContent = infoPanel.getPageContent("variant");
        // The minimum is 0 while the buttons are created, so the libGDX ButtonGroup does not
        // force-check the first button and the "variant" preference decides which one is checked.
        // Raising it to 1 afterwards keeps one variant selected at all times.
        ButtonGroup variantGroup = new ButtonGroup<>();
        variantGroup.setMinCheckCount(0);

        OptionButton.PreferenceValue preference = new OptionButton.PreferenceValue(game, "variant");
        pageContent.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName,
            context.listener, "forty.thieves.variant.strict", variantGroup, 0, false, preference)).row();
        pageContent.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName,
            context.listener, "forty.thieves.variant.josephine", variantGroup, 8, false, preference)).row();
        variantGroup.setMinCheckCount(1);

        // buildSettingsPanel adds the same four settings rows, so both dialogs show identical
        // toggles.
        addSettingsRows(infoPanel, ((FortyThievesDef) game).getPrefs());
        return infoPanel;
    }

    /**
     * Build the settings panel
     *
     * @param actor
     * @return the preference panel
     */
    @Override
    public final SoundSettingsPanel buildSettingsPanel(BorderHost actor) {
        SoundSettingsPanel settingsPanel = super.buildSettingsPanel(actor);
        SelectCardFace selectCardFace = new SelectCardFace(context, 0,1,3);
        // The cast matches addDisposable's Disposable parameter, so the panel keeps the card face
        // selector with its other disposables.
        settingsPanel.addDisposable((Disposable) selectCardFace);
        settingsPanel.getPageContent("ui.settings").add(selectCardFace).left().row();
        addSettingsRows(settingsPanel, ((FortyThievesDef) game).getPrefs());
        return settingsPanel;
    }

    /**
     * Appends four rows to the dialog's "ui.settings" page in this order. Three toggles persist to
     * prefs with a default of true. The left-handed toggle instead reads and writes
     * context.gameData.leftHanded, so it is not stored in these prefs.
     */
    private void addSettingsRows(PagedDialog dialog, com.badlogic.gdx.Preferences prefs) {
        dialog.getPageContent("ui.settings").add(new SettingToggle(context.transition, context.skin, context.bundle,
            "card.auto.foundation", new SettingToggle.PreferenceValue(prefs, "auto.foundation", true))
        ).left().row();
        dialog.getPageContent("ui.settings").add(new SettingToggle(context.transition, context.skin, context.bundle,
            "left.handed", new SettingToggle.BooleanSetting() {
            @Override
            public final boolean getValue() { return context.gameData.leftHanded; }

            @Override
            public final void setValue(boolean enabled) { context.gameData.leftHanded = enabled; }
        })
        ).left().row();
        dialog.getPageContent("ui.settings").add(new SettingToggle(context.transition, context.skin, context.bundle,
            "auto.landscape", new SettingToggle.PreferenceValue(prefs, "auto.landscape", true))
        ).left().row();
        dialog.getPageContent("ui.settings").add(new SettingToggle(context.transition, context.skin, context.bundle,
            "crapette.optimize.zoom", new SettingToggle.PreferenceValue(prefs, "optimize.zoom", true))
        ).row();
    }

    @Override
    public final Match createGame(GameSetup setup, int[] saveGameState) {
        FortyThieves theGame = new FortyThieves(setup);
        if (saveGameState != null) theGame.loadState(saveGameState, false, true, true);
        // The listener is attached after any save is loaded, so every match from this factory, new
        // or restored, logs its outcome when it finishes.
        theGame.addListener(new FortyThievesWinListener(this, theGame));
        return theGame;
    }

    @Override
    public final BorderHost createScreen(final Match match) {
        final FortyThieves theGame = (FortyThieves)match;
        // Shader and atlas come from the assets loaded through context.file; together with the
        // batch pool they build the sprite builder the stage draws cards with.
        final com.badlogic.gdx.graphics.glutils.ShaderProgram cardShader = GameAssets.cardShader.get(context.file);
        com.badlogic.gdx.graphics.g2d.TextureAtlas cardsAtlas = GameAssets.cardsAtlas.get(context.file);
        CardSpriteBuilder cliImporter = new CardSpriteBuilder(context.batchPool, cardsAtlas, cardShader, context.gameData);

        return new ClassicBoardStage(theGame, context.transition, cliImporter,
            WidgetFactory.createToggleIcon(context.file, "button-fast-forward", "button-play"),
            GameAssets.moveCardSound, GameAssets.flipCardSound, GameAssets.errorSound);
    }
}
