/*
 * Builds the Connect Four screens. The player list colours its two seats red and yellow, and
 * createGameActor adds a PlayerPanel to the standard game actor. createScreen draws the board as a
 * RingBoardView with red and yellow flat pawns, and createGame makes a ConnectFourGame, loaded
 * from saved ints when given.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.graphics.Color;

import org.welvidex.games.ConnectFourGame;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.board.view.RingBoardView;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.PlayerPanel;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.util.AssetGroup;

public final class ConnectFourFactory extends GameWidgetFactory {


    public ConnectFourFactory(FPackGame2 game) {
        super(
            game, "connect.four",
            new AssetGroup(),
            new AssetGroup(
                GameAssets.connectFourSprites, GameAssets.connect4Atlas, GameAssets.swooshSound, GameAssets.errorSound));
    }


    @Override
    public PlayerSelectPanel createPlayerList(boolean referee, PlayerSelectPanel.SelectionListener selectionListener) {
        @SuppressWarnings({"unchecked"})
        PlayerSelectPanel<ConnectFourGame.ConnectFourVariant> panel = super.createPlayerList(referee, selectionListener);
        // One colour per seat, in seat order: red for the first seat, yellow for the second.
        panel.seatView.setColors(new Color[]{Color.RED, Color.YELLOW});

        return panel;
    }


    @Override
    public BorderHost createGameActor(Match rgt) {
        ConnectFourGame game = (ConnectFourGame) rgt;
        BorderHost<ConnectFourGame.ConnectFourVariant, ConnectFourGame> gameActor = super.createGameActor(game);
        // The panel is built for its effect on gameActor, which its constructor receives; no
        // reference to it is kept here.
        new PlayerPanel(context, gameActor);
        return gameActor;
    }

    @Override
    public BorderHost createScreen(Match m) {
        ConnectFourGame game = (ConnectFourGame) m;
        // The plain white skin drawable is passed along with the red and yellow flat pawn regions
        // from the Connect Four atlas.
        RingBoardView bh = new RingBoardView(
            game,
            context.transition,
            GameAssets.connectFourSprites.get(context.file),
            GameAssets.skin.get(context.file).getDrawable("white"),
            GameAssets.connect4Atlas.get(context.file).findRegion("pawn-flat-red"),
            GameAssets.connect4Atlas.get(context.file).findRegion("pawn-flat-yellow"),
            GameAssets.swooshSound, GameAssets.errorSound);
        return bh;
    }


    @Override
    public Match createGame(GameSetup config, int[] gameState) {
        ConnectFourGame game = new ConnectFourGame(config);
        // A null gameState yields a fresh game; otherwise the saved ints are loaded.
        if (gameState != null) game.loadState(gameState, false, true, true);
        return game;
    }


}
