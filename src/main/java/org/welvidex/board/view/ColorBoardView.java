/*
 * Draws a hex-grid piece board and keeps it in step with the model's slot table. The constructor
 * builds a mesh group holding a shadow, the board mesh and one HighlightedActor per table node,
 * tinted from the palette or, in color-blind mode, drawn with a per-player texture. Piece clicks
 * either show move shadows or select the piece, and a seat widget animates chips in the active
 * player's colors. start stores the active mask in selectedIndex and act resets it to -1 each
 * frame, so onNodeChanged can only follow a recorded step path between a start call and the next
 * frame; act also restyles every piece when the "color.blind" option flips.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.Scaling;

import org.welvidex.games.ChineseCheckersBoard;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.widgets.EdgeAligner;
import org.welvidex.backgammon.widgets.EffectActor;
import org.welvidex.backgammon.widgets.HighlightedActor;
import org.welvidex.backgammon.widgets.HitTestBase;
import org.welvidex.backgammon.widgets.MarginActor;
import org.welvidex.backgammon.widgets.MeshData;
import org.welvidex.backgammon.widgets.MeshSpriteWidget;
import org.welvidex.backgammon.widgets.PolylinePath;
import org.welvidex.backgammon.widgets.RegionActor;
import org.welvidex.backgammon.widgets.SeatWidget;
import org.welvidex.backgammon.widgets.ShaderLabel;
import org.welvidex.backgammon.widgets.ShadowLayer;
import org.welvidex.backgammon.widgets.ViewPanZoom;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

public final class ColorBoardView extends ShadowLayer<ChineseCheckersBoard.Rules, ChineseCheckersBoard> implements SlotMap.SlotListener
{
	//Fields **************************************************************************************

	private int selectedIndex;

	/**
	 * Six fixed colors: pieces index it with pieceIndex, while the seat chips use bit position
	 * minus one.
	 */
	final Color[] palette;
	/**
	 * Played by start each time a turn starts.
	 */
	private final AssetDescriptor<com.badlogic.gdx.audio.Sound> colorLabels;
	final com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion texture;
	private final com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion secondaryTexture;
	/**
	 * Color-blind textures, read from index 2 + player, so the first two entries are never used
	 * for pieces.
	 */
	final Array<com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion> textures;
	/**
	 * Cached "color.blind" option; act compares it with the live option to notice a change.
	 */
	boolean colorBlind;
	private final SeatWidget effectsGroup;

	//Construction _ & _ Destruction ******************************************************************

	public ColorBoardView(final ChineseCheckersBoard model,
	                      final SoundManager manager,
	                      final MeshData mesh,
	                      final com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion texture,
	                      final com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion secondaryTexture,
	                      final Array<com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion> textures,
	                      final Label.LabelStyle debugStyle,
	                      final com.badlogic.gdx.graphics.glutils.ShaderProgram shader,
	                      final com.badlogic.gdx.scenes.scene2d.utils.Drawable background,
	                      final Label.LabelStyle infoStyle,
	                      final AssetDescriptor<com.badlogic.gdx.audio.Sound> colorLabels,
	                      final AssetDescriptor<com.badlogic.gdx.audio.Sound> colorSource)
	{
		// The layout passed here is what the base class later uses as layout2 for cell positions
		// and hit tests.
		super(model, new GridLayout(), manager, colorSource);

		this.palette = new Color[]{new Color(0f, .065f, 1f, 1f), new Color(1f, 0f, .534f, 1f), new Color(1f, 0f, .009f, 1f), new Color(0f, 1f, .002f, 1f), new Color(1f, .946f, .002f, 1f), new Color(.3f, .1f, 0f, 1f)};
		this.colorLabels = colorLabels;
		this.shadowMode = 2;

		// Registers for slot changes so onNodeChanged runs; dispose removes the listener again.
		model.cardTable.addListener(this);

		this.texture = texture;
		this.secondaryTexture = secondaryTexture;
		this.textures = textures;

		(new ViewPanZoom()).attach(root, layout);

		/* Create a group containing the mesh and the shadow */

		final Group meshGroup = new Group();
		// With transform off, the group's own scale and rotation are not applied to its children.
		meshGroup.setTransform(false);
		final MeshSpriteWidget mesher = new MeshSpriteWidget(mesh);

		final MarginActor shadow = new MarginActor(0);
		shadow.absolute = false;
		// 352 - 2 * 32 gives a 288 by 288 shadow placed at (112, 112) inside the group.
		shadow.setSize(352 - 2 * 32, 352 - 2 * 32);
		shadow.setPosition(112, 112);

		meshGroup.addActor(shadow);

		meshGroup.setSize(mesher.getWidth(), mesher.getHeight());
		meshGroup.addActor(mesher);
		// Offsets the whole group by -48 on both axes relative to root.
		meshGroup.setPosition(-32 - 16, -32 - 16);
		root.addActor(meshGroup);
		container = meshGroup;

		/* Create pieces */

		final Group pawnGroup = new Group();
		// Read once here so the loop picks textures; act later detects changes to this option.
		this.colorBlind = model.getConfig().getOptions().getBoolean("color.blind", false);

		for (int i = 0; i < model.cardTable.getElementCount(); i++)
		{
			final SlotMap.SlotNode node = model.cardTable.getElement(i);
			RegionActor actor;
			// The piece's player index chooses both palette[player] and textures.get(2 + player).
			int player = ChineseCheckersBoard.pieceIndex(node);
			if (!colorBlind)
			{
				actor = new HighlightedActor(node, texture, secondaryTexture);
				actor.setOriginalColor(palette[player]);
			}
			else
			{
				// A null secondary region means no overlay layer, since the texture already
				// carries the color.
				actor = new HighlightedActor(node, textures.get(2 + player), null);
			}

			actor.setStateListener(stateHandler);
			actor.setScale(.4f);
			// The actor is stored as the node payload; act and onNodeChanged read it back through
			// getPayloadAs.
			node.setPayload(actor);
			actor.setHandler(new ShadowDragSource(node));

			// Clicks are ignored unless this view's flag is set in the active mask; otherwise
			// other touch focus is dropped, old shadows are cleared, and the piece either shows
			// its move shadows (model has a match for its key) or becomes the selection.
			actor.addListener(new ClickListener()
			{
				//Listeners ***************************************************************************

				@Override
				public void clicked(final InputEvent event, final float x, final float y)
				{
					if (!isFlagSet(model.getActiveMask()))
					{
						return;
					}

					manager.playClick();
					getStage().cancelTouchFocusExcept((com.badlogic.gdx.scenes.scene2d.EventListener) null, (Actor) null);

					clearShadows();

					if (model.hasMatch(node.getKey()))
					{
						showShadowsFor(node);
					}
					else
					{
						select(node);
					}
				}

			});

			// Registering the handler as a drag source lets the piece be dragged as well as
			// clicked.
			dragAndDrop.addSource(actor.getHandler());

			pawnGroup.addActor(actor);
		}

		meshGroup.addActor(pawnGroup);
		// A click on the empty board only clears shadows, leaving the selection untouched.
		meshGroup.addListener(new ClickListener()
		{
			public void clicked(final InputEvent event, final float x, final float y)
			{
				if (!isFlagSet(model.getActiveMask()))
				{
					return;
				}

				manager.playClick();
				getStage().cancelTouchFocusExcept((com.badlogic.gdx.scenes.scene2d.EventListener) null, (Actor) null);

				clearShadows();
			}
		});

		/* Create effects group */

		WidgetGroup group = new WidgetGroup()
		{
			// Children come in two halves, bases first and overlays second, and base i shares its
			// position with overlay i + count. Chip size s is width / min(count, 1.8): with width
			// 90 and count 3, s = 50, x goes 0, 40, 80, then the third chip moves to (20, 8 + 0.64
			// * 50 = 40), forming a triangle.
			@Override
			public void layout()
			{
				super.layout();

				int count = getChildren().size / 2;

				final float s = getWidth() / Math.min(count, 1.8f);

				for (int i = 0; i < count; i++)
				{
					for (int j = 0; j < 2; j++)
					{
						int index = j == 0 ? i : i + count;

						getChildren().get(index).setSize(s, s);
						getChildren().get(index).setOrigin(Align.center);
						getChildren().get(index).setX(i * 0.8f * s);
						getChildren().get(index).setY(8);

						if ((count == 3) && (i == 2))
						{
							getChildren().get(index).setX(0.4f * s);
							getChildren().get(index).setY(8 + 0.8f * 0.8f * s);
						}
					}
				}
			}

		};
		group.setTransform(false);

		// Adds every base image (c == 0, texture) before every overlay image (secondaryTexture),
		// which gives the index pairing that layout and updateVisuals depend on.
		for (int c = 0; c < 2; c++)
		{
			for (int i = 0; i < Integer.bitCount(model.getPlayerMask(0)); i++)
			{
				Image image = new Image(new com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable(new com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasSprite(c == 0 ? texture : secondaryTexture)), Scaling.fit);

				image.setScale(1.5f);
				group.addActor(image);
			}
		}

		// updateVisuals shows one chip per set bit of the active player's mask, lowest bit first.
		effectsGroup = new SeatWidget(this, group, new ShaderLabel(shader, "", debugStyle), background, infoStyle)
		{
			@Override
			public void updateVisuals()
			{
				super.updateVisuals();

				// Without an active player there are no colors to show, so the chips keep their
				// previous state.
				if (activeMask <= 0) return;

				// The lowest set bit of activeMask picks the player; that player's mask lists its
				// colors as bit positions.
				int index = Integer.numberOfTrailingZeros(activeMask);
				int mask = model.getPlayerMask(index);
				int count = Integer.bitCount(mask);

				for (int i = 0; i < count; i++)
				{
					// Takes the lowest remaining color bit; bit 1 maps to palette[0] and
					// textures.get(2). For mask 0b0110 the chips get palette[0], then palette[1].
					final int color = Integer.numberOfTrailingZeros(mask);

					((Group) chip).getChildren().get(i).setScale(0f);
					((Group) chip).getChildren().get(i).clearActions();

					// Color-blind chips swap in the texture and hide the overlay; otherwise the
					// base is tinted and the overlay is shown. Both grow with a bounce, staggered
					// 0.1 s per chip.
					if (colorBlind)
					{
						((Image) ((Group) chip).getChildren().get(i)).setDrawable(new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(textures.get((2 + color - 1))));
						((Group) chip).getChildren().get(i).setColor(Color.WHITE);
						((Group) chip).getChildren().get(i + count).setVisible(false); /* Hide the layer on top */
						((Group) chip).getChildren().get(i).addAction(Actions.delay(i * 0.1f, Actions.scaleTo(0.8f, 0.8f, 1f, Interpolation.bounceOut)));
					}
					else
					{
						((Image) ((Group) chip).getChildren().get(i)).setDrawable(new com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable(new com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasSprite(texture)));
						((Group) chip).getChildren().get(i).setColor(palette[color - 1]);
						((Group) chip).getChildren().get(i).addAction(Actions.delay(i * 0.1f, Actions.scaleTo(1.3f, 1.3f, 1f, Interpolation.bounceOut)));
						((Group) chip).getChildren().get(i + count).setVisible(true); /* Show the layer on top */
						((Group) chip).getChildren().get(i + count).setScale(0f);
						((Group) chip).getChildren().get(i + count).clearActions();
						((Group) chip).getChildren().get(i + count).addAction(Actions.delay(i * 0.1f, Actions.scaleTo(1.3f, 1.3f, 1f, Interpolation.bounceOut)));
					}

					// Clears the bit just used so the next pass finds the next color.
					mask ^= (1 << color);
				}
			}
		};

		// The seat widget's listener is an aligner built on the board layout.
		effectsGroup.listener = new EdgeAligner(layout);
		addActor(effectsGroup);

		// Clears the selection on a click only when no earlier listener marked the event handled.
		addListener(new ClickListener()
		{
			//Listeners ***************************************************************************

			@Override
			public void clicked(final InputEvent event, final float x, final float y)
			{
				if (!isFlagSet(model.getActiveMask())) return;
				if (!event.isHandled())
				{
					select(null);
				}
			}

		});

		relayout();
	}

	/**
	 * Removing the listener keeps the model from calling back into a disposed view.
	 */
	@Override
	public void dispose()
	{
		super.dispose();
		model.cardTable.removeListener(this);
		effectsGroup.dispose();
	}

	/**
	 * Fixed 416 by 416 bounds, the same as GridLayout.getBounds.
	 */
	@Override
	public void computeBounds(final Rectangle rect)
	{
		rect.set(0, 0, 416f, 416f);
	}

	@Override
	public void act(final float delta)
	{
		super.act(delta);

		// Limits path animation to node changes raised after start and before this frame.
		selectedIndex = -1;

		if (colorBlind != model.getConfig().getOptions().getBoolean("color.blind", false))
		{
			colorBlind = model.getConfig().getOptions().getBoolean("color.blind", false);

			for (int i = 0; i < model.cardTable.getElementCount(); i++)
			{
				final SlotMap.SlotNode node = model.cardTable.getElement(i);
				// The cast holds because the constructor always stores a HighlightedActor as
				// payload.
				final HighlightedActor actor = (HighlightedActor) node.getPayloadAs();
				final int color = ChineseCheckersBoard.pieceIndex(node);

				if (!colorBlind)
				{
					actor.setHighlight(texture, secondaryTexture);
					actor.setOriginalColor(palette[color]);
				}
				else
				{
					actor.setHighlight(textures.get(2 + color), null);
					// White removes the palette tint so the color-blind texture shows its own
					// colors.
					actor.setOriginalColor(Color.WHITE);
				}
			}
		}
	}

	@Override
	public void onNodeChanged(final SlotMap.SlotNode node, final int destinationSlot, final int postPopSize, final Object userData)
	{
		// The slot the node now sits in, found from its key; currentSlot is the slot holding
		// destinationSlot.
		int previousSlot = model.cardTable.slotOf(node.getKey());
		int currentSlot = model.cardTable.slotOf(destinationSlot);

		EffectActor actor = (EffectActor) node.getPayloadAs();
		actor.clearActions();

		boolean animate = false;

		// selectedIndex is the move key stored by start; it follows a recorded path only if the
		// transposition table has steps for it.
		if ((selectedIndex != -1) && model.transpositionTable.hasValue(selectedIndex))
		{
			IntArray array = model.transpositionTable.getSteps(selectedIndex);

			// Uses the path only if the last step's target is the node's slot, so the path ends
			// where the piece now sits.
			if (model.rules.getTarget(array.get(array.size - 1)) == previousSlot)
			{
				/* Animate the piece from the current position to the last visited cell */
				actor.toFront();

				// Capacity is one start point plus one point per step, each step at cell index 0
				// of its target.
				PolylinePath path = new PolylinePath(array.size + 1);
				path.addPoint(new Vector2(actor.getX(), actor.getY()));

				for (int i = 0; i < array.size; i++)
				{
					layout2.getCellPosition(model.rules.getTarget(array.get(i)), 0, scratch);
					path.addPoint(new Vector2(scratch));
				}

				actor.moveAlongPath(0f, path, 0.6f);
				return;
			}
		}

		// Seeds scratch with the actor's position so any coordinate the layout leaves unchanged
		// stays where the actor is.
		scratch.set(actor.getX(), actor.getY());
		layout2.getCellPosition(previousSlot, model.cardTable.indexInSlot(node.getKey()), scratch);

		// Animates when the slot changed or the layout reports contains2 for userData; otherwise
		// the actor moves without animation.
		actor.moveTo(0f, scratch.x, scratch.y, (previousSlot != currentSlot || layout2.contains2(userData)) || animate);
	}

	@Override
	public void start(final int activeMask, final boolean animate, final boolean hard)
	{
		// Stored before super.start so node changes raised during that call can still find the
		// move's steps.
		selectedIndex = activeMask;
		super.start(activeMask, animate, hard);

		manager.playSound(colorLabels);
	}

	/**
	 * Maps a cell's row and column to board coordinates; u is ignored, so every index in a slot
	 * shares one position.
	 */
	final static class GridLayout extends HitTestBase
	{
		@Override
		public void getCellPosition(final int t, final int u, final Vector2 vec)
		{
			float r = ChineseCheckersBoard.rowOf(t);
			float c = ChineseCheckersBoard.columnOf(t);

			vec.y = r * 22.8f;
			// Adding r / 2 skews each row by half a column to form the hex grid. Row 2, column 3
			// gives x = 4 * 26.327171 - 91.5 = 13.81 and y = 45.6 + 42 = 87.6.
			vec.x = (c + r / 2f) * 26.327171f;

			vec.x += -91.5f; /* Shift the board by a constant amount */
			vec.y += 42f;
		}

		@Override
		public int indexAt(final float x, final float y)
		{
			// Passes 17 * 17 = 289 and 64 by 64 to the base hit test.
			return findHitIndex(x, y, 17 * 17, 64f, 64f);
		}

		@Override
		public Rectangle getBounds()
		{
			return new Rectangle(0, 0, 416f, 416f);
		}

		@Override
		public Vector2 getExtraSize()
		{
			return new Vector2(416f, 416f);
		}
	}
}
