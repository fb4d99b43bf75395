package com.b.a.chess;

/**
 * The four castling rights, each kept as one bit of the position's flags.
 */
public enum CastlingRight {
    WHITE_KINGSIDE, WHITE_QUEENSIDE, BLACK_KINGSIDE, BLACK_QUEENSIDE
}
