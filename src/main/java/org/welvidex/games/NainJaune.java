/*
 * Runs a card game on one shared slot table. Slots 0 to 7 are player hands, 8 to 15 player token
 * piles, 16 the play pile, 17 the stock, and 18 to 22 five pots, each tied to one special suit and
 * rank pair. deal gathers the cards into the stock, shuffles, deals hands and moves tokens from
 * each pile into the pots. update offers card plays, a skip or a next deal to the active player,
 * and the scoring after a hand ends the match once any player holds fewer than 15 tokens.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.GdxRuntimeException;
import org.welvidex.search.BitIndexedResource;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.BitFieldView;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PileAccessor;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.StateTree;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.leaderboard.Leaderboard;

public final class NainJaune extends TableGame<NainJaune.NainJauneInfo> {

   /**
    * Hand slots indexed by player; CardPlayAction relies on player i owning slot i.
    */
   public static final int SLOTS_LOW[] = {0, 1, 2, 3, 4, 5, 6, 7};
   /**
    * Token piles, one per player, filled with placeholder nodes in the constructor.
    */
   public static final int SLOTS_HIGH[] = {8, 9, 10, 11, 12, 13, 14, 15};

   public final int nextDealId;
   public final int skipTurnId;
   /**
    * Value 0 is the player who starts the current deal; value 1 counts skips since the last card
    * was played.
    */
   public final IntValueArray turnState;

   public NainJaune(GameSetup<NainJauneInfo> setup) {
      super(setup, 23, 20 * 36, new IntValueArray(2), new SlotGroup(setup.players.size, Leaderboard.ScoreFormat.highestScore()));

      NextDealAction c = new NextDealAction(moveListener);
      SkipTurnAction d = new SkipTurnAction(moveListener);

      // Only the base refs are kept; update records them as the next-deal and skip moves.
      nextDealId = c.getBase();
      skipTurnId = d.getBase();
      turnState = getModule(IntValueArray.class);

      CardUtils.dealSuits(0, cardTable, 0, 17);

      // tas de score
      for (int i = 0; i < setup.players.size; i++) {
         for (int j = 0; j < 120; j++) {
            // Each player starts with 120 token nodes. Their index 1 << 16 marks them as
            // placeholders, so deal leaves them where they are.
            cardTable.addElement(new SlotMap.SlotNode(1 << 16), SLOTS_HIGH[i]);// placeholder
         }
      }

      // Player 0 starts the first deal.
      turnState.setValue(0, 0);
      deal();
   }

   @Override
   public Action<NainJauneInfo, ? extends Match<NainJauneInfo>> createController() {
      return new StateCopy<>(this, new NainJaune(config));
   }

   @Override
   public PileAccessor onFinish() {
      return new CardPlayAction(moveListener, cardTable);
   }

   private void deal() {
      // place cards on table
      for (int i = 0, n = cardTable.elements.size; i < n; i++) {
         SlotMap.SlotNode node = cardTable.getElement(i);
         if (!isPlaceholder(node)) {
            cardTable.relocateElement(node, 17);
            cardTable.setNodeSubIndex(node, 0);
         }
      }

      cardTable.shuffleSlot(17);

      // leave ns cards for each player, put the other in pile
      int nsByPlayer[] = {0, 0, 0, 15, 12, 9, 8, 7, 6};
      // Cards per player by player count: 4 players get 12 each, 48 in all, and the rest stay in
      // the stock.
      int ns = nsByPlayer[config.players.size];
      for (int i = 0; i < ns; i++) {
         for (int j = 0; j < config.players.size; j++) {
            // Deals round-robin from the stock's head node, one card per player on each pass.
            cardTable.relocateElement(cardTable.slots[17], SLOTS_LOW[j]);
         }
      }

      // posIndex 1 to 5 go to pots 18 to 22 in that order, taken from each player's token pile.
      for (int i = 0; i < config.players.size; i++) {
         placeCard(SLOTS_HIGH[i], 18, 1);
         placeCard(SLOTS_HIGH[i], 19, 2);
         placeCard(SLOTS_HIGH[i], 20, 3);
         placeCard(SLOTS_HIGH[i], 21, 4);
         placeCard(SLOTS_HIGH[i], 22, 5);
      }

      // The deal's starter becomes active and the skip count restarts at zero.
      setActiveMask(1 << turnState.values[0]);
      turnState.setValue(1, 0);
   }

   /**
    * posIndex counts from the slot's head along prev: 1 picks the head and 3 the node two steps
    * down. If the slot runs out first the tail is used, and an empty slot moves nothing.
    */
   private void placeCard(int from, int to, int posIndex) {
      SlotMap.SlotNode node = cardTable.slots[from];
      while (node != null && posIndex > 1) {
         node = node.prev;
         posIndex--;
      }

      if (node == null) node = cardTable.getSlotTail(from);

      if (node != null) cardTable.relocateElementWithPayload(node, to, null);
   }

   public int getPileValue(int player) {
      int slot = SLOTS_LOW[player];
      SlotMap.SlotNode node = cardTable.slots[slot];
      int res = 0;
      while (node != null) {
         // Each card counts its rank order plus one, capped at 10: order 0 gives 1, and order 12
         // gives 10.
         res += Math.min(10, CardUtils.getRankOrder(node, 1) + 1);
         node = node.prev;
      }
      return res;
   }

   @Override
   public void update() {
      int player = Integer.numberOfTrailingZeros(getActiveMask());
      // An empty hand allows only the next deal.
      if (cardTable.isSlotEmpty(SLOTS_LOW[player])) {
         record(nextDealId);
      } else if (cardTable.isSlotEmpty(16) || turnState.values[1] == config.players.size || CardUtils.getRankOrder(cardTable.slots[16], 1) == 12) {
         SlotMap.SlotNode c = cardTable.slots[SLOTS_LOW[player]];
         while (c != null) {
            record(rules.getIndexed(c, 16, false));
            c = c.prev;
         }
      } else {
         int lastCardRank = CardUtils.getRankOrder(cardTable.slots[16], 1);
         SlotMap.SlotNode c = cardTable.slots[SLOTS_LOW[player]];
         while (c != null) {
            // Otherwise only cards one rank order above the top card can be played, and a skip is
            // always offered.
            if (CardUtils.getRankOrder(c, 1) == lastCardRank + 1) record(rules.getIndexed(c, 16, false));
            c = c.prev;
         }
         record(skipTurnId);
      }
   }

   /**
    * For each special card in the hand, adds the token count of its pot; the suit and rank pairs
    * map to slots 18 to 22 in the same order as in NextDealAction.
    */
   public int getBonusScore(int player) {
      int res = 0;
      int slot = SLOTS_LOW[player];
      SlotMap.SlotNode node = cardTable.slots[slot];
      while (node != null) {
         int suit = CardUtils.getSuit(node);
         int rank = CardUtils.getRankOrder(node, 1);
         if (suit == 2 && rank == 9) res += cardTable.getSlotCount(18);
         if (suit == 3 && rank == 10) res += cardTable.getSlotCount(19);
         if (suit == 0 && rank == 11) res += cardTable.getSlotCount(20);
         if (suit == 1 && rank == 12) res += cardTable.getSlotCount(21);
         if (suit == 2 && rank == 6) res += cardTable.getSlotCount(22);
         node = node.prev;
      }
      return res;
   }

   public static boolean isLowSlot(int slot) {
      return slot <= SLOTS_LOW[7];
   }

   public static boolean isPlaceholder(SlotMap.SlotNode node) {
      return node.index == (1 << 16);
   }


   final class NextDealAction extends BitFieldView {

      NextDealAction(StateTree tree) {
         super(tree);
      }

      @Override
      public void onChange(int ref) {
         // update offers this move only when the active player's hand is empty, so this is the
         // player who went out.
         int player = Integer.numberOfTrailingZeros(getActiveMask());
         boolean done = false;
         int winner = 0;
         int winnerScore = -1;
         for (int i = 0; i < config.players.size; i++) {
            // Each player's token pile feeds the active player's pile with their hand value as
            // posIndex; then, for each special card still in that hand, it feeds the matching pot
            // with the pot's current size as posIndex.
            placeCard(SLOTS_HIGH[i], SLOTS_HIGH[player], getPileValue(i));

            SlotMap.SlotNode c = cardTable.slots[SLOTS_LOW[i]];
            while (c != null) {
               int suit = CardUtils.getSuit(c);
               int rank = CardUtils.getRankOrder(c, 1);
               if (suit == 2 && rank == 9) placeCard(SLOTS_HIGH[i], 18, cardTable.getSlotCount(18));
               if (suit == 3 && rank == 10) placeCard(SLOTS_HIGH[i], 19, cardTable.getSlotCount(19));
               if (suit == 0 && rank == 11) placeCard(SLOTS_HIGH[i], 20, cardTable.getSlotCount(20));
               if (suit == 1 && rank == 12) placeCard(SLOTS_HIGH[i], 21, cardTable.getSlotCount(21));
               if (suit == 2 && rank == 6) placeCard(SLOTS_HIGH[i], 22, cardTable.getSlotCount(22));
               c = c.prev;
            }
         }
         // Tokens are counted once every player has paid, the collector included.
         for (int i = 0; i < config.players.size; i++) {
            int points = cardTable.getSlotCount(SLOTS_HIGH[i]);

            // The match ends once any player holds fewer than 15 tokens. winner is a bit mask of
            // everyone tied on the highest count, so counts 30, 42, 42 give 0b110.
            if (points < 15) done = true;

            if (points == winnerScore) {
               winner |= 1 << i;
            } else if (points > winnerScore) {
               winner = 1 << i;
               winnerScore = points;
            }
         }
         SlotGroup visualRules = getRules();
         for (int i = 0; i < config.players.size; i++)
            visualRules.setSlot(i, cardTable.getSlotCount(SLOTS_HIGH[i]), done);

         if (done) {
            endWithResult(winner);
         } else {
            // The starter moves to the next player, wrapping around after the last.
            turnState.setValue(0, (turnState.values[0] + 1) % config.players.size);
            deal();
            setDirty(true);
         }

      }

      @Override
      public String describe(int ref) {
         return "Next Deal";
      }
   }

   final class SkipTurnAction extends BitFieldView {

      SkipTurnAction(StateTree tree) {
         super(tree);
      }

      @Override
      public void onChange(int ref) {
         // Counts consecutive skips; once the count reaches the player count, update lets the next
         // player play any card.
         turnState.incrementValue(1);// skip turn
         rotateMask();
         setDirty(true);
      }

      @Override
      public String describe(int ref) {
         return "Skip Turn";
      }
   }

   public final class CardPlayAction extends PileAccessor {
      CardPlayAction(StateTree tree, SlotMap cardTable) {
         super(tree, cardTable);
      }

      @Override
      public void onChange(int ref) {
         SlotMap.SlotNode c = board.getNodeByIndex(getNode(ref));
         super.onChange(ref);
         // The hand slot index equals the player index because SLOTS_LOW starts at 0.
         int player = getPileIndex(ref) - SLOTS_LOW[0];
         int pileId = getTarget(ref);
         // Any card play clears the skip count.
         turnState.setValue(1, 0);// reset turn count
         board.setNodeSubIndex(c, pileId == 16 ? 1 : 0);

         int suit = CardUtils.getSuit(c);
         int rank = CardUtils.getRankOrder(c, 1);
         // Playing a special card collects its pot into the player's token pile through
         // moveSlotHead.
         if (suit == 2 && rank == 6) board.moveSlotHead(22, SLOTS_HIGH[player]);
         if (suit == 2 && rank == 9) board.moveSlotHead(18, SLOTS_HIGH[player]);
         if (suit == 3 && rank == 10) board.moveSlotHead(19, SLOTS_HIGH[player]);
         if (suit == 0 && rank == 11) board.moveSlotHead(20, SLOTS_HIGH[player]);
         if (suit == 1 && rank == 12) board.moveSlotHead(21, SLOTS_HIGH[player]);

         SlotGroup visualRules = getRules();
         for (int i = 0; i < config.players.size; i++)
            visualRules.setSlot(i, cardTable.getSlotCount(SLOTS_HIGH[i]), false);

         setDirty(true);
      }
   }


   public static final class NainJauneInfo extends Preset<NainJauneInfo> {
      public NainJauneInfo(PlayerRegistry registry) {
         super(registry, "nain.jaune", 24, 2, 4, 7, 2 * 15, 0, 3, 4, 5, 6);

         addSheet(registry.findProfile(PlayerRegistry.AI_IDS[0]));
         addSheet(registry.findProfile(PlayerRegistry.AI_IDS[2]));
      }

      @Override
      public BitIndexedResource createHelper(int playerProfile, Match<NainJauneInfo> self, int remoteIndex) {
         // Profiles 0 to 2 all use NainJauneAi, which behaves differently only for profile 0; any
         // other profile throws.
         switch (playerProfile) {
            case 0:
            case 1:
            case 2:
               return new NainJauneAi((NainJaune) self, remoteIndex, playerProfile);
            default:
               throw new GdxRuntimeException("Unsupported AI profile");
         }
      }
   }
}
