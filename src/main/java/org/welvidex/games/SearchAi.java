package org.welvidex.games;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.IntArrayPool;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.search.MoveSelector;

/**
 * AI for Nordic Crapette that searches ahead through its own moves, avoiding states
 * already visited, and remembers the state reached by its chosen move.
 */
public final class SearchAi extends MoveSelector implements Match.Listener {

    private final NordiqueCrapetteGame game;
    private final IntArrayPool pathPool;
    private Array<int[]> history = new Array<>();
    /**
     * -2 means no move chosen yet this turn; pickMove returns -1 when it is not this player's
     * turn.
     */
    private int cachedMove = -2;
    /**
     * State reached by the chosen move; onStateChanged compares it with the live state to continue the
     * chain.
     */
    private int[] savedPath;

    protected SearchAi(NordiqueCrapetteGame game, int owner) {
        super(owner);
        this.game = game;
        game.addListener(this);
        // Every array obtained from pathPool goes back through free or freeAll; history owns the
        // ones it holds.
        this.pathPool = new IntArrayPool(game);
    }

    @Override
    public void dispose() {
        game.removeListener(this);
        super.dispose();
    }

    @Override
    public void onStateChanged() {
        cachedMove = -2;
        int[] current = game.saveState(pathPool.obtain());
        // The chain goes on only if the lowest set bit of the active mask is still this player,
        // the game is running and the state is the one savedPath predicted. savedPath then moves
        // into history rather than being freed.
        if (Integer.numberOfTrailingZeros(game.getActiveMask()) == bitIndex && !game.isFinished() && savedPath != null && Match.sameState(current, savedPath)) {
            // Update current path
            pathPool.free(current);
            history.add(savedPath);
            savedPath = null;
        } else {
            pathPool.free(current);
            clearCache();
        }
    }

    private void clearCache() {
        pathPool.freeAll(history);
        history.clear();
        if (savedPath != null) {
            pathPool.free(savedPath);
            savedPath = null;
        }
    }

    @Override
    public void onFinish() {
    }

    @Override
    public int pickMove(int inRange) {
        if (game.getActiveMask() != mask || game.isFinished()) {
            clearCache();
            return -1;
        }
        // Repeated calls within a turn reuse the first result.
        if (cachedMove != -2) return cachedMove;

        // The search steps the live game, so it stays paused until loadState below restores the
        // start state.
        game.pause();
        int[] currentState = game.saveState(pathPool.obtain());
        // The last stored state is popped because currentState is added again below; any other
        // state breaks the chain.
        if (history.size != 0 && Match.sameState(currentState, history.peek())) {
            pathPool.free(history.pop());
        } else {
            pathPool.freeAll(history);
            history.clear();
        }
        if (savedPath != null) {
            pathPool.free(savedPath);
            savedPath = null;
        }

        history.add(currentState);
        // Lookahead states pushed beyond this size are freed after the search.
        final int historySize = history.size;

        // getHistory() holds the candidate actions; with a single one, a filled reserve or no
        // movable card, one plain search is done.
        boolean topParsing = game.getHistory().size == 1;
        if (topParsing || game.countEmptyWaste() > 0 || game.findMovableCard() == -1) {
            cachedMove = searchAction(currentState);
            savedPath = game.saveState(pathPool.obtain());
        } else {
            // Search ahead while the evaluation stays the same, at most 15 moves deep
            int currentActiveMask = game.evaluateMove(bitIndex);
            int haction2 = game.findMovableCard();
            int attempts = 0;
            int[] path = currentState;
            int evaluation = currentActiveMask;
            int haction1 = -1;
            // Lookahead goes on while evaluateMove keeps its value from before the search and
            // fewer than 15 moves are made; every state stepped through goes into history so later
            // searches avoid it.
            while (!game.isFinished() && evaluation == currentActiveMask) {
                if (!game.isMovable(haction1) && attempts != 15) {
                    haction1 = searchAction(path);
                    path = game.saveState(pathPool.obtain());
                    history.add(path);
                    if (attempts == 0) {
                        cachedMove = haction1;
                        savedPath = pathPool.obtain();
                        // Keep the state reached by the first move to recognise it on the next turn
                        System.arraycopy(path, 0, savedPath, 0, path.length);
                    }
                    evaluation = game.evaluateMove(bitIndex);
                    attempts++;
                } else {
                    // The fallback uses the card found before the lookahead; savedPath is dropped
                    // so the next turn starts a fresh chain.
                    cachedMove = haction2;
                    if (savedPath != null) {
                        pathPool.free(savedPath);
                        savedPath = null;
                    }
                    break;
                }
            }
        }

        game.loadState(currentState, false, true, true);
        while (history.size > historySize)
            pathPool.free(history.pop());
        game.resume();
        return cachedMove;
    }

    // Whether a reserve slot shows the card of the same suit with the index just below
    private boolean hasAdjacentCard(SlotMap.SlotNode card) {
        final int suit = CardUtils.getSuit(card);
        final int cardIdAdj = CardUtils.getIndex(card) - 1;
        for (int i = 0; i < 5; ++i) {
            SlotMap.SlotNode otherCard = game.cardTable.slots[NordiqueCrapetteGame.reserveSlots[i]];
            if (otherCard != null && CardUtils.getSuit(otherCard) == suit
                && CardUtils.getIndex(otherCard) == cardIdAdj)
                return true;
        }
        return false;
    }

    private int searchAction(int[] currentState) {
        // Candidates are tried in list order and the first one leading to an unvisited state wins.
        for (int i = 0; i < game.getHistory().size; i++) {
            final int c = game.getHistory().get(i);
            // Between two waste piles, only moves landing on a card, or uncovering a card
            // whose lower neighbour of the same suit shows on a reserve, are tried
            if (game.rules.hasValue(c) && NordiqueCrapetteGame.isWasteIndex(game.rules.getTarget(c)) && NordiqueCrapetteGame.isWasteIndex(game.rules.getPileIndex(c))) {
                if (!((game.rules.getMask(c) == 0 && !game.cardTable.isSlotEmpty(game.rules.getTarget(c))) ||
                    game.rules.getMask(c) > 0 && hasAdjacentCard(game.cardTable.getNodeByIndex(game.rules.getNode(c) - 1))))
                    continue;
            }
            // Skip moving onto an empty waste pile
            if (game.rules.hasValue(c) && NordiqueCrapetteGame.isWasteIndex(game.rules.getTarget(c)) && NordiqueCrapetteGame.isWasteIndex(game.rules.getPileIndex(c))
                && (game.cardTable.getSlotCount(game.rules.getTarget(c)) == 0 && game.rules.getMask(c) == 0))
                continue;
            // Try playing that action
            game.step(c);
            boolean allowed = true;
            // Visited-state checks apply only while the turn stays with this player.
            if (!game.isFinished() && Integer.numberOfTrailingZeros(game.getActiveMask()) == bitIndex) {
                // Avoid state already visited (looping forever)
                int[] current = game.saveState(pathPool.obtain());
                int size = history.size;
                for (int j = 0; allowed && j < size; ++j)
                    allowed = !Match.sameState(current, history.get(j));
                pathPool.free(current);
            }
            if (allowed) {
                // The game is left in the stepped state; pickMove restores it.
                return c;
            }
            game.loadState(currentState, false, true, true);
        }
        // Must return something in any case. Play random move
        Gdx.app.log("CrapetteNordiqueAi", "No valid action found : playing a random one");
        int action = game.getHistory().random();
        // Stepped as well, so the caller's saveState sees the move.
        game.step(action);
        return action;
    }
}
