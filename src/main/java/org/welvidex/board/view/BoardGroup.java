/*
 * Draws and animates a board game view on a 17 by 17 grid of 64-unit cells. BoardLayout maps touch
 * points to cell ids and cell ids back to positions, while BoardGroup builds the board layers, 16
 * piece actors, a seat header and a dice roller. The model drives the view through callbacks:
 * onStateChanged switches between a dice phase (dice shown or rolled, pieces reset) and a move
 * phase (dice hidden, result markers shown, playable pieces enlarged). onNodeChanged animates a
 * moved piece along the walk that matches a die value, and the dice callbacks fill the result
 * markers. The constructor attaches each slot node's actor payload, which later callbacks cast
 * back, and dispose detaches the view from the model.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.games.HorsesBoard;
import org.welvidex.backgammon.widgets.CountedAction;
import org.welvidex.backgammon.widgets.CurlActor;
import org.welvidex.backgammon.widgets.DiceRoller;
import org.welvidex.backgammon.widgets.DiceSkin;
import org.welvidex.backgammon.widgets.DiceWidget;
import org.welvidex.backgammon.widgets.EdgeAligner;
import org.welvidex.backgammon.widgets.EffectActor;
import org.welvidex.backgammon.widgets.HitTestBase;
import org.welvidex.backgammon.widgets.MarginActor;
import org.welvidex.backgammon.widgets.MeshData;
import org.welvidex.backgammon.widgets.MeshSprite;
import org.welvidex.backgammon.widgets.MeshSpriteWidget;
import org.welvidex.backgammon.widgets.NullPageEffect;
import org.welvidex.backgammon.widgets.RegionActor;
import org.welvidex.backgammon.widgets.SeatWidget;
import org.welvidex.backgammon.widgets.ShaderLabel;
import org.welvidex.backgammon.widgets.ShadowDiceWidget;
import org.welvidex.backgammon.widgets.ShadowLayer;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

/**
 * Board view with the pieces, the dice tray and the die result markers.
 */
public final class BoardGroup extends ShadowLayer<HorsesBoard.HorsesSettings, HorsesBoard>
        implements SlotMap.SlotListener, DiceRoller.DiceListener {

    /**
     * Row n holds one colour per player for an n-player game, so PALETTES[playerCount][i] needs
     * playerCount between 0 and 4 and i below playerCount; row 0 is empty.
     */
    public static final Color[][] PALETTES = new Color[][]{
        {},
        {Color.BLUE},
        {Color.BLUE, Color.GREEN},
        {Color.BLUE, Color.YELLOW, Color.GREEN},
        {Color.BLUE, Color.YELLOW, Color.GREEN, Color.RED}
    };
    /** Optional sound, played by start() when the rules flag the move */
    private final AssetDescriptor<com.badlogic.gdx.audio.Sound> hintProvider;
    private final SeatWidget header;
    private final DiceWidget resources;
    public final DiceRoller stack;
    /**
     * Up to two die result markers, created by setMarkerCount on the first nonzero result and null
     * until then; index 1 is only filled when the variant uses two dice.
     */
    private CurlActor[] markers = new CurlActor[2];

    /** Creates the die result markers */
    private DiceSkin markerFactory;

    /**
     * Maps touch coordinates to cell ids and back on a grid of 17 by 17 cells of 64 units, with
     * row 0 at the top, reading each square's cell id from the board's routes table.
     */
    static final class BoardLayout extends HitTestBase {
        private HorsesBoard board;

        BoardLayout(HorsesBoard board) {
            this.board = board;
        }

        /** Returns an id for this coordinate. */
        @Override
        public final int indexAt(float x, float y) {
            // Example: x=100, y=30 gives column 1 and row 16 - 0 = 16, the bottom row; anything
            // outside rows and columns 0..16 returns -1 before the table is read.
            int ic = (int) Math.floor(x / 64.0F);
            int ir = 16 - (int) Math.floor(y / 64.0F);
            if (ic < 0 || ic > 16 || ir < 0 || ir > 16)
                return -1;
            // Route entries of -1 come back unchanged, so -1 means both off the grid and a square
            // without a cell.
            int ans = board.routes[ir][ic];
            return ans == -1 ? -1 : ans;

        }

        @Override
        public final boolean isOccupied(int index) {
            // Every id except 101 counts as occupied.
            return index != 101;
        }

        @Override
        public final void getCellPosition(int index, int slot, Vector2 result) {
            // For id 101 the result vector keeps whatever the caller passed in.
            if (index == 101)
                return;
            // cells laid out on the 17x17 grid
            if (index >= 0 && index <= 96) {
                // Linear scan for the grid square holding this id; the first match wins. Grid
                // cells return from inside the loop, so they skip the final shift by 32 that edge
                // cells get.
                for (int ir = 0; ir < 17; ir++)
                    for (int ic = 0; ic < 17; ic++)
                        if (board.routes[ir][ic] == index) {
                            result.set(ic * 64, (16 - ir) * 64);
                            // Pieces after the first in a cell (slot != 0) move half a cell down
                            // and left.
                            if (slot != 0) result.sub(32.0F, 32.0F);
                            if (index >= 81) {
                                // Ids 81 to 96 get a new random offset on each call:
                                // MathUtils.random(2) yields 0, 1 or 2, so x gains 0, 128 or 256
                                // and y gains -256, -128 or 0.
                                result.add(MathUtils.random(2) * 128, (MathUtils.random(2) - 2) * 128);
                            }
                            return;
                        }
            }
            // cells along the board edges
            if (index >= 97 && index <= 100) {
                // Edge cells line their pieces up in a row, one cell further along per piece
                // already in the slot: ids 97 and 100 along y=1024, ids 98 and 99 along y=0, with
                // 97 and 99 starting eight cells further right.
                int steps = board.cardTable.getSlotCount(index);
                if (index == 97) result.set((steps + 9) * 64, 1024.0F);
                if (index == 98) result.set((steps + 1) * 64, 0.0F);
                if (index == 99) result.set((steps + 9) * 64, 0.0F);
                // Example: id 100 holding 2 pieces gives x=(2+1)*64=192 and y=1024, which the
                // shift below turns into 160, 992.
                if (index == 100) {
                    steps++;
                    result.set(steps * 64, 1024.0F);
                }
            }
            // An id in 0..96 that no grid square holds also lands here, so the incoming vector is
            // only shifted.
            result.sub(32.0F, 32.0F);
        }

        @Override
        public final Vector2 getExtraSize() {
            return new Vector2(992.0F, 992.0F);
        }

        @Override
        public final Rectangle getBounds() {
            return new Rectangle(0.0F, 0.0F, 992.0F, 992.0F);
        }
    }

    /**
     * Builds the board, the pieces, the header and the dice tray.
     */
    public BoardGroup(HorsesBoard model,
                      SoundManager manager,
                      MeshData boardData,
                      com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion tokensAtlas,
                      Label.LabelStyle debugLabel,
                      com.badlogic.gdx.graphics.glutils.ShaderProgram headerShader,
                      com.badlogic.gdx.scenes.scene2d.utils.Drawable minmaxDrawable,
                      Label.LabelStyle minmaxLabel,
                      AssetDescriptor<com.badlogic.gdx.audio.Sound> hintProvider,
                      AssetDescriptor<com.badlogic.gdx.audio.Sound> snapshotSound,
                      AssetDescriptor<com.badlogic.gdx.audio.Sound> moveSound,
                      String modelPath,
                      com.badlogic.gdx.scenes.scene2d.utils.Drawable trayIcon,
                      Label.LabelStyle trayNumberLabelStyle,
                      DiceSkin markerFactory) {
        super(model, new BoardLayout(model), manager, snapshotSound);
        this.hintProvider = hintProvider;

        // Busy while the base counter is enabled or the dice are still rolling; onStateChanged
        // reads this to delay the dice fade-in by 0.5 seconds.
        stateHandler = new CountedAction.Counter() {
            @Override
            public final boolean isEnabled() {
                return super.isEnabled() || stack.isRolling();
            }
        };

        // Colours are set in the config before the piece actors below are built.
        final int playerCount = model.getConfig().getPlayerCount();
        for (int i = 0; i < playerCount; i++)
            model.getConfig().setColor(i, PALETTES[playerCount][i]);

        this.markerFactory = markerFactory;

        // Removed again in dispose; onNodeChanged arrives through this listener.
        this.model.cardTable.addListener(this);

        //background texture
        final Group board = new Group();
        // The group is shifted by -48 and the margin actor placed back at 48, so the 992-unit
        // playing square starts at the group's origin while the board mesh extends around it.
        board.setPosition(-48.0F, -48.0F);
        root.addActor(board);
        board.addActor(new MeshSpriteWidget(new MeshSprite(boardData, "board")));
        final MarginActor ma = new MarginActor(-49f);
        ma.absolute = false;
        ma.setPosition(48.0F, 48.0F);
        ma.setSize(992.0F, 992.0F);
        board.addActor(ma);
        // Two-player games and games with ordered positions use the clockwise colour overlay, all
        // others the counter-clockwise one.
        if (playerCount == 2 || model.getConfig().arePositionsOrdered())
            board.addActor(new MeshSpriteWidget(new MeshSprite(boardData, "colors-cw")));
        else
            board.addActor(new MeshSpriteWidget(new MeshSprite(boardData, "colors-ccw")));
        board.addActor(new MeshSpriteWidget(new MeshSprite(boardData, "overlays")));

        //Markers
        final Group markers = new Group();
        // This local group shadows the markers field, so within the constructor markers means the
        // piece group; pieces added to it draw above every board layer added before it.
        board.addActor(markers);
        container = board;

        //markers
        for (int i = 0; i < 16; i++) {
            // Each of the 16 slot nodes gets its actor as payload, which onStateChanged and
            // onNodeChanged later cast back to EffectActor.
            final SlotMap.SlotNode e = model.cardTable.getElement(i);
            final EffectActor a = new RegionActor(e, tokensAtlas);
            a.setStateListener(stateHandler);
            e.setPayload(a);
            a.addListener(new ClickListener() {
                @Override
                public final void clicked(InputEvent event, float x, float y) {
                    // Taps do nothing unless isFlagSet passes for the active player mask.
                    if (!isFlagSet(BoardGroup.this.model.getActiveMask())) return;
                    // Cancelling every touch focus keeps other listeners, such as a pending drag,
                    // from handling this same touch.
                    getStage().cancelTouchFocusExcept((com.badlogic.gdx.scenes.scene2d.EventListener) null,
                            (com.badlogic.gdx.scenes.scene2d.Actor) null);
                    clearShadows();
                    // A piece that can move shows its possible targets. Other pieces are selected
                    // directly.
                    if (BoardGroup.this.model.isPlayable(e)) {
                        showShadowsFor(e);
                    } else
                        select(e);
                }
            });
            // Pieces whose row is a seated player take that player's colour; rows at or above
            // playerCount keep the actor's own colour.
            if (HorsesBoard.getRow(e.getIndex()) < playerCount)
                a.setOriginalColor(PALETTES[playerCount][HorsesBoard.getRow(e.getIndex())]);
            // 1.1 matches the resting scale that onStateChanged restores.
            a.setScale(1.1f);
            //dragging
            a.setHandler(new ShadowDragSource(e));
            dragAndDrop.addSource(a.getHandler());
            markers.addActor(a);
        }

        //header
        header = new SeatWidget(this,
                                new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(tokensAtlas),
                                new ShaderLabel(headerShader, "", debugLabel),
                                minmaxDrawable,
                                minmaxLabel);
        header.listener = new EdgeAligner(layout);
        addActor(header);

        resources = new ShadowDiceWidget(new NullPageEffect());

        //surface
        stack = new DiceRoller(manager,
                               resources,
                               moveSound, modelPath, trayIcon, trayNumberLabelStyle);
        stack.setFillParent(true);
        stack.addDiceListener(this);
        // Stays hidden until the dice phase of onStateChanged fades it in.
        stack.setVisible(false);
        stack.setLifted(true, false);
        addActor(stack);

        addListener(new ClickListener() {
            @Override
            public final void clicked(InputEvent event, float x, float y) {
                // A piece click handles the event first, so only taps on empty board space clear
                // the selection.
                if (isFlagSet(BoardGroup.this.model.getActiveMask()) && !event.isHandled()) {
                    select(null);
                }
            }
        });
        relayout();
    }

    @Override
    public final void dispose() {
        super.dispose();
        // Stops the slot map from calling onNodeChanged on a disposed view.
        model.cardTable.removeListener(this);
        stack.dispose();
        // The dice board part is disposed before the widget holding it.
        resources.getBoardPart().dispose();
        resources.dispose();
        header.dispose();
        for (CurlActor dd : markers)
            if (dd != null) dd.dispose();
    }

    @Override
    public final void start(int player, boolean fast, boolean possible) {
        // The sound plays whenever the player's target is a ring cell, also when the call then
        // rolls instead of starting.
        if (hintProvider != null && HorsesBoard.isRingCell(model.rules.getTarget(player))) {
            manager.playSound(hintProvider);
        }
        // With a possible move and a tracked value for this player, the dice roll at random and
        // base start is skipped.
        if (possible && model.moveTracker.hasValue(player)) {
            stack.rollRandom();
            return;
        }
        super.start(player, fast, possible);
    }

    @Override
    public final void onStateChanged() {
        super.onStateChanged();

        if (model.anyMatch(model.moveTracker)) {
            // Markers fade out but stay in place, so setMarkerCount can reuse them next move
            // phase.
            for (int i = 0; i < 2; i++)
                if (markers[i] != null) {
                    markers[i].clearActions();
                    markers[i].addAction(Actions.fadeOut(0.4f, Interpolation.fade));
                }
            clearShadows();
            // Variant 0 uses one die and every other variant two; dice are added or removed until
            // the tray matches.
            int diceCount = model.getVariant() == 0 ? 1 : 2;
            while (stack.dice.size < diceCount)
                stack.addDie(markerFactory);
            while (stack.dice.size > diceCount)
                stack.removeLastDie();
            stack.releaseAll();
            // When the active player's flag is not enabled the dice roll by themselves, unshown,
            // and onAllSettled then starts the moves; otherwise they are shown for the player to
            // roll.
            if (!isFlagEnabled(model.getActiveMask())) {
                stack.setShown(false);
                stack.rollAll();
            } else {
                stack.setShown(true);
            }
            // numberOfTrailingZeros takes the lowest set bit of the active mask as player index;
            // e.g. mask 0b100 is player 2, and a side value of 3 turns the tray to 270 degrees.
            stack.setTargetAngle(model.getConfig().getSide(Integer.numberOfTrailingZeros(model.getActiveMask())) * 90, false);
            // A hidden tray starts fully transparent so the fade-in below does not jump from its
            // old alpha.
            if (!stack.isVisible()) stack.getColor().a = 0f;
            stack.clearActions();
            float t = stateHandler.isEnabled() ? 0.5f : 0.0f;
            stack.addAction(Actions.sequence(Actions.delay(t), Actions.visible(true), Actions.fadeIn(0.4f, Interpolation.fade)));
            //reset piece scale
            for (int i = 0; i < 16; i++) {
                EffectActor dd = (EffectActor) model.cardTable.getElement(i).getPayloadAs();
                dd.getTimeline().schedule(0.0F, 8, Actions.scaleTo(1.1f, 1.1f, 0.25f, Interpolation.pow2Out));

            }
        } else {
            // Move phase: the tray fades out and is hidden after the fade.
            stack.releaseAll();
            stack.clearActions();
            stack.addAction(Actions.sequence(Actions.fadeOut(0.4f, Interpolation.fade), Actions.visible(false)));

            // Marker values come from model slots 0 and 1; a zero value leaves that marker
            // untouched.
            setMarkerCount(0, model.getSlot(0));
            setMarkerCount(1, model.getSlot(1));

            for (int i = 0; i < 16; i++) {
                SlotMap.SlotNode e = model.cardTable.getElement(i);
                EffectActor dd = (EffectActor) e.getPayloadAs();
                // Playable pieces grow to 1.6, the rest return to 1.1.
                float scale = model.isPlayable(e) ? 1.6F : 1.1F;
                dd.getTimeline().schedule(0.0F, 8, Actions.scaleTo(scale, scale, 0.25F, Interpolation.pow2Out));
            }
            updateMarkers();
        }
    }

    private void updateMarkers() {
        // Variant 0 keeps one undimmed marker and removes the second; variant 1 dims each marker
        // whose model flag is set; other variants leave markers as they are.
        if (model.getVariant() == 0) {
            if (markers[0] != null)
                markers[0].dimmed = false;
        }
        if (model.getVariant() == 0) {
            if (markers[1] != null) {
                markers[1].remove();
                markers[1] = null;
            }
        }
        if (model.getVariant() == 1) {
            if (markers[0] != null)
                markers[0].dimmed = model.hasFlag(0);
        }
        if (model.getVariant() == 1) {
            if (markers[1] != null)
                markers[1].dimmed = model.hasFlag(1);
        }
    }

    @Override
    public final void onNodeChanged(final SlotMap.SlotNode e, int from, int to, Object hint) {
        // s0 is the slot the piece now occupies, s1 the slot of the cell it left.
        int s0 = model.cardTable.slotOf(e.getKey());
        int s1 = model.cardTable.slotOf(from);

        // A refused drag puts its piece back into its own slot (BoardSpace.NONE): the piece, left
        // where the drag took it, goes straight back to its place.
        if (s0 == s1 && layout2.contains2(hint)) {
            // Whether hint marks such a return is decided by layout2.contains2; the piece goes to
            // its own place in the slot without a walk.
            layout2.getCellPosition(s0, model.cardTable.indexInSlot(e.getKey()), scratch);
            ((EffectActor) e.getPayloadAs()).moveTo(0, scratch.x, scratch.y, true);
        }
        if (s0 == s1) return;

        // The piece's row is passed to the model as the player type of every step.
        int plType = HorsesBoard.getRow(e.getIndex());
        int nslots = model.getVariant() == 1 ? 2 : 1;

        // Outer loop: i=0 walks forward with stepPosition, i=1 backward with previousPosition;
        // inner loop tries each die value n from the model slots, so the first direction and die
        // that end exactly on s0 give the path.
        for (int i = 0; i < 2; i++)
            for (int ifor = 0; ifor < nslots; ifor++) {
                //first walk forward, then backward
                int n = model.getSlot(ifor);
                int position = s1;
                int wraparound = 0;
                for (int step = 0; step < n; step++) {
                    if (i + wraparound == 0) position = model.stepPosition(position, s0, plType);
                    if (i + wraparound == 1) position = model.previousPosition(position, plType);
                    // A negative position marks passing the end of a route; its magnitude is the
                    // cell, and on the forward walk the remaining steps use previousPosition.
                    if (position < 0) {
                        wraparound = 1;
                        position = -position;
                    }
                }
                if (position == s0) {
                    //this walk reaches the target cell: animate along it
                    layout2.getCellPosition(s1, 0, scratch);
                    position = s1;
                    wraparound = 0;
                    int turninTheCorner = 0;
                    float lastdx = 0.0F;
                    float lastdy = 0.0F;
                    // First pass only counts direction changes between successive cell centres;
                    // the first step counts too, since the last direction starts at zero.
                    for (int step = 0; step < n; step++) {
                        if (i + wraparound == 0) position = model.stepPosition(position, s0, plType);
                        if (i + wraparound == 1) position = model.previousPosition(position, plType);
                        if (position < 0) {
                            wraparound = 1;
                            position = -position;
                        }
                        float x1 = scratch.x;
                        float y1 = scratch.y;
                        layout2.getCellPosition(position, 0, scratch);
                        float dx = Math.signum(scratch.x - x1);
                        float dy = Math.signum(scratch.y - y1);
                        if (dx != lastdx || dy != lastdy) turninTheCorner++;

                        //make sure we have evenly-spaced key-frames
                        lastdx = dx;
                        lastdy = dy;
                    }

                    // invFrames is 1/(turns+1). Example: a walk with two straight runs has turns
                    // 2, so invFrames is 1/3 and f goes -1/3, 0, 1/3, every step in a run sharing
                    // one key-frame time.
                    float invFrames = 0.5F / (0.5F * turninTheCorner + 0.5F);
                    float f = -invFrames;
                    position = s1;
                    wraparound = 0;

                    layout2.getCellPosition(s1, 0, scratch);
                    lastdx = 0.0F;
                    lastdy = 0.0F;

                    for (int step = 0; step < n; step++) {
                        if (i + wraparound == 0) position = model.stepPosition(position, s0, plType);
                        if (i + wraparound == 1) position = model.previousPosition(position, plType);
                        if (position < 0) {
                            wraparound = 1;
                            position = -position;
                        }
                        float x1 = scratch.x;
                        float y1 = scratch.y;
                        layout2.getCellPosition(position, 0, scratch);
                        float dx = Math.signum(scratch.x - x1);
                        float dy = Math.signum(scratch.y - y1);
                        if (dx != lastdx || dy != lastdy) f += invFrames;
                        lastdx = dx;
                        lastdy = dy;

                        //target cell: use the piece's place within the cell
                        if (position == s0) {
                            // Only the final cell uses the piece's index within the slot;
                            // intermediate cells use slot 0.
                            layout2.getCellPosition(position, model.cardTable.indexInSlot(e.getKey()), scratch);
                        }
                        ((EffectActor) e.getPayloadAs()).moveToPosition(f, scratch.x, scratch.y, true, invFrames);
                    }
                    // Only the first matching walk is animated.
                    return;
                }
            }
        //no walk found: move straight to the target cell
        layout2.getCellPosition(s0, model.cardTable.indexInSlot(e.getKey()), scratch);
        ((EffectActor) e.getPayloadAs()).
                moveTo(HorsesBoard.isHorseCell(s0) ? 0.4F : 0.0F, scratch.x, scratch.y, true);
    }

    @Override
    public final void onDieTapped(int nth) {
    }

    @Override
    public final void onRollStart() {
    }

    @Override
    public final void onDieResult(int nth, int result) {
        // Each settled die shows its value on the marker with the same index.
        setMarkerCount(nth, result);
    }

    private void setMarkerCount(int nth, int result) {
        // Zero is ignored, so a marker only exists after its first nonzero result.
        if (result == 0) return;
        if (markers[nth] == null) {
            markers[nth] = markerFactory.createSkinShader();
            markers[nth].getColor().a = 0.0F;
            // Inserted right after root in the child order, so it draws above the board.
            addActorAfter(root, markers[nth]);
        }
        // The axis is the result minus one, e.g. a 4 gives axis 3.
        markers[nth].setAxis(result - 1);
        markers[nth].addAction(Actions.fadeIn(0.4f, Interpolation.pow2Out));
        updateMarkers();
    }

    @Override
    public final void onAllSettled(boolean multiWayRipCord) {
        // Only on auto-rolled turns: each die starts the move the tracker indexes by die and
        // result, with possible false so start does not roll again.
        if (multiWayRipCord && !isFlagEnabled(model.getActiveMask())) {
            for (int i = 0; i < stack.dice.size; i++) {
                start(model.moveTracker.getIndexed(i, stack.getDieResult(i)), false, false);
            }
        }

    }

    /**
     * Places the die result markers beside the board.
     */
    @Override
    public final void layout() {
        super.layout();
        Stage stage = getStage();
        // Without a stage there is no viewport to size the markers against.
        if (stage == null) return;
        float cameraWidth = stage.getViewport().getWorldWidth();
        float cameraHeight = stage.getViewport().getWorldHeight();
        updateMarkers();
        if (model.getVariant() == 0 && markers[0] != null)
            if (cameraWidth > cameraHeight) {
                // riser is the spare length beside a square board, and the marker centres in the
                // outer quarter of it. Example: 1920x1080 gives riser 840, size min(172, 378) =
                // 172, centre at 1710, 540.
                float riser = (cameraWidth - cameraHeight);
                float height = Math.min(172.0F, 0.45F * riser);
                markers[0].setSize(height, height);
                markers[0].setPosition(cameraWidth - 0.25F * riser, 0.5F * cameraHeight, 1);
            } else {
                float riser = (cameraHeight - cameraWidth);
                float height = Math.min(172.0F, 0.45F * riser);
                markers[0].setSize(height, height);
                markers[0].setPosition(0.5F * cameraWidth, cameraHeight - 0.25F * riser, 1);
            }
        // Two markers stack with a 10-unit gap centred on the mid line, size also capped at 2/5 of
        // the height. Example: 1920x1080 gives size 172, marker 0 at y=363 and marker 1 at y=545,
        // a bottom-left position since no alignment is passed.
        if (model.getVariant() == 1 && markers[0] != null)
            if (cameraWidth > cameraHeight) {
                float riser = (cameraWidth - cameraHeight);
                float height = Math.min(172.0F, 0.45F * riser);
                height = Math.min(height, (cameraHeight / 2.5f));
                markers[0].setSize(height, height);
                markers[0].setPosition(cameraWidth - 0.25F * riser - 0.5F * height,
                                       0.5F * (cameraHeight - height - height - 10.0F));
            } else {
                float riser = (cameraHeight - cameraWidth);
                float height = Math.min(172.0F, 0.45F * riser);
                height = Math.min(height, (cameraHeight / 2.5f));
                markers[0].setSize(height, height);
                markers[0].setPosition(0.5F * (cameraWidth - height - height - 10.0F),
                                       cameraHeight - 0.25F * riser - 0.5F * height);
            }
        if (model.getVariant() == 1 && markers[1] != null)
            if (cameraWidth > cameraHeight) {
                float riser = (cameraWidth - cameraHeight);
                float height = Math.min(172.0F, 0.45F * riser);
                height = Math.min(height, (cameraHeight / 2.5f));
                markers[1].setSize(height, height);
                markers[1].setPosition(cameraWidth - 0.25F * riser - 0.5F * height,
                                       0.5F * (cameraHeight - height + height + 10.0F));
            } else {
                float riser = (cameraHeight - cameraWidth);
                float height = Math.min(172.0F, 0.45F * riser);
                height = Math.min(height, (cameraHeight / 2.5f));
                markers[1].setSize(height, height);
                markers[1].setPosition(0.5F * (cameraWidth - height + height + 10.0F),
                                       cameraHeight - 0.25F * riser - 0.5F * height);
            }
    }

    @Override
    public final void computeBounds(Rectangle result) {
        // Fixed to the 992-unit playing square, whatever the pieces' positions.
        result.set(0.0F, 0.0F, 992.0F, 992.0F);
    }

    @Override
    public final boolean canPick(int playerFlag) {
        // Picking is allowed for every player flag.
        return true;
    }
}
