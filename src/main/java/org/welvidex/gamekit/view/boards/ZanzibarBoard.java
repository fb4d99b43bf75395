/*
 * Keeps three 3D dice, a score panel, a roll label and three action buttons in step with a
 * ZanzibarGame model. Model value changes go through onValueChanged, which moves the dice to the
 * model's faces and rewrites the labels. State changes go through onStateChanged, which readies
 * unlocked dice for a fling on a local roll turn, turns the table toward the active player, fades
 * buttons in or out and lays out the children. In the other direction, settled dice, die taps and
 * button clicks become model actions through start, and all three are held back while diceGroup is
 * rolling.
 */
package org.welvidex.gamekit.view.boards;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.widgets.BaseGroup;
import org.welvidex.backgammon.widgets.CountedAction;
import org.welvidex.backgammon.widgets.DepthMapRenderer;
import org.welvidex.backgammon.widgets.DiceBoardScene;
import org.welvidex.backgammon.widgets.DiceRoller;
import org.welvidex.backgammon.widgets.DiceSkin;
import org.welvidex.backgammon.widgets.ShaderLabel;
import org.welvidex.games.ZanzibarGame;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

/**
 * Board view for the three-dice chip game. The dice roll on the 3D table; a tap on a settled die
 * locks or frees it, and the mark, bet and continue buttons play the other actions. A framed
 * panel lists each player's chips and last combination.
 */
public final class ZanzibarBoard extends BaseGroup<ZanzibarGame.ZanzibarProfile, ZanzibarGame> implements IntValueArray.ValueListener, DiceRoller.DiceListener {

    /**
     * Holds exactly three dice, added in the constructor; die i here is face i of model.getDie(i)
     * and lock i of model.isLocked(i).
     */
    public final DiceRoller diceGroup;
    private final DepthMapRenderer diceModel;
    private final DiceSkin diceSkin;

    private final Table scorePanel;
    /**
     * These label arrays are indexed by the config's player index and sized to its player count,
     * so they match every loop over getPlayerCount().
     */
    private final Label[] nameLabels;
    private final Label[] chipLabels;
    private final Label[] comboLabels;
    private final Label rollLabel;
    private final Label potLabel;

    /**
     * Each button's shown actor is its holder, kept as the button's user object by addButton;
     * showButton and layoutChildren work on the holder, not on the button.
     */
    private final Actor continueButton;
    private final Actor markButton;
    private final Actor betButton;

    /**
     * A scratch colour reused for every name label on each update, so updateLabels allocates no
     * Color.
     */
    private final Color tintColor = new Color();

    public ZanzibarBoard(final ZanzibarGame model, SoundManager manager, Label.LabelStyle smallStyle, Label.LabelStyle largeStyle,
                         ShaderProgram shader, Drawable frame, Label.LabelStyle panelStyle, AssetDescriptor<Sound> errorSound,
                         AssetManager am, AssetDescriptor<Model> tableModel, AssetDescriptor<Texture> boardTexture, AssetDescriptor<Texture> glassTexture,
                         AssetDescriptor<Sound> rollSound, String flingText, TextureRegionDrawable white, Drawable hand, Label.LabelStyle flingStyle,
                         Drawable buttonFrame, Actor continueButton, Actor markButton, Actor betButton, DiceSkin diceSkin) {
        super(model, manager, errorSound);

        // Model steps wait while a die is still rolling.
        stateHandler = new CountedAction.Counter() {
            @Override
            public boolean isEnabled() {
                return super.isEnabled() || ZanzibarBoard.this.diceGroup.isRolling();
            }
        };
        model.state.addListener(this);
        this.diceSkin = diceSkin;

        diceModel = new DepthMapRenderer(new DiceBoardScene(am, tableModel, boardTexture, glassTexture));
        diceGroup = new DiceRoller(manager, diceModel, rollSound, flingText, hand, flingStyle);
        diceGroup.addDiceListener(this);
        for (int i = 0; i < 3; i++) {
            diceGroup.addDie(diceSkin);
        }
        addActor(diceGroup);

        /* Score panel: one row per player with its name, chips and combination */
        final int n = model.getConfig().getPlayerCount();
        nameLabels = new Label[n];
        chipLabels = new Label[n];
        comboLabels = new Label[n];
        scorePanel = new Table();
        scorePanel.setBackground(frame);
        scorePanel.pad(4f);
        for (int i = 0; i < n; i++) {
            nameLabels[i] = new Label(model.getConfig().getPlayer(i).getName(), panelStyle);
            // These start empty and are filled by updateLabels, reached at the end of the
            // constructor through onValueChanged(-1).
            chipLabels[i] = new ShaderLabel(shader, "", smallStyle);
            comboLabels[i] = new ShaderLabel(shader, "", smallStyle);
            scorePanel.add(nameLabels[i]).left().expandX().padRight(8f);
            scorePanel.add(chipLabels[i]).right().padRight(8f);
            scorePanel.add(comboLabels[i]).right().row();
        }
        potLabel = new ShaderLabel(shader, "", smallStyle);
        // The pot spans all three columns, under the last player row.
        scorePanel.add(potLabel).colspan(3).center().row();
        addActor(scorePanel);

        rollLabel = new ShaderLabel(shader, "", largeStyle);
        rollLabel.setAlignment(Align.center);
        // The roll label is added after the dice, so it draws over them; with touches disabled,
        // taps on it still reach the dice beneath.
        rollLabel.setTouchable(Touchable.disabled);
        addActor(rollLabel);

        /* Action buttons */
        this.continueButton = continueButton;
        this.markButton = markButton;
        this.betButton = betButton;
        // A null background adds the continue button unframed, so its holder is the button itself;
        // mark and bet are wrapped in a 96 by 40 framed table.
        addButton(continueButton, null, model.nextDealIndex);
        addButton(markButton, buttonFrame, model.markIndex);
        addButton(betButton, buttonFrame, model.betIndex);

        // Passing -1 gets past the die filter in onValueChanged for all three dice, so faces and
        // labels match the model before the first change event.
        relayout();
        onValueChanged(-1);
    }

    /**
     * The button plays the given action when it is legal and the turn is a local player's.
     */
    private void addButton(final Actor button, final Drawable background, final int action) {
        final Actor target;
        if (background != null) {
            Table framed = new Table();
            framed.setBackground(background);
            framed.add(button).size(96f, 40f);
            target = framed;
        } else {
            target = button;
        }
        target.setTouchable(Touchable.enabled);
        target.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                manager.playClick();
                if (isFlagSet(model.getActiveMask()) && model.containsPending(action) && !diceGroup.isRolling()) {
                    start(action, true, false);
                }
            }
        });
        target.setVisible(false);
        addActor(target);
        // For the continue button this stores the button as its own holder, so holderOf works the
        // same for all three.
        button.setUserObject(target);
    }

    private static Actor holderOf(Actor button) {
        return (Actor) button.getUserObject();
    }

    @Override
    public void dispose() {
        super.dispose();
        model.state.removeListener(this);
        diceGroup.dispose();
        diceModel.getBoardPart().dispose();
        diceModel.dispose();
    }

    @Override
    protected void computeBounds(Rectangle out) {
    }

    @Override
    public float getBorderWidth() {
        // The score panel sits beside the dice only in landscape; in portrait it sits above them,
        // so it adds no side border there.
        return getWidth() > getHeight() ? scorePanel.getWidth() : 0f;
    }

    /* Model values: dice faces (0-2), rolls (3-4), phase (5), locks (6), combinations (7+) */
    @Override
    public void onValueChanged(int index) {
        for (int i = 0; i < 3; i++) {
            // A die is synced on a full refresh (-1), on a change to its own face index, or on
            // index 6, where a change to the locks touches all three dice.
            if (index != -1 && index != i && index != 6) continue;
            final DiceRoller.Die die = diceGroup.getDie(i);
            final int face = model.getDie(i);
            if (face <= 0) {
                // No face yet: the die goes back to the cup unless it is in the air.
                if (!die.isFree() && !die.parked) diceGroup.releaseDie(i);
            } else if (die.parked || die.result != face) {
                diceGroup.releaseDie(i);
                diceGroup.dropDie(i);
                diceGroup.setDieResult(i, face);
            }
        }
        updateLabels();
    }

    private void updateLabels() {
        final int n = model.getConfig().getPlayerCount();
        for (int i = 0; i < n; i++) {
            chipLabels[i].setText(Integer.toString(model.getRules().getSlotValue(i)));
            final int a0 = model.getPackedDie(i, 0);
            // A zero first packed value shows "-"; when onFinish() is 0 only that value is shown,
            // otherwise all three packed values, space-separated.
            if (a0 == 0) {
                comboLabels[i].setText("-");
            } else if (model.onFinish() == 0) {
                comboLabels[i].setText(Integer.toString(a0));
            } else {
                comboLabels[i].setText(a0 + " " + model.getPackedDie(i, 1) + " " + model.getPackedDie(i, 2));
            }
            tintColor.set(model.getConfig().getColor(i));
            // Players who are not active get 60% brightness in red, green and blue, with alpha
            // unchanged.
            if (!model.isActive(i)) tintColor.mul(0.6f, 0.6f, 0.6f, 1f);
            nameLabels[i].setColor(tintColor);
        }
        // The pot count appears only when onFinish() returns 1; in any other case the label is
        // emptied.
        potLabel.setText(model.onFinish() == 1 ? Integer.toString(model.getRemaining()) : "");
        // The roll count, then the three faces with the locked ones in brackets, e.g. "1 / 3  [4] 2 [1]".
        final StringBuilder text = new StringBuilder();
        text.append(model.getRollCount()).append(" / ").append(model.getMaxRolls()).append(' ');
        // The faces are appended only once die 0 has a face; before that the text is just the
        // count, such as "0 / 3 ".
        for (int i = 0; i < 3 && model.getDie(0) > 0; i++) {
            text.append(' ');
            if (model.isLocked(i)) text.append('[').append(model.getDie(i)).append(']');
            else text.append(model.getDie(i));
        }
        rollLabel.setText(text);
        // Packing resizes the label to the new text, because layoutChildren places it by its
        // height.
        rollLabel.pack();
    }

    @Override
    public void onStateChanged() {
        super.onStateChanged();
        final boolean local = isFlagSet(model.getActiveMask());
        // The active player is the lowest set bit of the mask: a mask of 0b100 gives player 2.
        final int player = Integer.numberOfTrailingZeros(model.getActiveMask());

        if (local && model.anyMatch(model.rollAction)) {
            // The dice that are not locked are held for the next fling; locked dice stay on the
            // table. Dice still in the air are left alone.
            if (!diceGroup.isRolling()) {
                diceGroup.reset();
                for (int i = 0; i < 3; i++) {
                    if (!model.isLocked(i)) diceGroup.rollDie(i);
                }
            }
            diceGroup.setShown(false);
        } else {
            diceGroup.setShown(true);
        }
        if (model.getConfig().getPlayerCount() > 1) {
            // With one player the angle is left as it is; otherwise the table turns by 90 degrees
            // per side, so side 2 gives 180.
            diceGroup.setTargetAngle(model.getConfig().getSide(player) * 90, false);
        }

        showButton(continueButton, local && model.containsPending(model.nextDealIndex));
        showButton(markButton, local && model.containsPending(model.markIndex));
        showButton(betButton, local && model.containsPending(model.betIndex));

        layoutChildren();
        updateLabels();
    }

    private void showButton(Actor button, boolean shown) {
        final Actor holder = holderOf(button);
        // Clearing first stops an earlier fade, such as a fade-out ending in visible(false), from
        // hiding a button just shown again.
        holder.clearActions();
        if (shown) {
            // Only a hidden holder restarts from alpha 0; one already visible fades in from its
            // current alpha, so it does not flicker.
            if (!holder.isVisible()) holder.getColor().a = 0f;
            holder.setVisible(true);
            holder.addAction(Actions.fadeIn(0.4f, Interpolation.fade));
        } else if (holder.isVisible()) {
            holder.addAction(Actions.sequence(Actions.fadeOut(0.4f, Interpolation.fade), Actions.visible(false)));
        }
    }

    private void layoutChildren() {
        final float width = getWidth();
        final float height = getHeight();
        // Packing sizes the panel to its rows before its height and width are used for placement.
        scorePanel.pack();
        if (width > height) {
            // Landscape: the panel takes the left strip, the dice the rest.
            scorePanel.setPosition(0, height - scorePanel.getHeight());
            diceGroup.setBounds(scorePanel.getWidth(), 0, width - scorePanel.getWidth(), height);
        } else {
            // Portrait: the panel takes the top edge and the dice the whole width below it.
            scorePanel.setPosition(0, height - scorePanel.getHeight());
            diceGroup.setBounds(0, 0, width, height - scorePanel.getHeight());
        }
        // The roll label is centred on the dice area's middle, with its centre one label height
        // above the dice area's bottom.
        rollLabel.setPosition(diceGroup.getX(Align.center), diceGroup.getY() + rollLabel.getHeight(), Align.center);

        // The three buttons sit side by side along the bottom of the dice area.
        float x = diceGroup.getX(Align.center);
        // The buttons' bottoms are two label heights above the dice area's bottom; mark ends 8
        // left of centre and bet starts 8 right of it, leaving a 16-unit gap where continue is
        // centred.
        final float y = diceGroup.getY() + rollLabel.getHeight() * 2f;
        final Actor mark = holderOf(markButton), bet = holderOf(betButton), cont = holderOf(continueButton);
        // Packing the framed tables gives them their size, so the right and left alignments below
        // line them up by their real edges.
        if (mark instanceof Table) ((Table) mark).pack();
        if (bet instanceof Table) ((Table) bet).pack();
        mark.setPosition(x - 8f, y, Align.bottomRight);
        bet.setPosition(x + 8f, y, Align.bottomLeft);
        cont.setPosition(x, y, Align.bottom);
    }

    /* DiceListener */
    @Override
    public void onDieResult(int die, int value) {
    }

    @Override
    public void onAllSettled(boolean success) {
        // A settle counts only if it succeeded, on a local player's turn and while a roll action
        // is available; any other settle is ignored.
        if (!success || !isFlagSet(model.getActiveMask()) || !model.anyMatch(model.rollAction)) return;
        // Locked dice keep the model face; the others take the face they landed on.
        final int[] faces = new int[3];
        for (int i = 0; i < 3; i++) {
            // Dice were not flung when locked, so their landed result is not used for them.
            faces[i] = model.isLocked(i) ? model.getDie(i) : diceGroup.getDieResult(i);
        }
        // The three faces map to one indexed roll action; a combination the model does not list as
        // pending is not played, and attach(null) runs instead.
        final int action = model.rollAction.getIndexed(faces[0], faces[1], faces[2]);
        if (model.containsPending(action)) start(action, false, false);
        else attach(null);
    }

    @Override
    public boolean canPick(int die) {
        // Locked dice stay on the table, so only free dice can be picked for a fling.
        return isFlagSet(model.getActiveMask()) && model.anyMatch(model.rollAction) && !model.isLocked(die);
    }

    @Override
    public void onDieTapped(int die) {
        // Taps are ignored off a local turn and while any die is rolling, so a lock cannot change
        // under a roll in flight.
        if (!isFlagSet(model.getActiveMask()) || diceGroup.isRolling()) return;
        // setLocked gives the action index that flips this die's lock: locking a free die or
        // freeing a locked one.
        final int action = model.lockAction.setLocked(die, !model.isLocked(die));
        if (model.containsPending(action)) start(action, true, false);
        else attach(null);
    }

    @Override
    public void onRollStart() {
    }
}
