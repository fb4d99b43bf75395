/*
 * Connects the peg solitaire model to its board view, its setup panels and a small board preview.
 * createScreen loads the mesh for the chosen board type with a blocking load, builds PegBoardView
 * from it together with two pawn atlas regions and two sounds, and unloads the mesh once the
 * view's onStart fires. createPlayerList loads every board mesh for the board-type buttons, and
 * its panel's dispose unloads them again. BoardPreview loads one mesh in its constructor and
 * unloads it in dispose, so each blocking load in this file has a matching unload call on the same
 * AssetManager.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Scaling;

import org.welvidex.games.PegSolitaireGame.PegSolitaireInfo;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.board.view.PegBoardView;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.backgammon.widgets.MeshActor;
import org.welvidex.backgammon.widgets.MeshData;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.GameFooter;
import org.welvidex.fpack.widget.LockableButton;
import org.welvidex.fpack.widget.OptionButton;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.SelectionFrame;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.AssetGroup;

public final class PegSolitaireGame
extends GameWidgetFactory {

    @Override
    public final BorderHost createGameActor(Match game) {
        // The cast fails with ClassCastException unless the match is the peg solitaire model. The
        // footer is not stored here; only what its constructor does with the host remains.
        BorderHost model = super.createGameActor((org.welvidex.games.PegSolitaireGame) game);
        new GameFooter(this.context, model, false);
        return model;
    }

    @Override
    public final BorderHost createScreen(Match game) {
        org.welvidex.games.PegSolitaireGame model = (org.welvidex.games.PegSolitaireGame) game;
        // The board type indexes directly into solitaireSprites, so it must lie within the array.
        // For example, board type 2 selects solitaireSprites[2].
        final AssetDescriptor<MeshData> bmesh = GameAssets.solitaireSprites[model.getBoardType()];
        bmesh.loadBlocking(context.file);
        PegBoardView boardView = new PegBoardView(model, context.transition, bmesh.get(context.file), GameAssets.pawnAtlas.get(context.file).findRegion("pawn-diffuse"), GameAssets.pawnAtlas.get(context.file).findRegion("pawn-specular"), GameAssets.clickSound, GameAssets.errorSound);
        // The mesh has already been handed to the view through bmesh.get, and the factory drops
        // its loaded reference as soon as the view starts.
        boardView.addListener2(new BorderHost.ListenerAdapter() {

            @Override
            public final void onStart() {
                bmesh.unload(PegSolitaireGame.this.context.file);
            }
        });
        return boardView;
    }

    public PegSolitaireGame(FPackGame2 context) {
        // The first group holds only board 0 and the pawn atlas. The second holds all five board
        // meshes, the pawn atlas and both sounds that createScreen passes to the view.
        super(context, "peg.solitaire", new AssetGroup(GameAssets.solitaireSprites[0], GameAssets.pawnAtlas), new AssetGroup(GameAssets.solitaireSprites[0], GameAssets.solitaireSprites[1], GameAssets.solitaireSprites[2], GameAssets.solitaireSprites[3], GameAssets.solitaireSprites[4], GameAssets.pawnAtlas, GameAssets.clickSound, GameAssets.errorSound));
    }

    @Override
    public final Actor createExtraPanel(GameSetup setup) {
        // The board.type option picks which mesh the preview loads and shows.
        return new BoardPreview(this.context.file, setup.getOptions().getInteger("board.type"));
    }

    @Override
    public final PlayerSelectPanel createPlayerList(boolean multiselect, PlayerSelectPanel.SelectionListener listener) {
        int i;
        // All board meshes are needed by the selection buttons; released again on dispose
        for (i = 0; i < GameAssets.solitaireSprites.length; ++i) {
            GameAssets.solitaireSprites[i].loadBlocking(this.context.file);
        }
        // The cast assumes this.game is a PegSolitaireInfo. The anonymous dispose is the only
        // place where the meshes loaded above are released.
        PlayerSelectPanel<PegSolitaireInfo> ps = new PlayerSelectPanel<PegSolitaireInfo>(this.context, (PegSolitaireInfo) this.game, multiselect, listener){

            @Override
            public final void dispose() {
                super.dispose();
                for (int i = 0; i < GameAssets.solitaireSprites.length; ++i) {
                    GameAssets.solitaireSprites[i].unload(PegSolitaireGame.this.context.file);
                }
            }
        };
        ps.getLabel("game.settings").setText(this.context.bundle.get("pegsolitaire.board"));
        Table pageTable = ps.getPageContent("game.settings");
        // The group ties the board buttons together so that checking one unchecks the others.
        ButtonGroup bg = new ButtonGroup();
        // No selection is required while the buttons are being added
        bg.setMinCheckCount(0);
        // A single preference value for board.type is shared by every button; each button passes
        // its loop index as the value it stands for.
        OptionButton.PreferenceValue prefvalue = new OptionButton.PreferenceValue(this.game, "board.type");
        for (i = 0; i < 5; ++i) {
            MeshData mesh = GameAssets.solitaireSprites[i].get(this.context.file);
            // Only the fifth board (index 4) passes true, and only when limited is set.
            LockableButton tb = new LockableButton(this.context.transition, this.context.skin, this.context.bundle, this.context.fontName, this.context.listener, new MeshActor(mesh), bg, i, i >= 4 && this.context.config.limited, prefvalue){

                @Override
                public final void draw(Batch batch, float parentAlpha) {
                    // Keep the board image at the button origin
                    this.getImage().setPosition(0.0f, 0.0f);
                    super.draw(batch, parentAlpha);
                }
            };
            // Scales the mesh so that its longer side fills the 88-pixel cell. A mesh 176 wide and
            // 120 high gets a scale of 88/176 = 0.5 and is drawn 88 by 60.
            tb.getImage().setScale(88.0f / Math.max(mesh.width, mesh.height));
            pageTable.add(tb).size(88.0f);
        }
        // Raised to 1 only after every button is in the group, so from now on one board always
        // stays checked.
        bg.setMinCheckCount(1);
        // The frame is added as a free actor rather than a table cell, and it is bound to the same
        // group so that it can follow the checked button.
        pageTable.addActor(new SelectionFrame(this.context.skin, bg));
        return ps;
    }

    @Override
    public final Match createGame(GameSetup setup, int[] state) {
        org.welvidex.games.PegSolitaireGame game = new org.welvidex.games.PegSolitaireGame(setup);
        if (state != null) {
            // Without saved state, the model starts from the setup alone.
            game.loadState(state, false, true, true);
        }
        return game;
    }

    /**
     * A fixed-size preview of one board. It owns a load reference on that board's mesh until
     * dispose is called.
     */
    static final class BoardPreview
    extends Table
    implements Disposable {
        private final int boardIndex;
        private final AssetManager assets;

        BoardPreview(AssetManager assets, int boardIndex) {
            this.assets = assets;
            this.boardIndex = boardIndex;
            GameAssets.solitaireSprites[boardIndex].loadBlocking(assets);
            MeshData mesh = GameAssets.solitaireSprites[boardIndex].get(assets);
            Image mi = new Image(new MeshActor(mesh), Scaling.fit);
            // Uses the same longer-side fit as the buttons, but for a 128-pixel cell: a mesh 256
            // by 200 gets a scale of 0.5.
            mi.setScale(128.0f / Math.max(mesh.width, mesh.height));
            this.add(mi).size(128.0f);
        }

        @Override
        public final void dispose() {
            GameAssets.solitaireSprites[this.boardIndex].unload(this.assets);
        }
    }

}
