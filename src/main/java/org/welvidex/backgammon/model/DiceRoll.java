/*
 * A BitFieldView on a StateTree whose packed values carry two fields, read by extractBits at
 * positions 0 and 1, with the first field sized by bitsFor(playerCount). addRollResults appends
 * the six encoded values of a season for indices 1 through 6.
 */
package org.welvidex.backgammon.model;

import com.badlogic.gdx.utils.IntArray;

import org.welvidex.util2.StringUtils;

public final class DiceRoll extends BitFieldView {

    public DiceRoll(final StateTree stateTree, final int playerCount) {
        super(stateTree, StateTree.bitsFor(playerCount), 3);
    }

    public final void addRollResults(final int season, final IntArray l) {
        l.add(this.getIndexed(season, 1));
        l.add(this.getIndexed(season, 2));
        l.add(this.getIndexed(season, 3));
        l.add(this.getIndexed(season, 4));
        l.add(this.getIndexed(season, 5));
        l.add(this.getIndexed(season, 6));
    }

    @Override
    public final int getIndexed(final int i, final int j) {
        return super.getIndexed(i, j);
    }

    public final int getFirstDie(final int rollResult) {
        return this.extractBits(rollResult, 0);
    }

    public final int getSecondDie(final int rollResult) {
        return this.extractBits(rollResult, 1);
    }

    @Override
    public final String describe(final int p) {
        return StringUtils.format("%08x [Dice #%d roll with %d result (6 face dice)]", p, this.extractBits(p, 0), this.extractBits(p, 1));
    }
}
