/*
 * Draws a five-dice score-sheet game: a 3D dice tray (DiceRoller over a depth-map scene) with a
 * flat label overlay, edge score tables, a popup score sheet and a spinning seat button. Model
 * changes come in through onValueChanged and onStateChanged. These move dice to match the model's
 * values and locks, lay out the HUD for the active seat's side and refresh every score cell. Die
 * picks, taps, settled throws and score-cell clicks each encode a lock, roll or mark action and
 * pass it to start only when the model lists it as pending. layout rebuilds a frame-buffer sheet
 * of die icons sized to the screen, which each ScoreTable picks up through updateDiceImages. The
 * scratch vectors tmpVec2 and tmpVec3 are shared and get overwritten by getDieSlot, isDieSpaced
 * and the transform reads.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Affine2;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.Scaling;

import org.welvidex.backgammon.widgets.ActorFitUtils;
import org.welvidex.backgammon.widgets.BaseGroup;
import org.welvidex.backgammon.widgets.CountedAction;
import org.welvidex.backgammon.widgets.DepthMapRenderer;
import org.welvidex.backgammon.widgets.DiceBoardScene;
import org.welvidex.backgammon.widgets.DiceRoller;
import org.welvidex.backgammon.widgets.DiceSkin;
import org.welvidex.backgammon.widgets.DiceWidget;
import org.welvidex.backgammon.widgets.CurlActor;
import org.welvidex.backgammon.widgets.LetterWaveTable;
import org.welvidex.backgammon.widgets.ParticleBurst;
import org.welvidex.backgammon.widgets.Popup;
import org.welvidex.backgammon.board.widgets.PopupAnchor;
import org.welvidex.backgammon.widgets.SeatWidget;
import org.welvidex.backgammon.widgets.ShaderLabel;
import org.welvidex.games.YahtzeeGame;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;
import org.welvidex.dpifont.SnappingLabel;

/**
 * Registers itself with model.onFinish in the constructor and removes itself in dispose, so the
 * model holds no reference once the board is disposed.
 */
public final class YahtzeeBoard extends BaseGroup<YahtzeeGame.GameInfo, YahtzeeGame> implements IntValueArray.ValueListener, DiceRoller.DiceListener {
    /* Common */
    private FrameBuffer frameBuffer;

    /* Resources */
    private final com.badlogic.gdx.graphics.g2d.TextureAtlas atlas;
    private final com.badlogic.gdx.files.FileHandle textureResources;
    private final AssetDescriptor<com.badlogic.gdx.audio.Sound> soundEffects;
    private final ShaderProgram boardShader;
    private final Label.LabelStyle labelStyle;
    /**
     * Base for tinted player backgrounds and for the 1-unit grid lines that ScoreTable.draw
     * paints.
     */
    private final TextureRegionDrawable tintDrawableFactory;
    /**
     * Semi-transparent white wash over the active player's row or column in the score tables.
     */
    private final SpriteDrawable highlightDrawable;
    /**
     * separatorDrawableA (alpha 0.75) and separatorDrawableB (alpha 0.25) shade chosen rows in the
     * vertical score tables.
     */
    private final SpriteDrawable separatorDrawableA;
    private final SpriteDrawable separatorDrawableB;
    private I18NBundle bundle;

    private final Actor rollButton;
    private final SeatWidget diceButton;

    /**
     * leftScoreTable is built in mode 0 (vertical), rightScoreTable in mode 1 (horizontal), and
     * scoreTable in mode 2 (vertical with row titles) inside the popup; onStateChanged shows at
     * most one of the first two.
     */
    private ScoreTable leftScoreTable;
    private ScoreTable rightScoreTable;
    private ScoreTable scoreTable;
    private Popup overlayTable;

    /* Dice */
    private DiceSkin boardFactory;
    private final Label.LabelStyle dieLabelStyle;
    private final DiceWidget diceModel;
    public final DiceRoller diceGroup;
    private final Group boardGroup;
    private Label rollLabel;
    /**
     * Twelve icon slots filled by buildDiceTexture: slots 0–5 each hold one face, and later slots
     * hold groups of smaller dice for the combination rows.
     */
    private TextureRegionDrawable[] diceImages;

    private final Color tintColor = new Color();
    private final Vector3 tmpVec3 = new Vector3();
    private final Vector2 tmpVec2 = new Vector2();
    /**
     * Starting at -1 makes the first layout pass always rescale the popup sheet and build the dice
     * textures.
     */
    private float lastWidth = -1f;
    private float lastHeight = -1f;

    /* Constructor, dispose */

    public YahtzeeBoard(final YahtzeeGame model, SoundManager manager, Label.LabelStyle labelStyle, Label.LabelStyle dieLabelStyle, ScrollPane.ScrollPaneStyle scrollPaneStyle, ShaderProgram shader, com.badlogic.gdx.scenes.scene2d.utils.Drawable playerIcon, Label.LabelStyle dialogLabelStyle, AssetDescriptor<com.badlogic.gdx.audio.Sound> trophySound, com.badlogic.gdx.assets.AssetManager am, AssetDescriptor<Model> tableTexture, AssetDescriptor<Texture> boardTexture, AssetDescriptor<Texture> glassTexture, AssetDescriptor<com.badlogic.gdx.audio.Sound> rollSound, AssetDescriptor<com.badlogic.gdx.audio.Sound> slideSound, String aiName, TextureRegionDrawable iconBackground, com.badlogic.gdx.scenes.scene2d.utils.Drawable aiIcon, Label.LabelStyle aiLabelStyle, DiceSkin boardFactory, Actor teaButton, Actor aiButton, String greenTea, com.badlogic.gdx.files.FileHandle textureResources, com.badlogic.gdx.graphics.g2d.TextureAtlas atlas) {
        super(model, manager, trophySound);

        // The counter also reports enabled while any die is still rolling; the all-equal
        // celebration in start acquires it and releases it when its overlay fades.
        stateHandler = new CountedAction.Counter() {
            @Override
            public final boolean isEnabled() {
                return super.isEnabled() || YahtzeeBoard.this.diceGroup.isRolling();
            }
        };
        model.onFinish().addListener(this);

        /* Load resources */
        this.atlas = atlas;
        this.textureResources = textureResources;
        this.soundEffects = slideSound;
        this.boardShader = shader;
        this.boardFactory = boardFactory;
        this.labelStyle = labelStyle;
        this.dieLabelStyle = dieLabelStyle;
        this.tintDrawableFactory = iconBackground;
        this.highlightDrawable = (SpriteDrawable) iconBackground.tint(new Color(1f, 1f, 1f, 0.25f));
        this.separatorDrawableA = (SpriteDrawable) iconBackground.tint(new Color(1f, 0.5f, 1f, 0.75f));
        this.separatorDrawableB = (SpriteDrawable) iconBackground.tint(new Color(1f, 0.5f, 1f, 0.25f));
        // Strings for the roll label and the row titles of the mode-2 table.
        this.bundle = I18NBundle.createBundle(Gdx.files.classpath("org/welvidex/bgl/ui/res/strings"), "UTF-8");

        // Full-size container for dice, buttons and edge tables; with transform off it does not
        // push a matrix for its children.
        WidgetGroup stack = new WidgetGroup();
        stack.setTransform(false);
        stack.setFillParent(true);
        addActor(stack);

        /* Setup delegate transform widget */
        DiceBoardScene diceScene = new DiceBoardScene(am, tableTexture, boardTexture, glassTexture);
        // The dice count of five is fixed here, and getDieSlot, isDieSpaced, canPick and
        // onValueChanged all loop over five slots.
        diceModel = new DepthMapRenderer(diceScene);
        diceGroup = new DiceRoller(manager, diceModel, rollSound, aiName, aiIcon, aiLabelStyle);
        diceGroup.addDiceListener(this);
        for (int i = 0; i < 5; i++) {
            diceGroup.addDie(boardFactory);
        }
        stack.addActor(diceGroup);

        /* Setup board */
        boardGroup = new Group() {
            // transform keeps the batch's own projection while drawChildren borrows the dice
            // camera; tmpTransform is reused on every computeTransform call.
            private Matrix4 transform = new Matrix4();
            private Matrix4 tmpTransform = new Matrix4();
            private Affine2 affine = new Affine2();

            @Override
            public final Matrix4 computeTransform() {
                // Builds the ordinary 2D transform, then copies it into 3D so the group lies flat
                // on the board. Local x maps to world x, local y maps to negative world z plus the
                // y translation, and M11 is zeroed so nothing rises along world y except a fixed
                // 0.05 lift above the surface.
                affine.setToTrnRotScl(getX(), getY(), getRotation(), getScaleX(), getScaleY());

                // Convert 2D transformation to match to 3D space
                tmpTransform.idt();
                tmpTransform.val[Matrix4.M00] = affine.m00;
                tmpTransform.val[Matrix4.M01] = affine.m01;
                tmpTransform.val[Matrix4.M20] = -affine.m10;
                tmpTransform.val[Matrix4.M21] = -affine.m11;
                tmpTransform.val[Matrix4.M11] = 0f;
                tmpTransform.val[Matrix4.M03] = affine.m02;
                tmpTransform.val[Matrix4.M13] = 0.05f;
                tmpTransform.val[Matrix4.M23] = affine.m12;
                return tmpTransform;
            }

            @Override
            public final void drawChildren(Batch batch, float parentAlpha) {
                ShaderProgram previousShader = batch.getShader();

                // The labels must be drawn with the dice camera's combined matrix to land on the
                // board plane; the stage projection and shader are saved and restored afterwards.
                transform.set(batch.getProjectionMatrix());

                Matrix4 matrix4 = diceGroup.getCamera().combined;
                batch.setProjectionMatrix(matrix4);
                batch.setShader(boardShader);
                // Depth testing is on only while these children draw and is switched off
                // afterwards, so the 2D drawing that follows is unaffected.
                Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
                Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
                super.drawChildren(batch, parentAlpha);

                batch.setProjectionMatrix(transform);
                batch.setShader(previousShader);
                Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
            }
        };

        // The scale shrinks label units into board units; positions below are divided by the same
        // factor so they come out in board units after scaling.
        boardGroup.setPosition(0, -10);
        boardGroup.setScale(0.032812502f);
        // One placeholder label per die, stacked 1.2 board units apart around slot 2 like the dice
        // slots in getDieSlot. For die 2 the y is -0.05 / 0.032812502 ≈ -1.52 group units.
        for (int i = 0; i < diceGroup.dice.size; i++) {
            Label valueLabel = new Label("\u25a1", dieLabelStyle);
            valueLabel.setPosition(211.80951f, ((i - 2) * 1.2f - 0.05f) / 0.032812502f, Align.center);
            boardGroup.addActor(valueLabel);
        }
        // Half-transparent roll counter; updateRollLabel sets its text and moves it below the
        // slots.
        rollLabel = new Label("", dieLabelStyle);
        rollLabel.getColor().a = 0.5f;
        rollLabel.pack();
        boardGroup.addActor(rollLabel);
        diceGroup.addActor(boardGroup);

        // setup dice textures buffer
        diceImages = new TextureRegionDrawable[12];
        buildDiceTexture(16f);

        /* Setup roll button */
        this.rollButton = teaButton;
        rollButton.setTouchable(Touchable.enabled);
        // Opens the score-sheet popup turned to the active seat's side, then fits it to the parent
        // so the rotated sheet stays on screen.
        rollButton.addListener(new ClickListener() {
            @Override
            public final void clicked(InputEvent event, float x, float y) {
                manager.playClick();

                int rotQuad = YahtzeeBoard.this.getRotationQuarter();
                overlayTable.setFillParent(false);
                overlayTable.setRotation(rotQuad * 90);
                overlayTable.showIn(YahtzeeBoard.this);

                ActorFitUtils.fitToParent(overlayTable);
            }
        });
        stack.addActor(teaButton);

        /* Setup dice button */
        CurlActor imgButton = boardFactory.createSkinShader();
        imgButton.initCamera();
        // Spins the seat chip at 22.5 degrees per second. When any seat is active it turns widget
        // and chip to that seat's side and sets the chip axis to the lowest active seat index.
        diceButton = new SeatWidget(this, imgButton, new ShaderLabel(shader, "", labelStyle), playerIcon, dialogLabelStyle) {
            @Override
            public final void act(float delta) {
                super.act(delta);
                ((CurlActor) getChip()).rotate(-delta * 22.5f);
            }

            @Override
            public final void updateVisuals() {
                super.updateVisuals();
                if (game.getModel().getActiveMask() > 0) {
                    // The lowest set bit of the active mask is taken as the active seat; mask
                    // 0b0110 gives index 1.
                    int index = Integer.numberOfTrailingZeros(game.getModel().getActiveMask());
                    final int rotQuad = YahtzeeBoard.this.getRotationQuarter();
                    CurlActor button = (CurlActor) getChip();
                    setRotation(rotQuad * 90f);
                    button.setAxis(index);
                    button.rotationAngle = rotQuad * 90f;
                }
            }
        };
        stack.addActor(diceButton);

        // Both edge tables need transform on because onStateChanged scales and rotates them.
        leftScoreTable = new ScoreTable(0, model.getConfig().getPlayerCount(), false);
        rightScoreTable = new ScoreTable(1, model.getConfig().getPlayerCount(), false);
        leftScoreTable.setTransform(true);
        rightScoreTable.setTransform(true);
        stack.addActor(leftScoreTable);
        stack.addActor(rightScoreTable);

        // With scale 2 and an unscaled preferred width of 300, the scroll pane sees 600, and its
        // setWidth(600) stores 300. The pane thus sizes the visible sheet while the table still
        // lays out at its unscaled size.
        scoreTable = new ScoreTable(2, model.getConfig().getPlayerCount(), true) {
            /* Sizes are exposed in scaled units */

            @Override
            public final float getPrefWidth() {
                return super.getPrefWidth() * getScaleX();
            }

            @Override
            public final float getPrefHeight() {
                return super.getPrefHeight() * getScaleY();
            }

            @Override
            public final void setWidth(float width) {
                super.setWidth(width / getScaleX());
            }

            @Override
            public final void setHeight(float height) {
                super.setHeight(height / getScaleY());
            }

            @Override
            public final void setSize(float width, float height) {
                super.setSize(width / getScaleX(), height / getScaleY());
            }

            @Override
            public final void setBounds(float x, float y, float width, float height) {
                super.setBounds(x, y, width / getScaleX(), height / getScaleY());
            }
        };
        scoreTable.setTransform(true);

        // The popup holds the scrolling sheet, a thin divider, aiButton and a caption; aiButton
        // closes it.
        overlayTable = new Popup(iconBackground.tint(Color.BLACK));
        overlayTable.addPopupListener(new PopupAnchor(stack));
        ScrollPane scrollPane = new ScrollPane(scoreTable, scrollPaneStyle);
        // Only vertical scrolling is allowed, since layout scales the sheet to fit across.
        scrollPane.setScrollingDisabled(true, false);
        Table dialogTable = new Table();
        dialogTable.setFillParent(true);
        dialogTable.add(scrollPane).expand().center().row();
        dialogTable.add(new Image(iconBackground)).expandX().height(1f).fill().pad(2f, 0f, 2f, 0f).row();
        Label dialogLabel = new SnappingLabel(greenTea, aiLabelStyle);
        dialogLabel.setAlignment(Align.center);
        dialogTable.add(aiButton).center().row();
        dialogTable.add(dialogLabel).expandX().center().row();
        overlayTable.addActor(dialogTable);
        aiButton.addListener(new ClickListener() {
            @Override
            public final void clicked(InputEvent event, float x, float y) {
                manager.playClick();
                overlayTable.hidePromotion();
            }
        });

        /* Move dice and roll button to front */
        diceGroup.toFront();
        teaButton.toFront();

        // relayout ends in onValueChanged(-1), which syncs every die and score cell with the model
        // before the first frame.
        relayout();
    }

    @Override
    public final void dispose() {
        // Removes the finish listener first, then releases the dice, scene part, renderer, seat
        // button, icon buffer and finally the chip, which diceButton still refers to until its own
        // dispose.
        super.dispose();

        model.onFinish().removeListener(this);
        this.diceGroup.dispose();
        this.diceModel.getBoardPart().dispose();
        this.diceModel.dispose();
        this.diceButton.dispose();

        if (frameBuffer != null) {
            frameBuffer.dispose();
        }
        ((CurlActor) diceButton.getChip()).dispose();
    }


    /**
     * Gives the side of the lowest active seat, but only when a seat is active and more than one
     * seat is open; otherwise 0. Mask 0b100 with two open seats returns getSide(2).
     */
    final int getRotationQuarter() {
        int rotQuad = 0;
        if (this.model.getActiveMask() != 0 && model.getConfig().countOpenSeats() > 1) {
            int index = Integer.numberOfTrailingZeros(this.model.getActiveMask());
            rotQuad = model.getConfig().getSide(index);
        }
        return rotQuad;
    }

    /**
     * In portrait the edge table sits at the top, so there is no side border. In landscape it is
     * the wider of the two edge tables; the right one is shown rotated, so its scaled height runs
     * across.
     */
    @Override
    public final float getBorderWidth() {
        if (getWidth() < getHeight()) {
            return 0f;
        } else {
            return Math.max(leftScoreTable.getWidth() * leftScoreTable.getScaleX(), rightScoreTable.getHeight() * rightScoreTable.getScaleX());
        }
    }

    /* Private methods */
    private void buildDiceTexture(float cellSize) {
        CurlActor[] dice = new CurlActor[5];

        /* Compute resolution */
        int resolution = MathUtils.nextPowerOfTwo((int) cellSize);

        // hard cap
        int hardCap = 2048;
        if (resolution > hardCap) {
            resolution = hardCap;
        }

        int halfResolution = resolution >> 1;

        // The buffer is kept when its width still matches four cells; a size change disposes it so
        // a new one can be made.
        if (frameBuffer != null && frameBuffer.getWidth() != resolution * 4) {
            frameBuffer.dispose();
            frameBuffer = null;
        }

        /* (Re)create render target */
        if (frameBuffer == null) {
            frameBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, resolution * 4, resolution * 4, false);
        }

        /* Render each face of the dice and each placement */
        frameBuffer.begin();

        // Temporary stage that draws the five icon dice; it is disposed once all cells are drawn.
        Stage stage = new Stage();

        /* Clear buffer texture */
        Gdx.gl20.glClearColor(0, 0, 0, 0);
        Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // Fresh dice from the current skin start hidden; each group below shows only the dice it
        // places.
        for (int di = 0; di < dice.length; di++) {
            dice[di] = boardFactory.createSkinShader();
            dice[di].setVisible(false);
            stage.addActor(dice[di]);
        }

        /* Render all 6 faces of the first dice */
        int pi = 0;
        // Die 0 moves through cells 0–5, one face each; pi 5 lands at column 1, row 1, that is
        // (resolution, resolution).
        for (int di = 0; di < 6; di++) {
            dice[0].setPosition((pi & 0x3) * resolution, (pi >> 2) * resolution);
            dice[0].setVisible(true);
            dice[0].setSize(resolution, resolution);
            dice[0].setAxis(di);

            // Every region is flipped vertically so the frame-buffer image shows upright when
            // drawn.
            diceImages[pi] = new TextureRegionDrawable(new TextureRegion(frameBuffer.getColorBufferTexture(), (pi & 0x3) * resolution, (pi >> 2) * resolution, resolution, resolution));
            diceImages[pi].getRegion().flip(false, true);
            stage.draw();

            pi++;
        }

        /* Render all 6 placement of quarter dice */
        for (int i = 0; i < 3; i++) {
            dice[i].setVisible(true);
            dice[i].setSize(halfResolution, halfResolution);
            dice[i].setAxis(3);
            dice[i].setPosition((pi & 0x3) * resolution + halfResolution - (i >> 1) * halfResolution, (pi >> 2) * resolution + halfResolution - (i & 1) * halfResolution);
        }
        diceImages[pi] = new TextureRegionDrawable(new TextureRegion(frameBuffer.getColorBufferTexture(), (pi & 0x3) * resolution, (pi >> 2) * resolution, resolution, resolution));
        diceImages[pi].getRegion().flip(false, true);
        stage.draw();
        pi += 1;

        // Four half-size dice on axis 1 in a 2×2 block filling cell 7.
        for (int i = 0; i < 4; i++) {
            dice[i].setVisible(true);
            dice[i].setSize(halfResolution, halfResolution);
            dice[i].setAxis(1);
            dice[i].setPosition((pi & 0x3) * resolution + (i & 1) * halfResolution, (pi >> 2) * resolution + (i >> 1) * halfResolution);
        }
        diceImages[pi] = new TextureRegionDrawable(new TextureRegion(frameBuffer.getColorBufferTexture(), (pi & 0x3) * resolution, (pi >> 2) * resolution, resolution, resolution));
        diceImages[pi].getRegion().flip(false, true);
        stage.draw();
        pi += 1;


        // Five half-size dice, alternating axes 3 and 1, in columns of two stepping left from x =
        // resolution. They reach past the cell, so the region is one and a half cells wide.
        for (int i = 0; i < 5; i++) {
            dice[i].setVisible(true);
            dice[i].setSize(halfResolution, halfResolution);
            dice[i].setAxis((i & 1) == 0 ? 3 : 1);
            dice[i].setPosition((pi & 0x3) * resolution + resolution - (i >> 1) * halfResolution, (pi >> 2) * resolution + halfResolution - (i & 1) * halfResolution);
        }
        diceImages[pi] = new TextureRegionDrawable(new TextureRegion(frameBuffer.getColorBufferTexture(), (pi & 0x3) * resolution, (pi >> 2) * resolution, resolution + halfResolution, resolution));
        diceImages[pi].getRegion().flip(false, true);
        stage.draw();
        pi += 1;
        // dice[4] is hidden so the next group draws only four dice.
        dice[4].setVisible(false);

        // Four dice, each on its own axis 0–3, stay visible from the last group and move into a
        // 2×2 block that starts half a cell in; the region starts at the same offset.
        for (int i = 0; i < 4; i++) {
            dice[i].setSize(halfResolution, halfResolution);
            dice[i].setAxis(i);
            dice[i].setPosition(((pi & 0x3) * resolution + halfResolution + (i & 1) * halfResolution), ((pi >> 2) * resolution + halfResolution - (i >> 1) * halfResolution));
        }
        diceImages[pi] = new TextureRegionDrawable(new TextureRegion(frameBuffer.getColorBufferTexture(), (pi & 0x3) * resolution + halfResolution, (pi >> 2) * resolution, resolution, resolution));
        diceImages[pi].getRegion().flip(false, true);
        stage.draw();
        pi += 1;

        // Five dice on axes 0–4, three in the upper row and two in the lower row shifted half a
        // die right. The x offsets are half, res and 1.5·res above, and res and 1.5·res below.
        for (int i = 0; i < 5; i++) {
            dice[i].setVisible(true);
            dice[i].setSize(halfResolution, halfResolution);
            dice[i].setAxis(i);
            dice[i].setPosition((pi & 0x3) * resolution + halfResolution + (i % 3) * halfResolution + ((i > 2) ? halfResolution : 0), (pi >> 2) * resolution + halfResolution - (i / 3) * halfResolution);
        }
        diceImages[pi] = new TextureRegionDrawable(new TextureRegion(frameBuffer.getColorBufferTexture(), (pi & 0x3) * resolution + halfResolution, (pi >> 2) * resolution, resolution + halfResolution, resolution));
        diceImages[pi].getRegion().flip(false, true);
        stage.draw();
        pi += 1;

        // pi is advanced once more before the last group, so its dice and region use the cell
        // after pi, while the drawable is stored at pi - 1.
        pi += 1;
        for (int i = 0; i < 5; i++) {
            dice[i].setVisible(true);
            dice[i].setSize(halfResolution, halfResolution);
            dice[i].setAxis(4);
            dice[i].setPosition((pi & 0x3) * resolution + resolution - (i >> 1) * halfResolution, (pi >> 2) * resolution + halfResolution - (i & 1) * halfResolution);
        }
        diceImages[pi - 1] = new TextureRegionDrawable(new TextureRegion(frameBuffer.getColorBufferTexture(), (pi & 0x3) * resolution, (pi >> 2) * resolution, resolution + halfResolution, resolution));
        diceImages[pi - 1].getRegion().flip(false, true);
        stage.draw();
        stage.dispose();
        /* Free resources and end rendering */
        for (int di = 0; di < dice.length; di++) {
            dice[di].dispose();
        }

        // Returns drawing to the default frame buffer; the ScoreTables take the new drawables when
        // setBoardFactory calls updateDiceImages.
        FrameBuffer.unbind();
    }


    @Override
    public final void draw(final Batch batch, float parentAlpha) {
        // layout can rebuild the icon buffer with its own stage, so the open batch is ended first
        // and pending sprites are flushed before the frame buffer is bound.
        if (needsLayout()) {
            batch.end();
            validate();
            batch.begin();
        }
        super.draw(batch, parentAlpha);
    }

    @Override
    public final void layout() {
        super.layout();

        float width = getWidth();
        float height = getHeight();

        // Rescaling and rebuilding textures happen only when the size has changed.
        if (width == lastWidth && height == lastHeight) {
            return;
        }

        lastWidth = width;
        lastHeight = height;

        // Scale is reset first because the table's preferred sizes are multiplied by its scale and
        // would otherwise feed back into the new scale.
        scoreTable.setScale(1f);
        float hscale = Math.min(width, height) / scoreTable.getPrefHeight();

        float wscale = Math.min(width, height) / scoreTable.getPrefWidth();
        // Converts Gdx.graphics.getPpcX (pixels per centimetre) into world units, aiming at a
        // sheet of (players + 4) centimetres across.
        float wcscale = getStage().getViewport().getWorldWidth() / Gdx.graphics.getWidth() * Gdx.graphics.getPpcX() * (model.getConfig().getPlayerCount() + 4) / scoreTable.getPrefWidth();
        // The height-fit scale is a floor; otherwise the smaller of the width fit and the
        // physical-size target is used. With hscale 1.5, wscale 3 and wcscale 2, the scale is 2.
        scoreTable.setScale(Math.max(hscale, Math.min(wscale, wcscale)));

        setBoardFactory(boardFactory);
    }

    public final void setBoardFactory(DiceSkin boardFactory) {
        this.boardFactory = boardFactory;

        float width = getWidth();
        float height = getHeight();
        // The icon size comes from the shorter side divided by 14 (the larger of the two
        // quotients) or from the sheet's preferred height divided by 19.5, whichever is bigger. At
        // 1280×720 the first is 51.4, which buildDiceTexture rounds to 64.
        float resolution = Math.max(
                width > height ?
                        Math.max(height / 19.5f, height / 14f) :
                        Math.max(width / 19.5f, width / 14f),
                scoreTable.getPrefHeight() / 19.5f
        );
        buildDiceTexture(resolution);

        leftScoreTable.updateDiceImages();
        rightScoreTable.updateDiceImages();
        scoreTable.updateDiceImages();
    }

    /**
     * True when no die other than self lies within √0.5 ≈ 0.71 of the slot in the board's x–z
     * plane; self -1 checks all five.
     */
    private boolean isDieSpaced(int slot, int self) {
        Vector2 slotPos = this.getDieSlot(slot);
        for (int i = 0; i < 5; i ++) {
            if (i == self) {
                continue;
            }
            this.diceGroup.getDie(i).body.getTransform().getTranslation(this.tmpVec3);
            if (Vector2.len2(this.tmpVec3.x - slotPos.x, this.tmpVec3.z - slotPos.y) < 0.5f) {
                return false;
            }
        }
        return true;
    }

    /**
     * Slots are ranged along the active seat's edge, or along the board rotation's edge when no
     * seat is active. They sit at ±6.9 and are spaced 1.2 apart with slot 2 centred. At 90°, slot
     * 4 is (2.4, -6.9); any other angle throws.
     */
    private Vector2 getDieSlot(int slot) {
        // standard field size is 13.8 x 13.8
        int deg = this.model.getActiveMask() > 0 ? this.getRotationQuarter() * 90 : (int) this.boardGroup.getRotation();
        switch (deg) {
            case 0:
                return this.tmpVec2.set(6.9f, (slot - 2) * 1.2f);
            case 90:
                return this.tmpVec2.set((slot - 2) * 1.2f, -6.9f);
            case 180:
                return this.tmpVec2.set(-6.9f, (slot - 2) * 1.2f);
            case 270:
                return this.tmpVec2.set((slot - 2) * 1.2f, 6.9f);
            default:
                throw new GdxRuntimeException("Invalid rotation for board group");
        }
    }

    /* Overridden methods */
    @Override
    public final void start(final int action, final boolean show, final boolean log) {
        // A roll picked for the AI throws the dice instead, as the other dice views do; the settled
        // dice then play the roll. It returns before super.start.
        if (log && model.rollAction.hasValue(action)) {
            diceGroup.rollRandom();
            return;
        }
        // The action carries all five die values; the celebration runs only when they are all
        // equal.
        if (model.rollAction.hasValue(action)) {
            final int d1 = model.rollAction.getDieValue(action, 0);
            final int d2 = model.rollAction.getDieValue(action, 1);
            final int d3 = model.rollAction.getDieValue(action, 2);
            final int d4 = model.rollAction.getDieValue(action, 3);
            final int d5 = model.rollAction.getDieValue(action, 4);

            if (d1 == d2 &&
                    d1 == d3 &&
                    d1 == d4 &&
                    d1 == d5) { /* SMASH!!! */
                /* Play the celebration sound */
                manager.playSound(soundEffects);

                /* Setup renderer */
                final int rotQuad = getRotationQuarter();

                // At a quarter or three-quarter turn the banner runs along the screen's long axis,
                // so the ratio is inverted.
                float scaleRatio = getHeight() / getWidth();

                if (rotQuad == 1 || rotQuad == 3) {
                    scaleRatio = 1.f / scaleRatio;
                }


                float targetRatio = 16.0f / 2.0f;

                float scale;
                // At 1280×720 with no turn the ratio 0.5625 exceeds 1/8, so the scale is 1280/256
                // = 5; only a very flat shape switches to height / 32.
                if (scaleRatio > 1f / targetRatio) {
                    scale = getWidth() / 256f;
                } else {
                    scale = getHeight() / 32f;
                }

                LetterWaveTable yatzyLabel = new LetterWaveTable(boardShader, dieLabelStyle, "Yatzy !!!", scale, 0, true);
                yatzyLabel.setTransform(true);
                yatzyLabel.setRotation(90 * rotQuad);
                final Popup overlay = new Popup(tintDrawableFactory.tint(new Color(0f, 0f, 0f, 0.5f)));

                /* Push pause */
                stateHandler.acquire();

                /* Add overlay to the screen */
                overlay.showOnStage(getStage());
                overlay.addAction(Actions.sequence(
                        Actions.delay(5.5f),
                        Actions.fadeOut(0.4f, Interpolation.fade),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                stateHandler.release();
                            }
                        }),
                        Actions.removeActor()
                ));
                overlay.addActor(yatzyLabel);

                /* Add particles */
                switch (rotQuad) {
                    case 0:
                        ParticleBurst pbuSL = new ParticleBurst(textureResources, this.atlas).at(0f, 0f).towards(0.125f, 0.5f);
                        pbuSL.delay = 0;
                        overlay.addActor(pbuSL);

                        ParticleBurst pbuSC = new ParticleBurst(textureResources, this.atlas).at(0.5f, 0f).towards(0f, 0.5f);
                        pbuSC.delay = 0.7f;
                        overlay.addActor(pbuSC);

                        ParticleBurst pbuSR = new ParticleBurst(textureResources, this.atlas).at(1f, 0f).towards(-0.125f, 0.5f);
                        pbuSR.delay = 0;
                        overlay.addActor(pbuSR);
                        break;
                    case 1:
                        ParticleBurst pbuEL = new ParticleBurst(textureResources, this.atlas).at(1f, 0f).towards(-0.5f, 0.125f);
                        pbuEL.delay = 0;
                        overlay.addActor(pbuEL);

                        ParticleBurst pbuEC = new ParticleBurst(textureResources, this.atlas).at(1f, 0.5f).towards(-0.5f, 0f);
                        pbuEC.delay = 0.7f;
                        overlay.addActor(pbuEC);

                        ParticleBurst pbuER = new ParticleBurst(textureResources, this.atlas).at(1f, 1f).towards(-0.5f, -0.125f);
                        pbuER.delay = 0;
                        overlay.addActor(pbuER);
                        break;
                    case 2:
                        ParticleBurst pbuNL = new ParticleBurst(textureResources, this.atlas).at(0f, 1f).towards(0.125f, -0.5f);
                        pbuNL.delay = 0;
                        overlay.addActor(pbuNL);

                        ParticleBurst pbuNC = new ParticleBurst(textureResources, this.atlas).at(0.5f, 1f).towards(0f, -0.5f);
                        pbuNC.delay = 0.7f;
                        overlay.addActor(pbuNC);

                        ParticleBurst pbuNR = new ParticleBurst(textureResources, this.atlas).at(1f, 1f).towards(-0.125f, -0.5f);
                        pbuNR.delay = 0;
                        overlay.addActor(pbuNR);
                        break;
                    case 3:
                        ParticleBurst pbuWL = new ParticleBurst(textureResources, this.atlas).at(0f, 0f).towards(0.5f, 0.125f);
                        pbuWL.delay = 0;
                        overlay.addActor(pbuWL);

                        ParticleBurst pbuWC = new ParticleBurst(textureResources, this.atlas).at(0f, 0.5f).towards(0.5f, 0f);
                        pbuWC.delay = 0.7f;
                        overlay.addActor(pbuWC);

                        ParticleBurst pbuWR = new ParticleBurst(textureResources, this.atlas).at(0f, 1f).towards(0.5f, -0.125f);
                        pbuWR.delay = 0;
                        overlay.addActor(pbuWR);
                        break;
                    default:
                        break;
                }
            }
        }
        // Runs for every action that did not take the early return, including after the
        // celebration is set up.
        super.start(action, show, log);
    }

    /* Update UI on value change */
    @Override
    public final void onValueChanged(final int valueId) {
        // Dice are lifted once the model has counted at least one roll.
        diceGroup.setLifted(model.getRollCount() != 0, true);
        updateScores();

        for (int i = 0; i < diceGroup.dice.size; i++) {
            // valueId -1 or 1 refreshes every die; any other value only touches die valueId - 2,
            // so valueId 4 refreshes die 2.
            if (valueId != -1 && valueId != i + 2 && valueId != 1) {
                continue;
            }

            DiceRoller.Die die = diceGroup.getDie(i);
            int restValue = model.getDie(i);

            // A die without a value is released, unless it is still moving or held.
            if (restValue == -1) {
                if (!die.body.isMoving() && !die.held) {
                    diceGroup.releaseDie(i);
                }
            } else {
                // A settled die already showing the model's value is left alone when its lock
                // state agrees with whether it sits on a slot. A locked die on a slot or a free
                // die off a slot needs no move.
                if (!this.diceGroup.getDie(i).held && this.diceGroup.getDie(i).result == restValue) {
                    boolean free = this.model.isLocked(i);
                    this.diceGroup.getDie(i).body.getTransform().getTranslation(this.tmpVec3);

                    boolean spaced = false;
                    for (int j = 0; j < 5; j++) {
                        Vector2 slot = this.getDieSlot(j);
                        if (Vector2.len2(this.tmpVec3.x - slot.x, this.tmpVec3.z - slot.y) < 0.5f) {
                            spaced = true;
                            break;
                        }
                    }
                    if (free == spaced) {
                        continue;
                    }
                }

                // Otherwise the die is released, dropped and forced to the model's value.
                diceGroup.releaseDie(i);
                diceGroup.dropDie(i);
                diceGroup.setDieResult(i, restValue);

                // A locked die is moved to the first empty slot, keeping its height and shifting
                // it only in x and z.
                if (model.isLocked(i)) {
                    for (int j = 0; j < 5; j++) {
                        if (this.isDieSpaced(j, -1)) {
                            Vector2 slot = this.getDieSlot(j);
                            this.diceGroup.getDie(i).body.setBoxActive(true);

                            this.diceGroup.getDie(i).body.getTransform().getTranslation(this.tmpVec3);
                            this.diceGroup.getDie(i).body.setTransform(this.diceGroup.getDie(i).body.getTransform().trn(slot.x - this.tmpVec3.x, 0f, slot.y - this.tmpVec3.z));
                            break;
                        }
                    }
                }
            }
        }

        updateRollLabel();
    }

    private void updateRollLabel() {
        // While dice are rolling the next roll is shown. With 1 roll counted and dice rolling the
        // label reads roll 2 of 3; with 2 counted and dice rolling it shows the ended text. Zero
        // is raised to 1.
        int rollNumber = this.model.getRollCount();

        if (this.diceGroup.isRolling()) {
            rollNumber += 1;
        }
        if (rollNumber <= 0) {
            rollNumber = 1;
        }
        if (rollNumber < 3) {
            rollLabel.setText(bundle.format("yahtzee.roll", rollNumber, 3));
        } else {
            rollLabel.setText(bundle.get("yahtzee.roll.ended"));
        }
        rollLabel.pack();
        // The label is placed 6.5 board units below centre, divided by the group scale.
        rollLabel.setPosition(0f, -6.5f / rollLabel.getParent().getScaleX(), Align.center);
    }

    private void updateScores() {
        // Preview shows only when a mark is pending and no die is rolling.
        boolean preview = this.model.anyMatch(this.model.markAction) && !diceGroup.isRolling();

        for (int level = 0; level < model.getConfig().getPlayerCount(); level++) {
            // Model rows 0–12 are the scorable categories and rows 13–17 are sums. A sum the model
            // does not store is derived here.
            for (int i = 0; i < 18; i++) {
                int v = model.getScore(level, i);

                // The bonus is 35 once the upper sum reaches 63, otherwise it shows as "-". With
                // upper 65 and lower 120, rows 13–17 read 65, 35, 100, 120 and 220.
                if (i == 13 && v < 0) {
                    v = model.getUpperSum(level);
                } else if (i == 14 && v < 0) {
                    if (model.getUpperSum(level) >= 63) {
                        v = 35;
                    } else {
                        v = -1;
                    }
                } else if (i == 15 && v < 0) {
                    v = model.getUpperSum(level);
                    if (v >= 63) {
                        v += 35;
                    }
                } else if (i == 16 && v < 0) {
                    v = model.getLowerSum(level);
                } else if (i == 17 && v < 0) {
                    int upper = model.getUpperSum(level);
                    if (upper >= 63) {
                        upper += 35;
                    }
                    v = upper + model.getLowerSum(level);
                }

                String vs;
                boolean previson = false;
                // An empty category of the active player shows the score it would get now, and
                // setScore tints it cyan; other empty cells show "-".
                if (v == -1) {
                    if (preview && i <= 12 && model.isActive(level)) {
                        vs = Integer.toString(model.computeScore(level, i));
                        previson = true;
                    } else {
                        vs = "-";
                    }
                } else {
                    vs = Integer.toString(v);
                }

                rightScoreTable.setScore(level, i, vs, previson);
                leftScoreTable.setScore(level, i, vs, previson);
                scoreTable.setScore(level, i, vs, previson);
            }

            // The player's colour goes onto the header; for an inactive player it is clamped to
            // the 0–1 range.
            tintColor.set(model.getConfig().getColor(level));

            if (!model.isActive(level)) {
                tintColor.clamp();
            }
            leftScoreTable.setPlayer(level, model.getConfig().getPlayer(level), tintColor);
            rightScoreTable.setPlayer(level, model.getConfig().getPlayer(level), tintColor);
            scoreTable.setPlayer(level, model.getConfig().getPlayer(level), tintColor);
        }
    }

    /* Start */
    @Override
    public final void onStateChanged() {
        super.onStateChanged();

        // This branch requires the active seat not to be reserved, so setShown is passed false and
        // the inner reserved check always holds.
        if (model.anyMatch(model.rollAction) && !model.getConfig().hasReservedIn(model.getActiveMask())) {
            diceGroup.setShown(model.getConfig().hasReservedIn(model.getActiveMask()));

            // The number of unlocked dice is what should be rolling; a mismatch resets the tray
            // and rolls each unlocked die.
            int roll = 0;
            for (int i = 0; i < diceGroup.dice.size; i++) {
                roll += model.isLocked(i) ? 0 : 1;
            }

            if (diceGroup.countRolling() != roll) {
                diceGroup.reset();

                if (!model.getConfig().hasReservedIn(model.getActiveMask())) {
                    for (int i = 0; i < diceGroup.dice.size; i++) {
                        if (!model.isLocked(i)) {
                            diceGroup.rollDie(i);
                        }
                    }
                }
            }
        } else {
            diceGroup.setShown(true);
        }

        // Tray, label overlay and buttons all turn to the active seat's side.
        final int rotQuad = getRotationQuarter();
        diceGroup.setTargetAngle(90 * rotQuad, false);
        boardGroup.setRotation(90 * rotQuad);

        final float width = getWidth();
        final float height = getHeight();

        leftScoreTable.setVisible(false);
        rightScoreTable.setVisible(false);

        // In landscape the edge table takes a strip on the left as wide as the wider of the two
        // tables scaled to full height. Height 720 with a 120×480 left table gives 180.
        if (width > height) {
            float hudWidth = Math.max(
                    leftScoreTable.getWidth() * (height / leftScoreTable.getHeight()),
                    rightScoreTable.getHeight() * (height / rightScoreTable.getWidth())
            );

            diceGroup.setBounds(hudWidth, 0, width - hudWidth, height);

            // Tables rotate counter-clockwise about their origin, so each position shifts the
            // turned table back into the strip; at 90° it is moved right by its scaled height.
            switch (rotQuad) {
                case 0:
                    leftScoreTable.setVisible(true);
                    leftScoreTable.setScale(height / leftScoreTable.getHeight());
                    leftScoreTable.setRotation(0);
                    leftScoreTable.setPosition(0, 0);
                    break;
                case 1:
                    rightScoreTable.setVisible(true);
                    rightScoreTable.setScale(height / rightScoreTable.getWidth());
                    rightScoreTable.setRotation(90);
                    rightScoreTable.setPosition(rightScoreTable.getHeight() * rightScoreTable.getScaleX(), 0);
                    break;
                case 2:
                    leftScoreTable.setVisible(true);
                    leftScoreTable.setScale(height / leftScoreTable.getHeight());
                    leftScoreTable.setRotation(180);
                    leftScoreTable.setPosition(leftScoreTable.getWidth() * leftScoreTable.getScaleX(), height);
                    break;
                case 3:
                    rightScoreTable.setVisible(true);
                    rightScoreTable.setScale(height / rightScoreTable.getWidth());
                    rightScoreTable.setRotation(270);
                    rightScoreTable.setPosition(0, height);
                    break;
                default:
                    break;
            }
        } else {
            // In portrait the strip is at the top, as tall as the taller of the two tables scaled
            // to full width.
            float hudHeight = Math.max(
                    rightScoreTable.getHeight() * width / rightScoreTable.getWidth(),
                    leftScoreTable.getWidth() * width / leftScoreTable.getHeight()
            );

            diceGroup.setBounds(0, 0, width, height - hudHeight);

            switch (rotQuad) {
                case 0:
                    rightScoreTable.setVisible(true);
                    rightScoreTable.setScale(width / rightScoreTable.getWidth());
                    rightScoreTable.setRotation(0);
                    rightScoreTable.setPosition(0, height - rightScoreTable.getHeight() * rightScoreTable.getScaleY());
                    break;
                case 1:
                    leftScoreTable.setVisible(true);
                    leftScoreTable.setScale(width / leftScoreTable.getHeight());
                    leftScoreTable.setRotation(90);
                    leftScoreTable.setPosition(width, height - leftScoreTable.getWidth() * leftScoreTable.getScaleY());
                    break;
                case 2:
                    rightScoreTable.setVisible(true);
                    rightScoreTable.setScale(width / rightScoreTable.getWidth());
                    rightScoreTable.setRotation(180);
                    rightScoreTable.setPosition(width, height);
                    break;
                case 3:
                    leftScoreTable.setVisible(true);
                    leftScoreTable.setScale(width / leftScoreTable.getHeight());
                    leftScoreTable.setRotation(270);
                    leftScoreTable.setPosition(0, height);
                    break;
                default:
                    break;
            }
        }

        // Both buttons are a sixth of the tray's shorter side and sit in its top corners, turned
        // to the active side.
        float size = Math.min(diceGroup.getWidth(), diceGroup.getHeight()) / 6f;
        diceButton.setSize(size, size);
        diceButton.setOrigin(Align.center);
        diceButton.setRotation(90 * rotQuad);
        diceButton.setPosition(diceGroup.getX(), diceGroup.getY(Align.top), Align.topLeft);

        rollButton.setSize(size, size);
        rollButton.setOrigin(Align.center);
        rollButton.setRotation(90 * rotQuad);
        rollButton.setPosition(diceGroup.getX(Align.right), diceGroup.getY(Align.top), Align.topRight);

        /* Enable roll button is possible */
        rollButton.clearActions();
        // The roll button accepts touches and fades in only while a mark is pending for an
        // unreserved seat.
        if (!model.getConfig().hasReservedIn(model.getActiveMask()) && model.anyMatch(model.markAction)) {
            rollButton.setTouchable(Touchable.enabled);
            rollButton.addAction(Actions.fadeIn(0.4f, Interpolation.fade));
        } else {
            rollButton.setTouchable(Touchable.disabled);
            rollButton.addAction(Actions.fadeOut(0.4f, Interpolation.fade));
        }

        updateScores();
    }

    @Override
    public final void relayout() {
        // After the base relayout every die and score cell is resynced.
        super.relayout();
        onValueChanged(-1);
    }

    /* DiceListener implementation */
    @Override
    public final boolean canPick(int selected) {
        // Picks are refused while dice roll or when the active seat is reserved. A die dropped
        // near an empty slot is snapped onto it and encoded as locked; otherwise it is encoded as
        // free. true is returned even when the action is not pending.
        if (diceGroup.isRolling()) {
            return false;
        }
        if (model.getConfig().hasReservedIn(model.getActiveMask())) {
            return false;
        }

        DiceRoller.Die die = diceGroup.getDie(selected);
        die.body.getTransform().getTranslation(tmpVec3);
        boolean spaced = false;
        for (int j = 0; j < diceGroup.dice.size; j++) {
            Vector2 slot = this.getDieSlot(j);
            if (Vector2.len2(this.tmpVec3.x - slot.x, this.tmpVec3.z - slot.y) < 0.5f && this.isDieSpaced(j, selected)) {
                die.body.setTransform(die.body.getTransform().setTranslation(slot.x, this.tmpVec3.y, slot.y));
                spaced = true;
                break;
            }
        }

        int action = model.lockAction.encode(selected, spaced);
        if (model.containsPending(action)) {
            start(action, false, false);
        }
        return true;
    }

    @Override
    public final void onDieTapped(final int value) {
        if (diceGroup.isRolling()) {
            return;
        }
        if (model.getConfig().hasReservedIn(model.getActiveMask())) {
            return;
        }
        manager.playClick();
        // A tap encodes the opposite of the die's current lock state.
        final int action = model.lockAction.encode(value, !model.isLocked(value));
        if (model.containsPending(action)) {
            start(action, false, false);
        }
    }

    @Override
    public final void onRollStart() {
        // Refreshes the scores so the preview hides while rolling, and advances the roll label.
        updateScores();
        updateRollLabel();
    }

    @Override
    public final void onAllSettled(final boolean touched) {
        // Only a throw the user touched, on an unreserved seat, turns the five settled results
        // into a roll action.
        if (touched && !model.getConfig().hasReservedIn(model.getActiveMask())) {
            final int action = model.rollAction.getIndexed(
                    diceGroup.getDieResult(0),
                    diceGroup.getDieResult(1),
                    diceGroup.getDieResult(2),
                    diceGroup.getDieResult(3),
                    diceGroup.getDieResult(4)
            );

            if (model.containsPending(action)) {
                start(action, false, false);
            }
        }
    }

    /* Score the given row for a player tapping the score sheet */
    private void selectScore(int player, int row) {
        // Only category rows 0–12 can be marked, and only for an active, unreserved player with
        // that mark pending; marking also closes the popup.
        if (row <= 12) {
            int action = model.markAction.getAt(row);
            if (!model.getConfig().hasReservedIn(1 << player) && model.isActive(player) && model.containsPending(action)) {
                start(action, true, false);
                overlayTable.hidePromotion();
            }
        }
    }

    @Override
    public final void onDieResult(final int dieIndex, final int result) {
    }

    @Override
    public final void computeBounds(Rectangle result) {
    }

    /**
     * Score text whose font scale follows its own actor scale and whose position is centred at
     * draw time.
     */
    final class ScoreLabel extends Label {
        boolean alignRight = false;
        private final float baseScale;

        ScoreLabel(String text, float scale) {
            super(text, labelStyle);
            this.baseScale = scale;
            setAlignment(Align.bottomLeft);
            setFontScale(scale);
            // Whole-pixel snapping is turned off so scaled text does not jitter; the flag is set
            // on the shared font from labelStyle, so every label using that font gets it too.
            getBitmapFontCache().setUseIntegerPositions(false);
            BitmapFont font = getBitmapFontCache().getFont();
            font.setUseIntegerPositions(false);
            font.getCache().setUseIntegerPositions(false);
        }

        ScoreLabel(String text) {
            this(text, 1f);
        }

        @Override
        public final void act(float delta) {
            super.act(delta);
            // The font scale follows the actor scale times the scale given at construction.
            float fontScaleX = baseScale * getScaleX();
            float fontScaleY = baseScale * getScaleY();
            // The font scale is set only on change, because setFontScale invalidates the label.
            if (getFontScaleX() != fontScaleX || getFontScaleY() != fontScaleY) {
                setFontScale(fontScaleX, fontScaleY);
            }
        }

        @Override
        public final void invalidateHierarchy() {
            // Only this label is invalidated, so setText from setScore never forces the parent
            // table to lay out again.
            invalidate();
        }

        @Override
        public final void draw(Batch batch, float parentAlpha) {
            // Centres the text vertically in its cell, and horizontally unless alignRight is set,
            // which puts it at the right edge.
            // The position is restored after drawing so layout never sees the offset.
            float oldY = getY();
            float oldX = getX();
            float prefWidth = getPrefWidth();
            float prefHeight = getPrefHeight();
            // A 60-wide cell with 20-wide text gets offset 20 when centred and 40 with alignRight.
            float offsetX = alignRight ? getWidth() - prefWidth : (getWidth() - prefWidth) / 2f;

            setPosition(oldX + offsetX, oldY + (getHeight() - prefHeight) / 2f);
            super.draw(batch, parentAlpha);
            setPosition(oldX, oldY);
        }
    }

    /* Score table holder and callback dispatcher*/
    class ScoreTable extends Table {

        /**
         * Row names in table order; mode 2 turns them into keys "yahtzee.<name>" for the titles.
         */
        private final String[] labels = new String[]{
                // upper data
                "ones", "twos", "threes", "fours", "fives", "sixes",
                // upper summary
                "total", "bonus", "total.upper",
                // lower data
                "three.of.a.kind", "four.of.a.kind", "full.house", "small.straight", "large.straight", "yahtzee", "chance",
                // lower summary
                "total.lower",
                // global total
                "total.global"
        };
        /**
         * rowOrder maps model index to table position and columnOrder maps position back to model
         * index; they are inverses. Model row 6 sits at position 9, and columnOrder[9] is 6.
         */
        private final int[] rowOrder = new int[]{
                0, 1, 2, 3, 4, 5, 9, 10, 11, 12, 13, 14, 15, 6, 7, 8, 16, 17
        };
        private final int[] columnOrder = new int[]{
                0, 1, 2, 3, 4, 5, 13, 14, 15, 6, 7, 8, 9, 10, 11, 12, 16, 17
        };

        private final int mode;
        /**
         * First index is the player slot (0 is the header line), second is 0 for the header or
         * table position + 1; each value is a cell index, or -1 where mode 1 adds no cell.
         */
        private final int[][] cellIndices;

        ScoreTable(final int mode, final int playerCount, final boolean passive) {
            this.mode = mode;

            cellIndices = new int[playerCount + 1][];
            for (int i = 0; i < cellIndices.length; i++) {
                // 18 score + total
                cellIndices[i] = new int[19];
            }
            // Leaves a 1-unit gap left of and below each cell, where the grid lines are painted.
            defaults().spaceLeft(1f).spaceBottom(1f);

            switch (mode) {
                // vertical orientation
                case 0:
                    for (int i = 0; i < 19; i++) { // row
                        for (int p = 0; p < playerCount + 1; p++) { // column
                            /* Head */
                            if (p == 0) {
                                // Header glyphs mark positions 6–8 (upper total, bonus, upper
                                // sum), 15 (chance), 16 (lower sum) and 17 (grand total); every
                                // other header is an icon slot.
                                if (i == 0) {
                                    add().expand().fill();
                                } else if (i == 7) {
                                    add(new ScoreLabel("\u03a3")).height(20f).expand().fill();
                                } else if (i == 8) {
                                    add(new ScoreLabel("+")).height(20f).expand().fill();
                                } else if (i == 9) {
                                    add(new ScoreLabel("\u03a3")).height(20f).expand().fill();
                                } else if (i == 16) {
                                    add(new ScoreLabel("?")).height(20f).expand().fill();
                                } else if (i == 17) {
                                    add(new ScoreLabel("\u03a3")).height(20f).expand().fill();
                                } else if (i == 18) {
                                    add(new ScoreLabel("Tot.", 0.75f)).height(20f).expand().fill();
                                } else {
                                    Image image = new Image();
                                    image.setScaling(Scaling.fit);
                                    image.setAlign(i < 8 ? Align.center : Align.right);
                                    /* Icon template */
                                    add(image).size(30f, 20f).expand().fill();
                                }
                            } else { /* Cells */
                                ScoreLabel label = new ScoreLabel("-");
                                add(label).minWidth(30f).expand().fill();
                                final int player = p - 1;
                                // Captured per cell so a click marks the model row
                                // columnOrder[entry]; selectScore ignores sum rows.
                                final int entry = i - 1;
                                label.addListener(new ClickListener() {
                                    @Override
                                    public final void clicked(InputEvent event, float x, float y) {
                                        manager.playClick();
                                        selectScore(player, columnOrder[entry]);
                                    }
                                });
                            }
                            // Each add appends one cell, so the last cell index identifies the
                            // cell just added.
                            cellIndices[p][i] = getCells().size - 1;
                        }
                        row();
                    }
                    break;

                // horizontal orientation
                case 1:
                    for (int p = 0; p < playerCount + 1; p++) { // row
                        for (int i = 0; i < 19; i++) { // column
                            /* Head */
                            if (i > 0 && columnOrder[i - 1] >= 13) {
                                cellIndices[p][i] = -1;
                            } else {
                                if (p == 0) {
                                    if (i == 0) {
                                        add().expand().fill();
                                    } else if (i == 16) {
                                        add(new ScoreLabel("?")).expand().fill();
                                    } else {
                                        Image image = new Image();
                                        image.setScaling(Scaling.fit);
                                        image.setAlign(Align.center);
                                        /* Icon template */
                                        add(image).size(32f, 16f).expand().fill();
                                    }
                                } else { /* Cells */
                                    ScoreLabel label = new ScoreLabel("-");
                                    add(label).minWidth(30f).expand().fill();
                                    final int player = p - 1;
                                    final int entry = i - 1;
                                    label.addListener(new ClickListener() {
                                        @Override
                                        public final void clicked(InputEvent event, float x, float y) {
                                            manager.playClick();
                                            selectScore(player, columnOrder[entry]);
                                        }
                                    });
                                }
                                cellIndices[p][i] = getCells().size - 1;
                            }
                        }
                        row();
                    }
                    break;

                // vertical orientation with row titles
                case 2:
                    for (int i = 0; i < 19; i++) { // row
                        for (int p = 0; p < playerCount + 1; p++) { // column
                            /* Head */
                            if (p == 0) {
                                if (i == 0) {
                                    add().expand().fill();
                                } else {
                                    Image image = new Image();
                                    image.setScaling(Scaling.fit);
                                    image.setAlign(i < 8 ? Align.center : Align.right);
                                    ScoreLabel title = new ScoreLabel(bundle.get("yahtzee." + labels[i - 1]));
                                    title.alignRight = true;
                                    // Header tables keep the icon as child 0 and the title as
                                    // child 1; draw and updateDiceImages depend on that order.
                                    Table header = new Table();
                                    header.add(image).size(30f, 20f).padRight(2f);
                                    header.add(title).expand().fill().padRight(1f);
                                    add(header).height(20f).expand().fill();
                                }
                            } else { /* Cells */
                                ScoreLabel label = new ScoreLabel("-");
                                add(label).minWidth(30f).expand().fill();
                                final int player = p - 1;
                                final int entry = i - 1;
                                label.addListener(new ClickListener() {
                                    @Override
                                    public final void clicked(InputEvent event, float x, float y) {
                                        manager.playClick();
                                        selectScore(player, columnOrder[entry]);
                                    }
                                });
                            }
                            cellIndices[p][i] = getCells().size - 1;
                        }
                        row();
                    }
                    break;

                default:
                    break;
            }

            pack();
            // Only the cells receive clicks, not the table background.
            setTouchable(Touchable.childrenOnly);
        }

        @Override
        public void draw(Batch batch, float parentAlpha) {
            // The transform is always applied, since these tables are scaled and rotated.
            applyTransform(batch, computeTransform());
            Array<Cell> cells = getCells();
            batch.setColor(getColor().r, getColor().g, getColor().b, getColor().a * parentAlpha);

            // Culling is cleared so no cell is skipped as off screen.
            setCullingArea(null);

            // First pass: everything is hidden except the twelve header icons and the player
            // header cells.
            for (int i = 0; i < getChildren().size; i++) {
                getChildren().get(i).setVisible(false);
            }
            for (int i = 0; i < 6; i++) {
                cells.get(cellIndices[0][i + 1]).getActor().setVisible(true);
                cells.get(cellIndices[0][i + 1 + 9]).getActor().setVisible(true);
            }
            for (int i = 1; i < cellIndices.length; i++) {
                cells.get(cellIndices[i][0]).getActor().setVisible(true);
            }

            if (mode == 2) {
                for (int i = 0; i < 6; i++) {
                    ((Table) cells.get(cellIndices[0][i + 1]).getActor()).getChildren().get(0).setVisible(true);
                    ((Table) cells.get(cellIndices[0][i + 1 + 9]).getActor()).getChildren().get(0).setVisible(true);
                    ((Table) cells.get(cellIndices[0][i + 1]).getActor()).getChildren().get(1).setVisible(false);
                    ((Table) cells.get(cellIndices[0][i + 1 + 9]).getActor()).getChildren().get(1).setVisible(false);
                }
            }
            drawChildren(batch, parentAlpha);
            // After the pass everything is shown again except those headers, which stay hidden
            // until the next draw, so the second pass skips them.
            for (int i = 0; i < getChildren().size; i++) {
                getChildren().get(i).setVisible(true);
            }
            for (int i = 1; i < cellIndices.length; i++) {
                cells.get(cellIndices[i][0]).getActor().setVisible(false);
            }

            if (mode == 2) {
                for (int i = 0; i < 6; i++) {
                    ((Table) cells.get(cellIndices[0][i + 1]).getActor()).getChildren().get(0).setVisible(false);
                    ((Table) cells.get(cellIndices[0][i + 1 + 9]).getActor()).getChildren().get(0).setVisible(false);
                    ((Table) cells.get(cellIndices[0][i + 1]).getActor()).getChildren().get(1).setVisible(true);
                    ((Table) cells.get(cellIndices[0][i + 1 + 9]).getActor()).getChildren().get(1).setVisible(true);
                }
            } else {
                for (int i = 0; i < 6; i++) {
                    cells.get(cellIndices[0][i + 1]).getActor().setVisible(false);
                    cells.get(cellIndices[0][i + 1 + 9]).getActor().setVisible(false);
                }
            }

            // Mode 1 draws vertical lines after each column and horizontal lines between rows.
            if (mode == 1) {
                float headerHeight = getHeight();
                float currentWidth = 0f;
                for (int i = 0; i < getColumns(); i++) {
                    currentWidth += getColumnWidth(i);
                    tintDrawableFactory.draw(batch, currentWidth + 0f, 0f, 1f, headerHeight);
                }
                float rowWidth = getWidth();
                // The highlight index counts rows from the bottom. With 3 players (4 rows) and
                // mask 0b010, 4 - 2 - 1 = 1; -100 matches no row.
                int playerIndex = model.getActiveMask() > 0 ? getRows() - 2 - Integer.numberOfTrailingZeros(model.getActiveMask()) : -100;

                float currentHeight = 0f;
                for (int i = 0; i < getRows(); i++) {
                    if (i == playerIndex) {
                        highlightDrawable.draw(batch, 0f, currentHeight + 0f, rowWidth, getRowHeight(i));
                    }
                    tintDrawableFactory.draw(batch, 0f, currentHeight + 0f, rowWidth, 1f);
                    currentHeight += getRowHeight(i);
                }
                tintDrawableFactory.draw(batch, 0f, currentHeight + 0f, rowWidth, 1f);
            } else {
                float headerWidth = getWidth();
                float currentHeight = -3f;
                for (int i = 0; i < getRows() - 1; i++) {
                    if (i == 1) {
                        separatorDrawableA.draw(batch, 0f, currentHeight + 0f + 1f, headerWidth, getRowHeight(i) - 1f);
                    }
                    if (i == 9) {
                        separatorDrawableA.draw(batch, 0f, currentHeight + 0f + 1f, headerWidth, getRowHeight(i) - 1f);
                    }
                    if (i == 10) {
                        separatorDrawableB.draw(batch, 0f, currentHeight + 0f + 1f, headerWidth, getRowHeight(i) - 1f);
                    }
                    if (i == 11) {
                        separatorDrawableB.draw(batch, 0f, currentHeight + 0f + 1f, headerWidth, getRowHeight(i) - 1f);
                    }
                    currentHeight += getRowHeight(i);
                    tintDrawableFactory.draw(batch, 0f, currentHeight + 0f, headerWidth, 1f);
                }
                float playerWidth = getHeight();
                // Column 0 holds headers, so the active player's column is their index + 1; mask
                // 0b100 highlights column 3.
                int playerIndex = model.getActiveMask() > 0 ? Integer.numberOfTrailingZeros(model.getActiveMask()) : -100;

                float currentWidth = 0f;
                for (int i = 0; i < getColumns(); i++) {
                    if (i == playerIndex + 1) {
                        highlightDrawable.draw(batch, currentWidth + 0f, 0f, getColumnWidth(i), playerWidth);
                    }
                    currentWidth += getColumnWidth(i);
                    tintDrawableFactory.draw(batch, currentWidth + 0f, 0f, 1f, playerWidth);
                }
            }
            final ShaderProgram previousShader = batch.getShader();

            batch.setShader(boardShader);

            // Second pass: labels and mode-2 titles drawn with the board shader.
            drawChildren(batch, parentAlpha);

            batch.setShader(previousShader);

            resetTransform(batch);
        }

        /**
         * Replaces the player's header with a fresh tinted table holding the avatar, then repacks.
         */
        public final void setPlayer(final int player, final PlayerProfile avatar, final Color color) {
            /* Find player header cell ID */
            Cell cell = this.getCells().get(getCellIndex(player + 1, 0));

            Table playerCell = new Table();
            playerCell.setBackground(tintDrawableFactory.tint(color));
            playerCell.add(new Image(avatar.getIcon(), Scaling.fit)).height(18f).width(20f).pad(2f);
            cell.setActor(playerCell);
            pack();
        }

        /* Update all dice images with new textures */
        public final void updateDiceImages() {
            // Icon positions 1–6 get single faces 0–5, and positions 10–15 (the lower rows from
            // three of a kind on) get the group icons 6–11.
            if (mode != 2) {
                for (int i = 0; i < 6; i++) {
                    ((Image) this.getCells().get(cellIndices[0][i + 1]).getActor()).setDrawable(diceImages[i]);
                    ((Image) this.getCells().get(cellIndices[0][i + 10]).getActor()).setDrawable(diceImages[i + 6]);
                }
            } else {
                for (int i = 0; i < 6; i++) {
                    ((Image) ((Table) this.getCells().get(cellIndices[0][i + 1]).getActor()).getChildren().get(0)).setDrawable(diceImages[i]);
                    ((Image) ((Table) this.getCells().get(cellIndices[0][i + 10]).getActor()).getChildren().get(0)).setDrawable(diceImages[i + 6]);
                }
            }
        }


        private int getCellIndex(int row, int column) {
            return cellIndices[row][column];
        }

        public final void setScore(int level, int column, String value, boolean previson) {
            /* Find sub cell ID */
            int cellIndex = this.getCellIndex(level + 1, rowOrder[column] + 1);
            if (cellIndex == -1) {
                return;
            }
            Label label = (Label) this.getCells().get(cellIndex).getActor();
            label.setText(value);
            label.setColor(previson ? Color.CYAN : Color.WHITE);
            label.clearActions();
        }
    }
}
