package org.welvidex.util.achievements;

import com.badlogic.gdx.utils.Array;

import org.welvidex.gsm.services.ServicesListener;

/**
 * The achievements of one game id, with the listeners of the service that keeps them.
 */
public class AchievementStore {

  public final String gameId;
  public final Achievement[] achievements;
  private final Array<ServicesListener> listeners = new Array<ServicesListener>();

  public AchievementStore(String gameId, Achievement[] achievements) {
    this.gameId = gameId;
    this.achievements = achievements;
  }

  public final void addListener(ServicesListener listener) {
    listeners.add(listener);
  }

  /**
   * Matches by identity.
   */
  public final void removeListener(ServicesListener listener) {
    listeners.removeValue(listener, true);
  }
}
