/*
 * Builds and configures the snakes and ladders game, whose boards are mesh sprites in
 * GameAssets.snakesLaddersSprites. These are kept out of the asset groups and loaded only when
 * needed. Each load is paired with an unload in a dispose override: createScreen loads only the
 * chosen board, createPlayerList loads every board to build thumbnail buttons, and BoardView loads
 * one board for the extra panel. The board picked in the player list is stored under the "board"
 * option and later read back from the setup and the model.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Scaling;

import org.welvidex.games.SnakesAndLadders;
import org.welvidex.games.SnakesAndLadders.SnakesAndLaddersDef;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.board.view.SnakeLaddersUI;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.backgammon.widgets.MeshActor;
import org.welvidex.backgammon.widgets.MeshData;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.LockableButton;
import org.welvidex.fpack.widget.OptionButton;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.SelectDiceButton;
import org.welvidex.fpack.widget.SelectionFrame;
import org.welvidex.fpack.widget.SoundSettingsPanel;
import org.welvidex.fpack.widget.StatsView;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.AssetGroup;

public final class SnakesAndLaddersGame extends GameWidgetFactory {

    public SnakesAndLaddersGame(FPackGame2 game) {
        // The board meshes are left out of these groups because they are loaded one by one on
        // demand below.
        super(game, "snakes.n.ladders", new AssetGroup(),
                new AssetGroup(GameAssets.draughtsAtlas,//
                        GameAssets.diceTexture, GameAssets.dice6Model,//
                        GameAssets.fontDistanceShader,//
                        GameAssets.swooshSound, GameAssets.diceRollSound,//
                        GameAssets.bonusSound, GameAssets.malusSound, GameAssets.errorSound));
    }

    @Override
    public final BorderHost createScreen(Match game) {
        SnakesAndLadders table = (SnakesAndLadders) game;
        // The index is final so that the anonymous dispose override can unload the same board it
        // loaded.
        final int selectedBoard = table.getBoardIndex();
        // loadBlocking finishes loading before the get call in the constructor below needs the
        // mesh.
        GameAssets.snakesLaddersSprites[selectedBoard].loadBlocking(context.file);

        final SnakeLaddersUI ui = new SnakeLaddersUI(table, context.transition,
                GameAssets.snakesLaddersSprites[selectedBoard].get(context.file),
                GameAssets.draughtsAtlas.get(context.file).findRegion("draught-white"),
                context.skin.get("russo-14-2x", Label.LabelStyle.class),
                GameAssets.fontDistanceShader.get(context.file),
                context.skin.getDrawable("black-mini-frame"),
                context.skin.get("default-black", Label.LabelStyle.class),
                GameAssets.swooshSound, GameAssets.bonusSound, GameAssets.malusSound, GameAssets.errorSound, GameAssets.diceRollSound,
                context.bundle.get("roll.dice.fling"),
                context.skin.getDrawable("hand"), context.skin.get("default", Label.LabelStyle.class),
                context.music.skins[context.gameData.diceFace[1]]) {
            @Override
            public final void dispose() {
                // The UI is disposed first and the board mesh is released afterwards, so the mesh
                // is not unloaded while the UI still holds it.
                super.dispose();
                GameAssets.snakesLaddersSprites[selectedBoard].unload(context.file);
            }
        };
        // The dice dialog reports to the shared dice listener in gameData.
        ui.dialog.addDiceListener(context.gameData.diceListener);
        return ui;
    }

    @Override
    public final com.badlogic.gdx.scenes.scene2d.Actor createExtraPanel(GameSetup gameSetup) {
        // The board stored in the setup options picks which thumbnail BoardView loads and shows.
        final int board = gameSetup.getOptions().getInteger("board");
        return new BoardView(context.file, board);
    }

    @Override
    public final PlayerSelectPanel<SnakesAndLaddersDef> createPlayerList(boolean single, PlayerSelectPanel.SelectionListener listener) {
        // Every board must be loaded before the loop below calls get on each one to build the
        // thumbnails.
        for (int i = 0; i < GameAssets.snakesLaddersSprites.length; i++)
            GameAssets.snakesLaddersSprites[i].loadBlocking(context.file);
        PlayerSelectPanel<SnakesAndLaddersDef> playerlist = new PlayerSelectPanel<SnakesAndLaddersDef>(context, (SnakesAndLaddersDef) game, single, listener) {
            @Override
            public final void dispose() {
                super.dispose();
                // The panel unloads all the boards it loaded, one for one, when it is disposed.
                for (int i = 0; i < GameAssets.snakesLaddersSprites.length; i++)
                    GameAssets.snakesLaddersSprites[i].unload(context.file);
            }
        };

        ButtonGroup<LockableButton> bgroup = new ButtonGroup<>();
        // The minimum stays at zero while buttons are added, so that the group does not auto-check
        // the first one over the stored "board" preference. It is set back to one after the loop.
        bgroup.setMinCheckCount(0);
        OptionButton.PreferenceValue pvar = new OptionButton.PreferenceValue(game, "board");
        Table boardSel = playerlist.getPageContent("snakes.n.ladders.select.board");

        // Gives the number of gold stars drawn on each board's button, indexed by board: board 0
        // gets one star and board 3 gets three.
        final int[] mstar = new int[]{1, 2, 2, 3};
        for (int i = 0; i < GameAssets.snakesLaddersSprites.length; i++) {
            MeshData m = GameAssets.snakesLaddersSprites[i].get(context.file);
            LockableButton btn = new LockableButton(
                    context.transition, context.skin, context.bundle, context.fontName, context.listener,
                    new MeshActor(m),
                    bgroup, i, i >= 4 && context.config.limited, pvar) {
                //Override the draw of the image
                @Override
                public final void draw(Batch batch, float parentAlpha) {
                    // The mesh image is forced back to a 1 px inset before every draw, which
                    // overrides any position the button's own layout gives it.
                    getImage().setPosition(1, 1);
                    super.draw(batch, parentAlpha);
                }
            };
            // The origin is set to the bottom-left so that scaling shrinks the mesh toward the
            // inset corner. The scale then fits the mesh's longer side to 198 px inside the 200 px
            // cell: a 400x300 mesh gets 198/400 = 0.495 and draws at 198x148.5.
            btn.getImage().setOrigin(0, 0);
            btn.getImage().setScale(198f / Math.max(m.width, m.height));
            btn.getImage().setSize(198f, 198f);
            btn.getImage().setPosition(1, 1);
            boardSel.add(btn).size(200f).pad(5f);
            for (int j = 0; j < mstar[i]; j++) {
                Drawable starRegion = context.skin.getDrawable("star-gold");
                Image starIcon = new Image(starRegion);
                starIcon.setSize(32f, 32f);
                starIcon.setOrigin(Align.center);
                // Stars are anchored by their bottom-right corner, and each one is 40 px further
                // left than the previous one. For j = 0, 1, 2 the right edges fall at 186, 146 and
                // 106, leaving an 8 px gap between the 32 px icons.
                starIcon.setPosition(186f - j * 40, 14f, Align.bottomRight);
                // A negative rotation spins each star clockwise, one full turn every 2 seconds,
                // without end.
                starIcon.addAction(Actions.forever(Actions.rotateBy(-360f, 2f, null)));
                btn.addActor(starIcon);
            }
            // A new row starts after each odd index, so the boards are laid out two per row: 0 and
            // 1, then 2 and 3.
            if ((i & 1) == 1)
                boardSel.row();
        }
        bgroup.setMinCheckCount(1);
        // The frame is added as a free actor rather than a table cell, so it is drawn over the
        // grid instead of taking a cell of its own.
        boardSel.addActor(new SelectionFrame(context.skin, bgroup));
        return playerlist;
    }

    @Override
    public final SoundSettingsPanel buildSettingsPanel(final BorderHost host) {
        SoundSettingsPanel form = super.buildSettingsPanel(host);
        form.getPageContent("ui.settings").add(new SelectDiceButton(context)).left().row();
        return form;
    }

    @Override
    public final StatsView buildStatsPanel() {
        StatsView stats = super.buildStatsPanel();
        stats.isFirstPage();
        return stats;
    }

    @Override
    public final Match createGame(GameSetup gameSetup, int[] state) {
        SnakesAndLadders table = new SnakesAndLadders(gameSetup);
        // A null state starts a new game; otherwise the saved state is loaded into the new model.
        if (state != null) table.loadState(state, false, true, true);
        return table;
    }

    /**
     * Shows a 128 px preview of one board. The preview owns that board's mesh load, and dispose
     * releases it.
     */
    static final class BoardView extends Table implements Disposable {

        private final AssetManager assets;
        private final AssetDescriptor<MeshData> boardHolder;

        BoardView(AssetManager assets, int boardIndex) {
            this.assets = assets;
            this.boardHolder = GameAssets.snakesLaddersSprites[boardIndex];
            // The mesh is loaded synchronously so that get on the next line returns it.
            boardHolder.loadBlocking(assets);
            MeshData m = boardHolder.get(assets);
            Image boardImg = new Image(new MeshActor(m), Scaling.fit) {
                @Override
                public final void draw(Batch batch, float parentAlpha) {
                    super.draw(batch, parentAlpha);
                }
            };
            // This works the same way as the selection buttons but targets 128 px: a 512-wide mesh
            // gets a scale of 0.25.
            boardImg.setScale(128f / Math.max(m.width, m.height));
            add(boardImg).size(128f);
        }

        @Override
        public final void dispose() {
            boardHolder.unload(assets);
        }
    }


}
