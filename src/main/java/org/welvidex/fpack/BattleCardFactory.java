/*
 * Builds the sprite definitions for battle cards: a shared shadow mask, a cached empty-slot front,
 * and, for filled slots, a card front whose first slot also carries a four-corner level gauge and
 * an animal picture. Definitions are looked up by name in the inherited spritePack and reused
 * through copyWithSource where cached. Card size comes from setState. Until a state change has
 * run, width and height stay zero and the gauge offsets collapse to the centre.
 */
package org.welvidex.fpack;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;

import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.widgets.PageActor;
import org.welvidex.ebone.GenericPolygonBatchPool;
import org.welvidex.ebone.SpriteDef;
import org.welvidex.ebone.SpritePart;

public final class BattleCardFactory extends CardSprites
{
	/**
	 * Divisor and offset base for the gauge fill in createBackSprite. With 13, level 0 fills 1/13
	 * of the gauge and level 12 fills all of it.
	 */
	public int maxLevel = 13;
	private float scaleX, scaleY, width, height;

	private final TextureAtlas animalAtlas;

	public BattleCardFactory(GenericPolygonBatchPool quadPool, TextureAtlas packImages, TextureAtlas animalAtlas, com.badlogic.gdx.graphics.glutils.ShaderProgram shader, GameSettings gameSettings)
	{
		super(quadPool, 2, packImages, shader, gameSettings);
		this.animalAtlas = animalAtlas;
	}

	@Override
	public float getSpacingX()
	{
		// With setState's width of 140 this gives 156: the card plus a 16-unit gap.
		return width + 4 * 4.f;
	}

	@Override
	public float getSpacingY()
	{
		return height + 4 * 4.f;
	}

	@Override
	public float getPageWidth()
	{
		return scaleY;
	}

	@Override
	public float getPageHeight()
	{
		return scaleX;
	}

	@Override
	public SpriteDef createShadowSprite(PageActor page)
	{
		// Built once and stored under this name; every later call copies the stored definition for
		// the given page.
		String sName = "card.z.mask";

		SpriteDef def = spritePack.get(sName);
		if (def != null)
			return copyWithSource(def, page);

		Array<SpritePart> parts = new Array<>(SpritePart.class);

		// add mask + alpha pattern
		TextureRegion alpha = atlas.findRegion("card-front");

		addQuadPart(page, parts, alpha, .85f, .9f);

		def = new SpriteDef(sName, parts.toArray(), parts.toArray(), new int[parts.size], SpriteDef.NO_ANIMATOR, SpriteDef.NO_SKIN);
		spritePack.sprites.add(def);
		return copyWithSource(def, page);
	}

	@Override
	public SpriteDef createBackSprite(PageActor page)
	{
		final int slotIndex = getSlotCount();
		SpriteDef def;

		// Both null data and data that CardUtils reports as an empty slot get the plain front,
		// cached per slot index.
		if (page.data == null || CardUtils.isEmptySlot(page.data))
		{
			/* empty slot */
			String sName = "card.front." + slotIndex + ".empty";

			def = spritePack.get(sName);
			if (def != null)
				return copyWithSource(def, page);

			Array<SpritePart> parts = new Array<>(SpritePart.class);

			// add card front
			addPart(page, parts, "Root", "card-front", 1, 1, 0, 0, 1, null, true, false);

			/* Build the new SpriteDef */
			def = new SpriteDef(
				sName,
				parts.toArray(),
				parts.toArray(),
				new int[parts.size],
				SpriteDef.NO_ANIMATOR,
				SpriteDef.NO_SKIN);

			spritePack.sprites.add(def);
			return copyWithSource(def, page);
		}

		final int level = CardUtils.getRankOrder(page.data, 0);
		// This definition is never added to spritePack, so each call rebuilds all parts.
		String sName = "card." + slotIndex + "." + level;

		Array<SpritePart> parts = new Array<>(SpritePart.class);
		addPart(page, parts, "Root", "card-front", 1, 1, 0, 0, 1, null, true, false);

		// Only slot 0 gets the gauge and animal; other slots show the bare front.
		if (slotIndex == 0)
		{
			// level gauge in the four corners (mirrored by scale)
			TextureRegion region = atlas.findRegion("card-battle");
			int y = region.getRegionY();
			int h = region.getRegionHeight();

			// Example with maxLevel 13: level 3 gives (13 + 3 - 12) / 13 = 4/13, about 0.31. That
			// also moves the two lower colours about a third of the way from the fixed start
			// colour toward the end colour.
			final float amount = (maxLevel + level - 12f) / maxLevel;
			// Truncated pixel height of the coloured fill; for a 130-pixel region at amount 4/13
			// that is 40.
			int hlevel = (int) (h * amount);
			final float rg = MathUtils.lerp(242f / 255f, 1f, amount);
			final float gg = MathUtils.lerp(1f, 68f / 255f, amount);
			final float bg = MathUtils.lerp(174f / 255f, 17f / 255f, amount);
			final Color[] colors = new Color[] { new Color(242f / 255f, 1f, 174f / 255f, 1), new Color(242f / 255f, 1f, 174f / 255f, 1), new Color(rg, gg, bg, 1), new Color(rg, gg, bg, 1) };

			TextureRegion part2 = new TextureRegion(region);
			// Keeps only the last hlevel rows of the gauge region, so the coloured strip grows
			// with level.
			part2.setRegion(part2.getRegionX(), y + h - hlevel, part2.getRegionWidth(), hlevel);
			SpritePart part;
			// Four copies at the card's left and right edges; the negative scales mirror them so
			// each corner shows the same gauge.
			part = addImagePart(page, parts, "level", part2, 1.f, 1.f, 1, -width * .5f, 8, 12, colors, true, false);
			part = addImagePart(page, parts, "level", part2, 1.f, 1.f, 1, -width * .5f, -8, 10, colors, true, false);
			part.setScale(1, -1);
			part = addImagePart(page, parts, "level", part2, 1.f, 1.f, 1, +width * .5f, 8, 20, colors, true, false);
			part.setScale(-1, 1);
			part = addImagePart(page, parts, "level", part2, 1.f, 1.f, 1, +width * .5f, -8, 18, colors, true, false);
			part.setScale(-1, -1);
			// When the gauge is not full, the remaining h - hlevel rows are drawn in light grey at
			// the corners; a full gauge leaves no rows and skips this.
			if (amount != 1)
			{
				part2 = new TextureRegion(part2);
				part2.setRegion(part2.getRegionX(), y, part2.getRegionWidth(), h - hlevel);
				final Color color2 = new Color(.9f, .9f, .9f, 1);
				part = addImagePart(page, parts, "level", part2, 1.f, 1.f, 1, -width * .5f, height * .5f, 10, null, true, false);
				part.setColor(color2);
				part = addImagePart(page, parts, "level", part2, 1.f, 1.f, 1, -width * .5f, -height * .5f, 12, null, true, false);
				part.setColor(color2).setScale(1, -1);
				part = addImagePart(page, parts, "level", part2, 1.f, 1.f, 1, +width * .5f, height * .5f, 18, null, true, false);
				part.setColor(color2).setScale(-1, 1);
				part = addImagePart(page, parts, "level", part2, 1.f, 1.f, 1, +width * .5f, -height * .5f, 20, null, true, false);
				part.setColor(color2).setScale(-1, -1);
			}
			// animal figure
			part2 = animalAtlas.findRegion("animals", level + 1);
			addImagePart(page, parts, "animal", part2, 1, 8 * 2, 1, 0, 0, 1, null, false, false);
		}

		/* Build the new SpriteDef */
		def = new SpriteDef(
			sName,
			parts.toArray(),
			parts.toArray(),
			new int[parts.size],
			SpriteDef.NO_ANIMATOR,
			SpriteDef.NO_SKIN);
		return def;
	}

	@Override
	public CardSprites setState(int newState)
	{
		// Returning early also skips the size setup, so sizes are only set by a call that actually
		// changes the state.
		if (this.state == newState)
			return this;
		super.setState(newState);

		// Fixed sizes of 140 by 200; both scales then work out to 32 (200 * 32 / 200 and 140 * 32
		// / 140), with getPageWidth returning scaleY and getPageHeight returning scaleX.
		width = 8 * 17.5f;
		height = 8 * 25f;

		this.scaleY = (height * 32f / 200.f);
		this.scaleX = (width * 32f / 140.f);
		return this;
	}

	@Override
	public boolean canTurn(PageActor pageActor, int i)
	{
		return false;
	}
}
