/*
 * Persists a fixed set of Leaderboard objects in a libGDX Preferences file, one AES-encrypted
 * value per board under "leaderboard." plus its key. load rebuilds each board by feeding stored
 * id=score lines back through submitScore. save serialises each non-empty board with writeEntries,
 * encrypts it and flushes. The boards' dirty flags decide whether save does any work.
 */
package org.welvidex.leaderboard;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.ObjectMap;

import java.nio.charset.Charset;
import java.util.UUID;

import org.welvidex.util2.AesCipher;

/**
 * Stores leaderboards, encrypted, in the local preferences.
 */

public final class LeaderboardStore {

  private final String        storeName;
  private final String        encryptionKey;
  public final Leaderboard[] leaderboards;

  public LeaderboardStore(String storeName, Leaderboard[] leaderboards) {
    this.storeName = storeName;
    this.leaderboards = leaderboards;
    // The key is rebuilt from the same fixed string on each construction, so data saved in one run
    // decrypts in the next.
    this.encryptionKey = AesCipher.bytesToHex("REPLACE_WITH_KEY".getBytes(Charset.forName("UTF-8")));
  }

  private void clearDirty() {
    for (Leaderboard leaderboard : leaderboards)
      leaderboard.dirty = false;
  }

  /**
   * Load leaderboards from the local storage
   */
  public final boolean load(ObjectMap<String, UUID> obsoletePlayerIds) {
    try {
      // Clear leaderboards
      for (Leaderboard leaderboard : leaderboards) {
        leaderboard.playerIds.clear();
        leaderboard.scores.clear();
        // Boards with no stored value, or whose value fails to decrypt, stay dirty and are written
        // on the next save.
        leaderboard.dirty = true;
      }
      Preferences preferences = Gdx.app.getPreferences(storeName);
      boolean mustSaveAfterLoad = false;
      for (Leaderboard leaderboard : leaderboards) {
        String prefKey = leaderboard.key;
        if (preferences.contains("leaderboard." + prefKey)) {
          // Retrieve values, decrypt and parse scores
          String entries = AesCipher.decrypt(encryptionKey, preferences.getString("leaderboard." + prefKey));
          if (entries != null) {
            for (String scoreEntry : entries.split("\n")) {
              int equalsIdx = scoreEntry.indexOf("=");
              if (equalsIdx == -1)
                continue;
              String playerIdStr = scoreEntry.substring(0, equalsIdx);
              try {
                final UUID playerId;
                // Ids listed in obsoletePlayerIds are replaced by their mapped UUID, and the
                // result is then kept dirty so the new ids get saved.
                if (obsoletePlayerIds != null && obsoletePlayerIds.containsKey(playerIdStr)) {
                  playerId = obsoletePlayerIds.get(playerIdStr);
                  mustSaveAfterLoad = true;
                }
                else
                  playerId = UUID.fromString(playerIdStr);
                int score = Integer.parseInt(scoreEntry.substring(equalsIdx + 1));
                // Resubmitting keeps only each player's best in-range score and re-sorts, so
                // duplicate or out-of-range lines are dropped.
                leaderboard.submitScore(playerId, score);
              }
              catch (Exception ex) {
                ex.printStackTrace();
              }
            }
            // mustSaveAfterLoad is not reset per board, so once an id is remapped, every later
            // board also stays dirty.
            if (!mustSaveAfterLoad)
              leaderboard.dirty = false;
            Gdx.app.debug("Leaderboard", "Leaderboard loaded " + storeName + "/leaderboard." + prefKey + " : " + entries.replaceAll("\n", " / "));
          }
        }
      }
      return true;
    }
    catch (Exception ex) {
      Gdx.app.error("Leaderboard", "Leaderboards load failed " + storeName + " : " + ex.getMessage());
      ex.printStackTrace();
    }
    return false;
  }

  public final boolean save() {
    boolean hasDirty = false;
    for (Leaderboard leaderboard : leaderboards)
      if (leaderboard.dirty) {
        hasDirty = true;
        break;
      }
    if (!hasDirty)
      return true;
    try {
      Preferences preferences = Gdx.app.getPreferences(storeName);
      StringBuilder sb = new StringBuilder();
      for (Leaderboard leaderboard : leaderboards) {
        // Empty boards are skipped, leaving any value stored for them earlier untouched.
        if (leaderboard.playerIds.size <= 0)
          continue;
        String prefKey = leaderboard.key;
        sb.setLength(0);
        leaderboard.writeEntries(sb);
        String ciphered = AesCipher.encrypt(encryptionKey, sb.toString());
        preferences.putString("leaderboard." + prefKey, ciphered);
        Gdx.app.debug("Leaderboard", "Leaderboard saved " + storeName + "/leaderboard." + prefKey + " : " + sb.toString().replaceAll("\n", " / "));
      }
      preferences.flush();
      // Flags are cleared only after a flush that throws nothing; after an exception they stay
      // set, so a later save tries again.
      clearDirty();
      return true;
    }
    catch (Exception ex) {
      Gdx.app.error("Leaderboard", "Leaderboards save failed " + storeName + " : " + ex.getMessage());
      ex.printStackTrace();
    }
    return false;
  }

}
