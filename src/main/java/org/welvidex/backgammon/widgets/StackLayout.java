/*
 * Places cards into stacked slots for the board group: each CardSlot maps a table slot index to a
 * cell position, a scale, a rotation and an offset mode. applyState() finds the card's slot from
 * the model and turns its index within the slot into a position, scale, depth and face-up flag.
 * The three bounds queries merge the bounds of every slot in the layout, using the full, current
 * or larger card count. Slots added with addSlot(int) are outside the layout, and their cards are
 * hidden where they stand.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Array;

import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.Slot;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.model.TableGame;

public final class StackLayout implements PawnLayout {

	public final class CardSlot {
		public final int index;
		public float width = 0.4f;
		public float height = 0.4f;
		public float rotation = 0f; // degrees, applied to cards
		public Vector3 position = new Vector3(0.5f, 0.5f, 0);
		public float depthStep = 0.005f;
		public int mode = 0;
		public int count = 0;
		public int fullCount = 52;
		public boolean useFullCount = true;
		public boolean inLayout = true;

		public CardSlot(int index) {
			this.index = index;
		}

		/** Compute bounds for a slot.
		 * With {@code use} 2 the full count is used, with 1 the current card count of the slot
		 * is also considered.
		 * @param bounds
		 * @param use
		 */
		public final void computeBounds(Rectangle bounds, int use) {
			final float width = skin.getSpacingX();
			final float height = skin.getSpacingY();
			float x, y;

			bounds.setPosition(x = (position.x * width), y = (position.y * height));
			bounds.setSize(width * this.width, height * this.height);

			int n = 0;
			// useFullCount overrides the requested mode, so such a slot always reserves room for
			// fullCount cards.
			if (useFullCount || use == 2)
				n = fullCount;
			else if (use == 1)
				n = Math.max(count, model.cardTable.getSlotCount(index));
			else
				n = count;

			if (n > 1) {
				applyOffset(n - 1, tmpOffset, false);
				if (tmpOffset.x >= 0)
					bounds.width += tmpOffset.x;
				else {
					bounds.x += tmpOffset.x;
					bounds.width -= tmpOffset.x;
				}
				if (tmpOffset.y >= 0)
					bounds.height += tmpOffset.y;
				else {
					bounds.y += tmpOffset.y;
					bounds.height -= tmpOffset.y;
				}
			}

			if (this.rotation != 0) {
				float left = bounds.x, right = bounds.x + bounds.width, bottom = bounds.y, top = bounds.y + bounds.height;
				x = (position.x + 0.5f) * width;
				y = (position.y + 0.5f) * height;
				bounds.set(x, y, 0, 0);
				float rot = this.rotation;
				// Corners are rotated about the cell centre, so the result is the axis-aligned
				// bounds of the rotated box.
				tmpOffset.set(left, bottom).sub(x, y).rotate(rot).add(x, y);
				bounds.merge(tmpOffset);
				tmpOffset.set(left, top).sub(x, y).rotate(rot).add(x, y);
				bounds.merge(tmpOffset);
				tmpOffset.set(right, top).sub(x, y).rotate(rot).add(x, y);
				bounds.merge(tmpOffset);
				tmpOffset.set(right, bottom).sub(x, y).rotate(rot).add(x, y);
				bounds.merge(tmpOffset);
			}
		}

		/**
		 * Fills tmpOffset with the shift of the card at the given index, in spacing units before
		 * scaling. For example, mode 0 with index 4 gives (1, -1), which is then scaled by width
		 * and height.
		 */
		public final void applyOffset(int index, Vector2 tmpOffset, boolean applyRotation) {
			switch (mode) {
			case 0:
				tmpOffset.set(index * 0.25f, -index * 0.25f);
				break;
			case 1:
				tmpOffset.set(0f, -index * skin.getPageHeight());
				break;
			case 2:
				tmpOffset.set(index * skin.getPageWidth(), 0f);
				break;
			case 3:
			case 4:
				// the last 3 cards are spread, the others are stacked
				int n = model.cardTable.getSlotCount(this.index) - 3;
				if (index <= n)
					tmpOffset.set(index * 0.25f, -index * 0.25f);
				else {
					tmpOffset.set(n * 0.25f, -n * 0.25f);
					if (mode == 3)
						tmpOffset.y -= (index - n) * skin.getPageHeight();
					else
						tmpOffset.x += (index - n) * skin.getPageWidth();
				}
				break;
			case 5:
				tmpOffset.set(0f, -index * 0.25f * skin.getPageHeight());
				break;
			case 6:
				// Mode 6 puts the first card alone, then one page height lower, with the following
				// cards a quarter page apart.
				if (index == 0)
					tmpOffset.set(0, 0);
				else
					tmpOffset.set(0f, -skin.getPageHeight() - ((index - 1) * 0.25f) * skin.getPageHeight());
				break;				
			}

			// The offset is scaled by the slot's size factors, so a negative factor mirrors it.
			tmpOffset.scl(this.width, this.height);

			if (applyRotation && this.rotation != 0) {
				tmpOffset.rotate(rotation);
			}
		}
	}

	private final Rectangle scratchBounds = new Rectangle();
	private final Rectangle positionBounds = new Rectangle();
	private final Array<CardSlot> slots = new Array<CardSlot>();
	private final Rectangle padding = new Rectangle();
	private final Group boardGroup;
	final Vector2 tmpOffset = new Vector2();
	final TableGame<?> model;
	final PageSkin skin;
	/**
	 * Always 0 here, so slots from addSlot(int) start empty.
	 */
	private final int defaultCount;

	public StackLayout(TableGame<?> model, Group pileGroup, PageSkin skin) {
		this.defaultCount = 0;
		this.model = model;
		this.boardGroup = pileGroup;
		this.skin = skin;
	}

	@Override
	public final void applyState(Slot s, PawnPosition target) {
		final SlotNode n = (SlotNode) s;
		final float width = skin.getSpacingX();
		final float height = skin.getSpacingY();
		// Nodes whose slot has no CardSlot leave target untouched, because the loop below ends
		// without a match.
		final int slotId = model.cardTable.slotOf(n.getKey());
		int i = 0, max = slots.size;
		while (i < max) {
			CardSlot slot = slots.get(i);
			if (slot.index == slotId) {
				target.reset();
				PageActor actor = n.<PageActor> getPayloadAs();
				if (slot.inLayout) {
					int currIndex = model.cardTable.indexInSlot(n.getKey());
					slot.applyOffset(currIndex, tmpOffset, true);

					target.parent = boardGroup;
					// A negative width mirrors the card unless the skin can turn it on that axis,
					// in which case the positive size is used instead.
					if ((slot.width < 0) && (actor != null) && (skin.canTurn(actor, 0))) {
						target.scaleX = -slot.width;
					} else
						target.scaleX = slot.width;
					if ((slot.height < 0) && (actor != null) && (skin.canTurn(actor, 1))) {
						target.scaleY = -slot.height;
					} else
						target.scaleY = slot.height;
					// For example, position x 2 with scaleX 0.8 gives (2 - 0.1) × spacing, plus
					// the offset.
					target.x = (slot.position.x - 0.5f * (1 - Math.abs(target.scaleX))) * width
						+ tmpOffset.x;
					target.y = (slot.position.y - 0.5f * (1 - Math.abs(target.scaleY))) * height
						+ tmpOffset.y;
					target.z = slot.position.z + currIndex * slot.depthStep;
					target.rotation = slot.rotation;
					target.flipped = CardUtils.isFaceUp(n);
					target.visible = true;
				} else if (actor != null) {
					target.captureFrom(actor);
					target.reparent(actor.getOriginX(), actor.getOriginY(), boardGroup);
					target.visible = false;
				}
				return;
			}
			++i;
		}
	}

	@Override
	public final Rectangle computeBounds(Group parent, Rectangle rect) {
		if (parent == boardGroup)
			computeSlotBounds(rect, 1);
		return rect;
	}

	@Override
	public final Vector2 computePosition(Group parent, Vector2 point) {
		if (parent == boardGroup) {
			computeSlotBounds(positionBounds, 0);
			point.x = positionBounds.width;
			point.y = positionBounds.height;
		}
		return point;
	}

	@Override
	public final Rectangle computeOffsetBounds(Group parent, Rectangle rect) {
		if (parent == boardGroup) {
			computeSlotBounds(rect, 2);
		}
		return rect;
	}

	public final CardSlot findSlot(int index) {
		int i = 0, max = slots.size;
		while (i < max) {
			if (slots.get(i).index == index)
				return slots.get(i);
			++i;
		}
		return null;
	}

	public final CardSlot addSlot(int index) {
		// The nine-argument overload appends the slot, so peek() returns the new one, which is
		// then taken out of the layout.
		final CardSlot slot = addSlot(index, defaultCount, 0, true, 0, 0, 0, 1f, 0f).slots.peek();
		slot.inLayout = false;
		return slot;
	}

	public final StackLayout addSlot(int index, int count, int fullCount, boolean useFullCount, int mode, float xo, float yo, float width, float rotation) {
		CardSlot s = new CardSlot(index);
		s.count = count;
		s.fullCount = fullCount;
		s.width = width;
		// Height is always 1 here, whatever the width passed in.
		s.height = 1f;
		s.position.x = xo;
		s.position.y = yo;
		s.mode = mode;
		s.rotation = rotation;
		s.useFullCount = useFullCount;
		slots.add(s);
		return this;
	}

	private void computeSlotBounds(Rectangle bounds, int use) {
		int i = 0, max = slots.size;
		boolean first = true;
		while (i < max) {
			if (slots.get(i).inLayout) {
				slots.get(i).computeBounds(scratchBounds, use);
				// The first in-layout slot seeds the bounds. If no slot is in the layout, bounds
				// keep their old value and only the padding is applied.
				if (first) {
					bounds.set(scratchBounds);
					first = false;
				} else
					bounds.merge(scratchBounds);
			}
			++i;
		}

		bounds.x -= padding.x;
		bounds.y -= padding.y;
		bounds.width += padding.width;
		bounds.height += padding.height;
	}
}
