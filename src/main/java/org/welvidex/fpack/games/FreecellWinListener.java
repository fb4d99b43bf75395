/*
 * On finish, logs a "freecell" event when the match flags exceed the definition's default value
 * and the options hold a "deal". Deal 12 yields the parameter "deal_12", with win_rate 1 for
 * result 1 and 0 otherwise.
 */
package org.welvidex.fpack.games;

import org.welvidex.backgammon.model.Match;
import org.welvidex.games.FreeCell;
import org.welvidex.games.FreeCell.FreeCellDef;

final class FreecellWinListener extends Match.NullListener {

    final FreecellGame owner;
    final FreeCell freeCell;

    FreecellWinListener(FreecellGame owner, FreeCell freeCell) {
        this.owner = owner;
        this.freeCell = freeCell;
    }

    @Override
    public final void onFinish() {
        if(freeCell.getFlags() > ((FreeCellDef) freeCell.getConfig().game).defaultValue && freeCell.getConfig().getOptions().contains("deal"))
            owner.context.listener.logEventWithParams("freecell", "deal_"+freeCell.getConfig().getOptions().getInteger("deal"),
                "win_rate", freeCell.getResult() == 1 ? 1L : 0L);
    }
}
