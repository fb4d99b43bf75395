package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import org.welvidex.backgammon.model.SlotMap.SlotNode;

/**
 * Actor with a region. Hit testing works by checking if the point is inside the bounds of the
 * current region.
 */
public class RegionActor extends EffectActor {

	protected static final Vector2 TMP = new Vector2();
	public float hitPadding = 0;
	protected AtlasRegion region;
	protected boolean useRegion = true;

	public RegionActor(SlotNode model, AtlasRegion region) {
		super(model);
		setRegion(region);
	}

	/**
	 * The copy shares the same region reference.
	 */
	public RegionActor(RegionActor actor) {
		super(actor);
		this.region = actor.region;
		this.useRegion = actor.useRegion;
		this.hitPadding = actor.hitPadding;
	}

	/**
	 * Sets the region. When it is not null, the actor is sized to it and its origin is centered.
	 */
	public final void setRegion(AtlasRegion region) {
		this.region = region;
		if (region != null) {
			setSize(region.originalWidth, region.originalHeight);
			setOrigin(1); //ALIGN_CENTER = Align.center
		}
	}

	/**
	 * Use the entire actor bounds for hit testing instead of {@link #region }
	 */
	public final void disableRegion() {
		useRegion = false;
	}

	@Override
	public Actor hit(float x, float y, boolean touchable) {
		// When touchable is requested, an actor that is not enabled is never hit.
		if (touchable && this.getTouchable() != Touchable.enabled) return null;

		float width = getWidth();
		float height = getHeight();
		float offx = 0;
		float offy = 0;

		// The region adjusts the box only while useRegion is set and a region exists. After
		// disableRegion, the whole actor bounds count.
		if (useRegion && region != null) {
			offx += region.offsetX;
			width -= region.originalWidth - region.packedWidth;
			offy += region.offsetY;
			height -= region.originalHeight - region.packedHeight;
		}

		// The padding grows the box on every side: a padding of 4 on a box 20 wide gives 28 wide,
		// starting at -4. A negative padding shrinks the box.
		if (hitPadding != 0) {
			offx -= hitPadding;
			width += hitPadding * 2;
			offy -= hitPadding;
			height += hitPadding * 2;
		}
		// Lower edges are inclusive and upper edges exclusive.
		return x >= offx && x < offx + width && y >= offy && y < offy + height ? this : null;
	}

	/**
	 * Creates a translucent copy of this actor.
	 */
	@Override
	public Actor newInstance() {
		RegionActor ra = new RegionActor(this);
		ra.getColor().a = .8f;
		return ra;
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		float x = getX(), y = getY();
		Color color = getColor();
		// The last colour component is multiplied by parentAlpha.
		batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);

		// region must be non-null whenever the actor is drawn.
		batch.draw(region, x + region.offsetX, y + region.offsetY, region.originalWidth * .5f - region.offsetX, region.originalHeight * .5f - region.offsetY, region.packedWidth,
				region.packedHeight, getScaleX(), getScaleY(), getRotation());
	}

}
