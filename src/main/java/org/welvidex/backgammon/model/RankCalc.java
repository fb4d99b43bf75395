package org.welvidex.backgammon.model;

public final class RankCalc {

    // Maps a point count to a tier, with the step width of 4 points restarting at each band.
    public static int tierOf(int points) {
        // Negative counts also land in tier 1.
        if (points < 4)
            return 1;
        if (points < 8)
            return 2;
        // Examples: 8 gives 3, 23 gives 6, 24 gives 7, 71 gives 18, 72 gives 19, 108 gives 28.
        if (points < 24)
            return 3 + ((points - 8) / 4);
        if (points < 36)
            return 7 + ((points - 24) / 4);
        if (points < 72)
            return 10 + ((points - 36) / 4);
        if (points < 108)
            return 19 + ((points - 72) / 4);
        return 28 + ((points - 108) / 4);
    }

}
