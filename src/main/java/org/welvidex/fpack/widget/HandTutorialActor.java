/*
 * Runs a looping animated tutorial: a hand image presses or drags over one card page, drawn above
 * a background. The constructor stacks the background, a slot group holding one PageActor, a
 * ripple image (roundDots) and the hand image. Each frame, act waits until the board, the hand and
 * the ripple have no actions left, then advances step and calls playStep. playStep queues the next
 * demo by replacing all three actors' actions with timed sequences whose keyframes line up, so the
 * press, the ripple and the board's reaction happen together. dispose releases only the
 * background.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Disposable;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.widgets.PageActor;
import org.welvidex.backgammon.widgets.PageSkin;
import org.welvidex.fpack.FPackGame2;

public class HandTutorialActor extends com.badlogic.gdx.scenes.scene2d.Group implements Disposable {
    protected PageActor board;
    /**
     * Caps the width used for the slide distance; with the constructor's width of 256 the cap
     * never applies, so boardW equals the actor width.
     */
    final float maxBoardWidth = 512;
    /**
     * act increments this before playStep, and playStep wraps it into 0..2.
     */
    protected int step = 0;
    private final int difficulty;
    private final PageSkin boardLayout;
    private BackgroundSwitcher background;
    private com.badlogic.gdx.scenes.scene2d.Group boardGroup;
    private Image roundDots;
    private Image hand;
    /**
     * Shared action placed inside the tap sequence; it toggles page 0 of the board and returns
     * true, so it finishes in the same frame and the sequence moves on to its next delay.
     */
    private final com.badlogic.gdx.scenes.scene2d.Action finishListener = new com.badlogic.gdx.scenes.scene2d.Action() {
        @Override
        public boolean act(final float delta) {
            board.toggle(0);
            return true;
        }
    };

    public HandTutorialActor(final FPackGame2 game, final PageSkin boardLayout, final int difficulty) {
        this.difficulty = difficulty;
        this.boardLayout = boardLayout;
        setTransform(false);
        // Width is fixed at 256, and the height adds 50 to the page height.
        setSize(256, boardLayout.getPageHeight() + 50);
        background = new BackgroundSwitcher(game.file, game.gameData.background);
        background.setFillParent(true);
        background.blending = true;
        addActor(background);
        // The board is added to slot group 1 of the layout rather than to this group directly, so
        // its coordinates are relative to that slot group.
        boardGroup = boardLayout.getSlot(1);
        addActor(boardGroup);

        roundDots = new Image(game.skin.getDrawable("round-dots"));
        // Centring the origin makes the later scale-up and 45-degree rotation spread around the
        // image's middle rather than its bottom-left corner.
        roundDots.setOrigin(roundDots.getWidth() * .5f, roundDots.getHeight() * .5f);
        addActor(roundDots);
        hand = new Image(game.skin.getDrawable("hand"));
        addActor(hand);

        // board must exist before the first act, which reads its action list.
        createBoard();
    }

    @Override
    public void dispose() {
        // background is set to null after it is disposed, so a repeated call skips it.
        if (background != null) {
            background.dispose();
        }
        background = null;
    }

    @Override
    public void act(final float delta) {
        super.act(delta);
        // super.act has already advanced the children's actions, so the longest sequence decides
        // how long a step lasts. On the first frame nothing is queued yet, so step becomes 1 at
        // once.
        if (board.getActions().size > 0 || hand.getActions().size > 0 || roundDots.getActions().size > 0) {
            //Wait anim
        } else {
            step++;
            playStep();
        }
    }

    protected final void createBoard() {
        final SlotMap.SlotNode slot;
        // The first argument of packTypeGroupSuitIndex equals the difficulty (3 or 2), and any
        // other difficulty uses packSuitIndex. MathUtils.random bounds are inclusive, so
        // difficulty 2 draws from 0..3 and 6..12.
        if (difficulty == 3) {
            slot = new SlotMap.SlotNode(CardUtils.packTypeGroupSuitIndex(3, 0, MathUtils.random(4), MathUtils.random(13)), 1);
        } else if (difficulty == 2) {
            slot = new SlotMap.SlotNode(CardUtils.packTypeGroupSuitIndex(2, 0, MathUtils.random(3), MathUtils.random(6, 12)), 1);
        } else {
            slot = new SlotMap.SlotNode(CardUtils.packSuitIndex(MathUtils.random(3), MathUtils.random(12)), 1);
        }
        // Only the first call creates and attaches a PageActor; a later call draws a slot that the
        // existing board does not receive.
        if (board == null) {
            board = new PageActor(boardLayout, slot);
            boardGroup.addActor(board);
        }
    }

    // Cycles through three demo steps, restarting when all animations are done
    protected void playStep() {
        createBoard();
        // Because act increments first, the demos run in the order 1, 2, 0: the third increment
        // gives 3, which wraps to 0.
        step %= 3;
        if (step == 0) {
            final float actorW = getWidth();
            // Clearing first means a call made while sequences are still queued starts fresh
            // instead of appending to them.
            board.getActions().clear();
            hand.getActions().clear();
            roundDots.getActions().clear();

            board.setState(false);
            // The board fades in over 0.5s, centred at x = (width - page width) / 2, and
            // finishListener toggles it at 1.3s. It holds, fades out, then waits, for 5.2s in
            // total, the same as the hand and ripple sequences.
            board.addAction(Actions.sequence(
                    Actions.alpha(0, 0, null),
                    Actions.moveTo((actorW - boardLayout.getPageWidth()) * .5f, (256 - boardLayout.getPageHeight()) * .5f, 0, null),
                    Actions.alpha(1, .5f, null),
                    Actions.delay(.8f),
                    finishListener,
                    Actions.delay(1.9f),
                    Actions.alpha(0, 1f, null),
                    Actions.delay(1f)
            ));

            // The hand slides in from 256 px left and 128 px below, arrives at the centre at 1.2s,
            // then squashes to 0.9 height at once and recovers in 0.1s, showing a press just
            // before the toggle.
            hand.addAction(Actions.sequence(
                    Actions.alpha(0, 0, null),
                    Actions.moveTo(actorW * .5f - 256, -128, 0, null),
                    Actions.delay(.7f),
                    Actions.parallel(Actions.alpha(1, .1f, null), Actions.moveTo(actorW * .5f, 0, .5f, Interpolation.pow2Out)),
                    Actions.scaleTo(1, .9f, 0, null),
                    Actions.scaleTo(1, 1f, .1f, null),
                    Actions.delay(.9f),
                    Actions.alpha(0, 1, null),
                    Actions.delay(2f)
            ));
            // At 1.2s the ripple appears at full alpha, grows to 1.5x and turns 45 degrees over
            // 0.5s. It fades out between 0.3s and 0.5s into that burst.
            roundDots.addAction(Actions.sequence(
                    Actions.alpha(0, 0, null),
                    Actions.scaleTo(1, 1, 0, null),
                    Actions.moveTo((actorW - 64) * .5f, 96 , 0, null),
                    Actions.delay(1.2f),
                    Actions.parallel(
                            Actions.alpha(1, 0, null),
                            Actions.scaleTo(1.5f, 1.5f, .5f, null),
                            Actions.rotateBy(45, .5f, null),
                            Actions.delay(.3f, Actions.alpha(0, .2f, null))
                    ),
                    Actions.delay(.5f),
                    Actions.alpha(0, 1, null),
                    Actions.delay(2f)
            ));
        } else if (step == 1) {
            playHintStep();
        } else if (step == 2) {
            final float actorW = getWidth();
            // cx centres a boardW-wide strip; with width 256, boardW is 256 and cx is 0.
            final float boardW = Math.min(maxBoardWidth, actorW);
            final float cx = (actorW - boardW) * .5f;
            board.getActions().clear();
            hand.getActions().clear();
            roundDots.getActions().clear();

            board.setState(true);
            // The board rests at cx from the end of its fade-in until 1.9s, then slides right by
            // boardW minus the page width over 1s. At width 256 that shift is 256 minus the page
            // width. At 7.2s this is the step's longest sequence, so it decides when the next step
            // starts.
            board.addAction(Actions.sequence(
                    Actions.alpha(0, 0, null),
                    Actions.moveTo(cx, (256 - boardLayout.getPageHeight()) * .5f, 0, null),
                    Actions.alpha(1, .5f, null),
                    Actions.delay(.9f),
                    Actions.delay(.5f),
                    Actions.moveBy(boardW - boardLayout.getPageWidth(), 0, 1, Interpolation.pow2Out),
                    Actions.delay(2.3f),
                    Actions.alpha(0, 1f, null),
                    Actions.delay(1f)
            ));

            // The hand lands at cx + 64 at 1.2s and squashes to 0.9 by 1.4s. It moves with the
            // board from 1.9s to 2.9s, then restores its scale, which reads as press, drag and
            // release.
            hand.addAction(Actions.sequence(
                    Actions.alpha(0, 0, null),
                    Actions.moveTo(cx - 256, -128, 0, null),
                    Actions.delay(.7f),
                    Actions.parallel(Actions.alpha(1, .1f, null), Actions.moveTo(64 + cx, 0, .5f, Interpolation.pow2Out)),
                    Actions.delay(.1f),
                    Actions.scaleTo(1, .9f, .1f, null),
                    Actions.delay(.5f),
                    Actions.moveBy(boardW - boardLayout.getPageWidth(), 0, 1, Interpolation.pow2Out),
                    Actions.scaleTo(1, 1f, .1f, null),
                    Actions.delay(.9f),
                    Actions.alpha(0, 1f, null),
                    Actions.delay(2f)
            ));
            // The ripple starts at scale 0 and pops to full size between 1.3s and 1.4s. It rides
            // the same offset from 1.9s, then bursts, finishing at 3.4s and staying idle for the
            // rest of the step.
            roundDots.addAction(Actions.sequence(
                    Actions.parallel(
                            Actions.alpha(0, 0, null),
                            Actions.scaleTo(0, 0, 0, null)
                    ),
                    Actions.moveTo(cx + 32, 86 , 0, null),
                    Actions.delay(1.3f),
                    Actions.parallel(
                            Actions.alpha(1, 0, null),
                            Actions.scaleTo(1, 1, .1f, null)
                    ),
                    Actions.delay(.5f),
                    Actions.moveBy(boardW - boardLayout.getPageWidth(), 0, 1, Interpolation.pow2Out),
                    Actions.parallel(
                            Actions.scaleTo(1.5f, 1.5f, .5f, null),
                            Actions.rotateBy(45, .5f, null),
                            Actions.delay(.3f, Actions.alpha(0, .2f, null))
                    )
            ));

        }
    }

    protected void playHintStep() {
        final float actorW = getWidth();
        final float boardW = Math.min(maxBoardWidth, actorW);
        final float cx = (actorW - boardW) * .5f;
        board.getActions().clear();
        hand.getActions().clear();
        roundDots.getActions().clear();

        board.setState(true);
        // Same slide as step 2 but shorter and with no hold: the board moves from 1.4s to 1.9s.
        // Each of the three sequences here lasts 5.2s.
        board.addAction(Actions.sequence(
                Actions.alpha(0, 0, null),
                Actions.moveTo(cx, (256 - boardLayout.getPageHeight()) * .5f, 0, null),
                Actions.alpha(1, .5f, null),
                Actions.delay(.9f),
                Actions.moveBy(boardW - boardLayout.getPageWidth(), 0, .5f, Interpolation.pow2Out),
                Actions.delay(1.3f),
                Actions.alpha(0, 1f, null),
                Actions.delay(1f)
        ));

        // The hand taps at cx + 64 at 1.2s, just before the board starts sliding.
        hand.addAction(Actions.sequence(
                Actions.alpha(0, 0, null),
                Actions.moveTo(cx - 256, -128, 0, null),
                Actions.delay(.7f),
                Actions.parallel(Actions.alpha(1, .1f, null), Actions.moveTo(64 + cx, 0, .5f, Interpolation.pow2Out)),
                Actions.scaleTo(1, .9f, .0f, null),
                Actions.scaleTo(1, 1f, .1f, null),
                Actions.delay(.9f),
                Actions.alpha(0, 1f, null),
                Actions.delay(2f)
        ));
        // Starting at scale 0 makes the burst grow from nothing to 1.5x at cx + 32, 96.
        roundDots.addAction(Actions.sequence(
                Actions.alpha(0, 0, null),
                Actions.scaleTo(0, 0, 0, null),
                Actions.moveTo(cx + 32, 96 , 0, null),
                Actions.delay(1.2f),
                Actions.parallel(
                        Actions.alpha(1, 0, null),
                        Actions.scaleTo(1.5f, 1.5f, .5f, null),
                        Actions.rotateBy(45, .5f, null),
                        Actions.delay(.3f, Actions.alpha(0, .2f, null))
                ),
                Actions.delay(.5f),
                Actions.alpha(0, 1f, null),
                Actions.delay(2f)
        ));
    }
}
