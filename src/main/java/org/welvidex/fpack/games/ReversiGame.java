/*
 * Connects the reversi model to a PawnBoardView and adds a player panel to each game actor through
 * a PanelBinding listener. The board view is subclassed so that, after each state change, it
 * checks whether the active side's flag is set and the history holds exactly one entry equal to
 * the pass index. When both are true it opens a framed notice naming the side with no move. Its OK
 * button plays a click, starts the pass move and hides the notice. Only one notice is kept at a
 * time, in the frame field. The player-select panel switches its seat model to opposite mode.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.board.view.PawnBoardView;
import org.welvidex.backgammon.widgets.ActorFitUtils;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.FramedPanel;
import org.welvidex.fpack.widget.PanelBinding;
import org.welvidex.fpack.widget.PlayerPanel;
import org.welvidex.fpack.widget.PlayerSelectPanel;
import org.welvidex.fpack.widget.WidgetFactory;
import org.welvidex.util.AssetGroup;
import org.welvidex.dpifont.SnappingLabel;

public final class ReversiGame
extends GameWidgetFactory {

    @Override
    public final BorderHost createGameActor(Match game) {
        // The cast fails unless the match is the reversi model. The binding is registered as a
        // host listener, so it is what keeps the player panel in step with the host.
        BorderHost model = super.createGameActor((org.welvidex.games.ReversiGame) game);
        PlayerPanel playerPanel = new PlayerPanel(this.context, model);
        model.addListener2(new PanelBinding(model, playerPanel));
        return model;
    }

    @Override
    public final BorderHost createScreen(Match game) {
        org.welvidex.games.ReversiGame model = (org.welvidex.games.ReversiGame)game;
        // The sprites, atlas and font shader are taken with get, so they must already be loaded;
        // all three are in the second asset group.
        PawnBoardView boardView = new PawnBoardView(model, this.context.transition, GameAssets.reversiSprites.get(this.context.file), GameAssets.reversiAtlas.get(this.context.file), this.context.skin.get("russo-14-2x", Label.LabelStyle.class), GameAssets.fontDistanceShader.get(this.context.file), this.context.skin.getDrawable("black-mini-frame"), this.context.skin.get("default-black", Label.LabelStyle.class), GameAssets.bassSound, GameAssets.swooshSound, GameAssets.errorSound){
            // Holds the notice currently shown, or null when none is open.
            FramedPanel frame;

            @Override
            public final void onStateChanged() {
                super.onStateChanged();
                // The only entry in the history is a pass: tell the player that side had no move
                if (this.isFlagSet(((Match)this.model).getActiveMask())
                        && ((Match)this.model).getHistory().size == 1
                        && ((Match)this.model).getHistory().first() == ((org.welvidex.games.ReversiGame)this.model).passIndex) {
                    // Removes an earlier notice that is still open, so that two notices are never
                    // stacked.
                    if (this.frame != null) {
                        this.frame.remove();
                    }
                    this.frame = new FramedPanel(ReversiGame.this.context.skin, null, ReversiGame.this.context.skin.getDrawable("dark-gray"), ReversiGame.this.context.skin2);
                    // An active mask of 1 selects the black message; any other value selects the
                    // white one.
                    Label l = new SnappingLabel(ReversiGame.this.context.bundle.get(((Match)this.model).getActiveMask() == 1 ? "reversi.black.no.move" : "reversi.white.no.move"), ReversiGame.this.context.skin);
                    // Alignment value 1 is libGDX's Align.center.
                    l.setAlignment(1);
                    Actor bPass = WidgetFactory.createIconButton(ReversiGame.this.context.file, "icon-ok");
                    this.frame.content.add(l).expand().fill().row();
                    this.frame.content.add(bPass).expandX().center().row();
                    bPass.addListener(new ClickListener(){

                        @Override
                        public final void clicked(InputEvent event, float x, float y) {
                            manager.playClick();
                            // Plays the pass for the active side, then closes the notice and
                            // clears the field so that the next notice has no old frame to remove.
                            start(((org.welvidex.games.ReversiGame)model).passIndex, false, false);
                            frame.hidePromotion();
                            frame = null;
                        }
                    });
                    // The frame is shown on the stage first, so it already has a parent when it is
                    // rotated and fitted. setTransform(true) is needed for the rotation to take
                    // effect on a group.
                    this.frame.showOnStage(this.getStage());
                    this.frame.setTransform(true);
                    this.frame.setRotation(ActorFitUtils.computeRotation(this.model));
                    ActorFitUtils.fitToParent(this.frame);
                }
            }
        };
        boardView.autoSelectSingle = false;
        return boardView;
    }

    public ReversiGame(FPackGame2 context) {
        // The first group holds the sprites and atlas. The second adds the font shader and the
        // three sounds passed to the view.
        super(context, "reversi", new AssetGroup(GameAssets.reversiSprites, GameAssets.reversiAtlas), new AssetGroup(GameAssets.fontDistanceShader, GameAssets.reversiSprites, GameAssets.reversiAtlas, GameAssets.bassSound, GameAssets.swooshSound, GameAssets.errorSound));
    }

    @Override
    public final PlayerSelectPanel createPlayerList(boolean multiselect, PlayerSelectPanel.SelectionListener listener) {
        PlayerSelectPanel ps = super.createPlayerList(multiselect, listener);
        // Applied after the base panel is built, so it overrides whatever seat mode the base class
        // set up.
        ps.seatView.model.setOppositeMode();
        return ps;
    }

    @Override
    public final Match createGame(GameSetup setup, int[] state) {
        org.welvidex.games.ReversiGame game = new org.welvidex.games.ReversiGame(setup);
        if (state != null) {
            game.loadState(state, false, true, true);
        }
        return game;
    }


}
