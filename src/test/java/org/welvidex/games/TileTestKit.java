package org.welvidex.games;

import com.badlogic.gdx.math.MathUtils;

import org.welvidex.backgammon.model.PlayerRegistry;

/** The players as GameSession builds them, with libGDX's random numbers seeded so each deal repeats. */
final class TileTestKit {

    private TileTestKit() {
    }

    static PlayerRegistry registry(long seed) {
        MathUtils.random.setSeed(seed);
        return DiceTestKit.registry();
    }
}
