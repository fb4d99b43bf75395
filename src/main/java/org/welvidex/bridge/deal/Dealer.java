/*
 * Builds a random deal into a DealState from per-seat, per-cell weights that persist until reset
 * puts them back to 50. deal frees the previous cards and links and draws cells for each seat in
 * seat order. It then turns the chosen cells into cards grouped into links on the column chains
 * and seat rows, and recomputes the hash key, the phase and the largest hand.
 */
package org.welvidex.bridge.deal;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.Arrays;

public final class Dealer {

  private final DealState state;
  private final int cellCount;
  /** [Seat][cid] */
  private final int[][] weights;
  /** [cid] = Seat */
  private final int[] assignment;

  public Dealer(DealState game) {
    state = game;
    cellCount = game.columns * game.ranks;
    weights = new int[game.seatCount][cellCount];
    assignment = new int[cellCount];
    reset();
  }

  public final void reset() {
    for (int s = 0; s < state.seatCount; s++) {
      Arrays.fill(weights[s], 50);
    }
  }

  private final int cellIndex(int colour, int pattern) {
    return colour * state.ranks + pattern;
  }

  /**
   * Weight 100 makes deal give the cell to that seat outright, and 0 keeps it out of every other
   * seat's draw.
   */
  public final void assignCell(int seatIndex, int colour, int pattern) {
    int cid = cellIndex(colour, pattern);
    for (int s = 0; s < state.seatCount; s++) {
      weights[s][cid] = s == seatIndex? 100:0;
    }
  }

  public final void clearCell(int colour, int pattern) {
    int cid = cellIndex(colour, pattern);
    for (int s = 0; s < state.seatCount; s++) {
      weights[s][cid] = 0;
    }
  }

  /**
   * Zeroes one seat's weight for every rank of a colour, so that seat draws none of them; a 100
   * set there by assignCell is lost.
   */
  public final void excludeSeat(int seatIndex, int colour) {
    for (int p = 0; p < state.ranks; p++) {
      int cid = cellIndex(colour, p);
      weights[seatIndex][cid] = 0;
    }
  }

  public final void deal(int handSize) {
    // The dealing flag rejects a nested call and is cleared once the cards are placed.
    if (state.dealing) throw new GdxRuntimeException("Already dealing");
    state.dealing = true;
    //Reset deal
    for (int s = 0; s < state.seatCount; s++) {
      for (int f = 0; f < state.columns; f++) {
        state.seats[s].cells[f] = null;
      }
    }
    //Discard all cells
    for (int f = 0; f < state.columns; f++) {
      Link l = state.cellChains[f];
      if (l != null) {
        // Each link's cards are released along its card list before the column's links are
        // released through its head.
        while (l != null) {
          l.moves.releaseChain(state.cardPool);
          l = l.nextInColumn;
        }
        state.cellChains[f].release(state.nodePool);
        state.cellChains[f] = null;
      }
    }
    //Shuffle the cells
    Arrays.fill(assignment, -1);
    for (int s = 0; s < state.seatCount; s++) {
      int[] seatWeights = weights[s];
      int remaining = handSize, totW = 0;
      //Try every cell
      for (int c = 0; c < cellCount; c++) {
        int cws = seatWeights[c];
        //100 = 100% : Assign it to this player
        if (cws == 100) {
          // Forced cells are taken before the draw and count against handSize; only still
          // unassigned cells add their weight to the draw total.
          assignment[c] = s;
          --remaining;
        } else if (assignment[c] == -1) {
          totW += cws;
        }
      }
      // The draw stops early when totW reaches 0, so a seat can end up with fewer than handSize
      // cells.
      for (int i = 0; i < remaining && totW > 0; i++) {
        //Weight
        int wi = MathUtils.random(1, totW),
            csi = -1,
            lastw = 0;
        //Long stair
        for (int c = 0; c < cellCount && wi > 0; c++) {
          // Each unassigned candidate subtracts its weight until wi drops to 0 or below. With
          // weights 50 and 50 and wi 73, 73 - 50 = 23 continues and 23 - 50 = -27 picks the
          // second. Zero weights leave wi unchanged, so the walk never stops on one.
          int cws = seatWeights[c];
          if (cws < 100 && assignment[c] == -1) {
            wi -= cws;
            csi = c;
            //Cache last weight
            lastw = cws;
          }
        }
        //Record assignment
        assignment[csi] = s;
        //Remove candidate weight
        totW -= lastw;
      }
    }
    //Deal the cards
    for (int c = 0; c < cellCount; c++) {
      // Cells go in colour-major order, so each column chain is built in rank order.
      int seat = assignment[c];
      if (seat != -1) {
        int colour = c / state.ranks;
        int pattern = c % state.ranks;
        {
          if (!state.dealing) throw new GdxRuntimeException("You must start the deal first");
          Card card = state.cardPool.obtain();
          card.row = colour;
          card.column = pattern;
          //Dealt card
          card.fixed = true;
          //Put in board
          Link colorLink = state.cellChains[colour];
          //Put a link to this card
          Seat player = state.seats[seat];
          //Find if last card
          if (colorLink == null) {
            //Add to board
            Link link = state.nodePool.obtain().assign(player, card);
            link.column = 0;
            state.cellChains[colour] = link;
            player.cells[colour] = link;
          } else {
            //Add to board
            Link last = colorLink;
            //Column end
            while (last.nextInColumn != null) last = last.nextInColumn;
            //If dealt to the same player : Add to the end of the cards
            if (last.square == player && last.moves.fixed) {
              // Consecutive dealt ranks of one seat share a link: ranks 0 and 1 to seat A and rank
              // 2 to seat B give link A in column 0 holding two cards, and link B in column 1.
              Card lastCard = last.moves;
              while (lastCard.next != null) lastCard = lastCard.next;
              lastCard.next = card;
              card.previous = lastCard;
            } else {
              //else add a new link
              Link link = state.nodePool.obtain().assign(player, card);
              link.column = last.column + 1;
              link.prevInColumn = last;
              last.nextInColumn = link;
              //Move to row
              Link next = player.cells[colour];
              if (next == null) player.cells[colour] = link;
              else {
                while (next.nextInRow != null) next = next.nextInRow;
                next.nextInRow = link;
                link.prevInRow = next;
              }
            }
          }
        }//End deal
      }
    }
    //Initialize current game model
    if (!state.dealing) throw new GdxRuntimeException("You must start the deal first");
    //Start
    state.dealing = false;
    long s1 = TimeUtils.nanoTime();
    int active = state.activeSeat;
    long key = state.seatKeys[active];
    //Hash and leafs scan
    for (int f = 0; f < state.columns; f++) {
      for (Link l = state.cellChains[f]; l != null; l = l.nextInColumn) {
        // The key starts from the active seat's key and XORs in one key per link, from its seat,
        // colour, column position and card count. It then XORs in one key per seat from
        // seatOwnerCounts.
        key ^= state.cellKey(l.square.index, f, l.column, l.countMoves());
      }
    }
    //Hash piece cost
    for (int s = 0; s < state.seatCount; s++) {
      key ^= state.pieceKey(s, state.seatOwnerCounts[s]);
    }
    state.elapsedNanos += TimeUtils.timeSinceNanos(s1);
    ++state.updateCount;
    //Commit hash
    state.hashKey = key;
    //Reset phase
    state.maxSeatCount = 0;
    state.phase = 0;
    //Compute seats Card count
    for (int s = 0; s < state.seatCount; s++) {
      // maxSeatCount ends as the largest card total held by any seat.
      int count = 0;
      for (int f = 0; f < state.columns; f++) {
        for (Link l = state.seats[s].cells[f]; l != null; l = l.nextInRow) {
          count += l.countMoves();
        }
      }
      if (count > state.maxSeatCount) state.maxSeatCount = count;
    }
  }
}
