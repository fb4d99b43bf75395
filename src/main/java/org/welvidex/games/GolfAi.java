/*
 * Runs a Golf solitaire on nine slots: a stock at slot 0, a target pile at slot 1 and seven dealt
 * piles at slots 2 to 8. The constructor shuffles and deals, update offers every pile or stock
 * card that may go on the target, and step rescores after each move and ends the game once the
 * piles are empty or no move remains. The variant option picks the leaderboard and the rank rules.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.Array;

import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.leaderboard.Leaderboard;
import org.welvidex.leaderboard.Leaderboard.ScoreFormat;

public final class GolfAi extends TableGame<GolfAi.GolfDefinition> {

  private final SlotGroup pieces;
  int count;
  private final int variant;

  public GolfAi(GameSetup<GolfDefinition> config) {
    // The leaderboard given to the score group follows the variant option: 1 uses queenBoard, 2
    // uses cornerBoard, anything else uses golfBoard.
    super(config, 9, 52, new SlotGroup(1, (
      config.options.getInteger("variant") == 1 ? config.game.queenBoard
        : config.options.getInteger("variant") == 2 ? config.game.cornerBoard : config.game.golfBoard)));
    count = 0;
    variant = config.options.getInteger("variant");
    pieces = getModule(SlotGroup.class);
    CardUtils.dealSuits(0, cardTable, 0, 0);
    config.options.getBoolean("solvable");
    pause();
    new Array<SlotNode>(false, 104);
    cardTable.shuffleSlot(0);
    // Moves five cards from the shuffled stock to each of slots 2 to 8, 35 cards in all, which is
    // the count that step scores against.
    for (int i = 0; i < 7; i++)
      for (int j = 0; j < 5; j++)
        cardTable.relocateElement(cardTable.slots[0], i + 2);
    resume();
    // Walks every node of each dealt pile through its prev links and gives it sub-index 1.
    for (int i = 0; i < 7; i++) {
      for (SlotNode node = cardTable.slots[i + 2]; node != null; node = node.prev) {
        cardTable.setNodeSubIndex(node, 1);
      }
    }
  }

  @Override
  public final void onStart2() {
    super.onStart2();
    // Lowers the score by its current value, but by no more than 50: a score of 30 drops to 0, and
    // a score of 80 drops to 30.
    pieces.addToSlot(0, Math.max(-50, -pieces.getSlotValue(0)), false);
  }

  @Override
  public final Action<GolfDefinition, ? extends Match<GolfDefinition>> createController() {
    return new StateCopy<>(this, new GolfAi(config));
  }

  //Pile Policy
  @Override
  public final void update() {
    SlotNode pivot;
    // Using -1000 for an empty target means no rank comparison below can match.
    int at0, targetTop = cardTable.isSlotEmpty(1) ? -1000 : CardUtils.getRankOrder(cardTable.slots[1], 1);
    // In variant 0 no pile card can go on a target rank of 12.
    if (targetTop != 12 || variant != 0) {
      for (int j = 0; j < 7; j++) {
        pivot = cardTable.slots[j + 2];
        if (pivot != null) {
          at0 = CardUtils.getRankOrder(pivot, 1);
          if (variant == 2) {
            // Variant 2 also accepts a gap of 12, so a target rank of 0 takes a 12 from a pile,
            // and the reverse.
            if (at0 == targetTop + 12 || at0 == targetTop - 12) {
              stackFaceUp(pivot, 1);
              continue;
            }
          }
          if (at0 == targetTop + 1 || at0 == targetTop - 1) {
            stackFaceUp(pivot, 1);
          }
        }
      }
    }
    // The stock's top card is offered whenever the stock has cards.
    if (!cardTable.isSlotEmpty(0)) {
      stackFaceUp(cardTable.slots[0], 1);
    }
  }

  /* Normal piles => 2..8
   * Target pile  => 1
   * Stock pile   => 0
   */
  @Override
  public final void step(int mask) {
    int at0;
    super.step(mask);
    if (rules.getPileIndex(mask) == 0)
      cardTable.setNodeSubIndex(cardTable.slots[1], 1);
    at0 = 0;
    for (int i = 0; i < 7; i++)
      at0 += cardTable.getSlotCount(i + 2);
    // The score is ten points per card cleared from the piles: with 20 cards left it is (35 - 20)
    // * 10 = 150.
    pieces.setSlot(0, (35 - at0) * 10, false);
    if ((at0 == 0) || !hasPending()) {
      if ((at0 == 0)) {
        // A clear adds 1000 / time when time exceeds 30 (20 points at a time of 50), plus 5 points
        // per card left in the stock. The result is 1 for a clear and 0 when moves ran out.
        if (time > 30F) {
          pieces.addToSlot(0, (int) (1000F / time), true);
        }
        pieces.addToSlot(0, cardTable.getSlotCount(0) * 5, true);
      }
      endWithResult((at0 == 0) ? 1 : 0);
      return;
    }
    notifyStart();
  }

  public final static class GolfDefinition extends Preset<GolfDefinition> {

    public final Leaderboard golfBoard = new Leaderboard("lb.golf", "icon-golf", ScoreFormat.highestScoreInRange(1, Integer.MAX_VALUE));
    public final Leaderboard queenBoard = new Leaderboard("lb.golf.queen", "icon-golf", ScoreFormat.highestScoreInRange(1, Integer.MAX_VALUE));
    public final Leaderboard cornerBoard = new Leaderboard("lb.golf.corner", "icon-golf", ScoreFormat.highestScoreInRange(1, Integer.MAX_VALUE));

    public GolfDefinition(PlayerRegistry playerRegistry) {
      super(playerRegistry, "golf", 20, 3, 3, 7, 5, 0, 1);
      addTile(golfBoard);
      addTile(queenBoard);
      addTile(cornerBoard);
      addSet("variant", 2, 1, 0);
      addBool("solvable", true);
    }

  }

}
