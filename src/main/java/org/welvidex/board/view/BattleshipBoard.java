/*
 * Draws the two Battleship grids as scene2d actors and turns clicks, drags and model slot changes
 * into moves, missile flights, explosions and sounds. The constructor builds one PlayerBoard per
 * seat inside the nested Layout, which maps cells to board coordinates and back. It also gives
 * each of the first 260 cardTable nodes a PawnActor payload in one of two additive-blended layers.
 * A click on a cell finds a pending shot for that cell and sends it to fireMissile. Near the end
 * of the flight, the missile host calls start again, and firingMove lets that second call through
 * to the superclass. onNodeChanged and onStateChanged then restyle ships, markers, boards and the
 * dialog from model state, and every missile and explosion brackets its lifetime with a
 * stateHandler acquire and release.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.SnapshotArray;

import org.welvidex.backgammon.widgets.HitTestBase;
import org.welvidex.backgammon.widgets.ShadowLayer;
import org.welvidex.backgammon.widgets.PawnActor;
import org.welvidex.backgammon.widgets.PawnMover;
import org.welvidex.backgammon.widgets.SeatWidget;
import org.welvidex.backgammon.widgets.ShaderLabel;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.games.Battleship;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;
import org.welvidex.dpifont.SnappingLabel;

/**
 * Battleship board rendering and interaction.
 */
public final class BattleshipBoard extends ShadowLayer<Battleship.BattleshipInfo, Battleship>
		implements SlotMap.SlotListener {

	/* Sprites */
	private static final String[] SHIP_SPRITES = { "patrol-top",
			"destroyer-top",
			"submarine-top",
			"battleship-top",
			"aircraft-carrier-top",
			"patrol-side",
			"destroyer-side",
			"submarine-side",
			"battleship-side",
			"aircraft-carrier-side" };

	/* Nodes */
	private final PawnMover                                           pawnMover;
	/**
	 * Table holding the title, the message and the rematch and next buttons. onStateChanged
	 * centres it over the opponent's board during placement.
	 */
	private final Table                                               dialog;
	/**
	 * Shown during placement whenever the dialog is hidden because the active seat is not played
	 * locally.
	 */
	private final ShaderLabel waitLabel;

	/* Sounds */
	private final AssetDescriptor<com.badlogic.gdx.audio.Sound>                  launchSound;
	/**
	 * Played once for each segment of a sunk ship, and for a plain hit if actCount is still 0.
	 */
	private final AssetDescriptor<com.badlogic.gdx.audio.Sound>                  hitSound;
	/**
	 * Played when a marker lands on a slot with no ship.
	 */
	private final AssetDescriptor<com.badlogic.gdx.audio.Sound>                  missSound;
	/**
	 * Played when a ship moves between slots during placement.
	 */
	private final AssetDescriptor<com.badlogic.gdx.audio.Sound>                  moveSound;

	/* Missile fire */
	private final TextureAtlas                      atlas;
	/**
	 * Ships owned by seat k go into layer k and markers owned by seat k go into layer 1 - k, so
	 * each layer shows one board's fleet together with the shots landing on it.
	 */
	private final Group[]                      pawnLayers;
	/**
	 * Pending move whose missile is in flight, or -1 if there is none. Board clicks are ignored
	 * while it is set, and start uses it to recognise the replayed call coming from the missile
	 * host.
	 */
	private       int                                                      firingMove         = -1;
	/**
	 * Tint applied to ship-list icons of sunk ships by updateShipIcons.
	 */
	private final Color                                                    sunkIconColor         = new Color(1f, 0.4f, 0.4f, 1f);
	/**
	 * Tint given to sunk ship pawns, both when they sink in onNodeChanged and as their original
	 * colour in onStateChanged.
	 */
	private final Color sunkShipColor         = new Color(1f, 0.8f, 0.8f, 0.75f);
	/**
	 * Colour of a marker whose slot holds a ship, applied from its getDrawable.
	 */
	private final Color hitColor       = new Color(1f, 0.6f, 0.6f, 0.85f);
	/**
	 * Frames of the "explosion-small" atlas regions, played by explode at 40 frames per second.
	 */
	private final Array<com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable>                                explosionFrames;
	/**
	 * Scratch vector shared by explode, fireMissile and onStateChanged; each caller reads it right
	 * after filling it.
	 */
	private final Vector2 tmp              = new Vector2();

	public BattleshipBoard(final Battleship model,
			SoundManager canvasViewPort,
			TextureAtlas atlas,
			Label.LabelStyle scoreLabelStyle, Label.LabelStyle superinfoLabelStyle, ShaderProgram monochromeShader,
			Label.LabelStyle infoLabelStyle, Drawable boardCellBack, Label.LabelStyle letterLabelStyle,
			AssetDescriptor<com.badlogic.gdx.audio.Sound> soundLaserh, AssetDescriptor<com.badlogic.gdx.audio.Sound> soundLaserv, AssetDescriptor<com.badlogic.gdx.audio.Sound> soundHit,
			AssetDescriptor<com.badlogic.gdx.audio.Sound> soundSwish, AssetDescriptor<com.badlogic.gdx.audio.Sound> soundBong, String title, String message, String statusMessage,
			Actor nextButton, Actor rematchButton) {
		// The Layout is built before the model can be handed to it, so its model is set right
		// after super returns; arrange, getCellPosition and indexAt all read it.
		super(model, new Layout(), canvasViewPort, soundBong);
		((Layout) layout2).model = this.model;
		// Boards
		for (int i1 = 0; i1 < 2; i1++) {
			// Header label with the seat's player name, drawn through the monochrome shader.
			final ShaderLabel letter = new ShaderLabel(monochromeShader, ((Layout) layout2).model.getConfig().getPlayer(i1).getName(), infoLabelStyle);
			// The seat widget is drawn at twice its size and selected with its seat index.
			final SeatWidget numbers = new SeatWidget(this, new Image(), letter, boardCellBack, letterLabelStyle);
			numbers.setTransform(true);
			numbers.setScale(2f);
			numbers.setSelected(i1);
			((Layout) layout2).boards[i1] = new PlayerBoard(atlas, scoreLabelStyle, monochromeShader, numbers);
			// Icon slot i shows the ship of seat cell e1 - i - 1 in row 0. With a fleet of 5, slot
			// 0 shows seat cell 4 and slot 4 shows seat cell 0; updateShipIcons uses the same
			// order.
			int e1 = ((Layout) layout2).model.getFleetSize();
			for (int i = 0; i < e1; ++i)
				((Layout) layout2).boards[i1].setShipIcon(i, Battleship.getShipType(((Layout) layout2).model.getSeatCell(e1 - i - 1, 0)));
			// Slots from the fleet size up to 6 get type -1, which clears their drawable.
			for (int i = e1; i < 7; ++i)
				((Layout) layout2).boards[i1].setShipIcon(i, -1);

		}
		// The mover's space supplies cell positions to explode and fireMissile.
		pawnMover = new PawnMover(model.cardTable, layout2);
		// Atlas, Sounds
		this.atlas = atlas;
		// The vertical laser sound marks launches and the horizontal one marks ship moves.
		this.launchSound = soundLaserv;
		this.hitSound = soundHit;
		this.missSound = soundSwish;
		this.moveSound = soundLaserh;

		// Slot changes reach onNodeAdded and onNodeChanged through this listener; dispose removes
		// it.
		model.cardTable.addListener(this);
		passCount = 0;
		// No move shadows: they would show every cell a ship may go to, the opponent's fleet included.
		shadowMode = 0;

		// Explosions
		explosionFrames = new Array<>();
		// If the atlas has no explosion frames, each explosion removes itself and releases the
		// state handler on its first act.
		Array<com.badlogic.gdx.graphics.g2d.Sprite> frames = atlas.createSprites("explosion-small");
		for (int i = 0; i < frames.size; i++)
			explosionFrames.add(new com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable(frames.get(i)));

		// The boards are added to root before the pawn layers, so pawns draw on top of the grids.
		for (int i = 0; i < 2; ++i)
			root.addActor(((Layout) layout2).boards[i]);

		// Pressable for shooting
		root.addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						// Shots are only taken when a local seat is active and no missile is in
						// flight.
						if (!BattleshipBoard.this.isFlagSet(BattleshipBoard.this.model.getActiveMask()) || BattleshipBoard.this.firingMove != -1) return;
						// Converts the click into an encoded cell, or -1 when it falls outside
						// both grids or within the hit margin.
						int cell = BattleshipBoard.this.layout2.indexAt(x, y);
						if (BattleshipBoard.this.model.isSetupComplete()) {
							final IntArray history = BattleshipBoard.this.model.getHistory();
							// Scans the pending history for a rules move aimed at the clicked
							// cell, and the first match is fired with goalSelected set.
							for (int i1 = 0, e = history.size; i1 < e; i1++) {
								int shotCell = history.get(i1);
								if (BattleshipBoard.this.model.rules.hasValue(shotCell) && BattleshipBoard.this.model.rules.getTarget(shotCell) == cell) {
									BattleshipBoard.this.fireMissile(shotCell, true);
									return;
								}
							}
						}
						// A click on a cell with no matching shot clears the selection.
						BattleshipBoard.this.select(null);
					}
				});

		// Pawn layers, drawn with additive blending
		pawnLayers = new Group[2];
		for (int index = 0; index < 2; index++) {
			pawnLayers[index] = new Group() {
				@Override
				public void drawChildren(com.badlogic.gdx.graphics.g2d.Batch batch, float parentAlpha) {
					// Additive blending makes ships and markers glow. Restoring the usual alpha
					// blend afterwards keeps later actors from drawing additively.
					batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
					super.drawChildren(batch, parentAlpha);
					batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
				}
			};
			root.addActor(pawnLayers[index]);
		}

		// One miss drawable and one hit drawable are shared by every marker.
		final com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable missedDrawable = new com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable(
				atlas.createSprite("pawn-missed"));
		final com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable touchedDrawable = new com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable(
				atlas.createSprite("pawn-touched"));

		// Nodes whose index marks an owner become hit/miss markers; all others become ships.
		for (int i = 0; i < 130 * 2; ++i) {
			final SlotMap.SlotNode node = this.model.cardTable.getElement(i);
			// Model to Ui
			final int pawnBoard = Battleship.getOwner(node.index);
			if (Battleship.isOwnerId(node.index)) {
				// The drawable is chosen on every call, so a marker switches to the hit look and
				// tint as soon as the model reports a ship at its slot.
				final PawnActor hitActor = new PawnActor(node, missedDrawable) {
					@Override
					public Drawable getDrawable() {
						boolean hit = BattleshipBoard.this.model
								.hasShipAt(BattleshipBoard.this.model.cardTable.slotOf(data.getKey()));
						setColor(hit ? BattleshipBoard.this.hitColor : Color.WHITE);
						return hit ? touchedDrawable : missedDrawable;
					}
				};
				node.setPayload(hitActor);
				hitActor.setStateListener(stateHandler);

				pawnLayers[1 - pawnBoard].addActor(hitActor);

			} else {
				final PawnActor ship = new PawnActor(
						node,
						new com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable(atlas.createSprite(SHIP_SPRITES[Battleship.getShipType(node.index)])));
				// Rotating about (64, 64), the centre of a 128-unit cell, turns the ship around
				// its first cell.
				ship.setOrigin(64, 64);
				ship.setStateListener(stateHandler);

				node.setPayload(ship);
				pawnLayers[pawnBoard].addActor(ship);

				// During placement, a click looks for a pending move that picks up this ship. It
				// checks moves entries through their first step and shipPlacer entries through
				// their own id, and starts the first match; otherwise the ship is just selected.
				ship.addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event,
							float x,
							float y) {
						if (!BattleshipBoard.this.isFlagSet(BattleshipBoard.this.model.getActiveMask())) return;
						BattleshipBoard.this.manager.playClick();
						// Cancels every touch focus, so no other listener keeps tracking this
						// touch.
						BattleshipBoard.this.getStage().cancelTouchFocusExcept((com.badlogic.gdx.scenes.scene2d.EventListener) null, (Actor) null);
						if (BattleshipBoard.this.model.isPlacing()) {
							for (int i = 0, e = BattleshipBoard.this.model.getHistory().size; i < e; i++) {
								int paramWPId = BattleshipBoard.this.model.getHistory().get(i);
								if (BattleshipBoard.this.model.moves.hasValue(paramWPId) && BattleshipBoard.this.model.shipPlacer
										.getPieceAt(BattleshipBoard.this.model.cardTable,
												BattleshipBoard.this.model.moves.getSteps(paramWPId).first()) == ship.data) {
									BattleshipBoard.this.start(paramWPId, false, false);
									return;
								}
								if (BattleshipBoard.this.model.shipPlacer.hasValue(paramWPId) && BattleshipBoard.this.model.shipPlacer
										.getPieceAt(BattleshipBoard.this.model.cardTable, paramWPId) == ship.data) {
									BattleshipBoard.this.start(paramWPId, false, false);
									return;
								}
							}
						}
						BattleshipBoard.this.select(node);
					}
				});

				// Each ship is also a drag source, so it can be dragged to a new position.
				ship.setHandler(new ShadowDragSource(node));
				dragAndDrop.addSource(ship.getHandler());
			}

		}

		// Button Actors
		final ShaderLabel titleActor = new ShaderLabel(monochromeShader, title, scoreLabelStyle);
		final Label messageActor = new ShaderLabel(monochromeShader, message, superinfoLabelStyle);
		messageActor.setAlignment(1);

		// Starts the first pending placing move whose first seat belongs to a selectable player,
		// with goalSelected set.
		nextButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (!BattleshipBoard.this.isFlagSet(BattleshipBoard.this.model.getActiveMask())) return;
				BattleshipBoard.this.manager.playClick();
				for (int i = 0, e = BattleshipBoard.this.model.getHistory().size; i < e; i++) {
					int paramWPId = BattleshipBoard.this.model.getHistory().get(i);
					if (BattleshipBoard.this.model.placing.hasValue(paramWPId) && BattleshipBoard.this.model.getConfig()
							.getPlayer(BattleshipBoard.this.model.placing.getFirstSeat(paramWPId)).isSelectable()) {
						BattleshipBoard.this.start(paramWPId, true, false);
						break;
					}
				}
				// Marks the event handled so the group-level listener does not clear the selection
				// afterwards.
				event.handle();
			}
		});

		rematchButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (!BattleshipBoard.this.isFlagSet(BattleshipBoard.this.model.getActiveMask())) return;
				BattleshipBoard.this.manager.playClick();
				// Places seat 0 at random when flag 1 is set and bit 0 is active, otherwise seat 1
				// under the same test for bit 1; numberOfTrailingZeros turns masks 1 and 2 into
				// seats 0 and 1.
				if (BattleshipBoard.this.isFlagSet(1) && (BattleshipBoard.this.model.getActiveMask() & 1) != 0)
					BattleshipBoard.this.model.placeRandomly(Integer.numberOfTrailingZeros(1));
				else if (BattleshipBoard.this.isFlagSet(2) && (BattleshipBoard.this.model.getActiveMask() & 2) != 0)
					BattleshipBoard.this.model.placeRandomly(Integer.numberOfTrailingZeros(2));
				event.handle();
			}
		});

		// Empty expanding rows above, between and below spread the title, message and button row
		// evenly, and the single rows span both button columns.
		dialog = new Table();
		dialog.add().colspan(2).expand().row();
		dialog.add(titleActor).colspan(2).expand().row();
		dialog.add(messageActor).colspan(2).expand().row();
		dialog.add().colspan(2).expand().row();
		dialog.add(rematchButton).expand();
		dialog.add(nextButton).expand().row();
		dialog.add().colspan(2).expand().row();
		dialog.pack();
		addActor(dialog);

		// Waiting message
		waitLabel = new ShaderLabel(monochromeShader, statusMessage, scoreLabelStyle);
		waitLabel.setAlignment(1);
		// Fills the whole board so the centre alignment puts the text in the middle of the view.
		waitLabel.setFillParent(true);
		addActor(waitLabel);

		// Unhandled clicks clear the selection
		addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// The listener sits on the board group, so it sees clicks after child listeners
				// have run; handled events such as button presses keep the selection.
				if (BattleshipBoard.this.isFlagSet(BattleshipBoard.this.model.getActiveMask()) && !event.isHandled())
					BattleshipBoard.this.select(null);
			}
		});

		// Arranges the boards once, so positions are valid before the first layout.
		relayout();
	}

	/**
	 * Do some cleanup here.
	 */
	@Override
	public final void dispose() {
		// The superclass is disposed first, then the mover, and finally the slot listener is
		// removed.
		super.dispose();
		pawnMover.dispose();
		model.cardTable.removeListener(this);
	}

	/*
	 * Are we able to select this node?
	 */
	@Override
	protected boolean isMovable(SlotMap.SlotNode goal) {
		// Ships can be picked up only while the model is in its placing phase.
		return model.isPlacing() && super.isMovable(goal);
	}

	/**
	 * Plays a move; a shot at a marker first launches a missile.
	 */
	@Override
	public void start(final int p, boolean goalSelected, boolean interactively) {
		final Battleship m = model;

		// Ignores moves that are no longer pending, such as one that ended while its missile was
		// still flying.
		if (!m.containsPending(p)) return;

		// Second call for a move, coming from the missile host: the move is played without another
		// launch.
		if (firingMove == p) {
			firingMove = -1;
			super.start(p, goalSelected, interactively);
			return;
		}

		// A rules move whose node is a marker is a shot. It flies a missile first, and start is
		// called again once the flight is about 90 percent done.
		if (m.rules.hasValue(p)
				&& m.rules.getNodeData(p) != null
				&& Battleship.isOwnerId(m.rules.getNodeData(p).index)) {
			fireMissile(p, goalSelected);
		} else {
			super.start(p, goalSelected, interactively);
			firingMove = -1;
		}

	}

	/**
	 * Pawn explosion.
	 */
	private void explode(int p, float startDelay, float scale) {
		// Fills tmp with the corner of cell p; the explosion is placed there and scaled around its
		// centre.
		pawnMover.space.getCellPosition(p, 0, tmp);
		Image explosion = new Image() {
			// A negative starting frame delays the animation by that many frames, so a delay of 10
			// is 0.25 s at 40 frames per second.
			private float frame = -startDelay;

			@Override
			public void act(float delta) {
				super.act(delta);
				final float fps = 40f;
				frame += delta * fps;
				int idx = (int)frame;

				// Past the last frame the image removes itself and releases the hold taken when it
				// was created.
				if (idx >= explosionFrames.size) {
					remove();
					stateHandler.release();
				} else if (idx >= 0)
					setDrawable(explosionFrames.get(idx));

				// Fades over the last 10 frames. With 30 frames at frame 25, fade is 0.5 and the
				// alpha is Interpolation.fade applied to 0.5.
				if (frame > explosionFrames.size - 10) {
					float fade = (explosionFrames.size - frame) / 10f;
					com.badlogic.gdx.math.Interpolation i = Interpolation.fade;
					getColor().a = i.apply(fade);
				}
			}
		};

		explosion.addAction(Actions.rotateBy(MathUtils.random(-10f, 10f), 2f, null));

		explosion.setScale(scale);
		explosion.setSize(128, 128);
		// Centre origin, so scale and random rotation keep the blast centred on the 128-unit cell.
		explosion.setOrigin(1);
		explosion.setRotation(MathUtils.random(360f));
		explosion.setPosition(tmp.x, tmp.y);

		root.addActor(explosion);

		// Holds the state handler until the last frame has played.
		stateHandler.acquire();
	}

	/**
	 * Missile fire.
	 */
	private void fireMissile(final int dstPos,
			final boolean hit) {

		// Set before anything else so board clicks are ignored and the replayed start is
		// recognised.
		firingMove = dstPos;
		manager.playSound(launchSound);

		final int targetCell = model.rules.getTarget(dstPos);
		final Battleship m = model;

		// missile pe setup
		final ParticleEffect missilePE = new ParticleEffect();
		// The effect's images come from the board atlas.
		missilePE.load(Gdx.files.internal("effects/missile.p"), atlas, null);
		missilePE.start();

		// Pe host
		final Widget host = new Widget() {

			// Ensures the move is replayed only once, even though the effect keeps updating until
			// it completes.
			boolean fired = false;

			@Override
			public void act(float delta) {
				super.act(delta);
				missilePE.setPosition(getX(), getY());
				missilePE.update(delta);
				// The host stays until every particle has died, then removes itself and releases
				// its hold.
				if (missilePE.isComplete()) {
					remove();
					stateHandler.release();
				}
				if (!fired) {
					ParticleEmitter emitter = missilePE.getEmitters().first();
					float progress =
							emitter.getPercentComplete();
					// At 90 percent of the first emitter's run, the move is played if it is still
					// pending, and firingMove is cleared either way.
					if (progress > 0.90f) {
						fired = true;
						if (m.containsPending(dstPos))
							BattleshipBoard.this.start(dstPos, hit, false);
						firingMove = -1;
					}
				}
			}

			@Override
			public void draw(com.badlogic.gdx.graphics.g2d.Batch batch, float parentAlpha) {
				super.draw(batch, parentAlpha);
				missilePE.draw(batch);
			}
		};

		// Released by the host once the particle effect completes.
		stateHandler.acquire();

		int targetBoard = Battleship.getBoardIndex(targetCell);
		int count = model.getFleetSize();

		// Launch point: a random ship of the other board still afloat
		int toL, toC, shipType;
		// Picks random fleet entries on the other board until one is not placeable, the state
		// drawn with the sunk colours, so the shot starts from a ship still afloat.
		do {
			toC = MathUtils.random(count - 1);
			toL = 1 - targetBoard;
			shipType = model.getSeatCell(toC, toL);
		} while (model.isPlaceable(m.cardTable.findElementById(shipType)));

		// Launch point past the grid on the ship-list side, at the height of the chosen entry.
		// With a fleet of 5 and entry 0, y is 5 * 128 + 64 = 704 in board coordinates.
		tmp.set(1600, (count + 1 - toC - 1) * 128 + 64);
		((Layout) layout2).boards[toL].localToParentCoordinates(tmp);
		float x1 = tmp.x;
		float y1 = tmp.y;

		pawnMover.space.getCellPosition(targetCell, 0, tmp);
		// Aims at the centre of the target cell rather than its corner.
		tmp.add(64, 64);

		host.setPosition(x1, y1);
		// Flight time is the first emitter's minimum duration in milliseconds turned into seconds,
		// minus 0.2 s, so 1500 ms gives 1.3 s and the host arrives before the effect ends.
		host.addAction(Actions.moveTo(tmp.x, tmp.y,
				missilePE.getEmitters().first().getDuration().getLowMin() / 1e3f - .2f,
				Interpolation.pow2Out));

		host.setTouchable(Touchable.disabled);
		root.addActor(host);

		// Point the emitter along the flight path
		x1 = tmp.sub(x1, y1).angle();
		missilePE.getEmitters().first().getAngle().setLow(x1 + 180);
	}

	/**
	 * Small adjust to rotate ships.
	 */
	@Override
	public void onNodeAdded(SlotMap.SlotNode node) {
		// Ships are turned to match their board's rotation as soon as they appear.
		super.onNodeAdded(node);
		if (Battleship.isShipCell(node.index))
			((Actor) node.getPayload()).setRotation(((Layout) layout2).getPawnRotation(node));
	}

	@Override
	public final void relayout() {
		super.relayout();
		// A relayout can change fleet state shown in the ship lists, so the icon colours are
		// refreshed too.
		updateShipIcons();
	}

	/**
	 * Pawn action effects..
	 */
	@Override
	public void onNodeChanged(SlotMap.SlotNode actor, int oldPosition, int position,
			Object data) {
		// Slots before and after the change; a difference means a real move rather than an
		// in-place update.
		int lidx_a = model.cardTable.slotOf(oldPosition);
		int lidx_b = model.cardTable.slotOf(actor.getKey());

		if (Battleship.isShipCell(actor.index)) {
			Actor actor_ = (Actor) actor.getPayload();
			actor_.clearActions();
			float rotation = ((Layout) layout2).getPawnRotation(actor);
			// Lowers the current angle by whole turns until it is at or below the target, so
			// rotateTo always turns the ship in the same direction. From 90 to 0, the start
			// becomes -270 and the ship turns through 270 degrees.
			while (rotation < actor_.getRotation())
				actor_.setRotation(actor_.getRotation() - 360f);
			actor_.addAction(Actions.rotateTo(rotation, .5f, Interpolation.pow2Out));
			// actCount limits sounds to one until it is reset, so several changes together play
			// the move sound only once.
			if (lidx_a != lidx_b && actCount == 0) {
				manager.playSound(moveSound);
				actCount = 1;
			}

		} else if (lidx_a != lidx_b) {
			// A marker reached a new slot, and a ship there means a hit.
			if (model.hasShipAt(lidx_b)) {
				final SlotMap.SlotNode source = model
						.getShipAt(lidx_b);
				// A placeable ship here is the sunk case and gets the full effect along its
				// length; any other hit gets one explosion at scale 3.
				if (model.isPlaceable(source)) {
					// Map to rows and cols
					lidx_b = model.cardTable.slotOf(source.getKey());
					int i_b = Battleship.getColumn(lidx_b);
					int j_b = Battleship.getRow(lidx_b);
					// The node value indexes DIRECTIONS and gives the way the ship extends from
					// its first cell.
					int t_b = source.value;
					int l_b_ = Battleship.getBoardIndex(lidx_b);

					int size = Battleship.getShipLength(source.index);
					final PawnActor explosionActor = (PawnActor) source
							.getPayload();
					explosionActor.clearActions();
					// A visible ship fades out while taking the sunk tint, then fades back in. A
					// hidden enemy ship appears from zero alpha after the same delay, which is 1 s
					// for a length of 4.
					if (explosionActor.isVisible()) {
						explosionActor.addAction(Actions.color(sunkShipColor, size * .25f, null));
						explosionActor.addAction(Actions.sequence(
								Actions.alpha(0, size * .25f, null),
								Actions.alpha(1, .5f, null)));
					} else {
						explosionActor.setColor(sunkShipColor);
						explosionActor.getColor().a = 0;
						explosionActor.addAction(Actions.delay(size * .25f, Actions.alpha(1, .5f, null)));
					}
					explosionActor.setVisible(true);
					// Walks the ship cell by cell. Segment i explodes after i * 10 frames, which
					// is i * 0.25 s at 40 fps, in step with its delayed hit sound.
					for (int i = 0; i < size; ++i) {
						final int goalIdx = Battleship.encodeCell(l_b_, i_b, j_b);

						// Explosion effect
						explode(goalIdx, i * 10, 4);
						explosionActor.addAction(Actions.delay(i * .25f, manager.createPlaySoundAction(hitSound)));

						i_b += Battleship.DIRECTIONS[t_b][0];
						j_b += Battleship.DIRECTIONS[t_b][1];
					}

				} else {
					explode(lidx_b, 0, 3);
					if (actCount == 0) {
						manager.playSound(hitSound);
						actCount = 1;
					}
				}
			} else if (actCount == 0) {
				manager.playSound(missSound);
				actCount = 1;
			}
		}
		// A hit can sink a ship, so the icon colours are recomputed after every change.
		updateShipIcons();
	}

	@Override
	public void layout() {
		super.layout();
		// A resize can switch between landscape and portrait, so the layout is re-arranged.
		onStateChanged();
	}

	@Override
	public void onStateChanged() {
		super.onStateChanged();

		Layout u = (Layout) layout2;

		final boolean mc_s = model.isSetupComplete();
		final boolean gr_s = model.isPlacing();
		// Wider than tall puts the boards side by side; otherwise they are stacked.
		final boolean flipx = getWidth() > getHeight();

		// arrange reports a change only when the orientation or placing phase changed, which
		// avoids a relayout on every state update.
		if (u.arrange(flipx, gr_s))
			relayout();
		// During play, indexAt ignores the outer 10 percent of each cell.
		u.hitMargin = mc_s;

		for (int i = 0; i < 2; ++i) {
			u.boards[i].setVisible(mc_s);
			pawnLayers[i].setVisible(mc_s);
		}

		if (gr_s && model.getActiveMask() != 0) {
			int l_b;
			// With both seats active, seat 0 is shown if flag 1 is set and seat 1 otherwise. With
			// one active bit, mask 1 gives seat 0 and mask 2 gives seat 1.
			if (Integer.bitCount(model.getActiveMask()) > 1) {
				l_b = isFlagSet(1) ? 0 : 1;
			} else {
				l_b = model.getActiveMask() - 1;
			}
			// The placing board and the dialog are shown only when that seat is played locally;
			// otherwise the waiting label appears instead.
			final boolean lp_vis = isFlagSet(1 << l_b);
			u.boards[l_b].setVisible(lp_vis);
			pawnLayers[l_b].setVisible(lp_vis);
			dialog.setVisible(lp_vis);

			waitLabel.setVisible(!lp_vis);
			if (lp_vis) {
				Actor board = u.boards[1 - l_b];
				// Runs one zero-length act so pending updates are applied before board positions
				// are read.
				act(0);

				// Centres the dialog on the opponent board, then sizes it to the span between that
				// board's local corners mapped into this group.
				root.localToAscendantCoordinates(this, tmp.set(board.getX(1),
						board.getY(1)));

				dialog.setPosition(tmp.x, tmp.y, 1);

				board.localToAscendantCoordinates(this,
						tmp.set(board.getWidth(),
								board.getHeight()));
				float x = tmp.x;
				float y = tmp.y;
				board.localToAscendantCoordinates(this, tmp.set(0, 0));
				dialog.setSize(x - tmp.x, y - tmp.y);
			}
		} else {
			dialog.setVisible(false);
			waitLabel.setVisible(false);
		}
		if (mc_s) {
			for (int i = 0; i < 2; ++i) {
				// True unless seat i is the only active seat. With mask 1, seat 0's grid dims to
				// 0.2, seat 1's ship list to 0.2 and layer 0 to 0.3.
				final boolean fade_c = (1 << i) != model.getActiveMask();
				// Board fade
				u.boards[i].clearActions();
				u.boards[i].grid.clearActions();
				u.boards[i].grid.addAction(Actions.alpha(fade_c ? 1f : .2f, .5f, Interpolation.fade));
				u.boards[1 - i].shipList.clearActions();
				u.boards[1 - i].shipList.addAction(Actions.alpha(fade_c ? 1f : .2f, .5f, Interpolation.fade));

				pawnLayers[i].clearActions();
				pawnLayers[i].addAction(Actions.alpha(fade_c ? 1f : .3f,
						.5f, Interpolation.fade));
			}
		} else {
			for (int i = 0; i < 2; ++i) {
				u.boards[i].clearActions();
				u.boards[i].setScale(1f);
				u.boards[i].grid.clearActions();
				u.boards[i].grid.setColor(Color.WHITE);
				u.boards[i].shipList.clearActions();
				u.boards[i].shipList.setColor(Color.WHITE);
				pawnLayers[i].clearActions();
				pawnLayers[i].setColor(Color.WHITE);
				pawnLayers[i].setScale(1f);
			}
		}
		for (int i = 0; i < 2; ++i)
			u.boards[i].header.setOrigin(1);
		// The first 40 nodes are checked, and only those whose slot is not a marker slot are
		// restyled.
		for (int i = 0; i < 40; ++i) {
			SlotMap.SlotNode ship = model.cardTable
					.getElement(i);
			if (!Battleship.isMarker(model.cardTable.slotOf(ship.getKey()))) {
				PawnActor ocean = (PawnActor) ship
						.getPayload();
				if (mc_s && !model.isFinished()) {
					final boolean has = model.isPlaceable(ship);
					int shipBoard = Battleship.getOwner(ship.index);
					// During play a ship is shown if it is sunk, or if only its owner's seat is
					// local. When both seats are local, unsunk ships stay hidden.
					ocean.setVisible(has || isFlagSet(1 << shipBoard) && !isFlagSet(1 << 1 - shipBoard));
					ocean.setOriginalColor(has ? sunkShipColor : Color.WHITE);

					// Sends the ship to the back of its layer, under the markers of shots fired at
					// it.
					ocean.toBack();
				} else {
					// Before play and after the game ends, every ship is shown.
					ocean.setOriginalColor(model.isPlaceable(ship) ? sunkShipColor : Color.WHITE);
					ocean.setVisible(true);
				}
			}
		}
	}

	/* Colors the ship icons of sunk ships */
	private void updateShipIcons() {
		// Icon i maps to seat cell size - i - 1 of each board, as in the constructor; before setup
		// is complete every icon is white.
		Battleship m = model;

		final int size = m.getFleetSize();
		for (int boardIndex = 0; boardIndex < 2; ++boardIndex)
			for (int i = 0; i < size; ++i) {
				if (!m.isSetupComplete())
					((Layout) layout2).boards[boardIndex].setShipColor(i,
							com.badlogic.gdx.graphics.Color.WHITE);
				else {
					int cell = m.getSeatCell(size - i - 1, boardIndex);
					SlotMap.SlotNode goal = model.cardTable
							.findElementById(cell);
					boolean selected = m.isPlaceable(goal);
					((Layout) layout2).boards[boardIndex].setShipColor(i, selected ? sunkIconColor : com.badlogic.gdx.graphics.Color.WHITE);
				}
			}
	}

	@Override
	public void computeBounds(com.badlogic.gdx.math.Rectangle area) {
		// The board's extent is the rectangle computed by arrange.
		area.set(layout2.getBounds());
	}

	/**
	 * Positions the two PlayerBoards and converts encoded cells to local points and back, taking
	 * each board's rotation into account.
	 */
	static final class Layout extends HitTestBase {

		/**
		 * Set by the BattleshipBoard constructor before any other member is used.
		 */
		Battleship model;
		private final Rectangle      bounds      = new Rectangle();
		private final Vector2        tmp         = new Vector2();
		/**
		 * Enables the 10 percent cell-edge margin in indexAt.
		 */
		private       boolean        hitMargin             = true;
		private       boolean        initialized             = false;
		final PlayerBoard[] boards         = new PlayerBoard[2];
		private       boolean        flipX            = true;
		/**
		 * True during placement. Boards are then left unrotated, and pawn rotation and cell
		 * positions skip the rotation terms.
		 */
		private       boolean        instant      = false;

		public boolean arrange(boolean flipx, boolean instant) {
			// Returns false without changes when the orientation and phase match the last call.
			if (initialized && flipx == flipX && instant == this.instant)
				return false;

			this.instant = instant;
			flipX = flipx;
			initialized = true;

			if (instant) {
				boards[0].setRotation(0);
				boards[1].setRotation(0);
			} else {
				// Each board turns by its own side times 90 degrees when its player is selectable,
				// and by the other seat's side otherwise.
				boards[0].setRotation(model.getConfig().getPlayer(0).isSelectable() ?
						model.getConfig().getSide(0) * 90 :
						model.getConfig().getSide(1) * 90);
				boards[1].setRotation(model.getConfig().getPlayer(1).isSelectable() ?
						model.getConfig().getSide(1) * 90 :
						model.getConfig().getSide(0) * 90);
			}

			// Board placed at the origin
			int l_o1 = 0;
			// Seat 0's board sits at the origin only when seat 0 is on side 0; otherwise seat 1's
			// does.
			if (model.getConfig().getSide(0) != 0) l_o1 = 1;

			if (flipx) {
				// Need for hitbox
				bounds.width = boards[0].getRotatedWidth() + boards[1].getRotatedWidth();
				bounds.height = Math.max(boards[0].getRotatedHeight(), boards[1].getRotatedHeight());
				bounds.y = -bounds.height / 2;

				// The two boards swap places when both seats share seat 0's side and seat 0 ranks
				// higher, or when the non-origin seat is on side 3.
				if (model.getConfig().countOnSide(model.getConfig().getSide(0)) == 2
						&& model.getConfig().getRankOnSide(0) > model.getConfig().getRankOnSide(1)
						|| model.getConfig().getSide(1 - l_o1) == 3) {
					bounds.x = -boards[1 - l_o1].getRotatedWidth() / 2;

					// Align 1 is the centre, so boards are centred at x 0 and at half the total
					// width.
					boards[1 - l_o1].setPosition(0, 0, 1);
					boards[l_o1].setPosition(bounds.width / 2, 0, 1);
				} else {
					bounds.x = -boards[l_o1].getRotatedWidth() / 2;

					boards[l_o1].setPosition(0, 0, 1);
					boards[1 - l_o1].setPosition(bounds.width / 2, 0, 1);
				}
			} else {
				bounds.width = Math.max(boards[0].getRotatedWidth(), boards[1].getRotatedWidth());
				bounds.height = boards[0].getRotatedHeight() + boards[1].getRotatedHeight();

				bounds.x = -bounds.width / 2;
				// The origin board is centred at 0 and the other one half the total height above
				// it.
				bounds.y = -boards[l_o1].getRotatedHeight() / 2;

				boards[l_o1].setPosition(0, 0, 1);
				boards[1 - l_o1].setPosition(0, bounds.height / 2, 1);
			}
			return true;
		}

		@Override
		public boolean isOccupied(int pwid) {
			return !Battleship.isMarker(pwid);
		}

		public float getPawnRotation(SlotMap.SlotNode node) {
			// Markers turn only by their own value. Ships also take their board's rotation unless
			// boards are flat during placement.
			if (!Battleship.isShipCell(node.index))
				return node.value * 90;
			final int i = Battleship.getOwner(node.index);
			return node.value * 90 + (instant ? 0 : boards[i].getRotation());
		}

		@Override
		public void getCellPosition(int pwid, int cidx,
				Vector2 v) {
			// For marker slots v is left as passed in.
			if (Battleship.isMarker(pwid))
				return;
			// layerpawn coordinates
			final int l = Battleship.getBoardIndex(pwid);
			// Flips the row so row 0 is at the top. The (1, -1) shift skips the label column and
			// row: column 0 and row 0 on height 10 give (1, 9), which is (128, 1152) after
			// scaling.
			v.set(Battleship.getColumn(pwid), model.getHeight() - Battleship.getRow(pwid));
			// map cartesian stage coords
			v.add(1, -1);

			if (!instant) // Compensate for local transform rotation
				switch ((int)boards[l].getRotation() / 90) {
					case 1:
						v.add(0, 1);
						break;
					case 2:
						v.add(1, 1);
						break;
					case 3:
						v.add(1, 0);
						break;
				}

			// cell size
			v.scl(128);

			// layerpawn coordinates (aware of rotation)
			boards[l].localToParentCoordinates(v);
		}

		@Override
		public int indexAt(float x, float y) {
			// Inverse of getCellPosition. With height 10, local point (300, 700) becomes (1.34,
			// 6.47); both fractions pass the 0.1 margin, so it gives column 1, row 10 - 6 = 4.
			final float y_o = hitMargin ? 0.1f : 0;
			// Board 0 is tested first, so where the two boards overlap, board 0 wins.
			for (int i = 0; i < 2; ++i) {
				boards[i].parentToLocalCoordinates(tmp.set(x, y));
				tmp.scl(1 / 128f);
				tmp.sub(1, -1);
				float x_o = tmp.x - MathUtils.floor(tmp.x);
				float y_o_f = tmp.y - MathUtils.floor(tmp.y);
				if (x_o >= y_o && x_o <= 1 - y_o && y_o_f >= y_o && y_o_f <= 1 - y_o) {
					int c = MathUtils.floor(tmp.x);
					int r = model.getHeight() - (int)tmp.y;
					if (model.isInside(c, r))
						return Battleship.encodeCell(i, c, r);
				}
			}
			return -1;
		}

		@Override
		public Rectangle getBounds() {
			return bounds;
		}

		@Override
		public Vector2 getExtraSize() {
			// A new vector on each call, so callers may change it.
			return new Vector2(bounds.width, bounds.height);
		}
		
	}

	/**
	 * One seat's view: a table of labelled grid lines next to a header and a column of fleet
	 * icons, scaled about its centre.
	 */
	static final class PlayerBoard extends Group {
		private float lineWidth;
		private final TextureAtlas atlas;
		final ShaderProgram shader;
		final SeatWidget header;
		private final Label.LabelStyle labelStyle;
		final Object labelTag;
		final Table grid;
		final Table shipList;
		
	    PlayerBoard(TextureAtlas atlas, Label.LabelStyle labelStyle,
	            ShaderProgram shader, SeatWidget numbers) {
			this.atlas = atlas;
	        this.shader = shader;
	        header = numbers;
	        this.labelStyle = labelStyle;

	        // Tag object used to pick out labels to be drawn through the shader.
	        labelTag = new Object(); // marks the children drawn with the shader

	        // Table
	        Table wrapper = new Table();

	        // Board
	        grid = new Table() {
				
				@Override
				public void drawChildren(com.badlogic.gdx.graphics.g2d.Batch batch, float parentAlpha) {
					// Untagged children first, then the tagged ones with the shader
					SnapshotArray<Actor> children = getChildren();
					for (int i = 0, e_2 = children.size; i < e_2; ++i)
						children.get(i).setVisible(children.get(i).getUserObject() != labelTag);

					super.drawChildren(batch, parentAlpha);

					ShaderProgram trueParent = batch.getShader();
					batch.setShader(shader);

					for (int i = 0, e_2 = children.size; i < e_2; ++i)
						children.get(i).setVisible(children.get(i).getUserObject() == labelTag);

					super.drawChildren(batch, parentAlpha);

					batch.setShader(trueParent);
				}
				
			};
			rebuildGrid();

	        // Ship list
	        shipList = new Table() {
	        	  	
				@Override
				public void drawChildren(com.badlogic.gdx.graphics.g2d.Batch batch, float parentAlpha) {
					// Untagged children first, then the tagged ones with the shader
					SnapshotArray<Actor> children = getChildren();
					// Same two-pass drawing as the grid, so the seat header's label gets the
					// shader.
					for (int i = 0, e_2 = children.size; i < e_2; ++i)
						children.get(i).setVisible(children.get(i).getUserObject() != labelTag);

					super.drawChildren(batch, parentAlpha);

					ShaderProgram trueParent = batch.getShader();
					batch.setShader(shader);

					for (int i = 0, e_2 = children.size; i < e_2; ++i)
						children.get(i).setVisible(children.get(i).getUserObject() == labelTag);

					super.drawChildren(batch, parentAlpha);

					batch.setShader(trueParent);
				}

			};

	        // Header row 192 units tall, then eight icon rows of 320 by 128.
	        shipList.add(numbers)
					.fill()
					.pad(0, 32, 0, 32).height(64 * 3).row();
	        for (int i = 0; i < 8; ++i) {
				Image n = new Image((Drawable)null, Scaling.none);
	            n.setAlign(1);
				shipList.add(n).pad(0, 32, 0, 16).size(320, 128)
	            .row();
	        }

	        // Finish UI
	        wrapper.add(grid);
	        wrapper.add(shipList).expandY().fill();
	        wrapper.pack();
	 
	        addActor(wrapper);
	        setSize(wrapper.getWidth(), wrapper.getHeight());
	        setOrigin(1);
	        setTransform(true);
		}

		private void rebuildGrid() {
			grid.reset();
			TextureAtlas.AtlasRegion
					image = atlas.findRegion("white");
			// Builds an 11 by 11 grid. Row 0 has column numbers 1 to 10, and rows 1 to 10 start
			// with a letter, where (char)(1 + 64) is 'A'.
			for (int i = 0; i < 11; ++i) {
				for (int j = 0; j < 11; ++j) {
					if (i == 0) {
						if (j == 0)
							grid.add();
						else {
							Label label = new SnappingLabel(Integer.toString(j), labelStyle);
							label.setFontScale(2);
							label.setAlignment(1);
							label.setUserObject(labelTag);
							// Cell plus line is always 128 units, the cell size used by
							// getCellPosition and indexAt.
							grid.add(label).size(128 - lineWidth);
						}
						// The header row gets empty cells where the other rows have vertical
						// lines.
						grid.add();
					} else {
						if (j == 0) {
							Label label = new SnappingLabel(Character.toString((char)(i + 64)), labelStyle);
							label.setFontScale(2);
							label.setAlignment(1);
							label.setUserObject(labelTag);
							grid.add(label).size(128 - lineWidth);
						} else
							{grid.add().size(128 - lineWidth, 128 - lineWidth);}

						Image to = new Image(image);
						// Every fifth line is drawn stronger at 0.85 alpha; the rest use 0.45.
						to.getColor().a = j % 5 == 0 ? .85f : .45f; 
						grid.add(to).width(lineWidth).expandY().fill();
					}
				}
							
				grid.row();
				
				grid.add();
				Image to = new Image(image);
				to.getColor().a = i % 5 == 0 ? .85f : .45f; 
					// Each row has 22 columns, so after one empty cell the horizontal line spans
					// the remaining 21.
					grid.add(to).height(lineWidth).expandX().fill().colspan(21);
				grid.row();
					
			}
		}
	
		@Override
	    public void act(float delta) {
	        super.act(delta);

	        if (getStage() == null) return;

	        float s_f = getStage().getViewport().getScreenWidth()
	                / getStage().getViewport().getWorldWidth();
	        float sf = s_f * getTotalScale(this);
	        if (sf > 0) {
	            // Line width is at least 3 world units, and wide enough to stay about 1.25 screen
	            // pixels. At 0.5 screen pixels per unit, 1.25 / 0.5 = 2.5, so 3 is used.
	            float itmh = Math.max(1.25f / sf, 3);
	            // The grid is rebuilt only when the width changes, not on every frame.
	            if (lineWidth != itmh) {
	                lineWidth = itmh;
	                rebuildGrid();
	            }
	        }
	    }
	
	    /**
	     * Multiplies the X scales of the actor and all its ancestors; Y scale is not considered.
	     */
	    private float getTotalScale(Actor actor) {
	        if (actor == null) return 1;

	        Group parent = actor.getParent();
	        if (parent == null) return actor.getScaleX();

	        return actor.getScaleX() * getTotalScale(parent);
	    }

	    /**
	     * For quarter turns, width and height swap; 0 and 180 degrees keep them.
	     */
	    public float getRotatedWidth() {
	        if (getRotation() == 0 || getRotation() == 180) {
	            return getWidth();
	        }
	        return getHeight();
	    }

	    public float getRotatedHeight() {
	        if (getRotation() == 0 || getRotation() == 180) {
	            return getHeight();
	        }
	        return getWidth();
	    }
		public void setShipIcon(int p, int c) {
			// The children list starts with the header widget, so slot 0 is child 7 and slot 6 is
			// child 1.
			Image n = (Image)shipList.getChildren().get(7 - p);
			if (c < 0)
				n.setDrawable(null);
			else
				n.setDrawable(new com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable(atlas.createSprite(SHIP_SPRITES[c + 5])));
		}

		final void setShipColor(int p, Color color) {
			// Uses the same slot-to-child mapping as setShipIcon.
			Image n = (Image)shipList.getChildren().get(7 - p);
			n.setColor(color);
        }
    }

}
