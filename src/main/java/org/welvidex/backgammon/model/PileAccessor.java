/*
 * Reads move values packed as bit fields over a SlotMap board: field 0 holds a node key, field 1 a
 * target, field 2 a pile flag and field 3, when present, flags. onChange applies a move to the
 * board by relocating the keyed node to the target. describe renders a move as slot.element =>
 * target. The getIndexed overloads take either a node or its key and turn the relocate boolean
 * into the 1 or 0 the base class expects.
 */
package org.welvidex.backgammon.model;

import org.welvidex.util2.StringUtils;

public class PileAccessor extends BitFieldView {

    public final SlotMap board;

    public PileAccessor(StateTree moveTree, SlotMap board) {
        super(moveTree, board.totalBits, board.slotBits, 1);
        this.board = board;
    }

    public PileAccessor(StateTree moveTree, SlotMap board, int offset) {
        super(moveTree, board.totalBits, board.slotBits, 1, offset);
        this.board = board;
    }

    public final int getFlags(int value) {
        return extractBits(value, 3);
    }

    public final int getNode(int value) {
        return extractBits(value, 0);
    }

    public final SlotMap.SlotNode getNodeData(int value) {
        return board.getNodeByIndex(extractBits(value, 0));
    }

    public final int getPileIndex(int value) {
        // Maps the node key from field 0 to its slot on the board; getMask keeps only the element
        // bits of the same key.
        return board.slotOf(extractBits(value, 0));
    }

    public final int getMask(int value) {
        return extractBits(value, 0) & board.elementMask;
    }

    public final int getTarget(int value) {
        return extractBits(value, 1);
    }

    public final boolean isPile(int value) {
        return extractBits(value, 2) != 0;
    }

    public final int getIndexed(SlotMap.SlotNode node, int i) {
        return getIndexed(node, i, true);
    }

    public final int getIndexed(SlotMap.SlotNode node, int i, int need) {
        return getIndexed(node, i, true, need);
    }

    @Override
    public final int getIndexed(int node, int i) {
        return getIndexed(node, i, true);
    }

    @Override
    public final int getIndexed(int node, int i, int need) {
        return getIndexed(node, i, true, need);
    }

    public final int getIndexed(SlotMap.SlotNode node, int i, boolean relocate) {
        // Passes the node's key, so the node overloads and the int overloads reach the same base
        // lookup.
        return super.getIndexed(node.key, i, relocate ? 1 : 0);
    }

    public final int getIndexed(SlotMap.SlotNode node, int i, boolean relocate, int need) {
        return super.getIndexed(node.key, i, relocate ? 1 : 0, need);
    }

    public final int getIndexed(int node, int i, boolean relocate) {
        return super.getIndexed(node, i, relocate ? 1 : 0);
    }

    public final int getIndexed(int node, int i, boolean relocate, int need) {
        return super.getIndexed(node, i, relocate ? 1 : 0, need);
    }

    @Override
    public void onChange(int move) {
        SlotMap.SlotNode node = board.getNodeByIndex(extractBits(move, 0));
        // When the pile flag is set the node moves through relocateElementWithPayload with a null
        // payload; otherwise relocateElement moves it.
        if (isPile(move))
            board.relocateElementWithPayload(node, extractBits(move, 1), null);
        else
            board.relocateElement(node, extractBits(move, 1));
    }

    @Override
    public String describe(int move) {
        // Field 3 is read and printed as hex flags only when bitLayout has eight entries.
        if (bitLayout.length / 2 == 4)
            return StringUtils.format("[%02d.%02d => %02d %s, Flags: 0x%02x]", board.slotOf(extractBits(move, 0)),
                    extractBits(move, 0) & board.elementMask, extractBits(move, 1), isPile(move) ? "Pile" : "Pawn",
                    extractBits(move, 3));
        return StringUtils.format("[%02d.%02d => %02d %s]", board.slotOf(extractBits(move, 0)),
                extractBits(move, 0) & board.elementMask, extractBits(move, 1), isPile(move) ? "Pile" : "Pawn");
    }

    public final int withValue(int existing, int f) {
        // Clears the bits selected by bitLayout[3], then ORs in f shifted by bitLayout[2]; f is
        // not masked, so it must fit that field or it sets bits outside it.
        int idx = bitLayout[2];
        int mask = bitLayout[3];
        return (existing & ~mask) | ((f) << idx);
    }

}
