/*
 * Builds the sprite definitions that draw domino tiles for the dice widgets. These are a plain
 * mask quad, a tile back, and a face with a dividing line, a gold dot and, for each half, either
 * pips or an animal picture. The active skin number comes from the selected field or the settings.
 * Skin / 3 picks the tile texture and black or white marks, and skin % 3 picks plain pips,
 * coloured pips or animals. Mask and back defs are cached in a SpritePack by name, while face defs
 * are rebuilt on every call; each image is a TileImage that re-maps its UVs as the summed rotation
 * crosses quarter turns and reads opacity and shadow mode from its actor.
 */
package org.welvidex.fpack;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;
import java.util.Locale;

import org.welvidex.backgammon.model.PairUtils;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.widgets.ActorComparators;
import org.welvidex.backgammon.widgets.DiceGroup;
import org.welvidex.backgammon.widgets.DieActor;
import org.welvidex.backgammon.widgets.DiceTheme;
import org.welvidex.backgammon.widgets.Opacity;
import org.welvidex.backgammon.widgets.ShadowModeProvider;
import org.welvidex.ebone.Animator;
import org.welvidex.ebone.GenericPolygonBatchPool;
import org.welvidex.ebone.ImageDef;
import org.welvidex.ebone.ImagePart;
import org.welvidex.ebone.SkinDef;
import org.welvidex.ebone.SolidImage;
import org.welvidex.ebone.SpriteDef;
import org.welvidex.ebone.SpritePack;
import org.welvidex.ebone.SpritePart;

public final class DominoTileRenderer extends BaseSpriteFactory implements DiceTheme
{
	/**
	 * Quad image whose texture stays unmirrored at any quarter-turn rotation and whose opacity
	 * follows the Opacity source it was built for; that source must also implement
	 * ShadowModeProvider, because draw casts it.
	 */
	public static final class TileImage extends SolidImage
	{
		/**
		 * Each vertex holds three position floats, one packed colour float and two UV floats, so
		 * the UVs sit at offsets 4 and 5 within a vertex, as update expects.
		 */
		public static final VertexAttributes VERTEX_ATTRIBUTES = new VertexAttributes(new VertexAttribute(1, 3, "a_position"), new VertexAttribute(4, 4, "a_color"), new VertexAttribute(16, 2, "a_texCoord0"));

		/**
		 * Shift added to every local corner before it is mapped to root coordinates; it is set to
		 * the inner size when the UVs are flipped and to 0 when they are restored.
		 */
		private float offsetX;
		private float offsetY;
		/**
		 * Last opacity and quarter-turn count applied; both start at 0, so update leaves the UVs
		 * alone while the rotation stays 0 and writes alpha at the first update where opacity is
		 * not 0.
		 */
		private float lastAlpha = 0.0F;
		private int lastRotation = 0;
		private Opacity source;
		/**
		 * Bit tested against the source's shadow mode in draw; it is 1 for every TileImage built
		 * here.
		 */
		private int visibilityMask;
		private float innerWidth, innerHeight;

		/**
		 * Ignores the clone array and copies this image onto parts[index], keeping its source,
		 * visibility bit and inner size.
		 */
		@Override
		public SolidImage newInstance(SpritePart[] clone, SpritePart[] parts, int index)
		{
			return this.copyWithPart(parts, index);
		}

		private TileImage(Opacity source, SpritePart part, TextureRegion region)
		{
			super(VERTEX_ATTRIBUTES, part, region.getTexture(),
					null,
					ImageDef.QUAD_INDICES,
					ImageDef.getVertices(region),
					ImageDef.getUV(ImageDef.getVertices(region), region),
					null);
			this.source = source;
			this.visibilityMask = 1;
			// For a whitespace-stripped atlas region, the inner size is the difference between the
			// two trimmed margins on each axis: original 128, packed 120 and offsetX 3 give 128 -
			// 120 - 6 = 2, the shift that keeps the trimmed pixels aligned once the UVs are
			// flipped.
			if (region instanceof TextureAtlas.AtlasRegion) {
				TextureAtlas.AtlasRegion r2 = (TextureAtlas.AtlasRegion) region;
				//A region may have been resized!
				innerWidth = r2.originalWidth - r2.packedWidth - 2 * r2.offsetX;
				innerHeight = r2.originalHeight - r2.packedHeight - 2 * r2.offsetY;
			} else
				innerWidth = innerHeight = 0;
		}

		/**
		 * offsetX, offsetY, lastRotation and lastAlpha are not copied, so the copy starts with 0
		 * for all four.
		 */
		private TileImage(SolidImage image, SpritePart part)
		{
			super(image, part);
			TileImage other = (TileImage) image;
			this.source = other.source;
			this.visibilityMask = other.visibilityMask;
			this.innerWidth = other.innerWidth;
			this.innerHeight = other.innerHeight;
		}

		private TileImage copyWithPart(SpritePart[] parts, int index)
		{
			return new TileImage(this, parts[index]);
		}

		@Override
		public void update()
		{
			// Steps run in a fixed order: fix the UVs if the quarter turn changed, push opacity,
			// update colour, then recompute root positions only while attribute bit 0 is dirty.
			float sumRotationDegree = 0.0F;
			for (SpritePart part = this.parent; part != null; part = part.getParent()) {
				sumRotationDegree += part.getRotation();
			}
			// Adding 360, a multiple of 4, keeps the value positive before masking: a total of -90
			// degrees gives round(359) & 3 = 3, and 180 degrees gives 362 & 3 = 2.
			int cardinalRotation = (MathUtils.round(360.0F + sumRotationDegree / 90.0F)) & 3;
			// UVs are read back from vertex 0 (u0, v0), vertex 1 (u1) and vertex 2 (v1).
			if (cardinalRotation != this.lastRotation) {
				this.lastRotation = cardinalRotation;
				//Rotation has changed => fix uv coords so the texture isn't mirrored
				float u0 = vertices[4];
				float u1 = vertices[4 + vertexSize];
				float v0 = vertices[4 + 1];
				float v1 = vertices[4 + vertexSize * 2 + 1];
				float t;
				// At 2 or 3 quarter turns u must run with u0 > u1 and the quad shifts by
				// innerWidth; at 0 or 1 the order is restored with no shift.
				if (cardinalRotation >= 2) {
					//180 or 270
					if (u0 < u1) {
						//swap
						offsetX = innerWidth;
						t = u1;
						u1 = u0;
						u0 = t;
					}
				} else {
					//0 or 90
					if (u0 > u1) {
						//swap
						offsetX = 0;
						t = u1;
						u1 = u0;
						u0 = t;
					}
				}
				// Likewise v must run with v0 < v1 at 1 or 2 quarter turns, shifting by
				// innerHeight, and with v0 > v1 at 0 or 3, with no shift.
				if (cardinalRotation == 1 || cardinalRotation == 2) {
					//90 or 180
					if (v0 > v1) {
						//swap
						offsetY = innerHeight;
						t = v1;
						v1 = v0;
						v0 = t;
					}
				} else {
					//0 or 270
					if (v0 < v1) {
						//swap
						offsetY = 0;
						t = v1;
						v1 = v0;
						v0 = t;
					}
				}


				// Corners are written in the order (u0,v0), (u1,v0), (u1,v1), (u0,v1), matching
				// the reads above.
				vertices[4] = u0;
				vertices[5] = v0;
				vertices[4 + vertexSize] = u1;
				vertices[5 + vertexSize] = v0;
				vertices[4 + vertexSize * 2] = u1;
				vertices[5 + vertexSize * 2] = v1;
				vertices[4 + vertexSize * 3] = u0;
				vertices[5 + vertexSize * 3] = v1;

				// Setting bit 0 forces the position pass below, since offsetX or offsetY may have
				// changed.
				dirtyAttributes |= 1;
			}

			// Stores the opacity in slot 2 of every vertex, the third a_position float.
			if (this.lastAlpha != this.source.getOpacity()) {
				this.lastAlpha = this.source.getOpacity();
				for (int i = 0, len = vertices.length; i < len; i += vertexSize)
					vertices[i + 2] = lastAlpha;
			}

			this.updateColor();
			if ((dirtyAttributes & 1) != 0) {
				// XOR clears the bit because it is known to be set here.
				dirtyAttributes ^= 1;

				// Each corner is shifted by the flip offset, then mapped through the parent part
				// chain to root coordinates; xy holds two floats per corner while vertices advance
				// by vertexSize.
				for (int i = 0, v = 0, len = xy.length; i < len; i += 2, v += vertexSize) {
					tmp.set(xy[i] + offsetX, xy[i + 1] + offsetY);
					parent.localToRootCoordinates(tmp);
					vertices[v] = tmp.x;
					vertices[v + 1] = tmp.y;
				}
			}
		}

		@Override
		public void draw(com.badlogic.gdx.graphics.g2d.Batch batch, boolean smooth)
		{
			// Nothing is drawn unless the source's shadow mode shares a bit with visibilityMask.
			if ((((ShadowModeProvider) source).getShadowMode() & visibilityMask) == 0)
				return;
			super.draw(batch, smooth);
		}
	}

	/**
	 * Pip layouts indexed by pip count 0 to 15, with each point in a unit square. getHighSprite
	 * maps x to 48..80 and y to a 32-unit band centred on 128 or 64, so count 1 puts its pip at
	 * (64, 128) on the upper half.
	 */
	private final double[][][] dotPositions = {
			{},
			{{0.5, 0.5}},
			{{0, 0}, {1, 1}},
			{{0, 0}, {0.5f, 0.5f}, {1, 1}},
			{{0, 0}, {0, 1}, {1, 0}, {1, 1}},
			{{0, 0}, {0, 1}, {1, 0}, {1, 1}, {0.5f, 0.5f}},
			{{0, 0}, {0, 1}, {1, 0}, {1, 1}, {0, 0.5f}, {1, 0.5f}},
			{{0, 0}, {0, 1}, {1, 0}, {1, 1}, {0, 0.5f}, {1, 0.5f}, {0.5f, 0.5f}},
			{{0, 0}, {0, 1}, {1, 0}, {1, 1}, {0, 0.5f}, {1, 0.5f}, {0.5f, 0}, {0.5f, 1}},
			{{0, 0}, {0, 1}, {1, 0}, {1, 1}, {0, 0.5f}, {1, 0.5f}, {0.5f, 0}, {0.5f, 1}, {0.5f, 0.5f}},
			{{0, 0}, {0, 0.33}, {0, .66}, {0, 1}, {.5f, 0}, {.5f, 1}, {1, 0}, {1, .33}, {1, .66}, {1, 1}},
			{{0, 0}, {0, 0.33}, {0, .66}, {0, 1}, {.5f, 0}, {.5f, 0.5f}, {.5f, 1}, {1, 0}, {1, .33}, {1, .66}, {1, 1}},
			{{0, 0}, {0, 0.33}, {0, .66}, {0, 1}, {.5f, 0}, {.5f, .33}, {.5f, .66}, {.5f, 1}, {1, 0}, {1, .33}, {1, .66}, {1, 1}},
			{{0, 0}, {0, 0.33}, {0, .66}, {.33, 0}, {.33, .33}, {.33, .66}, {.66, 0}, {.66, .33}, {.66, .66}, {1, 0}, {1, .33}, {1, .66}, {.5f, 1}},
			{{0, 0}, {0, 0.33}, {0, .66}, {.33, 0}, {.33, .33}, {.33, .66}, {.66, 0}, {.66, .33}, {.66, .66}, {1, 0}, {1, .33}, {1, .66}, {.165, 1}, {.825, 1}},
			{{0, 0}, {0, 0.33}, {0, .66}, {.33, 0}, {.33, .33}, {.33, .66}, {.66, 0}, {.66, .33}, {.66, .66}, {1, 0}, {1, .33}, {1, .66}, {.5f, 1}, {.165, 1}, {.825, 1}}
	};

	/**
	 * Animal region indices in the aux atlas, used as animalIds[count - 1] for counts 1 to 15;
	 * count 0 draws no animal.
	 */
	private final int[] animalIds = {1, 5, 10, 11, 12, 13, 15, 18, 20, 22, 25, 27, 28, 30, 29};
	/**
	 * Name prefixes indexed by skin % 3: plain pips, coloured pips, animals.
	 */
	private final String[] skinPrefixes = {"domino.", "domino.color.", "domino.animal."};

	private final TextureAtlas tileAtlas, auxAtlas;
	private final SpritePack pack;
	private final GenericPolygonBatchPool batchPool;
	private final GameSettings config;
	/**
	 * Overrides config.dominoSkin while non-negative.
	 */
	public int selected = -1;

	public DominoTileRenderer(GenericPolygonBatchPool sharedPolygonBatch, GameSettings config, TextureAtlas tileAtlas, TextureAtlas auxAtlas)
	{
		this.batchPool = sharedPolygonBatch;
		this.config = config;
		this.tileAtlas = tileAtlas;
		this.auxAtlas = auxAtlas;
		// Clearing leaves the cache empty, so each cached def is built on its first request.
		this.pack = new SpritePack();
		this.pack.sprites.clear();
	}

	@Override
	public Color getTint()
	{
		// Skins 0 to 5, which use tile textures 5 and 6, tint white; higher skins tint black.
		if (getSlotCount() < 6)
			return Color.WHITE;
		return Color.BLACK;
	}

	@Override
	public int getSlotCount()
	{
		if (selected < 0)
			return config.dominoSkin;
		return selected;
	}

	@Override
	public com.badlogic.gdx.scenes.scene2d.Group getSlot(int quantity)
	{
		// Integer vertex budget of 4 * 34 * 3 / 2 = 204 per tile, so 2 tiles give 408.
		int maxVertices = 4 * quantity * 34 * 3 / 2;
		DiceGroup g = new DiceGroup(this.batchPool, TileImage.VERTEX_ATTRIBUTES, maxVertices);
		g.childComparator = ActorComparators.byValue;
		g.setName("Domino tile group");
		return g;
	}

	@Override
	protected SpriteDef copyWithSource(SpriteDef defTemplate, Opacity source)
	{
		// Rebinding every TileImage in the render parts makes opacity and shadow mode follow the
		// new source rather than the one copied from the template.
		SpriteDef dice = super.copyWithSource(defTemplate, source);

		SpritePart[] parts = dice.getRenderParts();
		for (int e = 0, n = parts.length; e < n; e++) {
			SpritePart s = parts[e];
			for (ImagePart part : s.getImages()) {
				if (part instanceof TileImage) {
					TileImage img = (TileImage) part;
					img.source = source;
				}
			}
		}
		return dice;
	}

	@Override
	public SpriteDef getBaseSprite(DieActor actor)
	{
		String spritename = "domino.z.mask." + getSlotCount();

		// Did we load the def already ?
		SpriteDef ed = pack.get(spritename);

		// A cache hit returns a copy bound to this actor, while a miss returns the stored def
		// itself, not a copy.
		if (ed != null)
			return copyWithSource(ed, actor);
		else {

			Array<SpritePart> aparts = new Array<>(SpritePart.class);

			TextureAtlas.AtlasRegion white = auxAtlas.findRegion("white");
			// The mask is a single part built from the plain white aux region.
			this.addQuadPart(actor, aparts, white, 61, 121);

			ed = new SpriteDef(spritename,
					aparts.toArray(),
					aparts.toArray(),
					new int[aparts.size],
					SpriteDef.NO_ANIMATOR,
					SpriteDef.NO_SKIN);

			pack.sprites.add(ed);

		}

		return ed;
	}

	@Override
	public SpriteDef getLowSprite(DieActor actor)
	{
		// Keyed by v only, so the three skins sharing a tile texture share one back: skins 3, 4
		// and 5 all use domino.back.1 and tile region 6.
		int v = getSlotCount() / 3;
		String spritename = "domino.back." + v;

		// Did we load the def already ?
		SpriteDef ed = pack.get(spritename);
		if (ed != null)
			return copyWithSource(ed, actor);
		else {
			ArrayList<SpritePart> aparts = new ArrayList<>();
			SpritePart p;
			//Root part
			p = new SpritePart();
			p.addImage(new TileImage(actor, p, tileAtlas.findRegion("tile", v + 5)));
			p.setOrigin(64, 96);
			p.name = "Root";
			aparts.add(p);

			ed = new SpriteDef(spritename,
					aparts.toArray(new SpritePart[0]),
					aparts.toArray(new SpritePart[0]),
					new int[aparts.size()],
					new Animator[0],
					new SkinDef[0]);
			pack.sprites.add(ed);
		}
		return ed;
	}

	@Override
	public SpriteDef getHighSprite(DieActor actor)
	{
		SlotMap.SlotNode slot = actor.data;
		// a fills the upper half, centred on y 128, and b fills the lower half, centred on y 64.
		int a = PairUtils.getLowNibble(slot);
		int b = PairUtils.getHighNibble(slot);
		int mode = getSlotCount() % 3;
		int v = getSlotCount() / 3;
		// The def is built fresh on every call and never stored in the pack, unlike the mask and
		// back.
		String spritename = skinPrefixes[getSlotCount() % 3] + a + "." + b + ".skin-" + v;
		ArrayList<SpritePart> aparts = new ArrayList<>();
		SpritePart p;
		TextureAtlas.AtlasRegion tr;
		//Root part
		p = new SpritePart();
		p.addImage(new TileImage(actor, p, tileAtlas.findRegion("tile", v + 5)));
		p.setOrigin(64, 97);
		p.name = "Root";
		aparts.add(p);

		//Dividing line
		p = new SpritePart();
		// Marks are black on the first two tile textures (skins 0 to 5) and white on the rest.
		p.addImage(new TileImage(actor, p, tileAtlas.findRegion((v < 2) ? "line-black" : "line-white")));
		p.name = null;
		p.setOrigin(51, 4);
		p.setPosition(64, 96);
		// The line and gold dot hang from the root at 64,96, so they rotate and scale with it.
		p.setParent(aparts.get(0));
		p.setScale(0.5f);
		aparts.add(p);
		//Gold Dot
		p = new SpritePart();
		p.addImage(new TileImage(actor, p, tileAtlas.findRegion("dot-gold")));
		p.name = null;
		p.setOrigin(5, 5.5f);
		p.setPosition(64, 96);
		p.setParent(aparts.get(0));
		p.setScale(0.5f);
		aparts.add(p);
		// Modes 0 and 1 draw pips: mode 0 uses one black or white dot for both halves, and mode 1
		// a coloured dot named after each half's count, e.g. 7 gives dot-007, with Locale.ENGLISH
		// keeping the digits ASCII.
		if (mode < 2) {
			tr = (mode == 0) ? tileAtlas.findRegion((v < 2) ? "dot-black" : "dot-white") : tileAtlas.findRegion(String.format(Locale.ENGLISH, "dot-%03d", a));
			for (int n = 0; n < a; n++) {
				p = new SpritePart();
				p.addImage(new TileImage(actor, p, tr));
				p.name = null;
				p.setOrigin(10, 10);
				p.setPosition(64 + (float) (dotPositions[a][n][0] - 0.5f) * 32,
						128 + (float) (dotPositions[a][n][1] - 0.5f) * 32);
				p.setParent(aparts.get(0));
				// Counts of 9 and more use smaller pips because their layouts are denser.
				p.setScale((a >= 9) ? 0.4f : 0.5f);
				aparts.add(p);
			}
			tr = (mode != 1) ?
					tileAtlas.findRegion((v < 2) ? "dot-black" : "dot-white") :
					tileAtlas.findRegion(String.format(Locale.ENGLISH, "dot-%03d", b));
			for (int n = 0; n < b; n++) {
				p = new SpritePart();
				p.addImage(new TileImage(actor, p, tr));
				p.name = null;
				p.setOrigin(10, 10);
				p.setPosition(64 + (float) (dotPositions[b][n][0] - 0.5f) * 32,
						64 + (float) (dotPositions[b][n][1] - 0.5f) * 32);
				p.setParent(aparts.get(0));
				p.setScale((b >= 9) ? 0.4f : 0.5f);
				aparts.add(p);
			}
		} else {
			// Mode 2 draws one animal per non-empty half; these images get the value 1 << 1 = 2
			// where TileImages use bit 1.
			if (a > 0) {
				tr = auxAtlas.findRegion("animals", animalIds[a - 1]);
				p = new SpritePart();
				p.addImage(new VisibilityImage(actor, p, tr, (1 << 1)));
				p.name = null;
				p.setOrigin(tr.originalWidth * .5f, tr.originalHeight * .5f);
				p.setPosition(64, 128);
				p.setParent(aparts.get(0));
				p.setScale(0.35f);
				aparts.add(p);
			}
			if (b > 0) {
				tr = auxAtlas.findRegion("animals", animalIds[b - 1]);
				p = new SpritePart();
				p.addImage(new VisibilityImage(actor, p, tr, (1 << 1)));
				p.name = null;
				p.setOrigin(tr.originalWidth * .5f, tr.originalHeight * .5f);
				// The lower animal is turned 180 degrees so the two halves face opposite ends.
				p.setRotation(180);
				p.setPosition(64, 64);
				p.setParent(aparts.get(0));
				p.setScale(0.35f);
				aparts.add(p);
			}
		}

		SpriteDef ed = new SpriteDef(spritename,
				aparts.toArray(new SpritePart[0]),
				aparts.toArray(new SpritePart[0]),
				new int[aparts.size()],
				new Animator[0],
				new SkinDef[0]);
		return ed;
	}

	@Override
	public float getSpacingX()
	{
		// Constant spacing, the same for every skin.
		return 69;
	}

	@Override
	public float getSpacingY()
	{
		return 133;
	}

}
