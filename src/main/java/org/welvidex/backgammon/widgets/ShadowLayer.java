package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.reflect.ClassReflection;

import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.util.SoundManager;

/**
 * Board layer that shows the shadows of the legal moves and handles dragging of the board's elements.
 */
public abstract class ShadowLayer<G extends Preset<G>, V extends TableGame<G>> extends BaseGroup<G, V> implements Disposable, Match.Listener {

	/**
	 * Available modes.
	 */
	private static final int SHADOW_NONE = 0, SHADOW_FADE = 1, SHADOW_NORMAL = 2, SHADOW_LOW = 3, SHADOW_BLACK = 4;
	/**
	 * The current shadow mode.
	 */
	protected int shadowMode = SHADOW_FADE;
	/**
	 * Delay used when the shadows are refreshed on start.
	 */
	protected float alpha = 0;
	/**
	 * When {@code true}, {@link #isShadowing()} reports {@code false} and shadows are created regardless of the
	 * shadows preference.
	 */
	private boolean suppressed = false;
	/**
	 * The shadow actors currently shown.
	 */
	protected final Array<Actor> shadowActors = new Array<>();

	protected final Vector2 scratch = new Vector2();

	/**
	 * Last seen value of the shadows preference.
	 */
	private boolean shadowsEnabled = false;

	public final BoardSpace layout2;
	protected final Group root;
	protected Group container;
	protected final DragAndDrop dragAndDrop;

	/* Drag And Drop Helpers */
	static final class DragOffsets {
		/**
		 * The drop offset in the initial slot.
		 */
		float offsetX;
		float offsetY;
		/**
		 * The offsets to the destination slot.
		 */
		float gapX;
		float gapY;

		private DragOffsets() {
		}
	}

	/**
	 * Creates the layer.
	 *
	 * @param model   The backing model.
	 * @param layout  The layout where children are placed.
	 * @param sound   Sound manager which is used to play the game sounds.
	 * @param atlas   Passed on to the base group.
	 */
	protected ShadowLayer(V model, BoardSpace layout, SoundManager sound, org.welvidex.util.AssetDescriptor<com.badlogic.gdx.audio.Sound> atlas) {
		super(model, sound, atlas);
		this.layout2 = layout;
		((TableGame)this.model).addListener(this);
		root = new Group();
		addActor(root);
		this.layout.addActor(root, 0);
		/* The container of shadows is the drop group */
		container = root;

		/* Drag & Drop logic */
		dragAndDrop = new DragAndDrop();
		dragAndDrop.setCancelTouchFocus(false);
		// A display that reports no physical size (a virtual one) gives no density: it counts as 1,
		// else the tap square has no end and no drag ever starts.
		float density = com.badlogic.gdx.Gdx.graphics.getDensity();
		dragAndDrop.setTapSquareSize((density > 0 && density != Float.POSITIVE_INFINITY ? density : 1) * 10.0F);

		/* The actual drag'drop rules */
		dragAndDrop.addTarget(new DragAndDrop.Target(this) {
			@Override
			public boolean drag(final DragAndDrop.Source s2,
							 final DragAndDrop.Payload p,
							 final float x, final float y, final int pointer) {
				/* Retrieve the drag data */
				final EffectActor o = (EffectActor)s2.getActor();
				SlotMap.SlotNode s = o.data;
				final DragOffsets dp = (DragOffsets)p.getObject();

				/* What node are we over ? */
				final int target = findIndexAt(x-dp.gapX, y-dp.gapY);
				/* Move all nodes following the dragged one */
				final boolean valid = target != -1 && ((TableGame)ShadowLayer.this.model).isValidStack(s, target);
				// Converts the pointer into the dragged actor's parent, then subtracts the grab
				// offset and the actor's current position. What remains is the movement still
				// needed, so repeated calls do not add up.
				ShadowLayer.this.localToDescendantCoordinates(o.getParent(), scratch.set(x, y));
				scratch.sub(dp.offsetX, dp.offsetY);
				scratch.sub(o.getX(), o.getY());

				// Moves the dragged node and every node chained after it by the same amount, so
				// the stack keeps its shape. Validity was computed beforehand and does not depend
				// on this move.
				for (; s != null; s = s.getNext()) {
					final Actor g = (Actor)s.getPayloadAs();
					g.moveBy(scratch.x, scratch.y);
				}

				return valid;
			}

			@Override
			public void drop(final DragAndDrop.Source s2, final DragAndDrop.Payload p,
					final float x,
					final float y, final int pointer) {
				/* Retrieve the drag data */
				final EffectActor o = (EffectActor)s2.getActor();
				SlotMap.SlotNode s = o.data;
				final DragOffsets dp = (DragOffsets)p.getObject();

				/* What node are we over ? */
				final int target = findIndexAt(x-dp.gapX, y-dp.gapY);
				// A drop outside every cell returns before visibility is restored here. The
				// source's stop handler still sets every dragged node visible.
				if (target == -1) return;

				/* Is it a valid target ? */
				final int fromslot = ((TableGame)ShadowLayer.this.model).findCard(s.getKey(), target);

				/* Restore visibility of the dragged items */
				o.getStage().cancelTouchFocusExcept((EventListener)null, (Actor)null);
				final Actor dragActor = p.getValidDragActor();
				if (dragActor instanceof Group) {
					final Array<Actor> drag = ((Group)dragActor).getChildren();
					for (int i = 0, len = drag.size; i < len; ++i) {
						final Object userData = drag.get(i).getUserObject();
						if (userData instanceof EffectActor) ((EffectActor)userData).setVisible(true);
					}
				}

				/* It was a valid move */
				if (fromslot != -1) ShadowLayer.this.start(fromslot, true, false);
			}
		});
	}

	@Override
	public void dispose() {
		// The model listener is removed after the base group has been disposed.
		super.dispose();
		((TableGame)model).removeListener(this);
	}

	/* Selection of an EffectActor */

	/**
	 * Selects the given node, or clears the selection when it is {@code null}, and updates the hints.
	 *
	 * @param sn the selected node, or {@code null}
	 */
	public void select(final SlotMap.SlotNode sn) {
		super.attach(sn);
		if (sn != null) {
			/* Provide feedback on the selected element */
			final Object payload = sn.getPayload();
			// A non-null node without an EffectActor payload returns here, so the hints and
			// shadows below are not updated.
			if (payload == null || !(payload instanceof EffectActor)) return;
			((EffectActor)payload).showError();
		} else {
			/* Stop previously active shadows */
			clearShadows();
		}
	}

	@Override
	protected void relayout() {
		/* Update the main layout */
		final Rectangle bounds = new Rectangle(layout2.getBounds());
		root.setSize(bounds.width, bounds.height);
		final Vector2 offset = new Vector2(layout2.getExtraSize());
		// A negative extra size is clamped to 0 on each axis separately.
		if (offset.x < 0) offset.x = 0;
		if (offset.y < 0) offset.y = 0;
		layout.setExtraSize(offset);
		layout.setTargetRect(bounds);

		/* Reposition every element */
		final int len = ((TableGame)model).cardTable.getElementCount();
		// Every element is repositioned before the base relayout runs.
		for (int i = 0; i < len; ++i) onNodeAdded(((TableGame)model).cardTable.getElement(i));

		super.relayout();
	}

	/**
	 * Places the actor of the given node at its cell position and updates its visibility.
	 *
	 * @param idx The node to place.
	 */
	protected void onNodeAdded(final SlotMap.SlotNode idx) {
		/* Change position to proper cell */
		final EffectActor skin = (EffectActor)idx.getPayloadAs();
		if (skin == null) return;

		/* Get the slot and the index in the slot of the node */
		final int slot = ((TableGame)model).cardTable.slotOf(idx.getKey());
		final int slotcoord = ((TableGame)model).cardTable.indexInSlot(idx.getKey());

		/* Find out what its coordinates should be */
		scratch.set(skin.getX(), skin.getY());
		layout2.getCellPosition(slot, slotcoord, scratch);

		/* Force actor position  */
		skin.getTimeline().removeByFlags(-1);
		skin.clearActions();
		skin.setPosition(scratch.x, scratch.y);



		skin.moveTo(0, scratch.x, scratch.y, false);

		/* Re-sort the siblings */
		skin.getParent().getChildren().sort();

		/* Update the sprite state from its node */
		if (skin instanceof ToggleActor) ((ToggleActor)idx.getPayloadAs()).setState(ToggleActor.isStateOn(idx));

		/* Show the element only when its slot is displayed */
		if (layout2.isOccupied(slot)) {
			/* Recover original alpha color */
			skin.getColor().a = skin.originalColor.a;
			skin.setVisible(true);
		}
		else {
			/* We hide it */
			skin.getColor().a = 0;
			skin.setVisible(false);
		}
	}

	/**
	 * Starts the layer and refreshes the shadows.
	 */
	@Override
	public void onStateChanged() {
		super.onStateChanged();
		// alpha is passed as the animation delay of the shadows created on start.
		refreshShadows(alpha);
	}

	/**
	 * Refreshes the shadows when the shadows preference has changed.
	 *
	 * @param delta The delta.
	 */
	@Override
	public void act(final float delta) {
		super.act(delta);
		// The preference is read every frame, and shadows are redrawn only when it changes.
		// shadowsEnabled starts false, so the default of true triggers a redraw on the first
		// frame.
		if (((TableGame)model).getConfig().game.getPrefs().getBoolean("shadows", true) != shadowsEnabled) {
			/* Get the type of shadows that should be drawn */
			shadowsEnabled = ((TableGame)model).getConfig().game.getPrefs().getBoolean("shadows", true);
			refreshShadows(0);
		}
	}

	/**
	 * Clears the current shadow actors. They are made untouchable, faded out and removed.
	 */
	public final void clearShadows() {
		if (shadowActors.size == 0) return;
		for (final Actor g : shadowActors) {
			Stage stage = g.getStage();
			if (stage != null) stage.cancelTouchFocus(g);
			// Fading shadows are made untouchable so they cannot be clicked while they disappear.
			// The list is emptied at once, even though the actors stay on stage until their
			// actions finish.
			g.setTouchable(Touchable.disabled);
			g.addAction(Actions.sequence(
					Actions.fadeOut(0.5f, Interpolation.pow2Out),
					Actions.removeActor()));
		}
		shadowActors.clear();
	}

	/**
	 * Gets whether shadowActors should be drawn or not.
	 *
	 * @return whether shadows are shown
	 */
	public final boolean isShadowing() {
		return shadowMode != SHADOW_NONE && !suppressed;
	}

	/**
	 * (Re-)Draws the shadow items with the current shadowActors mode.
	 *
	 * @param delay The delay to be used when animating the shadows.
	 */
	public void refreshShadows(final float delay) {
		// Clearing first keeps repeated refreshes from stacking duplicate shadows.
		clearShadows();

		/* Don't show any moves if the flags don't allow it */
		if (!isFlagSet(((TableGame)model).getActiveMask())) return;

		/* No shadows while the model reports a pair */
		if (((TableGame)model).hasPair()) return;

		/* The list of current moves */
		final IntArray moves = ((TableGame)model).getHistory();
		for (int i = 0, len = moves.size; i < len; ++i) {
			final Actor a = createShadow(moves.get(i), false, delay);
			if (a == null) continue;
			container.addActor(a);
			shadowActors.add(a);
		}
	}

	/**
	 * Shows shadowActors for the legal moves starting from the given node.
	 *
	 * @param idx The node.
	 */
	public final void showShadowsFor(final SlotMap.SlotNode idx) {
		/* Iterate over move list */
		final IntArray moves = ((TableGame)model).getHistory();
		for (int i = 0, len = moves.size; i < len; ++i) {
			final int code = ((TableGame)model).mapIndex(moves.get(i));
			// Skips moves that are unknown to the rules or that start from a different slot than
			// this node's key.
			if (!((TableGame)model).rules.hasValue(code) || ((TableGame)model).rules.getNode(code) != idx.getKey()) continue;
			/* OK, it is a valid move */
			final Actor a = createShadow(moves.get(i), true, 0);
			if (a == null) continue;
			container.addActor(a);
			shadowActors.add(a);
		}
	}

	/**
	 * Creates the shadow actor for one legal move.
	 *
	 * @param idx    Move code.
	 * @param moving If the shadow is created for a moving selection.
	 * @param delay  The delay before the animation of the shadow occurs.
	 */
	protected Actor createShadow(final int idx, final boolean moving, final float delay) {
		if (shadowMode == SHADOW_NONE) return null;

		/* Don't show any moves if the flags don't allow it */
		if (!isFlagSet(((TableGame)model).getActiveMask())) return null;

		/* Respect the shadows preference */
		if (!suppressed && !moving && !((TableGame)model).getConfig().game.getPrefs().getBoolean("shadows", true)) return null;
		final int index = ((TableGame)model).mapIndex(idx);
		if (!((TableGame)model).rules.hasValue(index)) return null;

		/* Find out what the slots are */
		final int from = ((TableGame)model).rules.getNode(index);
		final int to = ((TableGame)model).rules.getTarget(index);

		/* Clone the original card. We assume here that the payload is not-null */
		final Actor copy = ((EffectActor)((TableGame)model).cardTable.getNodeByIndex(from).getPayloadAs()).newInstance();
		/* Keep the target slot as user object */
		copy.setUserObject(to);
		/* Place it at the next cell of the destination slot */
		scratch.set(copy.getX(), copy.getY());
		// getSlotCount(to) used as a cell index points to the cell after the last one in use. A
		// slot holding 3 nodes places the shadow in cell 3.
		layout2.getCellPosition(to, ((TableGame)model).cardTable.getSlotCount(to), scratch);
		copy.setPosition(scratch.x, scratch.y);
		copy.setVisible(true);

		// Every mode starts fully transparent and animates in after the given delay. SHADOW_NONE
		// never gets here because of the early return above.
		if (shadowMode == SHADOW_FADE) {
			copy.getColor().a = 0f;
			copy.addAction(Actions.delay(
					delay,
					Actions.forever(Actions.sequence(Actions.alpha(0.5f, 0.5f, Interpolation.pow2Out),
							Actions.fadeOut(0.5f, Interpolation.pow2Out)))));
		} else if (shadowMode == SHADOW_BLACK) {
			copy.getColor().a = 0f;
			copy.addAction(Actions.delay(
					delay,
					Actions.alpha(0.5f, 0.5f, Interpolation.fade)));
		} else if (shadowMode == SHADOW_NORMAL) {
			copy.getColor().a = 0f;
			copy.addAction(Actions.delay(
					delay,
					Actions.alpha(0.25f, 0.5f, Interpolation.fade)));
		} else if (shadowMode == SHADOW_LOW) {
			copy.getColor().a = 0f;
			copy.addAction(Actions.delay(
					delay,
					Actions.alpha(0.1f, 0.5f, Interpolation.fade)));
		} else {
			// Reached only when shadowMode holds a value outside 0 to 4.
			throw new RuntimeException("Unsupported shadow mode");
		}

		/* Click listener */
		copy.addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event,
								final float x, final float y) {
				/* Play the move of the shadow */
				if (!isFlagSet(((TableGame)model).getActiveMask())) return;
				ShadowLayer.this.getStage().cancelTouchFocusExcept((EventListener)null, (Actor)null);
				ShadowLayer.this.clearShadows();
				ShadowLayer.this.start(idx, true, false);
			}
		});
		return copy;
	}

	/**
	 * Find the index to the cell under the cursor position.
	 *
	 * @param x the X coordinate of the cursor
	 * @param y the Y coordinate of the cursor
	 * @return the index, or -1 if not found
	 */
	public final int findIndexAt(final float x, final float y) {
		/* Convert into the parent of the first element's actor, or into the root */
		Group g = root;
		// Coordinates are taken in the parent of element 0's actor, on the assumption that all
		// element actors share that parent. Without such an actor, root is used.
		final SlotMap.SlotNode el = ((TableGame)model).cardTable.getElement(0);
		if (el != null && el.getPayload() != null && ClassReflection.isInstance(Actor.class, el.getPayload())) g = ((Actor)el.getPayloadAs()).getParent();
		localToDescendantCoordinates(g, scratch.set(x, y));
		return layout2.indexAt(scratch.x, scratch.y);
	}

	/**
	 * This is the drag and drop source for this layer.
	 */
	public final class ShadowDragSource extends DragAndDrop.Source {
		public ShadowDragSource(final SlotMap.SlotNode s) {
			super((Actor)s.getPayloadAs());
		}
		/**
		 * Creates the drag payload for the dragged node and all nodes following it.
		 *
		 * @param event Input event
		 * @param x     X position
		 * @param y     Y position
		 * @return the payload, or {@code null} if the drag is not allowed
		 */
		@Override
		public DragAndDrop.Payload dragStart(final InputEvent event, final float x, final float y, final int pointer) {
			/* Only when the actor is on stage */
			if (getActor().getStage() == null) return null;
			final EffectActor sprite = (EffectActor)getActor();

			SlotMap.SlotNode s = sprite.data;


			/* Check if the drag is allowed at all */
			if (!isMovable(s)) return null;

			/* Remove all current shadow actors */
			clearShadows();

			final DragAndDrop.Payload p = new DragAndDrop.Payload();

			/* Create the drag offset for the argument slot, and the drag offsets for the other positions */
			final DragOffsets dp = new DragOffsets();

			/* Find the real position of the new cursor in the drag sprite, and the offsets */
			final int from = ((TableGame)model).cardTable.slotOf(s.getKey());
			sprite.localToAscendantCoordinates(ShadowLayer.this, scratch.set(x, y));
			int target = findIndexAt(scratch.x, scratch.y);
			// The gap is set only when the grab point lies over a different slot than the node's
			// own and both are known. Otherwise both gaps stay 0.
			if (target != from && target != -1 && from != -1) {
				/* Offset between the first cell of the target slot and the first cell of the source slot */
				layout2.getCellPosition(target, 0, scratch);
				sprite.getParent().localToAscendantCoordinates(ShadowLayer.this, scratch);
				dp.gapX = scratch.x;
				dp.gapY = scratch.y;
				layout2.getCellPosition(from, 0, scratch);
				sprite.getParent().localToAscendantCoordinates(ShadowLayer.this, scratch);
				dp.gapX -= scratch.x;
				dp.gapY -= scratch.y;
			}

			/* Find and set the drop offset, relative to the actor position */
			scratch.set(x, y);
			sprite.localToParentCoordinates(scratch);
			dp.offsetX = scratch.x - sprite.getX();
			dp.offsetY = scratch.y - sprite.getY();
			p.setObject(dp);

			/* Create actors for the entire drag support */
			final float scale = root.getScaleX();
			// This scales the grab point around the sprite origin. With origin 50, offsetX 20 and
			// scale 2, ox = -50 + (50-20)*2 = 10.
			final float ox = -sprite.getOriginX() + (sprite.getOriginX() - dp.offsetX) * scale;
			final float oy = -sprite.getOriginY() + (sprite.getOriginY() - dp.offsetY) * scale;
			dragAndDrop.setDragActorPosition(sprite.getWidth() + ox, oy);
			Group dragGroup;
			if (sprite instanceof PageActor) {
				dragGroup = ((PageActor)sprite).skin.getSlot(26);
			} else if (sprite instanceof DieActor) {
				dragGroup = ((DieActor)sprite).theme.getSlot(1);
			} else {
				dragGroup = new Group();
			}
			/* Set dimensions and scaling of both groups */
			dragGroup.setOrigin(sprite.getOriginX(), sprite.getOriginY());
			dragGroup.setSize(sprite.getWidth(), sprite.getHeight());
			dragGroup.setScale(scale);
			p.setValidDragActor(dragGroup);
			Group shadowGroup;
			if (sprite instanceof PageActor) {
				shadowGroup = ((PageActor)sprite).skin.getSlot(26);
			} else if (sprite instanceof DieActor) {
				shadowGroup = ((DieActor)sprite).theme.getSlot(1);
			} else {
				shadowGroup = new Group();
			}
			shadowGroup.setOrigin(sprite.getOriginX(), sprite.getOriginY());
			shadowGroup.setSize(sprite.getWidth(), sprite.getHeight());
			shadowGroup.setScale(scale);
			p.setInvalidDragActor(shadowGroup);

			/* Copy all the sprites of the dragged nodes (and their shadows) into the groups */
			float lastX = 1.2345679e8f;
			float lastY = 0;
			float offX = 0;
			float offY = 0;
			while (s != null) {
				final EffectActor child = (EffectActor)s.getPayloadAs();
				scratch.set(child.getX(), child.getY());
				// lastX holds this marker value only before the first node, so the first node gets
				// a delta of 0 and every later node is offset by its distance from the previous
				// one. For nodes at (10,20) and (10,45), the copies land at (0,0) and (0,25).
				float deltaX = lastX == 1.2345679e8f ? 0 : scratch.x - lastX;
				float deltaY = lastX == 1.2345679e8f ? 0 : scratch.y - lastY;
				offX += deltaX;
				offY += deltaY;

				/* Visible draggable actor (cloned size, position, etc.) */
				final Actor drawActor = child.newInstance();
				drawActor.setPosition(offX, offY);
				dragGroup.addActor(drawActor);
				// The drawn copy keeps the original actor as its user object. The drop handler
				// uses it to make the original visible again.
				drawActor.setUserObject(child);

				/* Add shadow actor */
				final Actor shadowActor = child.createHighlightedCopy();
				shadowActor.setPosition(offX, offY);
				shadowGroup.addActor(shadowActor);

				/* Hide the child as it is being dragged */
				child.setVisible(false);

				/* Next element and position */
				lastX = scratch.x;
				lastY = scratch.y;
				s = s.getNext();
			}

			return p;
		}

		/**
		 * @param event  the input event
		 * @param x      X position
		 * @param y      Y position
		 * @param p      the payload created when the drag started
		 * @param target The target drag (null if no target found)
		 */
		@Override
		public void dragStop(final InputEvent event, final float x, final float y, final int pointer,
                             final DragAndDrop.Payload p, final DragAndDrop.Target target) {
			SlotMap.SlotNode s = ((EffectActor)getActor()).data;
			/* Different cleanup depending on where things stopped */
			if (p.getDragActor() != null) p.getDragActor().remove();
			if (p.getValidDragActor() instanceof Disposable) ((Disposable)p.getValidDragActor()).dispose();
			if (p.getInvalidDragActor() instanceof Disposable) ((Disposable)p.getInvalidDragActor()).dispose();
			// A drop with no target reselects the node and relocates it back into its current
			// slot.
			if (target == null) {
				select(s);
				/* Put the dragged node back into its slot */
				((TableGame)model).cardTable.relocateElementWithPayload(s, ((TableGame)model).cardTable.slotOf(s.getKey()), BoardSpace.NONE);
			}
			/* Put back all cards in visible state. */
			while (s != null) {
				((EffectActor)s.getPayloadAs()).setVisible(true);
				s = s.getNext();
			}
		}
	}

	/**
	 * Return whether the card node can be relocated or not.
	 *
	 * @param s the slot node
	 * @return whether is movable or not
	 */
	protected boolean isMovable(SlotMap.SlotNode s) {
		boolean ok = isFlagSet(((TableGame)model).getActiveMask());
		if (!ok) return ok;
		final int cell = ((TableGame)model).cardTable.slotOf(s.getKey());
		/* Movable if the node heads its slot */
		ok = ((TableGame)model).cardTable.getSlotHead(cell) == s;
		/* or if the model reports a match for it */
		ok |= ((TableGame)model).hasMatch(s.getKey());
		return ok;
	}
}
