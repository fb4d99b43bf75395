package org.welvidex.backgammon.view.board;

import org.welvidex.backgammon.widgets.DiceSkin;

/**
 * A dice-scoring board (a view whose dice are drawn by its own roller) that takes the dice skin
 * picked in the dice skin chooser.
 */
public interface ScoringBoard {
    void setDiceSkin(DiceSkin skin);
}
