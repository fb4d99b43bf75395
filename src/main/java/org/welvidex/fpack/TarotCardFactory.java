/*
 * Builds tarot card sprite definitions from atlas regions: a shadow that is either alpha-patterned
 * or a plain mask, a pile highlight, and card fronts. createBackSprite picks one of three paths
 * from the page data. Null data gives an empty front; data with the high flag gives a cached
 * special card with a suit or ace overlay; anything else gives a freshly built regular card.
 * Regular cards are either trumps with mirrored numbers and headers, or suited cards with pips
 * from pipLayouts or face pictures. Suited cards also get rank labels in the default locale's
 * label set, plus suit marks tied to the inherited flipped and selected flags.
 */
package org.welvidex.fpack;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;

import java.util.Locale;

import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.widgets.PageActor;
import org.welvidex.ebone.GenericPolygonBatchPool;
import org.welvidex.ebone.SpriteDef;
import org.welvidex.ebone.SpritePart;

public final class TarotCardFactory extends CardSprites
{
	/** [patterns][locations][x,y] */
	private static final float[][][] pipLayouts = {
			{ { 0, 0 } },                                   // 0: A
			{ { 0, .3f }, { 0, -.3f } },                    // 1: 2
			{ { 0, .5f }, { 0, 0 }, { 0, -.5f } },          // 2: 3
			{ { .5f, .3f }, { .5f, -.3f }, { -.5f, .3f }, { -.5f, -.3f } },         // 3: 4
			{ { 0, 0 }, { .5f, .3f }, { .5f, -.3f }, { -.5f, .3f }, { -.5f, -.3f } },   // 4: 5
			{ { .5f, .5f }, { .5f, 0 }, { .5f, -.5f }, { -.5f, .5f }, { -.5f, 0 }, { -.5f, -.5f } },// 5: 6
			{ { .5f, .5f }, { .5f, 0 }, { .5f, -.5f }, { -.5f, .5f }, { -.5f, 0 }, { -.5f, -.5f }, { 0f, -.25f } },// 6: 7
			{ { .5f, -.5f }, { .5f, -.16f }, { .5f, .16f }, { .5f, .5f }, { -.5f, -.5f }, { -.5f, -.16f }, { -.5f, .16f }, { -.5f, .5f } },// 7: 8
			{ { 0, 0 }, { .5f, -.5f }, { .5f, -.16f }, { .5f, .16f }, { .5f, .5f }, { -.5f, -.5f }, { -.5f, -.16f }, { -.5f, .16f }, { -.5f, .5f } }, // 8:9
			{ { 0, .33f }, { 0, -.33f }, { .5f, -.5f }, { .5f, -.16f }, { .5f, .16f }, { .5f, .5f }, { -.5f, -.5f }, { -.5f, -.16f }, { -.5f, .16f }, { -.5f, .5f } } // 9:10
	};

	/**
	 * Index 4 is the trump suit, so CardUtils.getSuit must yield 0 to 4; special cards use entries
	 * 0 to 3 for their overlay.
	 */
	private final String[] suitNames = new String[] { "spade", "heart", "square", "club", "trump" };
	/**
	 * Rank index 0 to 13 selects the label within a row; languageIndex chooses the row.
	 */
	private final String[][] rankLabels = new String[][] {
			new String[] { "A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "C", "Q", "K" }, // en
			new String[] { "A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "V", "C", "D", "R" }, // fr, es

	};

	// indexed by slot
	private final String[] deckPrefixes = new String[] {
			"classic-", "classic-", "classic-",
			"guyenne-", "guyenne-", "guyenne-",
			"classic-", "classic-", "classic-", "tarot-", "tarot-", "tarot-",
			"oxygen-", "oxygen-",
			"guyenne-", "guyenne-"
	};

	/**
	 * Face cards use rank indices 10 to 13, mapped here by index - 10.
	 */
	private final String[] faceNames = new String[] { "jack", "knight", "queen", "king" };

	/**
	 * When false, only corners 1 and 2 (positive x with negative y, and negative x with positive
	 * y) get rank labels and suit marks.
	 */
	private boolean showAllPips;
	/**
	 * Margins work out to 21 and 38.1, and they are what getPageWidth and getPageHeight return.
	 */
	private float cardWidth = 140, cardHeight = 254, marginX = cardWidth * .15f, marginY = cardHeight * .15f;

	/**
	 * Colour array passed with the plain front region on empty and regular cards; the first two
	 * entries differ from the last two.
	 */
	private final Color[] faceColors = { new Color(0xDCD1C1FF), new Color(0xDCD1C1FF), new Color(0xFFFFFFFF), new Color(0xFFFFFFFF) };

	public TarotCardFactory(GenericPolygonBatchPool quadPool, TextureAtlas packImages, com.badlogic.gdx.graphics.glutils.ShaderProgram shader, GameSettings gameSettings)
	{
		super(quadPool, 3, packImages, shader, gameSettings);
	}

	@Override
	public float getSpacingX()
	{
		// 140 plus a 16-unit gap, so 156.
		return cardWidth + 4 * 4.f;
	}

	@Override
	public float getSpacingY()
	{
		return cardHeight + 4 * 4.f;
	}

	@Override
	public float getPageWidth()
	{
		return marginX;
	}

	@Override
	public float getPageHeight()
	{
		return marginY;
	}

	@Override
	public SpriteDef createShadowSprite(PageActor page)
	{
		// Cards without the high flag get the front region as an alpha pattern; high-flag cards
		// get a plain mask with no region.
		boolean hasPattern = !CardUtils.hasHighFlag(page.data);
		String sName = hasPattern ? "card.z.alpha" : "card.z.mask";

		SpriteDef def = spritePack.get(sName);
		// The first build returns the stored definition itself; later calls return a
		// copyWithSource copy.
		if (def != null)
			return copyWithSource(def, page);

		Array<SpritePart> parts = new Array<>(SpritePart.class);

		// add mask + alpha pattern
		TextureRegion alpha = hasPattern ? atlas.findRegion("tarot-front") : null;

		addQuadPart(page, parts, alpha, 0.8f, 0.9f);

		def = new SpriteDef(sName, parts.toArray(), parts.toArray(), new int[parts.size], SpriteDef.NO_ANIMATOR, SpriteDef.NO_SKIN);
		spritePack.sprites.add(def);
		return def;
	}

	@Override
	public SpriteDef createHighlightSprite(PageActor page)
	{
		// One shared definition for all pages, using the plain front region under the part name
		// back.
		String sName = "card.pile";

		SpriteDef def = spritePack.get(sName);
		if (def != null)
			return copyWithSource(def, page);

		Array<SpritePart> parts = new Array<>(SpritePart.class);

		// add card slot highlight variant
		addPart(page, parts, "back", "tarot-front", 1, 1, 0, 0, 1, null, true, false);

		def = new SpriteDef(sName, parts.toArray(), parts.toArray(), new int[parts.size], SpriteDef.NO_ANIMATOR, SpriteDef.NO_SKIN);
		spritePack.sprites.add(def);
		return def;
	}

	// French and Spanish use the second rank label set
	private  static int languageIndex()
	{
		Locale locale = Locale.getDefault();
		// Only the language code is compared, so any French or Spanish region picks row 1 and
		// every other locale picks row 0.
		return locale.getLanguage().equals("fr") || locale.getLanguage().equals("es") ? 1 : 0;
	}

	@Override
	public SpriteDef createBackSprite(PageActor page)
	{
		final int slotIndex = getSlotCount();
		SpriteDef def;
		int index = -1, suit;

		// Null data gets the plain tinted front, cached per slot index.
		if (page.data == null)
		{
			/* empty slot */
			String sName = "card.front." + slotIndex + ".empty";

			def = spritePack.get(sName);
			if (def != null)
				return copyWithSource(def, page);

			Array<SpritePart> parts = new Array<>(SpritePart.class);

			// add card front
			addPart(page, parts, "Root", "tarot-front", 1, 1, 0, 0, 1, faceColors, true, false);

			/* Build the new SpriteDef */
			def = new SpriteDef(
				sName,
				parts.toArray(),
				parts.toArray(),
				new int[parts.size],
				SpriteDef.NO_ANIMATOR,
				SpriteDef.NO_SKIN);
			spritePack.sprites.add(def);

			return def;
		}
		else
		if (CardUtils.hasHighFlag(page.data))
		{
			/* cached per slot and rank */
			int value = CardUtils.getRank(page.data);
			boolean reverse = CardUtils.isLowCard(page.data);
			boolean grey = CardUtils.isSimpleRank(page.data);
			// The key holds only slot and rank, so the low and simple flags of the first card
			// built for a key decide the look reused for every later card with that key.
			String sName = "card.special." + slotIndex + "." + value;

			def = spritePack.get(sName);
			if (def != null)
				return copyWithSource(def, page);

			Array<SpritePart> parts = new Array<>(SpritePart.class);
			// Low cards use the filled front and others the outline; the grey flag is passed
			// through to the part.
			SpritePart sp = addImagePart(page, parts, "Root", atlas.findRegion(reverse ? "tarot-front" : "tarot-outline"), 1, value != 10 ? 1 : 4, 1, 0, 0, 1, null, grey, false);

			Color patternColor;
			// Simple ranks colour the overlay black for 3 and 6 and red otherwise. Other cards
			// tint the base white at half alpha when low and three-quarters otherwise.
			if (grey)
			{
				switch (value)
				{
					case 3:
					case 6:
					{
						patternColor = Color.BLACK;
						break;
					}
					default:
					{
						patternColor = new Color(0xDF0000FF);
						break;
					}
				}

			}
			else
			{
				patternColor = new Color(1, 1, 1, reverse ? .5f : .75f);
				sp.setColor(patternColor);

				if (reverse) // do not reverse the pattern color
					patternColor = new Color(1, 1, 1, .75f);
			}

			// Ranks 3 to 6 and 12 to 15 add a suit picture (spade, heart, square, club in that
			// order) from this slot's deck prefix, so slotIndex must stay below 16 there. Ranks 2
			// and 11 add an enlarged ace label; any other rank adds no overlay.
			switch (value)
			{
				case 6:
				case 15:

					addPart(page, parts, "suit", deckPrefixes[slotIndex] + suitNames[3], 1, 1, 0, 0, 1, null, false, false)
							.setColor(patternColor);
					break;

				case 5:
				case 14:

					addPart(page, parts, "suit", deckPrefixes[slotIndex] + suitNames[2], 1, 1, 0, 0, 1, null, false, false)
							.setColor(patternColor);
					break;

				case 4:
				case 13:

					addPart(page, parts, "suit", deckPrefixes[slotIndex] + suitNames[1], 1, 1, 0, 0, 1, null, false, false)
							.setColor(patternColor);
					break;

				case 3:
				case 12:

					addPart(page, parts, "suit", deckPrefixes[slotIndex] + suitNames[0], 1, 1, 0, 0, 1, null, false, false)
							.setColor(patternColor);
					break;
				case 2:
				case 11:
				{
					addPart(page, parts, "ace", "classic-" + rankLabels[languageIndex()][0], 2.5f, 1, 0, 0, 1, null, false, true)
							.setColor(patternColor);
				}
				break;
			}

			/* Build the new SpriteDef */
			def = new SpriteDef(
				sName,
				parts.toArray(),
				parts.toArray(),
				new int[parts.size],
				SpriteDef.NO_ANIMATOR,
				SpriteDef.NO_SKIN);
			spritePack.sprites.add(def);
			return def;
		}
		else
		{
			suit = CardUtils.getSuit(page.data);
			index = CardUtils.getIndex(page.data);
			// suit must be 0 to 4 and index 0 to 13 for the array lookups below.
			String suitName = suitNames[suit];

			/* built from scratch each time, not cached */
			String sName = "tarot." + slotIndex + "." + suitName + "." + index;
			Array<SpritePart> parts = new Array<>(SpritePart.class);
			// Read once per card and used both for the label size lookup and for the corner
			// labels.
			int lang = languageIndex();

			// add card front
			addPart(page, parts, "Root", "tarot-front", 1, 1, 0, 0, 1, faceColors, true, false);

			if (suit == 4)
			{
				if (index == 0)
				{
					// The fool is drawn as two halves, the lower one turned 180 degrees.
					addPart(page, parts, "up", "tarot-fool", .68666667f, 4, 0, +5.4933333f, 1, null, false, false);
					addPart(page, parts, "down", "tarot-fool", .68666667f, 4, 0, -5.4933333f, 1, null, false, false)
							.setRotation(180);
				}
				else
				{
					// Trump cards
					for (int i = 0; i < 2; ++i)
					{
						// i = 0 gives sign -1 and the bottom half at y = -119; i = 1 gives sign 1
						// and the top half at +119. The bottom half is rotated 180 and the top
						// 360.
						final int sign = i * 2 - 1;
						final float frameSign = sign * .5f;
						final float y = frameSign * (cardHeight - 16);
						if (index < 10)
						{
							SpritePart n = addPart(page, parts, "face." + i, "tarot-" + index, 1, 1, 0, y, (i == 0 ? 4 : 2), null, false, true);
							n.setColor(Color.BLACK);
							n.setRotation(i * 180 + 180);
						}
						else
						// two-digit number drawn from single-digit regions
						{
							// Example: trump 21 uses regions tarot-2 and tarot-1, placed with
							// different location codes for tens and units.
							SpritePart np = addPart(page, parts, "face." + i, "tarot-" + (index / 10), 1, 1, 0, y, (i == 0 ? 12 : 18), null, false, true);
							np.setColor(Color.BLACK);
							np.setRotation(i * 180 + 180);
							SpritePart ns = addPart(page, parts, "face." + i, "tarot-" + (index % 10), 1, 1, 0, y, (i == 0 ? 20 : 10), null, false, true);
							ns.setColor(Color.BLACK);
							ns.setRotation(i * 180 + 180);
						}

						// trump header on both sides
						addPart(page, parts, "face." + i, "tarot-trump-header", .5f, 1, -sign * (cardWidth / 2 - 4), frameSign * (cardHeight - 8), i == 0 ? 20 : 10, null, false, false)
								.setRotation(i * 180 + 180);
						SpritePart header = addPart(page, parts, "face." + i, "tarot-trump-header", .5f, 1, sign * (cardWidth / 2 - 4), frameSign * (cardHeight - 8), i == 0 ? 12 : 18, null, false, false);
						header.setScale(.5f, -.5f);
						header.setRotation(i * 180);
					}
					// Locale.ENGLISH keeps the zero-padded number in ASCII digits whatever the
					// default locale, so index 7 gives tarot-trump-07.
					addPart(page, parts, "trump", String.format(Locale.ENGLISH, "tarot-trump-%02d", index), .68666667f, 1, 0, 0, 1, null, false, false);
				}
			}

			else
			{
				String pattern = "tarot-" + suitName;

				Color suitColor;
				// Black suits draw in black; the others use the same red as special cards.
				if (CardUtils.isBlack(page.data))
					suitColor = new Color(Color.BLACK);
				else
					suitColor = new Color(0xDF0000FF);


				// pip layout design with "classic" coord grid style layout
				TextureAtlas.AtlasRegion rankLabel = atlas.findRegion("classic-" + rankLabels[lang][index]);
				// Label size less 16, scaled by the .75 used for the corner labels. The suit marks
				// below are pushed inward by this width or height plus 3 so they clear the label.
				float w = (rankLabel.originalWidth - 16) * .75f;
				float h = (rankLabel.originalHeight - 16) * .75f;
				// Indices 10 to 13 show a face picture in two halves instead of pips.
				if (index >= 10)
				{
					String faceRegion = "tarot-"+faceNames[index - 10]+"-"+suitNames[suit];
					addPart(page, parts, "up", faceRegion, .68666667f, 4, 0, +5.4933333f, 1, null, false, false );
					addPart(page, parts, "down", faceRegion, .68666667f, 4, 0, -5.4933333f, 1, null, false, false).setRotation(180);
				}
				else
				{
					// 0 to 9
					final float tx = cardWidth * .85f / 2f;
					final float ty = cardHeight * .95f / 2f;
					for (int i = 0; i < pipLayouts[index].length; ++i)
					{
						String partName = suitName + "." + i;
						// Ace pips are drawn at full scale, all other pips at half.
						float bg = 1;
						if (index == 0)
							bg *= 1;
						else
							bg *= .5f;
						SpritePart part = addPart(page, parts, partName, pattern, bg, 1, pipLayouts[index][i][0] * tx, pipLayouts[index][i][1] * ty, 1, null, false, false);
						part.setColor(suitColor);
					}
				}

				// rank labels in the corners
				final int[] locs = new int[] { 12, 20, 10, 18 };
				final float tx = cardWidth / 2;
				final float ty = cardHeight / 2;

				for (int i = 0; i < 4; ++i)
					if (showAllPips || (i != 0 && i != 3))
					{
						// Bit 0 of i picks left or right and bit 1 picks bottom or top, so i = 1
						// is positive x and negative y. Labels sit 8 units in from the edge; the
						// top row is rotated by 360 and the bottom row by 180.
						final int sgnX = i & 1;
						final int sgnY = i >> 1;

						final float x = (sgnX * 2 - 1) * (tx - 8);
						final float y = (sgnY * 2 - 1) * (ty - 8);

						SpritePart label = addPart(page, parts, "face." + i, "classic-" + rankLabels[lang][index], .75f, 1, x, y, locs[i], null, false, true);
						label.setColor(suitColor);
						label.setRotation(sgnY * 180 + 180);
					}
				//////////////////////////////////////////////////////
				// add suit mark (left and right edges, horizontal) //
				//////////////////////////////////////////////////////
				if (flipped)
				{
					for (int i = 0; i < 4; ++i)
						if (showAllPips || (i != 0 && i != 3))
						{
							final int sgnX = i & 1;
							final int sgnY = i >> 1;

							final float x = (sgnX * 2 - 1) * (tx - 8 - w - 3);
							final float y = (sgnY * 2 - 1) * (ty - 8);
							SpritePart pn = addPart(page, parts, "face.mark.h." + i, pattern, .3f, 1, x, y, locs[i], null, false, false);
							pn.setColor(suitColor);
							pn.setRotation(sgnY * 180 + 180);
						}
				}

				////////////////////////////////////////////////////
				// add suit mark (top and bottom, vertical edges) //
				////////////////////////////////////////////////////
				if (selected)
				{
					for (int i = 0; i < 4; ++i)
						if (showAllPips || (i != 0 && i != 3))
						{
							final int sgnX = i & 1;
							final int sgnY = i >> 1;

							final float x = (sgnX * 2 - 1) * (tx - 8);
							final float y = (sgnY * 2 - 1) * (ty - 8 - h - 3);

							String name = "face.mark.v." + i;
							SpritePart pn = addPart(page, parts, name, pattern, .3f, 1, x, y, locs[i], null, false, false);
							pn.setColor(suitColor);
							pn.setRotation(sgnY * 180 + 180);
						}
				}
			}

			/////////////////////////
			// Build the SpriteDef //
			/////////////////////////
			def = new SpriteDef(
				sName,
				parts.toArray(),
				parts.toArray(),
				new int[parts.size],
				SpriteDef.NO_ANIMATOR,
				SpriteDef.NO_SKIN);

			return def;
		}
	}


	@Override
	public boolean canTurn(PageActor pageActor, int i)
	{
		return false;
	}
}
