/*
 * Draws one die as a sprite that flips between a low and a high face. updateLayout places the
 * theme's three sprites from the actor's position, size, scale, opacity and flip progress, and
 * draw and render call it first. draw shows the low face before the flip midpoint and the high
 * face after it. render draws only the base sprite, for a mask.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Align;

import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.ebone.SpriteDef;

public final class DieActor extends ToggleActor implements ShadowModeProvider, DepthMaskGroup.MaskRenderer {
	/**
	 * Values seen at the last layout; updateLayout recomputes the sprite placement only when a
	 * current value differs from these.
	 */
	private float lastAlpha, lastWidth, lastHeight, lastScaleX, lastScaleY;
	private float lastD;
	private float lastX;
	private float lastY;
	private boolean scaleBoost = true;
	private final Color tint = new Color();
	/**
	 * Set by DiceGroup before each draw and reported by getShadowMode; it stays -1 until such a
	 * group draws the die.
	 */
	int renderPass = -1;
	DiceTheme theme;
	public boolean initializing;
	private SpriteDef lowSprite, highSprite, baseSprite;

	private DieActor(DieActor original) {
		super(original);
		theme = original.theme;
		data = original.data;
		initializing = original.initializing;
		scaleBoost = original.scaleBoost;
		lowSprite = theme.getLowSprite(this);
		highSprite = theme.getHighSprite(this);
		baseSprite = theme.getBaseSprite(this);
		// Differs from any progress in use, so the copy's first updateLayout recomputes.
		lastD = -1000f;
	}

	public DieActor(DiceTheme theme, SlotMap.SlotNode node) {
		super(node, null);
		this.theme = theme;
		// Lets refresh size the actor to the theme spacing and build its rectangular hit polygon;
		// later refreshes skip that step.
		initializing = true;
		refresh();
		initializing = false;
		setTouchable(Touchable.enabled);
	}

	public void refresh() {
		if (theme == null)
			return;
		lowSprite = theme.getLowSprite(this);
		highSprite = theme.getHighSprite(this);
		baseSprite = theme.getBaseSprite(this);
		if (initializing) {
			float w = theme.getSpacingX(), h = theme.getSpacingY();
			setSize(w, h);
			setOrigin(Align.center);
			bounds = new Polygon(new float[] { 0, 0, w, 0, w, h, 0, h });
		}
		// Any mismatch with the current x makes the next updateLayout recompute and place the new
		// sprites.
		lastX = getX()-1; //force update
	}

	@Override
	public Actor hit(float x, float y, boolean touchable) {
		final Actor hit = super.hit(x, y, touchable);
		if (hit == null)
			return null;
		// The point passed the rectangle test in super, and is then checked in local coordinates
		// against the bounds polygon with its transform reset.
		if (hit == this) {
			Polygon polygon = getTransformedBounds();
			polygon.setPosition(0, 0);
			polygon.setRotation(0);
			polygon.setScale(1, 1);
			return polygon.contains(x, y) ? hit : null;
		}
		return hit;
	}

	@Override public int getShadowMode() {
		return renderPass;
	}

	private void updateLayout() {
		final float x = getX(), y = getY(), alpha = getOpacity(), w = getWidth(), h = getHeight(), scaleX = getScaleX(), scaleY = getScaleY();
		if (progress != lastD || x != lastX || y != lastY || alpha != lastAlpha || w != lastWidth || h != lastHeight || scaleX != lastScaleX
				|| scaleY != lastScaleY) {
			float baseWidth = theme.getSpacingX(), baseHeight = theme.getSpacingY();
			float scale = Math.min(w/baseWidth, h/baseHeight);
			// Grows the die only for opacity above 1: alpha 1.5 gives 1+0.5*0.15 = 1.075, alpha 2
			// or more caps at 1.15, and opacity 1 or less leaves 1.
			if (scaleBoost)
				scale *= MathUtils.clamp(1+(alpha-1)*.15f, 1f, 1.15f);
			float contentWidth = baseWidth*scale, translateX = (w-contentWidth)*.5f;
			float contentHeight = baseHeight*scale, translateY = (h-contentHeight)*.5f;
			// Flip: shrink along the flip axis
			float fv = MathUtils.clamp(progress, 0, 1f);
			float scaleX2 = getScaleX(), scaleY2 = getScaleY();
			if (flag == 0)
				scaleX2 *= (Math.abs(fv-.5f)/.5f);
			else
				scaleY2 *= (Math.abs(fv-.5f)/.5f);
			float x2 = x+contentWidth*.5f+translateX;
			float y2 = y+contentHeight*.5f+translateY;
			lowSprite.getRoot().setPosition(x2, y2);
			highSprite.getRoot().setPosition(x2, y2);
			baseSprite.getRoot().setPosition(x2, y2);
			lowSprite.getRoot().setScale(scaleX2*scale, scaleY2*scale);
			highSprite.getRoot().setScale(scaleX2*scale, scaleY2*scale);
			baseSprite.getRoot().setScale(scaleX2*scale, scaleY2*scale);
			lastD = progress;
			lastX = x;
			lastY = y;
			lastAlpha = alpha;
			lastWidth = w;
			lastHeight = h;
			lastScaleX = scaleX;
			lastScaleY = scaleY;
		}
		// Applied on every call, outside the change check, because rotation is not among the
		// cached values.
		float rotation = getRotation();
		lowSprite.getRoot().setRotation(rotation);
		highSprite.getRoot().setRotation(rotation);
		baseSprite.getRoot().setRotation(rotation);
	}

	@Override
	public void render(Batch batch, float w, float h) {
		updateLayout();
		final boolean t = w != 0 || h != 0;
		// The offset is undone after drawing, so the placement cached by updateLayout stays valid.
		if (t)
			baseSprite.getRoot().translate(w, h);
		baseSprite.draw(batch, false, Color.WHITE);
		if (t)
			baseSprite.getRoot().translate(-w, -h);
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		updateLayout();
		final Color color = getColor();
		(progress < 0.5f ? lowSprite : highSprite).draw(batch, true, this.tint.set(color.r, color.g, color.b, color.a*parentAlpha));
	}

	@Override
	public Actor newInstance() {
		DieActor newD = new DieActor(this);
		newD.getColor().a = .8f;
		return newD;
	}
}
