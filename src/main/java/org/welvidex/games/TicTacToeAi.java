/*
 * Picks tic-tac-toe moves with a negamax search over two 9-bit masks, one per side. advance has to
 * run first: it records whether this side is to move and rebuilds the masks from the board slots.
 * getResult then searches from that snapshot and keeps the root move with the best score. It turns
 * that cell into a move of the top piece in this side's supply slot, or returns -1 when it is not
 * this side's turn or no move was kept.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.TimeUtils;
import org.welvidex.backgammon.model.Slot;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.search.TimeBoundedTask;

/**
 * Negamax avec alpha-beta pruning sur les bitmasks 9 cases.
 * Position "ownBits"/"oppBits" representent les cases cochees de chaque joueur.
 * Convention : case i = bit i (ligne = i/3, col = i%3).
 */
public final class TicTacToeAi extends TimeBoundedTask {

    private final TicTacToe game;
    private final int maxDepth;

    private boolean myTurn;
    private int ownBits, oppBits;
    private int nodes;
    private int bestMove;

    public TicTacToeAi(final TicTacToe game, final int side, final int maxDepth) {
        super(side, 1000);
        this.game = game;
        this.maxDepth = maxDepth;
    }

    @Override
    public final void advance() {
        myTurn = this.bitIndex == (game.getActiveMask() - 1);
        ownBits = oppBits = 0;
        for (int i = 0; i < 9; i++) {
            final Slot e = game.cardTable.slots[i];
            if (e == null) continue;
            if (TicTacToe.sideOf(e.index) == this.bitIndex) ownBits |= (1 << i);
            else oppBits |= (1 << i);
        }
    }

    @Override
    public final int getResult() {
        if (!myTurn) return -1;
        bestMove = -1;
        final int depth = maxDepth;
        nodes = 0;
        TimeUtils.nanoTime();
        negamax(ownBits, oppBits, -Integer.MAX_VALUE, Integer.MAX_VALUE, depth);

        if (bestMove == -1) return -1;
        final SlotMap.SlotNode h = game.cardTable.slots[TicTacToe.playerSlots[bitIndex]];
        // numberOfTrailingZeros turns the one-bit bestMove into its cell index: 0b100 gives cell
        // 2.
        return game.rules.getIndexed(h, Integer.numberOfTrailingZeros(bestMove), true);
    }


    private int negamax(final int my, final int opp, int alpha, int beta, final int depth) {
        ++nodes;
        // Scores are from the view of the side to move, so a win by the opponent, who has just
        // moved, scores -1.
        if (isWin(opp)) return -1;      //l'autre a gagné
        if (isWin(my)) return 1;      //moi je viens de gagner
        // empty also has every bit above 8 set, so a full board makes it exactly ~0x1FF; a stop,
        // zero depth or a full board each score a draw, 0.
        final int empty = ~(my | opp);
        // ~0x1FF: none of the 9 cells is empty
        if (stopped || (depth == 0) || (empty == ~0x1FF)) return 0;

        int best = -Integer.MAX_VALUE;
        final int next = depth - 1;
        for (int bit = empty; bit != ~0x1FF; ) {
            // bit & -bit isolates the lowest set bit, so cells are tried from index 0 up and the
            // high bits are what remains at the end. With cells 0, 1, 3 and 4 taken, the first
            // mask is 0b100.
            final int mask = bit & (-bit);
            bit ^= mask;
            // The sides swap roles and the child's score is negated, with the alpha-beta window
            // negated and flipped to match.
            final int score = -negamax(opp, my | mask, -beta, -alpha, next);
            if (score >= beta) return score;
            if (score > best) {
                // Only root moves are stored, and a later root move replaces bestMove only with a
                // strictly higher score.
                if (depth == maxDepth) bestMove = mask;
                best = score;
                if (score > alpha) best = alpha = score;
            }
        }

        return best;
    }

    /**
     * m >> 1 & m & m >> 2 keeps bit i only where cells i, i+1 and i+2 are all set, and the mask of
     * bits 0, 3 and 6 limits that to row starts; the shifts by 3 and 6 do the same for columns,
     * and the last two masks are cells 0, 4, 8 and 2, 4, 6.
     */
    private static boolean isWin(final int m) {
        if (((m >> 1 & m & m >> 2) & 0b001001001) != 0) return true;
        if (((m >> 3 & m & m >> 6) & 0b000000111) != 0) return true;
        if ((m & 0b100010001) == 0b100010001) return true;
        if ((m & 0b001010100) == 0b001010100) return true;
        return false;
    }
}
