/*
 * Renders a Shut the Box game. A mesh board carries a numbered tile label and a black cover per
 * tile, a seat wheel spins steadily, and a 3D dice tray draws an aim label laid flat in its own
 * camera space. A score popup appears after the fallback move. Changes from the model's boxState
 * arrive through onValueChanged, which toggles tile covers and keeps tray dice in step with the
 * model. Dice callbacks auto-start moves once the dice settle. onStateChanged drives rolling, tile
 * highlighting, the board-versus-tray split by orientation, and the popup. The constructor ends
 * with relayout and a full onValueChanged(-1) refresh, and dispose undoes the listener and frees
 * GPU resources.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Affine2;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.Scaling;

import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.backgammon.model.Slot;
import org.welvidex.games.ShutTheBox;
import org.welvidex.backgammon.widgets.CountedAction;
import org.welvidex.backgammon.widgets.BaseGroup;
import org.welvidex.backgammon.widgets.CurlActor;
import org.welvidex.backgammon.widgets.DepthMapRenderer;
import org.welvidex.backgammon.widgets.DiceBoardScene;
import org.welvidex.backgammon.widgets.DiceRoller;
import org.welvidex.backgammon.widgets.DiceSkin;
import org.welvidex.backgammon.widgets.MeshData;
import org.welvidex.backgammon.widgets.MeshSpriteWidget;
import org.welvidex.backgammon.widgets.Popup;
import org.welvidex.backgammon.widgets.SeatWidget;
import org.welvidex.backgammon.widgets.ShaderGroup;
import org.welvidex.backgammon.widgets.ShaderLabel;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;
import org.welvidex.dpifont.SnappingLabel;

public final class ShutTheBoxScreen extends BaseGroup<ShutTheBox.ShutTheBoxDef, ShutTheBox>
        implements IntValueArray.ValueListener, DiceRoller.DiceListener {

    /**
     * Holds the mesh, the shader-drawn tile labels and the covers; onStateChanged scales, rotates
     * and places it.
     */
    private final Group boardGroup;
    /**
     * One black cover image per tile; onValueChanged shows it exactly when the model reports the
     * tile as marked.
     */
    private final Actor[] diceImages;
    private final Label[] scoreLabels;
    /**
     * Per-tile labels whose color onStateChanged sets from whether the tile's move is pending.
     */
    private final Label[] numberLabels;

    private final Popup scoreTable;
    private final Label aimLabel;
    private final I18NBundle bundle;
    public final DiceRoller tray;
    private final DepthMapRenderer textureSource;
    private final DiceSkin trayFactory;
    private final Group aimGroup;
    private final SeatWidget rollWheel;
    private final ShaderProgram shader;

    public ShutTheBoxScreen(final ShutTheBox game, com.badlogic.gdx.assets.AssetManager files,
                            final DiceSkin trayFactory,
                            AssetDescriptor<Model> boardHandle,
                            AssetDescriptor<com.badlogic.gdx.graphics.Texture> feltHandle,
                            AssetDescriptor<com.badlogic.gdx.graphics.Texture> lightMapHandles, Drawable tileBackground,
                            String dieSoundFile,
                            Label.LabelStyle dieLabelStyle,
                            Drawable rollWheelBackground,
                            Label.LabelStyle wheelStyle, MeshData board,
                            Drawable cellBackground, Label.LabelStyle chipLabelStyle, Label.LabelStyle m1StyleB,
                            ShaderProgram shader,
                            Drawable scoreTableBG,
                            Label.LabelStyle scoreStyle,
                            Drawable scoreTableBackground,
                            Actor level,
                            final SoundManager manager,
                            AssetDescriptor<com.badlogic.gdx.audio.Sound> tileModel,
                            AssetDescriptor<com.badlogic.gdx.audio.Sound> die) {
        super(game, manager, tileModel);
        // Paired with removeListener in dispose so the model stops calling this screen.
        game.boxState.addListener(this);
        this.shader = shader;

        // Counts the screen as busy while dice are still rolling, in addition to the base
        // condition.
        stateHandler = new CountedAction.Counter() {

            @Override
            public final boolean isEnabled() {
                return super.isEnabled() || ShutTheBoxScreen.this.tray.isRolling();
            }

        };

        boardGroup = new Group();

        MeshSpriteWidget spriteWidget = new MeshSpriteWidget(board);
        boardGroup.addActor(spriteWidget);
        boardGroup.setSize(spriteWidget.getWidth(), spriteWidget.getHeight());
        // Transform is enabled so the scale and rotation set later apply to the children; the -48
        // offset places the mesh origin relative to the group.
        boardGroup.setTransform(true);
        boardGroup.setPosition(-48, -48);

        final ShaderGroup tileGroup = new ShaderGroup(shader);
        boardGroup.addActor(tileGroup);

        // Calque avec les images tuiles
        diceImages = new Actor[game.getTileCount()];
        numberLabels = new SnappingLabel[game.getTileCount()];
        // Tile i shows i + 1 at x = 64·i + 98, e.g. tile 0 at 98 and tile 2 at 226; label and
        // cover share the same 56×120 box.
        for (int i = 0; i < game.getTileCount(); i++) {
            Label cb = new SnappingLabel(Integer.toString(i + 1), m1StyleB);
            // Extended games use a smaller font scale, 1.5 instead of 2.
            cb.setFontScale(game.isExtended() ? 1.5f : 2f);
            float lx = 64 * i + 94 + 4f;
            cb.setBounds(lx, 108 - 9, 56, 120);
            cb.setAlignment(Align.center);
            // The tile index stored here is how the click listener finds which tile was hit.
            cb.setUserObject(i);
            tileGroup.addActor(cb);

            Image divider = new Image(cellBackground);
            divider.setColor(0, 0, 0, 1);
            divider.setBounds(lx, 108 - 9, 56, 120);
            // Covers are added to boardGroup after tileGroup, so they draw over the labels.
            boardGroup.addActor(divider);

            diceImages[i] = divider;
            numberLabels[i] = cb;

            cb.addListener(new ClickListener() {
                @Override
                public final void clicked(InputEvent event,
                                    float x, float y) {
                    ShutTheBoxScreen.this.manager.playClick();
                    // The tile index is mapped through model.slots to a move; a pending move is
                    // started, and otherwise attach(null) is called.
                    int tileIndex = ShutTheBoxScreen.this.model.slots.getAt((Integer) event.getListenerActor().getUserObject());
                    if (ShutTheBoxScreen.this.model.containsPending(tileIndex)) {
                        ShutTheBoxScreen.this.start(tileIndex, true, false);
                    } else {
                        ShutTheBoxScreen.this.attach((Slot) null);
                    }
                }
            });

        }

        // Acteur d'affichage
        addActor(boardGroup);

        // Wheel
        CurlActor shape = trayFactory.createSkinShader();
        // The camera is set up before the shape is handed to the wheel.
        shape.initCamera();

        rollWheel = new SeatWidget(this, shape, new ShaderLabel(shader, "", chipLabelStyle),
                rollWheelBackground, wheelStyle) {
            @Override
            public final void act(float delta) {
                // Spins the chip at 22.5 degrees per second, independent of game state.
                super.act(delta);
                ((CurlActor) getChip()).rotate(-delta * 22.5f);
            }


            @Override
            public final void updateVisuals() {
                super.updateVisuals();
                // Only when some seat is active: the lowest set bit of the mask picks the axis,
                // and the selected side times 90 gives both the wheel rotation and the chip's
                // angle offset.
                if (this.game.getModel().getActiveMask() > 0) {
                    int seatIndex = Integer.numberOfTrailingZeros(this.game.getModel().getActiveMask());
                    final int count = getSelectedValue();
                    CurlActor shape = (CurlActor) getChip();
                    float newAngle = count * 90f;
                    setRotation(newAngle);
                    shape.setAxis(seatIndex);
                    shape.angleOffset = newAngle;
                }
            }
        };
        addActor(rollWheel);

        textureSource = new DepthMapRenderer(new DiceBoardScene(files, boardHandle,
                feltHandle, lightMapHandles));
        tray = new DiceRoller(manager, textureSource,
                die, dieSoundFile, tileBackground, dieLabelStyle);
        // Routes roll, tap and settle events to this screen's DiceListener methods.
        tray.addDiceListener(this);
        this.trayFactory = trayFactory;
        addActor(tray);

        aimGroup = new Group() {

            private Matrix4 savedProjection = new Matrix4();
            private Matrix4 transform = new Matrix4();
            private Affine2 affine = new Affine2();

            @Override
            public final Matrix4 computeTransform() {
                // Translation is left at zero here, so only rotation and scale enter the affine.
                affine.setToTrnRotScl(0, 0, getRotation(), getScaleX(), getScaleY());

                // Lays the group flat: actor Y goes to -Z, height fixed at 0.05
                transform.idt();
                transform.val[Matrix4.M00] = affine.m00;
                transform.val[Matrix4.M20] = -affine.m10;
                transform.val[Matrix4.M01] = affine.m01;
                transform.val[Matrix4.M21] = -affine.m11;
                transform.val[Matrix4.M03] = affine.m02;
                transform.val[Matrix4.M13] = affine.m12;

                transform.val[Matrix4.M11] = 0;
                transform.val[Matrix4.M13] = 0.05f;
                return transform;
            }

            @Override
            public final void drawChildren(Batch batch, float parentAlpha) {
                // Children draw with the tray camera, this screen's shader and depth testing
                // (LEQUAL); the shader and projection are put back afterwards so later actors draw
                // in normal 2D space.
                ShaderProgram oldShader = batch.getShader();
                savedProjection.set(batch.getProjectionMatrix());
                batch.setProjectionMatrix(tray.getCamera().combined);
                batch.setShader(ShutTheBoxScreen.this.shader);
                Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
                Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
                super.drawChildren(batch, parentAlpha);
                batch.setShader(oldShader);
                Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
                batch.setProjectionMatrix(savedProjection);
            }
        };
        aimGroup.setScale(0.032812502f);

        // A half-transparent, initially empty label is the only child of the aim group.
        Label aimLabel = new SnappingLabel("", m1StyleB);
        aimLabel.getColor().a = 0.5f;
        aimLabel.pack();
        aimGroup.addActor(aimLabel);

        tray.addActor(aimGroup);
        // Puts the tray, with the aim group it now holds, above the board and wheel.
        tray.toFront();

        // Score table en overlay
        scoreTable = new Popup(scoreTableBG);

        Table scoreTable1 = new Table();
        scoreTable1.setBackground(scoreTableBackground);
        scoreTable1.defaults().pad(3);

        // Loads the UI strings from the classpath as UTF-8; the score title, headers and aim text
        // come from it.
        bundle = I18NBundle.createBundle(Gdx.files.classpath(
                "org/welvidex/bgl/ui/res/strings"), "UTF-8");
        // One score label per configured player, filled in onStateChanged.
        scoreLabels = new SnappingLabel[game.getConfig().getPlayerCount()];
        //	row
        scoreTable1.add(new SnappingLabel(bundle.get("shut.the.box.score.title"), scoreStyle)).colspan(4).center().row();
        //  row + divider
        scoreTable1.add(new Image(cellBackground)).colspan(4).minWidth(240f).height(1f).expandX().fill().row();
        //  row + header
        scoreTable1.add(new SnappingLabel(bundle.get("shut.the.box.score.player"), scoreStyle)).colspan(3).center();
        scoreTable1.add(new SnappingLabel(bundle.get("shut.the.box.score.total"), scoreStyle));
        scoreTable1.row();
        // Each player row has a 32×32 icon, the name, an expanding spacer and a right-side score
        // that reads "-" until set.
        for (int i = 0; i < game.getConfig().getPlayerCount(); i++) {
            PlayerProfile p = game.getConfig().getPlayer(i);
            // icon, nom et scores / player
            Image icone = new Image(p.getIcon(), Scaling.fit);
            SnappingLabel nom = new SnappingLabel(p.getName(), scoreStyle);
            scoreLabels[i] = new SnappingLabel("-", scoreStyle);
            scoreTable1.add(icone).size(32f, 32f);
            scoreTable1.add(nom);
            scoreTable1.add().expandX();
            scoreTable1.add(scoreLabels[i]).padLeft(10f);
            scoreTable1.row();
        }
        //  divider
        scoreTable1.add(new Image(cellBackground)).colspan(4).height(1f).expandX().fill().row();
        //  target
        scoreTable1.setTouchable(Touchable.enabled);
        // Starts at 0 and is reformatted with the lowest score whenever the popup is shown.
        this.aimLabel = new SnappingLabel(bundle.format("shut.the.box.score.aim", 0), scoreStyle);

        scoreTable1.add(this.aimLabel).colspan(4).center().row();
        Table wrapper = new Table();
        // Both cells expand equally: the score table sits at the bottom of the upper half and the
        // level actor is centered below.
        wrapper.add(scoreTable1).expand(1, 1).bottom().row();
        wrapper.add(level).expand(1, 1).center().row();
        wrapper.setFillParent(true);
        scoreTable.addActor(wrapper);

        // Promotable action
        ClickListener promoteFallback = new ClickListener() {
            @Override
            public final void clicked(InputEvent event, float x, float y) {
                ShutTheBoxScreen.this.manager.playClick();
                // Clicks from level always pass; clicks on the popup pass only when the target is
                // a Popup itself, so taps inside the score table are ignored.
                if (!(event.getListenerActor() != scoreTable || event.getTarget() instanceof Popup)) return;
                // The fallback move is started and the popup hidden only while that move is still
                // pending.
                if (ShutTheBoxScreen.this.model.containsPending(ShutTheBoxScreen.this.model.fallbackMove)) {
                    ShutTheBoxScreen.this.start(ShutTheBoxScreen.this.model.fallbackMove, true, false);
                    scoreTable.hidePromotion();
                }
            }

        };
        level.addListener(promoteFallback);
        scoreTable.addListener(promoteFallback);

        relayout();
        // Index -1 refreshes every cover and every die once, before any model change arrives.
        onValueChanged(-1);
    }

    @Override
    public final void dispose() {
        super.dispose();
        model.boxState.removeListener(this);
        tray.dispose();
        // The board part is disposed explicitly alongside the renderer that wraps it.
        textureSource.getBoardPart().dispose();
        textureSource.dispose();
        rollWheel.dispose();
        ((CurlActor) rollWheel.getChip()).dispose();
    }


    @Override
    public final void computeBounds(Rectangle outRectangle) {
    }

    @Override
    public final void onRollStart() {
    }

    @Override
    public final void onDieTapped(int die) {
    }

    @Override
    public final boolean canPick(int die) {
        // Every die may be picked.
        return true;
    }

    @Override
    public final void onDieResult(int die, int value) {
    }

    @Override
    public final void onAllSettled(boolean noRollRequired) {
        // Automatic tile stuffing
        if (noRollRequired && !isFlagEnabled(model.getActiveMask())) {
            for (int i = 0; i < tray.dice.size; i++) {
                final int result = tray.getDieResult(i);
                start(model.choices.getIndexed(i, result), false, false);
            }
        }
    }

    @Override
    public final float getBorderWidth() {
        // Returns the tray's x, which onStateChanged sets to the board width s2 in landscape and
        // to 0 in portrait.
        return tray.getX();
    }

    @Override
    public final void onValueChanged(int index) {
        // Update tiles
        if (index == -1 || index == 3) {
            for (int i = 0; i < model.getTileCount(); i++) {
                diceImages[i].setVisible(model.isMarked(i));
            }
        }

        // Update tray
        syncTray();
        for (int i = 0; i < tray.dice.size; i++) {
            if (index == -1 || index == i) {
                final DiceRoller.Die die = tray.getDie(i);
                final int state = model.getState(i);
                // A state of zero or less removes the die, unless it is already free or parked.
                if (state <= 0) {
                    // remove
                    if (!die.isFree() && !die.parked) {
                        tray.releaseDie(i);
                    }
                }
                else if (!tray.getDie(i).parked && tray.getDie(i).result == state) {
                    continue;
                } else {
                    // Recreate with the new state
                    tray.releaseDie(i);
                    tray.dropDie(i);
                    tray.setDieResult(i, state);
                }
            }
        }
    }

    private void syncTray() {
        // Adds dice through the skin factory, or removes from the end, until the tray count equals
        // the model's.
        int c = model.getDiceCount();
        while (tray.dice.size < c) tray.addDie(trayFactory);
        while (tray.dice.size > c) tray.removeLastDie();
    }

    final int getSelectedValue() {
        // Returns 0 with no active seat or a single player; otherwise the side of the lowest
        // active seat, e.g. mask 0b100 gives player 2's side.
        if (model.getActiveMask() == 0 ||
                model.getConfig().getPlayerCount() <= 1) return 0;
        int playerIndex = Integer.numberOfTrailingZeros(model.getActiveMask());
        return model.getConfig().getSide(playerIndex);
    }

    @Override
    public final void start(final int move, boolean canManualRoll, boolean promote) {
        // Promoting a move that has a choice value rolls the dice instead; promoting the fallback
        // move in a one-player game does nothing; every other call goes to the base class.
        if (promote && model.choices.hasValue(move)) {
            tray.rollRandom();
        } else if (!(promote && move == model.fallbackMove && model.getConfig().getPlayerCount() == 1))
            super.start(move, canManualRoll, promote);
    }

    @Override
    public final void onStateChanged() {
        super.onStateChanged();

        // Rolling is handled only when the model matches its choices and the active seat's flag is
        // off; otherwise the tray is just shown.
        if (model.anyMatch(model.choices) && !isFlagEnabled(model.getActiveMask())) {
            tray.setShown(false);
            syncTray();
            if (tray.countRolling() != tray.dice.size) {
                // must roll (again)
                if (model.getState(0) <= 0 && model.getState(1) <= 0) {
                    tray.releaseAll();
                }
                tray.reset();
                // Si toujours pas de restrictions, on roule d'office tous les dés.
                if (!isFlagEnabled(model.getActiveMask())) {
                    tray.setShown(false);
                    tray.rollAll();
                } else {
                    // Don't wait/check for the dice to be dropped, just zoom in.
                    tray.setShown(true);
                }
            }
        } else {
            // Don't wait/check for the dice to be dropped, just zoom in.
            tray.setShown(true);
        }
        // Pending tiles are drawn white and the rest a faded pink at half alpha.
        for (int i = 0; i < model.getTileCount(); i++) {
            if (model.containsPending(model.slots.getAt(i))) {
                numberLabels[i].setColor(Color.WHITE);
            } else {
                numberLabels[i].setColor(1, 0.8f, 0.8f, 0.5f);
            }
        }

        int m = getSelectedValue();

        // Each side index turns the tray and aim group a quarter turn, e.g. side 2 gives 180
        // degrees.
        int newAngle = m * 90;
        tray.setTargetAngle(newAngle, false);
        aimGroup.setRotation(newAngle);

        final float c_parentWidth = getWidth();
        final float c_parentHeight = getHeight() - layout.containerPadding.height;
        // In landscape the board is turned 90 degrees and scaled to the available height, with 32
        // units trimmed at each end; e.g. height 600 and board 864×364 give s = 0.75 and s2 = 225,
        // so the tray starts at x = 225 and takes the rest of the width.
        if (c_parentWidth > c_parentHeight) {
            // Start from left
            final float s = c_parentHeight / (boardGroup.getWidth() - 64f);
            final float s2 = (boardGroup.getHeight() - 64f) * s;
            boardGroup.setScale(s);
            boardGroup.setRotation(90);
            boardGroup.setPosition(boardGroup.getHeight() * s - 32f * s,
                    -32f * s);
            tray.setPosition(s2, 0);
            tray.setSize(c_parentWidth - s2, c_parentHeight);
        } else {
            // Start from bottom
            final float s = c_parentWidth / (boardGroup.getWidth() - 64f);
            final float s2 = (boardGroup.getHeight() - 64f) * s;
            boardGroup.setScale(s);
            boardGroup.setRotation(0);
            boardGroup.setPosition(-32 * s, c_parentHeight - boardGroup.getHeight()
                    * s + 32 * s);
            tray.setPosition(0, 0);
            tray.setSize(c_parentWidth, c_parentHeight - s2);
        }

        // The wheel is a sixth of the tray's shorter side, pinned to the tray's top-right corner
        // and turned to match the selected side.
        float rw = Math.min(tray.getWidth(), tray.getHeight()) / 6f;
        rollWheel.setSize(rw, rw);
        rollWheel.setOrigin(Align.center);
        rollWheel.setRotation(m * 90f);
        rollWheel.setPosition(tray.getX(Align.right), tray.getY(Align.top), Align.topRight);

        // show promote dlg
        if (model.getHistory().size == 1 && model.getHistory().first() == model.fallbackMove) {
            // Update score display
            int min = Integer.MAX_VALUE;
            // Reached only when history holds exactly the fallback move; the active player's row
            // shows the current score instead of the stored slot value.
            for (int i = 0; i < model.getConfig().getPlayerCount(); i++) {
                int score = model.getRules().getSlotValue(i);
                if (model.getActiveMask() == (1 << i)) score = model.getScore();
                scoreLabels[i].setText(score < 0 ? "-" : Integer.toString(score));
                // Negative scores show "-" and are left out of the minimum. If none is
                // non-negative, the aim shows "-" as well.
                if (score >= 0 && score < min) min = score;
            }
            aimLabel.setText(bundle.format("shut.the.box.score.aim",
                    min == Integer.MAX_VALUE ? "-" : Integer.toString(min)));

            // The popup stays up until a later state change with a different history, or a promote
            // click, hides it.
            scoreTable.showIn(this);
        } else {
            scoreTable.hidePromotion();
        }
    }

}
