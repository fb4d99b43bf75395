package com.melnorex.engine.util;

/**
 * Enum representing all possible game statuses.
 */
public enum GameStatus {

    /**
     * StatusChecker tests the draw statuses in the order material, repetition, fifty moves.
     */
    INPROGRESS, CHECKMATED, STALEMATED, DRAW_MATERIAL, DRAW_REP, DRAW_BY_50;

}
