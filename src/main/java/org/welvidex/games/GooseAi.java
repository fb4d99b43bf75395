/*
 * Plays the Game of the Goose on 64 squares, with each player's piece starting on square 0. update
 * rolls any missing die, and otherwise builds the whole turn as a chain of steps in trail, whose
 * onChange merges them into moves. step stores the roll or, after a move, checks for a winner and
 * passes the turn. In bits, entries 0 and 1 are the dice, entry 2 marks players held on squares 31
 * or 52, and entry 3 keeps a two-bit skip count per player for square 19, which the accessor from
 * onFinish updates as pieces move.
 */
package org.welvidex.games;

import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.IntArray;

import java.util.UUID;

import org.welvidex.search.BitIndexedResource;
import org.welvidex.search.RandomMoveSelector;
import org.welvidex.backgammon.model.CompositeAction;
import org.welvidex.backgammon.model.DiceRoll;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PileAccessor;
import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.backgammon.model.PlayerProfile.PlayerType;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.TableGame;

public final class GooseAi extends TableGame<GooseAi.GooseDefinition> {
  private final IntValueArray bits;
  public final DiceRoll golf;
  public final CompositeAction trail;

  public GooseAi(GameSetup<GooseDefinition> config) {
    super(config, 64, 6, new IntValueArray(4));
    this.bits = getModule(IntValueArray.class);
    this.golf = new DiceRoll(this.moveListener, 2);
    this.trail = new CompositeAction(this.moveListener, 1) {

      // Merges each run of consecutive steps by the same player into one move and plays it, from the
      // run's first source to its last target. A bounce-and-jump chain becomes one move, and a
      // displaced opponent gets its own move.
      @Override
      public final void onChange(int base) {
        IntArray steps = getSteps(base);
        int track = -1;
        int u0 = -1;
        int v0 = -1;
        int u1;
        int v1;
        int v;
        int trackv = -1;
        for (int j = 0, stepCount = steps.size; j < stepCount; j++) {
          v = steps.get(j);
          u1 = rules.getNode(v);
          v1 = rules.getTarget(v);
          trackv = rules.getFlags(v);
          if (j == 0) {
            track = trackv;
            u0 = u1;
          }
          if (track != trackv) {
            // A change of player closes the current run at the previous step's target v0.
            container.restore(rules.getIndexed(u0, v0, false, track));
            track = trackv;
            u0 = u1;
          }
          // The last step closes the final run at its own target.
          if (j == steps.size - 1) {
            container.restore(rules.getIndexed(u0, v1, false, track));
          }
          v0 = v1;
        }
      }

    };
    for (int i = 0; i < config.players.size; i++)
      cardTable.addElement(new SlotNode(i), 0);
  }

  public static int identity(int slot) {
    return slot;
  }

  @Override
  public final Action<GooseDefinition, ? extends Match<GooseDefinition>> createController() {
    return new StateCopy<>(this, new GooseAi(config));
  }

  @Override
  public final void update() {
    trail.recycle();
    int turn = Integer.numberOfTrailingZeros(getActiveMask());
    // Dice read 0 until rolled, so a turn first requests whichever dice are missing and returns;
    // the move is built on a later call.
    if (bitsAt(0) == 0 && bitsAt(1) == 0) {
      golf.addRollResults(0, getHistory());
      golf.addRollResults(1, getHistory());
      return;
    }
    if (bitsAt(0) == 0) {
      golf.addRollResults(0, getHistory());
      return;
    }
    if (bitsAt(1) == 0) {
      golf.addRollResults(1, getHistory());
      return;
    }
    final SlotMap cardTable = this.cardTable;
    final IntValueArray bits = this.bits;
    final SlotNode node = cardTable.getElement(turn);
    int base = trail.getBase();
    int first = cardTable.slotOf(node.key);
    int source = first;
    int target;
    int bnc = bits.values[0] + bits.values[1];
    boolean colmvt = false;
    IntArray steps = trail.getSteps(base);
    // A throw of nine from square 0 jumps straight ahead: 6+3 or 3+6 lands on 26, and any other
    // split, such as 5+4, lands on 53.
    if (bnc == 9 && first == 0)
      target = bitsAt(0) == 6 || bitsAt(0) == 3 ? 26 : 53;
    else {
      target = first + bnc;
      // Passing 63 plays a step to 63 and bounces back by the excess: from 60 a throw of 8 reaches
      // 68 and returns to 58, which the loop then sends on to 1. Any later repeat now counts down.
      if (target >= 64) {
        steps.add(rules.getIndexed(node, 63, false, turn));
        target = 63 - (target - 63);
        colmvt = true;
        source = 63;
      }
    }
    // subcol is the piece's place within its slot. After each step it becomes the landing slot's
    // count, so the next step starts from the right node.
    int subcol = node.key & cardTable.elementMask;
    // Follow jumps until the piece lands on a square that sends it nowhere else
    do {
      steps.add(rules.getIndexed(cardTable.encodeKey(source, subcol), target, false, turn));
      subcol = cardTable.getSlotCount(target);
      int i;
      // Squares that are multiples of 9, other than 63, repeat the throw in the current direction.
      // A backward repeat below 0 sends the piece to 0, and a forward repeat past 63 bounces
      // again.
      if (target % 9 == 0 && target != 63) {
        if (colmvt) {
          i = target - bnc;
          if (i < 0) {
            colmvt = false;
            source = target;
            target = 0;
            continue;
          }
        }
        else {
          i = target + bnc;
          if (i >= 64) {
            steps.add(rules.getIndexed(cardTable.encodeKey(target, subcol), 63, false, turn));
            target = 63 - (i - 63);
            colmvt = true;
            source = 63;
            continue;
          }
        }
        source = target;
        target = i;
      }
      else if (target == 6) {
        source = target;
        target = 12;
      }
      else if (target == 42) {
        source = target;
        target = 30;
      }
      else if (target == 58) {
        source = target;
        target = 1;
      }
      else
        source = target;
    } while (target != source);
    // A piece found on the landing square is sent to the mover's starting square. Its step carries
    // that piece's own player index, so the trail plays it as a separate move.
    SlotNode landed = cardTable.slots[target];
    if (landed != null)
      steps.add(rules.getIndexed(landed, first, false, landed.index));
    record(base);
  }

  @Override
  public final int mapIndex(int base) {
    if (trail.hasValue(base))
      return trail.getSteps(base).first();
    else
      return super.mapIndex(base);
  }

  @Override
  public final void step(int stepId) {
    super.step(stepId);
    // A dice step only stores the roll and marks the state dirty; update then builds the move.
    if (golf.hasValue(stepId)) { //Starting
      bits.setValue(golf.getFirstDie(stepId) + 0, golf.getSecondDie(stepId));
      setDirty(true);
      return;
    }
    SlotNode element;
    // A piece on 63 wins for its player, reported as the bit 1 << index.
    if (!cardTable.isSlotEmpty(63)) {
      element = cardTable.slots[63];
      endWithResult(1 << element.index);
      return;
    }
    // If every player is held on 31 or 52 (mask 7 with three players), nobody can move and the
    // game ends with 0. This check also keeps the loop below from running forever.
    if (bits.values[2] == (1 << config.players.size) - 1) {
      endWithResult(0);
      return;
    }
    boolean looping = true;
    // Rotates to the next player, skipping anyone held on 31 or 52 and anyone with a nonzero
    // square-19 count. That count drops by one per skipped turn, so a count of 2 costs two turns.
    while (looping) {
      rotateMask();
      int runmask = getActiveMask();
      if ((bits.values[2] & runmask) == 0) {
        int idx = Integer.numberOfTrailingZeros(runmask);
        if ((bits.values[3] & (3 << (2 * idx))) != 0)
          bits.setValue(3, bits.values[3] - (1 << (2 * idx)));
        else
          looping = false;
      }
    }
    // Clearing both dice makes the next update roll for the new player.
    bits.setValue(0, 0);
    bits.setValue(1, 0);
    setDirty(true);
  }

  public final int bitsAt(int pl) {
    return bits.values[pl + 0];
  }

  @Override
  public final PileAccessor onFinish() {
    return new PileAccessor(moveListener, cardTable, 3) {

      @Override
      public final void onChange(int base) {
        final int p = getPileIndex(base);
        final int s = getTarget(base);
        final int pl = getFlags(base);
        //Unplaced bits
        if (p == 31 || p == 52)
          bits.setValue(2, bits.values[2] & ~(1 << pl));
        else if (p == 19)
          bits.setValue(3, bits.values[3] & ~(3 << (2 * pl)));
        //Placed bits
        if (s == 31 || s == 52)
          bits.setValue(2, bits.values[2] | (1 << pl));
        else if (s == 19) {
          // The clear followed by the OR sets this player's two bits to exactly 2, the number of
          // turns to skip.
          bits.setValue(3, bits.values[3] & ~(3 << (2 * pl)));
          bits.setValue(3, bits.values[3] | (2 << (2 * pl)));
        }
        super.onChange(base);
      }

    };
  }

  public final static class GooseDefinition extends Preset<GooseDefinition> {

    public GooseDefinition(PlayerRegistry playerRegistry, I18NBundle bundle) {
      super(playerRegistry, "game.of.goose", 15, 5, 0, 4, 15, 0, 2, 3, 4, 5, 6);
      UUID[] defaultAi = new UUID[] {
        UUID.fromString("2b6dbbd4-346f-4834-be40-15d9eddd5cdf")
      };
      // Makes sure the default AI profile exists, creating and registering it with a name looked
      // up in the bundle by its UUID text, then adds it as a sheet.
      for (int i = 0; i <= 0; i++) {
        PlayerProfile player = playerRegistry.findProfile(defaultAi[i]);
        if (player == null) {
          player = new PlayerProfile(defaultAi[i]);
          player.type = PlayerType.Ai;
          player.iconPath = "skin/player-ai-2";
          player.name = bundle.get(defaultAi[i].toString());
          playerRegistry.addProfile(player);
        }
        addSheet(player);
      }
    }

    @Override
    public final BitIndexedResource createHelper(int swid, Match<GooseDefinition> gameState, int uid) {
      // Only helper id 0 exists, a random move selector; any other id throws.
      switch (swid) {
        case 0:
          return new RandomMoveSelector<>((GooseAi) gameState, uid);
        default:
          throw new GdxRuntimeException("Invalid Ai Id requested");
      }
    }

  }

}
