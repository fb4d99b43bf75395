/*
 * Sets up a carrom match as a physics world: one compound body made of four walls, then twenty
 * round pieces placed in fixed rings around the origin. Each piece's integer id is built from a
 * group offset plus a running counter. The match has no per-turn logic of its own. Each frame,
 * advance runs the base match and then steps the physics module.
 */
package org.welvidex.games;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.GdxRuntimeException;
import org.welvidex.ball.BallBody;
import org.welvidex.ball.World.TransformHandle;
import org.welvidex.leaderboard.Leaderboard;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.Toggleable;
import org.welvidex.search.TerminalPosition;

/**
 * Carrom match simulated with twenty round bodies on a walled table.
 */
public final class CarromGame extends Match<CarromGame.CarromInfo> {

    /**
     * Every wall and piece body is registered through this module, and advance steps it once per
     * frame.
     */
    public final Toggleable physics = getModule(Toggleable.class);
    private final BallBody[] pieces;

    /**
     * Private, so instances come only from inside this class, such as the fresh copy built in
     * createController.
     */
    private CarromGame(GameSetup<CarromInfo> settings) {
        super(settings, new Toggleable(), new SlotGroup(2, Leaderboard.ScoreFormat.highestScore()));
        // Table border.
        Matrix4 pos = new Matrix4();
        TransformHandle handler = Toggleable.createCompound();
        // All four planes share the untouched identity matrix. Their normals point along +x, -x,
        // +y and -y, each with the same offset of -37.
        handler.applyTransform(pos, Toggleable.createPlane(new Vector3(1, 0, 0), -37));
        handler.applyTransform(pos, Toggleable.createPlane(new Vector3(-1, 0, 0), -37));
        handler.applyTransform(pos, Toggleable.createPlane(new Vector3(0, 1, 0), -37));
        handler.applyTransform(pos, Toggleable.createPlane(new Vector3(0, -1, 0), -37));
        // The four planes are added as a single body.
        physics.addBody(handler, 1, 1);
        // Initialize pieces.
        pieces = new BallBody[20];
        // Centre piece.
        pieces[0] = new BallBody(physics, 768, 0, 0, 3.1f, 1, 1f, 0.95f, 0.95f);
        // Inner ring of six pieces.
        for (int i = 0; i < 6; i++) {
            float dx = (float) Math.cos(i * 2 * Math.PI / 6) * 3.1309998f;
            float dy = (float) Math.sin(i * 2 * Math.PI / 6) * 3.1309998f;
            // Odd i adds 256, and i / 2 counts 0 to 2. For example, i = 3 gives 256 + 1 = 257, so
            // the ids alternate 0, 256, 1, 257, 2, 258.
            pieces[1 + i] = new BallBody(physics, ((i & 1) == 1 ? 256 : 0) + i / 2, dx, dy, 3.1f, 1, 1f, 0.95f, 0.95f);
        }
        // Outer ring of twelve pieces with alternating radius.
        for (int i = 0; i < 12; i++) {
            int mod = i & 1;
            // Even positions sit at twice the inner-ring radius.
            float radius = (mod == 0) ? 6.2619996f : 5.27f;
            float dx = radius * (float) Math.cos((i + 0.0f) * 2 * Math.PI / 12);
            float dy = radius * (float) Math.sin((i + 0.0f) * 2 * Math.PI / 12);
            // The counter starts at 3, continuing after the inner ring. For example, i = 5 gives
            // 256 + 2 + 3 = 261.
            pieces[7 + i] = new BallBody(physics, (mod == 1 ? 256 : 0) + (i / 2) + 3, dx, dy, 3.1f, 1, 1f, 0.95f, 0.95f);
        }
        // Larger and heavier piece below the rings.
        pieces[19] = new BallBody(physics, 512, 0, -25, 4.13f, 3.0f, 1f, 0.95f, 0.95f);
    }

    @Override
    public final Action<CarromInfo, ? extends Match<CarromInfo>> createController() {
        // The copy is a new match built from the same config.
        return new StateCopy<>(this, new CarromGame(config));
    }

    @Override
    public final void update() {
    }

    @Override
    public final void advance(float delta) {
        // The base match advances first, then the physics world moves by the same delta.
        super.advance(delta);
        physics.step(delta);
    }

    public static final class CarromInfo extends Preset<CarromInfo> {

        public CarromInfo(PlayerRegistry profiles) {
            super(profiles, "carrom", 6, 0, 5, 7, 20, 2, 2, 4);
            for (int i = 0; i < 5; i++) {
                addSheet(profiles.findProfile(PlayerRegistry.AI_IDS[i]));
            }
        }

        @Override
        public final TerminalPosition createHelper(int index, Match<CarromInfo> gameState, int maskPosition) {
            // Five AI sheets are added above, so only indices 0 to 4 are accepted.
            if (index > 4) {
                throw new GdxRuntimeException("Invalid Ai Id requested");
            }
            return new TerminalPosition<>((CarromGame) gameState, maskPosition);
        }
    }
}
