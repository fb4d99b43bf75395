/*
 * Picks the computer player's next dice action: a reroll, a lock toggle on one die, or marking a
 * category. Each pickMove call returns at most one action, so the caller applies it and calls
 * again until a roll or mark comes back. Categories 0..12 are treated as open when
 * board.isSelectable returns false. Candidate entries are taken from a fixed pool of 13 and handed
 * back by recycleCandidates after each sort, so the pool never has to grow.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.Array;
import org.welvidex.search.MoveSelector;

/**
 * Computer player: decides which dice to keep, when to roll again and which category to mark.
 */
public final class YahtzeeStrategy extends MoveSelector {


    /**
     * Pairs a category index with a heuristic weight so that open categories can be ranked by
     * sorting.
     */
    static final class ScoredCategory implements Comparable {
        public int    category;
        public float  score;

        /**
         * Sorts in descending order of score: for scores 3 and 7, 7 - 3 gives +1 for the 3 entry,
         * so the 7 entry comes first and first() returns the highest.
         */
        @Override
        final public int compareTo(Object _other) {
            return (int) Math.signum(((ScoredCategory) _other).score - score);
        }

        public final ScoredCategory set(int _category, float _score) {
            category = _category;
            score = _score;
            return this;
        }

        @Override
        final public String toString() {
            return String.format("Entry [%d ; %f]", category, score);
        }
    }

    private final YahtzeeGame board;

    /**
     * candidates holds the entries being ranked, and pool holds the spare instances they are
     * popped from; together they always account for the 13 objects made in the constructor.
     */
    private Array<ScoredCategory> candidates, pool;

    protected YahtzeeStrategy(YahtzeeGame _board, int _activePlayer) {
        super(_activePlayer);
        board = _board;
        // one entry per category (13 categories)
        candidates = new Array<ScoredCategory>(13);
        pool = new Array<ScoredCategory>(13);
        for (int ii = 0; ii < 13; ++ii) {
            pool.add(new ScoredCategory());
        }
    }

    @Override
    public final int pickMove(int _ignored) {
        boolean lockedAll = true;
        // bitIndex comes from MoveSelector and identifies this player both for the turn check and
        // in the per-player score calls.
        if (!board.isActive(bitIndex)) {
            return -1; // not this player's turn
        }

        int maxKind = board.maxOfKind();
        // A getRollCount() of 0 gives 3 and forces a roll; a getRollCount() of 3 gives 0 and marks
        // a category straight away.
        int turnStatus = 3 - board.getRollCount();
        if (turnStatus == 3) {
            return randomRoll();
        }

        // The early returns below only steer the dice through keepValue, which locks every die
        // before it marks the category.
        if (maxKind == 5 && !board.isSelectable(11)) { //five of a kind -> choose yahtzee if still free
            return keepValue(11);
        }

        if (!board.isSelectable(10)) {
            if (board.isLargeStraight()) {   //large straight -> take it if still free
                return keepValue(10);
            }
        }

        if (!board.isSelectable(8)) { // full house
            if (board.isFullHouse() && board.mostCommonDie() < 3) {
                return keepValue(8);
            }
        }

        if (turnStatus == 0) {
            return chooseCategory();
        }

        for (int ii = 0; ii < 13; ++ii) {
            if (!board.isSelectable(ii)) {

                // This loop ranks the categories by how promising the dice look for a further
                // roll, not by what they would score now.
                Array<ScoredCategory> l = candidates;
                ScoredCategory entry = pool.pop();
                float score;
                if (board.isSelectable(ii)) {
                    score = -1;
                } else if (ii == 12) { // chance
                    score = 0;
                } else {
                    if (ii <= 5) { // upper section: ones .. sixes
                        int s = board.computeScore(bitIndex, ii);
                        int usum = board.getUpperSum(bitIndex);
                        int bonus = (usum < 63 && usum + s >= 63) ? 35 : 0;    //can reach bonus
                        int value = ii + 1;
                        // Counts matching dice beyond the first, with a small tiebreak by face.
                        // For example, three 4s give 2 * (5 + 4/64) = 10.125, plus 35 if marking
                        // 12 would lift an upper sum of 51 or more to 63.
                        score = bonus + (float) Math.max(board.countDice(value) - 1, 0) * (5 + (float) value / 64);
                    } else if (ii == 8) { // full house
                        int pairs = 0, trips = 0;
                        for (int dd = 1; dd <= 6; ++dd) {
                            int kind = board.countDice(dd);
                            pairs += kind == 2 ? 1 : 0;
                            trips += kind == 3 ? 1 : 0;
                        }
                        if (trips == 1 && pairs == 1) {
                            // With five dice, 3+2 scores 20, two pairs score 15 and a single pair
                            // scores 5.
                            score = 20;
                        } else if (pairs == 2 || trips == 2) {
                            score = 15;
                        } else if (pairs == 1) {
                            score = 5;
                        } else {
                            score = 0;
                        }
                    } else if (ii == 6) { // three of a kind
                        int kind = board.maxOfKind();
                        int mostCommon = board.mostCommonDie();
                        // mostCommonDie() / 2 uses integer division, so with kind 4 and
                        // mostCommonDie() returning 5 the result is 2 * (2 + 2) = 8.
                        score = Math.max(kind - 2, 0) * (2 + (mostCommon / 2));
                    } else if (ii == 7) { // four of a kind
                        int kind = board.maxOfKind();
                        int mostCommon = board.mostCommonDie();
                        score = Math.max(kind - 3, 0) * (2 + (mostCommon / 2));
                    } else if (ii == 11) { // yahtzee
                        score = Math.max(board.maxOfKind() - 3, 0) * 20;
                    } else if (ii == 9) { // small straight
                        int straightMask = 0;
                        for (int dd = 0; dd < 5; ++dd) {
                            // Bit f is set for each face f shown, and duplicate faces merge into
                            // the same bit.
                            straightMask |= 1 << board.getDie(dd);
                        }
                        int test = 0;
                        int longest = 1;
                        int straight = 0;
                        while (++test <= 3) {
                            // Tries the windows of faces 1-4, 2-5 and 3-6. Because of >=, the
                            // later window wins a tie; dice 1,2,3,5,6 give 3 bits in every window,
                            // so 3-6 is kept and scores (3 - 2) * 10 = 10.
                            int pattern = (0x0f << test) & straightMask;
                            int l2 = Integer.bitCount(pattern);
                            if (l2 >= longest) {
                                longest = l2;
                                straight = pattern;
                            }
                        }
                        int N = Integer.bitCount(straight);
                        score = Math.max(N - 2, 0) * 10;
                    } else if (ii == 10) { // large straight
                        int straightMask = 0;
                        for (int dd = 0; dd < 5; ++dd) {
                            straightMask |= 1 << board.getDie(dd);
                        }
                        int test = 0;
                        int longest = 1;
                        int straight = 0;
                        while (++test <= 2) {
                            // Only two five-face windows exist: 1-5 and 2-6.
                            int pattern = (0x1f << test) & straightMask;
                            int l2 = Integer.bitCount(pattern);
                            if (l2 >= longest) {
                                longest = l2;
                                straight = pattern;
                            }
                        }
                        int N = Integer.bitCount(straight);
                        score = Math.max(N - 3, 0) * 30;
                    } else {
                        score = board.computeScore(bitIndex, ii);
                    }
                }
                l.add(entry.set(ii, score));
            }
        }
        candidates.sort();
        // Requires at least one open category; best keeps its fields after recycling because no
        // entry is set again before the next ranking pass.
        ScoredCategory best = candidates.first();


        /* TRY TO LOCK APPROPRIATE DICES */

        recycleCandidates();
        if (best.category <= 5 || best.category == 7 || best.category == 6 || best.category == 11) { //lock 1..6 or largest of a kind
            int value = best.category + 1;
            if (best.category > 5) { //find best of kind
                // Finds the highest face whose count equals maxKind, so with two 2s and two 5s the
                // 5s are kept.
                for (value = 6; value > 0 && board.countDice(value) != maxKind; --value) {
                }
            }

            for (int d = 0; d < 5; ++d) {
                boolean isLocked = value == board.getDie(d);

                if (board.isLocked(d) != isLocked) {
                    return board.lockAction.encode(d, isLocked); // lock / unlock matching dice
                }
            }
        } else if (best.category == 8) { // full house
            for (int d = 0; d < 5; ++d) {
                int die = board.getDie(d);
                // Keeps every die whose face appears at least twice, so a pair or a triple
                // survives the reroll.
                boolean isLocked = board.countDice(die) >= 2;

                if (board.isLocked(d) != isLocked) {
                    return board.lockAction.encode(d, isLocked); //lock/unlock dice
                }
            }

        } else if (best.category == 9) { // small straight
            int straightMask = 0;
            for (int d = 0; d < 5; ++d) {
                straightMask |= 1 << board.getDie(d);
            }

            int test = 0;
            int longest = 1;
            int straight = 0;

            while (++test <= 3) {
                int  pattern = ((0x0f << test) & straightMask);
                int l2 = Integer.bitCount(pattern);
                if (l2 >= longest) {
                    straight = pattern;
                    longest = l2;
                }
            }

            for (int d = 0; d < 5; ++d) {
                int mask = 1 << board.getDie(d);
                boolean isLocked = (straight & mask) != 0;
                // Clearing the face bit means only the first die showing a face is locked, which
                // sends duplicates back to the roll.
                straight &= ~mask; //remove die
                if (board.isLocked(d) != isLocked) {
                    return board.lockAction.encode(d, isLocked); //lock /unlock dice
                }
            }
        } else if (best.category == 10) { // large straight
            int straightMask = 0;
            for (int d = 0; d < 5; ++d) {
                straightMask |= 1 << board.getDie(d);
            }

            int test = 0;
            int longest = 1;
            int straight = 0;

            while (++test <= 2) {
                int  pattern = ((0x1f << test) & straightMask);
                int l2 = Integer.bitCount(pattern);
                if (l2 >= longest) {
                    straight = pattern;
                    longest = l2;
                }
            }

            for (int d = 0; d < 5; ++d) {
                int mask = 1 << board.getDie(d);
                boolean isLocked = (straight & mask) != 0;
                straight &= ~mask; //remove die
                if (board.isLocked(d) != isLocked) {
                    return board.lockAction.encode(d, isLocked); //lock/unlock dice
                }
            }
        } else if (best.category == 12) { // chance
            for (int d = 0; d < 5; ++d) {
                // For chance, only faces 4, 5 and 6 are kept.
                boolean isLocked = board.getDie(d) > 3;
                if (board.isLocked(d) != isLocked) {
                    return board.lockAction.encode(d, isLocked);
                }
            }
        }

        for (int d = 0; d < 5; ++d) {
            if (!board.isLocked(d)) {
                lockedAll = false;
                break;
            }
        }

        /* decide when to roll again */
        if (lockedAll) {
            return chooseCategory();
        } else {
            return randomRoll();
        }
    }

    /**
     * Ranks the open categories by scoreCategory and returns the first action toward marking the
     * best one.
     */
    private int chooseCategory() {
        int ii;
        for (ii = 0; ii < 13; ++ii) {
            if (!board.isSelectable(ii)) {
                candidates.add(pool.pop().set(ii, scoreCategory(ii)));
            }
        }
        candidates.sort();
        ScoredCategory best = candidates.first();
        recycleCandidates();
        return keepValue(best.category);
    }

    private int keepValue(int _value) {
        for (int d = 0; d < 5; ++d) {
            // Indices above 5 keep all dice; for an upper index, only dice showing face _value + 1
            // stay locked and the rest are unlocked.
            boolean isLocked = _value > 5 || board.getDie(d) == _value + 1;
            if (board.isLocked(d) != isLocked) {
                return board.lockAction.encode(d, isLocked);
            }
        }
        // Marking happens only once every die already has its wanted lock state.
        return board.markAction.getAt(_value);
    }

    private int randomRoll() {
        // Samples the game history's random action until it draws one that rollAction accepts; the
        // loop does not end if none can be drawn.
        while (true) {
            int roll = board.getHistory().random();
            if (board.rollAction.hasValue(roll)) {
                return roll;
            }
        }
    }

    /**
     * Must run after each sort, otherwise later pops from the 13-entry pool would run out.
     */
    private void recycleCandidates() {
        pool.addAll(candidates);
        candidates.clear();
    }

    private float scoreCategory(int ii) {
        if (board.isSelectable(ii)) {
            return -100; // never choose field that is filled already
        }
        float score = board.computeScore(bitIndex, ii);

        if (ii == 12) { // chance
            // Dividing chance by 100 lets it win mainly when every other open category scores
            // close to zero.
            score /= 100;
        }
        if (ii <= 5 && score > 0) {
            int usum = board.getUpperSum(bitIndex);
            int bonus = (usum < 63 && usum + score >= 63) ? 35 : 0;    //can reach bonus
            int value = ii + 1;
            // Rescales the real upper score by dice count, with a small penalty per face below
            // three dice. Three 5s give 3 * (5 + 5/64) ≈ 15.23.
            score = bonus + board.countDice(value)
                    * (5 + (board.countDice(value) < 3 ? -1 : 1) * (float) value / 64);

            if (usum + score < 63 && board.countDice(value) < 4) {
                float possible = 0;
                for (int dd = 0; dd <= 5; ++dd) {
                    // Assumes 3.75 dice for each open upper category; if even that cannot reach
                    // 63, the category is cut to 1/150 so other categories are preferred.
                    possible += board.isSelectable(dd) ? 0 : (dd + 1) * 3.75f;
                }
                if (usum + score + possible < 63) {
                    score /= 150;
                }
            }
        }

        if (ii == 6 && score > 0) { // three of a kind
            if (!board.isSelectable(7) && board.maxOfKind() > 3) {
                // Saves four or more of a kind for the four-of-a-kind category while it is still
                // open.
                score = 0;
            }
        }

        if (ii == 7 && score == 0) { // four of a kind
            if (!board.isSelectable(6)) {
                // Lifts a zero four-of-a-kind just above zero while three of a kind is open, so
                // this category is the one picked from the zero scores.
                score = 0.001f;
            }
        }

        return score;
    }
}
