package org.welvidex.games;

import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.BitFieldView;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.GameModule;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.backgammon.model.VisibilityMask;
import org.welvidex.leaderboard.Leaderboard;

/**
 * Aces Up: cards dealt from the draw pile onto four tableaux (five in variant 2) are
 * discarded when a higher card of the same suit shows on another tableau.
 */
public final class AcesUp extends TableGame<AcesUp.AcesUpProfile> {

    // Tableau slots 0-4, draw pile slot 5, discards go to slot 6
    public static final int[] TAB = {0, 1, 2, 3, 4};
    private static final int DRAW_SLOT = 5;

    public AcesUp(GameSetup<AcesUpProfile> setup) {
        // Seven slots: tableaux 0-4, the draw pile 5 and the discards 6.
        super(setup, 7, 104,
            new GameModule[]{new SlotGroup(new VisibilityMask[]{new VisibilityMask(new Leaderboard[]{setup.game.badge})})}
        );

        final int variant = getVariant();
        // A variant value other than the three options matches no case, so no cards are dealt
        // here.
        switch (variant) {
            case OPT_FOUR_ACES_CORNER1 -> CardUtils.dealSuits(0, cardTable, 0, DRAW_SLOT);
            case OPT_FOUR_ACES_CORNER2 -> {
                CardUtils.dealSuits(0, cardTable, 0, DRAW_SLOT);
                // Variant 1 calls dealSuits twice, with 0 and then 1 as its third argument.
                CardUtils.dealSuits(0, cardTable, 1, DRAW_SLOT);
            }
            case OPT_FOUR_ACES_ACESUP -> CardUtils.dealSuits(3, cardTable, 0, DRAW_SLOT);
        }

        // Deals one card from the draw pile onto each tableau
        initialCount = new BitFieldView(moveListener) {
            @Override
            public void onChange(int from) {
                // Five tableaux in variant 2, four otherwise. A draw pile that runs out mid-row
                // leaves the later tableaux of that row unfilled.
                final int reserveCount = variant == OPT_FOUR_ACES_ACESUP ? 5 : 4;
                for (int i = 0; i < reserveCount; i++)
                    if (!cardTable.isSlotEmpty(DRAW_SLOT)) {
                        // The card is marked with sub-index 1 as it leaves the draw pile, where
                        // cards carry 0.
                        cardTable.setNodeSubIndex(cardTable.slots[DRAW_SLOT], 1);
                        cardTable.relocateElement(cardTable.slots[DRAW_SLOT], TAB[i]);
                    }
            }
        }.getBase();

        /* Deal - Shuffle */
        for (int i = 0; i < cardTable.elements.size; ++i) {
            // Every card is gathered into the draw pile with sub-index 0 before the single shuffle
            // below.
            cardTable.relocateElement(cardTable.getElement(i), DRAW_SLOT);
            cardTable.setNodeSubIndex(cardTable.getElement(i), 0);
        }
        cardTable.shuffleSlot(DRAW_SLOT);

        // Opening row, dealt directly in the same way as the deal move.
        for (int i = 0; i < (variant == OPT_FOUR_ACES_ACESUP ? 5 : 4); ++i) {
            cardTable.setNodeSubIndex(cardTable.slots[DRAW_SLOT], 1);
            cardTable.relocateElement(cardTable.slots[DRAW_SLOT], TAB[i]);
        }
    }

    public final int initialCount;

    @Override
    public Action<AcesUpProfile, ? extends Match<AcesUpProfile>> createController() {
        return new StateCopy<>(this, new AcesUp(config));
    }

    public final int getVariant() {
        return config.options.getInteger(PREF_VARIANT);
    }

    @Override
    public void step(int actionIndex) {
        // Scoring reads the action after super.step has applied it. Each discard to slot 6 adds
        // 2600 / card count with integer division: 52 cards give 50 each, so discarding all of
        // them reaches 2600, the top of the badge's range.
        super.step(actionIndex);

        // Points for each card discarded to slot 6
        if (rules.hasValue(actionIndex) && rules.getTarget(actionIndex) == 6)
            getModule(SlotGroup.class).addToSlot(0, 2600 / cardTable.elements.size, true);

        /* Determine and set the game's result */
        if (!hasPending()) {
            /* Every tableau must hold a single card of index 0 */
            final int tabCount = getVariant() == OPT_FOUR_ACES_ACESUP ? 5 : 4;
            boolean aces = true;
            for (int i = 0; i < tabCount; ++i) {
                if (cardTable.getSlotCount(TAB[i]) != 1) aces = false;
                if (CardUtils.getIndex(cardTable.slots[TAB[i]]) != 0) aces = false;
            }
            // Result 1 only when every tableau passes both checks; the result is decided only once
            // no move is pending.
            endWithResult(aces ? 1 : 0);
        } else notifyStart();
    }

    @Override
    public void onStart2() {
        final SlotGroup bookkeeping = getModule(SlotGroup.class);
        // Each start costs up to 100 points but never drives slot 0 below zero: 250 becomes 150,
        // 60 becomes 0.
        bookkeeping.addToSlot(0, -Math.min(100, bookkeeping.getSlotValue(0)), true);
    }

    // Rank order used for comparisons, depending on the variant
    private static int rankScore(int variant, SlotMap.SlotNode card) {
        // The literal 2 is OPT_FOUR_ACES_ACESUP; only the ordering argument passed to getRankOrder
        // changes.
        return variant == 2 ? CardUtils.getRankOrder(card, 3) : CardUtils.getRankOrder(card, 0);
    }

    @Override
    public void update() {
        final int variant = getVariant();
        final int tabCount = variant == OPT_FOUR_ACES_ACESUP ? 5 : 4;
        boolean isupt = false;
        boolean islast = false;

        for (int i = 0; i < tabCount; ++i) {
            SlotMap.SlotNode src = cardTable.slots[TAB[i]];
            if (src == null) continue;

            final int srcRank = rankScore(variant, src);
            final int srcSuit = CardUtils.getSuit(src);

            // Discard src once if another tableau top of the same suit ranks higher
            // (or equal in variant 1)
            boolean ast = false;
            for (int j = 0; j < tabCount; ++j) {
                if (i == j) continue;
                SlotMap.SlotNode dst = cardTable.slots[TAB[j]];
                if (dst == null) continue;
                if (CardUtils.getSuit(dst) != srcSuit) continue;

                int dstRank = rankScore(variant, dst);
                // && binds tighter than ||, so equal ranks count only in variant 1 while a higher
                // rank counts in every variant.
                boolean valid = variant == OPT_FOUR_ACES_CORNER2 && dstRank == srcRank
                    || dstRank > srcRank;
                // ast keeps it to one discard move per source card when several tableaux qualify.
                if (valid && !ast) {
                    stackFaceUp(src, 6);
                    ast = true;
                }
            }

            // Move src onto any other empty tableau
            for (int j = 0; j < tabCount; ++j) {
                if (i == j) continue;
                // One move is offered per empty tableau, even when src is the only card on its own
                // tableau.
                if (cardTable.isSlotEmpty(TAB[j])) {
                    isupt = true;
                    stackFaceUp(src, TAB[j]);
                }
            }
        }

        // With an empty tableau available, only hold back the deal while a tableau has more than one card
        if (isupt) {
            // islast is set only when an empty tableau exists; with none, the deal is offered
            // whenever the draw pile has cards.
            islast = false;
            for (int j = 0; j < tabCount; ++j)
                if (cardTable.getSlotCount(TAB[j]) > 1)
                    islast = true;
        }

        // Otherwise offer dealing a new row from the draw pile
        if (!islast && !cardTable.isSlotEmpty(DRAW_SLOT))
            record(initialCount);
    }

    public static boolean isTableau(int slot) {
        // Covers the tableau slots 0-4 only for non-negative slot numbers.
        return slot < 5;
    }

    public final static class AcesUpProfile extends Preset<AcesUpProfile> {
        public final Leaderboard badge = new Leaderboard("lb.aces.up",
            "icon-aces-up", Leaderboard.ScoreFormat.highestScoreInRange(0, 2600));

        public AcesUpProfile(PlayerRegistry registry) {
            super(registry, "aces.up", 12, 5, 1, 4, 1, 0, 1);
            addTile(badge);
            addSet(PREF_VARIANT, OPT_FOUR_ACES_CORNER1, OPT_FOUR_ACES_CORNER2, OPT_FOUR_ACES_ACESUP);
        }
    }

    static final String PREF_VARIANT = "variant";

    private static final int OPT_FOUR_ACES_CORNER1 = 0;
    private static final int OPT_FOUR_ACES_CORNER2 = 1;
    private static final int OPT_FOUR_ACES_ACESUP = 2;
}
