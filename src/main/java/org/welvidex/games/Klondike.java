/*
 * Runs one Klondike solitaire deal on a card table of 13 slots: 0 is the stock, 1 the waste, 2–5
 * the foundations and 6–12 the tableau. The constructor moves all 52 cards into the stock,
 * shuffles them with a seeded generator and deals the seven tableau piles. update() lists
 * candidate moves through record, stackFaceUp and stackFaceDown. step() scores the chosen move,
 * turns up exposed tableau cards and ends the match on a cleared board or when nothing is pending.
 * advance() charges time against the score kept in the SlotGroup.
 */
package org.welvidex.games;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.RandomXS128;

import java.util.Random;

import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.GameModule;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.leaderboard.Leaderboard;

public final class Klondike extends TableGame<Klondike.KlondikeSettings> {

    /**
     * isFoundation reads only the first and last entries, so these slots must stay one contiguous
     * range, here 2..5.
     */
    public static final int[] FOUNDATION_PILES = { 2, 3, 4, 5 };
    /**
     * Tableau slots 6..12. In the deal, pile j (0-based) receives j+1 cards, so 28 cards leave the
     * stock and 24 remain.
     */
    public static final int[] TABLEAU_PILES = { 6, 7, 8, 9, 10, 11, 12 };
    /**
     * Move id reserved for the stock action. update() records it and step() compares incoming
     * moves against it to tell a draw or redeal from a card move.
     */
    public final int stockPile;

    //Modules
    private final IntValueArray clock;
    /**
     * Score kept in slot 0. Every deduction in this class is capped at the current value, so the
     * score does not drop below zero.
     */
    private final SlotGroup score;

    /**
     * Creates a game
     */
    public Klondike(GameSetup<KlondikeSettings> config) {
        // 13 slots and 52 cards. The modules come from createModules and are fetched back by type
        // below, so each module type may appear only once.
        super(config, 13, 52, createModules(config));

        clock = getModule(IntValueArray.class);
        score = getModule(SlotGroup.class);
        stockPile = moveListener.createState() << moveListener.shift;

        CardUtils.dealSuits(0, cardTable, 0, 0);
        clock.setValue(0, 0);
        // Every card starts in the stock with sub index 0 (face down). The deal loop and step()
        // set sub index 1 to turn a card face up.
        for(int i = 0; i < 52; i++) {
            cardTable.relocateElement(cardTable.getElement(i), 0);
            cardTable.setNodeSubIndex(cardTable.getElement(i), 0);
        }

        Random rnd = new RandomXS128();
        // The "deal" option seeds RandomXS128, so the same deal number always produces the same
        // shuffle; 36425 is used when the option is absent.
        rnd.setSeed(config.options.getInteger("deal", 36425));
        cardTable.shuffleSlot(0, rnd);

        boolean thoughtfull = config.options.getBoolean("thoughtfull");
        // Each pass takes the card in slots[0] and moves it to pile j. Only the last card dealt to
        // each pile (i == j) is turned up, unless "thoughtfull" turns up every card; for example,
        // slot 9 receives 4 cards with one face up.
        for(int j = 0; j < 7; j++)
            for(int i = 0; i <= j; ++i) {
                SlotMap.SlotNode cn = cardTable.slots[0];
                cardTable.relocateElement(cn, TABLEAU_PILES[j]);
                if(i == j || thoughtfull) {
                    cardTable.setNodeSubIndex(cn, 1);
                }
            }
    }

    /**
     * Clock values are slot 0 for elapsed time and slot 1 for the last-move flag. The score
     * group's leaderboard is chosen from the two options, for example thoughtfull off and
     * draw.by.three on selects drawThree.
     */
    private static GameModule[] createModules(GameSetup<KlondikeSettings> config) {
        return new GameModule[] {
            //clock slots[0], last movement slots[1]
            new IntValueArray(2),
            //score
            new SlotGroup(1,
                config.options.getBoolean("thoughtfull") ? (config.options.getBoolean("draw.by.three") ? config.game.thoughtfullDrawThree : config.game.thoughtfullDrawOne) : (config.options.getBoolean("draw.by.three") ? config.game.drawThree : config.game.drawOne)
            )
        };
    }

    @Override
    public final Action<KlondikeSettings, ? extends Match<KlondikeSettings>> createController() {
        // The controller's copy is built from the same config, so it reads the same "deal" seed
        // and gets an identical layout.
        return new StateCopy<>(this, new Klondike(config));
    }

    public final boolean isDrawByThree() {
        return config.options.getBoolean("draw.by.three");
    }

    @Override
    public final void update() {
        //update moves
        if(cardTable.isSlotEmpty(0)) {
            // A redeal from an empty stock is offered only when the waste has cards, single.draw
            // is off and clock slot 1 is nonzero. Slot 1 is set by scoring moves and cleared on
            // each redeal, so the waste can't be recycled again without progress in between.
            if(!cardTable.isSlotEmpty(1) && !config.options.getBoolean("single.draw") && clock.values[1] != 0)
                record(stockPile);
        } else
            record(stockPile);
        // Each slot is walked from the node in slots[i] along prev links, and every card reached
        // is offered as the mover.
        for(int i = 1; i < 13; i++) {
            SlotMap.SlotNode c = cardTable.slots[i];
            while(c != null) {
                int rank = CardUtils.getRankOrder(c, 1);
                boolean black = CardUtils.isBlack(c);
                // Only a last card outside the foundations may go up. The four foundations are
                // tried starting at the card's suit, for example suit 2 tries FOUNDATION_PILES 2,
                // 3, 0, 1. An ace (rank 0) needs an empty foundation, and any other card needs the
                // foundation's top index to be exactly one less than its own.
                if(c.isLast() && !isFoundation(i))
                    for(int slot = 0; slot < 4; slot++) {
                        int targetfp = FOUNDATION_PILES[(CardUtils.getSuit(c) + slot) % 4];
                        if(rank == 0 && cardTable.isSlotEmpty(targetfp))
                            stackFaceUp(c, targetfp);
                        if(rank > 0 && !cardTable.isSlotEmpty(targetfp) && cardTable.slots[targetfp].index == c.index - 1)
                            stackFaceUp(c, targetfp);
                    }
                // Because && binds tighter than ||, cards from the stock, waste or tableau always
                // qualify, while a foundation card qualifies only if it is its slot's last card
                // and above rank 1. A target pile needs a top card one rank higher and of the
                // other colour, or it must be empty when rank is 12.
                if(!isFoundation(i) || rank > 1 && c.isLast())
                    for(int slot = TABLEAU_PILES[0]; slot <= TABLEAU_PILES[6]; slot++) {
                        SlotMap.SlotNode d = cardTable.slots[slot];
                        if(d != null && CardUtils.getRankOrder(d, 1) == rank + 1 && CardUtils.isBlack(d) != black)
                            stackFaceDown(c, slot);
                        if(d == null && rank == 12)
                            stackFaceDown(c, slot);
                    }
                // The stock, waste and foundations (slots below 6) offer only one card each. In
                // the tableau, face-down cards end the run.
                c = c.prev;
                // only a face up run of alternating colours moves together
                if(c != null && (i < TABLEAU_PILES[0] || black == CardUtils.isBlack(c)
                    || rank != CardUtils.getRankOrder(c, 1) - 1 || CardUtils.isFaceDown(c)))
                    c = null;
            }
        }
    }

    @Override
    public final void advance(float dt) {
        super.advance(dt);

        final int intTime = (int) time;
        int dTime = 0;
        // Clock slot 0 holds the last ten-second mark already charged, and each full ten seconds
        // costs 2 points. For example, time 35.4 with the clock at 0 advances it to 30 and gives
        // dTime -6.
        while(intTime - clock.values[0] >= 10) {
            clock.addToValue(0, 10);
            dTime -= 2;
        }

        if(dTime < 0) {
            // The penalty is limited to the current score.
            score.addToSlot(0, Math.max(dTime, -score.getSlotValue(0)), false);
        }
    }

    @Override
    public final void onStart2() {
        super.onStart2();
        // Starting a game costs 100 points, limited to what the score holds.
        score.addToSlot(0, Math.max(-100, -score.getSlotValue(0)), false);
    }

    @Override
    public final void step(int move) {
        super.step(move);
        // With an empty stock, the whole waste returns to the stock face down and clock slot 1 is
        // reset; only draw-one mode charges up to 100 points for this. Otherwise 3 or 1 cards go
        // to the waste face up, fewer if the stock runs out first.
        if(move == stockPile) {
            // flip from deck
            if(cardTable.isSlotEmpty(0)) {
                clock.setValue(1, 0);
                while(cardTable.slots[1] != null) {
                    SlotMap.SlotNode c = cardTable.slots[1];
                    cardTable.relocateElement(c, 0);
                    cardTable.setNodeSubIndex(c, 0);
                }
                if(!isDrawByThree()) {
                    score.addToSlot(0, Math.max(-100, -score.getSlotValue(0)), false);
                }
            } else {
                for(int i = isDrawByThree() ? 3 : 1; cardTable.slots[0] != null && i > 0; --i) {
                    SlotMap.SlotNode c = cardTable.slots[0];
                    cardTable.relocateElement(c, 1);
                    cardTable.setNodeSubIndex(c, 1);
                }
            }
        } else {

            // normal move
            final int fp = cardTable.slotOf(rules.getNode(move));
            final int tp = rules.getTarget(move);
            // Scoring: waste to foundation +15, waste to tableau +5, tableau to foundation +10,
            // and any move out of a foundation -15 capped at the current score. Each positive case
            // sets clock slot 1 so that a redeal is offered again.
            if(fp == 1 && isFoundation(tp)) {
                clock.setValue(1, 1);
                score.addToSlot(0, 15, false);
            } else if(fp == 1 && isTableau(tp)) {
                clock.setValue(1, 1);
                score.addToSlot(0, 5, false);
            } else if(isTableau(fp) && isFoundation(tp)) {
                clock.setValue(1, 1);
                score.addToSlot(0, 10, false);
            } else if(isFoundation(fp)) {
                score.addToSlot(0, Math.max(-15, -score.getSlotValue(0)), false);
            }
            // Any tableau pile whose top card is face down has it turned up for 5 points. allFdown
            // stays true only if all seven piles are empty.
            boolean allFdown = true;
            for(int slot = TABLEAU_PILES[0]; slot <= TABLEAU_PILES[6]; slot++) {
                SlotMap.SlotNode p = cardTable.slots[slot];
                allFdown &= p == null;
                if(p != null && CardUtils.isFaceDown(p)) {
                    cardTable.setNodeSubIndex(p, 1);
                    clock.setValue(1, 1);
                    score.addToSlot(0, 5, false);
                }
            }

            // An empty tableau, stock and waste means all 52 cards are on the foundations. A win
            // after more than 30 seconds adds 700000/time, for example 5000 at 140 s. The return
            // skips the pending-move check below.
            if(allFdown && cardTable.isSlotEmpty(0) && cardTable.isSlotEmpty(1)) {
                //game over
                if(time > 30)
                    score.addToSlot(0, (int) (700000f / time), true);
                score.addToSlot(0, 0, true);
                endWithResult(1);
                return;
            }
        }
        // A game that isn't won ends with result 0 once no moves are pending; otherwise play
        // continues.
        if(!hasPending()) {
            endWithResult(0);
        } else
            notifyStart();
    }

    public static boolean isFoundation(final int slot) {
        return FOUNDATION_PILES[0] <= slot && slot <= FOUNDATION_PILES[FOUNDATION_PILES.length - 1];
    }

    private static boolean isTableau(final int slot) {
        return TABLEAU_PILES[0] <= slot && slot <= TABLEAU_PILES[TABLEAU_PILES.length - 1];
    }

    /**
     * One leaderboard per combination of thoughtfull and draw mode, each ranking the highest score
     * of at least 1. Draw-three is on by default, and "deal" defaults to a random number from 1 to
     * 1000000.
     */
    public static final class KlondikeSettings extends Preset<KlondikeSettings> {

        public final Leaderboard drawOne = new Leaderboard("lb.klondike.draw.one", "icon-klondike", Leaderboard.ScoreFormat.highestScoreInRange(1, Integer.MAX_VALUE));
        public final Leaderboard drawThree = new Leaderboard("lb.klondike.draw.three", "icon-klondike", Leaderboard.ScoreFormat.highestScoreInRange(1, Integer.MAX_VALUE));
        public final Leaderboard thoughtfullDrawOne = new Leaderboard("lb.klondike.thoughtfull.draw.one", "icon-klondike", Leaderboard.ScoreFormat.highestScoreInRange(1, Integer.MAX_VALUE));
        public final Leaderboard thoughtfullDrawThree = new Leaderboard("lb.klondike.thoughtfull.draw.three", "icon-klondike", Leaderboard.ScoreFormat.highestScoreInRange(1, Integer.MAX_VALUE));

        public KlondikeSettings(PlayerRegistry registry) {
            super(registry, "klondike", 7, 3, 3, 7, 5, 0, 1);
            addTile(drawOne);
            addTile(drawThree);
            addTile(thoughtfullDrawOne);
            addTile(thoughtfullDrawThree);

            addBool("single.draw", false);
            addBool("draw.by.three", true);
            addBool("thoughtfull", false);
            addLimit("deal", MathUtils.random(1, 1000000));
        }
    }
}
