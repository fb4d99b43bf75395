/*
 * Saves two leaderboards through LeaderboardStore into libGDX preferences of a headless
 * application, one board keeping the highest score and one the lowest time. It then loads them
 * into fresh boards and checks best scores, ranks, that the stored text does not show player ids,
 * and time formatting.
 */
package org.welvidex.leaderboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;

import java.io.File;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LeaderboardStoreTest {

  @ClassRule public static final TemporaryFolder prefsDir = new TemporaryFolder();
  private static HeadlessApplication app;

  @BeforeClass
  public static void startGdx() {
    HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
    // Headless preferences live under the user's home: point them at the temporary folder.
    config.preferencesDirectory = new File(System.getProperty("user.home")).toPath()
        .relativize(prefsDir.getRoot().toPath()) + "/";
    // The empty ApplicationAdapter only brings up Gdx.app so that preferences can be opened.
    app = new HeadlessApplication(new ApplicationAdapter() {}, config);
  }

  @AfterClass
  public static void stopGdx() {
    app.exit();
  }

  private static Leaderboard[] boards() {
    return new Leaderboard[] {
        new Leaderboard("lb.points", "test", Leaderboard.ScoreFormat.highestScore()),
        new Leaderboard("lb.time", "test", Leaderboard.ScoreFormat.lowestTime()) };
  }

  @Test
  public void storesRanksAndReadsBackScores() {
    UUID ann = UUID.randomUUID(), bob = UUID.randomUUID(), cid = UUID.randomUUID();
    Leaderboard[] played = boards();
    played[0].submitScore(ann, 50);
    played[0].submitScore(bob, 80);
    played[0].submitScore(ann, 30); // worse than her best: kept at 50
    played[0].submitScore(cid, 80);
    played[1].submitScore(ann, 90000);
    played[1].submitScore(ann, 60000); // a lower time is her new best
    played[1].submitScore(bob, 120000);
    played[1].submitScore(cid, -5); // out of range: rejected
    // cid's rejected time leaves the time board with only two players.
    assertEquals(2, played[1].getPlayerIds().size);
    assertTrue(new LeaderboardStore("test.leaderboards", played).save());
    // A successful save clears the dirty flag.
    assertFalse(played[0].dirty);

    // Scores are stored encrypted, not as "uuid=score" text.
    String stored = Gdx.app.getPreferences("test.leaderboards").getString("leaderboard.lb.points");
    assertFalse(stored.isEmpty() || stored.contains(ann.toString()));

    // Fresh boards show that the scores come from the preferences, not from the objects that were
    // saved.
    Leaderboard[] loaded = boards();
    assertTrue(new LeaderboardStore("test.leaderboards", loaded).load(null));
    assertEquals(50, loaded[0].scoreOf(ann));
    // bob and cid tie on 80 and share rank 1, and ann's 50 follows at rank 2, so a tie does not
    // push the next rank down to 3.
    assertEquals(1, loaded[0].rankOf(bob));
    assertEquals(1, loaded[0].rankOf(cid));
    assertEquals(2, loaded[0].rankOf(ann));
    assertEquals(60000, loaded[1].scoreOf(ann));
    // On the time board lower is better: ann's 60000 ranks above bob's 120000, and cid, whose time
    // was rejected, has rank -1.
    assertEquals(1, loaded[1].rankOf(ann));
    assertEquals(2, loaded[1].rankOf(bob));
    assertEquals(-1, loaded[1].rankOf(cid));
    // 60000 prints as one minute, so times are counted in milliseconds.
    assertEquals("01:00", loaded[1].formatScore(loaded[1].scoreOf(ann)));
    assertFalse(loaded[0].dirty);
  }
}
