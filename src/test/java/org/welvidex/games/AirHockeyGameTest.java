package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.assets.loaders.resolvers.ClasspathFileHandleResolver;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.I18NBundle;
import org.junit.Test;
import org.welvidex.HeadlessGdx;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.search.MoveSelector;

public class AirHockeyGameTest {

    private final AirHockeyGame game;

    public AirHockeyGameTest() {
        HeadlessGdx.start();
        I18NBundle bundle = I18NBundle.createBundle(new ClasspathFileHandleResolver().resolve("org/welvidex/bgl/res/strings"), "UTF-8");
        game = new AirHockeyGame(new AirHockeyGame.AirHockeySetup(new PlayerRegistry(bundle), bundle).createRunOfSize(2));
    }

    @Test
    public void puckStruckTowardTheGoalBouncesOffTheSideWallAndScoresUntilSeven() {
        for (int goal = 1; goal <= 7; goal++) {
            for (int i = 0; i < 130; i++) game.advance(1 / 60f); // the 2.1 s pause before play
            assertEquals(-2f, game.getPuck().getY(), 0f); // still: the table waits
            game.getPuck().setBodyPosition(new Vector2(-9, -5.5f)); // sets the velocity
            float minX = 0;
            for (int i = 0; i < 120 && game.getRules().getSlotValue(1) < goal; i++) {
                game.advance(1 / 60f);
                minX = Math.min(minX, game.getPuck().getX());
            }
            assertEquals(-4.5f, minX, 0.1f); // off the wall at x = -5 (puck radius 0.5)
            assertEquals(goal, game.getRules().getSlotValue(1)); // into the bottom goal: a goal for seat 1
            assertEquals(0, game.getRules().getSlotValue(0));
            assertEquals(goal == 7 ? 2 : -1, game.getResult());
            assertEquals(0f, game.getPuck().getX(), 0f); // back to the half of the side that conceded
            assertEquals(-2f, game.getPuck().getY(), 0f);
        }
    }

    @Test
    public void withFramesShorterThanThePhysicsStepOneGoalCountsOnceAndThePuckStaysAtItsRestartPoint() {
        for (int i = 0; i < 130; i++) game.advance(1 / 60f);
        game.getPuck().setBodyPosition(new Vector2(-9, -5.5f)); // off the side wall, past the mallet
        for (int i = 0; i < 240 && game.getRules().getSlotValue(1) == 0; i++) game.advance(1 / 120f);
        assertEquals(1, game.getRules().getSlotValue(1));
        for (int i = 0; i < 360; i++) { // the 2.1 s pause and a second of play after it
            game.advance(1 / 120f);
            assertEquals(1, game.getRules().getSlotValue(1));
            assertEquals(-2f, game.getPuck().getY(), 0f);
        }
    }

    @Test
    public void paddleAiDrivesItsMalletIntoThePuck() {
        MathUtils.random.setSeed(1);
        MoveSelector ai = (MoveSelector) game.getConfig().game.createHelper(0, game, 0);
        float closest = Float.MAX_VALUE;
        int frame = 0;
        for (; frame < 300 && game.getPuck().getBodyPosition().y <= 0; frame++) {
            ai.pickMove(0);
            game.advance(1 / 60f);
            closest = Math.min(closest, game.getMallet(0).getPosition().dst(game.getPuck().getPosition()));
        }
        assertTrue(frame > 4100 / 16); // it waits 4.1 s for the puck to come over
        assertTrue(frame < 300); // then strikes it toward the other end
        assertTrue(closest < 1.55f); // within the sum of their radii: they touched
        assertEquals(new Vector2(0, 4.25f), game.getMallet(1).getPosition()); // seat 0 steers mallet 0 only
    }
}
