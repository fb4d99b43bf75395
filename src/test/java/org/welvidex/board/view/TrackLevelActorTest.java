package org.welvidex.board.view;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.math.Vector2;

import org.junit.Test;

public class TrackLevelActorTest {

    /** A tap on any of the 24 points of the nine men's morris board finds that point. */
    @Test
    public void aTapOnABoardPointFindsThatPoint() {
        TrackLevelActor.TrackGeometry geometry = new TrackLevelActor.TrackGeometry(false);
        Vector2 corner = new Vector2();
        for (int point = 0; point < 24; point++) {
            geometry.getCellPosition(point, 0, corner);
            assertEquals(point, geometry.indexAt(corner.x + 32f, corner.y + 32f));
        }
    }
}
