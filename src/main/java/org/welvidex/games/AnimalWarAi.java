/*
 * Plays an AI seat in the card game. It takes the move from its own draw pile immediately. For
 * composite moves, while any active player is an avatar, it waits until at least 3000 ms have
 * passed since the last state change. onStateChanged restarts that timer, and the listener is
 * registered in the constructor and removed in dispose.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.TimeUtils;
import org.welvidex.backgammon.model.Match;
import org.welvidex.search.RandomMoveSelector;

public final class AnimalWarAi extends RandomMoveSelector<AnimalWar> implements Match.Listener {

    private long startTime;

    public AnimalWarAi(AnimalWar position, int mask) {
        super(position, mask);
        // Registers as a listener so that onStateChanged can reset the timer; dispose removes it again.
        position.addListener(this);
    }

    @Override
    public void dispose() {
        super.dispose();
        position.removeListener(this);
    }

    @Override
    public int pickMove(int maxExclusive) {
        int omask = position.getActiveMask();
        // Returns −1 unless one of this AI's bits is active.
        if ((mask & omask) != 0) {

            int moveIndex = -1;
            IntArray lastMoves = position.getHistory();
            // A placing move from this seat's own draw pile is returned at once; otherwise the
            // last composite move in the list is kept.
            for (int i = 0, n = lastMoves.size; i < n; i++) {
                int prevMove = lastMoves.get(i);
                if (position.rules.hasValue(prevMove) && position.rules.getPileIndex(prevMove) == AnimalWar.secondPits[bitIndex])
                    return prevMove;
                if (position.moveLists.hasValue(prevMove))
                    moveIndex = prevMove;
            }

            // When no composite move was found, or fewer than 3000 ms have passed, it returns −1
            // if any active player is an avatar. Otherwise moveIndex is returned, which is still
            // −1 if none was found.
            if (moveIndex == -1 || TimeUtils.millis() - startTime <= 3000) {

                boolean allAi = true;
                for (int i = 0; allAi && i < position.config.players.size; i++)
                    if ((1 << i & omask) != 0 && position.config.getPlayer(i).isAvatar())
                        allAi = false;

                if (!allAi)
                    return -1;
            }

            return moveIndex;

        } else
            return -1;
    }

    @Override
    public void onStateChanged() {
        // Restarts the delay on every state change.
        startTime = TimeUtils.millis();
    }

    @Override
    public void onFinish() {

    }

}
