/*
 * Shared state of one deal: the seats with their row lists, the per-colour column chains, the
 * active seat and phase, and the position's Zobrist hash. The dealer fills the chains from the
 * card and link pools and builds hashKey by XOR-ing keys fetched through cellKey and pieceKey.
 * Chain factories read the same state when buildChain is called. The keys come from fixed seeds,
 * so instances with the same seat count get identical keys.
 */
package org.welvidex.bridge.deal;

import com.badlogic.gdx.math.RandomXS128;
import com.badlogic.gdx.utils.Pool;
import org.welvidex.search.RandomLongs;

public final class DealState {

  public int activeSeat, phase, maxSeatCount;
  long hashKey;
  boolean dealing;
  public long elapsedNanos;
  //The seat count
  public final int seatCount, columns, ranks;
  //Cells hashkeys [seat|colour|patten|Card count]
  private final long[] cellKeys;
  //Seats hashkeys [seat]
  final long[] seatKeys;
  //Seats hashkeys [seat|piece count]
  private final long[] pieceKeys;
  public final Seat[] seats;
  public final Link[] cellChains;
  //The search chain
  private final NodeFactory factory;
  //Piece count for each seat
  public final int[] seatOwnerCounts;
  public final SearchNode.NodeRing fallback;
  public int updateCount = 0;
  final Pool<Card> cardPool;
  final Pool<Link> nodePool;
  public SearchNode currentChain;
  public int lastSeat;

  public DealState(int seats, NodeFactory nodeFactory) {
    seatCount = seats;
    columns = 4;
    ranks = 13;
    this.factory = nodeFactory;
    RandomXS128 random = new RandomXS128(-5142362538902201237L, 6896018824095082067L);
    cellKeys = RandomLongs.generate(random, seats * 4 * 13 * 13);
    seatKeys = RandomLongs.generate(random, seats);
    pieceKeys = RandomLongs.generate(random, seats * 64);
    this.seats = new Seat[seats];
    this.cellChains = new Link[4];
    this.seatOwnerCounts = new int[seats];
    this.fallback = SearchNode.NodeRing.create(seats + 1);
    this.cardPool = new Pool<Card>() {
      @Override public final Card newObject() {
        return new Card();
      }
    };
    this.nodePool = new Pool<Link>() {
      @Override public final Link newObject() {
        return new Link();
      }
    };
    for (int s = 0; s < seats; s++) this.seats[s] = new Seat(s);
    currentChain = null;
    lastSeat = -1;
  }

  /**
   * Keys are laid out 64 per seat, so count must stay below 64 to remain inside the seat's block.
   */
  final long pieceKey(int seat, int count) {
    return pieceKeys[seat * 64 + count];
  }

  final long cellKey(int seat, int colour, int pattern, int index) {
    // Row-major index: with 4 columns and 13 ranks, seat 1, colour 2, pattern 3 and index 4 give
    // 676 + 338 + 39 + 4 = 1057.
    int key = seat * columns * ranks * ranks + colour * ranks * ranks + pattern * ranks + index;
    return cellKeys[key];
  }

  public final SearchNode buildChain() {
    return factory.create(this);
  }

}
