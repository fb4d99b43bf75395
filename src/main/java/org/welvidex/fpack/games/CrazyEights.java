/*
 * Builds the table screen, rule panels and model for Crazy Eights on top of GameWidgetFactory. The
 * constructor seeds default preferences into the game state stored under "crazy.eights".
 * createPlayerList then offers nine rule toggles, and createExtraPanel summarises a GameSetup
 * using the same nine preference keys and label keys. createScreen turns a model into a
 * CrazyEightsTable built from card sprites plus many skin resources. createGame restores saved
 * state when some is given.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.board.view.CrazyEightsTable;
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
import org.welvidex.fpack.widget.WidgetFactory;
import org.welvidex.util.AssetGroup;

public final class CrazyEights extends GameWidgetFactory {

    @Override
    public final BorderHost createScreen(final Match model) {
        // The fully qualified name is needed because the simple name CrazyEights refers to this
        // factory class, not to the game model.
        final org.welvidex.games.CrazyEights ces = (org.welvidex.games.CrazyEights) model;
        ShaderProgram cardShader = GameAssets.cardShader.get(context.file);
        final TextureAtlas atlas = GameAssets.cardsAtlas.get(context.file);
        CardSpriteBuilder builder = new CardSpriteBuilder(context.batchPool, atlas, cardShader, context.gameData);
        // The constructor arguments are positional, so their order must match CrazyEightsTable.
        // Each named skin lookup fails at runtime if that name is not registered in the skin.
        // newDrawable("shadow", 1, 1, 1, .5f) gives a copy of the shadow drawable tinted white at
        // half alpha.
        return new CrazyEightsTable(ces, builder,
            context.skin.getDrawable("dark-gray"), context.skin.getRegion("white"), context.skin.getDrawable("dot"),
            context.skin.get(Label.LabelStyle.class), context.skin.getDrawable("burn-thin-frame"),
            context.skin.newDrawable("shadow", 1, 1, 1, .5f), context.skin.getDrawable("crown"),
            context.skin.getDrawable("black-mini-frame"), context.skin.get("default-black", Label.LabelStyle.class),
            WidgetFactory.createTitledIconButton(context.file, context.bundle, "icon-play", "continue.game"),
            context.skin.get("russo-32", Label.LabelStyle.class), GameAssets.fontDistanceShader.get(context.file),
            context.transition,
            GameAssets.moveCardSound, GameAssets.flipCardSound, GameAssets.errorSound);
    }

    public CrazyEights(final FPackGame2 context) {
        // The second asset group adds the distance-field font shader and the three sounds, all of
        // which createScreen uses.
        super(context, "crazy.eights",
            new AssetGroup(GameAssets.cardShader, GameAssets.cardsAtlas),
            new AssetGroup(GameAssets.cardShader, GameAssets.cardsAtlas, GameAssets.fontDistanceShader, GameAssets.moveCardSound, GameAssets.flipCardSound, GameAssets.errorSound)
        );
        // This runs in the constructor, so the defaults are in place before any panel from this
        // factory reads the preferences.
        CrazyEightsTable.putDefaultPreferences(context.gameState.getGame("crazy.eights"));
    }

    @Override
    public final PlayerSelectPanel createPlayerList(final boolean network, final PlayerSelectPanel.SelectionListener selectionListener) {
        PlayerSelectPanel playerSelectPanel = super.createPlayerList(network, selectionListener);
        Table table = playerSelectPanel.getPageContent("game.settings");
        // Each toggle binds one key in the game's preferences with a default of false, so every
        // rule starts off until it is stored as on. The first string is the label's bundle key,
        // which also appears in createExtraPanel.
        SettingToggle jackReverse = new SettingToggle(context.transition, context.skin, context.bundle, "crazy.eights.jack.reverse", new SettingToggle.PreferenceValue(game, "jack.reverse", false));
        SettingToggle jackSkip = new SettingToggle(context.transition, context.skin, context.bundle, "crazy.eights.jack.skip", new SettingToggle.PreferenceValue(game, "jack.skip", false));
        SettingToggle sevenSkip = new SettingToggle(context.transition, context.skin, context.bundle, "crazy.eights.seven.skip", new SettingToggle.PreferenceValue(game, "seven.skip", false));
        SettingToggle kingReplay = new SettingToggle(context.transition, context.skin, context.bundle, "crazy.eights.king.replay", new SettingToggle.PreferenceValue(game, "king.replay", false));
        SettingToggle tenReplay = new SettingToggle(context.transition, context.skin, context.bundle, "crazy.eights.ten.replay", new SettingToggle.PreferenceValue(game, "ten.replay", false));
        SettingToggle drawOnce = new SettingToggle(context.transition, context.skin, context.bundle, "crazy.eights.draw.once", new SettingToggle.PreferenceValue(game, "draw.once", false));
        SettingToggle twoAttack = new SettingToggle(context.transition, context.skin, context.bundle, "crazy.eights.two.attack", new SettingToggle.PreferenceValue(game, "two.attack", false));
        SettingToggle aceAttack = new SettingToggle(context.transition, context.skin, context.bundle, "crazy.eights.ace.attack", new SettingToggle.PreferenceValue(game, "ace.attack", false));
        SettingToggle singleWaste = new SettingToggle(context.transition, context.skin, context.bundle, "crazy.eights.single.waste", new SettingToggle.PreferenceValue(game, "single.waste", false));

        // A nested table keeps the nine toggles left-aligned among themselves while the block as a
        // whole is centred across the settings page.
        Table select = new Table();
        select.add(jackReverse).left().row();
        select.add(jackSkip).left().row();
        select.add(sevenSkip).left().row();
        select.add(kingReplay).left().row();
        select.add(tenReplay).left().row();
        select.add(drawOnce).left().row();
        select.add(twoAttack).left().row();
        select.add(aceAttack).left().row();
        select.add(singleWaste).left().row();
        table.add(select).expandX().center().row();
        return playerSelectPanel;
    }

    @Override
    public final Actor createExtraPanel(final GameSetup setup) {
        // Each addBoolean pairs a setup key with the same label key its toggle uses in
        // createPlayerList. Example: "draw.once" is shown under the "crazy.eights.draw.once"
        // label.
        return new InfoBuilder(context.skin, context.bundle, setup)
            .addBoolean("jack.reverse", "crazy.eights.jack.reverse")
            .addBoolean("jack.skip", "crazy.eights.jack.skip")
            .addBoolean("seven.skip", "crazy.eights.seven.skip")
            .addBoolean("king.replay", "crazy.eights.king.replay")
            .addBoolean("ten.replay", "crazy.eights.ten.replay")
            .addBoolean("draw.once", "crazy.eights.draw.once")
            .addBoolean("two.attack", "crazy.eights.two.attack")
            .addBoolean("ace.attack", "crazy.eights.ace.attack")
            .addBoolean("single.waste", "crazy.eights.single.waste")
            .build();
    }

    @Override
    public final SoundSettingsPanel buildSettingsPanel(BorderHost gameActor) {
        final SoundSettingsPanel dialog = super.buildSettingsPanel(gameActor);
        SelectCardFace cardFace = new SelectCardFace(context, 0, 0, 3);
        dialog.addDisposable(cardFace);
        dialog.getPageContent("ui.settings").add(cardFace).left().row();
        // The label key says "show.order", but the stored preference key is "show.rotation", which
        // defaults to true.
        dialog.getPageContent("ui.settings").add(new SettingToggle(context.transition, context.skin, context.bundle, "crazy.eights.show.order", new SettingToggle.PreferenceValue(game, "show.rotation", true))).left().row();
        return dialog;
    }

    @Override
    public final Match createGame(final GameSetup setup, final int[] savedState) {
        org.welvidex.games.CrazyEights game = new org.welvidex.games.CrazyEights(setup);
        // A null savedState leaves the game freshly dealt from the setup.
        if (savedState != null)
            game.loadState(savedState, false, true, true);
        return game;
    }
}
