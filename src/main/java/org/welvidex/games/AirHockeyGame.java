/*
 * Runs a two-player air hockey match on a physics world. The constructor sizes the table from the
 * format option, builds the side walls and the four corner posts as one compound body, and places
 * a puck and two mallets, each mallet bounded to its own half. Each advance adds elapsed
 * milliseconds to a counter, steps the physics only once that counter reaches 2100, pulls a
 * far-flung puck back to radius 50 and checks whether the puck has crossed either end. A goal
 * resets the bodies and the counter, adds a point, and ends the match at 7. Each Mallet listens to
 * the world, clamps drag targets to its own half and softens its pull near its home spot.
 */
package org.welvidex.games;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.I18NBundle;
import org.welvidex.ball.BallBody;
import org.welvidex.ball.DragController;
import org.welvidex.ball.World;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.Toggleable;
import org.welvidex.leaderboard.Leaderboard;
import org.welvidex.search.BitIndexedResource;

import java.util.UUID;

public final class AirHockeyGame extends Match<AirHockeyGame.AirHockeySetup> {

    public final Toggleable world;

    private final float restitution = 1f;
    private final float wallRestitution = 0.5f;
    private final float airDrag = 0.5f;
    private final float malletSpeed = 1f;
    private final float[] puckRadii = new float[]{2f, 1.8f, 1.5f};
    private final float puckRestitution = 0.5f;
    private final float malletRestitution = 1f;
    private final float malletFriction = 1f;
    private final float puckFriction = 0.5f;
    private final float maxPuckSpeed = 6.6666665f;

    final Mallet[] malletControllers;
    private final Vector3 scratch = new Vector3();

    private final SlotGroup scoreboard;
    private final IntValueArray state;
    private final boolean flipped;
    final BallBody puck, mallets[];
    final float halfWidth;
    final float halfLength;

    public AirHockeyGame(GameSetup<AirHockeySetup> config) {
        super(config, new Toggleable(), new SlotGroup(2, Leaderboard.ScoreFormat.highestScore()), new IntValueArray(1));
        this.world = getModule(Toggleable.class);
        this.scoreboard = getModule(SlotGroup.class);
        this.state = getModule(IntValueArray.class);

        // A side value of 2 for the first seat flips the layout; toSide and the puck reset in
        // scoreGoal both use this to swap which end belongs to which slot.
        this.flipped = config.getSide(0) == 2;
        halfLength = 7;

        int fo = config.options.getInteger("format");
        float borderWidth;
        // Format picks the half-width and the border width, and xSize = halfWidth - borderWidth is
        // the extent given to each corner cylinder, e.g. format 2 gives 3.5 - 1.5 = 2. Any value
        // other than 0, 1 or 2 throws.
        switch (config.options.getInteger("format")) {
            case 0:
                halfWidth = 5f;
                borderWidth = 2f;
                break;
            case 1:
                halfWidth = 4f;
                borderWidth = 2f;
                break;
            case 2:
                halfWidth = 3.5f;
                borderWidth = 1.5f;
                break;
            default:
                throw new GdxRuntimeException("Unsupported format: " + fo);
        }

        Matrix4 tmp = new Matrix4();
        float xSize = halfWidth - borderWidth;

        World.TransformHandle predicate = Toggleable.createCompound();
        // Two planes bound the sides at x = ±halfWidth, and the four cylinders sit at the corners,
        // one unit beyond each end line.
        predicate.applyTransform(tmp, Toggleable.createPlane(new Vector3(1, 0, 0), -halfWidth));
        predicate.applyTransform(tmp, Toggleable.createPlane(new Vector3(-1, 0, 0), -halfWidth));
        predicate.applyTransform(tmp.setToTranslation(-halfWidth, -halfLength-1f, 1f), Toggleable.createCylinder(new Vector3(xSize, 1f, 1f)));
        predicate.applyTransform(tmp.setToTranslation(halfWidth, -halfLength-1f, 1f), Toggleable.createCylinder(new Vector3(xSize, 1f, 1f)));
        predicate.applyTransform(tmp.setToTranslation(-halfWidth, halfLength+1f, 1f), Toggleable.createCylinder(new Vector3(xSize, 1f, 1f)));
        predicate.applyTransform(tmp.setToTranslation(halfWidth, halfLength+1f, 1f), Toggleable.createCylinder(new Vector3(xSize, 1f, 1f)));
        // The whole compound is added as a single body using wallRestitution.
        world.addBody(predicate, wallRestitution, 1f);

        puck = new BallBody(world, 2, 0f, flipped ? 2f : -2f, 1f, 0.5f, puckRestitution, 0.1f, 0.1f);
        // The puck's bounds run two radii past each end line, which leaves room for the
        // half-radius goal checks in advance to trigger.
        puck.bounds = new Rectangle(-halfWidth, -halfLength - puck.radius*2f, halfWidth * 2, halfLength * 2 + 4 * puck.radius);
        mallets = new BallBody[2];
        malletControllers = new Mallet[2];
        // puck.size indexes puckRadii, so only 0 to 2 are valid, as the setup offers. The chosen
        // value goes to both mallets and also shortens their start distance, e.g. size 0 puts them
        // at y = ±(5.25 - 1) = ±4.25.
        int puckSize = config.options.getInteger("puck.size", 0);
        for (int i = 0; i < 2; i++) {
            mallets[i] = new BallBody(world, i, 0f, (float) (2 * i - 1) * (halfLength * .75f - puckRadii[puckSize] * .5f), puckRadii[puckSize], maxPuckSpeed, 0.5f, 0.9999999f, 0.9999999f);
            malletControllers[i] = new Mallet(mallets[i], i);
            world.listeners.add(malletControllers[i]);
        }

        // Side 0 is confined to the lower half (y from -halfLength to 0) and side 1 to the upper
        // half.
        mallets[0].bounds = new Rectangle(-halfWidth, -halfLength, halfWidth * 2, halfLength);
        mallets[1].bounds = new Rectangle(-halfWidth, 0f, halfWidth * 2, halfLength);

        // Both bits are set, so both sides act together.
        setActiveMask(3);
    }

    @Override
    public Action<AirHockeySetup, ? extends Match<AirHockeySetup>> createController() {
        // The controller pairs this match with a fresh one built from the same config.
        return new StateCopy<>(this, new AirHockeyGame(config));
    }

    /**
     * Returns the millisecond counter from state slot 0, which scoreGoal resets to 0 on each goal.
     */
    public int onFinish() {
        return state.values[0];
    }

    @Override
    public void advance(float dt) {
        super.advance(dt);
        if (isFinished()) {
            return;
        }

        // The cast drops fractions each frame: at dt = 1/60 the counter gains 16, so the 2100
        // threshold is passed on the 132nd frame. Until then the world is frozen, which gives a
        // pause at the start and after each goal.
        state.addToValue(0, (int) (1000f * dt));
        if (state.values[0] >= 2100) {
            world.step(dt);
        }

        Vector2 vt = puck.getBodyPosition();
        final float hlen = vt.len2();
        // Keeps the puck within 50 units of the origin: a position of (40, 40) has len2 3200 and
        // is scaled by 50/56.57 to about (35.36, 35.36).
        if (hlen > 2500f) {
            vt.scl(50f / (float) Math.sqrt(hlen));
            puck.setBodyPosition(vt);
        }

        // Crossing the bottom end by more than half a radius credits slot toSide(1); crossing the
        // top end credits toSide(0).
        if (puck.position.y < -halfLength - puck.radius * .5f) {
            scoreGoal(toSide(1));
        } else if (puck.position.y > halfLength + puck.radius * .5f) {
            scoreGoal(toSide(0));
        }

        // The match is marked dirty on every unfinished advance, whether or not anything moved.
        setDirty(true);
    }

    private void scoreGoal(int opp) {
        // reset bodies
        for (int s = 0; s < 2; s++) {
            // Only y is reset, side 0 to -4.5 and side 1 to 4.5; x is left where it was.
            mallets[s].setY(4.5f * (float) (2 * s - 1));
        }
        // Unflipped, a goal for slot 0 places the puck at y = 2 and a goal for slot 1 places it at
        // y = -2; flipping negates both.
        puck.setY((flipped ? 1 : -1) * (opp == 0 ? -2 : 2));

        scoreboard.addToSlot(opp, 1, true);
        // Seven points ends the match with the scorer's bit: 1 for slot 0 and 2 for slot 1.
        if (scoreboard.getSlotValue(opp) >= 7) {
            endWithResult(1 << opp);
        }
        // Zeroing the counter restarts the 2100 ms freeze in advance.
        state.setValue(0, 0);
    }

    /**
     * Swaps 0 and 1 when flipped and otherwise returns the side unchanged.
     */
    public int toSide(int side) {
        return flipped ? 1 - side : side;
    }

    public float getHalfWidth() {
        return halfWidth;
    }

    public float getHalfLength() {
        return halfLength;
    }

    public BallBody getPuck() {
        return puck;
    }

    public BallBody getMallet(int index) {
        return mallets[index];
    }

    public DragController getMalletController(int index) {
        return malletControllers[index];
    }

    @Override
    public void update() {
    }

    public static final class AirHockeySetup extends Preset<AirHockeySetup> {

        public AirHockeySetup(PlayerRegistry registry, I18NBundle i18n) {
            super(registry, "air.hockey", 6, 3, 3, 3, 5, 0, 2);
            addSet("format", 0, 1, 2);
            addSet("puck.size", 0, 1, 2);
            changed = true;
            enabled = true;
            visible = false;
            active = false;
            // A single fixed AI profile id is looked up. When it is absent, a profile is created
            // with the AI type, an icon path and a name taken from the bundle under the id string,
            // then registered so that later lookups find it.
            UUID[] ids = new UUID[]{
                    UUID.fromString("12f95af1-273d-4caf-910d-1791d7fb681f"),
            };
            for (int i = 0; i <= 0; i++) {
                UUID id = ids[0];
                PlayerProfile pp = registry.findProfile(id);
                if (pp == null) {
                    pp = new PlayerProfile(id);
                    pp.type = PlayerProfile.PlayerType.Ai;
                    pp.iconPath = "skin/player-ai-3";
                    pp.name = i18n.get(id.toString());
                    registry.addProfile(pp);
                }
                addSheet(pp);
            }
        }

        @Override
        public BitIndexedResource createHelper(int itemIndex, Match<AirHockeySetup> m, int rngSeed) {
            // Only index 0 yields a helper, a PaddleAi for this match; any other index throws.
            switch (itemIndex) {
                case 0:
                    return new PaddleAi((AirHockeyGame) m, rngSeed);
            }
            throw new GdxRuntimeException("Invalid Ai Id requested");
        }
    }

    final class Mallet extends DragController {

        /**
         * home lies on x = 0 at y = ±(halfLength - r), one radius inside the mallet's own end.
         */
        private final Vector2 home;
        private final int side;
        private final float r;

        Mallet(BallBody ball, int side) {
            super(ball);
            this.side = side;
            this.r = ball.radius;
            this.home = new Vector2(0f, (float) (2 * side - 1) * (AirHockeyGame.this.halfLength - r));
        }

        @Override
        public void update(float dt) {
            // The step is capped, so a long frame is fed to the drag as at most 1/12 s.
            float h = Math.min(dt, 1 / 12f);
            float u;
            float oldSpeed = stiffness;
            float d = ((BallBody) ball).position.dst(home);
            // d is the distance from home plus 0.6. Below 1.7, stiffness is scaled by 0.25 +
            // 0.44117644 * d, which reaches exactly 1 at 1.7 and falls to about 0.51 at home,
            // where d = 0.6.
            d = d + .6f;
            if (d < 1.7f)
                stiffness *= .25f + 0.44117644f * d;
            u = stiffness;
            super.update(h);

            // Within 0.6 units of home (d < 1.2), a force pushes the ball away from home and grows
            // as it nears home: at home the scale is 0.6 * 2 * u.
            if (d < 1.2f) {
                scratch.set(ball.getX() - home.x, ball.getY() - home.y, 0f);
                scratch.scl((1.2f - d) * 2f * u);
                ball.applyForce(scratch.x, scratch.y, h);
            }

            // Restoring the saved stiffness stops the scaling from compounding across frames.
            stiffness = oldSpeed;
        }

        @Override
        public void onDrag(Vector2 pos) {
            // Clamps the drag target in place. x stays a radius inside the walls, and y stays in
            // the mallet's own half, a radius from its end and at least 1 unit from the centre
            // line.
            if (pos.x < -halfWidth + r) pos.x = -halfWidth + r;
            if (pos.x > halfWidth - r) pos.x = halfWidth - r;

            if (side == 0) {
                if (pos.y < -halfLength + r) pos.y = -halfLength + r;
                if (pos.y > -1f) pos.y = -1f;
            } else {
                if (pos.y < 1f) pos.y = 1f;
                if (pos.y > halfLength - r) pos.y = halfLength - r;
            }
        }

    }

}
