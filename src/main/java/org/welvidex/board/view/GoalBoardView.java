/*
 * Draws an air hockey table and turns touches into mallet drags for the human players. The
 * constructor stacks the table mesh, a clipped layer holding the puck and the two mallet panels,
 * and an overlay inside one transformed group. Each piece is tied to its model body through an
 * ActorPositioner, and act copies the body positions onto the actors every frame. A world step
 * listener plays a sound scaled by the step value, and a rules listener shows a rotated "Goal !!!"
 * banner. In landscape, layout turns the board by 90° and computeBounds widens the visible area to
 * fit the view's aspect ratio.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.TimeUtils;

import org.welvidex.games.AirHockeyGame;
import org.welvidex.games.AirHockeyGame.AirHockeySetup;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.widgets.ActorFitUtils;
import org.welvidex.backgammon.widgets.ActorPositioner;
import org.welvidex.backgammon.widgets.BaseGroup;
import org.welvidex.backgammon.widgets.ClipGroup;
import org.welvidex.backgammon.widgets.LetterWaveTable;
import org.welvidex.backgammon.widgets.MeshData;
import org.welvidex.backgammon.widgets.MeshSprite;
import org.welvidex.backgammon.widgets.MeshSpriteWidget;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;
import org.welvidex.ball.World;

public class GoalBoardView extends BaseGroup<AirHockeySetup, AirHockeyGame> implements SlotGroup.SlotListener {

    /**
     * Plays the progress sound only for steps whose delta is above 16, with volume delta/64
     * clamped to 0..1, so a delta of 32 plays at 0.5 and 80 or more plays at full volume.
     */
    private final World.StepListener frameListener = new World.StepListener() {

        @Override
        public final void onStep(float delta) {
            if (delta > 16f) {
                float volume = MathUtils.clamp(delta / 64f, 0, 1);
                manager.playSoundWithVolume(progressTarget, volume);
                lastTickTime = TimeUtils.millis();
            }
        }
    };
    /**
     * Maps touches to mallet drags; coordinates are read in boardGroup's own unrotated space, so
     * rotating the board in layout does not change the mapping.
     */
    private final class TouchHandler extends InputListener {

        @Override
        public final boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            // Converts to model units by moving the origin to the board centre and dividing by 64
            // pixels per unit; for a width of 512, x = 320 becomes (320 - 256) / 64 = 1.0.
            x = (x - boardGroup.getWidth() * .5f) / 64f;
            y = (y - boardGroup.getHeight() * .5f) / 64f;
            for (int i = 0; i < 2; i++) {
                // Mallets of AI players are skipped, so a touch can only grab a human-controlled
                // mallet; the first mallet whose shape holds the point wins.
                if (!model.getConfig().getPlayer(model.toSide(i)).isAi()) {
                    if (model.getMallet(i).containsPoint(x, y)) {
                        model.getMalletController(i).startDrag(pointer, x, y);
                        // Returning true makes scene2d send this pointer's later drag and up
                        // events to this listener.
                        return true;
                    }
                }
            }
            // False leaves the touch unclaimed when it lands on no human mallet.
            return false;
        }

        @Override
        public final void touchUp(InputEvent event, float x, float y, int pointer, int button) {
            // Every controller bound to this pointer ends its drag; a controller holding another
            // pointer is left alone.
            for (int i = 0; i < 2; i++) {
                if (model.getMalletController(i).getPointer() == pointer) {
                    model.getMalletController(i).endDrag();
                }
            }
        }

        @Override
        public final void touchDragged(InputEvent event, float x, float y, int pointer) {
            // Uses the same centre-and-divide conversion as touchDown, so dragTo gets model units.
            x = (x - boardGroup.getWidth() * .5f) / 64f;
            y = (y - boardGroup.getHeight() * .5f) / 64f;
            for (int i = 0; i < 2; i++) {
                if (model.getMalletController(i).getPointer() == pointer) {
                    model.getMalletController(i).dragTo(x, y);
                }
            }
        }
    }

    /**
     * Millisecond time of the last step that played the progress sound.
     */
    private long lastTickTime;
    /**
     * Sound played by onSlotChanged for each slot other than -1.
     */
    private final AssetDescriptor<com.badlogic.gdx.audio.Sound> goalTexture;
    /**
     * Sound played by frameListener on long steps.
     */
    private final AssetDescriptor<com.badlogic.gdx.audio.Sound> progressTarget;
    /**
     * Shader and style for the wave text shown on a goal.
     */
    private final com.badlogic.gdx.graphics.glutils.ShaderProgram shader;
    private final Label.LabelStyle labelStyle;
    /**
     * Table lines mesh; its size sets the size of every layer and the centre used to place model
     * bodies.
     */
    private final MeshSpriteWidget board;
    /**
     * Holds the table, the piece layer and the overlay; it carries the touch listener and is the
     * group rotated in layout.
     */
    private final Group boardGroup;

    public GoalBoardView(final AirHockeyGame model,
            final SoundManager soundManager,
            final MeshData meshdata,
            final TextureRegion puckRegion,
            final com.badlogic.gdx.graphics.glutils.ShaderProgram shader,
            final Label.LabelStyle smallTextStyle,
            final AssetDescriptor<com.badlogic.gdx.audio.Sound> progressTarget,
            final AssetDescriptor<com.badlogic.gdx.audio.Sound> goalTexture,
            final AssetDescriptor<com.badlogic.gdx.audio.Sound> soundCache) {
        super(model, soundManager, soundCache);

        this.goalTexture = goalTexture;
        this.progressTarget = progressTarget;
        this.shader = shader;
        this.labelStyle = smallTextStyle;

        board = new MeshSpriteWidget(new MeshSprite(meshdata, "lines"));

        //Crop
        final Rectangle useBounds = new Rectangle();
        // Playfield rectangle in pixels, centred on the table; with halfWidth 3 and a table width
        // of 512, x = 256 - 192 = 64 and width = 384.
        useBounds.x = board.getWidth() * .5f - model.getHalfWidth() * 64f;
        useBounds.width = model.getHalfWidth() * 2f * 64f;
        useBounds.y = board.getHeight() * .5f - model.getHalfLength() * 64f;
        useBounds.height = model.getHalfLength() * 2f * 64f;

        // Keeps the puck and mallets drawn only inside the playfield; with touch disabled, none of
        // its children can become the hit target.
        final Group clipGroup = new ClipGroup(useBounds);

        clipGroup.setTransform(false);
        clipGroup.setTouchable(Touchable.disabled);
        clipGroup.setSize(board.getWidth(), board.getHeight());

        final Matrix4 transform = new Matrix4();
        boardGroup = new Group();

        transform.translate(board.getWidth() * .5f, board.getHeight() * .5f, 0f);
        transform.scl(64f);
        boardGroup.setSize(board.getWidth(), board.getHeight());
        // A centred origin makes the 90° turn in layout pivot around the middle of the board.
        boardGroup.setOrigin(Align.center);
        boardGroup.addListener(new TouchHandler());
        // Order sets the drawing layers: table lines, then the pieces, then the overlay on top.
        boardGroup.addActor(board);
        boardGroup.addActor(clipGroup);
        boardGroup.addActor(new MeshSpriteWidget(new MeshSprite(meshdata, "overlay")));
        // Transform must be on, or the rotation set in layout would have no effect on drawing.
        boardGroup.setTransform(true);

        // The fill-parent wrapper lets boardGroup keep the position and rotation set by layout.
        WidgetGroup boardGroup2 = new WidgetGroup();
        boardGroup2.setFillParent(true);
        boardGroup2.addActor(boardGroup);

        addActor(boardGroup2);
        layout.addActor(boardGroup2, 0);

        // Target area is a square of side 2 × board height centred on the origin; a height of 800
        // gives (-800, -800, 1600, 1600).
        layout.setTargetRect(new Rectangle(-boardGroup.getHeight(), -boardGroup.getHeight(), boardGroup.getHeight() * 2f, boardGroup.getHeight() * 2f));
        layout.setExtraSize(boardGroup.getWidth(), boardGroup.getWidth());

        // Create Board
        // Ball
        {
            final Image img = new Image(puckRegion);

            // Sized as 1.2 × radius × 64 pixels; a radius of 0.5 gives 38.4 px.
            img.setSize(model.getPuck().getRadius() * 64f * 1.2f, model.getPuck().getRadius() * 64f * 1.2f);
            img.setOrigin(Align.center);
            img.setTouchable(Touchable.disabled);

            clipGroup.addActor(img);
            // The positioner offsets body coordinates by the table centre; act calls its
            // applyPosition every frame.
            model.getPuck().setUserData(new ActorPositioner(model.getPuck(), img, board.getWidth() * .5f, board.getHeight() * .5f));
        }

        // Mallets
        for (int i = 0; i < 2; i++) {
            final Image img = new Image(puckRegion);

            // Both mallets take their size from mallet 0's radius.
            img.setSize(model.getMallet(0).getRadius() * 64f * 1.2f, model.getMallet(0).getRadius() * 64f * 1.2f);

            // The player's icon is drawn at half size on the mallet, turned by side × 90° so it
            // faces that player's edge.
            final Image edgeImg = new Image(model.getConfig().getPlayer(model.toSide(i)).getIcon(), Scaling.fit);

            edgeImg.setSize(model.getMallet(0).getRadius() * 64f * 1.2f, model.getMallet(0).getRadius() * 64f * 1.2f);
            edgeImg.setOrigin(Align.center);
            edgeImg.setScale(.5f);
            edgeImg.setRotation(model.getConfig().getSide(model.toSide(i)) * 90);

            // The panel moves the mallet image and its icon as one actor under a single
            // positioner.
            final Group sidePanel = new Group();

            sidePanel.setTransform(false);
            sidePanel.setSize(model.getMallet(0).getRadius() * 64f * 1.2f, model.getMallet(0).getRadius() * 64f * 1.2f);
            sidePanel.setOrigin(Align.center);
            sidePanel.addActor(img);
            sidePanel.addActor(edgeImg);
            sidePanel.setTouchable(Touchable.disabled);
            clipGroup.addActor(sidePanel);
            model.getMallet(i).setUserData(new ActorPositioner(model.getMallet(i), sidePanel, board.getWidth() * .5f, board.getHeight() * .5f));
        }

        // Registers frameListener for world steps.
        model.world.setBall(frameListener);
        // Goals then reach this view through onSlotChanged.
        model.getRules().addListener(this);
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // Nothing is synced while suspended or once the match has finished.
        if (suspended || model.isFinished()) {
            return;
        }
        final Actor puck = ((ActorPositioner) model.getPuck().getUserData()).actor;

        // While onFinish() is below 2100 the puck is hidden and the table dimmed; at 1500 the puck
        // alpha is 0 and the board is dark grey.
        if (model.onFinish() < 2100) {
            puck.getColor().a = 0;
        } else {
            puck.getColor().a = 1;
        }

        if (model.onFinish() < 2100) {
            board.setColor(Color.DARK_GRAY);
        } else {
            board.setColor(Color.WHITE);
        }

        ((ActorPositioner) model.getMallet(0).getUserData()).applyPosition();
        ((ActorPositioner) model.getMallet(1).getUserData()).applyPosition();
        ((ActorPositioner) model.getPuck().getUserData()).applyPosition();

        TimeUtils.millis();
    }

    @Override
    public final boolean isEnabled() {
        // Counts as enabled while onFinish() is below 2100, even when the superclass says
        // otherwise.
        return super.isEnabled() || model.onFinish() < 2100;
    }

    @Override
    public final void onSlotChanged(int slotIndex) {
        // -1 carries no side and is ignored.
        if (slotIndex == -1) {
            return;
        }
        manager.playSound(goalTexture);

        final LetterWaveTable wave = new LetterWaveTable(shader, labelStyle, "Goal !!!", 1f, 1, false);

        wave.setTransform(true);
        wave.setFillParent(false);
        addActor(wave);
        // Turns the banner toward the side mapped from slotIndex; in landscape it adds 90° to
        // match the rotated board.
        wave.setRotation(model.getConfig().getSide(slotIndex) * 90);
        if (getWidth() > getHeight()) {
            wave.setRotation(wave.getRotation() + 90f);
        }

        ActorFitUtils.fitToParent(wave);
    }

    @Override
    public final void computeBounds(Rectangle bounds) {
        // A zero height is skipped, which also avoids dividing by it below.
        if (getHeight() == 0) {
            return;
        }

        // Landscape: the board lies rotated, so its height spans x and the y range is stretched to
        // the view's ratio; for a 600×1000 board in a 1600×900 view, k = 1000 × 900 / 1600 =
        // 562.5, giving (0, 18.75, 1000, 562.5).
        if (getWidth() > getHeight()) {
            float dn = boardGroup.getHeight();
            float dx = boardGroup.getWidth();
            float k = dn * getHeight() / getWidth();
            bounds.set(0, -(k - dx) * .5f, dn, k);
        } else {
            // Portrait: the x range is stretched instead; a 600×1000 board in a 900×1600 view
            // gives k = 562.5 and bounds (18.75, 0, 562.5, 1000).
            float dx = boardGroup.getWidth();
            float dn = boardGroup.getHeight();
            float k = dn * getWidth() / getHeight();
            bounds.set(-(k - dx) * .5f, 0, k, dn);
        }
    }

    @Override
    public void layout() {
        super.layout();

        if (getWidth() > getHeight()) {
            // For a 600×1000 board, d = 200; moving to (200, -200) and turning 90° about the
            // centre puts the board centre at (500, 300), the middle of the 1000×600 area used by
            // computeBounds.
            final float d = (boardGroup.getHeight() - boardGroup.getWidth()) * .5f;

            boardGroup.setPosition(d, -d);
            boardGroup.setRotation(90f);
        } else {
            boardGroup.setPosition(0, 0);
            boardGroup.setRotation(0f);
        }
    }

    @Override
    public final float getBorderWidth() {
        // Returns 0 once the match is finished, otherwise -Float.MAX_VALUE.
        return model.isFinished() ? 0f : -Float.MAX_VALUE;
    }
}
