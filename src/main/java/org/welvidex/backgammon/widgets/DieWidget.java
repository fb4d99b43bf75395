/*
 * Shows one die slot of the game table as a panel with a background image, an overlay group
 * holding that slot's dice, and a label with their count. As a Match listener it refreshes the
 * count on each state change. As a PawnLayout, applyState places each die of the slot into the
 * overlay as a small, rotated, fanned-out piece.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;

import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PairUtils;
import org.welvidex.backgammon.model.Slot;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.dpifont.SnappingLabel;

public final class DieWidget extends WidgetGroup implements Disposable, Match.Listener, PawnLayout {
	private final Color tint = new Color();
	/**
	 * Rotation for each die, picked by its index in the slot and repeating after 15 entries, so
	 * index 16 gets -30 like index 1.
	 */
	private final float[] angleOffsets = { 0, -30, 30, 2, -20, 10, -4, -10, 20, 5, -15, 25, -3, -25, 15 };

	private final TableGame<?> model;
	private final int dieIndex;
	private final DiceTheme theme;
	public final Image image;
	private final Group overlay;
	private final SnappingLabel label;

	@Override
	public void applyState(Slot slot, PawnPosition state) {
		SlotMap.SlotNode d = (SlotMap.SlotNode)slot;
		// The state of dice in other slots is left untouched.
		if (model.cardTable.slotOf(d.getKey()) != dieIndex)
			return;

		final float w0 = theme.getSpacingX(), h0 = theme.getSpacingY();
		final int index = model.cardTable.indexInSlot(d.getKey());
		final float angleOffset = angleOffsets[index % angleOffsets.length];

		state.reset();
		state.scaleX = state.scaleY = 0.4f;
		// Places the die on a circle of radius 0.4*w0 measured from straight up; index 1 has
		// offset -30, so a = 60, x = 0.2*w0 and y = height - h0 + 0.346*w0.
		final float a = 90+angleOffset;
		state.x = MathUtils.cosDeg(a)*w0*0.4f;
		state.y = this.getHeight()-h0+MathUtils.sinDeg(a)*w0*0.4f;
		state.z = index*0.01f;
		state.rotation = angleOffset;
		state.parent = overlay;
		state.flipped = false;
		state.visible = true;
	}

	public DieWidget(TableGame<?> model, int dieIndex, DiceTheme theme, Label.LabelStyle labelStyle, com.badlogic.gdx.scenes.scene2d.utils.Drawable backgroundImage) {
		this.model = model;
		this.dieIndex = dieIndex;
		this.theme = theme;

		setTransform(false);
		image = new Image(backgroundImage);
		image.getColor().a = .75f;
		overlay = theme.getSlot(PairUtils.triangle16);
		label = new SnappingLabel("", labelStyle);
		label.setTint(tint);

		// Touches inside the widget then land on the widget itself, not on its parts.
		overlay.setTouchable(Touchable.disabled);
		image.setTouchable(Touchable.disabled);
		label.setTouchable(Touchable.disabled);
		addActor(image);
		addActor(overlay);
		addActor(label);
		model.addListener(this);
		// Fills the label for the current state before any change is reported.
		onStateChanged();
	}

	@Override
	public void dispose() {
		model.removeListener(this);
		if (overlay instanceof Disposable)
			((Disposable)overlay).dispose();
	}

	@Override
	public float getPrefWidth() {
		return theme.getSpacingX()*1.2f;
	}

	@Override
	public float getPrefHeight() {
		return theme.getSpacingY()*.55f;
	}

	@Override
	public void layout() {
		super.layout();
		Color tint = theme.getTint();
		// The label gets the inverse of the theme tint at full alpha: tint (0.2, 0.4, 1) gives
		// (0.8, 0.6, 0).
		this.tint.set(1-tint.r, 1-tint.g, 1-tint.b, 1f);
		final float w0 = theme.getSpacingX(), h0 = theme.getSpacingY();
		label.pack();
		overlay.setSize(w0, w0);
		label.setPosition(getWidth()*.5f, getHeight()-h0*.175f, Align.center);
		overlay.setPosition(getWidth()*.5f, 0, Align.bottom);
		// Grows the background by the drawable's padding and shifts it left and down, so the
		// padding falls outside the widget and the content area matches it.
		image.setSize(
				getWidth()+image.getDrawable().getLeftWidth()+image.getDrawable().getRightWidth(),
				getHeight()+image.getDrawable().getTopHeight()+image.getDrawable().getBottomHeight()
				);
		image.setPosition(-image.getDrawable().getLeftWidth(), -image.getDrawable().getBottomHeight());
	}

	@Override
	public void onStateChanged() {
		int count = model.cardTable.getSlotCount(dieIndex);
		label.setText(count == 0 ? "" : Integer.toString(count));
		label.toFront();
	}

	@Override
	public void onFinish() {
	}

	@Override
	public Rectangle computeBounds(Group group, Rectangle reuse) {
		// These three return the reuse object unchanged, so the widget adds no bounds or position
		// of its own.
		return reuse;
	}

	@Override
	public Vector2 computePosition(Group group, Vector2 reuse) {
		return reuse;
	}

	@Override
	public Rectangle computeOffsetBounds(Group group, Rectangle reuse) {
		return reuse;
	}

}
