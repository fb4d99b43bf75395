package org.welvidex.backgammon.model;

import com.badlogic.gdx.utils.IntArray;

/**
 * Base class for games played on the slots of a {@link SlotMap}, whose recorded
 * moves are read through a {@link PileAccessor}.
 *
 * @param <V> The {@link Preset} type that implements the rules
 *            for this match.
 */
public abstract class TableGame<V extends Preset<V>> extends Match<V> {

    public final SlotMap cardTable;
    public final StateTree moveListener;
    public PileAccessor rules;

    /**
     * The slot map is built here and placed ahead of the subclass modules, so the cast below can
     * read it from index 0.
     */
    protected TableGame(GameSetup<V> variant, int slots, int elementCount, GameModule... modules) {
        super(variant, withSlotMap(
                new SlotMap(slots, elementCount),
                modules
        ));
        this.cardTable = (SlotMap) this.modules[0];
        // Every restore clears the dirty flag, including those made through step.
        this.moveListener = new StateTree() {
            @Override
            public final void restore(int actionId) {
                super.restore(actionId);
                TableGame.this.setDirty(false);
            }
        };
        // This must run last because onFinish reads moveListener and cardTable. It runs inside the
        // constructor, so an override sees subclass fields that are not yet initialized.
        this.rules = onFinish();
    }

    // The slot map always comes first, ahead of the given modules
    private static GameModule[] withSlotMap(GameModule first, GameModule[] modules) {
        GameModule[] all = new GameModule[modules.length + 1];
        all[0] = first;
        System.arraycopy(modules, 0, all, 1, modules.length);
        return all;
    }

    protected PileAccessor onFinish() {
        return new PileAccessor(moveListener, cardTable);
    }

    @Override
    public void step(int atComponent) {
        // The base step runs before the move is restored.
        super.step(atComponent);
        moveListener.restore(atComponent);
    }

    @Override
    public final String formatState(int index) {
        return moveListener.describe(index);
    }

    protected final void stackFaceUp(final SlotMap.SlotNode node, final int slot) {
        record(rules.getIndexed(node, slot, false));
    }

    protected final void stackFaceDown(final SlotMap.SlotNode node, final int slot) {
        record(rules.getIndexed(node, slot, true));
    }

    // ---------------------------------------------------------------
    // Helper methods accessible to games, also for override
    // ---------------------------------------------------------------

    /**
     * Returns the history entry whose move carries the given node key, or -1 if there is none.
     */
    public int findSlotWithRank(int codeInHistory) {
        // Returns the raw history entry, not the index produced by mapIndex.
        final IntArray moveHistory = getHistory();
        for (int m = 0, mn = moveHistory.size; m < mn; m++) {
            final int atMovePx = moveHistory.get(m);
            // Every lookup goes through mapIndex, so overriding it changes all searches in this
            // class.
            final int slot = mapIndex(moveHistory.get(m));
            if (rules.hasValue(slot) && rules.getNode(slot) == codeInHistory) {
                return atMovePx;
            }
        }
        return -1;
    }

    /**
     * Whether the history holds a move for the key of the given node.
     *
     * @param node Slot node
     */
    public boolean isPlayable(final SlotMap.SlotNode node) {
        return hasMatch(node.key);
    }

    /**
     * Whether the history holds a move for the given node key.
     */
    public final boolean hasMatch(int codeInHistory) {
        return findSlotWithRank(codeInHistory) != -1;
    }

    /**
     * Whether the history holds a move of the given node's key to the given target.
     * A negative target gives false.
     */
    public final boolean isValidStack(final SlotMap.SlotNode node, final int targetInHistory) {
        if (targetInHistory < 0) return false;
        final IntArray moveHistory = getHistory();
        final int codeInHistory = node.key;
        for (int m = 0, mn = moveHistory.size; m < mn; m++) {
            final int slot = mapIndex(moveHistory.get(m));
            if (rules.hasValue(slot)) {
                final int code = rules.getNode(slot);
                final int position = rules.getTarget(slot);
                if (code == codeInHistory && targetInHistory == position) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether two moves in the history go to the same target with different node keys.
     */
    public boolean hasPair() {
        final IntArray moveHistory = getHistory();
        boolean found = false;
        // Compares each pair of entries once and stops at the first match. Entries with no value
        // are ignored.
        for (int m = 0, mn = moveHistory.size; !found && m < mn; m++) {
            final int firstMove = mapIndex(moveHistory.get(m));
            if (rules.hasValue(firstMove)) {
                final int firstIds = rules.getNode(firstMove);
                final int firstPos = rules.getTarget(firstMove);
                for (int m2 = m + 1; !found && m2 < mn; m2++) {
                    final int secondMove = mapIndex(moveHistory.get(m2));
                    if (rules.hasValue(secondMove)) {
                        final int secondIds = rules.getNode(secondMove);
                        final int secondPos = rules.getTarget(secondMove);
                        found = firstPos == secondPos && firstIds != secondIds;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Returns the history entry that moves the given node key to the given target, or -1 if
     * there is none or the target is negative.
     */
    public final int findCard(int codeInHistory, int targetInHistory) {
        // Same search as isValidStack, but returns the raw history entry.
        if (targetInHistory < 0) return -1;
        final IntArray moveHistory = getHistory();
        for (int m = 0, mn = moveHistory.size; m < mn; m++) {
            final int slot = mapIndex(moveHistory.get(m));
            if (rules.hasValue(slot)) {
                final int code = rules.getNode(slot);
                final int position = rules.getTarget(slot);
                if (code == codeInHistory && targetInHistory == position) {
                    return moveHistory.get(m);
                }
            }
        }
        return -1;
    }

    /**
     * Maps a history entry to the move index read by {@link #rules}; identity by default.
     */
    public int mapIndex(int cur) {
        return cur;
    }
}
