/*
 * Shows the players of a GameSetup as arrow buttons around a scaled table image, lets the user
 * pick the starting seat by clicking and, when the model is paired, move seats by dragging, and
 * frames everything with a band along which a dotted trail runs. setLayout rebuilds the buttons
 * from the game; after that, each button eases every frame towards the point and rotation of the
 * seat number held in its user object. The SeatColorizer in model is the shared state: the current
 * game, turnOrder, colours and the paired and mirror flags are read by the buttons, the trail and
 * layout, and changed by clicks, drags and setColors, while onSwap mirrors its seat swaps onto the
 * buttons. layout fits the table group, info label and trail to the widget, and sizeChanged snaps
 * the buttons onto their seats.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.Scaling;

import java.util.UUID;

import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.widgets.SeatColorizer;
import org.welvidex.fpack.GameSettings;
import org.welvidex.util.SoundManager;
import org.welvidex.dpifont.SnappingLabel;

/**
 * Widget group whose children are the rotated table group, the info label, the trail indicator and
 * one ArrowButton per seat; draw clips them all to its bounds. The trail's act and draw look up
 * the button holding seat 0, so they rely on setLayout having created the buttons for model.game.
 */
public final class PlayerLayout extends WidgetGroup {
    
    /**
     * The color model
     */
    public final SeatColorizer model;
    
    /**
     * One button per player of the current game, in player order at creation; each button's user
     * object is an Integer seat number that onSwap and moveCrown rewrite, so list index and seat
     * can differ and findSeatIndex maps a seat back to its index.
     */
    private final Array<ArrowButton> seats = new Array<>();
    
    private final Skin skin;
    
    private final I18NBundle bundle;
    
    private final SoundManager listener;
    
    private final GameSettings resolver;
    
    private final Image tableImage;
    
    private final Label infoLabel;
    
    /**
     * Holds the table image; layout turns it by -90 degrees when the widget is wider than tall and
     * scales it around its centre.
     */
    private final Group rotatedGroup;
    
    private final DragAndDrop dragAndDrop;
    
    /**
     * Sources registered with dragAndDrop by the last setLayout, kept so the next call can
     * unregister them before their buttons are dropped.
     */
    private final Array<DragAndDrop.Source> dragSources = new Array<>();
    
    /**
     * A single crown actor, re-parented by moveCrown onto whichever button holds seat 0.
     */
    private Image crownImage;
    
    private TrailIndicator trail;
    
    /**
     * Builds the child actors once; the seat buttons come later from setLayout. The drawable is
     * stretched over the table, and listener only supplies the click sound of the seat buttons.
     */
    public PlayerLayout(final Skin skin, final Drawable drawable, final I18NBundle bundle, final SoundManager listener, final GameSettings resolver) {
        this.skin = skin;
        this.bundle = bundle;
        this.listener = listener;
        this.resolver = resolver;
        
        // Mirrors a seat swap in the model by swapping the seat numbers stored on the two buttons;
        // their act then glides each to its new seat. Swapping seats 1 and 3 makes the button that
        // showed 1 move to where 3 was, and the reverse. If either seat has no button, nothing
        // changes.
        model = new SeatColorizer() {
            @Override
            public void onSwap(int seat1, int seat2) {
                int index1 = findSeatIndex(seat1);
                int index2 = findSeatIndex(seat2);
                if (index1 < 0 || index2 < 0) return;
                seats.get(index1).setUserObject(seat2);
                seats.get(index2).setUserObject(seat1);
            }
        };
        
        crownImage = new Image(skin.getDrawable("crown"));
        
        rotatedGroup = new Group();
        // Not touchable, so the table never takes input meant for the seats; transform is on so
        // the rotation and scale set in layout apply to its child.
        rotatedGroup.setTouchable(Touchable.disabled);
        rotatedGroup.setTransform(true);
        this.addActor(rotatedGroup);
        
        tableImage = new Image(drawable, Scaling.stretch);
        rotatedGroup.addActor(tableImage);
        
        infoLabel = new SnappingLabel("", skin);
        // Alignment 1 centres the text; pack gives the label a first size, which layout reads
        // again later.
        infoLabel.setAlignment(1);
        infoLabel.pack();
        this.addActor(infoLabel);
        
        // Trail mover
        trail = new TrailIndicator(skin.getAtlas().findRegion("white"), skin.getDrawable("dot"));
        // Clicking the band restarts the trail, flips turnOrder between 0 and 1 (1 - 0 = 1, 1 - 1
        // = 0) and recolours the seats for the new order.
        trail.addListener(new ClickListener() {
            @Override
            public void clicked(final InputEvent event, final float x, final float y) {
                trail.reset();
                model.turnOrder = 1 - model.turnOrder;
                model.assignColors(model.game);
            }
        });
        addActor(trail);
        
        // Drag and drop moves
        dragAndDrop = new DragAndDrop();
        // The whole widget is the drop target. Placement happens continuously in drag, so the seat
        // follows the pointer live and drop has nothing left to apply.
        dragAndDrop.addTarget(new DragAndDrop.Target(this) {
            @Override
            public boolean drag(final DragAndDrop.Source source, final DragAndDrop.Payload payload, final float x, final float y, final int pointer) {
                // The button's current seat number, not its index in seats.
                int seat = (Integer) source.getActor().getUserObject();
                GameSetup<?> playerset = model.game;
                // The pointer is turned into fractions of the size centred on the middle, -0.5 to
                // 0.5 on each axis, before being mapped to a perimeter angle; the centre of the
                // right edge, for instance, gives (0.5, 0).
                float angle = GameSetup.getPerimeterAngle(x / getWidth() - 0.5f, y / getHeight() - 0.5f);
                // Place other selectable player in the south
                if (angle >= 90.0f && playerset.getSide(seat) == 0 && playerset.getPlayer(seat).isSelectable()) {
                    // When the dragged seat is the only local player on side 0, is selectable and
                    // goes to an angle of 90 or more, the first other selectable player in player
                    // order is moved to angle 0 before the dragged seat moves.
                    if (playerset.countLocalOnSide(0) == 1) for (int i = 0; i < playerset.getPlayerCount(); i++)
                        if (i != seat && playerset.getPlayer(i).isSelectable()) {
                            model.setPlayerAngle(i, 0.0f);
                            break;
                        }
                }
                
                model.setPlayerAngle(seat, angle);
                // Returning true accepts the drag anywhere over the widget.
                return true;
            }
            
            @Override
            public void drop(final DragAndDrop.Source source, final DragAndDrop.Payload payload, final float x, final float y, final int pointer) {
            }
        });
    }
    
    /**
     * Stores custom colours in the model, then rebuilds the whole layout from the current game so
     * the new buttons pick them up.
     */
    public void setColors(final Color[] colors) {
        model.setCustomColors(colors);
        setLayout(model.game);
    }
    
    /**
     * Update the button layout
     *
     * @param game the players setup, may be null
     */
    public void setLayout(final GameSetup<?> game) {
        // Clean previous
        for (int i = 0; i < dragSources.size; i++)
            dragAndDrop.removeSource(dragSources.get(i));
        // Sources are removed from dragAndDrop before the buttons they wrap are detached, so no
        // old source stays registered on a dropped button.
        dragSources.clear();
        for (int i = 0; i < seats.size; i++)
            seats.get(i).remove();
        seats.clear();
        // Set default position from local depending on the mode
        if (game != null) {
            // Counts AI players seen so far: the first AI in player order gets AI_IDS[0], the
            // second AI_IDS[1], and so on, while every other player uses its own id.
            int acount = 0;
            for (int i = 0, count = game.getPlayerCount(); i < count; i++) {
                PlayerProfile player = game.getPlayer(i);
                UUID uuid;
                if (player.isAi()) uuid = PlayerRegistry.AI_IDS[acount++];
                else uuid = player.getId();
                // Selectable players default from angle 0 and the rest from 180; resolver turns
                // the id and this angle into the player's position.
                float localAngle = player.isSelectable() ? 0.0f : 180.0f;
                game.setPosition(i, resolver.getDefaultPosition(uuid, localAngle));
            }
            // Normalised once, after every player has been given its position.
            game.normalizePositions();
        }
        // Colorize automatically
        model.assignColors(game);
        
        // Colours are assigned even for a null game, but nothing below runs without one.
        if (game == null) return;
        
        // Trail visible ?
        trail.setVisible(model.mirrorX);
        
        // Update info text
        String info = "";
        // Each enabled hint is appended, with a blank line between hints; with paired, mirrorY and
        // mirrorX all off the label is empty.
        if (model.paired) info += bundle.get("layout.players.layout");
        if (model.mirrorY) {
            if (info.length() > 0) info += "\n\n";
            info += bundle.get("layout.players.with.first");
        }
        if (model.mirrorX) {
            if (info.length() > 0) info += "\n\n";
            info += bundle.get("layout.players.with.order");
        }
        infoLabel.setText(info);
        
        // Create seats
        for (int i = 0, count = game.getPlayerCount(); i < count; i++) {
            // Create seat
            final ArrowButton b = new ArrowButton(skin) {
                // Scratch colour reused every frame, so act allocates nothing.
                private Color tint = new Color();
                
                // Seat currently shown by the number label; -1 forces the text to be set on the
                // first frame.
                private int lastSeat = -1;
                
                @Override
                public void act(final float delta) {
                    super.act(delta);
                    
                    // Following reassign
                    int seat = (Integer) getUserObject();
                    // The seat is read every frame, so changes made by onSwap or moveCrown are
                    // followed without rebuilding the button.
                    computeSeatPosition(seat, seatPosition);
                    
                    // Move towards the seat position
                    float idx = getX(4);
                    // Exponential easing of the bottom-centre point (align 4) towards the seat
                    // point: each frame closes 5 * delta of the remaining gap, about 8% at 60 fps
                    // where delta is near 0.0167.
                    float idy = getY(4);
                    setPosition(idx += (seatPosition.x - idx) * 5.0f * delta, idy += (seatPosition.y - idy) * 5.0f * delta, 4);
                    
                    // Sides 0 to 3 become 0, 90, 180 or 270 degrees; lerpAngleDeg turns the short
                    // way round.
                    float r = model.game.getSide(seat) * 90;
                    setRotation(MathUtils.lerpAngleDeg(getRotation(), r, delta * 5.0f));
                    
                    // Color
                    tint.set(arrow.getColor());
                    // The arrow colour is kept 0.3 above a tint in r, g and b, with alpha
                    // unchanged: subtract to recover the tint, ease it towards the seat colour at
                    // rate delta, then add 0.3 back. The arrow settles on the seat colour plus
                    // 0.3, clamped to 1; a seat red of 0.5 ends as arrow red 0.8, while 0.9 ends
                    // as 1.0.
                    tint.r -= 0.3f;
                    tint.g -= 0.3f;
                    tint.b -= 0.3f;
                    tint.a -= 0.0f;
                    tint.clamp();
                    
                    Color bc = model.game.getColor(seat);
                    tint.r += (bc.r - tint.r) * delta;
                    tint.g += (bc.g - tint.g) * delta;
                    tint.b += (bc.b - tint.b) * delta;
                    tint.a += (bc.a - tint.a) * delta;
                    
                    tint.clamp();
                    
                    // getColor returns the arrow's own colour object, so set writes the tint
                    // straight into it before the offset is added.
                    Color arrowColor = arrow.getColor().set(tint);
                    arrowColor.r += 0.3f;
                    arrowColor.g += 0.3f;
                    arrowColor.b += 0.3f;
                    arrowColor.a += 0.0f;
                    
                    arrowColor.clamp();
                    
                    layout();
                    
                    String text;
                    // The number text is only rebuilt when the seat changes; the label is created
                    // lazily and shows seat + 1, so seat 0 reads 1.
                    if (lastSeat != seat) {
                        lastSeat = seat;
                        text = Integer.toString(seat + 1);
                        if (label == null) addActor(label = new SnappingLabel("", skin));
                        label.setText(text);
                    }
                    
                    // Seat numbers are only visible when mirrorX is set, the same flag that shows
                    // the trail.
                    boolean visible = model.mirrorX;
                    if (label == null) addActor(label = new SnappingLabel("", skin));
                    label.setVisible(visible);
                }
            };
            b.setItem(game.getPlayer(i));
            // The user object starts as the player index, so until a swap or crown move seat i
            // belongs to button i.
            b.setUserObject(i);
            seats.add(b);
            addActor(b);
            // A click plays the click sound and makes this button's seat the starting seat via
            // moveCrown; the seat is read at click time, not captured when the listener is made.
            b.addListener(new ClickListener() {
                @Override
                public void clicked(final InputEvent event, final float x, final float y) {
                    listener.playClick();
                    int seat = (Integer) event.getListenerActor().getUserObject();
                    moveCrown(seat);
                }
            });
            // Buttons only become drag sources when the model is paired.
            if (model.paired) {
                DragAndDrop.Source source = new DragAndDrop.Source(b) {
                    @Override
                    public DragAndDrop.Payload dragStart(final InputEvent event, final float x, final float y, final int pointer) {
                        // Returning null refuses the drag while the button is off stage.
                        if (getActor().getStage() == null) return null;
                        
                        DragAndDrop.Payload payload = new DragAndDrop.Payload();
                        int seat = (Integer) event.getListenerActor().getUserObject();
                        Group actor = new Group();
                        actor.setTransform(false);
                        // Drag visual: the player's icon, 84 square, centred at (44, 44) in an 88
                        // square group, drawn over four spinning stars.
                        Image icon = new Image(model.game.getPlayer(seat).getIcon(), Scaling.fit);
                        icon.setSize(84.0f, 84.0f);
                        icon.setPosition(44.0f, 44.0f, 1);
                        // Animated star effects
                        for (int i = 0; i < /* count */4; i++) {
                            Image star = new Image(skin.getDrawable("star"));
                            // Star i turns once every 16 / (i + 1) seconds (16, 8, about 5.3 and
                            // 4), with alpha 0.8 / (i + 1) and scale 1 + 0.2 i, so the outer stars
                            // are larger, fainter and faster.
                            star.addAction(Actions.forever(Actions.rotateBy(360.0f, 16 / (float) (i + 1), Interpolation.linear)));
                            star.setRotation(MathUtils.random(360.0f));
                            star.getColor().a = 0.8f / (i + 1);
                            star.setSize(148.0f, 148.0f);
                            star.setPosition(44.0f, 44.0f, 1);
                            star.setOrigin(1);
                            star.setScale(1.0f + (i) * 0.2f);
                            actor.addActor(star);
                        }
                        actor.addActor(icon);
                        actor.setSize(88.0f, 88.0f);
                        actor.setOrigin(1);
                        
                        payload.setDragActor(actor);
                        // With the origin at (44, 44) these reduce to -x and -y, so the offset
                        // passed on is (88 - x, -y); a touch at (10, 20) gives (78, -20).
                        float offsetX = -actor.getOriginX() + (actor.getOriginX() - x) * 1.0f;
                        float offsetY = -actor.getOriginY() + (actor.getOriginY() - y) * 1.0f;
                        dragAndDrop.setDragActorPosition(actor.getWidth() + offsetX, offsetY);
                        
                        return payload;
                    }
                };
                
                // Kept so the next setLayout can remove it again.
                dragSources.add(source);
                dragAndDrop.addSource(source);
            }
        }
        // Standard colors support
        for (int i = 0, count = game.getPlayerCount(); i < count; i++)
            seats.get(i).setColor(model.colors.get(i));
        // Place crown
        moveCrown(0);
        
        // Places every button straight on its seat instead of letting act ease it in from where it
        // was created.
        sizeChanged();
    }
    
    /*
     * Draws the children directly inside this widget group, clipped to its bounds.
     */
    @Override
    public void draw(final Batch batch, final float parentAlpha) {
        if (getStage() == null) return;
        
        // The group's transform is applied to the batch and the position is zeroed meanwhile,
        // because clipBegin clips at getX and getY, which that transform already covers; the
        // position is put back afterwards. flush sends the queued children before clipEnd so they
        // are actually clipped.
        applyTransform(batch, computeTransform());
        float ox = getX(), oy = getY();
        setPosition(0, 0);
        if (clipBegin()) {
            drawChildren(batch, parentAlpha);
            batch.flush();
            clipEnd();
        }
        setPosition(ox, oy);
        
        resetTransform(batch);
    }
    
    /**
     * Makes startSeat the starting seat: the model rotates its seats and recolours, the buttons'
     * seat numbers are shifted to match, and the crown moves onto the button now at seat 0. Does
     * nothing while the game is not enabled.
     */
    private void moveCrown(final int startSeat) {
        if (!model.game.game.enabled) return;
        
        model.game.rotateSeats(startSeat);
        model.assignColors(model.game);
        
        // Rotate start seat to 0
        int newpos;
        // Each pass lowers every button's seat by one and wraps 0 round to the last seat, so after
        // startSeat passes the clicked button holds 0. With 4 seats and startSeat 2: 2 goes to 1
        // then 0, while 0 goes to 3 then 2.
        for (int i = 0; i < startSeat; i++)
            for (int j = 0; j < seats.size; j++) {
                newpos = ((Integer) seats.get(j).getUserObject()) - 1;
                if (newpos < 0) newpos = seats.size - 1;
                seats.get(j).setUserObject(newpos);
            }
        
        // Parent changed... remove it now
        crownImage.remove();
        // remove detaches the crown from its previous button first; the button now holding seat 0
        // becomes its new parent.
        ArrowButton b = seats.get(findSeatIndex(0));
        // Align 4 is the bottom: the crown's bottom centre sits 4 right of the button's middle and
        // 12 below its top, in the button's own coordinates.
        crownImage.setPosition(b.getWidth() * 0.5f + 4, b.getHeight() - 12, 4);
        // Random starting tilt of -15 to -5 degrees; the wobble below pivots on the bottom-centre
        // origin.
        crownImage.setRotation(MathUtils.random(-15, -5));
        crownImage.setOrigin(4);
        
        crownImage.clearActions();
        float d = 0.1f;
        Interpolation interpolation = Interpolation.linear;
        // Ten shrinking swings lasting 1.5 seconds in all (seven of 0.1, two of 0.2, one of 0.4);
        // the turns sum to -2, so the crown ends 2 degrees less than its random start.
        crownImage.addAction(Actions.sequence(Actions.rotateBy(10, d, interpolation), Actions.rotateBy(-19, d, interpolation),
                Actions.rotateBy(17, d, interpolation), Actions.rotateBy(-15, d, interpolation), Actions.rotateBy(13, d, interpolation),
                Actions.rotateBy(-11, d, interpolation), Actions.rotateBy(9, d, interpolation), Actions.rotateBy(-9, 2 * d, interpolation),
                Actions.rotateBy(5, 2 * d, interpolation), Actions.rotateBy(-2, 4 * d, interpolation)));
        // Add
        b.addActor(crownImage);
        
        // The trail restarts because the seat it aims for has changed.
        trail.reset();
    }
    
    /**
     * Linear search for the button whose user object equals seat; -1 when none does, and the first
     * match wins if two share a seat.
     */
    private int findSeatIndex(final int seat) {
        for (int i = 0; i < seats.size; i++)
            if (seat == ((Integer) seats.get(i).getUserObject()).intValue()) return i;
        return -1;
    }
    
    /**
     * Scratch vector shared by sizeChanged and every button's act; valid only until the next
     * computeSeatPosition call.
     */
    final Vector2 seatPosition = new Vector2();
    
    /**
     * Unlike act, which eases, this puts every button on its seat point and side rotation at once,
     * so a resize does not animate the seats.
     */
    @Override
    public void sizeChanged() {
        super.sizeChanged();
        
        for (int i = 0, last = seats.size; i < last; i++) {
            ArrowButton b = seats.get(i);
            int index = (Integer) b.getUserObject();
            b.setRotation(model.game.getSide(index) * 90);
            computeSeatPosition(index, seatPosition);
            b.setPosition(seatPosition.x, seatPosition.y, 4);
        }
    }
    
    /**
     * The point from the model is scaled by size + 40 and shifted by -20, so 0 maps to -20 and 1
     * to width + 20; with width 400, 0.5 maps to 0.5 * 440 - 20 = 200.
     */
    protected void computeSeatPosition(final int seat, final Vector2 position) {
        model.game.getSeatPoint(seat, position);
        position.scl(getWidth() + 40.0f, getHeight() + 40.0f);
        position.sub(20.0f, 20.0f);
    }
    
    /**
     * Fits the trail, the table group and the info label to the current size. scale is the
     * smallest that makes the table's inner slot at least as large as the label on both axes, and
     * the group and label are both centred on the widget.
     */
    @Override
    public void layout() {
        super.layout();
        
        float boardWidth = getWidth(), boardHeight = getHeight();
        // vertical is true when the widget is wider than tall; the table is then turned by -90
        // degrees and the slot's axes swap against the label's width and height.
        boolean vertical = boardWidth > boardHeight;
        float margin = 48.0f;
        float element = 40.0f + 84.0f;
        // The trail is inset by the margin less half its band, 48 - 16 / 2 = 40 with the default
        // band, so it covers width - 80 by height - 80.
        float smargin = margin - trail.margin / 2.0f;
        trail.setBounds(smargin, smargin, boardWidth - 2 * smargin, boardHeight - 2 * smargin);
        
        // Update to get useful w & h values !
        infoLabel.pack();
        // pack gives the label its text size; its height is kept at 150 or more.
        infoLabel.setHeight(Math.max(150.0f, infoLabel.getHeight()));
        
        Drawable drawable = tableImage.getDrawable();
        // Both tw and th start from the drawable's min width; th less the margin is then stretched
        // by the screen aspect ratio, and element (124) is added.
        float tw = drawable.getMinWidth(), th = drawable.getMinWidth();
        th -= margin;
        
        // Scaling to fit in
        float rh;
        // For a 1920 by 1080 screen, tw = th = 400 and the vertical case: rh = 1920 / 1080 * 352 +
        // 124, about 749.8.
        if (vertical) rh = ((float) Gdx.graphics.getWidth() / Gdx.graphics.getHeight()) * th;
        else rh = ((float) Gdx.graphics.getHeight() / Gdx.graphics.getWidth()) * th;
        
        rh += element;
        
        // Compute slot optimal size
        float slotw = infoLabel.getWidth(), slotH = infoLabel.getHeight();
        float scale;
        if (vertical) {
            rotatedGroup.setRotation(-90.0f);
            // Continuing that case with a 300 by 150 label: max(300 / 625.8, 150 / 352) =
            // max(0.479, 0.426), so scale is about 0.479.
            scale = Math.max(slotw / (rh - element), slotH / (tw - margin));
        } else {
            rotatedGroup.setRotation(0.0f);
            scale = Math.max(slotw / (tw - margin), slotH / (rh - element));
        }
        
        // Resize board & table
        rotatedGroup.setScale(scale);
        // Size, origin and position are set in this order so the centre origin uses the new size
        // and the group ends up centred on the widget.
        rotatedGroup.setSize(tw * scale, rh * scale);
        rotatedGroup.setOrigin(1);
        rotatedGroup.setPosition(boardWidth * 0.5f, boardHeight * 0.5f, 1);
        
        // Update table
        tableImage.setPosition(-0.5f * tw * (1.0f - scale), -0.5f * rh * (1.0f - scale));
        // With the position set just above, the table's centre falls on the group's origin, since
        // -0.5 tw (1 - s) + tw / 2 = tw s / 2, so scaling about that origin keeps it centred.
        tableImage.setSize(tw, rh);
        
        // Adjust label on the slot size
        if (vertical) {
            // The label takes the scaled inner slot, with its axes swapped when the table is
            // turned, and is centred on the widget.
            infoLabel.setSize((rh - element + 2) * scale, scale * (tw - margin + 3));
            infoLabel.setPosition(boardWidth / 2, boardHeight / 2, 1);
        } else {
            infoLabel.setSize((tw - margin + 2) * scale, scale * (rh - element + 2));
            infoLabel.setPosition(boardWidth / 2, boardHeight / 2, 1);
        }
    }
    
    /**
     * Draws a band of width margin around its bounds, open in an 86-wide gap at the seat 0 button,
     * and runs a trail of fading dots along it. Each run starts just past seat 0, follows the
     * edges, turns at every corner in the direction set by turnOrder, and stops once back within
     * 50 of seat 0; the next run starts after a pause.
     */
    final class TrailIndicator extends Group {
        
        /**
         * Room for 32 vertices of 5 floats each (x, y, packed colour, u, v). draw writes 4
         * vertices per plain side and 20 for the side of seat 0, so 20 + 3 × 4 = 32 fills it
         * exactly; a side outside 0 to 3 writes only 16.
         */
        private final float[] vertices = new float[160];
        
        private final TextureRegion region;
        
        private Drawable drawable;
        
        /**
         * Trail dots are pooled; 128 is only the initial capacity.
         */
        private Pool<Image> imagePool;
        
        /**
         * Write position in vertices, counted in floats and advanced by 5 per vertex.
         */
        private int vertexIndex;
        
        /**
         * Band thickness; it also sets the inner edge for hit and the inset used by layout, and
         * half of it is the distance of the dot path from the edges.
         */
        float margin = 16;
        
        private Vector2 direction = new Vector2();
        
        private Vector2 target = new Vector2();
        
        private Vector2 position = new Vector2();
        
        /**
         * Ticks at 64 per second and the trail only acts once it is not negative, so -96 is a 1.5
         * second pause and -1 lets the next step follow almost at once.
         */
        private float timer = -1;
        
        private boolean moving = false;
        
        /**
         * Distance a dot travels per step, set by reset to a 32nd of the shorter side; a 400 by
         * 300 band gives 300 / 32 = 9.375.
         */
        private float speed = 20;
        
        /**
         * Runs when a dot's fade ends: takes the first child, the oldest dot since every fade
         * lasts the same, off the group, clears its actions and listeners and returns it to the
         * pool.
         */
        private Runnable recycler = new Runnable() {
            
            @Override
            public void run() {
                Image last = (Image) getChildren().first();
                last.remove();
                last.clear();
                imagePool.free(last);
            }
        };
        
        /**
         * Fixes the texture coordinates once; draw only rewrites positions and colours.
         */
        TrailIndicator(final TextureRegion region, final Drawable drawable) {
            this.region = region;
            this.drawable = drawable;
            
            // Texture coordinates of each vertex
            for (int i = 3, idx = 0; i < vertices.length; i += 5, idx++) {
                // Within each group of four vertices, bit 0 of the vertex number picks u or u2 and
                // bit 1 picks v or v2, giving the corners (u, v), (u2, v), (u, v2), (u2, v2).
                vertices[i] = (idx & 1) == 0 ? region.getU() : region.getU2();
                vertices[i + 1] = (idx & 2) == 0 ? region.getV() : region.getV2();
            }
            
            imagePool = new Pool<Image>(128) {
                
                @Override
                public Image newObject() {
                    return new Image();
                }
            };
        }
        
        /**
         * Drops all dots, pauses 1.5 seconds, ends any run and recomputes speed from the current
         * size.
         */
        public void reset() {
            clearChildren();
            timer = -96;
            moving = false;
            speed = Math.min(getWidth(), getHeight()) / 32.0f;
        }
        
        /**
         * Any move or resize restarts the trail, since its path and speed depend on the bounds.
         */
        @Override
        public void positionChanged() {
            super.positionChanged();
            reset();
        }
        
        @Override
        public void sizeChanged() {
            super.sizeChanged();
            reset();
        }
        
        /**
         * Only a frame is hit: points in the outer box, 16 beyond the bounds, but not in the inner
         * box, margin + 16 inside them. With width 400 the outer box spans x from -16 to 416 and
         * the inner one x from 32 to 368.
         */
        @Override
        public Actor hit(final float x, final float y, boolean touchable) {
            if (touchable && this.getTouchable() != Touchable.enabled) return null;
            boolean exterior = x >= -16 && x < getWidth() + 16 && y >= -16 && y < getHeight() + 16;
            boolean interior = x >= margin + 16 && x < getWidth() - margin - 16 && y >= margin + 16 && y < getHeight() - margin - 16;
            return exterior && !interior ? this : null;
        }
        
        private final Vector2 tmp = new Vector2();
        
        @Override
        public void act(final float delta) {
            super.act(delta);
            
            // At 60 fps delta is about 0.0167, adding about 1.07, so after timer = -1 the next
            // frame already acts; at 144 fps it takes three frames.
            timer += delta * 64.0f;
            if (timer < 0) return;
            
            // trail technic
            int seat;
            if (moving) {
                // The dot path runs half a margin inside the edges: each step moves by direction
                // and is clamped to margin / 2 from every side.
                float i2m = margin / 2.0f;
                float w = getWidth(), h = getHeight();
                
                // compute moving point
                tmp.set(position).add(direction);
                boolean collides = false;
                if (tmp.x > w - i2m) {
                    tmp.x = w - i2m;
                    collides = true;
                }
                if (tmp.x < i2m) {
                    tmp.x = i2m;
                    collides = true;
                }
                if (tmp.y > h - i2m) {
                    tmp.y = h - i2m;
                    collides = true;
                }
                if (tmp.y < i2m) {
                    tmp.y = i2m;
                    collides = true;
                }
                position.set(tmp);
                
                // On hitting an edge the direction turns a quarter: counter-clockwise when
                // turnOrder is 0 (1 - 0 = 1), clockwise when it is 1 (1 - 2 = -1).
                if (collides) direction.rotate90(1 - model.turnOrder * 2);
                
                // draw trail cell
                Image trail;
                // Each step leaves a dot of margin size centred on the new position, fading out
                // over 0.75 seconds before the recycler takes it back.
                trail = imagePool.obtain();
                trail.getColor().a = 1.0f;
                trail.setDrawable(drawable);
                trail.setSize(margin, margin);
                trail.setPosition(position.x, position.y, 1);
                trail.addAction(Actions.sequence(Actions.alpha(0.0f, 0.75f, null), Actions.run(recycler)));
                addActor(trail);
                
                // Compute target vector (first seat position - current position)
                seat = model.game.getSide(0);
                ArrowButton seat0 = seats.get(findSeatIndex(0));
                target.set(seat0.getX(4), seat0.getY(4));
                target.sub(getX(), getY());
                if (seat == 0) {
                    target.set(target.x, margin / 2.0f);
                } else if (seat == 2) {
                    target.set(target.x, getHeight() - margin / 2.0f);
                } else if (seat == 1) {
                    target.set(getWidth() - margin / 2.0f, target.y);
                } else {
                    target.set(margin / 2.0f, target.y);
                }
                
                // check if collides then delay
                if (Math.abs(target.x - position.x) < 50 && Math.abs(target.y - position.y) < 50) {
                    moving = false;
                    timer = -96;
                    return;
                }
                
                // Not yet !!!
                moving = true;
                // Otherwise the next step follows as soon as the timer is non-negative again.
                timer = -1;
            } else {
                // Compute target vector (first seat position - current position)
                seat = model.game.getSide(0);
                ArrowButton seat0 = seats.get(findSeatIndex(0));
                // Same target as in the moving branch, kept in tmp.
                tmp.set(seat0.getX(4), seat0.getY(4));
                tmp.sub(getX(), getY());
                
                if (seat == 0) {
                    tmp.set(tmp.x, margin / 2.0f);
                } else if (seat == 2) {
                    tmp.set(tmp.x, getHeight() - margin / 2.0f);
                } else if (seat == 1) {
                    tmp.set(getWidth() - margin / 2.0f, tmp.y);
                } else {
                    tmp.set(margin / 2.0f, tmp.y);
                }
                
                // compute position & direction
                direction.set(1, 0);
                // The start direction is (1, 0) turned a quarter counter-clockwise side + 2 ×
                // turnOrder times: for side 0 it points right with turnOrder 0 and left with
                // turnOrder 1, and for side 1 with turnOrder 0 it points up.
                seat += model.turnOrder * 2;
                for (int i2 = 0; i2 < seat; i2++)
                    direction.rotate90(1);
                // The start point is 50 past the target along that direction, then moved back one
                // step so the first move lands exactly on it; the run then heads away from seat 0
                // and round the frame.
                target.set(direction);
                target.scl(50.0f);
                target.add(tmp);
                
                direction.scl(speed);
                position.set(-direction.x, -direction.y);
                position.add(target);
                // target ends as the seat point itself; the moving branch recomputes it on every
                // step.
                target.set(tmp);
                
                timer = -1;
                moving = true;
            }
        }
        
        /**
         * Builds the band as quads in parent coordinates, draws them with one batch call, then
         * draws the dots through the group. Each side is a mitred strip from the outer edge to
         * margin inside; on the side of seat 0 the strip is split 43 either side of the button's
         * centre and addBorderVertices fills the gap.
         */
        @Override
        public void draw(final Batch batch, final float parentAlpha) {
            // Compute target vector (first seat position - current position)
            int seat = model.game.getSide(0);
            // As in act, tmp is the bottom centre of the seat 0 button relative to the band; x
            // places the gap on the bottom and top sides, y on the left and right.
            ArrowButton seat0 = seats.get(findSeatIndex(0));
            tmp.set(seat0.getX(4), seat0.getY(4));
            tmp.sub(getX(), getY());
            
            vertexIndex = 0;
            float x = getX(), y = getY(), w = getWidth(), h = getHeight();
            float W = w + x, H = h + y;
            // i2m is the full margin here, so the dots, which run at margin / 2, follow the middle
            // of the band.
            float i2m = margin;
            // Left piece of the south strip: outer corner, outer edge at the gap, inner edge at
            // the gap, then the inner corner, which gives the 45 degree cut.
            if (seat == 0) { // South
                float tgt = tmp.x;
                vertices[vertexIndex] = x;
                vertices[vertexIndex + 1] = y;
                vertexIndex += 5;
                vertices[vertexIndex] = x + tgt - 43; // left
                vertices[vertexIndex + 1] = y;
                vertexIndex += 5;
                vertices[vertexIndex] = x + tgt - 43;
                vertices[vertexIndex + 1] = y + i2m;
                vertexIndex += 5;
                vertices[vertexIndex] = x + i2m;
                vertices[vertexIndex + 1] = y + i2m;
                vertexIndex += 5;
                // Compute turn vertices
                addBorderVertices(2 * model.turnOrder & 0x03, x + tgt - 43, y, i2m);
                // The gap fill written just before this piece uses mode 2 × turnOrder masked to
                // 0..3; east, north and west add 1, 2 and 3, so with turnOrder 0 the sides use
                // modes 0, 1, 2, 3 and with turnOrder 1 they use 2, 3, 0, 1.
                vertices[vertexIndex] = x + tgt + 43;
                vertices[vertexIndex + 1] = y;
                vertexIndex += 5;
                vertices[vertexIndex] = x + w;
                vertices[vertexIndex + 1] = y;
                vertexIndex += 5;
                vertices[vertexIndex] = x + w - i2m;
                vertices[vertexIndex + 1] = y + i2m;
                vertexIndex += 5;
                vertices[vertexIndex] = x + tgt + 43; // right
                vertices[vertexIndex + 1] = y + i2m;
                vertexIndex += 5;
            } else {
                vertices[vertexIndex] = x;
                vertices[vertexIndex + 1] = y;
                vertexIndex += 5;
                vertices[vertexIndex] = x + w;
                vertices[vertexIndex + 1] = y;
                vertexIndex += 5;
                vertices[vertexIndex] = x + w - i2m;
                vertices[vertexIndex + 1] = y + i2m;
                vertexIndex += 5;
                vertices[vertexIndex] = x + i2m;
                vertices[vertexIndex + 1] = y + i2m;
                vertexIndex += 5;
            }
            // East splits on y: the upper piece, then the gap fill anchored on the inner edge,
            // then the lower piece.
            if (seat == 1) { // East
                float tgt = tmp.y;
                vertices[vertexIndex] = x + w - i2m;
                vertices[vertexIndex + 1] = y + h - i2m;
                vertexIndex += 5;
                vertices[vertexIndex] = x + w;
                vertices[vertexIndex + 1] = y + h;
                vertexIndex += 5;
                vertices[vertexIndex] = x + w;
                vertices[vertexIndex + 1] = y + tgt + 43;
                vertexIndex += 5;
                vertices[vertexIndex] = x + w - i2m;
                vertices[vertexIndex + 1] = y + tgt + 43;
                vertexIndex += 5;
                addBorderVertices((2 * model.turnOrder + 1) & 0x03, x + w - i2m, y + tgt - 43, i2m);
                vertices[vertexIndex] = x + w - i2m;
                vertices[vertexIndex + 1] = y + i2m;
                vertexIndex += 5;
                vertices[vertexIndex] = x + w;
                vertices[vertexIndex + 1] = y;
                vertexIndex += 5;
                vertices[vertexIndex] = x + w;
                vertices[vertexIndex + 1] = y + tgt - 43;
                vertexIndex += 5;
                vertices[vertexIndex] = x + w - i2m;
                vertices[vertexIndex + 1] = y + tgt - 43;
                vertexIndex += 5;
            } else {
                vertices[vertexIndex] = x + w - i2m;
                vertices[vertexIndex + 1] = y + i2m;
                vertexIndex += 5;
                vertices[vertexIndex] = x + w;
                vertices[vertexIndex + 1] = y;
                vertexIndex += 5;
                vertices[vertexIndex] = x + w;
                vertices[vertexIndex + 1] = y + h;
                vertexIndex += 5;
                vertices[vertexIndex] = x + w - i2m;
                vertices[vertexIndex + 1] = y + h - i2m;
                vertexIndex += 5;
            }
            if (seat == 2) { // North
                float tgt = tmp.x;
                vertices[vertexIndex] = x;
                vertices[vertexIndex + 1] = y + h;
                vertexIndex += 5;
                vertices[vertexIndex] = x + tgt - 43;
                vertices[vertexIndex + 1] = y + h;
                vertexIndex += 5;
                vertices[vertexIndex] = x + tgt - 43;
                vertices[vertexIndex + 1] = y + h - i2m;
                vertexIndex += 5;
                vertices[vertexIndex] = x + i2m;
                vertices[vertexIndex + 1] = y + h - i2m;
                vertexIndex += 5;
                // Compute turn vertices
                addBorderVertices((2 * model.turnOrder + 2) & 0x03, x + tgt - 43, y + h - i2m, i2m);
                vertices[vertexIndex] = x + tgt + 43;
                vertices[vertexIndex + 1] = y + h;
                vertexIndex += 5;
                vertices[vertexIndex] = x + w;
                vertices[vertexIndex + 1] = y + h;
                vertexIndex += 5;
                vertices[vertexIndex] = x + w - i2m;
                vertices[vertexIndex + 1] = y + h - i2m;
                vertexIndex += 5;
                vertices[vertexIndex] = x + tgt + 43;
                vertices[vertexIndex + 1] = y + h - i2m;
                vertexIndex += 5;
            } else {
                vertices[vertexIndex] = x;
                vertices[vertexIndex + 1] = y + h;
                vertexIndex += 5;
                vertices[vertexIndex] = x + i2m;
                vertices[vertexIndex + 1] = y + h - i2m;
                vertexIndex += 5;
                vertices[vertexIndex] = x + w - i2m;
                vertices[vertexIndex + 1] = y + h - i2m;
                vertexIndex += 5;
                vertices[vertexIndex] = x + w;
                vertices[vertexIndex + 1] = y + h;
                vertexIndex += 5;
            }
            // West mirrors east on the left edge, with its gap fill anchored on the outer edge x.
            if (seat == 3) { // West
                float tgt = tmp.y;
                vertices[vertexIndex] = x;
                vertices[vertexIndex + 1] = y + h;
                vertexIndex += 5;
                vertices[vertexIndex] = x + i2m;
                vertices[vertexIndex + 1] = y + h - i2m;
                vertexIndex += 5;
                vertices[vertexIndex] = x + i2m;
                vertices[vertexIndex + 1] = y + tgt + 43;
                vertexIndex += 5;
                vertices[vertexIndex] = x;
                vertices[vertexIndex + 1] = y + tgt + 43;
                vertexIndex += 5;
                addBorderVertices((2 * model.turnOrder + 3) & 0x03, x, y + tgt - 43, i2m);
                vertices[vertexIndex] = x;
                vertices[vertexIndex + 1] = y;
                vertexIndex += 5;
                vertices[vertexIndex] = x + i2m;
                vertices[vertexIndex + 1] = y + i2m;
                vertexIndex += 5;
                vertices[vertexIndex] = x + i2m;
                vertices[vertexIndex + 1] = y + tgt - 43;
                vertexIndex += 5;
                vertices[vertexIndex] = x;
                vertices[vertexIndex + 1] = y + tgt - 43;
                vertexIndex += 5;
            } else {
                vertices[vertexIndex] = x;
                vertices[vertexIndex + 1] = y + h;
                vertexIndex += 5;
                vertices[vertexIndex] = x + i2m;
                vertices[vertexIndex + 1] = y + h - i2m;
                vertexIndex += 5;
                vertices[vertexIndex] = x + i2m;
                vertices[vertexIndex + 1] = y + i2m;
                vertexIndex += 5;
                vertices[vertexIndex] = x;
                vertices[vertexIndex + 1] = y;
                vertexIndex += 5;
            }
            
            // Clamp in parent interior
            for (int i2 = 0; i2 < vertexIndex; i2 += 5) {
                // Pieces beside the gap can fall outside the band when the button centre is within
                // 43 of a corner; tgt = 20 puts x + tgt - 43 at x - 23, so every vertex is clamped
                // into x to x + w and y to y + h.
                float vx = vertices[i2], vy = vertices[i2 + 1];
                if (vx < x) vx = x;
                else if (vx > W) vx = W;
                if (vy < y) vy = y;
                else if (vy > H) vy = H;
                vertices[i2] = vx;
                vertices[i2 + 1] = vy;
            }
            
            // Band colour is the actor colour with red dropped, green at a quarter and blue at a
            // half, times the parent alpha; it is packed once and copied into slot 2 of every
            // vertex written.
            float color = Color.toFloatBits(0.0f * getColor().r, 0.25f * getColor().g, 0.5f * getColor().b, getColor().a * parentAlpha);
            for (int i2 = 2; i2 < vertexIndex; i2 += 5)
                vertices[i2] = color;
            
            // draw
            batch.draw(region.getTexture(), vertices, 0, vertexIndex);
            
            // Dots are drawn after the band so they appear on top of it.
            super.draw(batch, parentAlpha);
        }
        
        /**
         * Appends three quads (12 vertices) filling the 86-wide gap (2 × 43) that starts at (x,
         * y), in one of four shapes chosen by mode; to is half the band width i2m.
         */
        private void addBorderVertices(final int mode, final float x, final float y, final float i2m) {
            float to = i2m / 2;
            switch (mode) {
                // Modes 0 and 2 lay the gap along x and serve the south and north sides; modes 1
                // and 3 lay it along y for east and west.
                case 0: {
                    vertices[vertexIndex] = x;
                    vertices[vertexIndex + 1] = y + i2m;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x + to;
                    vertices[vertexIndex + 1] = y + to;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x;
                    vertices[vertexIndex + 1] = y;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x;
                    vertices[vertexIndex + 1] = y + to;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x + 2 * 43 - to;
                    vertices[vertexIndex + 1] = y + i2m;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x + 2 * 43;
                    vertices[vertexIndex + 1] = y + i2m;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x + 2 * 43;
                    vertices[vertexIndex + 1] = y + to;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x + 2 * 43;
                    vertices[vertexIndex + 1] = y + to;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x + 2 * 43 - to;
                    vertices[vertexIndex + 1] = y;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x + 2 * 43;
                    vertices[vertexIndex + 1] = y + to;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x + 2 * 43;
                    vertices[vertexIndex + 1] = y + to;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x + 2 * 43;
                    vertices[vertexIndex + 1] = y;
                    vertexIndex += 5;
                }
                break;
                case 1: {
                    vertices[vertexIndex] = x;
                    vertices[vertexIndex + 1] = y;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x + i2m;
                    vertices[vertexIndex + 1] = y;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x + to;
                    vertices[vertexIndex + 1] = y + to;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x + to;
                    vertices[vertexIndex + 1] = y + to;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x;
                    vertices[vertexIndex + 1] = y + 2 * 43;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x;
                    vertices[vertexIndex + 1] = y + 2 * 43 - to;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x + to;
                    vertices[vertexIndex + 1] = y + 2 * 43;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x + to;
                    vertices[vertexIndex + 1] = y + 2 * 43;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x + to;
                    vertices[vertexIndex + 1] = y + 2 * 43;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x + i2m;
                    vertices[vertexIndex + 1] = y + 2 * 43;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x + i2m;
                    vertices[vertexIndex + 1] = y + 2 * 43 - to;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x + i2m;
                    vertices[vertexIndex + 1] = y + 2 * 43 - to;
                    vertexIndex += 5;
                }
                break;
                case 2: {
                    vertices[vertexIndex] = x;
                    vertices[vertexIndex + 1] = y;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x + to;
                    vertices[vertexIndex + 1] = y;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x;
                    vertices[vertexIndex + 1] = y + to;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x;
                    vertices[vertexIndex + 1] = y + to;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x;
                    vertices[vertexIndex + 1] = y + to;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x;
                    vertices[vertexIndex + 1] = y + i2m;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x + to;
                    vertices[vertexIndex + 1] = y + i2m;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x + to;
                    vertices[vertexIndex + 1] = y + i2m;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x + 2 * 43;
                    vertices[vertexIndex + 1] = y + i2m;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x + 2 * 43;
                    vertices[vertexIndex + 1] = y;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x + 2 * 43 - to;
                    vertices[vertexIndex + 1] = y + to;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x + 2 * 43 - to;
                    vertices[vertexIndex + 1] = y + to;
                    vertexIndex += 5;
                }
                break;
                case 3: {
                    vertices[vertexIndex] = x;
                    vertices[vertexIndex + 1] = y + 2 * 43;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x + i2m;
                    vertices[vertexIndex + 1] = y + 2 * 43;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x + to;
                    vertices[vertexIndex + 1] = y + 2 * 43 - to;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x + to;
                    vertices[vertexIndex + 1] = y + 2 * 43 - to;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x;
                    vertices[vertexIndex + 1] = y;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x;
                    vertices[vertexIndex + 1] = y + to;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x + to;
                    vertices[vertexIndex + 1] = y;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x + to;
                    vertices[vertexIndex + 1] = y;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x + to;
                    vertices[vertexIndex + 1] = y;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x + i2m;
                    vertices[vertexIndex + 1] = y + to;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x + i2m;
                    vertices[vertexIndex + 1] = y;
                    vertexIndex += 5;
                    vertices[vertexIndex] = x + i2m;
                    vertices[vertexIndex + 1] = y;
                    vertexIndex += 5;
                }
                break;
            }
        }
        
    }
    
}
