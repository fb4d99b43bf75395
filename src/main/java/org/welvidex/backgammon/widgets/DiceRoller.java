/*
 * Runs a physics simulation of dice inside a scene2d widget group, and turns each die's settled
 * face into a result that it reports to registered DiceListeners. A die must first be marked held
 * with rollAll or rollDie. A fling gesture or rollRandom then calls throwDice, which places every
 * held die above the table and spins it. Each act() call steps the World, then either reads each
 * still-rolling die's face or warps the die back for a new roll, and orbits the camera from the
 * lift and angle settings. A settled die can be dragged across the table. writeState and stateSize
 * pack the dice and the random generator state into a byte array.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.RandomXS128;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.BringToFrontAction;
import org.welvidex.util.ByteWriter;
import org.welvidex.util.SoundManager;
import org.welvidex.ball.ViewCube;
import org.welvidex.ball.World;
import org.welvidex.dpifont.SnappingLabel;

/**
 * Produces random numbers which are actually results of interactive dice throw
 * simulation.
 * <p>
 * The dice and their physics engine are encapsulated inside a {@code DiceRoller}.
 * Several dice can be dropped and thrown at the same time.
 */
public final class DiceRoller extends WidgetGroup implements Disposable {

	public static int maxDice = 100;
	/**
	 * Multiplies the frame delta before each physics step, so the simulation runs 1.8 times faster
	 * than real time; throwDice divides the roll-sound delay by it too.
	 */
	private static float timeScale = 1.8f;

	/**
	 * The scratch objects are static, so every DiceRoller shares them; each use overwrites them
	 * within a single call and keeps nothing across calls.
	 */
	private static final Vector3 scratchVector = new Vector3();
	private static final Vector3 scratchVector2 = new Vector3();
	private static final Matrix4 scratchMatrix = new Matrix4();
	/**
	 * Chooses the direction liftProgress moves in act(): up toward 1 while true, down toward 0
	 * while false.
	 */
	private boolean cupLifted;
	/**
	 * Kept within -0.1 to 1.1, but clamped to 0 to 1 before easing, which leaves a short dead zone
	 * at each end before the camera starts to move back.
	 */
	private float liftProgress;
	/**
	 * Starting points for each die's throw, one per die, rebuilt only when the dice count changes.
	 */
	private Vector3[] spawnPositions;

	/**
	 * Listener with no-op callbacks that allows every drag; only onDieResult can be overridden,
	 * because the other methods are final.
	 */
	public static class EmptyDiceListener implements DiceListener {
		@Override
		public void onDieResult(int diceId, int result) {
		}

		@Override
		public final void onAllSettled(boolean success) {
		}

		@Override
		public final boolean canPick(int diceId) {
			return true;
		}

		@Override
		public final void onDieTapped(int diceId) {
		}

		@Override
		public final void onRollStart() {
		}

	}

	/**
	 * Uniform value in [min, max): with min -2.5, max 2.5 and nextFloat 0.5, the result is 0.
	 */
	private float randomBetween(float min, float max) {
		return min + random.nextFloat() * (max - min);
	}

	/**
	 * Callbacks from the roller: onDieResult and onAllSettled get the die's list index, while
	 * canPick and onDieTapped get its slot.
	 */
	public static interface DiceListener {
		public void onDieResult(int diceId, int result);

		/**
		 * Fired only when no die is free or held; success is true only if every die's settled flag
		 * is set.
		 */
		public void onAllSettled(boolean success);

		/**
		 * Asked during a drag; a single false from any listener cancels that drag step.
		 */
		public boolean canPick(int diceId);

		public void onDieTapped(int diceId);

		public void onRollStart();
	}

	//the dice in the game
	public final class Die implements Disposable {
		/**
		 * Physics and display cube; while the die is unparked it is also in the scene's face list.
		 */
		public ViewCube<DiceSkin> body;

		//Is this die parked away from the table?
		public boolean parked;
		/**
		 * Index the die had in dice when it was created; park uses it to spread dice apart, and it
		 * is passed to canPick and onDieTapped.
		 */
		private int slot;

		/**
		 * Cleared by rollAll and rollDie, and set for every die by throwDice; onAllSettled reports
		 * the AND of these flags.
		 */
		boolean settled;


		/**
		 * Starts parked with result 1, appends itself to dice and then spawns onto the table; slot
		 * is read before the add, so the first die gets 0.
		 */
		public Die(DiceSkin skin) {
			body = skin.createInstance(world);
			result = 1;
			forcedResult = -1;
			age = 0;
			held = false;
			parked = true;
			slot = dice.size;

			dice.add(this);
			spawn();
		}

		@Override
		public void dispose() {
			body.dispose();
			scene.getFaces().removeValue(body, true);
		}

		/**
		 * Parks first so the body leaves the scene, then removes the die from the list and frees
		 * the body.
		 */
		public void remove() {
			park();
			dice.removeValue(this, true);
			dispose();
		}

		/**
		 * Carries the old body's transform, velocity and position over to the new skin's body,
		 * then swaps it into the scene's face list.
		 */
		public void replaceBody(DiceSkin skin) {
			ViewCube<DiceSkin> nbody = skin.createInstance(world);
			nbody.setTransform(body.getTransform());
			nbody.setVelocity(body.getVelocity());
			nbody.setPosition(body.getPosition());
			scene.getFaces().removeValue(body, true);
			body.dispose();
			scene.getFaces().add(nbody);
			body = nbody;
		}

		/**
		 * Removes the die from view and puts it at height 1000, offset 1.5 units per slot along x,
		 * with no motion; a die that is already parked is left as it is.
		 */
		public void park() {
			if (parked)
				return;
			parked = true;
			scene.getFaces().removeValue(body, true);
			body.setBoxActive(true);
			body.setVelocity(Vector3.Zero);
			body.setPosition(Vector3.Zero);
			body.setTransform(scratchMatrix.setToTranslation(slot * 1.5f, 1000f, 0f));
		}

		/**
		 * Puts a parked die back on the table at a random spot; unparked dice are left alone.
		 */
		public void spawn() {
			if (!parked)
				return;
			parked = false;
			scene.getFaces().add(body);
			body.setBoxActive(false);
			boolean collision = false;
			float px = 0, pz = 0;
			// Here collision true means the spot is accepted: the loop retries random points
			// within radius 6 until every other die is more than 1.5 units away horizontally
			// (squared distance above 2.25).
			while (!collision) {
				float dist = random.nextFloat() * 6.0f;
				float ang = random.nextFloat() * 360.0f;
				px = MathUtils.cosDeg(ang) * dist;
				pz = MathUtils.sinDeg(ang) * dist;
				int cnt = dice.size;
				collision = true;
				for (int i = 0; collision && i < cnt; i++) {
					if (i == slot)
						continue;
					dice.get(i).body.getTransform().getTranslation(scratchVector);
					// Only x and z are compared, so a parked die still counts by its x, z position
					// even though it sits at height 1000.
					if (Vector3.len2(scratchVector.x - px, 0, scratchVector.z - pz) > 2.25f)
						collision = true;
					else
						collision = false;
				}
				// The accepted transform has a random rotation about one axis and puts the die at
				// height 0.505, resting on the table.
				if (collision) {
					scratchMatrix.idt();
					scratchMatrix.setFromEulerAngles(random.nextFloat() * 360.0f, 0, 0);
					scratchMatrix.trn(px, 0.505f, pz);
				}
			}
			body.setVelocity(Vector3.Zero);
			body.setPosition(Vector3.Zero);
			body.setTransform(scratchMatrix);
		}

		/**
		 * The result of rolling this die, or {@code -1} while it has no result.
		 */
		public int result;

		/**
		 * When not -1, act() reports this value in place of the face it reads.
		 */
		int forcedResult;

		//Time since the die started rolling
		float age;

		/**
		 * Turns the body so that face r is up, which keeps the visible die in line with the stored
		 * result.
		 */
		public void setResult(int r) {
			result = r;
			body.alignToFace(r);
		}

		//Is the die held for the next throw?
		public boolean held;

		/**
		 * True only for a die that is rolling with no result and is not waiting to be thrown.
		 */
		public boolean isFree() {
			return result == -1 && !held;
		}

	}

	//Object that updates the physic engine
	private World world;

	//View in which the cubes are displayed
	private DiceWidget scene;

	//List containing the dices
	public final Array<Die> dice;

	//Rotating overlay holding the throw hint image
	WidgetGroup tray;

	/**
	 * An algorithm of pseudorandom number generator, passing various randomness
	 * tests and deterministic.
	 */
	private RandomXS128 random = new RandomXS128();

	/**
	 * Set to null in the constructor and checked before use in throwDice.
	 */
	private final AssetDescriptor<com.badlogic.gdx.audio.Sound> pendingHandle;
	private final AssetDescriptor<com.badlogic.gdx.audio.Sound> rollSound;
	private SoundManager game;

	private float targetAngle = 0, currentAngle = 0;

	private final Array<DiceListener> listeners = new Array<DiceListener>();

	/**
	 * While true, throwDice does nothing; setShown toggles it.
	 */
	private boolean active = false;

	/**
	 * Creates the dice roller displayed in the given widget.
	 */
	public DiceRoller(SoundManager game,
			DiceWidget dicewidget,
			AssetDescriptor<com.badlogic.gdx.audio.Sound> rollSound,
			String arrow,
			Drawable view,
			Label.LabelStyle ls) {
		this.game = game;
		this.pendingHandle = null;
		this.rollSound = rollSound;
		setName("DiceRoller");
		// Gravity of 10 units per second squared along negative y.
		world = new World(new Vector3(0, -10f, 0));
		scene = dicewidget;
		scene.setFillParent(true);
		addActor(scene);
		dice = new Array<Die>();

		scene.getBoardPart().applyEffect(world);

		Label label = new SnappingLabel(arrow, ls);
		label.setAlignment(Align.center);
		label.setFillParent(true);

		// Moves the hint image over 2 seconds with pow2In easing; the tray updates its target
		// every frame.
		shakeAction = new MoveToAction();
		shakeAction.setDuration(2f);
		shakeAction.setInterpolation(Interpolation.pow2In);

		final Image image = new Image(view);
		image.setScale(1.5f);
		image.pack();
		// Both parallel branches last 3 seconds per loop: a 1 second wait, then the image is shown
		// at full alpha and faded out, while it jumps to the left and slides to the right edge.
		image.addAction(Actions.forever(
				Actions.parallel(Actions.sequence(
						Actions.delay(1), Actions.alpha(1, 0, null),
						Actions.delay(1.5f), Actions.fadeOut(0.5f, Interpolation.pow2Out)),
						Actions.sequence(Actions.delay(1), Actions.moveTo(10f, 10f - image.getHeight() * 0.5f, 0, null),
								shakeAction))));

		// Anonymous group that holds the hint image and is refreshed every frame.
		tray = new WidgetGroup() {

			@Override
			public void act(float delta) {
				super.act(delta);
				// Uses targetAngle directly rather than the eased currentAngle that the camera
				// follows.
				setRotation(targetAngle);
				ActorFitUtils.fitToParent(this);
				shakeAction.setPosition(getWidth(), getHeight() - image.getHeight() * 0.5f);
			}
		};

		// Transform must be enabled so the group's rotation applies to the image it contains.
		tray.setTransform(true);
		addActor(tray);

		tray.addActor(image);
		tray.setVisible(false);

		this.addListener(new ActorGestureListener() {


			// The settled die under the finger at touchDown, or null; it decides whether pan drags
			// a die and whether fling throws.
			private Die pressedDie;

			@Override
			public boolean handle(Event event) {
				// Non-input events are ignored; input events of any type go on to the gesture
				// handling.
				if (!(event instanceof InputEvent))
					return false;
				InputEvent e = (InputEvent) event;
				switch (e.getType()) {
				default:
				case keyDown:
					break;
				}
				return super.handle(event);
			}

			@Override
			public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
				// Only a die that already has a result can be dragged; a rolling die is dropped
				// here.
				pressedDie = pickDie(event.getStageX(), event.getStageY());
				if (pressedDie != null && pressedDie.result == -1)
					pressedDie = null;
			}

			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				pressedDie = null;
			}

			private Vector3 hitPoint = new Vector3();
			private Vector3 scratchPos = new Vector3();
			private Vector2 tmpPoint = new Vector2();
			// The horizontal plane y = 0; drag points are found where the pick ray meets it.
			private Plane dragPlane = new Plane(Vector3.Y, 0);
			private Matrix4 dragTransform = new Matrix4();

			// Drags a settled die: it checks the target spot with the listeners, then pushes the
			// die there with a single short physics step.
			@Override
			public void pan(InputEvent event, float x, float y, float deltaX, float deltaY) {
				if (pressedDie == null || pressedDie.result == -1)
					return;
				if (tray.isVisible()) {
					hideTray();
				}
				final float camdst = 7f;
				//Place the die on the table
				float stageX = event.getStageX();
				float stageY = event.getStageY();

				Vector3 ishitPoint = hitPoint;

				tmpPoint.set(stageX, stageY);
				getStage().stageToScreenCoordinates(tmpPoint);
				// The result of the intersection is not checked, so a ray that misses the plane
				// leaves hitPoint as it was.
				Intersector.intersectRayPlane(scene.camera.getPickRay(tmpPoint.x, tmpPoint.y),
						dragPlane, ishitPoint);
				// Caps the hit point at 7 units from the origin, so the die can't be dragged off
				// the table.
				ishitPoint.limit(camdst);

				final ViewCube<DiceSkin> die = pressedDie.body;
				float hitX = ishitPoint.x, hitZ = ishitPoint.z;

				boolean ok = true;
				int cnt = listeners.size;

				//ask the listeners whether the die may be moved there
				dragTransform.set(die.getTransform());
				// The original transform was saved in dragTransform first, so the die is moved to
				// the target at height 0.6 only while the listeners decide.
				die.setTransform(die.getTransform().setTranslation(
						hitX, 0.6f, hitZ));

				for (int i = 0; i < cnt; i++)
					ok &= listeners.get(i).canPick(pressedDie.slot);

				// Reads back the x and z that were just set, which are the drag target.
				float sx = die.getTransform().val[Matrix4.M03],
						sz = die.getTransform().val[Matrix4.M23];

				//restore the original transform
				die.setTransform(dragTransform);
				// Refused moves leave the die exactly where it was.
				if (!ok)
					return;

				//temporary disable collision
				pressedDie.body.setBoxActive(false);

				die.setPosition(Vector3.Zero);
				die.setVelocity(Vector3.Zero);

				// Force is the offset from the die's current spot to the target, times about 240:
				// a die at x 1 dragged to x 2 gets an x force of about 240.
				scratchVector.x = sx - die.getTransform().val[Matrix4.M03];
				scratchVector.y = 0;
				scratchVector.z = sz - die.getTransform().val[Matrix4.M23];
				scratchVector.scl(239.99998f);
				die.applyForce(scratchVector);

				//consolidate movement
				world.step(0.06666667f);

				// The step steps the whole world by 1/15 s, and any motion it leaves is cleared
				// here; setDieResult then snaps the die back to its face.
				die.setPosition(Vector3.Zero);
				die.setVelocity(Vector3.Zero);

				//resume back collision
				setDieResult(pressedDie.slot, pressedDie.result);
			}

			@Override
			public void tap(InputEvent event, float x, float y, int pointer, int button) {
				// Any die under the tap is reported, whether or not it has a result.
				Die d = pickDie(event.getStageX(), event.getStageY());
				if (d != null) {
					for (int i = 0, cnt = listeners.size; i < cnt; i++)
						listeners.get(i).onDieTapped(d.slot);
				}
			}

			// Casts a pick ray through the stage point and returns the die whose radius-1 sphere
			// it hits nearest the ray origin, or null when it hits none.
			private Die pickDie(float x, float y) {
				tmpPoint.set(x, y);
				getStage().stageToScreenCoordinates(tmpPoint);
				Ray ray = scene.camera.getPickRay(tmpPoint.x, tmpPoint.y);
				Die result = null;
				float dst = -1;
				for (int i = 0; i < dice.size; i++) {
					Die d = dice.get(i);
					d.body.getTransform().getTranslation(scratchPos);
					// Squared distances are enough to rank the dice; with <= a tie goes to the die
					// later in the list.
					float dist2 = ray.origin.dst2(scratchPos);
					if ((dst < 0 || dist2 <= dst)
							&& Intersector.intersectRaySphere(ray, scratchPos, 1f, null)) {
						result = d;
						dst = dist2;
					}
				}

				return result;
			}

			@Override
			public void fling(InputEvent event, float velocityX, float velocityY, int button) {
				// A fling that started on a settled die counts as a drag, not a throw.
				if (pressedDie == null) {
					throwDice(velocityX, velocityY);
				}
			}

		});

	}

	/**
	 * Whether any die is held for the next throw.
	 */
	private boolean anyHeld() {
		for (int i = 0, cnt = dice.size; i < cnt; i++) {
			Die die = dice.get(i);
			if (die.held)
				return true;
		}
		return false;
	}

	/**
	 * Whether any die is still rolling without a result.
	 */
	public boolean isRolling() {
		for (int i = 0, cnt = dice.size; i < cnt; i++) {
			Die die = dice.get(i);
			if (die.isFree())
				return true;
		}
		return false;
	}

	/**
	 * Nothing happens when the state is unchanged; hiding runs hideTray only when some die is
	 * held.
	 */
	public void setShown(boolean shown) {
		if (active == shown)
			return;
		active = shown;
		if (shown) {
			showTray();
		} else if (anyHeld()) {
			hideTray();
		}
	}

	/**
	 * Hides the hint at once and sets it transparent, then after 5 seconds shows it, brings it to
	 * front and fades it in over 0.5 s.
	 */
	void hideTray() {
		tray.clearActions();
		tray.setVisible(false);
		tray.getColor().a = 0f;
		tray.addAction(Actions.sequence(
				Actions.delay(5f),
				Actions.visible(true),
				Actions.action(BringToFrontAction.class),
				Actions.fadeIn(0.5f, Interpolation.pow2Out)
		));
	}

	private MoveToAction shakeAction;

	/**
	 * Fades the hint out over 0.5 s, then hides it; clearActions stops any pending fade-in from
	 * hideTray.
	 */
	private void showTray() {
		tray.clearActions();
		tray.addAction(Actions.sequence(Actions.fadeOut(0.5f, Interpolation.pow2Out), Actions.visible(false)));
	}

	@Override
	public void act(float delta) {
		super.act(delta);
		// In portrait the field of view widens with the aspect ratio: 400 by 800 gives 800*61/400
		// = 122 degrees; landscape, or zero width, uses 67.
		scene.camera.fieldOfView = (getWidth() < getHeight() && getWidth() > 0) ? (getHeight() * 61f / getWidth()) : 67f;

		world.step(delta * timeScale);

		for (int i = 0, cnt = dice.size; i < cnt; i++) {
			Die die = dice.get(i);
			ViewCube<DiceSkin> cube = die.body;
			// Only dice that are on the table, unheld and without a result are checked.
			if (die.parked || die.result != -1 || die.held) {
				continue;
			}
			die.age += delta;

			boolean doReroll = false;
			float pl2 = cube.getPosition().len2();
			float vl2 = cube.getVelocity().len2();

			// Translation y of the body; below -5 the die has fallen off the table.
			float diceH = cube.getTransform().getValues()[Matrix4.M13];
			if (diceH < -5) {
				doReroll = true;
				Gdx.app.debug("DiceRoller", "Out of world drop of dice #" + i + " warped back to the world.");
			} else if (die.isFree() && die.age > 7) {
				doReroll = true;
				Gdx.app.debug("DiceRoller", "Dice #" + i + " rolled more than 7s without a result => warped to a new roll.");
			} else if (!cube.isMoving() || pl2 < 0.001f && vl2 < 0.001f) {

				// A positive face index means a face is clearly up; otherwise a stopped die is
				// rerolled once it is older than 3 seconds.
				int result = cube.getFaceIndex();
				if (result > 0) {
					// A forced result overrides the face read, but the log line shows the face
					// read.
					die.result = (die.forcedResult != -1) ? die.forcedResult : result;
					Gdx.app.debug("DiceRoller", "Dice #" + i + " ended with result : " + result);
					onDieSettled(i);
				} else if (die.age > 3) {
					doReroll = true;
					Gdx.app.debug("DiceRoller", "Dice #" + i + " has ended roll but without any result => warped to a new roll.");
				}
			}

			// Warps the cube to a random point at height 6 within 2.5 units of the centre, clears
			// its motion, spins it and restarts its age.
			if (doReroll) {
				Vector3 force = new Vector3(randomBetween(-2.5f, 2.5f),
						randomBetween(-2.5f, 2.5f),
						-2.5f);
				Matrix4 m = cube.getTransform();
				m.setTranslation(randomBetween(-2.5f, 2.5f), 6.0f, randomBetween(-2.5f, 2.5f));
				cube.setTransform(m);
				cube.setVelocity(Vector3.Zero);
				cube.setPosition(Vector3.Zero);
				cube.applyTorque(force);
				//update idle time
				die.age = 0;
			}
		}

		if (isVisible()) {
			float tt;
			if (cupLifted) {
				// Lift progress moves one unit per second, so a full lift takes about one second
				// plus the clamped dead zone.
				liftProgress = MathUtils.clamp(liftProgress + delta, -0.1f, 1.1f);
				tt = Interpolation.pow2Out.apply(MathUtils.clamp(liftProgress, 0f, 1f));
			} else {
				liftProgress = MathUtils.clamp(liftProgress - delta, -0.1f, 1.1f);
				tt = Interpolation.pow2In.apply(MathUtils.clamp(liftProgress, 0f, 1f));
			}
			if (currentAngle != targetAngle) {
				// Eases currentAngle toward targetAngle by min(2*delta, 1) of the gap each frame:
				// at 60 fps that is 1/30 of the remaining gap.
				currentAngle += (targetAngle - currentAngle) * Math.min(delta * 2f, 1f);
			}

			// At tt 0 the camera sits about 9.96 out and 13.2 up at a 30 degree tilt; at tt 1 cos
			// 90 is 0, so it sits 13.2 straight above the centre.
			float ang = (30f + 60f * tt);
			float dist = (2f - tt) * 1.15f;

			float ppy = dist * MathUtils.cosDeg(ang) * 5f;
			float ppz = dist * MathUtils.sinDeg(ang) * 8f;

			scene.camera.position.x = MathUtils.sinDeg(currentAngle) * ppy;
			scene.camera.position.z = MathUtils.cosDeg(currentAngle) * ppy;
			scene.camera.position.y = ppz + 4f;
			scene.camera.up.x = 0f;
			// Up leans toward negative z; normalising gives a usable up vector even when the
			// cosine term is small.
			scene.camera.up.y = MathUtils.cosDeg(currentAngle) * 0.707106781186547524400844362104849f;
			scene.camera.up.z = -0.707106781186547524400844362104849f;
			scene.camera.up.nor();

			scene.camera.lookAt(0, 0, 0);
		}
	}

	@Override
	public void dispose() {
		// Each die's dispose also takes its body out of the scene; the world is then freed and the
		// list emptied.
		for (Die die : dice) {
			die.dispose();
		}
		world.dispose();
		world = null;
		dice.clear();
	}

	/**
	 * Smooth changes are eased in by act(); others jump straight to the new angle.
	 */
	public void setTargetAngle(int angle, boolean smooth) {
		targetAngle = angle;
		if (!smooth)
			currentAngle = targetAngle;
	}

	public com.badlogic.gdx.graphics.Camera getCamera() {
		return scene.camera;
	}


	/**
	 * This method is called everytime a dice has ended rolling
	 */
	private void onDieSettled(int i) {
		// Enabling the box marks the die as at rest.
		final ViewCube<DiceSkin> cube = dice.get(i).body;
		cube.setBoxActive(true);

		int cnt = listeners.size;

		for (int k = 0; k < cnt; k++) {
			DiceListener l = listeners.get(k);
			l.onDieResult(i, dice.get(i).result);
		}

		// antri stays true only if no die is still free or held; only then is onAllSettled fired.
		boolean antri = true, finished = true;

		for (int k = 0, cnt2 = dice.size; k < cnt2; k++) {
			if (dice.get(k).isFree() || dice.get(k).held) {
				antri = false;
				break;
			}
		}
		if (antri) {

			for (int k = 0, cnt2 = dice.size; k < cnt2; k++) {
				finished &= dice.get(k).settled;
			}

			for (int k = 0, cnt2 = listeners.size; k < cnt2; k++) {
				DiceListener l = listeners.get(k);
				l.onAllSettled(finished);
			}
		}
	}

	public Die getDie(int i) {
		return dice.get(i);
	}

	public int getDieResult(int i) {
		return dice.get(i).result;
	}

	/**
	 * When not smooth, progress jumps to the end so the camera is placed at once.
	 */
	public void setLifted(boolean isLifted, boolean smooth) {
		this.cupLifted = isLifted;
		if (!smooth)
			liftProgress = isLifted ? 1 : 0;
	}

	public void addDiceListener(DiceListener l) {
		listeners.add(l);
	}

	public void removeDiceListener(DiceListener l) {
		listeners.removeValue(l, true);
	}

	public void addDie(DiceSkin skin) {
		new Die(skin);
	}

	/**
	 * Needs at least one die; on an empty roller the get call fails.
	 */
	public void removeLastDie() {
		Die die = getDie(dice.size - 1);
		die.remove();
	}

	public int countRolling() {
		int ord = 0;
		for (int i = 0, cnt = dice.size; i < cnt; i++)
			if (dice.get(i).isFree()) {
				ord++;
			}
		return ord;
	}

	/**
	 * Releases all dice
	 */
	public void releaseAll() {
		for (int i = 0, cnt = dice.size; i < cnt; i++) {
			releaseDie(i);
		}
	}

	public void releaseDie(int i) {
		dice.get(i).park();
	}

	public void dropDie(int i) {
		dice.get(i).spawn();
	}

	/**
	 * Forces the result of the die at the given index and aligns its body to that face.
	 */
	public void setDieResult(int i, int r) {
		dice.get(i).setResult(r);
		dice.get(i).body.setBoxActive(true);
	}

	/**
	 * Clears the held flags and parks the dice without a result
	 */
	public void reset() {
		// With held cleared, any die without a result counts as free and is parked; dice that have
		// results stay on the table.
		int cnt = dice.size;
		for (int i = 0; i < cnt; i++) {
			Die d = dice.get(i);
			d.held = false;
			if (d.isFree())
				releaseDie(i);
		}
		showTray();
	}

	/**
	 * Marks every die to be thrown and unsettled, and schedules the hint to appear after 5
	 * seconds.
	 */
	public void rollAll() {
		int cnt = dice.size;
		for (int i = 0; i < cnt; i++) {
			dice.get(i).held = true;
			dice.get(i).settled = false;
		}
		hideTray();
	}

	public void rollDie(int i) {
		dice.get(i).held = true;
		dice.get(i).settled = false;
		hideTray();
	}

	public void rollRandom() {
		scratchVector.set(MathUtils.random(0.1f, 1f), MathUtils.random(0.1f, 1f), MathUtils.random(0.1f, 1f));
		scratchVector.nor().scl(4f);
		scene.camera.project(scratchVector);

		// A display that reports no physical size (a virtual one) gives no density: it counts as 1,
		// else the throw's force is infinite and the die's body turns to NaN.
		final float density = Gdx.graphics.getDensity() > 0 && Gdx.graphics.getDensity() != Float.POSITIVE_INFINITY ? Gdx.graphics.getDensity() : 1;
		// Example: width 400 and density 2 give 2000, so the x velocity is a random sign times
		// 1000 to 2000.
		final float width = (getWidth() * 2.5f) * density;
		final float height = (getHeight() * 2.5f) * density;
		throwDice((random.nextBoolean() ? -1 : 1) * randomBetween(width * 0.5f, width),
				(random.nextBoolean() ? -1 : 1) * randomBetween(height * 0.5f, height));
	}


	/**
	 * Throws the held dice in the given direction. The throw is simulated by the
	 * physic engine.
	 */
	public void throwDice(float velocityX, float velocityY) {
		// Any one of these conditions makes the throw do nothing, with no listener called.
		if (active
				//at least one die must be held for the throw
				|| !anyHeld()
				//if camera is not set yet
				|| scene.camera.viewportWidth == 0 || scene.camera.viewportHeight == 0 || !isVisible())
			return;


		if (pendingHandle != null)
			game.playSound(pendingHandle);
		// Delays the roll sound by 0.85 / 1.8, about 0.47 s of real time, to match the faster
		// simulation.
		addAction(Actions.delay(0.85f / timeScale, game.createPlaySoundAction(rollSound)));
		scene.camera.update();
		// Screen y points the other way and is halved; unprojecting this point and subtracting the
		// unprojected origin turns the fling into a world-space direction.
		scratchVector.set(velocityX, -velocityY * 0.5f, 0f);
		scene.camera.unproject(scratchVector);
		Vector3 force = new Vector3(scratchVector);

		scratchVector.setZero();
		scene.camera.unproject(scratchVector);

		force.sub(scratchVector).scl(1.4f);

		// The torque impulse is 0.75 of the force, and the start offset is 0.9 of it.
		Vector3 vele = new Vector3(force).scl(0.75f);
		Vector3 posit = new Vector3(force).scl(0.9f);
		showTray();

		// Die 0 starts at the centre and dice 1 to 4 start 2 units out at 90 degree steps (die 4
		// at 360 degrees); later dice start 4 units out at a random angle, fixed until the count
		// changes. All start at height 6.
		if (spawnPositions == null || spawnPositions.length != dice.size) {
			spawnPositions = new Vector3[dice.size];
			for (int i = 0, cnt = dice.size; i < cnt; i++) {
				final float dist, ang;
				if (i == 0) {
					dist = 0;
					ang = 0;
				}
				else if (i < 5) {
					dist = 2f;
					ang = i * 90;
				}
				else {
					dist = 4f;
					ang = random.nextFloat() * 360.0f;
				}
				spawnPositions[i] = new Vector3(
						MathUtils.cosDeg(ang) * dist,
						6.0f,
						MathUtils.sinDeg(ang) * dist
						);
			}
		}

		//Set forces
		for (int i = 0, cnt = dice.size; i < cnt; i++) {
			Die die = dice.get(i);
			// Set for every die, held or not, so unthrown dice count as settled.
			die.settled = true;
			if (die.held) {
				die.body.setBoxActive(false);
				if (die.parked)
					dropDie(i);
				//Place the die on the table
				scratchVector.set(spawnPositions[i]);
				// Subtracting the offset starts each die on the side opposite the fling, so the
				// spin carries it across the table.
				scratchVector.sub(posit);
				scratchVector.y += randomBetween(-1f, 1f);

				// A random orientation plus a y jitter of up to 1 unit keeps the dice apart and
				// varies each throw.
				scratchMatrix.setFromEulerAngles(random.nextFloat() * 360.0f,
						random.nextFloat() * 360.0f, random.nextFloat() * 360.0f);
				scratchMatrix.trn(scratchVector);
				die.held = false;
				die.result = -1;
				die.forcedResult = -1;
				die.age = 0;
				die.body.setVelocity(Vector3.Zero);
				die.body.setPosition(Vector3.Zero);
				die.body.setTransform(scratchMatrix);
				die.body.applyTorque(force);
				die.body.applyTorqueImpulse(vele);
			}
		}

		//Fire the throwDice event
		for (int i = 0, cnt = listeners.size; i < cnt; i++)
			listeners.get(i).onRollStart();
	}

	/**
	 * Packs the roller into the buffer: dice count, the two random generator state words, then 97
	 * bytes per die (one flag byte, result, age, 4x4 transform, velocity, position). The header
	 * goes at the given offset plus 0, 4 and 12, and dice records start 20 bytes after it.
	 */
	public void writeState(byte[] buffer, int offset) {
		// The buffer needs stateSize() bytes from offset; the two generator state words let the
		// same random sequence resume from this point.
		int len = dice.size;
		ByteWriter.writeInt(len, buffer, offset);
		ByteWriter.writeLong(random.getState(0), buffer, offset + 4);
		ByteWriter.writeLong(random.getState(1), buffer, offset + 4 + 8);
		offset += 4 + 8 + 8;
		for (int i = 0; i < len; i++) {
			Die r = getDie(i);
			// Flag bits: 1 box active, 2 held, 4 on the table; a held die that is on the table
			// with its box active gives 7.
			int b = 0;
			if (r.body.isBoxActive())
				b |= 1;
			if (r.held)
				b |= 2;
			if (!r.parked)
				b |= 4;
			buffer[offset++] = (byte) b;
			ByteWriter.writeInt(r.result, buffer, offset);
			offset += 4;
			ByteWriter.writeFloat(r.age, buffer, offset);
			offset += 4;
			ByteWriter.writeMatrix(r.body.getTransform(), buffer, offset);
			offset += 64;
			ByteWriter.writeVector3(r.body.getVelocity(), buffer, offset);
			offset += 12;
			ByteWriter.writeVector3(r.body.getPosition(), buffer, offset);
			offset += 12;
		}
	}

	public int stateSize() {
		// Each die takes 1 + 4 + 4 + 64 + 12 + 12 = 97 bytes, so two dice need 20 + 194 = 214
		// bytes.
		return 4 + 8 + 8 + 97 * dice.size;
	}

}
