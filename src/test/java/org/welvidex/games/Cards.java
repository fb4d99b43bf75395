package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;


import java.util.HashSet;
import java.util.Set;

import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.TableGame;

/** Builds card games as the program does and lays out cards on their tables for the tests. */
final class Cards {

    private Cards() {
    }

    static PlayerRegistry registry() {
        return DiceTestKit.registry();
    }

    /** The card of a single-deck game with this suit and rank index. */
    static SlotMap.SlotNode card(TableGame<?> g, int suit, int rank) {
        return g.cardTable.findElementById(CardUtils.packSuitIndex(suit, rank));
    }

    /** Puts the cards on top of a slot in the given order, face up or down, and rebuilds the moves. */
    static void put(TableGame<?> g, int slot, boolean faceUp, SlotMap.SlotNode... cards) {
        for (SlotMap.SlotNode c : cards) {
            if (g.cardTable.slotOf(c.key) == slot)
                g.cardTable.relocateElement(c, slot == 0 ? 1 : 0);
            g.cardTable.relocateElement(c, slot);
            CardUtils.setFaceUp(g.cardTable, c, faceUp);
        }
        g.setDirty(false);
    }

    /** Puts every card not yet in one of the kept slots onto the slot, face down. */
    static void gatherRest(TableGame<?> g, int slot, int... kept) {
        outer:
        for (SlotMap.SlotNode c : g.cardTable.elements.toArray(SlotMap.SlotNode.class)) {
            for (int k : kept)
                if (g.cardTable.slotOf(c.key) == k)
                    continue outer;
            put(g, slot, false, c);
        }
    }

    /** The pending move that takes the card to the slot. */
    static int move(TableGame<?> g, SlotMap.SlotNode c, int slot) {
        int m = g.findCard(c.key, slot);
        assertNotEquals("no move of " + CardUtils.describeCard(c) + " to " + slot, -1, m);
        return m;
    }

    /** The ids of the cards found by walking every slot; the walk must meet each card of the table once. */
    static Set<Integer> ids(TableGame<?> g) {
        Set<Integer> ids = new HashSet<>();
        int seen = 0;
        for (int s = 0; s < g.cardTable.getSlotTotal(); s++)
            for (SlotMap.SlotNode c = g.cardTable.slots[s]; c != null; c = c.prev, seen++)
                ids.add(c.index);
        assertEquals(g.cardTable.getElementCount(), seen);
        return ids;
    }

    /** How many cards of the slot face up. */
    static int faceUp(TableGame<?> g, int slot) {
        int n = 0;
        for (SlotMap.SlotNode c = g.cardTable.slots[slot]; c != null; c = c.prev)
            n += CardUtils.isFaceUp(c) ? 1 : 0;
        return n;
    }
}
