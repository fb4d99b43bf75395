/*
 * A table game with no per-turn logic: update is empty, and a controller is a StateCopy that pairs
 * the live game with a fresh instance built from the same setup. Its nested preset adds a variant
 * option with values 0, 1 and 2 and offers no AI helper.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.GdxRuntimeException;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.search.BitIndexedResource;

public final class PachisiGame extends TableGame<PachisiGame.PachisiInfo>
{
    private PachisiGame(GameSetup<PachisiInfo> config)
    {
        super(config, 77, 16, new IntValueArray(2));

    }

    @Override
    public Action<PachisiInfo, ? extends Match<PachisiInfo>> createController()
    {
        return new StateCopy<>(this, new PachisiGame(this.config));
    }

    @Override
    public void update()
    {
    }

    public static final class PachisiInfo extends Preset<PachisiInfo>
    {
        public PachisiInfo(PlayerRegistry profileRegistry)
        {
            super(profileRegistry, "pachisi", 20, 4, 1, 4, 30, 0, 2, 3, 4);
            addSet("variant", 0, 1, 2);
        }

        @Override
        public BitIndexedResource createHelper(int ai, Match<PachisiInfo> model, int playerSide)
        {
            // Every AI id ends here, so this preset can never create a computer opponent.
            throw new GdxRuntimeException("Invalid Ai Id requested");
        }
    }

}
