/*
 * Supplies the UI for Bagh Bandi. createGameActor attaches a PlayerPanel to the host. createScreen
 * builds a BoardTableView from the game's sprites, two pawn regions, two animal regions, styles
 * and sounds. createPlayerList offers two rule variants stored under "variant" (0 for bandi, 1 for
 * chal), and createExtraPanel shows the chosen one. createGame builds the model and restores a
 * saved board when one is given.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.board.view.BoardTableView;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.InfoBuilder;
import org.welvidex.fpack.widget.OptionButton;
import org.welvidex.fpack.widget.PlayerPanel;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.util.AssetGroup;

public final class BaghBandiGame extends GameWidgetFactory {

    @Override
    public final BorderHost createGameActor(Match match) {
        BorderHost<org.welvidex.games.BaghBandiGame.BaghBandiProfile, org.welvidex.games.BaghBandiGame> host = super.createGameActor((org.welvidex.games.BaghBandiGame) match);
        // No reference to the new panel is kept here, and unlike the backgammon factory no
        // listener is bound to it.
        new PlayerPanel(context, host);
        return host;
    }

    @Override
    public final BorderHost createScreen(Match match) {
        org.welvidex.games.BaghBandiGame game = (org.welvidex.games.BaghBandiGame) match;

        // Pawn regions 1 and 31 come from the reversi atlas, which is in this factory's second
        // asset group. Animal regions 20 and 30 come from the skin's atlas.
        return new BoardTableView(game, context.transition, GameAssets.baghBandiSprites.get(context.file),
            GameAssets.reversiAtlas.get(context.file).findRegion("pawn", 1), GameAssets.reversiAtlas.get(context.file).findRegion("pawn", 31),
            context.skin.getAtlas().findRegion("animals", 20), context.skin.getAtlas().findRegion("animals", 30), context.skin.get("russo-14-2x", Label.LabelStyle.class),
            GameAssets.fontDistanceShader.get(context.file), context.skin.getDrawable("black-mini-frame"), context.skin.get("default-black", LabelStyle.class),
            GameAssets.bassSound, GameAssets.errorSound);
    }

    public BaghBandiGame(FPackGame2 context) {
        // The first asset group is empty; the second holds the sprites, sounds, reversi atlas and
        // font shader that createScreen resolves.
        super(context, "bagh.bandi",
            new AssetGroup(),
            new AssetGroup(GameAssets.baghBandiSprites, GameAssets.bassSound, GameAssets.errorSound, GameAssets.reversiAtlas, GameAssets.fontDistanceShader));
    }

    @Override
    public final Actor createExtraPanel(GameSetup game) {
        // The summary labels map "variant" 0 and 1 to the same keys used by the option buttons
        // below.
        return new InfoBuilder(context.skin, context.bundle, game)
            .addValue("variant", 0, "bagh.variant.bandi")
            .addValue("variant", 1, "bagh.variant.chal")
            .build();
    }

    @Override
    public final PlayerSelectPanel createPlayerList(boolean rnd, PlayerSelectPanel.SelectionListener selectionListener) {
        PlayerSelectPanel<org.welvidex.games.BaghBandiGame.BaghBandiProfile> dialog = super.createPlayerList(rnd, selectionListener);
        dialog.seatView.model.setOppositeMode();
        Table tbl = dialog.getPageContent("game.settings");
        // The "game.settings" page keeps its id, but its label shows the "rules.variant" text.
        dialog.getLabel("game.settings").setText(context.bundle.get("rules.variant"));

        ButtonGroup<OptionButton> group = new ButtonGroup<>();
        // With a minimum check count above zero, a libGDX ButtonGroup checks the first button
        // added. Holding the count at 0 while building avoids that, and setting it to 1 afterwards
        // keeps one variant always selected.
        group.setMinCheckCount(0);
        // Both variant buttons share this value on "variant", each with its own number, 0 or 1.
        OptionButton.PreferenceValue value = new OptionButton.PreferenceValue(game, "variant");
        tbl.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "bagh.variant.bandi", group, 0,
            false, value)).row();
        tbl.add(new OptionButton(context.transition, context.skin, context.bundle, context.fontName, context.listener, "bagh.variant.chal", group, 1, false,
            value)).row();
        group.setMinCheckCount(1);

        return dialog;
    }

    @Override
    public final Match createGame(GameSetup setup, int[] boardState) {
        // A null boardState starts a new game; otherwise the saved state is loaded before the
        // model is returned.
        org.welvidex.games.BaghBandiGame game = new org.welvidex.games.BaghBandiGame(setup);
        if (boardState != null) {
            game.loadState(boardState, false, true, true);
        }
        return game;
    }

}
