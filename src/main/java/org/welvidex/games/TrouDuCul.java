/*
 * Sets up a card table where slot 4 is the deck and slots 0 to 3 belong to players. The
 * constructor builds 52 cards, or 32 when the deck.32 option is on, shuffles them and deals an
 * equal share to each player. update records no moves.
 */
package org.welvidex.games;

import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.TableGame;

public final class TrouDuCul extends TableGame<TrouDuCul.TrouDuCulProfile> {

    public final static int[] suits = {0, 1, 2, 3};


    private TrouDuCul(final GameSetup<TrouDuCulProfile> config) {
        // The element count multiplies before dividing, so it reduces to the whole deck: 4 players
        // times 52 over 4 is 52.
        super(config,
                5, //deck + 4 players
                config.players.size * (config.options.getBoolean("deck.32") ? 32 : 52) / config.players.size);


        // Cards per player, rounded down: 52 over 3 players gives 17, so 51 cards are built.
        final int decksize = (config.options.getBoolean("deck.32") ? 32 : 52) / config.players.size;
        for (int i = 0; i < config.players.size * decksize; ++i) {
            final int suit = i % 4;
            final int rank;
            // The first four cards get rank 1 (6 for 32 cards), the next four get 0, and each
            // later group of four drops one rank from 12. With 52 cards, i 48 to 51 get rank 2;
            // with 32 cards, the last group gets 7, so ranks 1 to 5 do not appear.
            if (i < 4) rank = config.options.getBoolean("deck.32") ? 6 : 1;
            else if (i < 8) rank = 0;
            else rank = 12 - ((i - 8) / 4);

            final SlotMap.SlotNode g = new SlotMap.SlotNode(CardUtils.packSuitIndex(suit, rank), 1);
            cardTable.addElement(g, 4);
        }
        cardTable.shuffleSlot(4);

        //Build initial stacks for player
        for (int slot = 0; slot < config.players.size; ++slot) {
            for (int i = 0; i < decksize; ++i) {
                // Each card gets sub index 1 before the top of the deck moves to the player's
                // slot; suits maps player number 0 to 3 to its slot.
                cardTable.setNodeSubIndex(cardTable.slots[4], 1);
                cardTable.relocateElement(cardTable.slots[4], suits[slot]);

            }
        }

    }

    @Override
    public final Action<TrouDuCulProfile, TrouDuCul> createController() {
        return new StateCopy<>(this, new TrouDuCul(config));
    }

    @Override
    public final void update() {

    }


    public static final class TrouDuCulProfile extends Preset<TrouDuCulProfile> {

        public TrouDuCulProfile(final PlayerRegistry registry) {
            // deck.32 defaults to false, which selects the 52-card deck.
            super(registry, "trou.du.cul", 12, 3, 3, 7, 5, 0, 3, 4, 5, 6, 7);
            addBool("deck.32", false);
        }
    }
}
