/*
 * Drags a tic-tac-toe piece across a scene2d stage that has no GL context, then checks where the
 * piece ends up and whether a move was played. setUp builds the game, a layout that puts each node
 * at x = 100 times its slot, a 1100 x 200 view and a stage. The stage has a proxy batch and a
 * viewport that never updates. Every node gets a 50 x 50 pawn placed by that layout. Only the head
 * of side 0's stack is a drag source. fire hands each synthetic event straight to that pawn, and
 * dragTo plays a press, two drags and a release.
 */
package org.welvidex.backgammon.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.assets.loaders.resolvers.ClasspathFileHandleResolver;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.welvidex.HeadlessGdx;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.games.TicTacToe;

/** Tic-tac-toe laid out in a row: cell or stack n at x = 100 n; side 0's stack is slot 9. */
public class DragDropTest {

    private TicTacToe game;
    private Stage stage;
    /**
     * The top piece of side 0's stack; every event in the tests is fired at it.
     */
    private PawnActor pawn;

    @Before
    public void setUp() {
        HeadlessGdx.start();
        PlayerRegistry registry = new PlayerRegistry(I18NBundle.createBundle(
                new ClasspathFileHandleResolver().resolve("org/welvidex/bgl/res/strings"), "UTF-8"));
        game = new TicTacToe(new TicTacToe.TicTacToeProfile(registry).createRunOfSize(2));
        final Group board = new Group();
        // Bounds and positions pass through unchanged; applyState sets only the parent and x after
        // the reset, so all pieces share one row.
        PawnLayout<SlotMap.SlotNode> layout = new PawnLayout<SlotMap.SlotNode>() {
            public Rectangle computeBounds(Group parent, Rectangle bounds) { return bounds; }
            public Vector2 computePosition(Group parent, Vector2 pos) { return pos; }
            public Rectangle computeOffsetBounds(Group parent, Rectangle result) { return result; }
            public void applyState(SlotMap.SlotNode node, PawnPosition pos) {
                pos.reset();
                pos.parent = board;
                // Side 0's stack in slot 9 lands at x = 900.
                pos.x = 100 * game.cardTable.slotOf(node.getKey());
            }
        };
        BaseGroup<TicTacToe.TicTacToeProfile, TicTacToe> view =
                new BaseGroup<TicTacToe.TicTacToeProfile, TicTacToe>(game, null, null) {
            @Override
            protected void computeBounds(Rectangle out) {
                out.set(0, 0, 1100, 200);
            }
        };
        view.setSize(1100, 200);
        view.addActor(board);
        // Methods returning float answer 0f and all others return null, so the stage can be built
        // without a GL batch.
        Batch batch = (Batch) Proxy.newProxyInstance(Batch.class.getClassLoader(), new Class<?>[] {Batch.class},
                (proxy, method, args) -> method.getReturnType() == float.class ? 0f : null);
        // No GL here: the viewport is left unapplied.
        stage = new Stage(new ScreenViewport() {
            @Override
            public void update(int screenWidth, int screenHeight, boolean centerCamera) {
            }
        }, batch);
        stage.addActor(view);
        PawnPosition pos = new PawnPosition();
        for (SlotMap.SlotNode node : game.cardTable.getElements()) {
            PawnActor actor = new PawnActor(node, new BaseDrawable());
            actor.setSize(50, 50);
            // The hit shape is the same 50 x 50 square as the actor's size.
            actor.setBounds(new Polygon(new float[] {0, 0, 50, 0, 50, 50, 0, 50}));
            node.setPayload(actor);
            // One PawnPosition is reused for every node; applyState resets it before filling it
            // in.
            layout.applyState(node, pos);
            pos.applyTo(actor, false);
        }
        DragDrop dragDrop = new DragDrop(view, layout);
        dragDrop.setSnapDistance(100, 30);
        // The view itself is the only drop target.
        dragDrop.addTarget(view);
        SlotMap.SlotNode head = game.cardTable.slots[TicTacToe.playerSlots[0]];
        pawn = head.getPayloadAs();
        // Only this node's pawn can be lifted.
        dragDrop.dragGroup.addSource(dragDrop.new PawnDragSource(head));
    }

    private void fire(InputEvent.Type type, float stageX, float stageY) {
        // Stage coordinates are set on the event directly, and the event goes to the pawn without
        // the stage's own hit test.
        InputEvent event = new InputEvent();
        event.setStage(stage);
        event.setType(type);
        event.setStageX(stageX);
        event.setStageY(stageY);
        pawn.fire(event);
    }

    /** Picks the top piece of side 0's stack and lets it go at (x, y) after half a second. */
    private void dragTo(float x, float y) throws InterruptedException {
        // (925, 25) lies inside the pawn at (900, 0) to (950, 50).
        fire(InputEvent.Type.touchDown, 925, 25);
        fire(InputEvent.Type.touchDragged, x, y);
        Thread.sleep(500);
        fire(InputEvent.Type.touchDragged, x, y);
        fire(InputEvent.Type.touchUp, x, y);
    }

    @Test
    public void pieceDroppedWhereNoMoveLandsGoesBackToItsStack() throws InterruptedException {
        int moves = game.getFlags();
        // x = 450 is midway between cells 4 and 5, and y = 190 is far above the row at y = 0.
        dragTo(450, 190);
        assertEquals("nothing is played", moves, game.getFlags());
        // Half a second of acting lets the piece finish its way back to slot 9 at (900, 0).
        pawn.act(0.5f);
        assertTrue(pawn.isVisible());
        assertEquals(900f, pawn.getX(), 0.001f);
        assertEquals(0f, pawn.getY(), 0.001f);
    }

    @Test
    public void pieceDroppedOnAFreeCellPlaysThatMove() throws InterruptedException {
        // (425, 25) falls inside cell 4, which spans 400 to 450.
        dragTo(425, 25);
        // After the move the pawn's node must be the one now held in slot 4.
        assertSame(game.cardTable.getElement(pawn.data.getIndex()), game.cardTable.slots[4]);
        assertEquals("side 1 is to move", 2, game.getActiveMask());
    }
}
