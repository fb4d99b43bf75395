/*
 * Picks moves for a computer player. It acts only on its own turn with moves pending and returns a
 * lone recorded move as is. Otherwise it chooses among the shuffled moves: profile 0 picks at
 * random after dropping the skip, and any other profile orders them by a card score that favours
 * low rank orders.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.IntArray;
import org.welvidex.search.IntSorter;
import org.welvidex.search.TerminalPosition;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.SlotMap;

public final class NainJauneAi extends TerminalPosition<NainJaune> {
   private final IntArray tmp = new IntArray();
   private final IntSorter comparator = new IntSorter() {
      @Override
      public int compare(int ref1, int ref2) {
         // Higher card scores sort first.
         return cardScore(ref2) - cardScore(ref1);
      }
   };
   private final int profile;

   public NainJauneAi(NainJaune match, int player, int profile) {
      super(match, player);
      this.profile = profile;
   }

   @Override
   public int pickMove(int ref) {
      if ((position.getActiveMask() & mask) != 0 && position.hasPending()) {
         // A lone move, such as the next deal or a forced skip, needs no choice.
         if (position.getHistory().size == 1) return position.getHistory().first();
         tmp.clear();
         tmp.addAll(position.getHistory());
         tmp.shuffle();
         if (profile == 0) {
            // With more than one move there is always a card left after the skip is removed, so
            // tmp.random never sees an empty list.
            tmp.removeValue(position.skipTurnId);
            return tmp.random();
         } else {
            return tmp.get(comparator.sort(tmp));
         }
      } else {
         // -1 means no move when it is not this player's turn or nothing is pending.
         return -1;
      }
   }

   private int cardScore(int ref) {
      if (position.rules.hasValue(ref)) {
         SlotMap.SlotNode c = position.rules.getNodeData(ref);
         int suit = CardUtils.getSuit(c);
         int rank = CardUtils.getRankOrder(c, 1);
         // Lower rank orders score higher. The 1 to 5 bonus for special cards only breaks ties
         // within a rank: order 9 of suit 2 scores 65 against 80 for order 8. Non-card refs such
         // as the skip score 0.
         int score = 16 * (13 - rank);
         if (suit == 2 && rank == 9) score += 1;
         if (suit == 3 && rank == 10) score += 2;
         if (suit == 0 && rank == 11) score += 3;
         if (suit == 1 && rank == 12) score += 4;
         if (suit == 2 && rank == 6) score += 5;
         return score;
      } else {
         return 0;
      }
   }
}
