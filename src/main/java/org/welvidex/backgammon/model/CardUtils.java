package org.welvidex.backgammon.model;

import com.badlogic.gdx.utils.GdxRuntimeException;

/**
 * Static helpers for card ids packed in slot nodes, and predicates on these nodes.
 */
public final class CardUtils {

    /**
     * Suit indices are 0 Spades, 1 Hearts, 2 Squares, 3 Clubs and 4 Trump, as used by isBlack,
     * isRed and isTrump.
     */
    public static final String[] cardSuits = new String[]{
            "Spades", "Hearts", "Squares", "Clubs", "Trump"
    };
    public static final String[] cardRanks = new String[]{
            "Ace", "2", "3", "4", "5", "6", "7", "8", "9", "10", "Jack", "Queen", "King"
    };
    /**
     * Tarot plain suits have 14 ranks, with Knight between Jack and Queen.
     */
    public static final String[] cardRanksWithKnight = new String[]{
            "Ace", "2", "3", "4", "5", "6", "7", "8", "9", "10", "Jack", "Knight", "Queen", "King"
    };

    public static final String[] deckNames = new String[]{
            "Playing", "Memory", "War", "Tarot"
    };

    /**
     * Adds every card of the deck to one slot. Other card sets add nothing.
     *
     * @param cardSet 0 for playing cards, 3 for tarot cards
     * @param table
     * @param slot
     */
    public static void dealSuits(final int cardSet, final SlotMap table, final int group, int slot) {
        // Set 3 deals five suits, 4×14 + 22 = 78 cards. Set 0 deals four suits, 4×13 = 52 cards.
        switch (cardSet) {
            case 3: {
                for (int i = 0; i < 5; i++) dealCards(cardSet, table, i, group, slot);
                break;
            }
            case 0: {
                for (int i = 0; i < 4; i++) dealCards(cardSet, table, i, group, slot);
                break;
            }
        }
    }

    public static void dealCards(final int cardSet, final SlotMap table, final int suit, final int group, int slot) {
        switch (cardSet) {
            case 3: {
                // The trump suit has 22 ranks, 0 to 21.
                int nr = suit == 4 ? 22 : 14;
                for (int rank = 0; rank < nr; rank++) {
                    // Bits 0–6 hold the rank, 7–11 the suit, 12–16 the group and 17–21 the type.
                    // Nothing is masked on packing, so values must fit their fields. For example,
                    // type 3, group 0, suit 4, rank 21 gives 393216 + 512 + 21 = 393749.
                    final int data = packTypeGroupSuitIndex(cardSet, group, suit, rank);
                    table.addElement(new SlotMap.SlotNode(data), slot);
                }
                break;
            }
            case 0: {
                for (int rank = 0; rank < 13; rank++) {
                    final int data = packTypeGroupSuitIndex(cardSet, group, suit, rank);
                    table.addElement(new SlotMap.SlotNode(data), slot);
                }
                break;
            }
        }
    }

    /**
     * Sets whether the card is face up, kept in the lowest bit of its value.
     */
    public static void setFaceUp(SlotMap table, SlotMap.SlotNode slot, boolean face) {
        // Face state is kept in value, apart from the card id in index, so turning a card does not
        // change its identity.
        table.setNodeSubIndex(slot, (slot.value & ~1) | (face ? 1 : 0));
    }

    /**
     * @param slot
     * @return {@code true} if {@link #getRank} of the card is below 9
     */
    public static boolean isLowCard(SlotMap.SlotNode slot) {
        return getRank(slot) < 9;
    }

    /**
     * @param slot
     * @return {@code true} if {@link #getRank} of the card is 1 or between 3 and 8
     */
    public static boolean isSimpleRank(SlotMap.SlotNode slot) {
        int rank = getRank(slot);
        return rank == 1 || rank == 3
                || rank == 4 || rank == 5
                || rank == 6 || rank == 7
                || rank == 8;
    }

    /**
     * @param slot
     * @param ordering 0: ace high; 1 and 2: by index; 3: tarot, ace high
     * @return
     */
    public static int getRankOrder(final SlotMap.SlotNode slot, int ordering) {
        int rank = getIndex(slot);
        switch (ordering) {
            case 0:
                // Ace high: index 0 (Ace) becomes 12, and the rest shift down by one, so King (12)
                // becomes 11.
                return rank != 0 ? rank - 1 : cardRanks.length - 1;
            case 1:
                return rank;
            case 2:
                return rank;
            // For trumps, index 0 becomes 21, above all others. In plain tarot suits the Ace
            // becomes 13, above King at 12.
            case 3: {
                if (getSuit(slot) == 4) {
                    return rank != 0 ? rank - 1 : 21;
                }
                return rank != 0 ? rank - 1 : 13;
            }

            default:
                throw new GdxRuntimeException("Unsupported ordering constant: " + ordering);
        }
    }

    /**
     * Card is black: Spades or Clubs
     *
     * @param slot
     * @return {@code true} if the suit of the card is black
     */
    public static boolean isBlack(SlotMap.SlotNode slot) {
        int suit = getSuit(slot);
        return suit == 0 || suit == 3;
    }

    /**
     * Card is red: Hearts or Squares
     *
     * @param slot
     * @return {@code true} if the suit of the card is red
     */
    public static boolean isRed(SlotMap.SlotNode slot) {
        int suit = getSuit(slot);
        return suit == 2 || suit == 1;
    }

    /**
     * Card is a trump
     *
     * @param slot
     * @return {@code true} if the card is a trump
     */
    public static boolean isTrump(SlotMap.SlotNode slot) {
        return getSuit(slot) == 4;
    }

    /**
     * Walks back from {@code start} through the previous nodes.
     *
     * @return {@code true} if the 12-bit code of any node is (suit1, rank1) or (suit2, rank2).
     */
    public static boolean containsCard(final SlotMap.SlotNode start, int suit1, int rank1, int suit2, int rank2) {
        // The codes ignore type and group, so a card of that suit and rank from any deck or group
        // matches.
        int capture1 = packSuitIndex(suit1, rank1);
        int capture2 = packSuitIndex(suit2, rank2);
        // The walk includes start itself and then follows prev.
        for (SlotMap.SlotNode node = start; node != null; node = node.prev) {
            int code = getCode(node);
            if (code == capture1 || code == capture2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the winning card from {@code start} on, where cards of suit {@code flag} beat the lead
     * suit, and returns its position counted from {@code nr}, modulo {@code host}.
     */
    public static int findBestIndex(SlotMap.SlotNode start, int host, int flag, int nr) {
        // The first card leads. A card of suit flag becomes the new lead, so later cards beat it
        // only with a higher flag-suit rank. For no trumps, pass a flag that no card has.
        // Positions count from nr: with nr 2 and host 4, a win by the third card (position 4)
        // returns 0.
        int bestIndex = nr;
        int lead = getSuit(start);
        int bestRank = getRankOrder(start, 0);
        for (SlotMap.SlotNode node = start.next; node != null; node = node.next) {
            nr++;
            int suit = getSuit(node);
            if (suit == lead) {
                if (getRankOrder(node, 0) > bestRank) {
                    bestIndex = nr;
                    bestRank = getRankOrder(node, 0);
                }
            } else if (suit == flag) {
                bestIndex = nr;
                bestRank = getRankOrder(node, 0);
                lead = suit;
            }
        }
        return bestIndex % host;
    }

    public static boolean isFaceDown(final SlotMap.SlotNode node) {
        return (node.value & 1) == 0;
    }

    public static boolean isFaceUp(final SlotMap.SlotNode node) {
        return (node.value & 1) == 1;
    }

    /**
     * @return {@code true} if the id of {@code slot} is the one made by {@link #emptyCard()}
     */
    public static boolean isEmptySlot(final SlotMap.SlotNode slot) {
        // 4194304 is 0x400000, i.e. withHighFlag(0). The exact comparison keeps a flagged real
        // card from counting as empty.
        return slot.index == 4194304;
    }

    /**
     * @param slot
     * @return {@code true} if any bit from bit 22 on is set
     */
    public static boolean hasHighFlag(final SlotMap.SlotNode slot) {
        // This is also true for emptyCard.
        return (slot.index >> 22) != 0;
    }

    /**
     * @param node Slot node
     * @return Returns the lowest 7 bits of the card id
     */
    public static int getRank(SlotMap.SlotNode node) {
        return node.index & 0x7f;
    }

    /**
     * @param slot Slot node
     * @return Returns the type of this card, see {@link #deckNames} array
     */
    public static int getType(SlotMap.SlotNode slot) {
        return (slot.index >> 17) & 0x1f;
    }

    /**
     * @param node Slot node
     * @return Returns the group of this card
     */
    public static int getGroup(SlotMap.SlotNode node) {
        return (node.index >> 12) & 0x1f;
    }

    /**
     * @param node Slot node
     * @return Returns the suit of this card, see {@link #cardSuits} array
     */
    public static int getSuit(SlotMap.SlotNode node) {
        return (node.index >> 7) & 0x1f;
    }

    /**
     * Returns the index of the card within the suit (rank)
     *
     * @param node Slot node
     */
    public static int getIndex(SlotMap.SlotNode node) {
        return node.index & 0x7f;
    }

    /**
     * Returns the suit and the index of a card in one code
     *
     * @param node Slot node
     */
    public static int getCode(SlotMap.SlotNode node) {
        return node.index & 0xfff;
    }

    // =============================================================================================================
    // Describe
    // =============================================================================================================

    public static String describeCard(final SlotMap.SlotNode node) {
        final int data = node.index;
        final int type = (data >> 17) & 0x1f;
        final int suit = (data >> 7) & 0x1f;
        final int rank = data & 0x7f;

        // Type 2 has no case and throws. Trumps are printed by number, and Memory cards by raw
        // index.
        switch (type) {
            case 1:
                return "Memory #" + rank;

            case 3: {
                if (suit == 4) {
                    return rank + " of " + cardSuits[suit];
                }
                return cardRanksWithKnight[rank] + " of " + cardSuits[suit];
            }

            case 0: {
                return cardRanks[rank] + " of " + cardSuits[suit];
            }

            default:
                throw new GdxRuntimeException("Unsupported type of cards");
        }
    }

    // =============================================================================================================
    // Create and compose card ids
    // =============================================================================================================

    public static int emptyCard() {
        return 4194304;
    }

    public static int withHighFlag(int card) {
        return card | 0x400000;
    }

    public static int packSuitIndex(int suit, int rank) {
        return suit << 7 | rank;
    }

    public static int packGroupSuitIndex(int group, int suit, int rank) {
        return group << 12 | suit << 7 | rank;
    }

    public static int packTypeGroupSuitIndex(int type, int group, int suit, int rank) {
        return type << 17 | group << 12 | suit << 7 | rank;
    }
}
