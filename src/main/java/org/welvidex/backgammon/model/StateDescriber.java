/*
 * Tracks turn order on top of a move tree: onChange advances the match's active-player mask, and
 * describe prints a move with the current and next player numbers.
 */
package org.welvidex.backgammon.model;

import org.welvidex.util2.StringUtils;

public class StateDescriber<V extends Preset<V>> extends BitFieldView {

    private final Match<V> state;

    public StateDescriber(TableGame<V> state) {
        this(state, state.moveListener);
    }

    private StateDescriber(Match<V> state, StateTree moveTree) {
        super(moveTree);
        this.state = state;
    }

    @Override
    public void onChange(int move) {
        state.rotateMask();
    }

    @Override
    public final String describe(int move) {
        // rotate the active-player mask left by one within the player count
        int maskA = state.getActiveMask() << 1;
        // Example with 3 players and mask 0b100: maskA is 0b1000, rm keeps 0, addB wraps the
        // overflow bit to 1, so the output reads 2 => 0.
        int rm = (1 << state.config.players.size) - 1 & maskA;
        int addB = maskA >> state.config.players.size & 1;
        rm |= addB;
        return StringUtils.format("%08x [Next Player %x => %x]", move, Integer.numberOfTrailingZeros(state.getActiveMask()),
                Integer.numberOfTrailingZeros(rm));
    }

}
