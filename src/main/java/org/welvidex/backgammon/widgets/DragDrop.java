package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.ReflectionPool;
import com.badlogic.gdx.utils.TimeUtils;

import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.Slot;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.model.TableGame;

import java.util.Comparator;

/**
 * Drag and drop of pawns over a BoardView: on drag start every history action is simulated on the
 * model to find where the picked pawn would land, and on drop the landing closest to the pointer
 * is played.
 */
public final class DragDrop {

	final Vector2 tmpPoint = new Vector2();
	final BaseGroup<?, ?> board;
	final PawnLayout boardRules;
	final PawnPosition originState;
	final PawnPosition currentState;
	public final DragAndDrop dragGroup;
	/**
	 * NonEmptyFilter refuses a drag when no action visibly moves the pawn.
	 */
	public MoveFilter moveFilter; // default: NonEmptyFilter
	public ShadowManager dragListener; // default: null
	public ShadowManager.OverlapTest extraFilter; // default: null
	public SlotPredicate slotFilter; // default: null
	public Collector collector; // default: SingleCollector

	// Saved model state while simulating moves
	int[] selection = null;
	/**
	 * Entries come from this pool and go back to it at the start of the next drag.
	 */
	final Pool<MoveEntry> entryPool = new ReflectionPool<MoveEntry>(MoveEntry.class, 16);

	// Drop settings
	float snapRadiusSq = 0f;     // dist2 max autorisée
	float snapGapSq = 1f;        // écart min requis entre 1er et 2e (anti ambiguïté)

	// time step between the successive pawns of a dragged column
	float spacing = 0f;

	//............................................................................................
	//region DEFINITIONS
	//............................................................................................
	public interface MoveFilter {

		boolean accepts (Slot source, Array<MoveEntry> candidates);

	}

	public static final class NonEmptyFilter implements MoveFilter {

		@Override
		public final boolean accepts (final Slot source, final Array<MoveEntry> candidates) {
			return candidates.size > 0;
		}
	}

	public static final class AcceptAllFilter implements MoveFilter {

		@Override
		public final boolean accepts (final Slot source, final Array<MoveEntry> candidates) {
			return true;
		}
	}

	public static final class RejectAllFilter implements MoveFilter {

		@Override
		public final boolean accepts (final Slot source, final Array<MoveEntry> candidates) {
			return false;
		}
	}

	public static final class NotBlockedFilter implements MoveFilter {

		@Override
		public final boolean accepts (final Slot source, final Array<MoveEntry> candidates) {
			return source instanceof SlotNode node && !CardUtils.isFaceDown(node);
		}
	}

	/** Enregistre les informations de drag'n drop d'un pion */
	public static class MoveEntry implements Pool.Poolable {

		public int index;
		public Slot pawn;
		public final PawnPosition from = new PawnPosition();
		public final PawnPosition to = new PawnPosition();
		/**
		 * Scratch value rewritten by each findClosest call; it is meaningless outside it.
		 */
		float distance; // for squared distance between some point and polygon when iterating to find the closest

		MoveEntry () {
		}

		/**
		 * Only the pawn is cleared; index, from and to keep stale values until set is called.
		 */
		@Override
		public void reset () {
			this.pawn = null;
		}

		public final void set (final int index, final Slot pawn, final PawnPosition from, final PawnPosition to) {
			this.index = index;
			this.pawn = pawn;
			this.from.copyFrom(from);
			this.to.copyFrom(to);
		}

		@Override
		public String toString () {
			return "MoveEntry ["
				+ "action=" + index
				+ ", pawn=" + pawn.getIndex()
				+ ", from=" + from
				+ ", to=" + to
				+ "]";
		}
	}

	// Payload attached to the drag'n drop object
	final class DragState {

		/** entry currently previewed by the {@link ClosestMoveDropTarget} */
		MoveEntry dragged;
		/** moves available for the dragged pawn, the last one putting it back where it was */
		Array<MoveEntry> candidates = new Array<>();
		/**
		 * Index i here matches child i of both drag columns.
		 */
		Array<EffectActor> pawns = new Array<>();
		PawnPosition origin = new PawnPosition();
		/** Action added to the dragged actor to animate the column of pawns */
		DragAnimation animation;
	}
	//............................................................................................
	//endregion
	//............................................................................................

	//............................................................................................
	//region Constructor
	//............................................................................................

	/** Implements a custom drag'n drop (DND) facility on the {@link BoardView} for a {@link TableGame} model */
	public DragDrop (final BaseGroup<?, ?> board, final PawnLayout boardRules) {
		this.board = board;
		this.boardRules = boardRules;
		originState = new PawnPosition();
		currentState = new PawnPosition();
		// The filter sees the candidates before the throw-back entry is added, so this default
		// refuses drags with no real move.
		moveFilter = new NonEmptyFilter();
		collector = new SingleCollector();
		dragGroup = new DragAndDrop();
		dragGroup.setCancelTouchFocus(false);
		// A display that reports no physical size (a virtual one) gives no density: it counts as 1,
		// else the tap square has no end and no drag ever starts.
		float density = com.badlogic.gdx.Gdx.graphics.getDensity();
		dragGroup.setTapSquareSize((density > 0 && density != Float.POSITIVE_INFINITY ? density : 1) * 10f);
	}
    //endregion

	//............................................................................................
	//region Public methods
	//............................................................................................

	public final void addPawns (final Array<? extends Slot> pawns) {
		for (int i = 0, a = pawns.size; i < a; i++) {
			this.addPawn(pawns.get(i));
		}
	}

	/**
	 * A missing actor throws, but an actor without a drag handler is skipped silently.
	 */
	private void addPawn (final Slot pawn) {
		if (pawn.getPayloadAs() == null) {
			throw new GdxRuntimeException("The pawn must have a visual to support drag'n drop");
		}
		final DragAndDrop.Source handler = ((EffectActor)pawn.getPayloadAs()).getHandler();
		if (handler != null) {
			dragGroup.addSource(handler);
		}
	}

	public final void addTarget (final Actor actor) {
		dragGroup.addTarget(new ClosestMoveDropTarget(actor));
	}

	/**
	 * Both values are stored squared, and the gap is compared as a difference of squared
	 * distances. With (40, 10), a closest at 900 (30 px) and a next at 1000 (about 31.6 px) differ
	 * by 100 and still snap.
	 */
	public final void setSnapDistance (final float maxDist, final float minGap) {
		this.snapRadiusSq = maxDist * maxDist;
		this.snapGapSq = minGap * minGap;
	}
	//............................................................................................
	//endregion
	//............................................................................................

	//............................................................................................
	//region Non public methods
	//............................................................................................

	/** Places the column of dragged pawns as the given entry would move them, or back at rest when there is none */
	private void updateDragState (final DragAndDrop.Payload payload, final MoveEntry entry, final boolean hovering) {
		final DragState state = (DragState)payload.getObject();
		// Runs only when the entry changes. A null entry while hovering is ignored, so leaving
		// every landing keeps the last preview. Only the non-hovering call resets to rest.
		if (entry != state.dragged && (entry != null || !hovering)) {
			state.dragged = entry;
			final int action = entry == null ? -1 : entry.index;
			if (action != -1) {
				if (!board.getModel().containsPending(action)) {
					return;
				}
				// Simulates the move to know where the pawns land
				selection = board.getModel().saveState(selection);
				board.getModel().pause();
				board.getModel().step(entry.index);
			}
			if (state.animation != null) {
				final DragAnimation animation = state.animation;
				// Drops the pending actions of that type on the following pawns
				for (int i = 0; i < 2; i++) {
					final Group group = (Group)(i == 0 ? animation.target.getValidDragActor() : animation.target.getInvalidDragActor());
					// Index 1 onward are the copies DragAnimation gives trailing moves to. The
					// first copy is never touched there.
					for (int j = 1; j < group.getChildren().size; j++) {
						final Actor child = group.getChildren().get(j);
						for (int k = 0; k < child.getActions().size; k++) {
							if (child.getActions().get(k) instanceof com.badlogic.gdx.scenes.scene2d.actions.MoveByAction
								|| child.getActions().get(k) instanceof com.badlogic.gdx.scenes.scene2d.actions.DelayAction) {
								child.getActions().removeIndex(k);
								// Steps back so the element shifted into slot k is not skipped.
								k--;
							}
						}
					}
				}
			}
			final Group dragColumn = (Group)payload.getValidDragActor();
			final Group validColumn = (Group)payload.getInvalidDragActor();
			float delay = 0f;
			for (int i = 0; i < state.pawns.size; i++) {
				final EffectActor pawn = state.pawns.get(i);
				boardRules.applyState(pawn.data, currentState);
				// originState and currentState are shared scratch buffers, also used by drag start
				// and drop.
				currentState.reparent(pawn.getOriginX(), pawn.getOriginY(), pawn.getStage().getRoot());
				if (i == 0) {
					originState.copyFrom(currentState);
				}
				// Positions are made relative to the first pawn
				currentState.x -= originState.x;
				currentState.y -= originState.y;
				if (hovering) {
					currentState.z += 2f;
					currentState.parent = dragColumn;
					currentState.apply((EffectActor)dragColumn.getChildren().get(i), .5f, false, delay);
					currentState.parent = validColumn;
					currentState.apply((EffectActor)validColumn.getChildren().get(i), .5f, false, delay);
					delay += spacing;
				} else {
					currentState.parent = dragColumn;
					currentState.apply((EffectActor)dragColumn.getChildren().get(i), 0f, false, 0f);
					currentState.parent = validColumn;
					currentState.apply((EffectActor)validColumn.getChildren().get(i), 0f, false, 0f);
					// Lower pawns wait longer: with 3 pawns, pawn 0 waits .01 s for .21 s and pawn
					// 2 starts at once for .2 s.
					delay = (state.pawns.size - 1 - i) * 0.01f * 0.5f;
					currentState.z += 2f;
					currentState.parent = dragColumn;
					final float duration = .2f + delay;
					currentState.apply((EffectActor)dragColumn.getChildren().get(i), duration, false, delay);
					currentState.parent = validColumn;
					currentState.apply((EffectActor)validColumn.getChildren().get(i), duration, false, delay);
				}
			}
			if (action != -1) {
				board.getModel().loadState(selection, false, true, true);
				board.getModel().resume();
			}
		}
	}

	/** Performs drag start and checks for valid moves, then show the interpolated result of the move */
	final class PawnDragSource extends DragAndDrop.Source {

		/** user payload hold by the drag'n drop element */
		private final DragState dragState = new DragState();
		/** time when the drag began, to detect a short press on drop */
		private long pressTime;
		/** stage coordinates where the drag began, to detect a short press on drop */
		private float pressX, pressY;

		public PawnDragSource (final Slot pawn) {
			super((Actor)pawn.getPayloadAs());
		}

		@Override
		public final DragAndDrop.Payload dragStart (final InputEvent event, final float x, final float y, final int pointer) {
			if (getActor().getStage() == null) {
				// you can't drag if element is not in a stage
				return null;
			}
			final DragDrop dd = DragDrop.this;
			EffectActor actor = (EffectActor)getActor();
			final SlotNode slot = actor.data;

			// Read back on drop to tell a short tap from a drag.
			pressTime = TimeUtils.millis();
			getActor().localToStageCoordinates(tmpPoint.set(x, y));
			pressX = tmpPoint.x;
			pressY = tmpPoint.y;

			// highlights for the picked pawn
			if (dd.dragListener != null) {
				dd.dragListener.clearShadows();
				dd.dragListener.showShadowsFor(slot);
			}

			// Cleaning up our custom payload
			entryPool.freeAll(dragState.candidates);
			dragState.animation = null;
			// A fresh entry outside the pool, so the first call with a null entry below counts as
			// a change.
			dragState.dragged = new MoveEntry();
			dragState.candidates.clear();
			dragState.pawns.clear(); // contains copy of the pawn actors

			// Loop through the actions representing moves from and to a drawing slot
			final Array<MoveEntry> candidates = dragState.candidates;
			boolean first = true;

			// Every action is stepped from the same saved state, which is reloaded after each one.
			for (int i = 0; i < dd.board.getModel().getHistory().size; i++) {
				// If slot filter is enabled, then we filter to only allows actions going from the clicked slot
				int action = dd.board.getModel().getHistory().get(i);
				if (dd.slotFilter != null) {
					if (!dd.slotFilter.accepts(slot, action)) {
						continue;
					}
				}

				// Restoring state before playing each action is required as we are speculatively simulating
				// each moves in order to know if it's valid or not
				if (first) {
					dd.board.getModel().pause();
					dd.selection = dd.board.getModel().saveState(dd.selection);
					dd.boardRules.applyState(slot, dd.originState); // Save original pawn position
					first = false;
				}

				// Apply the current action to see the resulting state
				dd.board.getModel().step(action);

				dd.boardRules.applyState(slot, dd.currentState); // Save the resulting pawn position
				// Keeps only the moves that visibly relocate the pawn and pass the extra filter
				if (dd.currentState.visible && !dd.originState.equals(dd.currentState)
					&& (dd.extraFilter == null || dd.extraFilter.test(action, dd.originState, slot, dd.currentState))) {
					// For this action, we found an entry representing a visually animated move
					MoveEntry e = dd.entryPool.obtain();
					e.set(action, slot, dd.originState, dd.currentState);
					candidates.add(e);
				}

				// Undo to get back at the beginning
				dd.board.getModel().loadState(dd.selection, false, true, true);
			}

			// From now on we restore the model state
			if (!first) {
				dd.board.getModel().resume();
				dd.board.getModel().getHistory();
			}

			// Lets the filter refuse the drag
			if (!dd.moveFilter.accepts(slot, dragState.candidates)) {
				return null;
			}

			// Add the "throw back the piece" action.
			dd.boardRules.applyState(slot, dragState.origin); // Save original pawn position
			// Always last, with index -1 and from equal to to. Dropping on it sends the pawns home
			// without playing a move.
			MoveEntry e = dd.entryPool.obtain();
			e.set(-1, slot, dragState.origin, dragState.origin);
			dragState.candidates.add(e);

			// Collects the pawns dragged along
			dd.collector.collect(slot, dragState.pawns);
			final DragAndDrop.Payload payload = new DragAndDrop.Payload();
			payload.setObject(dragState);

			// Creates the colum to display the pawns dragged
			for (int i = 0; i < 2; i++) {
				// One column for each drag actor of the payload
				Group column;
				if (actor instanceof PageActor) {
					column = ((PageActor)actor).skin.getSlot(dragState.pawns.size);

				} else if (actor instanceof DieActor) {
					column = ((DieActor)actor).theme.getSlot(dragState.pawns.size);
				} else {
					column = new Group();
				}

				if (i == 0) {
					payload.setValidDragActor(column);
				} else {
					payload.setInvalidDragActor(column);
				}
				// Fills the column with copies of the pawns
				for (int j = 0; j < dragState.pawns.size; j++) {
					actor = dragState.pawns.get(j);
					actor.setVisible(false);
					final Actor recipient = (i == 0) ? actor.newInstance() : actor.createHighlightedCopy();
					column.addActor(recipient);
					recipient.setUserObject(actor);
				}
			}

			// Initialize the display of the dragged object
			dd.updateDragState(payload, null, false);

			// Position the drag'n drop object
			Actor firstActor = ((Group)payload.getValidDragActor()).getChildren().first();
			// Offsets the drag actor from the grabbed point
			firstActor.localToParentCoordinates(tmpPoint.set(x, y));
			dd.dragGroup.setDragActorPosition(-tmpPoint.x, -tmpPoint.y);

			// Follows the drag actor to animate the column
			dragState.animation = new DragAnimation(payload);
			// The action is removed on drop. Until then it runs every frame.
			getActor().addAction(dragState.animation);

			return payload;
		}

		@Override
		public final void dragStop (final InputEvent event, final float x, final float y, final int pointer, final DragAndDrop.Payload payload,
			final DragAndDrop.Target target) {
			final DragDrop dd = DragDrop.this;
			final DragState state = (DragState)payload.getObject();
			// The pawn is put back under the pointer below: its own click listener must not take this release for a tap.
			for (EventListener l : getActor().getListeners()) if (l instanceof ClickListener) ((ClickListener)l).cancel();

			// Removed first so it stops shifting the copies while they are read back below.
			getActor().removeAction(state.animation);

			// Retrieve the matching entry from the closest target
			int action = -1;
			if (target != null) {
				// From stage coordinates to the target's coordinates
				tmpPoint.set(event.getStageX(), event.getStageY());
				target.getActor().stageToLocalCoordinates(tmpPoint);
				final MoveEntry me = ((ClosestMoveDropTarget)target).findClosest(((EffectActor)getActor()), state, tmpPoint.x, tmpPoint.y);
				if (me != null) {
					action = me.index;
				}
			}

			// Restore all pawns state
			final Group ghost = ((Group)dd.dragGroup.getDragActor());
			if (ghost != null) {
				getActor().getStage().addActor(ghost);
				// Moves the pawns from the dragged column, back home when no move is played
				float cascadeY = 0;
				// Each original takes its copy's place. With no move played it is then animated
				// back to its model position, each pawn waiting spacing more than the previous
				// one.
				for (int i = 0; i < state.pawns.size; i++) {
					final EffectActor pawn = state.pawns.get(i);
					dd.originState.captureFrom((EffectActor)ghost.getChildren().get(i));
					dd.originState.reparent(pawn.getOriginX(), pawn.getOriginY(), pawn.getParent());
					dd.originState.apply(pawn, 0, false, 0f);
					if (action == -1 || !dd.board.getModel().containsPending(action)) {
						dd.boardRules.applyState(pawn.data, dd.currentState);
						dd.currentState.apply(pawn, .2f, false, cascadeY);
					}
					cascadeY += dd.spacing;
				}
				ghost.remove();
			}

			// A short press close to its start on a card board is handled as a tap,
			// otherwise the pawn is dropped outside any target or the move is played
			if ((target != null && action != -1)
				|| !(dd.board instanceof AbstractCardBoard)
				|| (TimeUtils.timeSinceMillis(pressTime) >= 500)
				|| getActor().localToStageCoordinates(tmpPoint.set(x, y)) == null
				|| !(Vector2.dst2(pressX, pressY, tmpPoint.x, tmpPoint.y) < 1024f)) {
				if (target == null) {
					dd.board.attach(((EffectActor)getActor()).data);
				} else if (action != -1) {
					dd.board.getModel().getHistory();
					// The action is played only if still pending; otherwise it is just logged.
					if (dd.board.getModel().containsPending(action)) {
						dd.board.start(action, true, false);
					} else {
						com.badlogic.gdx.Gdx.app.error("DNDService", "Invalid move to be played on drop: " + action);
					}
				}

			} else {
				((AbstractCardBoard)dd.board).onNodeTapped(((EffectActor)getActor()).data, 1);
			}

			// Columns built by a skin or theme may need disposing; plain groups do not.
			if (payload.getValidDragActor() instanceof Disposable) {
				((Disposable)payload.getValidDragActor()).dispose();
			}
			if (payload.getInvalidDragActor() instanceof Disposable) {
				((Disposable)payload.getInvalidDragActor()).dispose();
			}
		}
	}

	/** Drop target choosing the candidate move whose landing position is closest to the pointer */
	final class ClosestMoveDropTarget extends DragAndDrop.Target {

		private final Array<MoveEntry> selected = new Array<>();
		private final Comparator<MoveEntry> byDistance = new Comparator<MoveEntry>() {
			@Override
			public final int compare (final MoveEntry e1, final MoveEntry e2) {
				return Float.compare(e1.distance, e2.distance);
			}
		};

		ClosestMoveDropTarget (final Actor actor) {
			super(actor);
		}

		final MoveEntry findClosest (final EffectActor pawn, final DragState
			state, final float x, final float y) {

			// Never true during a drag, because the throw-back entry is always present.
			if (state.candidates.size == 0) {
				return null;
			}
			selected.addAll(state.candidates);
			MoveEntry choice = null;

			// Each candidate gets the squared distance from the pointer to the pawn shape at its
			// landing position: zero inside, else the distance to the average of its vertices.
			// Candidates landing outside this target stay at MAX.
			for (int i = 0; i < state.candidates.size; i++) {
				final MoveEntry me = state.candidates.get(i);
				me.distance = Float.MAX_VALUE;
				if (!me.to.parent.isDescendantOf(getActor())) {
					continue;
				}
				tmpPoint.set(x, y);
				if (me.to.parent != getActor()) {
					((Group)getActor()).localToDescendantCoordinates(me.to.parent, tmpPoint);
				}
				Polygon shape = pawn.getTransformedBounds();
				me.to.applyToPolygon(shape);
				if (shape.contains(tmpPoint)) {
					me.distance = 0;
				} else {
					// Distance from center of the pawn size
					final float vertices[] = shape.getTransformedVertices();
					final int count = vertices.length / 2;
					if (count > 0) {
						float cx = 0f, cy = 0f;
						for (int j = 0, b = vertices.length - 1; j < b; j += 2) {
							cx += vertices[j];
							cy += vertices[j + 1];
						}
						// Average of the vertices: a square (0,0),(2,0),(2,2),(0,2) gives (1,1),
						// and a pointer at (4,5) gets 9 + 16 = 25.
						me.distance = Vector2.dst2(cx / count, cy / count, tmpPoint.x, tmpPoint.y);
					}
				}
			}

			selected.sort(byDistance);

			// The closest is chosen only when near enough and clearly closer than the next one
			if (selected.first().distance <= snapRadiusSq &&
				(selected.size == 1 ||
					(selected.get(1).distance - selected.first().distance) >= snapGapSq)) {
				choice = selected.first();
			}

			selected.clear();
			return choice;
		}

		@Override
		public final boolean drag (final DragAndDrop.Source source, final DragAndDrop.Payload payload, final float x, final float y, final int pointer) {
			final MoveEntry me = findClosest((EffectActor)source.getActor(), (DragState)payload.getObject(), x, y);
			// Previews the column where the move played on drop would put it
			updateDragState(payload, me, true);
			// The throw-back entry counts as a match too, so hovering near home is accepted.
			return me != null;
		}

		@Override
		public final void drop (final DragAndDrop.Source source, final DragAndDrop.Payload payload, final float x, final float y, final int pointer) {
		}
	}

	final class DragAnimation extends Action {

		/** last known position of the drag actor, used to make the following pawns trail behind it */
		float startX, startY;
		boolean first = true;
		int stepCount = 0;
		DragAndDrop.Payload target;

		DragAnimation (final DragAndDrop.Payload target) {
			this.target = target;
		}

		@Override
		public final boolean act (float delta) {
			// The second column is preferred when both have a parent.
			Actor from = target.getValidDragActor().getParent() != null ? target.getValidDragActor() : null;
			from = target.getInvalidDragActor().getParent() != null ? target.getInvalidDragActor() : from;
			if (from != null) {
				if (first) {
					// initial position (this one is updated by the libgdx when dragging)
					startX = from.getX();
					startY = from.getY();
					first = false;
				} else {
					final float x = from.getX();
					final float y = from.getY();
					final float deltaX = x - startX;
					final float deltaY = y - startY;

					// Each trailing copy jumps back by the frame's movement, then replays it after
					// a growing delay. With spacing .1, copies 1, 2, 3 wait .05, .15, .25 s and
					// move over .1 s, ending where they started.
					if (spacing > 0f && (deltaX != 0 || deltaY != 0)) {
						// the following pawns catch up with the first one after a growing delay
						for (int i = 0; i < 2; i++) {
							final float duration = spacing;
							float offset = -duration * .5f;
							final Group group = (Group)((i == 0) ? target.getValidDragActor() : target.getInvalidDragActor());
							for (int j = 1; j < group.getChildren().size; j++) {
								offset += spacing;
								final Actor child = group.getChildren().get(j);
								// leaves alone the pawns animated by their timeline
								if (child instanceof EffectActor && ((EffectActor)child).getTimeline().hasFlags(7)) {
									continue;
								}
								child.moveBy(-deltaX, -deltaY);
								child.addAction(Actions.delay(offset, Actions.moveBy(deltaX, deltaY, duration, Interpolation.linear)));
							}
						}
					}
					startX = x;
					startY = y;
				}

				// groups outside the stage are not acted by it, so their children are acted here
				for (int i = 0; i < 2; i++) {
					final Group group = (Group)((i == 0) ? target.getValidDragActor() : target.getInvalidDragActor());
					if (group.getParent() == null) {
						for (int j = 0; j < group.getChildren().size; j++) {
							group.getChildren().get(j).act(delta);
						}
					}
				}
			}

			// Never finishes; it lasts until removed on drop.
			return false;
		}
	}
	//............................................................................................
	//endregion
	//............................................................................................

	//............................................................................................
	//region Custom Classes
	//............................................................................................
	/** Collects the pawns dragged together with the picked one. Called once when a drag starts;
	 * the collected pawns are displayed in the same column. */
	public static interface Collector {

		public void collect (Slot slot, Array<EffectActor> collected);
	}

	/** Collects the picked pawn and the pawns chained after it */
	public static final class ChainCollector implements Collector {

		@Override
		public final void collect (final Slot reference, final Array<EffectActor> result) {
			// The reference and each next node must be SlotNodes; collection stops at the first
			// null next.
			Slot chained = reference;
			while (chained != null) {
				result.add(chained.getPayloadAs());
				chained = ((SlotNode)chained).getNext();
			}
		}
	}

	/** Collects only the picked pawn */
	public static final class SingleCollector implements Collector {

		@Override
		public final void collect (final Slot reference, final Array<EffectActor> result) {
			result.add(reference.getPayloadAs());
		}
	}

	/** Delegates to the collector set for the slot of the pawn, if any */
	public static final class CompositeCollector implements Collector {

		private final SlotMap boardModel;
		public final Collector[] collectors;

		public CompositeCollector (final SlotMap boardModel) {
			this.boardModel = boardModel;
			// One slot per index from slotOf; slots left null drag only the picked pawn.
			this.collectors = new Collector[boardModel.getSlotTotal()];
		}

		@Override
		public final void collect (final Slot reference, final Array<EffectActor> result) {
			if (reference instanceof SlotNode) {
				// provided a collector is defined for the slot, the task is delegated to it,
				// else only the picked pawn is dragged
				final int slotIndex = boardModel.slotOf(((SlotNode)reference).getKey());
				final Collector collector = collectors[slotIndex];
				if (collector != null) {
					collector.collect(reference, result);
					return;
				}
				result.add(reference.getPayloadAs());

			} else {
				result.add(reference.getPayloadAs());
			}
		}
	}

	public interface SlotPredicate {

		/** Tells whether the action may be proposed when dragging the given pawn */
		boolean accepts (Slot holdingNode, int actionValue);
	}

	/** Accepts the actions whose slot, when there is one, is the dragged pawn */
	public static final class SlotFilter implements SlotPredicate {

		private final TableGame<?> game;

		public SlotFilter (final TableGame<?> game) {
			this.game = game;
		}

		@Override
		public final boolean accepts (final Slot holdingNode, final int actionValue) {
			// Actions without a host slot are offered for any pawn; the rest need the very same
			// slot instance.
			if (game.rules.hasValue(actionValue)) {
				final Slot hostSlot = game.rules.getNodeData(actionValue);
				return hostSlot == holdingNode;
			}
			return true;
		}
	}
	//............................................................................................
	//endregion
	//............................................................................................
}
