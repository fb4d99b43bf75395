package org.welvidex.backgammon.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welvidex.HeadlessGdx;
import org.welvidex.backgammon.model.SlotMap;

public class EffectActorTest {

    @BeforeClass
    public static void startGdx() {
        HeadlessGdx.start();
    }

    /** The counter is the one BaseGroup reads to hold the computer's move while pieces move. */
    @Test
    public void pawnGlidesToItsTargetAndKeepsTheViewBusyMeanwhile() {
        PawnActor pawn = new PawnActor(new SlotMap.SlotNode(0), new BaseDrawable());
        CountedAction.Counter busy = new CountedAction.Counter();
        pawn.setStateListener(busy);
        pawn.moveTo(0f, 100f, 40f, false);
        pawn.act(0.25f);
        assertTrue(busy.isEnabled());
        assertTrue(pawn.getX() > 0f && pawn.getX() < 100f);
        pawn.act(0.3f);
        assertFalse(busy.isEnabled());
        assertEquals(100f, pawn.getX(), 0.001f);
        assertEquals(40f, pawn.getY(), 0.001f);
    }

    /** The drag copies of a lifted pawn are sorted by this depth against the other pieces. */
    @Test
    public void dragCopyOfALiftedPawnKeepsItsDepth() {
        PawnActor pawn = new PawnActor(new SlotMap.SlotNode(0), new BaseDrawable());
        pawn.setOpacity(1f);
        pawn.depthOffset = 2f;
        assertEquals(3f, ((EffectActor) pawn.newInstance()).getOpacity(), 0.001f);
    }
}
