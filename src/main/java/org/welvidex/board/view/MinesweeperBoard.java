/*
 * Draws a minesweeper grid as a scene2d group and turns taps into model actions. BoardGrid
 * repaints every cell from model state each frame: tiles, mines and flags first, then shaded,
 * coloured neighbour counts. The outer group listens to the model's cell array and lays fading
 * covered tiles over newly opened cells; on a loss it spawns explosion animations that hold the
 * state handler until a third of their frames have played. InfoPanel shows elapsed time, mines
 * left and a face button that toggles markMode, which decides whether a tap on a covered cell
 * flags or explores it. Layout puts the panel beside the grid in landscape or below it in
 * portrait, and computeBounds enlarges the target rectangle to make room for it.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.Timer;

import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.games.Minesweeper;
import org.welvidex.backgammon.widgets.BaseGroup;
import org.welvidex.backgammon.widgets.MarginActor;
import org.welvidex.backgammon.widgets.ShaderGroup;
import org.welvidex.backgammon.widgets.ViewPanZoom;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;
import org.welvidex.util2.StringUtils;
import org.welvidex.dpifont.SnappingLabel;

/**
 * Registers itself as the cell array's value listener in the constructor and unregisters in
 * dispose, so onValueChanged receives flat cell indices while the board is alive.
 */
public class MinesweeperBoard extends BaseGroup<Minesweeper.MinesweeperInfo, Minesweeper> implements IntValueArray.ValueListener {

    protected final InfoPanel infoPanel;
    /**
     * Only used in landscape; when false the panel sits on the left and computeBounds shifts the
     * rectangle's x left by the panel width.
     */
    protected boolean panelOnRight = true;
    /**
     * When true, a tap on a covered cell sends the flag action instead of the explore action; it
     * is flipped by the face button, by tapping an opened cell with no neighbouring mines, and by
     * the first reveal under fast start when no flags are placed.
     */
    public boolean markMode = false;

    /**
     * Board width divided by 9, e.g. width 9 gives 1 and width 24 gives about 2.67; sizes the
     * panel, its fonts and its portrait height.
     */
    private float scale = 1;
    /**
     * Stagger for the fade overlays: grows by 0.0125 s for each opened cell reported between two
     * act calls and is reset to zero in act.
     */
    private float explosionDelay = 0f;


    private final Drawable revealedTile, coveredTile, flagIcon, mineIcon, normalFace, panelBackground;
    private final LabelStyle numberStyle, counterStyle;
    private final ShaderProgram shader;

    private final AssetDescriptor<com.badlogic.gdx.audio.Sound> lossSound, markSound, revealSound;

    /**
     * Requests a frame every second, starting after half a second, so the timer label keeps
     * advancing when rendering is not continuous; cancelled in dispose.
     */
    private final Timer.Task tickTask;
    /**
     * One drawable per atlas sprite named "explosion-small", in atlas order; its size sets the
     * explosion's length and release point.
     */
    private final Array<com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable> explosionFrames;

    private final BoardGrid grid;
    private final WidgetGroup content;
    private final ViewPanZoom scaleFitter;


    public MinesweeperBoard(final Minesweeper model, SoundManager manager, final Drawable revealedTile, final Drawable coveredTile,
                            final Drawable flagIcon, final Drawable mineIcon, final Drawable normalFace, final Drawable panelBackground,
                            TextureAtlas commonAtlas, LabelStyle numberStyle, LabelStyle counterStyle, ShaderProgram shader, final AssetDescriptor<com.badlogic.gdx.audio.Sound> lossSound,
                            final AssetDescriptor<com.badlogic.gdx.audio.Sound> markSound, final AssetDescriptor<com.badlogic.gdx.audio.Sound> revealSound, AssetDescriptor<com.badlogic.gdx.audio.Sound> clickSound) {

        super(model, manager, clickSound);
        this.revealedTile = revealedTile;
        this.coveredTile = coveredTile;
        this.flagIcon = flagIcon;
        this.mineIcon = mineIcon;
        this.normalFace = normalFace;
        this.panelBackground = panelBackground;
        this.numberStyle = numberStyle;
        this.counterStyle = counterStyle;
        this.shader = shader;
        this.lossSound = lossSound;
        this.markSound = markSound;
        this.revealSound = revealSound;

        tickTask = Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                Gdx.graphics.requestRendering();
            }
        }, 0.5f, 1f);

        explosionFrames = new Array<>();
        Array<com.badlogic.gdx.graphics.g2d.Sprite> explosionAnimRegions = commonAtlas.createSprites("explosion-small");
        for (int i = 0; i < explosionAnimRegions.size; i++) {
            explosionFrames.add(new com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable(explosionAnimRegions.get(i)));
        }


        // Worked example: a 12-wide board gives 12 / 9 = 1.33.
        scale = model.getWidth() / 9f;

        //Monitor cell change
        model.cells.addListener(this);
        grid = new BoardGrid();
        grid.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {

                if (!isFlagSet(model.getActiveMask())) return;
                // Cancels touch focus for every listener, so no other listener keeps receiving
                // this touch after the tap is handled.
                getStage().cancelTouchFocusExcept((com.badlogic.gdx.scenes.scene2d.EventListener) null, (Actor) null);
                // Cells are 48 px squares in grid coordinates; a negative coordinate yields a
                // negative remainder in Java and the tap is dropped.
                float cellX = x % 48f;
                float cellY = y % 48f;
                if (cellX < 0 || cellX >= 48 || cellY < 0 || cellY >= 48) return;
                // Column comes from x and row from y, so row 0 is the bottom row, as in
                // BoardGrid.draw; e.g. x = 100, y = 50 gives column 2, row 1.
                int col = (int) (x / 48f);
                int row = (int) (y / 48f);
                if (!model.isInBounds(row, col)) return;

                if (model.isOpened(row, col)) {
                    int n = model.getNeighborCount(row, col);
                    // An opened cell with no neighbouring mines acts as a shortcut that flips
                    // markMode.
                    if (n == 0) {
                        manager.playClick();
                        markMode = !markMode;
                    } else {
                        //count neighbour flagged cells
                        int nflagged = 0;
                        // Counts flags among the neighbours listed in DIRECTIONS, checking bounds
                        // first so edge cells never index outside the board.
                        for (int ni = 0; ni < Minesweeper.DIRECTIONS.length; ni++) {
                            int nx = Minesweeper.DIRECTIONS[ni][0] + col;
                            int ny = Minesweeper.DIRECTIONS[ni][1] + row;
                            if (model.isInBounds(ny, nx) && model.isFlagged(ny, nx))
                                nflagged++;
                        }
                        // When the flags around the number equal it, every unflagged in-bounds
                        // neighbour whose explore action is still pending is explored; the reveal
                        // sound plays once for the whole batch. Otherwise attach(null) is called,
                        // the same call the outer listener makes.
                        if (nflagged == n) {
                            boolean playSound = true;
                            for (int ni = 0; ni < Minesweeper.DIRECTIONS.length; ni++) {
                                int nx = Minesweeper.DIRECTIONS[ni][0] + col;
                                int ny = Minesweeper.DIRECTIONS[ni][1] + row;
                                if (model.isInBounds(ny, nx)) {
                                    if (!model.isFlagged(ny, nx)) {
                                        // Each cell maps to its own action id; containsPending
                                        // skips actions the model does not currently offer, e.g.
                                        // already opened cells.
                                        int exploreAction = model.exploreAction.getIndexed(ny, nx);
                                        if (model.containsPending(exploreAction)) {
                                            if (playSound) {
                                                manager.playSound(revealSound);
                                                playSound = false;
                                            }
                                            start(exploreAction, true, false);
                                        }
                                    }
                                }
                            }
                        } else
                            attach(null);
                    }
                } else {
                    // Mark mode sends the flag action for a covered cell, whether or not it is
                    // already flagged.
                    if (markMode) {
                        int flagAction = model.flagAction.getIndexed(row, col);
                        if (model.containsPending(flagAction)) {
                            manager.playSound(markSound);
                            start(flagAction, true, false);
                        }
                    } else {
                        // Flagged cells ignore explore taps, so a flag has to be changed in mark
                        // mode before the cell can be opened.
                        if (!model.isFlagged(row, col)) {
                            int exploreAction = model.exploreAction.getIndexed(row, col);
                            if (model.containsPending(exploreAction)) {
                                // Under fast start, the first reveal made with no flags on the
                                // board flips markMode before the action starts.
                                if (model.getFlags() == 0 && model.isFastStart())
                                    markMode = !markMode;
                                manager.playSound(revealSound);
                                start(exploreAction, true, false);
                            }
                        }
                    }
                }
            }

        });


        infoPanel = new InfoPanel();
        content = new WidgetGroup();

        // A square of width × 48 on both sides, placed in content under the grid.
        MarginActor margin = new MarginActor(0f);
        margin.absolute = false;
        margin.setSize(model.getWidth() * 48, model.getWidth() * 48);
        content.addActor(margin);
        content.addActor(grid);

        layout.addActor(content, 0);

        addActor(content);
        addActor(infoPanel);
        scaleFitter = new ViewPanZoom();
        scaleFitter.attach(content, layout);
        addListener(new ClickListener() {
            //Unselect on click
            public void clicked(InputEvent event, float x, float y) {
                // Runs only when the active mask passes isFlagSet and no earlier listener has
                // marked the event handled.
                if (!(!isFlagSet(model.getActiveMask()) || event.isHandled())) {
                    attach(null);
                }
            }
        });
    }

    @Override
    public void dispose() {
        // Detaches from the cell array and stops the repaint timer before the base class releases
        // its own resources.
        model.cells.removeListener(this);
        tickTask.cancel();
        super.dispose();
    }


    @Override
    public final void onValueChanged(int index) {

        // Index -1 carries no cell and is ignored.
        if (index == -1) return;
        int i = model.rowOf(index);
        int j = model.columnOf(index);
        // BoardGrid already draws an opened cell as revealed, so a covered-tile image laid on top
        // fades out over 0.1 s after the current stagger and then removes itself; three cells
        // opened in one frame start fading at 0, 0.0125 and 0.025 s.
        if (model.isOpened(i, j)) {
            //fade out the covered tile of the opened cell
            Image img = new Image(coveredTile);
            img.addAction(Actions.sequence(
                    Actions.delay(explosionDelay),
                    Actions.alpha(0f, 0.1f, null),
                    Actions.removeActor()
            ));
            img.setSize(48f, 48f);
            img.setPosition(grid.getX() + j * 48, grid.getY() + i * 48);
            content.addActor(img);
            explosionDelay += 0.0125f;
        }
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // Resetting after super.act means each batch of cell changes received between frames
        // starts its stagger from zero.
        explosionDelay = 0f;
    }

    @Override
    public final void onFinish() {
        // Explosions and the loss sound run only when getResult() is 0.
        if (model.getResult() != 0) return;
        manager.playSound(lossSound);
        // Every opened mine gets a covered-tile overlay that fades over 0.5 s and an explosion
        // centred on the cell.
        for (int j = 0; j < model.getWidth(); j++)
            for (int i = 0; i < model.getHeight(); i++)
                if (model.isOpened(i, j) && model.isBomb(i, j)) {
                    Image img = new Image(coveredTile);
                    img.addAction(Actions.sequence(
                            Actions.alpha(0f, 0.5f, null),
                            Actions.removeActor()
                    ));
                    img.setSize(48f, 48f);
                    img.setPosition(grid.getX() + j * 48, grid.getY() + i * 48);
                    content.addActor(img);
                    // Advances 40 frames per second. With 30 frames: stateHandler is released at
                    // frame 10 (0.25 s), alpha fades from 1 to 0 once time passes 20, the image
                    // stays invisible for 5 more frames and is removed at frame 35.
                    Image explosion = new Image() {
                        private float explosionTime = 0f;
                        private boolean halfway = false;

                        @Override
                        public void act(float delta) {
                            super.act(delta);
                            explosionTime += delta * 40;
                            int frame = (int) (explosionTime);
                            // The halfway flag makes the release happen once, matching the single
                            // acquire made when the explosion is added.
                            if (!halfway && frame >= explosionFrames.size / 3) {
                                stateHandler.release();
                                halfway = true;
                            }

                            if (frame < explosionFrames.size) {
                                if (frame >= 0)
                                    setDrawable((Drawable) explosionFrames.get(frame));
                                if (explosionTime > explosionFrames.size - 10)
                                    getColor().a = (Interpolation.fade.apply((explosionFrames.size - explosionTime) / 10f));
                            } else {
                                getColor().a = 0f;
                                if (frame >= explosionFrames.size + 5)
                                    remove();
                            }
                        }
                    };
                    // Starts at a random angle and drifts up to 10 degrees either way over 2 s; a
                    // 128 px image scaled 1.5 covers 192 px around the 48 px cell.
                    explosion.addAction(Actions.rotateBy(MathUtils.random(-10f, 10f), 2f, null));
                    explosion.setScale(1.5f);
                    explosion.setSize(128f, 128f);
                    // Origin and position use Align.center (1), so rotation and scale pivot on the
                    // cell centre.
                    explosion.setOrigin(1);
                    explosion.setRotation(MathUtils.random(360f));
                    explosion.setPosition(grid.getX() + (j + 0.5f) * 48f, grid.getY() + (i + 0.5f) * 48f, 1);
                    content.addActor(explosion);
                    // Holds the state handler until this explosion releases it from its act
                    // method.
                    stateHandler.acquire();
                }
    }


    @Override
    public void layout() {
        // The view scale is read after layout.refresh so the panel scales with the board.
        relayout();
        layout.refresh();
        infoPanel.setScale(layout.getViewScale());
        // Landscape: the panel is as tall as the unscaled grid, 8 px wider than the remaining
        // label, vertically centred and 16 px from the chosen edge. Portrait: it spans the grid
        // width and sits centred 24 px above the bottom.
        if (getWidth() > getHeight()) {
            infoPanel.setSize(infoPanel.remainingLabel.getPrefWidth() + 8, grid.getHeight());
            if (panelOnRight) {
                infoPanel.setOrigin(Align.right);
                infoPanel.setPosition(getWidth() - 16, getHeight() / 2f, Align.right);
            } else {
                infoPanel.setOrigin(Align.left);
                infoPanel.setPosition(16, getHeight() / 2f, Align.left);
            }
        } else {
            // Panel height is scale × 96, e.g. 96 px on a 9-wide board.
            infoPanel.setSize(grid.getWidth(), scale * 64 * 1.5f);
            infoPanel.setOrigin(Align.bottom);
            infoPanel.setPosition(getWidth() / 2f, 24, Align.bottom);
        }
    }

    @Override
    public final void computeBounds(Rectangle r) {
        float w, h, pw, ph, extraWidth;
        w = grid.getWidth();
        h = grid.getHeight();
        pw = ph = extraWidth = 0f;
        r.set(0, 0, w, h);
        float visible = (model.getWidth() - 9) / 15f + 1;
        //Panel width or height
        if (getWidth() > getHeight()) {
            pw = panelOnRight ? 0 : visible * 144f;
            extraWidth = visible * 144f;
        } else {
            ph = visible * 120f;
        }
        r.x -= pw;
        r.y -= ph;
        r.width += extraWidth;
        r.height += ph;
    }

    final class BoardGrid extends Actor {
        private final Color tint;
        /**
         * Indexed by neighbour count minus one, so counts 1 to 8 each get a colour.
         */
        private final Color[] numberColors = new Color[]{new Color(0.1f, 0.5f, 1f, 1f),
                new Color(0, 0.9f, 0, 1f), new Color(1f, 0.2f, 0.2f, 1f),
                new Color(0.5f, 0, 0.5f, 1f), new Color(0.5f, 0, 0, 1f),
                new Color(0, 0.5f, 0.5f, 1f), new Color(0.1f, 0.1f, 0.1f, 1f),
                new Color(0.5f, 0.5f, 0.5f, 1f)
        };

        public BoardGrid() {
            tint = new Color();
            // Width by height cells of 48 px each.
            setSize(model.getWidth() * 48, model.getHeight() * 48);
        }

        @Override
        public final void draw(Batch batch, float parentAlpha) {
            final Minesweeper model = MinesweeperBoard.this.model;
            int w = model.getWidth();
            int h = model.getHeight();
            // Once the game is finished, mines under covered cells are drawn; when the result is
            // 1, flags are hidden.
            boolean winState = model.isFinished();
            boolean visibleState = model.getResult() == 1;
            Color c = getColor();
            // Tints the batch with the actor's colour times the parent alpha.
            batch.setColor(c.r, c.g, c.b, c.a * parentAlpha);
            //Draw grid
            for (int i = 0; i < w; i++) {
                for (int j = 0; j < h; j++) {
                    float x = getX() + i * 48;
                    float y = getY() + j * 48;
                    if (model.isOpened(j, i)) {
                        revealedTile.draw(batch, x, y, 48f, 48f);
                        if (model.isBomb(j, i))
                            mineIcon.draw(batch, x + 2, y + 2, 44f, 44f);

                    } else {
                        coveredTile.draw(batch, x, y, 48f, 48f);
                        if (winState && model.isBomb(j, i))
                            mineIcon.draw(batch, x + 2, y + 2, 44f, 44f);
                        if (!visibleState && model.isFlagged(j, i))
                            flagIcon.draw(batch, x + 6, y + 4, 36f, 36f);
                    }
                }
            }

            // Numbers are drawn in a second pass so the shader is switched once per frame; the old
            // shader and the font's original colour (held in tint) are restored afterwards.
            ShaderProgram oldShader = batch.getShader();
            batch.setShader(shader);
            tint.set(numberStyle.font.getCache().getColor());
            //Draw numbers
            for (int i = 0; i < w; i++) {
                for (int j = 0; j < h; j++) {
                    float x = getX() + i * 48;
                    float y = getY() + j * 48;
                    if (model.isOpened(j, i)) {
                        int n = model.getNeighborCount(j, i);
                        // Only counts 1 to 8 draw text; zero leaves the revealed tile blank.
                        if (n > 0 & n < 9) {
                            numberStyle.font.setColor(numberColors[n - 1]);
                            BitmapFont f = numberStyle.font;
                            String text = Integer.toString(n);
                            // Clearing the cache first means each draw emits only this digit,
                            // placed 14 px in from the left and top of the cell.
                            f.getCache().clear();
                            f.getCache().addText(text, x + 14, y + 48 - 14);
                            f.getCache().draw(batch);
                        }
                    }
                }
            }
            numberStyle.font.setColor(tint);
            batch.setShader(oldShader);
        }
    }

    @Override
    public final void relayout() {
        // Sizes content and hands the extra size and target rectangle from computeBounds to the
        // layout before the base relayout runs.
        Rectangle r = new Rectangle();
        computeBounds(r);
        content.setSize(r.width, r.height);
        layout.setExtraSize(new Vector2(r.width, r.height));
        layout.setTargetRect(r);
        super.relayout();
    }

    public final class InfoPanel extends WidgetGroup {
        private final Image pressHighlight;
        private final Label timerLabel, minesLeftLabel;
        final Label remainingLabel;
        private final Image face;
        private final Image mineImage;


        public InfoPanel() {
            // Transform is on so the setScale from the board's layout also scales the children.
            setTransform(true);
            Image background = new Image(panelBackground);

            // A half-transparent black copy of the panel background fills the whole panel.
            background.setColor(0f, 0f, 0f, 0.5f);
            background.setFillParent(true);
            addActor(background);
            // The face is not touchable, so taps reach this highlight behind it, which acts as the
            // face button; alpha 0.15 normally and 0.25 while pressed.
            pressHighlight = new Image(panelBackground);
            pressHighlight.setSize(scale * 64, scale * 64);
            pressHighlight.setColor(1, 1, 1, 0.15f);
            addActor(pressHighlight);
            face = new Image(normalFace);
            face.setTouchable(Touchable.disabled);
            face.setSize(scale * 64 * 0.9f, scale * 64 * 0.9f);

            pressHighlight.addListener(new ClickListener() {
                Color pressedColor = new Color(1, 1, 1, 0.25f);
                Color normalColor = new Color(1, 1, 1, 0.15f);

                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // The click sound always plays, but markMode only flips while the game is
                    // running.
                    manager.playClick();
                    if (!model.isFinished())
                        markMode = !markMode;
                }

                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    boolean r = super.touchDown(event, x, y, pointer, button);
                    // Touch down, drag and touch up each repaint the highlight from isPressed, so
                    // dragging off the button dims it again.
                    pressHighlight.setColor(isPressed() ? pressedColor : normalColor);
                    return r;
                }

                @Override
                public void touchDragged(InputEvent event, float x, float y, int pointer) {
                    super.touchDragged(event, x, y, pointer);
                    pressHighlight.setColor(isPressed() ? pressedColor : normalColor);
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    super.touchUp(event, x, y, pointer, button);
                    pressHighlight.setColor(isPressed() ? pressedColor : normalColor);
                }
            });

            timerLabel = new SnappingLabel("00:00", counterStyle);
            timerLabel.setFontScale(scale * 2);

            // Panel strings come from the classpath bundle, loaded each time a panel is built.
            I18NBundle bundle = I18NBundle.createBundle(Gdx.files.classpath("org/welvidex/bgl/ui/res/strings"), "UTF-8");


            remainingLabel = new SnappingLabel(bundle.get("minesweeper.remaining"), counterStyle);
            remainingLabel.setFontScale(scale * 1.5f);
            remainingLabel.pack();
            remainingLabel.setOrigin(Align.center);

            minesLeftLabel = new SnappingLabel("0", counterStyle);
            minesLeftLabel.setFontScale(scale * 1.5f);

            mineImage = new Image(mineIcon);
            // The mine icon is a square matching the larger side of the label as first built with
            // "0"; later counts do not resize it.
            float s = Math.max(minesLeftLabel.getPrefWidth(), minesLeftLabel.getPrefHeight());
            mineImage.setSize(s, s);

            // The labels draw through the same shader used for the grid's numbers.
            ShaderGroup textGroup = new ShaderGroup(shader);
            textGroup.setTransform(false);

            textGroup.addActor(timerLabel);
            textGroup.addActor(remainingLabel);
            textGroup.addActor(minesLeftLabel);
            addActor(textGroup);

            addActor(face);
            addActor(mineImage);
            // A starting size only; the board's layout resizes the panel.
            setSize(scale * 64, scale * 64);
        }


        @Override
        public void layout() {
            // Portrait stack: timer at the top, count and mine icon side by side below it,
            // remaining label beneath them, and the face hanging from the middle. Landscape: the
            // face is centred, counters sit in the left quarter and the timer in the right
            // quarter; with w = 300, h = 100, (w − h) / 4 = 50 puts the counters around x = 50 and
            // the timer at x = 250.
            float w = getWidth(), h = getHeight();
            if (w < h) {
                timerLabel.setPosition(w / 2f, h - 8, Align.top);
                minesLeftLabel.setPosition(w / 2 - 2, h - 48 - timerLabel.getHeight() - mineImage.getHeight(), Align.bottomRight);
                mineImage.setPosition(w / 2 + 2, h - 48 - timerLabel.getHeight() - mineImage.getHeight(), Align.bottomLeft);
                remainingLabel.setPosition(w / 2f, h - 48 - timerLabel.getHeight() - mineImage.getHeight() * 2, Align.bottom);
                face.setPosition(w / 2f, h / 2f, Align.top);
                pressHighlight.setSize(w, w);
            } else {
                face.setPosition(w / 2f, h / 2f, Align.center);
                pressHighlight.setSize(h, h);
                timerLabel.setPosition(w - ((w - h) / 4f), h / 2f, Align.bottom);
                minesLeftLabel.setPosition((w - h) / 4f - 2, mineImage.getHeight() / 2 + h / 2f, Align.bottomRight);
                mineImage.setPosition((w - h) / 4f + 2, mineImage.getHeight() / 2 + h / 2f, Align.bottomLeft);
                remainingLabel.setPosition((w - h) / 4f, h / 2f - mineImage.getHeight() / 2, Align.bottom);
            }
            // Must follow the face placement, because the highlight is centred on the face's final
            // position.
            pressHighlight.setPosition(face.getX(Align.center), face.getY(Align.center), Align.center);
        }

        @Override
        public void act(float delta) {
            super.act(delta);
            timerLabel.setText(StringUtils.formatTime(model.getTime()));
            timerLabel.pack();
            if (model.isFinished()) {
                minesLeftLabel.setVisible(false);
                mineImage.setVisible(false);
                remainingLabel.setVisible(false);
            } else {
                minesLeftLabel.setVisible(true);
                mineImage.setVisible(true);
                remainingLabel.setVisible(true);
                // Mines left is the mine count minus placed flags, so it goes negative when there
                // are more flags than mines.
                minesLeftLabel.setText(Integer.toString(model.getMineCount() - model.countFlags()));
            }
            minesLeftLabel.pack();
            // The face shows the flag icon while mark mode is on.
            face.setDrawable(markMode ? flagIcon : normalFace);
            // Invalidated every frame so layout re-places the labels after their text and size
            // change.
            invalidate();
        }
    }

}
