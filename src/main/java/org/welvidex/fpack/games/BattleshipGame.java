/*
 * Supplies the UI for Battleship. createGameActor adjusts one palette entry's padding on the host.
 * createScreen builds the board with a done button and a shuffle control drawn from two arrow
 * images, along with fonts, atlas regions and combat sounds. createBanner returns a tinted
 * gradient image that loads the battleship atlas itself and unloads it on dispose. createGame
 * builds the model and restores a saved board when one is given.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Disposable;

import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.games.Battleship;
import org.welvidex.backgammon.widgets.BorderHost;
import org.welvidex.board.view.BattleshipBoard;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.screen.GameWidgetFactory;
import org.welvidex.fpack.widget.WidgetFactory;
import org.welvidex.util.AssetGroup;
import org.welvidex.dpifont.SnappingLabel;

public final class BattleshipGame extends GameWidgetFactory {

    @Override
    public final BorderHost createGameActor(Match match) {
        BorderHost<Battleship.BattleshipInfo, Battleship> host = super.createGameActor((Battleship) match);
        // Padding is set for palette entry 2 with a fixed rectangle. It is the only palette
        // adjustment among these game factories.
        host.getPalette().setPadding(2, new Rectangle(2, 128, 4, 130));
        return host;
    }

    @Override
    public final BorderHost createScreen(Match match) {
        Battleship game = (Battleship) match;

        // The done button and the shuffle control become the last two arguments of the board.
        Table tbl = WidgetFactory.createTitledIconButton(context.file, context.bundle, "icon-ok", "done");
        Table shuffle = new Table(GameAssets.skin.get(context.file));
        // The shuffle icon layers two back arrows in one selectable group: the second is turned
        // 180 degrees about its centre (origin 1 is Align.center) and offset in the opposite
        // direction, (-6, -10) against (6, 10).
        Group sg = new WidgetFactory.SelectableGroup(context.file);
        Image img = new Image(GameAssets.skin.get(context.file).getDrawable("icon-back"));
        img.setSize(64, 64);
        img.setPosition(6, 10);
        sg.addActor(img);
        img = new Image(GameAssets.skin.get(context.file).getDrawable("icon-back"));
        img.setRotation(180);
        img.setSize(64, 64);
        img.setOrigin(1);
        img.setPosition(-6, -10);
        sg.addActor(img);
        shuffle.add(sg).size(64).row();
        shuffle.add(new SnappingLabel(context.bundle.get("battleship.shuffle"), shuffle.getSkin()));
        // The control is packed so that the board receives its measured size.
        shuffle.pack();
        return new BattleshipBoard(game, context.transition, GameAssets.battleshipAtlas.get(context.file),
            context.skin.get("russo-32", Label.LabelStyle.class), context.skin.get("russo-14", Label.LabelStyle.class), GameAssets.fontDistanceShader.get(context.file),
            context.skin.get("russo-14-2x", Label.LabelStyle.class), context.skin.getDrawable("black-mini-frame"), context.skin.get("default-black", LabelStyle.class),
            GameAssets.moveCardSound, GameAssets.missileSound, GameAssets.explosionSound, GameAssets.explosionWaterSound, GameAssets.errorSound,
            context.bundle.get("battleship.place"), context.bundle.get("battleship.place.sub"), context.bundle.get("battleship.wait"), tbl, shuffle);
    }

    /**
     * This image loads the battleship atlas on its own in the constructor and unloads it in
     * dispose, so its owner must dispose it for the load and unload to balance.
     */
    final class GradientBackground extends Image implements Disposable {

        @Override
        public final void dispose() {
            GameAssets.battleshipAtlas.unload(context.file);
        }

        public GradientBackground() {
            super();
            GameAssets.battleshipAtlas.load(context.file);
            // The sprite is created only after load, so the "back-gradient" region can be looked
            // up straight away.
            setDrawable(new com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable(GameAssets.battleshipAtlas.get(context.file).createSprite("back-gradient")));
            pack();
        }
    }

    @Override
    public final Actor createBanner() {
        Image back = new GradientBackground();
        // The tint multiplies the gradient toward dark blue, with full opacity.
        back.getColor().set(0.0F, 0.05F, 0.3F, 1.0F);
        return back;
    }

    public BattleshipGame(FPackGame2 context) {
        // The first asset group is empty; the second holds the atlas, font shader and sounds that
        // createScreen passes to the board.
        super(context, "battleship",
            new AssetGroup(),
            new AssetGroup(GameAssets.battleshipAtlas, GameAssets.moveCardSound, GameAssets.explosionSound, GameAssets.explosionWaterSound, GameAssets.missileSound, GameAssets.fontDistanceShader, GameAssets.errorSound));
    }

    @Override
    public final Match createGame(GameSetup setup, int[] boardState) {
        // A null boardState starts a new game; otherwise the saved state is loaded before the
        // model is returned.
        Battleship game = new Battleship(setup);
        if (boardState != null) {
            game.loadState(boardState, false, true, true);
        }
        return game;
    }
}
