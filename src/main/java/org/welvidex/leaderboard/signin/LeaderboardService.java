package org.welvidex.leaderboard.signin;

import org.welvidex.leaderboard.Leaderboard;

public interface LeaderboardService extends OnlineService {

  boolean isLeaderboardAvailable(Leaderboard leaderboard);

  /**
   * Score is a long, so local int scores widen without loss.
   */
  void submitScore(Leaderboard leaderboard, long score);

  void showLeaderboard(Leaderboard leaderboard);

  /** Opens the device's settings for its radios, asked from the offline warning. */
  void openSettings();

}
