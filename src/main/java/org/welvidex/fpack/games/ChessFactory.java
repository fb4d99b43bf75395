/*
 * Builds the chess screens for the game pack. It registers a pawn-face option and adds its toggle
 * to the player list and settings pages. It creates ChessGame models, restored from saved ints
 * when given. createScreen picks twelve piece regions from the board atlas by the "pawn.set"
 * preference and passes them to a BoardView2, along with a PromotionDialog over the same array.
 * The board then calls the dialog back for three things: to ask for a promotion piece, to offer a
 * two-way draw choice, or to get the overlay for a pending draw. Each answer goes back to the
 * board as a square selection or a move start.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import org.welvidex.games.ChessGame;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.board.view.BoardView2;
import org.welvidex.backgammon.widgets.ActorFitUtils;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.backgammon.widgets.Popup;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.PagedDialog;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.SettingToggle;
import org.welvidex.fpack.widget.SoundSettingsPanel;
import org.welvidex.fpack.widget.WidgetFactory;
import org.welvidex.util.AssetGroup;
import org.welvidex.dpifont.SnappingLabel;

public final class ChessFactory extends GameWidgetFactory {


    public ChessFactory(FPackGame2 game) {
        // The second asset group adds the distance-field shader and the swoosh and error sounds to
        // the sprites and board atlas listed in the first.
        super(game, "chess",
            new AssetGroup(GameAssets.chessSprites, GameAssets.chessBoardAtlas),
            new AssetGroup(GameAssets.chessSprites, GameAssets.chessBoardAtlas, GameAssets.fontDistanceShader, GameAssets.swooshSound, GameAssets.errorSound));
        // Registers the "pawn.face.human" boolean on the chess entry of the shared game state with
        // true as its default, the same key and default the face toggle later binds to.
        game.gameState.getGame("chess")
            .addBool("pawn.face.human", true);
    }


    @Override
    public PlayerSelectPanel createPlayerList(boolean referee, PlayerSelectPanel.SelectionListener selectionListener) {
        // The unchecked cast is needed because the superclass returns a raw PlayerSelectPanel.
        @SuppressWarnings("unchecked")
        PlayerSelectPanel<ChessGame.ChessLevels> panel = super.createPlayerList(referee, selectionListener);
        panel.seatView.model.setOppositeMode();
        addFaceSetting(panel, ((ChessGame.ChessLevels) game).getPrefs());
        return panel;
    }


    @Override
    public SoundSettingsPanel buildSettingsPanel(BorderHost host) {
        var settings = super.buildSettingsPanel(host);
        addFaceSetting(settings, ((ChessGame.ChessLevels) game).getPrefs());
        return settings;
    }


    /**
     * Appends one toggle row to the "game.settings" page of any PagedDialog. The toggle reads and
     * writes "pawn.face.human" in the given preferences, falls back to true, and shows the text
     * keyed "chess.pawn.face.human". Both the player list and the settings panel call this, so the
     * option appears on each.
     */
    private void addFaceSetting(PagedDialog page, com.badlogic.gdx.Preferences bag) {
        page.getPageContent("game.settings")
            .add(new SettingToggle(context.transition, context.skin, context.bundle, "chess.pawn.face.human", new SettingToggle.PreferenceValue(bag, "pawn.face.human", Boolean.TRUE)))
            .row();
    }


    @Override
    public BorderHost createScreen(Match m) {
        ChessGame game = (ChessGame) m;

        // The board atlas supplies the piece images, while the sprites atlas is handed to the view
        // separately.
        com.badlogic.gdx.graphics.g2d.TextureAtlas chessBoard = GameAssets.chessBoardAtlas.get(context.file);
        // The piece set comes from "pawn.set", with 0 when the preference is absent.
        int faceSet = ((ChessGame.ChessLevels) game.getConfig().game).getPrefs().getInteger("pawn.set", 0);
        // Case 0 shows the slot layout by name: 0 to 5 hold the white pawn, rook, knight, bishop,
        // queen and king, and 6 to 11 hold the same order for black. PromotionDialog relies on
        // this. Values other than 0 and 1 match no case and leave all twelve entries null.
        com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion[] pieces = new com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion[12];
        switch (faceSet) {
            case 0 -> {
                pieces[0] = chessBoard.findRegion("chess-white-pawn");
                pieces[1] = chessBoard.findRegion("chess-white-rook");
                pieces[2] = chessBoard.findRegion("chess-white-knight");
                pieces[3] = chessBoard.findRegion("chess-white-bishop");
                pieces[4] = chessBoard.findRegion("chess-white-queen");
                pieces[5] = chessBoard.findRegion("chess-white-king");
                pieces[6] = chessBoard.findRegion("chess-black-pawn");
                pieces[7] = chessBoard.findRegion("chess-black-rook");
                pieces[8] = chessBoard.findRegion("chess-black-knight");
                pieces[9] = chessBoard.findRegion("chess-black-bishop");
                pieces[10] = chessBoard.findRegion("chess-black-queen");
                pieces[11] = chessBoard.findRegion("chess-black-king");
            }
            case 1 -> {
                // Takes numbered regions of "chess_3dset". The slot each number fills must follow
                // the same pawn-to-king, white-then-black layout as case 0.
                pieces[0] = chessBoard.findRegion("chess_3dset", 7);
                pieces[1] = chessBoard.findRegion("chess_3dset", 10);
                pieces[2] = chessBoard.findRegion("chess_3dset", 12);
                pieces[3] = chessBoard.findRegion("chess_3dset", 11);
                pieces[4] = chessBoard.findRegion("chess_3dset", 9);
                pieces[5] = chessBoard.findRegion("chess_3dset", 8);
                pieces[6] = chessBoard.findRegion("chess_3dset", 1);
                pieces[7] = chessBoard.findRegion("chess_3dset", 4);
                pieces[8] = chessBoard.findRegion("chess_3dset", 6);
                pieces[9] = chessBoard.findRegion("chess_3dset", 5);
                pieces[10] = chessBoard.findRegion("chess_3dset", 3);
                pieces[11] = chessBoard.findRegion("chess_3dset", 2);
            }
        }

        // One pieces array backs both the board and the promotion dialog, so the promotion images
        // always match the set drawn on the board.
        var bh = new BoardView2(
            game, context.transition,
            GameAssets.chessSprites.get(context.file),
            pieces, new PromotionDialog(pieces),
            context.skin.get("russo-14-2x", Label.LabelStyle.class),
            GameAssets.fontDistanceShader.get(context.file),
            context.skin.getDrawable("black-mini-frame"),
            context.skin.get("default-black", Label.LabelStyle.class),
            GameAssets.swooshSound,
            GameAssets.errorSound);
        bh.setAutoPlay(false);
        return bh;
    }


    @Override
    public Match createGame(GameSetup config, int[] gameState) {
        ChessGame game = new ChessGame(config);
        // A null gameState yields a fresh game; otherwise the saved ints are loaded with the same
        // three flags every factory here passes.
        if (gameState != null) game.loadState(gameState, false, true, true);
        return game;
    }


    ///////////////////////////////////// INNER


    final class PromotionDialog extends Popup implements org.welvidex.board.view.PromotionDialog {
        /**
         * The twelve-entry array from createScreen, indexed by side times six plus the piece's
         * place in the pawn-to-king order.
         */
        private final com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion[] pieceRegions;
        /**
         * A single reusable overlay holding one label. createPieceActor rewrites its text and
         * click handler on every call and returns this same instance.
         */
        private final Table drawOverlay;


        public PromotionDialog(com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion[] pieceRegions) {
            super(context.skin.getDrawable("dark-gray"));
            this.pieceRegions = pieceRegions;
            // Transform must be on, otherwise scene2d ignores the rotation set each time the popup
            // is shown.
            setTransform(true);

            // Starts empty; createPieceActor sets its text according to the draw cause.
            Label drawText = new SnappingLabel("", context.skin);
            drawText.setAlignment(Align.center);

            drawOverlay = new Table(context.skin);
            // Transform is on here too, so the centred origin set later takes effect when the
            // overlay is rotated or scaled.
            drawOverlay.setTransform(true);
            drawOverlay.setBackground(context.skin.getDrawable("burn-thin-frame"));
            drawOverlay.defaults().pad(10);
            drawOverlay.add(drawText).expand().fill();
        }


        @Override
        public void showPromotionChoices(BoardView2 board, final int queen, final int knight, final int rook, final int bishop) {
            // Empties the popup so content from an earlier prompt is not kept beside the new one.
            clear();
            Table promoTable = new Table(context.skin);
            promoTable.defaults().left();
            promoTable.setBackground(context.skin.getDrawable("gray"));

            Table popupTable = new Table(context.skin);
            popupTable.setBackground(context.skin.getDrawable("burn-thin-frame"));
            popupTable.add(promoTable).expand().fill().pad(5).row();

            // A fill-parent anchor centres the framed table inside the popup with a 16-pixel
            // margin.
            Table anchor = new Table();
            anchor.setFillParent(true);
            anchor.add(popupTable).center().expand().pad(16);
            addActor(anchor);


            Label titleLabel = new SnappingLabel(context.bundle.get("chess.pawn.conversion"), context.skin);
            titleLabel.setAlignment(Align.center);
            // The title spans four columns so it sits over the row of four choices.
            promoTable.add(titleLabel).expand().fill().colspan(4).pad(5).row();

            // six regions per side; the choices are the ones after the pawn (rook, knight, bishop, queen)
            int base = Integer.numberOfTrailingZeros(board.model.getActiveMask()) * 6;
            // Example: with active mask 0b10 the trailing-zero count is 1, base is 6, and the loop
            // shows entries 7 to 10; with mask 1, base is 0 and it shows entries 1 to 4. The
            // mask's lowest set bit must be 0 or 1 to stay within the twelve entries.
            for (int i = 0; i < 4; ++i) {
                var group = new WidgetFactory.SelectableGroup(context.file, new Image(pieceRegions[base + i + 1]));
                // The image at base+i+1 and the code chosen here stay paired: i = 0 is rook, 1
                // knight, 2 bishop, 3 queen, matching the region order after the pawn.
                final int pieceType = (i == 0) ? rook : (i == 1) ? knight : (i == 2) ? bishop : queen;
                group.addListener(new ClickListener() {
                                      @Override
                                      public void clicked(InputEvent event, float x, float y) {
                                          context.transition.playClick();
                                          // Hides the popup before the chosen piece code is handed
                                          // to board.selectSquare.
                                          hidePromotion();
                                          board.selectSquare(pieceType);
                                      }
                                  }
                );
                promoTable.add(group).center().pad(5);
            }

            // Shown on the board's stage, then turned by the angle ActorFitUtils.computeRotation
            // derives from the board model.
            showOnStage(board.getStage());
            setRotation(ActorFitUtils.computeRotation(board.model));
        }


        /**
         * Builds a draw prompt with refuse and accept buttons. Each button hides the popup and
         * starts its own move code on the board, so both answers go back as ordinary moves.
         */
        @Override
        public void showTwoOptions(BoardView2 board, int acceptMove, int refuseMove) {
            clear();
            Table backTable = new Table(context.skin);
            backTable.defaults().left();
            backTable.setBackground(context.skin.getDrawable("gray"));

            Table popupTable = new Table(context.skin);
            popupTable.setBackground(context.skin.getDrawable("burn-thin-frame"));

            Label titleLabel = new SnappingLabel(context.bundle.get("chess.draw.title"), context.skin);
            titleLabel.setAlignment(Align.center);
            popupTable.add(titleLabel).center().pad(5).padBottom(10).expandX().center().row();
            // A white image one pixel high spans the width as a divider under the title.
            popupTable.add(new Image(context.skin.getDrawable("white"))).fill().height(1).expandX().row();
            popupTable.add(backTable).expand().fill().pad(5).row();

            Table anchor = new Table();
            anchor.setFillParent(true);
            anchor.add(popupTable).center().expand().pad(16);
            addActor(anchor);

            Actor refuseButton = WidgetFactory.createTitledIconButton(context.file, context.bundle, "icon-cancel", "chess.draw.refuse");
            refuseButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    context.transition.playClick();
                    hidePromotion();
                    board.start(refuseMove, true, false);
                }
            });

            Actor acceptButton = WidgetFactory.createTitledIconButton(context.file, context.bundle, "icon-ok", "chess.draw.accept");
            acceptButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    context.transition.playClick();
                    hidePromotion();
                    board.start(acceptMove, true, false);
                }
            });

            // Refuse is added first, so it sits to the left of accept.
            backTable.add(refuseButton).center().pad(5);
            backTable.add(acceptButton).center().pad(5);

            showOnStage(board.getStage());
            setRotation(ActorFitUtils.computeRotation(board.model));
        }


        /**
         * Refits the popup to its parent every frame, so it follows parent resizes while shown.
         */
        @Override
        public void act(float delta) {
            super.act(delta);
            ActorFitUtils.fitToParent(this);
        }

        /**
         * Returns the overlay for the pending draw move at index. The tracker's cause picks the
         * text: 1 gives "chess.draw.50", 2 gives "chess.draw.repetition" and 3 gives
         * "chess.draw.material". Any other cause keeps the text from the last call, which is empty
         * at first.
         */
        @Override
        public Actor createPieceActor(BoardView2 board, int index) {
            ChessGame chess = (ChessGame) board.model;
            int se = chess.drawTracker.getCause(index);
            if (se == 1) {
                ((Label) drawOverlay.getChildren()
                    .first())
                    .setText(context.bundle.get("chess.draw.50"));
            }
            if (se == 3) {
                ((Label) drawOverlay.getChildren()
                    .first())
                    .setText(context.bundle.get("chess.draw.material"));
            }
            if (se == 2) {
                ((Label) drawOverlay.getChildren()
                    .first())
                    .setText(context.bundle.get("chess.draw.repetition"));
            }
            // Drops the previous click handler so repeated calls do not stack handlers bound to
            // older indices.
            drawOverlay.clearListeners();
            drawOverlay.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    context.transition.playClick();
                    // The move starts only if index is still pending in the model, so a click on
                    // an outdated overlay does nothing.
                    if (((ChessGame) board.model).containsPending(index)) board.start(index, true, false);
                }
            });
            // Packing sizes the overlay to its new text before the origin is centred, so any
            // rotation or scaling pivots on its middle.
            drawOverlay.pack();
            drawOverlay.setOrigin(Align.center);
            return drawOverlay;
        }
    }
}
