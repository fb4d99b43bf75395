/*
 * Lays child actors out left to right, wrapping onto a new line whenever the next child would pass
 * the right inset, and optionally centres each line and the whole block. computePrefSize and
 * layout walk the children with the same wrapping rule. computePrefSize caches the resulting
 * height until an invalidation, child change or resize sets layoutDirty again. Children for which
 * shouldSkip returns true are ignored by both passes.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.Layout;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SnapshotArray;

public class FlowGroup extends WidgetGroup {

	protected Rectangle padding = new Rectangle();
	private boolean layoutDirty = true;
	private float prefHeight;
	private int spacing;
	private boolean centered;

	@Override
	public float getMinWidth() {
		float w = 0;
		Array<Actor> arr = getChildren();
		for (int i = 0, s = arr.size; i < s; ++i) {
			Actor child = arr.get(i);
			float cw;
			if (child instanceof Layout)
				cw = ((Layout) child).getMinWidth();
			else
				cw = child.getWidth();
			if (cw > w)
				w = cw;
		}
		return w;
	}

	public final void enableCentering() {
		this.centered = true;
		invalidate();
	}

	public final int getSpacing() {
		return spacing;
	}

	public final void setSpacing(int spacing) {
		this.spacing = spacing;
		invalidate();
	}


	public final void setPadding(float padding) {
		this.padding.set(padding, padding, padding, padding);
		invalidate();
	}

	@Override
	public void invalidate() {
		super.invalidate();
		// New spacing, padding or child sizes change the lines, so the preferred height is due again.
		layoutDirty = true;
	}

	@Override
	public void childrenChanged() {
		super.childrenChanged();
		layoutDirty = true;
	}

	@Override
	public void sizeChanged() {
		super.sizeChanged();
		// A new width changes where lines wrap and so the preferred height, which the parent must
		// be told about.
		invalidateHierarchy();
		layoutDirty = true;
	}

	@Override
	public float getPrefHeight() {
		if (layoutDirty)
			computePrefSize();
		return prefHeight;
	}

	private void computePrefSize() {
		// Walks the children like layout does but only sums line heights; the top and bottom
		// insets padding.height and padding.y are counted up front.
		layoutDirty = false;
		prefHeight = padding.y + padding.height;
		float x = padding.x;
		float maxX = getWidth();
		float h = 0;
		SnapshotArray<Actor> arr = getChildren();
		for (int i = 0, s = arr.size; i < s; ++i) {
			Actor child = arr.get(i);
			if (shouldSkip(child))
				continue;
			final float cw = child.getWidth();
			final float ch = child.getHeight();
			//first child on the line?
			if (x == padding.x) {
				x += cw;
				h = ch;
			}
				//continue on the same line?
			else if (x > padding.x && (spacing + x + cw < (maxX - padding.x - padding.width))) {
				h = Math.max(h, ch);
				x += cw + spacing;
			}
				//go to next line
			else {
				// The finished line contributes its tallest child plus one spacing gap before the
				// next line.
				prefHeight += h + spacing;
				x = padding.x + cw;
				h = ch;
			}
		}
		// Adds the last, still open line, unless no child was placed.
		if (x != padding.x)
			prefHeight += h;
	}

	@Override
	public void layout() {
		if (layoutDirty)
			computePrefSize();
		// y tracks the top of the current line, starting below the top inset padding.height.
		float x = padding.x, y = getHeight() - padding.height;
		float h = 0;
		float maxX = getWidth();
		if (centered)
			y -= (getHeight() - prefHeight) * 0.5f;
		SnapshotArray<Actor> arr = getChildren();
		for (int i = 0, s = arr.size; i < s; ++i) {
			Actor child = arr.get(i);
			if (shouldSkip(child))
				continue;
			final float cw = child.getWidth();
			final float ch = child.getHeight();
			//first child on the line?
			if (x == padding.x) {
				child.setPosition(x, y - ch);
				x += cw;
				h = ch;
			}
			//continue on the same line?
			else if ((x > padding.x) && ((spacing + x + cw) < (maxX - padding.x - padding.width))) {
				child.setPosition(x + spacing, y - ch);
				h = Math.max(h, ch);
				x += cw + spacing;
			}
			//go to next line
			else {
				//center the finished line
				if (centered) {
					// Half of the leftover space on the finished line becomes the shift for each
					// child on it.
					final float startX = (maxX - padding.x - x) * 0.5f;
					for (int j = i - 1; j >= 0; j--) {
						Actor previous = arr.get(j);
						if (shouldSkip(previous))
							continue;
						// A child whose top is not at y lies on an earlier line, so the backward
						// scan stops there.
						if (previous.getY() != y - previous.getHeight())
							break;
						previous.setX(previous.getX() + startX);
					}
				}
				y -= h + spacing;
				child.setPosition(padding.x, y - ch);
				x = padding.x + cw;
				h = ch;
			}
		}
		//align last line
		if ((x != padding.x) && centered) {
			final float startX = (maxX - padding.x - x) * 0.5f;
			for (int i = arr.size - 1; i >= 0; i--) {
				Actor child = arr.get(i);
				if (shouldSkip(child))
					continue;
				if (child.getY() != y - child.getHeight())
					break;
				child.setX(child.getX() + startX);
			}
		}
	}

	/**
	 * Hook for subclasses to keep actors out of the flow; the base class lays out every child.
	 */
	protected boolean shouldSkip(Actor actor) {
		return false;
	}
}
