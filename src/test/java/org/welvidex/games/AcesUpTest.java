package org.welvidex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.SlotMap;

/** Tableaux are slots 0-4, the draw pile 5 and the discards 6. */
public class AcesUpTest {

    private final AcesUp.AcesUpProfile settings = new AcesUp.AcesUpProfile(Cards.registry());

    private AcesUp deal(int variant) {
        GameSetup<AcesUp.AcesUpProfile> setup = settings.createRunOfSize(1);
        setup.options.putInteger(AcesUp.PREF_VARIANT, variant);
        return new AcesUp(setup);
    }

    @Test
    public void eachVariantDealsOneRow() {
        int[][] decks = {{52, 52, 4}, {104, 104, 4}, {78, 78, 5}};
        for (int v = 0; v < 3; v++) {
            AcesUp g = deal(v);
            assertEquals(decks[v][0], g.cardTable.getElementCount());
            assertEquals(decks[v][1], Cards.ids(g).size());
            for (int t = 0; t < 5; t++)
                assertEquals(t < decks[v][2] ? 1 : 0, g.cardTable.getSlotCount(t));
            assertEquals(decks[v][0] - decks[v][2], g.cardTable.getSlotCount(5));
            assertTrue(g.containsPending(g.initialCount));
        }
    }

    /** Lays the card under the five of spades and the other aces on the tableaux, and discards the rest. */
    private static AcesUp lastDiscard(AcesUp g, SlotMap.SlotNode under) {
        Cards.gatherRest(g, 6);
        Cards.put(g, 0, true, under, Cards.card(g, 0, 4));
        Cards.put(g, 1, true, Cards.card(g, 0, 0));
        Cards.put(g, 2, true, Cards.card(g, 2, 0));
        Cards.put(g, 3, true, Cards.card(g, 3, 0));
        // The five of spades goes, as the ace of spades outranks it.
        g.step(Cards.move(g, Cards.card(g, 0, 4), 6));
        return g;
    }

    @Test
    public void fourAcesLeftWin() {
        AcesUp g = deal(0);
        lastDiscard(g, Cards.card(g, 1, 0));
        assertEquals(1, g.getResult());
        assertEquals(50, g.getRules().getSlotValue(0));
    }

    @Test
    public void anotherCardLeftLoses() {
        AcesUp g = deal(0);
        lastDiscard(g, Cards.card(g, 1, 9));
        assertEquals(0, g.getResult());
    }
}
