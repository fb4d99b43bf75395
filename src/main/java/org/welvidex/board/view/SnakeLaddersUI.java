/*
 * Draws a snakes-and-ladders board on a 640 by 640 area of 64-pixel cells, gives each player one
 * pawn actor, and animates pawns whenever the model's cardTable slot map reports a move. The class
 * listens to the cardTable as a SlotListener and to a DiceRoller as a DiceListener. On each state
 * change it shows the dice, or rolls them itself for seats not enabled here. Once the dice settle
 * for such a seat, start is called with each rolled move; start plays the snake and ladder sounds,
 * then either rolls at random or hands the trigger to the base class. Jumps listed in
 * model.getLayout() follow straight lines or per-board splines, while ordinary moves walk cell by
 * cell through TileLayout positions.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.math.CatmullRomSpline;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Path;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.IntArray;

import java.lang.reflect.Array;

import org.welvidex.games.SnakesAndLadders;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.board.view.BoardActor;
import org.welvidex.backgammon.widgets.CurlActor;
import org.welvidex.backgammon.widgets.CountedAction;
import org.welvidex.backgammon.widgets.DiceRoller;
import org.welvidex.backgammon.widgets.DiceSkin;
import org.welvidex.backgammon.widgets.DiceWidget;
import org.welvidex.backgammon.widgets.EdgeAligner;
import org.welvidex.backgammon.widgets.EffectActor;
import org.welvidex.backgammon.widgets.HitTestBase;
import org.welvidex.backgammon.widgets.MarginActor;
import org.welvidex.backgammon.widgets.MeshData;
import org.welvidex.backgammon.widgets.MeshSpriteWidget;
import org.welvidex.backgammon.widgets.NullPageEffect;
import org.welvidex.backgammon.widgets.RegionActor;
import org.welvidex.backgammon.widgets.SeatWidget;
import org.welvidex.backgammon.widgets.ShaderLabel;
import org.welvidex.backgammon.widgets.ShadowDiceWidget;
import org.welvidex.backgammon.widgets.ShadowLayer;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

public class SnakeLaddersUI extends ShadowLayer<SnakesAndLadders.SnakesAndLaddersDef, SnakesAndLadders> implements SlotMap.SlotListener, DiceRoller.DiceListener {

	// Pawn scale by the number of pawns sharing a cell
	private final float[] SCALES = new float[]{.9f, .9f, .6f, .525f, .5f, .4f, .35f};
	/**
	 * Indexed first by model.getBoardIndex() and then by the row of model.getLayout() that matched
	 * in movePawn; slots never assigned below stay null.
	 */
	private final Path<Vector2>[][] splines;
	/**
	 * Re-aligns infoTable against the layout on every act frame.
	 */
	private final EdgeAligner wobble;
	/**
	 * Shows the last dice face through setAxis; it starts fully transparent and is faded in by
	 * showDiceFace and out when a new roll begins.
	 */
	private CurlActor statusImage;
	private final SeatWidget rollButton;
	private final DiceWidget dialogSkin;
	public final DiceRoller dialog;
	private final Table infoTable;
	/**
	 * A null snakeSound also silences both ladder sounds, because start checks snakeSound before
	 * every sound branch.
	 */
	private final AssetDescriptor<com.badlogic.gdx.audio.Sound> snakeSound, ladderUpSound, ladderDownSound;

	public SnakeLaddersUI (SnakesAndLadders game,
						   SoundManager manager,
						   MeshData boardPart2,
						   com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion pawnPack,
						   Label.LabelStyle infoStyle,
						   com.badlogic.gdx.graphics.glutils.ShaderProgram boardPart1,
						   com.badlogic.gdx.scenes.scene2d.utils.Drawable infoDrawable,
						   Label.LabelStyle rollStyle,
						   AssetDescriptor<com.badlogic.gdx.audio.Sound> snakeSound,
						   AssetDescriptor<com.badlogic.gdx.audio.Sound> ladderUpSound,
						   AssetDescriptor<com.badlogic.gdx.audio.Sound> ladderDownSound,
						   AssetDescriptor<com.badlogic.gdx.audio.Sound> backgroundDescriptor,
						   AssetDescriptor<com.badlogic.gdx.audio.Sound> soundDescriptor,
						   String image,
						   com.badlogic.gdx.scenes.scene2d.utils.Drawable uiDrawable,
						   Label.LabelStyle prettyStyle,
						   DiceSkin skin) {
		// The TileLayout handed to the base class reads cell occupancy from the same game, so pawn
		// offsets follow the live slot counts.
		super(game, new TileLayout(game), manager, backgroundDescriptor);

		// Generic arrays cannot be created directly, so reflection builds a
		// CatmullRomSpline[4][9]; entries that are never set stay null.
		splines = (CatmullRomSpline<Vector2>[][]) Array.newInstance(CatmullRomSpline.class, 4, 9);
		// Points are in cell units around the board centre; toSpline turns them into board pixels.
		splines[0][0] = toSpline(new Vector2[]{
				new Vector2(-3.5f, 4.5f), new Vector2(-3.3f, 3.8f), new Vector2(-2.8f, 4.1f),
				new Vector2(-1.5f, 3.1f), new Vector2(-1.1f, 2.1f), new Vector2(-0.2f, 1.8f), new Vector2(-.2f, .2f),
				new Vector2(-.5f, -.5f), new Vector2(-.2f, -1), new Vector2(-.6f, -1.5f), new Vector2(-.1f, -2.5f),
				new Vector2(-0.0f, -3.5f), new Vector2(.5f, -3.8f), new Vector2(1.5f, -4.5f)});


		splines[0][1] = toSpline(new Vector2[]{
				new Vector2(3.5f, 4.5f), new Vector2(3f, 4f), new Vector2(3f, 3.2f),
				new Vector2(2.1f, 2.7f), new Vector2(2.2f, 1.8f), new Vector2(1.5f, .4f), new Vector2(1.6f, -.2f),
				new Vector2(1f, -1f), new Vector2(1f, -1.4f), new Vector2(.5f, -1.5f)});

		splines[0][2] = toSpline(new Vector2[]{
				new Vector2(-2.5f, 2.5f), new Vector2(-3.5f, 2.1f), new Vector2(-3f, 1.5f),
				new Vector2(-3.6f, .4f), new Vector2(-3f, -.6f), new Vector2(-3.5f, -1.5f)});

		splines[0][3] = toSpline(new Vector2[]{
				new Vector2(2.5f, 2.5f), new Vector2(3.4f, 2f), new Vector2(2.5f, 1.5f),
				new Vector2(2.1f, 1), new Vector2(2.5f, .5f)});

		splines[0][4] = toSpline(new Vector2[]{
				new Vector2(-1.5f, -1.5f), new Vector2(-2.2f, -1.6f), new Vector2(-2.2f, -2.5f),
				new Vector2(-1.7f, -3f), new Vector2(-1.5f, -3.5f)});

		splines[0][5] = toSpline(new Vector2[]{
				new Vector2(4.5f, -1.5f), new Vector2(3.5f, -1.4f), new Vector2(3.1f, -2f),
				new Vector2(3.2f, -2.7f), new Vector2(2.2f, -2.9f), new Vector2(2.1f, -3.5f),
				new Vector2(1.5f, -3.5f)});

		splines[1][0] = toSpline(new Vector2[]{
				new Vector2(-2.5f, 4.5f), new Vector2(-3.5f, 4f), new Vector2(-3.25f, 3.25f),
				new Vector2(-4.5f, 2.5f)});

		splines[1][1] = toSpline(new Vector2[]{
				new Vector2(.5f, 4.5f), new Vector2(.5f, 4f), new Vector2(-.1f, 3.5f),
				new Vector2(.5f, 2.5f),});

		splines[1][2] = toSpline(new Vector2[]{
				new Vector2(4.5f, 4.5f), new Vector2(3.6f, 4.15f), new Vector2(3.5f, 3.5f),
				new Vector2(4.5f, 2.5f)});

		splines[1][3] = toSpline(new Vector2[]{
				new Vector2(-1.5f, 3.5f), new Vector2(-1.2f, 2.3f), new Vector2(-.8f, 2.0f),
				new Vector2(.0f, 1.1f), new Vector2(.1f, .1f), new Vector2(1.f, -.8f), new Vector2(1.1f, -1.7f),
				new Vector2(2.5f, -2.5f)});

		splines[1][4] = toSpline(new Vector2[]{
				new Vector2(-1.6f, 1.4f), new Vector2(-2.5f, 1.8f), new Vector2(-2.9f, 1f),
				new Vector2(-2.75f, .2f), new Vector2(-3.5f, -.5f)});

		splines[1][5] = toSpline(new Vector2[]{
				new Vector2(-3.6f, .5f), new Vector2(-3.4f, -.2f), new Vector2(-2.8f, .1f),
				new Vector2(-2.4f, -.5f), new Vector2(-2.8f, -.9f), new Vector2(-2.8f, -1.2f),
				new Vector2(-3.5f, -1.5f), new Vector2(-3.4f, -2.5f), new Vector2(-3.5f, -3.5f)});

		splines[1][6] = toSpline(new Vector2[]{
				new Vector2(-1.5f, -.5f), new Vector2(-1f, -.8f), new Vector2(-1f, -1.8f),
				new Vector2(-.3f, -2f), new Vector2(.5f, -2.5f)});

		splines[1][7] = toSpline(new Vector2[]{
				new Vector2(4.5f, -1.5f), new Vector2(4.5f, -2.2f), new Vector2(3.8f, -2.5f),
				new Vector2(3.5f, -3f), new Vector2(3.7f, -3.5f), new Vector2(3.5f, -4.5f)});

		splines[1][8] = toSpline(new Vector2[]{
				new Vector2(1.5f, -3.5f), new Vector2(.5f, -3.5f), new Vector2(.1f, -4.5f),
				new Vector2(-.5f, -4.2f), new Vector2(-1.5f, -4.5f)});

		splines[2][0] = toSpline(new Vector2[]{
				new Vector2(-3.5f, 4.5f), new Vector2(-2.8f, 4f), new Vector2(-3.2f, 3.3f),
				new Vector2(-2.5f, 2.5f)});

		splines[2][1] = toSpline(new Vector2[]{
				new Vector2(.5f, 4.5f), new Vector2(.5f, 4f), new Vector2(-.1f, 3.5f),
				new Vector2(.5f, 2.5f)});

		splines[2][2] = toSpline(new Vector2[]{
				new Vector2(2.5f, 4.5f), new Vector2(3.4f, 4.15f), new Vector2(3.5f, 3.5f),
				new Vector2(2.5f, 2.5f)});

		splines[2][3] = toSpline(new Vector2[]{
				new Vector2(1.5f, 3.5f), new Vector2(1.1f, 2.5f), new Vector2(.5f, 1.8f),
				new Vector2(.6f, 1), new Vector2(-.1f, .3f), new Vector2(-.5f, -.5f), new Vector2(-.1f, -1.1f),
				new Vector2(-.9f, -1.8f), new Vector2(-1.5f, -2.5f)});

		splines[2][4] = toSpline(new Vector2[]{
				new Vector2(-3.6f, 1.5f), new Vector2(-3.4f, -.8f), new Vector2(-2.8f, 1.1f),
				new Vector2(-2.4f, .5f), new Vector2(-2.8f, .1f), new Vector2(-2.8f, -.2f),
				new Vector2(-3.5f, -.5f), new Vector2(-3.4f, -1.5f), new Vector2(-3.5f, -2.5f)});

		splines[2][5] = toSpline(new Vector2[]{
				new Vector2(-1.5f, 1.5f), new Vector2(-2.5f, 1.2f), new Vector2(-2.8f, .7f),
				new Vector2(-3.5f, .8f), new Vector2(-4.5f, .5f)});

		splines[2][6] = toSpline(new Vector2[]{
				new Vector2(1.5f, .5f), new Vector2(2.3f, 0.f), new Vector2(1.2f, -.7f),
				new Vector2(1.5f, -1.5f)});

		splines[2][7] = toSpline(new Vector2[]{
				new Vector2(-1.5f, -3.5f), new Vector2(-.8f, -3.7f), new Vector2(-.5f, -4.3f),
				new Vector2(.7f, -4.2f), new Vector2(1.5f, -4.5f)});

		splines[3][0] = toSpline(new Vector2[]{
				new Vector2(-.5f, 4.5f), new Vector2(-1.2f, 4f), new Vector2(-2.f, 3.8f),
				new Vector2(-2.5f, 3f), new Vector2(-3.5f, 3f), new Vector2(-4.5f, 2.5f)});

		splines[3][1] = toSpline(new Vector2[]{
				new Vector2(1.5f, 4.5f), new Vector2(1.6f, 3.8f), new Vector2(2.4f, 4.1f),
				new Vector2(2.5f, 3f), new Vector2(1.7f, 2.3f), new Vector2(1.7f, 1), new Vector2(2f, .5f),
				new Vector2(2f, -.5f), new Vector2(4.5f, -3.5f)});

		splines[3][2] = toSpline(new Vector2[]{
				new Vector2(3.5f, 3.5f), new Vector2(2.7f, 2.8f), new Vector2(4.5f, 1.5f)});

		splines[3][3] = toSpline(new Vector2[]{
				new Vector2(-3.5f, 3.5f), new Vector2(-2.9f, 2.9f), new Vector2(-2.9f, 1.9f),
				new Vector2(-3.5f, .5f)});

		splines[3][4] = toSpline(new Vector2[]{
				new Vector2(1.5f, 1.5f), new Vector2(.2f, 1.2f), new Vector2(.3f, 0f),
				new Vector2(-.5f, -.2f), new Vector2(-.5f, -1.1f), new Vector2(-1.5f, -1.5f)});

		splines[3][5] = toSpline(new Vector2[]{
				new Vector2(-1.5f, -.5f), new Vector2(-2.2f, -1.1f), new Vector2(.5f, -3.5f)});

		splines[3][6] = toSpline(new Vector2[]{
				new Vector2(-4.5f, -.5f), new Vector2(-3.7f, -.8f), new Vector2(-3.75f, -1.7f),
				new Vector2(-4.1f, -1.9f), new Vector2(-4.5f, -2.5f),});

		splines[3][7] = toSpline(new Vector2[]{
				new Vector2(-2.5f, -2.5f), new Vector2(-2f, -3f), new Vector2(-2f, -3.7f),
				new Vector2(-1.2f, -4), new Vector2(-.5f, -4.5f)});

		// Pieces also count as busy while the dice are rolling
		stateHandler = new CountedAction.Counter() {
			@Override
			public final boolean isEnabled () {
				// A pawn move or a running dice roll counts as busy; onStateChanged reads this to
				// delay showing the dice.
				return super.isEnabled() || SnakeLaddersUI.this.dialog.isRolling();
			}
		};
		this.snakeSound = snakeSound;
		this.ladderUpSound = ladderUpSound;
		this.ladderDownSound = ladderDownSound;
		final int playerCount = game.getConfig().getPlayerCount();
		root.addActor(new MeshSpriteWidget(boardPart2));
		MarginActor centerRect = new MarginActor(-49);
		centerRect.absolute = false;
		centerRect.setSize(640, 640);
		root.addActor(centerRect);

		//Pawns container
		Group container = new Group();
		root.addActor(container);
		this.container = root;

		//Place the pawn actors
		for (int i = 0; i < playerCount; i++) {
			// Node i is player i's pawn; the payload links node and actor so movePawn and
			// onNodeAdded can read the actor back with getPayloadAs.
			final SlotMap.SlotNode node = model.cardTable.getElement(i);
			RegionActor pawn = new RegionActor(node, pawnPack);
			// Widens the touch area well beyond the pawn, which is why onStateChanged brings the
			// active pawn to the front.
			pawn.hitPadding = 64;
			pawn.setStateListener(stateHandler);
			node.setPayload(pawn);
			pawn.addListener(new ClickListener() {
				@Override
				public final void clicked (InputEvent event, float x, float y) {
					// Taps are ignored unless the active seat's flag is set for this UI.
					if (!isFlagSet(model.getActiveMask())) return;
					// Passing null for both arguments cancels touch focus for every listener, so
					// no other pending drag or click finishes after this tap.
					getStage().cancelTouchFocusExcept((com.badlogic.gdx.scenes.scene2d.EventListener) null, (com.badlogic.gdx.scenes.scene2d.Actor) null);
					clearShadows();
					// A playable pawn shows shadows on its possible targets; any other pawn just
					// becomes the selection.
					if (model.isPlayable(node)) {
						showShadowsFor(node);
					} else {
						select(node);
					}
				}
			});

			// Only seats below the player count get a colour from the config; other pawns keep
			// their default colour.
			final int seat = SnakesAndLadders.identity(node.getIndex());
			if (seat < playerCount) {
				pawn.setOriginalColor(model.getConfig().getColor(seat));
			}

			pawn.setHandler(new ShadowDragSource(node));
			dragAndDrop.addSource(pawn.getHandler());
			container.addActor(pawn);
		}
		// With no local player on side 2, the zoom is capped at 0.9.
		if(model.getConfig().countLocalOnSide(2) == 0){
			layout.setMaxZoom(0.9f);
		}
		wobble = new EdgeAligner(layout);
		wobble.sizeMode = 1;

		rollButton = new SeatWidget(this, new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(pawnPack), new ShaderLabel(boardPart1, "", infoStyle), infoDrawable, rollStyle);
		statusImage = skin.createSkinShader();
		//Hide it
		statusImage.getColor().a = 0;
		infoTable = new Table();
		// Both info cells ask for 128 pixels with 8 pixels of padding, so the table stays about
		// 288 by 144.
		infoTable.add(rollButton).prefSize(128).expand().fill().pad(8);
		infoTable.add(statusImage).prefSize(128).expand().fill().pad(8);
		addActor(infoTable);

		//Dice roller
		dialogSkin = new ShadowDiceWidget(new NullPageEffect());
		dialog = new DiceRoller(manager, dialogSkin, soundDescriptor, image, uiDrawable, prettyStyle);

		dialog.setFillParent(true);
		dialog.addDiceListener(this);
		dialog.setVisible(false);
		dialog.setLifted(true, false);
		dialog.addDie(skin);
		addActor(dialog);

		// Registered only after every node has its pawn payload, so the slot callbacks never find
		// a node without an actor.
		model.cardTable.addListener(this);

		addListener(new ClickListener() {
			@Override
			public final void clicked (InputEvent event, float x, float y) {
				// A tap that no pawn handled clears the selection.
				if (isFlagSet(model.getActiveMask()) && !event.isHandled()) {
					select(null);
				}
			}
		});
		relayout();
	}

	/**
	 * Example: the point (-3.5, 4.5) becomes (1, 9) cells and then (64, 576) pixels; the caller's
	 * Vector2 objects are changed in place.
	 */
	private static CatmullRomSpline<Vector2> toSpline (Vector2[] points) {
		// Points are given around the board centre in cells; move them to board pixels
		for (Vector2 p : points) {
			p.add(4.5f, 4.5f);
			p.scl(64);
		}

		// Extra mirrored end points so the spline passes through the first and last points
		Vector2[] path = new Vector2[points.length + 2];
		// Point i moves to path slot i+1, leaving slot 0 and the last slot free for the mirrored
		// end points.
		System.arraycopy(points, 0, path, 1, points.length);
		// The first point is reflected through the second: 2*path[1] - path[2]. Catmull-Rom only
		// passes through inner control points, so without this the curve would begin at the second
		// point.
		path[0] = new Vector2().set(path[1]).sub(path[2]).add(path[1]);
		// The same reflection at the far end; a three-point input such as splines[3][2] ends up
		// with five control points.
		path[path.length - 1] = new Vector2().set(path[path.length - 2]).sub(path[path.length - 3]).add(path[path.length - 2]);
		return new CatmullRomSpline<Vector2>(path, false);
	}

	@Override
	public void dispose () {
		super.dispose();
		// Unhooks from the model before the actors go away, so no later slot change calls back
		// into disposed pawns.
		model.cardTable.removeListener(this);
		dialog.dispose();
		// The dice widget's board part is disposed before the widget itself.
		dialogSkin.getBoardPart().dispose();
		dialogSkin.dispose();
		rollButton.dispose();
		statusImage.dispose();
	}

	@Override
	public final void select (SlotMap.SlotNode node) {
		super.select(node);
		// Shadows are rebuilt right away, with a zero argument, for the new selection.
		refreshShadows(0.0f);
	}

	@Override
	public final boolean canPick (int obj) {
		// Dice can never be picked one at a time in this game.
		return false;
	}

	@Override
	public final void onDieTapped (int obj) {
	}

	@Override
	public final void onRollStart () {
	}

	//Plays the rolled moves once the dice settle, unless the active seat is driven by this UI

	@Override
	public final void onAllSettled (boolean rolled) {
		// The moves are applied only after a real roll, and only for a seat this UI does not
		// drive.
		if (rolled && !isFlagEnabled(model.getActiveMask())) {
			for (int i = 0; i < dialog.dice.size; i++) {
				// Each die's result picks its entry in playerMoves, which is applied without zoom
				// or instant mode.
				start(model.playerMoves.getIndexed(i, dialog.getDieResult(i)), false, false);
			}
		}
	}


	@Override
	public final void start (int trigger, boolean zoom, boolean instant) {
		// A trigger listed in rules plays the snake sound.
		if (snakeSound != null && model.rules.hasValue(trigger)) {
			manager.playSound(snakeSound);
		}
		if (snakeSound != null && model.pathGroups.hasValue(trigger)) {
			manager.playSound(snakeSound);
			final IntArray path = model.pathGroups.getSteps(trigger);
			// The last step of the path decides the ladder sound by comparing its pile index with
			// its target. Example: from 20 to 41 plays ladderUpSound after 0.5 s, from 41 to 20
			// plays ladderDownSound after 0.3 s, and equal cells play neither.
			final int last = path.get(path.size - 1);
			final int fromCell = model.rules.getPileIndex(last);
			final int toCell = model.rules.getTarget(last);
			if (toCell > fromCell) {
				addAction(Actions.delay(0.5f, manager.createPlaySoundAction(ladderUpSound)));
			}
			if (toCell < fromCell) {
				addAction(Actions.delay(0.3f, manager.createPlaySoundAction(ladderDownSound)));
			}
		}
		// An instant trigger that is a dice move becomes a random roll instead of a direct move.
		if (instant && model.playerMoves.hasValue(trigger)) {
			dialog.rollRandom();
		} else {
			super.start(trigger, zoom, instant);
		}
	}

	@Override
	public final void onStateChanged () {
		super.onStateChanged();
		// The pawn of the player to move lies over the others, so a touch where their widened
		// touch areas overlap (a shared cell, the next one) takes it, for a drag as for a tap.
		if (model.getActiveMask() != 0)
			((EffectActor) model.cardTable.getElement(Integer.numberOfTrailingZeros(model.getActiveMask())).getPayloadAs()).toFront();
		// With no pending dice move, the dice are faded out and hidden and the model's current
		// dice value stays on show.
		if (!model.anyMatch(model.playerMoves)) {
			com.badlogic.gdx.Gdx.app.debug("SnakeNLaddersUI", "Move pawns");
			dialog.releaseAll();
			dialog.clearActions();
			dialog.addAction(Actions.sequence(
					Actions.fadeOut(0.4f, Interpolation.fade),
					Actions.visible(false)
			));
			showDiceFace(model.getDiceValue());
		} else {
			// A roll is due: the old face fades out, any shadows are cleared, and the dice are
			// released before rolling.
			statusImage.clearActions();
			statusImage.addAction(Actions.fadeOut(0.4f, Interpolation.fade));
			//Hide shadows
			clearShadows();
			dialog.releaseAll();
			//Schedule show dialog
			final boolean rollEnabled = isFlagEnabled(model.getActiveMask());
			// Seats not enabled here get a hidden dialog that rolls on its own, while an enabled
			// seat gets the dialog shown for the user.
			if (!rollEnabled) {
				dialog.setShown(false);
				dialog.rollAll();
			} else {
				dialog.setShown(true);
			}
			// The lowest set bit of the active mask gives the seat, for example mask 0b0100 gives
			// seat 2, and its side times 90 degrees turns the dice toward that player.
			dialog.setTargetAngle(model.getConfig().getSide(Integer.numberOfTrailingZeros(model.getActiveMask())) * 90, false);

			// A hidden dialog is made transparent first so the fade-in starts from nothing rather
			// than jumping in.
			if (!dialog.isVisible()) dialog.getColor().a = 0;
			dialog.clearActions();
			// Waits half a second while pawns are still moving or dice are still rolling,
			// otherwise shows the dice at once.
			float delay = stateHandler.isEnabled() ? 0.5f : 0;
			dialog.addAction(Actions.sequence(
					Actions.delay(delay),
					Actions.visible(true),
					Actions.fadeIn(0.4f, Interpolation.fade)
			));

		}
	}

	@Override
	public final void onDieResult (int cnt, int n) {
		showDiceFace(n);
	}

	private void showDiceFace (int n) {
		// Zero means no value to show, so the face stays as it is.
		if (n == 0) return;
		// Faces are zero-based: a roll of 6 selects axis 5.
		statusImage.setAxis(n - 1);
		statusImage.addAction(Actions.fadeIn(0.4f, Interpolation.pow2Out));
	}

	@Override
	public void act (float delta) {
		super.act(delta);
		// Runs after super.act so the table follows the layout as it stands after this frame's
		// updates.
		wobble.align(infoTable);
	}

	@Override
	public final void onNodeChanged (SlotMap.SlotNode node, int prevSlot, int newSlot, Object target) {
		//Animate the moved pawn from its previous slot
		movePawn(node, prevSlot);

		//Re-layout the pawns left on the previous cell

		for (SlotMap.SlotNode t = model.cardTable.getSlotHead(model.cardTable.slotOf(prevSlot)); t != null; t = t.getNext()) {
			// The moved pawn is skipped because it has already animated from prevSlot.
			if (t == node) {
				continue;
			}
			movePawn(t, t.getKey());
		}

		//Re-layout the pawns sharing the new cell
		for (SlotMap.SlotNode t = model.cardTable.getSlotHead(model.cardTable.slotOf(node.getKey())); t != null; t = t.getNext()) {
			if (t == node) {
				continue;
			}
			movePawn(t, t.getKey());
		}

	}

	private void movePawn (SlotMap.SlotNode node, int slot) {
		// The actor must have been set as the node's payload in the constructor.
		EffectActor pawn = (EffectActor) node.getPayloadAs();

		// Scale comes from the pawn count of its current cell: one pawn gives .9, two give .6,
		// three give .525, up to six which gives .35.
		int scaleIndex = model.cardTable.getSlotCount(model.cardTable.slotOf(node.getKey()));
		pawn.getTimeline().schedule(0, 8, Actions.scaleTo(SCALES[scaleIndex], SCALES[scaleIndex], 0.5f, null));

		int newCell = model.cardTable.slotOf(node.getKey());
		int oldCell = model.cardTable.slotOf(slot);

		// Each layout row lists a jump by start cell and end cell; the matching row index also
		// selects the spline.
		final int[][] layout = model.getLayout();
		for (int i = 0; i < layout.length; i++) {
			if (oldCell == layout[i][0] && newCell == layout[i][1]) {
				// An upward jump slides straight to the pawn's place in the new cell.
				if (newCell > oldCell) {
					layout2.getCellPosition(newCell, model.cardTable.indexInSlot(node.getKey()), scratch);
					pawn.moveTo(.5f, scratch.x, scratch.y, true);
				} else {
					layout2.getCellPosition(newCell, model.cardTable.indexInSlot(node.getKey()), scratch);
					// A downward jump follows the board's spline for this row and then settles
					// into its slot position.
					pawn.moveAlongPath(.4f, splines[model.getBoardIndex()][i], .8f);
					pawn.moveToPosition(1.2f, scratch.x, scratch.y, true, .1f);
				}
				return;
			}
		}
		//Direct move
		if (newCell != oldCell) {
			// Only walks of one to six cells are animated step by step; longer or same-cell moves
			// fall through to a direct placement.
			final int hops = newCell - oldCell;
			if (Math.abs(hops) <= 6) {
				// The whole walk lasts about half a second, so each cell takes 0.5 divided by the
				// hop count, for example 0.125 s for four hops.
				final float step = 0.5f / Math.abs(hops);
				layout2.getCellPosition(oldCell, 0, scratch);
				int curr = oldCell;
				int segCells = 0;
				float segDirX = 0, segDirY = 0;
				float segStart = 0;
				// Consecutive steps in the same direction are merged into one move
				while (curr != newCell) {
					layout2.getCellPosition(curr, 0, scratch);
					final float x0 = scratch.x, y0 = scratch.y;
					// Steps go one cell at a time toward the target, in either direction.
					curr = (oldCell < newCell ? 1 : -1) + curr;
					layout2.getCellPosition(curr, 0, scratch);
					final float dirX = Math.signum(scratch.x - x0);
					final float dirY = Math.signum(scratch.y - y0);
					if (dirX == segDirX && dirY == segDirY) {
						segCells++;
					} else {
						// On a change of direction the finished run moves the pawn to the corner
						// cell x0, y0; the very first step has no run to flush because the
						// direction starts at zero.
						if (segCells > 0) {
							float dur = segCells * step;
							pawn.moveToPosition(segStart, x0, y0, true, dur - 0.001f);
							segStart += dur;
						}
						segDirX = dirX;
						segDirY = dirY;
						segCells = 1;
					}
				}
				if (segCells > 0) {
					// The last run ends at the pawn's offset inside the destination cell rather
					// than at slot 0.
					layout2.getCellPosition(curr, model.cardTable.indexInSlot(node.getKey()), scratch);
					pawn.moveToPosition(segStart, scratch.x, scratch.y, true, segCells * step - 0.001f);
				}
				return;
			}
		}
		// Same-cell moves and long moves go straight to the final slot position.
		layout2.getCellPosition(newCell, model.cardTable.indexInSlot(node.getKey()), scratch);

		pawn.moveTo(0, scratch.x, scratch.y, true);
	}

	@Override
	public final void onNodeAdded (SlotMap.SlotNode item) {
		super.onNodeAdded(item);
		// A newly added pawn takes its scale at once, without animation, from the count of its
		// cell.
		int scaleIndex = model.cardTable.getSlotCount(model.cardTable.slotOf(item.getKey()));
		((EffectActor) item.getPayloadAs()).setScale(SCALES[scaleIndex]);
	}

	@Override
	public final void computeBounds (Rectangle box) {
		// Ten cells of 64 pixels give the 640-pixel board square.
		box.set(0, 0, 640, 640);
	}

	/**
	 * Maps board pixels to cell indices and cell indices to pawn positions on a 10 by 10 grid of
	 * 64-pixel cells.
	 */
	final static class TileLayout extends HitTestBase {

		private SnakesAndLadders game;

		TileLayout (SnakesAndLadders game) {
			this.game = game;
		}

		@Override
		public final int indexAt (float x, float y) {
			// Tests the 100 cells as 64 by 64 pixel squares.
			return findHitIndex(x, y, 10 * 10, 64, 64);
		}

		@Override
		public final void getCellPosition (int index, int scopeIndex, Vector2 pos) {
			// Example: index 15 is row 1 and column 5; row 1 is odd, so the column becomes 4 and
			// the base position is (256, 64).
			int x = index % 10;
			int y = index / 10;
			// Odd rows run right to left
			if ((y & 1) != 0) {
				x = 9 - x;
			}
			// The offset chosen below depends on how many pawns share the cell and on this pawn's
			// place among them.
			final int cnt = game.cardTable.getSlotCount(index);
			pos.set(x * 64, y * 64);
			// With 0 or 1 pawn, or more than 6, the base position is used unchanged, and so is any
			// scopeIndex with no matching case.
			switch (cnt) {
				case 0:
					break;
				case 1:
					break;
				case 2:
					// Two pawns sit on a diagonal, 12 pixels each way from the base point.
					if (scopeIndex == 0) pos.add(12, 12);
					if (scopeIndex == 1) pos.sub(12, 12);
					break;
				case 3:
					// Three pawns form a triangle, one above and two lower ones to the sides.
					if (scopeIndex == 0) pos.add(0, 14);
					if (scopeIndex == 1) pos.add(-16 + 1, -16 + 3);
					if (scopeIndex == 2) pos.add(16 - 1, -16 + 3);
					break;
				case 4:
					if (scopeIndex == 0) pos.add(-16 + 2, 16 - 2);
					if (scopeIndex == 1) pos.add(16 - 2, 16 - 2);
					if (scopeIndex == 2) pos.add(-16 + 2, -16 + 2);
					if (scopeIndex == 3) pos.add(16 - 2, -16 + 2);
					break;
				case 5:
					// With five pawns, index 0 stays at the base point and the others go to the
					// four diagonal corners 16 pixels out.
					if (scopeIndex == 1) pos.add(-16, 16);
					if (scopeIndex == 2) pos.add(16, 16);
					if (scopeIndex == 3) pos.add(-16, -16);
					if (scopeIndex == 4) pos.add(16, -16);
					break;
				case 6:
					// two columns of three, at y offsets 20, 0 and -20
					if (scopeIndex == 0) pos.add(-16 + 2, 20);
					if (scopeIndex == 1) pos.add(-16 + 2, 0);
					if (scopeIndex == 2) pos.add(-16 + 2, -20);
					if (scopeIndex == 3) pos.add(16 - 2, 20);
					if (scopeIndex == 4) pos.add(16 - 2, 0);
					if (scopeIndex == 5) pos.add(16 - 2, -20);
					break;
			}
		}

		@Override
		public final Rectangle getBounds () {
			// Each call returns a new Rectangle, so callers may change it freely.
			return new Rectangle(0, 0, 640, 640);
		}

		@Override
		public final Vector2 getExtraSize () {
			return new Vector2(640, 640);
		}
	}
}
