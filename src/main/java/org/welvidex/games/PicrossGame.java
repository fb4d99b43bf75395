/*
 * A match with no board state or move logic: update does nothing, and a controller is a StateCopy
 * that pairs the game with a fresh instance built from the same setup. The nested preset only
 * passes fixed settings to its Preset base.
 */
package org.welvidex.games;

import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.StateCopy;

public final class PicrossGame extends Match<PicrossGame.PicrossInfo>
{
    private PicrossGame(GameSetup<PicrossInfo> config)
    {
        super(config);
    }

    @Override
    public Action<PicrossInfo, PicrossGame> createController()
    {
        return new StateCopy<>(this, new PicrossGame(this.config));
    }

    @Override
    public void update()
    {
    }

    public static final class PicrossInfo extends Preset<PicrossInfo>
    {
        public PicrossInfo(PlayerRegistry profileRegistry)
        {
            super(profileRegistry, "picross", 20, 0, 5, 4, 10, 0, 1);
        }
    }
}
