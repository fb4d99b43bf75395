/*
 * Loops a tutorial animation inside a clipped 256x256 widget, in which a hand image taps or drags
 * a target actor across a board drawn from a mesh asset while a dots image marks each touch. The
 * constructor loads the mesh synchronously and builds a content group holding the board layers,
 * the target, the dots and the hand, which layout keeps centred. Each act checks the action queues
 * of the target, hand and dots, and once all three are empty it advances the phase and runPhase
 * starts the next sequence. Start and end points come from the setters and are read only when a
 * phase begins. dispose unloads the mesh asset and disposes the backdrop.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;

import org.welvidex.backgammon.widgets.EffectActor;
import org.welvidex.backgammon.widgets.MeshData;
import org.welvidex.backgammon.widgets.MeshSprite;
import org.welvidex.backgammon.widgets.MeshSpriteWidget;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;

/**
 * Level intro thumbnail
 */
public class BoardIntroActor extends WidgetGroup implements Disposable {

    //The three phases
    protected int phase = 0;

    //Hand image
    protected Image handImage;
    //Hit image
    protected Image dotsImage;

    /**
     * Start and end points in the coordinates of content, since the target, hand and dots are all
     * its children.
     */
    protected float startX, startY;
    protected float endX, endY;

    /**
     * Kept so dispose can unload the same asset that the constructor loaded through game.file.
     */
    private AssetManager assets;
    private BackgroundSwitcher backdrop;
    private String assetName;

    public final Group content;

    //Hand and hit offsets
    protected float boardOffsetX = -10, boardOffsetY = -128f;
    /**
     * The constructor adds half the target's size to each offset, so they measure from the
     * target's centre. With a 64x64 target the hand offset becomes (22, -96) and the dots offset
     * becomes (0, 0).
     */
    protected float dotsOffsetX = -32, dotsOffsetY = -32f;

    /**
     * Reused on every draw call so clipping allocates nothing per frame.
     */
    private Rectangle bounds = new Rectangle(), scissor = new Rectangle();
    //Target actor to move from startX, startY to endX, endY
    private EffectActor target;

    /**
     * The target must be non-null, because its size is read before anything else. The mesh is
     * loaded synchronously, so construction blocks until the asset manager has finished its whole
     * queue.
     */
    public BoardIntroActor(FPackGame2 game, String assetName, EffectActor target) {

        setTransform(true);

        setSize(256, 256);

        this.assets = game.file;

        boardOffsetX += target.getWidth() * 0.5f;
        boardOffsetY += target.getHeight() * 0.5f;
        dotsOffsetX += target.getWidth() * 0.5f;
        dotsOffsetY += target.getHeight() * 0.5f;

        // Added first and sized to fill the widget, so it draws behind the board.
        backdrop = new BackgroundSwitcher(game.file, game.gameData.background);
        backdrop.setFillParent(true);
        backdrop.blending = true;
        addActor(backdrop);

        //Board
        this.assetName = assetName;
        // finishLoading blocks until the queued mesh is ready, which lets get return it on the
        // very next line.
        game.file.load(assetName, MeshData.class);
        game.file.finishLoading();
        MeshData mesh = (MeshData) game.file.get(this.assetName);
        content = new Group();
        // The horses sheet is built from three named layers stacked in order (board, colors-cw,
        // overlays), with later ones drawn on top. Any other asset is drawn whole as a single
        // widget.
        if (GameAssets.horsesSprites.path.equals(assetName)) {
            content.addActor(new MeshSpriteWidget(new MeshSprite(mesh, "board")));

            MeshSpriteWidget comp = new MeshSpriteWidget(new MeshSprite(mesh, "colors-cw"));
            content.addActor(comp);

            comp = new MeshSpriteWidget(new MeshSprite(mesh, "overlays"));
            content.addActor(comp);
        } else {
            MeshSpriteWidget comp = new MeshSpriteWidget(mesh);
            content.addActor(comp);
        }

        // Sized to the mesh and centred on its origin, so any scaling of content pivots about the
        // board's middle.
        content.setSize(mesh.width, mesh.height);
        content.setOrigin(Align.center);
        addActor(content);
        content.setScale(1f);

        //Target
        this.target = target;
        // Adding the target to content takes it from any earlier parent, and its positions become
        // relative to the board.
        content.addActor(target);

        //Dot image
        dotsImage = new Image(game.skin.getDrawable("round-dots"));
        // A centred origin makes the 1.5x and 2.25x scales and the 45° turns grow and spin the
        // dots in place.
        dotsImage.setOrigin(dotsImage.getWidth() * 0.5f, dotsImage.getHeight() * 0.5f);
        dotsImage.setScale(1f);
        content.addActor(dotsImage);

        //Hand
        handImage = new Image(game.skin.getDrawable("hand"));
        handImage.setScale(1f);
        // Added last so the hand draws over the board, target and dots.
        content.addActor(handImage);
    }

    @Override
    public void dispose() {
        // The null checks and the reset below make a second dispose call do nothing.
        if (backdrop != null)
            backdrop.dispose();
        if (assetName != null)
            assets.unload(this.assetName);
        assetName = null;
        backdrop = null;
    }

    @Override
    public void act(float delta) {
        super.act(delta);

        // Only the three actors are checked, not the ghost copies from phases zero and two. Phase
        // starts at 0, so the first act with empty queues raises it to 1, and the order then runs
        // 1, 2, 0, 1.
        if (target.getActions().size <= 0
                && handImage.getActions().size <= 0 &&
                dotsImage.getActions().size <= 0) {
            //All finished.
            phase++;
            runPhase();
        }

    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        Stage stage = getStage();
        if (stage == null)
            return;

        // Children are drawn through this widget's own transform, and then clipped to its 256x256
        // rectangle converted to screen space.
        applyTransform(batch, computeTransform());
        bounds.set(0, 0, getWidth(), getHeight());

        stage.calculateScissors(bounds, scissor);

        // pushScissors returns false for an empty clip area. In that case nothing is drawn, but
        // the transform is still reset below.
        if (ScissorStack.pushScissors(scissor)) {

            drawChildren(batch, parentAlpha);

            // Flushing before the pop makes sure the batched sprites are clipped by this scissor
            // and not the outer one.
            batch.flush();

            ScissorStack.popScissors();
        }

        resetTransform(batch);
    }

    @Override
    public void layout() {
        super.layout();

        //Center content
        final float w = getWidth();
        final float h = getHeight();

        // A 512-wide board in the 256-wide widget gets x = (256 - 512) / 2 = -128, and the
        // overflow is clipped in draw.
        content.setPosition((w - content.getWidth()) * 0.5f, (h - content.getHeight()) * 0.5f);
    }

    protected void runPhase() {
        //Run phase actions.
        phase %= 3;

        if (phase == 0) {
            playPhaseZero();
        } else if (phase == 1)
            playPhaseOne();
        else if (phase == 2) {
            playPhaseTwo();
        }

        // Phases zero and two add a ghost copy after the hand, so without this the copy would draw
        // over the hand.
        handImage.toFront();
    }

    /**
     * Drag demo. The target fades in at the start point, the hand slides in from 256 left and 128
     * below and presses (scaleY 0.9), then all three move together. Each moveBy begins at 1.9s
     * (target 0.5+1.4, hand 0.7+0.5+0.1+0.1+0.5, dots 1.3+0.1+0.5). The target's 7.2s sequence is
     * the longest, so it sets when the next phase begins.
     */
    protected void playPhaseOne() {
        target.getActions().clear();
        handImage.getActions().clear();
        dotsImage.getActions().clear();

        //Go from start to end
        target.addAction(Actions.sequence(Actions.alpha(0f, 0f, null),
                Actions.moveTo(startX, startY, 0f, null),
                Actions.alpha(1f, 0.5f, null),
                Actions.delay(1.4f),
                Actions.moveBy(endX - startX, endY - startY, 1f, Interpolation.pow2Out),
                Actions.delay(2.3f),
                Actions.alpha(0f, 1f, null),
                Actions.delay(1f)));

        handImage.addAction(Actions.sequence(Actions.alpha(0f, 0f, null),
                Actions.moveTo(startX + boardOffsetX - 256f, startY + boardOffsetY - 128f, 0f, null),
                Actions.delay(0.7f),
                Actions.parallel(Actions.alpha(1f, 0.1f, null),
                        Actions.moveTo(startX + boardOffsetX, startY + boardOffsetY, 0.5f, Interpolation.pow2Out)),
                Actions.delay(0.1f),
                Actions.scaleTo(1f, 0.9f, 0.1f, null),
                Actions.delay(0.5f),
                Actions.moveBy(endX - startX, endY - startY, 1f, Interpolation.pow2Out),
                Actions.scaleTo(1f, 1.0f, 0.1f, null),
                Actions.delay(0.9f),
                Actions.alpha(0f, 1f, null),
                Actions.delay(2.0f)));

        dotsImage.addAction(Actions.sequence(
                Actions.parallel(Actions.alpha(0f, 0f, null), Actions.scaleTo(0f, 0f, 0f, null)),
                Actions.moveTo(startX + dotsOffsetX, startY + dotsOffsetY, 0f, null),
                Actions.delay(1.3f),
                Actions.parallel(Actions.alpha(1f, 0f, null),
                        Actions.scaleTo(1.5f, 1.5f, 0.1f, null)),
                Actions.delay(0.5f),
                Actions.moveBy(endX - startX, endY - startY, 1f, Interpolation.pow2Out),
                Actions.parallel(Actions.scaleTo(2.25f, 2.25f, 0.5f, null), Actions.rotateBy(45f, 0.5f, null),
                        Actions.delay(0.3f, Actions.alpha(0f, 0.2f, null)))
        ));
    }


    /**
     * Two-tap demo. The hand taps the start point at 1.4s and the end point at 2.7s, with the dots
     * bursting at each tap, and the target then jumps across from 2.8s to 3.3s. A transparent copy
     * at the end point blinks twice from 1.4s. The target's 6.6s sequence is the longest.
     */
    protected void playPhaseZero() {
        //Go from start to end
        target.getActions().clear();
        handImage.getActions().clear();
        dotsImage.getActions().clear();

        // The copy starts invisible and removes itself when its sequence ends, so the copies from
        // repeated cycles don't pile up.
        Actor copy = target.newInstance();
        copy.getColor().a = 0;
        content.addActor(copy);
        copy.addAction(Actions.sequence(
                Actions.alpha(0f, 0f, null),
                Actions.moveTo(endX, endY, 0f, null),
                Actions.delay(1.4f),
                Actions.alpha(0.5f, 0.5f, Interpolation.pow2Out),
                Actions.fadeOut(0.5f, Interpolation.pow2Out),
                Actions.alpha(0.5f, 0.5f, Interpolation.pow2Out),
                Actions.fadeOut(0.5f, Interpolation.pow2Out),
                Actions.removeActor()
        ));

        //Go from start to end
        target.addAction(Actions.sequence(Actions.alpha(0f, 0f, null),
                Actions.moveTo(startX, startY, 0f, null),
                Actions.alpha(1f, 0.5f, null),
                Actions.delay(2.3f),
                Actions.moveBy(endX - startX, endY - startY, 0.5f, Interpolation.pow2Out),
                Actions.delay(1.3f),
                Actions.alpha(0f, 1f, null),
                Actions.delay(1f)));

        handImage.addAction(Actions.sequence(Actions.alpha(0f, 0f, null),
                Actions.moveTo(startX + boardOffsetX - 256f, startY + boardOffsetY - 128f, 0f, null),
                Actions.delay(0.7f),
                Actions.parallel(Actions.alpha(1f, 0.1f, null),
                        Actions.moveTo(startX + boardOffsetX, startY + boardOffsetY, 0.5f, Interpolation.pow2Out)),
                Actions.delay(0.2f),
                Actions.scaleTo(1f, 0.9f, 0.0f, null),
                Actions.scaleTo(1f, 1.0f, 0.1f, null),
                Actions.delay(0.5f),
                Actions.moveBy(endX - startX, endY - startY, 0.5f, Interpolation.pow2Out),
                Actions.delay(0.2f),
                Actions.scaleTo(1f, 0.9f, 0.0f, null),
                Actions.scaleTo(1f, 1.0f, 0.1f, null),
                Actions.delay(0.9f),
                Actions.alpha(0f, 1f, null)));

        //Dot images
        dotsImage.addAction(Actions.sequence(Actions.alpha(0f, 0f, null),
                Actions.scaleTo(1f, 1f, 0f, null),
                Actions.moveTo(startX + dotsOffsetX, startY + dotsOffsetY, 0f, null),
                Actions.delay(1.4f),
                Actions.parallel(Actions.alpha(1f, 0f, null),
                        Actions.scaleTo(1.5f, 1.5f, 0.5f, null),
                        Actions.rotateBy(45f, 0.5f, null),
                        Actions.delay(0.3f, Actions.alpha(0f, 0.2f, null))),
                Actions.scaleTo(1f, 1f, 0f, null),
                Actions.moveTo(endX + dotsOffsetX, endY + dotsOffsetY, 0f, null),
                Actions.delay(0.8f),
                Actions.parallel(Actions.alpha(1f, 0f, null),
                        Actions.scaleTo(1.5f, 1.5f, 0.5f, null),
                        Actions.rotateBy(45f, 0.5f, null),
                        Actions.delay(0.3f, Actions.alpha(0f, 0.2f, null)))
        ));
    }

    /**
     * Single-tap demo on the end point. The ghost copy blinks from 0.5s, the hand presses and the
     * dots burst at 1.9s, and the target moves across from 2.0s. The phase lasts the target's
     * 5.8s.
     */
    protected void playPhaseTwo() {
        //Go from start to end
        target.getActions().clear();
        handImage.getActions().clear();
        dotsImage.getActions().clear();

        Actor copy = target.newInstance();
        copy.getColor().a = 0;
        content.addActor(copy);
        copy.addAction(Actions.sequence(Actions.alpha(0f, 0f, null),
                Actions.moveTo(endX, endY, 0f, null),
                Actions.delay(0.5f),
                Actions.alpha(0.5f, 0.5f, Interpolation.pow2Out),
                Actions.fadeOut(0.5f, Interpolation.pow2Out),
                Actions.alpha(0.5f, 0.5f, Interpolation.pow2Out),
                Actions.fadeOut(0.5f, Interpolation.pow2Out),
                Actions.removeActor()
        ));

        //Go from start to end
        target.addAction(Actions.sequence(Actions.alpha(0f, 0f, null),
                Actions.moveTo(startX, startY, 0f, null),
                Actions.alpha(1f, 0.5f, null),
                Actions.delay(1.5f),
                Actions.moveBy(endX - startX, endY - startY, 0.5f, Interpolation.pow2Out),
                Actions.delay(1.3f),
                Actions.alpha(0f, 1f, null),
                Actions.delay(1f)));

        handImage.addAction(Actions.sequence(Actions.alpha(0f, 0f, null),
                Actions.moveTo(endX + boardOffsetX - 256, endY + boardOffsetY - 128f, 0f, null),
                Actions.delay(0.7f),
                Actions.parallel(Actions.alpha(1f, 0.1f, null),
                        Actions.moveTo(endX + boardOffsetX, endY + boardOffsetY, 0.5f, Interpolation.pow2Out)),
                Actions.delay(0.7f),
                Actions.scaleTo(1f, 0.9f, 0.0f, null),
                Actions.scaleTo(1f, 1.0f, 0.1f, null),
                Actions.delay(0.9f),
                Actions.alpha(0f, 1f, null)));

        //Dot images
        dotsImage.addAction(Actions.sequence(Actions.alpha(0f, 0f, null),
                Actions.scaleTo(1f, 1f, 0f, null),
                Actions.moveTo(endX + dotsOffsetX, endY + dotsOffsetY, 0f, null),
                Actions.delay(1.9f),
                Actions.parallel(Actions.alpha(1f, 0f, null),
                        Actions.scaleTo(1.5f, 1.5f, 0.5f, null),
                        Actions.rotateBy(45f, 0.5f, null),
                        Actions.delay(0.3f, Actions.alpha(0f, 0.2f, null)))
        ));
    }

    /**
     * Like the other three setters, this takes effect only when the next phase starts, because the
     * action sequences capture the coordinates when they are built.
     */
    public final void setStartX(float startX) {
        this.startX = startX;
    }

    public final void setStartY(float startY) {
        this.startY = startY;
    }

    public final void setEndX(float endX) {
        this.endX = endX;
    }

    public final void setEndY(float endY) {
        this.endY = endY;
    }
}
