/*
 * Builds a Battleship board view on a stage that has no GL context and checks two placing
 * gestures. A click on a ship turns it one quarter, and a click on the done actor passes placing
 * from mask 1 to mask 2. Every listed region name, plus its -top and -side variants, maps to one
 * blank 128 x 128 texture. The batch and viewport are stubs, so the view can be built and added to
 * the stage without drawing. The click helper calls each ClickListener directly instead of going
 * through touch input.
 */
package org.welvidex.board.view;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.loaders.resolvers.ClasspathFileHandleResolver;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.welvidex.HeadlessGdx;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.games.Battleship;
import org.welvidex.util.SoundManager;

public class BattleshipBoardTest {

    private static void click(Actor actor) {
        // clicked is called with an empty event at (0, 0), so no hit test or pressed state is
        // involved.
        for (EventListener l : actor.getListeners())
            if (l instanceof ClickListener) ((ClickListener) l).clicked(new InputEvent(), 0, 0);
    }

    /** While placing, a tap on a ship turns it a quarter; the done button hands placing to the other seat. */
    @Test
    public void aTapOnAShipTurnsItAndDoneEndsTheSeatsPlacing() {
        HeadlessGdx.start();
        // Textures need a GL; the headless backend leaves it unset, so every GL call answers 0.
        if (Gdx.gl == null) Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(),
            new Class[]{GL20.class}, (proxy, method, args) -> method.getReturnType() == int.class ? 0
                : method.getReturnType() == boolean.class ? false : null);
        PlayerRegistry registry = new PlayerRegistry(I18NBundle.createBundle(
            new ClasspathFileHandleResolver().resolve("org/welvidex/bgl/res/strings"), "UTF-8"));
        Battleship game = new Battleship(new Battleship.BattleshipInfo(registry).createRunOfSize(2));
        // With the GL proxy in place the texture can be created from a blank pixmap.
        Texture texture = new Texture(new Pixmap(128, 128, Pixmap.Format.RGBA8888));
        TextureAtlas atlas = new TextureAtlas();
        // Eight names times three variants give 24 regions, all on the same texture.
        for (String name : new String[]{"white", "pawn-missed", "pawn-touched", "patrol", "destroyer", "submarine", "battleship", "aircraft-carrier"}) {
            atlas.addRegion(name, texture, 0, 0, 128, 128);
            atlas.addRegion(name + "-top", texture, 0, 0, 128, 128);
            atlas.addRegion(name + "-side", texture, 0, 0, 128, 128);
        }
        Label.LabelStyle style = new Label.LabelStyle(new BitmapFont(), Color.WHITE);
        SoundManager sounds = new SoundManager();
        // Sound is off, so playback is never attempted.
        sounds.setSoundEnabled(false);
        // Handed to the view as its done control; the test later clicks it and expects placing to
        // pass on.
        Actor done = new Actor();
        BattleshipBoard view = new BattleshipBoard(game, sounds, atlas, style, style, null, style, null, style,
            null, null, null, null, null, "", "", "", done, new Actor());
        Batch batch = (Batch) Proxy.newProxyInstance(Batch.class.getClassLoader(), new Class<?>[]{Batch.class},
            (proxy, method, args) -> method.getReturnType() == float.class ? 0f : null);
        Stage stage = new Stage(new ScreenViewport() {
            @Override
            public void update(int screenWidth, int screenHeight, boolean centerCamera) {
            }
        }, batch);
        stage.addActor(view);

        // A ship boxed in on its row and column has no turn; take the one of the first turn move.
        int turn = 0;
        while (!game.moves.hasValue(game.getHistory().get(turn))) turn++;
        // The first step of that move gives a cell, and getPieceAt finds the ship node covering
        // it.
        SlotMap.SlotNode ship = game.shipPlacer.getPieceAt(game.cardTable, game.moves.getSteps(game.getHistory().get(turn)).first());
        // value holds the ship's direction.
        int direction = ship.value;
        click(ship.getPayloadAs());
        // A quarter turn wraps around, so direction 3 becomes 0.
        assertEquals((direction + 1) % 4, ship.value);
        // Clicking a ship does not end the placing turn; mask 1 is still active.
        assertEquals(1, game.getActiveMask());
        click(done);
        assertEquals(2, game.getActiveMask());
    }
}
