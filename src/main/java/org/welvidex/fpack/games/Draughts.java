/*
 * Builds the board screen, panels and model for draughts and checkers on top of GameWidgetFactory.
 * createPlayerList adds two exclusive option buttons that write indices 0 and 1 to the "variant"
 * preference. createScreen picks the board mesh from the model's variant. createGameActor binds a
 * player panel to the host, and createGame restores saved state when some is given.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import org.welvidex.games.DraughtsGame;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.board.view.BoardWidget2;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.backgammon.widgets.MeshData;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.OptionButton;
import org.welvidex.fpack.widget.PanelBinding;
import org.welvidex.fpack.widget.PlayerPanel;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.AssetGroup;

public final class Draughts extends GameWidgetFactory {

    @Override
    public final BorderHost createGameActor(final Match model) {
        BorderHost<DraughtsGame.DraughtsConfig, DraughtsGame> gameActor = super.createGameActor((DraughtsGame) model);
        PlayerPanel playerPanel = new PlayerPanel(context, gameActor);
        // Here the panel itself is passed to PanelBinding, with no separate slot listener.
        gameActor.addListener2(new PanelBinding(gameActor, playerPanel));
        return gameActor;
    }

    @Override
    public final BorderHost createScreen(final Match model) {
        final DraughtsGame game = (DraughtsGame) model;
        // Variant 0 selects draughtsSprites, and every other value selects checkersSprites. Both
        // meshes are listed in the constructor's second asset group.
        AssetDescriptor<MeshData> bmd = game.getVariant() == 0 ? GameAssets.draughtsSprites : GameAssets.checkersSprites;
        // The four piece regions are looked up by name in the draughts atlas. In libgdx,
        // findRegion returns null for a name the atlas lacks.
        return new BoardWidget2(game, context.transition,
            bmd.get(context.file),
            context.skin.getDrawable("white"),
            GameAssets.draughtsAtlas.get(context.file).findRegion("draught-black"),
            GameAssets.draughtsAtlas.get(context.file).findRegion("draught-white"),
            GameAssets.draughtsAtlas.get(context.file).findRegion("draught-black-queen"),
            GameAssets.draughtsAtlas.get(context.file).findRegion("draught-white-queen"),
            context.skin.get("russo-14-2x", Label.LabelStyle.class),
            GameAssets.fontDistanceShader.get(context.file),
            context.skin.getDrawable("black-mini-frame"), context.skin.get("default-black", Label.LabelStyle.class),
            GameAssets.swooshSound, GameAssets.errorSound);
    }

    public Draughts(final FPackGame2 context) {
        // The first group holds only the draughts mesh and atlas. The second adds the checkers
        // mesh, the font shader and the sounds that createScreen also needs.
        super(context, "draughts",
            new AssetGroup(GameAssets.draughtsSprites, GameAssets.draughtsAtlas),
            new AssetGroup(GameAssets.draughtsSprites, GameAssets.checkersSprites, GameAssets.draughtsAtlas, GameAssets.fontDistanceShader, GameAssets.swooshSound, GameAssets.errorSound));
    }

    @Override
    public final PlayerSelectPanel createPlayerList(final boolean network, final PlayerSelectPanel.SelectionListener selectionListener) {
        PlayerSelectPanel playerSelectPanel = super.createPlayerList(network, selectionListener);
        playerSelectPanel.seatView.model.setOppositeMode();
        //Add settings
        Table table = playerSelectPanel.getPageContent("game.settings");
        ButtonGroup btgrp = new ButtonGroup<>();
        // The minimum is lowered to zero while the buttons join the group so that libgdx does not
        // force the first one on. It is raised to one afterwards so that one variant always stays
        // checked.
        btgrp.setMinCheckCount(0);

        OptionButton.PreferenceValue prefs = new OptionButton.PreferenceValue(game, "variant");
        // Index 0 carries the "draughts.international" label and index 1 the "draughts.checkers"
        // label, and both write the shared "variant" key.
        table.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "draughts.international", btgrp, 0, false, prefs)).row();
        table.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "draughts.checkers", btgrp, 1, false, prefs)).row();
        btgrp.setMinCheckCount(1);
        return playerSelectPanel;
    }

    @Override
    public final Match createGame(final GameSetup setup, final int[] savedState) {
        DraughtsGame game = new DraughtsGame(setup);
        // A null savedState starts a new game from the setup alone.
        if (savedState != null)
            game.loadState(savedState, false, true, true);
        return game;
    }

}
