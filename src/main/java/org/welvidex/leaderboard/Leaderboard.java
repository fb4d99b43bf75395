/*
 * Keeps a local ranked list of player scores with one best entry per player, held as two parallel
 * lists of ids and scores sorted best first. ScoreFormat decides whether higher or lower wins,
 * which values are valid, and whether values print as numbers or as minutes:seconds. submitScore
 * validates a score, then inserts it or improves the player's entry and bubbles it into place.
 * scoreOf, bestScoreOf and rankOf read the sorted lists, writeEntries serialises them, and dirty
 * marks changes not yet saved.
 */
package org.welvidex.leaderboard;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;

import java.util.UUID;

import org.welvidex.util2.StringUtils;

/**
 * Local leaderboard data structure.
 * A leaderboard is a list of recorded scores, each associated with a {@link UUID}.
 */

public class Leaderboard {

  /**
   * Immutable rule set for comparing and showing scores; the constructor derives the display type
   * from the mode.
   */
  public final static class ScoreFormat {
    public final static int MODE_HIGHEST_SCORE = 0;
    public final static int MODE_LOWEST_SCORE  = 1;
    public final static int MODE_HIGHEST_TIME  = 2;
    public final static int MODE_LOWEST_TIME   = 3;

    public final static int DISPLAY_SCORE = 0;
    public final static int DISPLAY_TIME  = 1;

    /**
     * The lower bound is -Integer.MAX_VALUE, so only Integer.MIN_VALUE is rejected.
     */
    public static ScoreFormat highestScore() { return new ScoreFormat(MODE_HIGHEST_SCORE, -Integer.MAX_VALUE, Integer.MAX_VALUE); }

    public static ScoreFormat highestScoreInRange(int minValue, int maxValue) { return new ScoreFormat(MODE_HIGHEST_SCORE, minValue, maxValue); }

    public static ScoreFormat lowestScore() { return new ScoreFormat(MODE_LOWEST_SCORE, -Integer.MAX_VALUE, Integer.MAX_VALUE); }

    public static ScoreFormat lowestTime() { return new ScoreFormat(MODE_LOWEST_TIME, 0, Integer.MAX_VALUE); }

    public static ScoreFormat lowestTimeInRange(int minValue, int maxValue) { return new ScoreFormat(MODE_LOWEST_TIME, minValue, maxValue); }

    public final int     mode, displayType;
    public final int     minScore;
    public final int maxScore;

    private ScoreFormat(int mode, int minScore, int maxScore) {
      this.mode = mode;
      // Time modes display as minutes:seconds; all other modes, unknown ones included, display as
      // plain numbers.
      switch (mode) {
        case MODE_HIGHEST_TIME:
        case MODE_LOWEST_TIME:
          this.displayType = DISPLAY_TIME;
          break;
        case MODE_HIGHEST_SCORE:
        case MODE_LOWEST_SCORE:
        default:
          this.displayType = DISPLAY_SCORE;
          break;
      }
      this.minScore = minScore;
      this.maxScore = maxScore;
    }

    public final boolean isInRange(int score) { return minScore <= score && score <= maxScore; }

    public final String format(int score) {
      if (!isInRange(score))
        return "-";
      switch (displayType) {
        case DISPLAY_SCORE:
          return Integer.toString(score);
        case DISPLAY_TIME:
          // Milliseconds are cut to whole seconds, e.g. 125400 gives 125 s, so 2 minutes and 5
          // seconds, each passed to zeroPad with width 2; minutes never roll over into hours.
          int totalSeconds = score / 1000, minutes = totalSeconds / 60, seconds = totalSeconds - minutes * 60;
          return StringUtils.zeroPad(minutes, 2) + ":" + StringUtils.zeroPad(seconds, 2);
        default:
          throw new UnsupportedOperationException();
      }
    }
  }

  /**
   * Scratch results shared by every instance and overwritten on each submitScore call; the method
   * does not return them.
   */
  private final static RankCursor oldRange = new RankCursor(), newRange = new RankCursor();

  public final String      key;
  public final String      gameId;
  public String            name;
  public String            title;
  private String           description;
  public final ScoreFormat scoreFormat;
  public boolean           dirty;
  /**
   * playerIds and scores are parallel: index i of both describes one entry, so every reorder must
   * swap both.
   */
  public final Array<UUID> playerIds;
  public final IntArray    scores;

  /**
   * Copies both entry lists so they can change independently; the ScoreFormat is shared, as it has
   * only final fields.
   */
  public Leaderboard(Leaderboard other) {
    this.gameId = other.gameId;
    this.key = other.key;
    this.name = other.name;
    this.title = other.title;
    this.description = other.description;
    this.playerIds = new Array<UUID>(other.playerIds);
    this.scores = new IntArray(other.scores);
    this.dirty = other.dirty;
    this.scoreFormat = other.scoreFormat;
  }

  public Leaderboard(String key, String gameId, ScoreFormat scoreFormat) {
    this.key = key;
    this.gameId = gameId;
    this.scoreFormat = scoreFormat;
    this.playerIds = new Array<UUID>();
    this.scores = new IntArray();
  }

  public final void setDescription(String description) {
    this.description = description;
  }

  public final void setTitle(String title) {
    this.title = title;
  }

  public final void setName(String name) {
    this.name = name;
  }

  public final String getName() {
    return name;
  }

  /**
   * Writes one id=score line per entry in rank order with no trailing newline, the shape
   * LeaderboardStore.load parses.
   */
  public final void writeEntries(StringBuilder sb) {
    for (int i = 0, n = playerIds.size; i < n; ++i) {
      if (i != 0)
        sb.append("\n");
      sb.append(playerIds.get(i));
      sb.append("=");
      sb.append(scores.get(i));
    }
  }

  public final String formatScore(int score) {
    return scoreFormat.format(score);
  }

  private boolean isValidScore(int score) {
    return this.scoreFormat.isInRange(score);
  }

  public final void submitScore(UUID playerId, int score) {
    RankCursor oldRange = Leaderboard.oldRange, newRange = Leaderboard.newRange;
    newRange.reset();
    // Determine best score
    {
      // Finds the board's top value before this submission: the highest valid score in highest
      // modes, the lowest otherwise, or -Integer.MAX_VALUE when none is valid.
      int worstScore = Integer.MAX_VALUE, bestScore = -Integer.MAX_VALUE;
      for (int i = 0, size = scores.size; i < size; ++i) {
        final int playerScore = scores.get(i);
        if (isValidScore(playerScore)) {
          if (playerScore > bestScore)
            bestScore = playerScore;
          if (playerScore < worstScore)
            worstScore = playerScore;
        }
      }
      if (scoreFormat.mode == ScoreFormat.MODE_HIGHEST_SCORE || scoreFormat.mode == ScoreFormat.MODE_HIGHEST_TIME)
        worstScore = bestScore;
      newRange.bestValue = worstScore == Integer.MAX_VALUE || worstScore == -Integer.MAX_VALUE ? -Integer.MAX_VALUE : worstScore;
    }

    oldRange.reset();
    // Out-of-range scores set flag 2 on both cursors and are never stored.
    if (!isValidScore(score)) {
      // Flag 2: score out of range
      newRange.rank = 2;
      oldRange.rank = 2;
      return;
    }

    // A new player is appended with this score, so the comparison below always passes and the
    // entry is then bubbled into place.
    int idIdx = playerIds.indexOf(playerId, false);
    if (idIdx == -1) {
      idIdx = playerIds.size;
      playerIds.add(playerId);
      scores.add(score);
    }
    // Current 'best' score
    oldRange.bestValue = scores.get(idIdx);

    // New score rank
    if (scoreFormat.mode == ScoreFormat.MODE_HIGHEST_SCORE || scoreFormat.mode == ScoreFormat.MODE_HIGHEST_TIME) {
      // Only an equal or better score replaces the stored one; a stored 500 stays when 450
      // arrives, and dirty is not set.
      if (((float)score) >= oldRange.bestValue) {
        dirty = true;
        // Persist score (player is changing his best score)
        scores.set(idIdx, score);
        // Moves the entry toward index 0 while the previous score is not greater, keeping
        // descending order and putting the newest of equal scores first.
        while (idIdx != 0) {
          if (scores.get(idIdx - 1) > score)
            break;
          scores.swap(idIdx - 1, idIdx);
          playerIds.swap(idIdx - 1, idIdx);
          --idIdx;
        }
        // Flag 1: new best score
        oldRange.rank |= 1;
        // newRange flag 1 means the score beats the whole board's earlier top value, not just the
        // player's own.
        if (((float)score) > newRange.bestValue)
          newRange.rank |= 1;
      }
    }
    else /* MODE_LOWEST_SCORE */ {
      if (((float)score) <= oldRange.bestValue) {
        dirty = true;
        // Persist score (player is changing his best score)
        scores.set(idIdx, score);
        while (idIdx != 0) {
          if (scores.get(idIdx - 1) < score)
            break;
          scores.swap(idIdx - 1, idIdx);
          playerIds.swap(idIdx - 1, idIdx);
          --idIdx;
        }
        oldRange.rank |= 1;
        // On an empty board bestValue is -Integer.MAX_VALUE, so any first valid score counts as a
        // new overall best.
        if (newRange.bestValue == -Integer.MAX_VALUE || ((float)score) < newRange.bestValue)
          newRange.rank |= 1;
      }
    }
  }

  /**
   * Returns the live list, so changes made through it must keep the pairing with scores.
   */
  public final Array<UUID> getPlayerIds() {
    return playerIds;
  }

  /**
   * Players without an entry contribute -Integer.MAX_VALUE; the result is -Integer.MAX_VALUE when
   * nothing valid is found.
   */
  public final int bestScoreOf(Array<UUID> playerIds) {
    int worstScore = Integer.MAX_VALUE, bestScore = -Integer.MAX_VALUE;
    for (int i = 0, len = playerIds.size; i < len; ++i) {
      final int score = scoreOf(playerIds.get(i));
      if (isValidScore(score)) {
        if (score > bestScore)
          bestScore = score;
        if (score < worstScore)
          worstScore = score;
      }
    }
    if (scoreFormat.mode == ScoreFormat.MODE_HIGHEST_SCORE || scoreFormat.mode == ScoreFormat.MODE_HIGHEST_TIME)
      worstScore = bestScore;
    return (worstScore != Integer.MAX_VALUE && worstScore != -Integer.MAX_VALUE) ? worstScore : -Integer.MAX_VALUE;
  }

  public final int scoreOf(UUID playerId) {
    int i = playerIds.indexOf(playerId, false);
    if (i == -1)
      return -Integer.MAX_VALUE;
    final int score = scores.get(i);
    return isValidScore(score) ? score : -Integer.MAX_VALUE;
  }

  /**
   * Dense rank over the sorted list: scores 90, 90, 80 give ranks 1, 1, 2. An invalid score takes
   * the rank before it, which is 0 at the start, and -1 means the player is absent.
   */
  public final int rankOf(UUID playerId) {
    int rank = 0;
    // NaN equals no score, so the first valid entry always starts rank 1.
    float prevScore = Float.NaN;
    for (int i = 0, n = playerIds.size; i < n; ++i) {
      final UUID idAt = playerIds.get(i);
      final int score = scores.get(i);
      if (isValidScore(score) && score != prevScore) {
        prevScore = score;
        ++rank;
      }
      if (idAt.equals(playerId))
        return rank;
    }
    return -1;
  }

}
