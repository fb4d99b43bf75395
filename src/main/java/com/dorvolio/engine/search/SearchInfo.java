package com.dorvolio.engine.search;

import com.b.a.chess.Move;

import java.util.ArrayList;
import java.util.List;

/**
 * Counters and lines for one search. Searcher reads principalVariation for move ordering, one move
 * per ply from the root.
 */
public final class SearchInfo {

    // Number of normal (non-qnodes) visited
    public long nodes = 0;

    // Number of quiescence nodes visited
    long qNodes = 0;

    // The principal variation, i.e. the list of moves corresponding to
    // the best board state found in search
    public List<Move> principalVariation = new ArrayList<>();

    // Moves searched first at principal variation nodes
    List<Move> rootMoves = new ArrayList<>();

    // Number of exact hashes hit in search
    long exactHits = 0;

    // Number of upperbound hashes hit in search
    long upperBoundHits = 0;

    // Number of lowerbound hashes hit in search
    long lowerBoundHits = 0;

    public final void incrementNodes() {
        ++nodes;
    }
}
