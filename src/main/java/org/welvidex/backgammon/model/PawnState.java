package org.welvidex.backgammon.model;

import org.welvidex.util2.StringUtils;

/**
 * Encodes a board node together with its sub index in a state value
 */
public final class PawnState extends BitFieldView {
    public final SlotMap board;

    public PawnState(StateTree container, SlotMap board) {
        this(container, board, 16 /*stackCount*/);
    }

    public PawnState(StateTree container, SlotMap board, int stackCount) {
        super(container, board.totalBits, stackCount);

        this.board = board;
    }

    /**
     * @return The {@link SlotMap.SlotNode} associated with the piece &lt;stackValue>
     */
    public final SlotMap.SlotNode getPieceAt(SlotMap holder, int stackValue) {
        return holder.getNodeByIndex(getPawnFirst(stackValue));
    }

    public final int getPawnFirst(int stackValue) {
        return container.getValue(stackValue, 0);
    }

    public final int getPawnSecond(int stackValue) {
        return container.getValue(stackValue, 1);
    }

    /**
     * @param piece    The piece, board position
     * @param subValue Relative Position
     */
    public final int encode(final SlotMap.SlotNode piece, final int subValue) {
        return container.encode(slot, piece.key, subValue);
    }

    @Override
    public final void onChange(int value) {
        final SlotMap.SlotNode slot = board.getNodeByIndex(getPawnFirst(value));
        board.setNodeSubIndex(slot, getPawnSecond(value));
    }

    @Override
    public final String describe(int value) {
        return StringUtils.format("%08x BoardPawn State", new Object[]{value});
    }
}
