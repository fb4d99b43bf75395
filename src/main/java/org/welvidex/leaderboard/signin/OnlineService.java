/*
 * Sign-in service contract: login state and player queries, sign-in and sign-out, and listeners
 * told when login state changes.
 */
package org.welvidex.leaderboard.signin;

public interface OnlineService {

  int getSignInState();

  boolean isAvailable();

  boolean isLoggedIn();

  String getPlayerName();

  String getServiceName();

  void signIn();

  void signOut();

  void addLoginListener(LoginListener callback);

  void removeLoginListener(LoginListener callback);

  interface LoginListener {
    void onLoginStateChanged();
  }

}
