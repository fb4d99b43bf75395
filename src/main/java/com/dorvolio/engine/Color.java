package com.dorvolio.engine;

/**
 * The two sides of a chess game. The value of the side to move is what the AI compares with its
 * seat: white is seat 0 and moves while its value differs from the seat.
 */
public enum Color {
    WHITE(1), BLACK(0);

    public final int value;

    Color(int value) {
        this.value = value;
    }

    public static Color opposite(Color color) {
        return color == WHITE ? BLACK : WHITE;
    }

    public final boolean isWhite() {
        return this == WHITE;
    }

    public final boolean isBlack() {
        return this == BLACK;
    }
}
