/*
 * Builds the interactive card board: one effect actor per slot node of the model's card table, a
 * layout, a pawn manager, a shadow manager and drag-and-drop sources, all sharing the same pawn
 * list and layout. Taps on a card either start a move or attach the card, and a tap on empty board
 * area calls attach(null). Each frame, act() lays the board out once, then auto-plays moves when
 * the board is disabled or the feedback toggle is on. onStateChanged() probes one move ahead on a
 * saved model state to decide whether the feedback actor fades in or out. dispose() detaches the
 * listeners and releases any tracked objects.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.TimeUtils;

import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.Slot;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

/**
 * Base class for card boards: builds one {@link EffectActor} per slot node, wires drag and drop
 * and drives the auto-play feedback actor.
 */
public abstract class AbstractCardBoard<G extends Preset<G>, V extends TableGame<G>> extends BaseGroup<G, V> {
	/**
	 * Shared by the pawn manager, shadow manager and drag-and-drop, so all three place pawns the
	 * same way.
	 */
	public PawnLayout<SlotNode> pawnLayout;
	public PawnManager pawnManager;
	public ShadowManager shadowManager;
	protected DragDrop dragDrop;
	public Group boardGroup;
	private Array<Disposable> disposables;

	/**
	 * Scratch position reused across calls; subclasses overwrite it on each use.
	 */
	public PawnPosition tmpPosition = new PawnPosition();
	private final Rectangle tmpBounds = new Rectangle();
	/**
	 * Time of the last start() call, used by act() to pace auto-play.
	 */
	private long lastStartTime;

	/**
	 * Buffer reused by the one-move look-ahead in onStateChanged().
	 */
	private int[] savedState = null;
	/**
	 * active is the auto-play toggle flipped by the feedback actor. firstLayout makes the first
	 * act() run relayout() before anything else.
	 */
	private boolean active = false, firstLayout = true;

	private Actor feedback = null;

	public AbstractCardBoard(V model, SoundManager soundManager, AssetDescriptor<com.badlogic.gdx.audio.Sound> skinDescriptor) {
		super(model, soundManager, skinDescriptor);
	}

	/**
	 * Must run before any other member is used, because it creates the layout, the managers and
	 * dragDrop. A boardGroup set beforehand by a subclass is kept, and a new Group is made only
	 * when none exists.
	 */
	protected final void initBoard() {
		if (boardGroup == null) {
			boardGroup = new Group();
		}
		addActor(boardGroup);
		layout.addActor(boardGroup, 0);

		// Only nodes whose createActor() returns non-null end up in this list, so the managers and
		// drag sources see only cards with a visual.
		Array<SlotNode> pawns = new Array<>(model.cardTable.getElements().size);
		// Create actors for each slot node
		for (SlotNode sn : model.cardTable.getElements()) {
			EffectActor actor = createActor(sn);
			if (actor != null) {
				pawns.addAll(sn);
				// The actor becomes the node's payload here, before the drag sources below read it
				// back through getPayloadAs().
				sn.setPayload(actor);
				actor.setStateListener(stateHandler);
				actor.addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						if (!isFlagSet(model.getActiveMask()))
							return;
						// Marking the event handled keeps the board-wide listener added at the end
						// of this method from also treating the tap as a click on empty space.
						event.handle();
						getStage().cancelTouchFocusExcept(null, null);

						EffectActor pa = (EffectActor) event.getListenerActor();
						SlotNode node = pa.data;
						onNodeTapped(node, getTapCount());
					}
				});
			}
		}

		pawnLayout = createLayout();
		pawnManager = new PawnManager(pawnLayout);
		model.cardTable.addListener(pawnManager);
		pawnManager.pawns.addAll(pawns);
		// The timeline is reset at the end of every act() call.
		pawnManager.timeline = new PawnManager.ChangeTrackingTimeline();

		shadowManager = new ShadowManager(this, pawnLayout);
		shadowManager.pawns.addAll(pawns);
		for (int i = 0; i < pawns.size; i++) {
			// Each pawn gets one target, resolved through the grid in the same order as
			// shadowManager.pawns, so the two lists stay index-aligned.
			shadowManager.targets.add(shadowManager.grid.resolve(pawns.get(i)));
		}
		shadowManager.startRecalculation();
		shadowManager.shadowMode = 0;

		// Manage drag and drop
		dragDrop = new DragDrop(this, pawnLayout);
		dragDrop.spacing = 0.05f;
		dragDrop.dragListener = shadowManager;
		dragDrop.addTarget(boardGroup);
		// Both the inner group and the board itself are drop targets, so drops outside the card
		// area still reach the board.
		dragDrop.addTarget(this);
		// For each pawn, creates a source and setup handlers
		DragDrop pdd = dragDrop;
		for (int i = 0; i < pawns.size; i++) {
			Slot p = pawns.get(i);
			if (p.getPayloadAs() == null)
				throw new GdxRuntimeException("The pawn must have a visual to support drag'n drop");
			DragDrop.PawnDragSource source = pdd.new PawnDragSource(p);
			((EffectActor) p.getPayloadAs()).setHandler(source);
			pdd.dragGroup.addSource(source);
		}
		dragDrop.setSnapDistance(100, 30);

		// Clicks that no card has handled fall through to this listener and call attach(null) when
		// the board is active.
		addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (!isFlagSet(model.getActiveMask()))
					return;
				boolean consumeClick = event.isHandled();
				if (consumeClick)
					return;
				event.handle();
				attach(null);
			}
		});
	}
	
	/**
	 * Tracks a disposable so that it gets disposed together with the board.
	 * Objects that are not disposable are ignored.
	 * @param obj disposable
	 */
	protected final void track(Object obj) {
		if(!(obj instanceof Disposable))
			return;

		if (disposables == null) {
			disposables = new Array<>();
		}

		disposables.add((Disposable) obj);
	}

	@Override
	public void dispose() {
		super.dispose();
		model.cardTable.removeListener(pawnManager);
		dragDrop.dragGroup.clear();
		shadowManager.dispose();
		if (boardGroup instanceof Disposable) {
			((Disposable) boardGroup).dispose();
		}

		if (disposables != null && disposables.size > 0) {
			for (int i = 0; i < disposables.size; i++) {
				disposables.get(i).dispose();
			}
			disposables.clear();
		}
	}

	protected abstract PawnLayout<SlotNode> createLayout();

	protected abstract EffectActor createActor(SlotNode node);

	/**
	 * Returns -1 when there is no move to play. -1 disables both auto-play and the feedback
	 * look-ahead until a subclass overrides it.
	 */
	protected int nextIndex() {
		return -1;
	}

	/**
	 * A free index from the shadow manager starts that move with update set. Without one (-1), the
	 * tapped card is attached instead.
	 */
	public void onNodeTapped(SlotNode node, int tapCount) {
		int moveIndex = shadowManager.findFreeIndex(node);
		if (moveIndex == -1)
			attach((Slot) node);
		else
			start(moveIndex, true, false);
	}

	@Override
	protected void computeBounds(Rectangle bounds) {
		pawnLayout.computeBounds(boardGroup, bounds);
	}

	@Override
	protected void relayout() {
		// The target rectangle uses the full slot counts (mode 2), so the layout area does not
		// change as cards move. The extra size is the width and height of the bounds computed from
		// the current counts (mode 0).
		pawnLayout.computeOffsetBounds(boardGroup, tmpBounds);
		layout.setTargetRect(tmpBounds);
		Vector2 v = pawnLayout.computePosition(boardGroup, new Vector2());
		layout.setExtraSize(v);
		boardGroup.setSize(tmpBounds.width, tmpBounds.height);
		super.relayout();
		// Pawn placement is recomputed after the group is resized, and shadow targets are
		// recalculated last because they depend on those positions.
		pawnManager.updateAll(false, firstLayout);
		shadowManager.startRecalculation();
	}

	protected final void setFeedbackActor(Actor feedback) {
		this.feedback = feedback;
		// Clicking the feedback actor toggles auto-play through OverlayClickListener.
		this.feedback.addListener(new OverlayClickListener());
	}

	@Override
	public void onStateChanged() {
		super.onStateChanged();

		if (feedback != null) {
			boolean show = false, hide = false;

			// A finished game always hides the feedback, even while suspended or dragging.
			if (model.isFinished())
				hide = true;
			else if (!suspended && !dragDrop.dragGroup.isDragging() && isFlagSet(model.getActiveMask())) {
				int moveIndex = nextIndex();
				if (moveIndex != -1) {
					// Play the move on a saved state to see whether another move would follow
					model.pause();
					savedState = model.saveState(savedState);
					model.step(moveIndex);
					int recurse = nextIndex();
					model.loadState(savedState, false, true, true);
					model.resume();
					show = (recurse != -1);
				} else
					hide = true;
			}
			if (show) {
				feedback.clearActions();
				if (feedback.getParent() == null) {
					// On first show the actor is added at alpha 0 so that fadeIn starts from
					// transparent.
					feedback.getColor().a = 0;
					addActor(feedback);
				}
				feedback.addAction(Actions.fadeIn(0.1f, Interpolation.pow2Out));
				feedback.setTouchable(Touchable.enabled);
				if (feedback instanceof Toggleable2)
					((Toggleable2) feedback).setActive(active);
			} else if (hide) {
				// Hiding also turns auto-play off, so it does not stay on for a later state.
				active = false;
				feedback.clearActions();

				Action action = Actions.sequence(Actions.fadeOut(0.1f, Interpolation.pow2Out), Actions.removeActor());
				feedback.addAction(action);
				feedback.setTouchable(Touchable.disabled);
			}
		}
	}

	@Override
	public void act(float delta) {
		if (firstLayout) {
			firstLayout = false;
			relayout();
		}

		super.act(delta);

		pawnManager.timeline.reset();

		if (!model.isFinished() && !suspended) {
			if (!dragDrop.dragGroup.isDragging()) {
				if (isFlagSet(model.getActiveMask())) {
					// Auto-play after a short pause when the board is disabled or auto-play is on
					if (!isEnabled() || active) {
						long delay = TimeUtils.timeSinceMillis(lastStartTime);

						// The pause is 100 ms while the toggle is on and 500 ms when the board is
						// disabled. For example, a start at t=0 with the toggle off plays the next
						// move on the first frame after t=500.
						if (delay > (active ? 100 : 500)) {
							autoMove();
						}
					}
				}
			}
		}
	}

	@Override
	public void start(int index, boolean update, boolean randomise) {
		// Every start, including taps, resets the auto-play timer.
		lastStartTime = TimeUtils.millis();
		super.start(index, update, randomise);
	}

	/**
		* Plays the next computed move, if any.
		*/
	protected void autoMove() {
		int moveIndex = nextIndex();
		if (moveIndex != -1) {
			start(moveIndex, false, false);
		}
	}

	final class OverlayClickListener extends ClickListener {
		@Override
		public void clicked(InputEvent event, float x, float y) {
			manager.playClick();
			active = !active;

			if (feedback instanceof Toggleable2)
				((Toggleable2) feedback).setActive(active);
		}
	}
}
