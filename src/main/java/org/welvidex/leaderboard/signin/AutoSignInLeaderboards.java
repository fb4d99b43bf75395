/*
 * Wraps another LeaderboardService and forwards every call, except that showing a leaderboard or
 * submitting a score while signed out starts sign-in and remembers the request. The constructor
 * registers this object as a login listener on the wrapped service, and dispose unregisters it.
 * Only one request is remembered: each new show or submit replaces it, and it is replayed once the
 * listener sees the service logged in.
 */
package org.welvidex.leaderboard.signin;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Disposable;

import org.welvidex.leaderboard.Leaderboard;

/**
 * Signs in on demand before showing a leaderboard or submitting a score.
 */

public final class AutoSignInLeaderboards implements Disposable, OnlineService.LoginListener, LeaderboardService {

  private final LeaderboardService service;
  /**
   * 0 means nothing pending, 1 a pending showLeaderboard, 2 a pending submitScore with
   * pendingScore.
   */
  private       int           pendingAction = 0;
  private Leaderboard pending;
  private long        pendingScore;

  public AutoSignInLeaderboards(LeaderboardService service) {
    this.service = service;
    service.addLoginListener(this);
  }

  @Override
  public final void dispose() {
    service.removeLoginListener(this);
  }

  @Override
  public final int getSignInState() {
    return service.getSignInState();
  }

  @Override
  public final String getPlayerName() {
    return service.getPlayerName();
  }

  @Override
  public final String getServiceName() {
    return service.getServiceName();
  }

  @Override
  public final boolean isAvailable() {
    return service.isAvailable();
  }

  @Override
  public final boolean isLoggedIn() {
    return service.isLoggedIn();
  }

  @Override
  public final void signIn() {
    service.signIn();
  }

  @Override
  public final void signOut() {
    service.signOut();
  }

  @Override
  public final void addLoginListener(LoginListener callback) {
    service.addLoginListener(callback);
  }

  @Override
  public final void removeLoginListener(LoginListener callback) {
    service.removeLoginListener(callback);
  }

  @Override
  public final boolean isLeaderboardAvailable(Leaderboard leaderboard) {
    return service.isLeaderboardAvailable(leaderboard);
  }

  @Override
  public final void showLeaderboard(final Leaderboard leaderboard) {
    // Any earlier pending request is dropped, even when this call is forwarded directly.
    resetPending();
    if (service.isLoggedIn()) {
      service.showLeaderboard(leaderboard);
    }
    else {
      pendingAction = 1;
      pending = leaderboard;
      service.signIn();
    }
  }

  @Override
  public final void openSettings() {
    service.openSettings();
  }

  @Override
  public final void submitScore(final Leaderboard leaderboard, final long score) {
    resetPending();
    if (service.isLoggedIn()) {
      service.submitScore(leaderboard, score);
    }
    else {
      pendingAction = 2;
      pending = leaderboard;
      pendingScore = score;
      service.signIn();
    }
  }

  private void resetPending() {
    pendingAction = 0;
    pending = null;
    pendingScore = 0;
  }

  @Override
  public final void onLoginStateChanged() {
    if (service.isLoggedIn()) {
      switch (pendingAction) {
        case 1:
          Gdx.app.log("AutoSignInLeaderboards", "Logged in for Online Gaming, show leaderboard " + pending.title);
          // Replaying through this class's own method clears the pending state and, now that the
          // service is logged in, forwards the call.
          showLeaderboard(pending);
          break;
        case 2:
          Gdx.app.log("AutoSignInLeaderboards", "Logged in for Online Gaming, submitting " + pendingScore + " to leaderboard " + pending.title);
          submitScore(pending, pendingScore);
          break;
        default:
          Gdx.app.log("AutoSignInLeaderboards", "Logged in for Online Gaming");
          resetPending();
          break;
      }
    }
    else {
      Gdx.app.log("AutoSignInLeaderboards", "Logged out from Online Gaming");
      // A logout or failed sign-in discards the pending request without retrying it.
      resetPending();
    }
  }
}
