package org.welvidex.gsm.services;

/**
 * Listens to the online games service that keeps a game's achievements (see AchievementStore).
 */
public interface ServicesListener {
}
