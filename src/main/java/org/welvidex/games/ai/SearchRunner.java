package org.welvidex.games.ai;

import com.badlogic.gdx.utils.Disposable;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.search.BitIndexedResource;
import org.welvidex.search.MoveSelector;
import org.welvidex.search.TimeBoundedTask;

/**
 * Plays a match out by itself: each call picks a move for the seat that is active, through the AI
 * that the game's own preset gives that seat (Preset.createHelper).
 */
public final class SearchRunner<V extends Preset<V>> implements Disposable {

    private final Match<V> match;
    private final BitIndexedResource[] helpers;

    public SearchRunner(Match<V> match) {
        this.match = match;
        final V game = match.config.game;
        this.helpers = new BitIndexedResource[match.config.players.size];
        for (int seat = 0; seat < helpers.length; seat++)
            helpers[seat] = game.createHelper(profileIndex(game, match.config.getPlayer(seat)), match, seat);
    }

    /**
     * The AI level of a seat: the index of its profile among the preset's AI profiles, 0 when the
     * preset does not list it.
     */
    private static int profileIndex(Preset<?> game, PlayerProfile player) {
        for (int i = 0; i < game.sheets.size; i++)
            if (game.sheets.get(i).getEffectiveId().equals(player.getEffectiveId()))
                return i;
        return 0;
    }

    /**
     * Asks the AI of each active seat in turn, from the lowest seat.
     *
     * @return the first move chosen, or -1 when no active seat's AI picks one
     */
    public int nextMove() {
        final int active = match.getActiveMask();
        for (int seat = 0; seat < helpers.length; seat++) {
            if ((active & (1 << seat)) == 0 || helpers[seat] == null)
                continue;
            final int move = pickMove(helpers[seat], active);
            if (move != -1)
                return move;
        }
        return -1;
    }

    private static int pickMove(BitIndexedResource helper, int activeMask) {
        if (helper instanceof MoveSelector)
            return ((MoveSelector) helper).pickMove(activeMask);
        if (helper instanceof TimeBoundedTask) {
            ((TimeBoundedTask) helper).advance();
            return ((TimeBoundedTask) helper).getResult();
        }
        return -1;
    }

    @Override
    public void dispose() {
        for (BitIndexedResource helper : helpers)
            if (helper != null)
                helper.dispose();
    }
}
