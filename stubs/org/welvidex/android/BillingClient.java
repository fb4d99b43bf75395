/*
 * Keeps sign-in state fixed while holding registered listeners; signIn notifies a copy of the
 * list, so a listener may remove itself during its callback, while signOut notifies nobody.
 */
package org.welvidex.android;

import java.util.ArrayList;
import java.util.List;

import org.welvidex.leaderboard.Leaderboard;
import org.welvidex.leaderboard.signin.LeaderboardService;

/**
 * Stand-in for the Play Games sign-in and leaderboard client: Play Games can't be had here, so it stays signed out,
 * offers no leaderboard and sends no score.
 */
public final class BillingClient implements LeaderboardService {
    private final BillingContext context;
    private final List<LoginListener> listeners = new ArrayList<>();

    public BillingClient(BillingContext context) {
        this.context = context;
    }

    @Override
    public int getSignInState() {
        return 0;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean isLoggedIn() {
        return false;
    }

    @Override
    public String getPlayerName() {
        return null;
    }

    @Override
    public String getServiceName() {
        return "Play Games";
    }

    @Override
    public void signIn() {
        for (LoginListener listener : new ArrayList<>(listeners)) {
            listener.onLoginStateChanged();
        }
    }

    @Override
    public void signOut() {
    }

    @Override
    public void addLoginListener(LoginListener callback) {
        listeners.add(callback);
    }

    @Override
    public void removeLoginListener(LoginListener callback) {
        listeners.remove(callback);
    }

    @Override
    public boolean isLeaderboardAvailable(Leaderboard leaderboard) {
        return false;
    }

    @Override
    public void submitScore(Leaderboard leaderboard, long score) {
    }

    @Override
    public void showLeaderboard(Leaderboard leaderboard) {
    }

    @Override
    public void openSettings() {
    }
}
