/*
 * Builds the playing view for a board game whose pieces are ball bodies, drawn at 64 pixels per
 * model unit with the model origin at the centre of boardGroup. The constructor stacks a line
 * mesh, a clipped layer (player icons, rail trails, piece images) and an overlay mesh. It links
 * each body to its image through an ActorPositioner and shows a dark popup that counts down from 5
 * and then hides itself. Each act copies body positions to images and plays a sound when
 * countPiecesAt(2) changes, while a world step listener plays a second sound on hard steps.
 * Touches become board coordinates that pick and drag the nearest non-AI piece, and layout turns
 * the board 90 degrees when the view is wider than tall.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.TimeUtils;

import org.welvidex.ball.BallBody;
import org.welvidex.ball.World;
import org.welvidex.backgammon.widgets.ActorPositioner;
import org.welvidex.backgammon.widgets.BaseGroup;
import org.welvidex.backgammon.widgets.ClipGroup;
import org.welvidex.backgammon.widgets.MeshData;
import org.welvidex.backgammon.widgets.MeshSprite;
import org.welvidex.backgammon.widgets.MeshSpriteWidget;
import org.welvidex.backgammon.widgets.Popup;
import org.welvidex.backgammon.widgets.ShaderLabel;
import org.welvidex.games.PasseTrappeGame;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

public class BoardView extends BaseGroup<PasseTrappeGame.PasseTrappeInfo, PasseTrappeGame> {

    /**
     * Played by shakeListener at a volume scaled from the step delta; downTexture is played by act
     * when the countPiecesAt(2) result changes.
     */
    private final AssetDescriptor<Sound> upTexture;
    private final AssetDescriptor<Sound> downTexture;
    /**
     * Parent of every board layer; the input, trail and piece code all treat its centre as model
     * (0,0), with one model unit equal to 64 pixels.
     */
    private final Group			boardGroup;

    public BoardView(PasseTrappeGame model, SoundManager soundManager,
                     MeshData overlay,
                     TextureRegion lineRegion,
                     TextureRegion dotRegion,
                     ShaderProgram materialShader,
                     Label.LabelStyle labelStyle,
                     AssetDescriptor<Sound> upTexture,
                     AssetDescriptor<Sound> downTexture,
                     AssetDescriptor<Sound> musicTex) {
        super(model, soundManager, musicTex);

        this.upTexture = upTexture;
        this.downTexture = downTexture;

        // Background
        WidgetGroup background = new WidgetGroup();
        background.setFillParent(true);
        addActor(background);
        layout.addActor(background, 0);

        // Overlay
        MeshSpriteWidget overlaySprite = new MeshSpriteWidget(new MeshSprite(overlay, "lines"));

        // Board group; layout() rotates it by 90 degrees in landscape
        Matrix4 transform = new Matrix4();
        boardGroup = new Group();
        transform.translate(overlaySprite.getWidth() * .5f, overlaySprite.getHeight() * .5f, 0);
        transform.scl(64);
        boardGroup.setSize(overlaySprite.getWidth(), overlaySprite.getHeight());
        boardGroup.setOrigin(Align.center);
        boardGroup.addListener(new BoardInputListener());
        boardGroup.setTransform(true);
        background.addActor(boardGroup);

        // Layout bounds and size taken from the board group
        layout.setTargetRect(
                new Rectangle(
                        -boardGroup.getHeight(),
                        -boardGroup.getHeight(),
                        boardGroup.getHeight() * 2,
                        boardGroup.getHeight() * 2));
        layout.setExtraSize(
                boardGroup.getWidth(),
                boardGroup.getWidth());

        // Clip area of the playing field
        Rectangle clipArea = new Rectangle();
        // Centred on the overlay centre with half extents scaled by 64, e.g. halfWidth 3 gives a
        // clip 384 wide starting 192 pixels left of centre.
        clipArea.x = overlaySprite.getWidth() * .5f - model.getHalfWidth() * 64;
        clipArea.width = model.getHalfWidth() * 2 * 64;
        clipArea.y = overlaySprite.getHeight() * .5f - model.getHalfHeight() * 64;
        clipArea.height = model.getHalfHeight() * 2 * 64;
        Group clipGroup = new ClipGroup(clipArea);
        clipGroup.setTransform(false);
        // Disabled so the clip group and its images never take hits.
        clipGroup.setTouchable(Touchable.disabled);
        clipGroup.setSize(overlaySprite.getWidth(), overlaySprite.getHeight());
        // Order of addition is draw order: the line mesh first, the clipped content over it, and
        // the overlay mesh on top.
        boardGroup.addActor(overlaySprite);
        boardGroup.addActor(clipGroup);
        boardGroup.addActor(new MeshSpriteWidget(new MeshSprite(overlay, "overlay")));

        // Orientation
        boolean flip =
                model.getConfig().getSide(0) == 2 ||
                        model.getConfig().getSide(0) == 1;

        // Player images
        for (int i = 0; i < 2; i++) {
            Image orientationImage = new Image(model.getConfig().getPlayer(i).getIcon(), Scaling.fit);
            orientationImage.getColor().a = 0.5f;
            float size = model.getHalfWidth() * 0.5f * 64;
            orientationImage.setSize(size, size);
            orientationImage.setOrigin(Align.center);
            orientationImage.setRotation(i * 180 + (flip ? 180 : 0));
            float top = model.getHalfHeight();
            // Each icon sits half of halfHeight above or below the centre, e.g. halfHeight 4, no
            // flip: player 0 at centre − 128, player 1 at centre + 128.
            orientationImage.setPosition(
                    boardGroup.getWidth() * .5f,
                    boardGroup.getHeight() * .5f + (top * (flip ? 1 : -1)) * (i == 0 ? 1 : -1) * .5f * 64,
                    Align.center);
            clipGroup.addActor(orientationImage);
        }

        // Rails
        for (int i=0; i < 2; i++) {
            // The position and size set here do not move the trail: draw builds its vertices from
            // the rail points and boardGroup size alone.
            TrailDrawable trailDrawable = new TrailDrawable(model.getRail(i), lineRegion);
            trailDrawable.setPosition(-model.getHalfWidth() * 64, 0);
            trailDrawable.setSize(model.getHalfWidth() * 2 * 64, 5);
            clipGroup.addActor(trailDrawable);
        }

        // Pieces (10 on the board)
        for (int i=0; i < 10; i++) {
            BallBody ball = model.getPiece(i);
            Image piece = new Image(dotRegion);
            // Image is 1.2 times the body diameter in pixels, so a 0.5-unit piece is drawn 38.4
            // pixels wide.
            piece.setSize(ball.getDiameter() * 64 * 1.2f, ball.getDiameter() * 64 * 1.2f);
            piece.setOrigin(Align.center);
            piece.setTouchable(Touchable.disabled);
            clipGroup.addActor(piece);
            // act and touch code read this user data back by cast, so pieces 0–9 must each carry
            // an ActorPositioner.
            ball.setUserData(new ActorPositioner(ball, piece, overlaySprite.getWidth() * .5f, overlaySprite.getHeight() * .5f));
        }

        // Shadow
        Popup shadow;
        Drawable shadowDrawable = new TextureRegionDrawable(lineRegion).tint(new Color(0, 0, 0, 0.75f));
        shadow = new Popup(shadowDrawable);
        // On a finished game the popup is not shown, but the countdown below still runs and calls
        // hidePromotion.
        if (!model.isFinished()) {
            shadow.showIn(this);
        }

        // Label
        Label timerLabel = new ShaderLabel(materialShader, "5", labelStyle);
        timerLabel.setFontScale(5);
        timerLabel.setAlignment(Align.center);
        timerLabel.setFillParent(true);

        shadow.addActor(timerLabel);

        // Countdown before the game starts
        setEnabled(true);
        timerLabel.addAction(new Action() {
            // The first step comes after about 1.25 s (0.5 down to below −0.75), then one every
            // 0.75 s, so the label shows 5,4,3,2,1 and hides after roughly 4.25 s.
            float countdown = .5f;
            int count = 5;

            @Override
            public final boolean act(float delta) {
                countdown -= delta;
                if (countdown < -0.75) {
                    count--;
                    if (count == 0) {
                        shadow.hidePromotion();
                        setEnabled(false);
                        // Returning true removes the action; enabled was set true before the
                        // countdown and is cleared here.
                        return true;
                    }
                    ((Label)getActor()).setText(Integer.toString(count));
                    countdown = 0;
                }
                return false;
            }
        });

        // Field initializers run before this body, so shakeListener is already built here.
        model.world.setBall(shakeListener);

        // Seeded from the current count so the first act does not play the sound.
        lastScore = model.countPiecesAt(2);
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    @Override
    public void act(float delta) {
        super.act(delta);

        // While suspended the model is stepped with zero delta, and piece images are still updated
        // below.
        if (suspended) {
            model.advance(0);
        }

        for (int i = 0; i < 10; i++) {
            ActorPositioner actorPositioner = (ActorPositioner) model.getPiece(i).getUserData();
            actorPositioner.applyPosition();
        }

        // lastScore is left unchanged while suspended, so a change made during suspension plays
        // the sound on the first frame after it ends.
        if (!suspended && !model.isFinished()) {
            int score = model.countPiecesAt(2);
            if (lastScore != score) {
                manager.playSound(downTexture);
                lastScore = score;
            }
        }
    }

    private long lastShakeTime;
    private final World.StepListener shakeListener = new World.StepListener() {
        @Override
        public final void onStep(float delta) {
            // Plays at most once per 100 ms and only when delta exceeds 32; volume is delta/128
            // clamped to [0,1], e.g. delta 64 gives 0.5 and delta 200 gives 1.
            if (TimeUtils.millis() - lastShakeTime > 100L && delta > 32) {
                float shake = MathUtils.clamp(delta / 128, 0, 1);
                manager.playSoundWithVolume(upTexture, shake);
                lastShakeTime = TimeUtils.millis();
            }
        }
    };

    @Override
    public final float getBorderWidth() {
        // Returns 0 for a finished game and −Float.MAX_VALUE otherwise.
        return model.isFinished() ? 0f : -Float.MAX_VALUE;
    }

    /**
     * Draws a rail's point list as a strip of black quads in boardGroup pixel coordinates.
     */
    final class TrailDrawable extends Actor {

        private final PasseTrappeGame.Rail rail;
        private final Texture texture;
        private final float[] verts;

        TrailDrawable(PasseTrappeGame.Rail rail, TextureRegion lineRegion) {
            this.rail = rail;
            this.texture = lineRegion.getTexture();
            // Room for 50 quads of 4 vertices × 5 floats (x, y, colour, u, v), so at most 51 rail
            // points; u and v are fixed to the region's corner so every vertex samples one texel.
            this.verts = new float[4 * 5 * 50];
            for (int i = 0; i < verts.length; i += 5) {
                verts[i + 3] = lineRegion.getU();
                verts[i + 4] = lineRegion.getV();
            }
        }

        @Override
        public final void draw(Batch batch, float parentAlpha) {
            FloatArray xs = rail.getXs();
            FloatArray ys = rail.getYs();
            int side = rail.getSide();

            // With fewer than two points there is no segment to draw.
            if (xs.size <= 1)
                return;

            // width is side*5 pixels; each quad extends width in y above the segment, e.g. side 1
            // gives a band 5 pixels thick.
            final float width = side * 5; // black border size
            float color = Color.toFloatBits(0, 0, 0, getColor().a * parentAlpha);
            float lastX = xs.get(0) * 64 + boardGroup.getWidth() * .5f; // pixel
            float lastY = ys.get(0) * 64 + boardGroup.getHeight() * .5f; // pixel
            int idx = 0;
            for (int i = 1; i < xs.size; i++) {
                // Rectangle transformation board to pixel -> pixel coordinates.
                final float x = xs.get(i) * 64 + boardGroup.getWidth() * .5f; // pixel
                final float y = ys.get(i) * 64 + boardGroup.getHeight() * .5f; // pixel

                // Quad from the previous point to this one, extended at both ends
                verts[idx] = (i == 1 ? (lastX - side * width) : lastX);
                verts[idx + 1] = lastY;
                verts[idx + 2] = color;
                verts[idx + 5] = lastX;
                verts[idx + 6] = lastY + width;
                verts[idx + 7] = color;
                verts[idx + 10] = x;
                verts[idx + 11] = y + width;
                verts[idx + 12] = color;
                verts[idx + 15] = (i == xs.size - 1 ? x + side * width : x);
                verts[idx + 16] = y;
                verts[idx + 17] = color;
                idx += 5 * 4;
                lastY = y;
                lastX = x;
            }

            // idx counts the floats written, 20 per segment, so only this frame's quads are drawn.
            batch.draw(texture, verts, 0, idx);
        }

    }

    private int lastScore;

    final class BoardInputListener extends InputListener {
        @Override
        public final boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            // x and y are in local group coordinates.
            float dx = (x - boardGroup.getWidth() * .5f) / 64.0f;
            float dy = (y - boardGroup.getHeight() * .5f) / 64.0f;

            int idx = -1; // piece index
            float dist = Float.MAX_VALUE;
            for (int i = 0; i < 10; i++) {
                // Pieces below y 0 count as side 0, others as side 2; getDirection maps the side
                // to the player whose AI flag excludes the piece.
                int side = model.getPiece(i).getY() < 0 ? 0 : 2; // side of the board the piece is on
                int direction = model.getDirection(side);
                Vector2 position = model.getPiece(i).getPosition();
                // Squared distances are compared with the squared limit below, so no square root
                // is needed.
                float currentDist = Vector2.len2(position.x - dx, position.y - dy);
                if (!model.getConfig().getPlayer(direction).isAi() && currentDist < dist) {
                    dist = currentDist;
                    idx = i;
                }
            }

            if (idx >= 0) {
                // Accepts a touch within 1.2 radii, e.g. radius 0.5 gives 0.6, so len2 must be at
                // most 0.36.
                float maxDist = model.getPiece(idx).getRadius() * 1.2f;
                if (dist <= maxDist * maxDist) {
                    model.getBoundedPiece(idx).startDrag(pointer, dx, dy);
                    // Returning true makes this listener receive touchDragged and touchUp for this
                    // pointer.
                    return true;
                }
            }
            return false;
        }

        @Override
        public final void touchUp(InputEvent event, float x, float y, int pointer, int button) {
            for (int i = 0; i < 10; i++) {
                // Every piece held by the lifted pointer is released.
                if (model.getBoundedPiece(i).getPointer() == pointer)
                    model.getBoundedPiece(i).endDrag();
            }
        }

        @Override
        public final void touchDragged(InputEvent event, float x, float y, int pointer) {
            // x and y are in local group coordinates.
            for (int i = 0; i < 10; i++) {
                if (model.getBoundedPiece(i).getPointer() == pointer) {
                    // Rectangle transformation pixel to board -> board coordinates.
                    final float dx = (x - boardGroup.getWidth() * .5f) / 64.0f;
                    final float dy = (y - boardGroup.getHeight() * .5f) / 64.0f;
                    model.getBoundedPiece(i).dragTo(dx, dy);
                }
            }
        }
    }

    @Override
    public void layout() {
        super.layout();

        if (getWidth() > getHeight()) {
            // Rotating about the centre leaves a w×h board misplaced; e.g. 600×1000 gives
            // translate 200, position (200,−200).
            float translate = (boardGroup.getHeight() - boardGroup.getWidth()) / 2.0f;
            boardGroup.setPosition(translate, -translate);
            boardGroup.setRotation(90);
        } else {
            boardGroup.setPosition(0, 0);
            boardGroup.setRotation(0);
        }
    }

    @Override
    public final void computeBounds(Rectangle bounds) {
        // Returning on zero height avoids the division in the portrait branch.
        if (getHeight() == 0) return;
        if (getWidth() > getHeight()) {
            final float texHeight = boardGroup.getHeight(); // rotated
            final float texWidth = boardGroup.getWidth();
            final float width = getWidth();
            final float height = getHeight();
            // Board height spans the view width and the height follows the view aspect, e.g. board
            // 600×1000 in a 1600×900 view gives 562.5 high at y 18.75.
            final float actualHeight = texHeight * height / width;

            float y = -(actualHeight - texWidth) / 2.0f;
            bounds.set(0, y, texHeight, actualHeight);
        } else {
            final float texWidth = boardGroup.getWidth();
            final float texHeight = boardGroup.getHeight();
            final float width = getWidth();
            final float height = getHeight();
            final float actualWidth = texHeight * width / height;

            final float x = -(actualWidth - texWidth) / 2.0f;
            bounds.set(x, 0, actualWidth, texHeight);
        }
        // Insets the result by 32 pixels on every side.
        bounds.x += 32.0f;
        bounds.y += 32.0f;
        bounds.width -= 64.0f;
        bounds.height -= 64.0f;
    }
}
