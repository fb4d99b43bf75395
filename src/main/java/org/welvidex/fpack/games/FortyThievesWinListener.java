/*
 * Logs an analytics event when a Forty Thieves match finishes, but only when its flags exceed the
 * definition's default value and the setup options contain a "deal" entry. For variant 8 and deal
 * 3, the event is "fortythieves_8" with parameter "deal_3". win_rate is 1 when the result is 1 and
 * 0 otherwise.
 */
package org.welvidex.fpack.games;

import org.welvidex.backgammon.model.Match;
import org.welvidex.games.FortyThieves;
import org.welvidex.games.FortyThieves.FortyThievesDef;

final class FortyThievesWinListener extends Match.NullListener {

    final FortyThievesGame owner;
    final FortyThieves fortyThieves;

    FortyThievesWinListener(FortyThievesGame owner, FortyThieves fortyThieves) {
        this.owner = owner;
        this.fortyThieves = fortyThieves;
    }

    @Override
    public final void onFinish() {
        // 0: strict
        // 8: josephine
        if(fortyThieves.getFlags() > ((FortyThievesDef) fortyThieves.getConfig().game).defaultValue && fortyThieves.getConfig().getOptions().contains("deal"))
            owner.context.listener.logEventWithParams("fortythieves_"+fortyThieves.getConfig().getOptions().getInteger("variant"), "deal_"+fortyThieves.getConfig().getOptions().getInteger("deal"),
                "win_rate", fortyThieves.getResult() == 1 ? 1L : 0L);
    }
}
