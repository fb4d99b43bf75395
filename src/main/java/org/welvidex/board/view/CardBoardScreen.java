/*
 * Draws a 640 by 640 board of numbered cells with one tile actor per seated player, and animates
 * each tile cell by cell along the steps that model.trail records for a key. Clicking a tile
 * either shows drag shadows or selects it. The slot map reports node moves back through
 * onNodeChanged, which rescales and reflows every tile in the old and new cell. A two-dice roller
 * overlay fades in while model.anyMatch(model.golf) holds; its settled results become keys passed
 * to start, and the results also set the two side card actors. Tiles must be stored as slot
 * payloads before any listener callback, since later code casts those payloads back to
 * EffectActor.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.IntArray;

import org.welvidex.games.GooseAi;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.widgets.CountedAction;
import org.welvidex.backgammon.widgets.CurlActor;
import org.welvidex.backgammon.widgets.DiceRoller;
import org.welvidex.backgammon.widgets.DiceSkin;
import org.welvidex.backgammon.widgets.DiceWidget;
import org.welvidex.backgammon.widgets.EdgeAligner;
import org.welvidex.backgammon.widgets.EffectActor;
import org.welvidex.backgammon.widgets.HitTestBase;
import org.welvidex.backgammon.widgets.MarginActor;
import org.welvidex.backgammon.widgets.MeshData;
import org.welvidex.backgammon.widgets.MeshSpriteWidget;
import org.welvidex.backgammon.widgets.NullPageEffect;
import org.welvidex.backgammon.widgets.PolylinePath;
import org.welvidex.backgammon.widgets.RegionActor;
import org.welvidex.backgammon.widgets.SeatWidget;
import org.welvidex.backgammon.widgets.ShaderLabel;
import org.welvidex.backgammon.widgets.ShadowDiceWidget;
import org.welvidex.backgammon.widgets.ShadowLayer;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

public final class CardBoardScreen extends ShadowLayer<GooseAi.GooseDefinition, GooseAi>
	implements SlotMap.SlotListener, DiceRoller.DiceListener
{
	/**
	 * Two card actors, indexed by die number in updateCounter and placed beside the board by
	 * layout.
	 */
	private CurlActor[] cards = new CurlActor[2];
	/**
	 * Indexed by the number of tiles sharing a cell, so a count of 3 gives 0.48; counts run from 0
	 * to 6.
	 */
	private final float[] scales = {0.71999997f, 0.71999997f, 0.48000002f, 0.42f, 0.4f, 0.32000002f, 0.28f};
	private final AssetDescriptor<com.badlogic.gdx.audio.Sound> defaultIcon, highlightIcon, specialIcon;
	private DiceSkin cardSource;
	public final DiceRoller overlay;
	private final SeatWidget infoPanel;
	private final DiceWidget resources;

	public CardBoardScreen(GooseAi model,
						   SoundManager manager,
						   MeshData mesh,
						   com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion atlas,
						   Label.LabelStyle labelStyle,
						   com.badlogic.gdx.graphics.glutils.ShaderProgram shader,
						   com.badlogic.gdx.scenes.scene2d.utils.Drawable panelBg,
						   Label.LabelStyle seatTitleStyle,
						   //Icons
						   AssetDescriptor<com.badlogic.gdx.audio.Sound> defaultIcon,
						   AssetDescriptor<com.badlogic.gdx.audio.Sound> highlightIcon,
						   AssetDescriptor<com.badlogic.gdx.audio.Sound> specialIcon,
						   //Overlay
						   AssetDescriptor<com.badlogic.gdx.audio.Sound> rollDie,
						   AssetDescriptor<com.badlogic.gdx.audio.Sound> rollSnd,
						   String rollPrompt,
						   com.badlogic.gdx.scenes.scene2d.utils.Drawable overlayTray,
						   Label.LabelStyle overlayLabel,
						   DiceSkin source)
	{
		super(model, new BoardLayout(model), manager, rollDie);
		// Specialized state handler
		stateHandler = new CountedAction.Counter()
		{
			@Override
			public final boolean isEnabled()
			{
				// Counts as busy while the dice overlay is rolling as well as when the base
				// counter is; onStateChanged reads this to delay the overlay fade-in by 0.5
				// seconds.
				return super.isEnabled() || overlay.isRolling();
			}
		};
		this.defaultIcon = defaultIcon;
		this.highlightIcon = highlightIcon;
		this.specialIcon = specialIcon;
		int nodes = model.getConfig().getPlayerCount();
		
		cardSource = source;
		// Both card actors come from the same skin, and both are inserted after root in the
		// group's child order.
		cards[0] = source.createSkinShader();
		cards[1] = source.createSkinShader();
		addActorAfter(root, cards[0]);
		addActorAfter(root, cards[1]);
		
		root.addActor(new MeshSpriteWidget(mesh));

		// Draw center on bottom
		MarginActor center = new MarginActor(-49f);
		// The centre actor covers the full 640 by 640 board area.
		center.absolute = false;
		center.setSize(640f, 640f);
		root.addActor(center);

		com.badlogic.gdx.scenes.scene2d.Group g = new com.badlogic.gdx.scenes.scene2d.Group();
		root.addActor(g);
		container = root;

		// Each tile is stored as its node's payload, which onStateChanged, start, refreshCard and
		// onNodeAdded read back through getPayloadAs.
		for (int i = 0; i < nodes; ++i)
		{
			final SlotMap.SlotNode slot = model.cardTable.getElement(i);
			final RegionActor tile = new RegionActor(slot, atlas);
			tile.hitPadding = 64;
			// Holds the last cell this tile was animated towards; moveCard writes it and
			// refreshCard compares it.
			tile.setUserObject(new CardState());
			tile.setStateListener(stateHandler);
			slot.setPayload(tile);
			tile.addListener(new com.badlogic.gdx.scenes.scene2d.utils.ClickListener()
			{
				public final void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y)
				{
					// Clicks are ignored unless the active mask passes isFlagSet.
					if (!isFlagSet(model.getActiveMask()))
						return;

					// Kill move tracker
					getStage().cancelTouchFocusExcept((com.badlogic.gdx.scenes.scene2d.EventListener)null, (com.badlogic.gdx.scenes.scene2d.Actor)null);

					clearShadows();

					// A node with a match shows its shadows; any other node becomes the selection.
					if (model.hasMatch(slot.getKey()))
						showShadowsFor(slot);
					else
						select(slot);
				}
			});

			// Set properties
			int targetSlot = GooseAi.identity(slot.getIndex());
			// Only nodes whose mapped index is a seated player take that player's colour, as in the
			// snakes and ladders view.
			if (targetSlot < nodes)
				tile.setOriginalColor(model.getConfig().getColor(targetSlot));

			// Registering the handler with dragAndDrop lets the tile be dragged as well as tapped.
			tile.setHandler(new ShadowDragSource(slot));
			dragAndDrop.addSource(tile.getHandler());
			
			g.addActor(tile);
		}
		
		// Add info panel
		infoPanel = new SeatWidget(this, new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(atlas),
								   new ShaderLabel(shader, "", labelStyle),
								   panelBg,
								   seatTitleStyle);
		infoPanel.listener = new EdgeAligner(layout);
	
		addActor(infoPanel);

		// The overlay gets two dice from the same source and starts hidden and lifted; this screen
		// listens for its results.
		resources = new ShadowDiceWidget(new NullPageEffect());
		overlay = new DiceRoller(manager, resources, rollSnd, rollPrompt, overlayTray, overlayLabel);
		overlay.setFillParent(true);
		overlay.addDiceListener(this);
		overlay.setVisible(false);
		overlay.setLifted(true, false);
		overlay.addDie(source);
		overlay.addDie(source);
		addActor(overlay);

		// Registered so onNodeAdded and onNodeChanged fire; dispose removes it again.
		model.cardTable.addListener(this);

		// clicking the background clears the selection
		addListener(new com.badlogic.gdx.scenes.scene2d.utils.ClickListener()
		{
			@Override
			public final void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y)
			{
				// Clears the selection only when no tile listener has handled the event already,
				// so a tile click keeps the selection it just made.
				if (isFlagSet(model.getActiveMask()) && !event.isHandled())
					select(null);
			}
		});

		// Runs after every actor is added so the first layout sees them all.
		relayout();
	}

	@Override
	public final void dispose()
	{
		super.dispose();
		// Unhooked so the slot map no longer calls into this screen; the board part of resources
		// is disposed before resources itself.
		model.cardTable.removeListener(this);
		overlay.dispose();
		resources.getBoardPart().dispose();
		resources.dispose();
		infoPanel.dispose();
		for (int i = 0; i < cards.length; ++i)
			cards[i].dispose();
	}

	@Override
	public final void select(SlotMap.SlotNode tile)
	{
		super.select(tile);
		// Redraws the shadows for the new selection without delay.
		refreshShadows(0f);
	}

	@Override
	public final void onStateChanged()
	{
		super.onStateChanged();
		// The pawn of the player to move lies over the others, so a touch where their widened
		// touch areas overlap (a shared square, the next one) takes it, for a drag as for a tap.
		if (model.getActiveMask() != 0)
			((EffectActor)model.cardTable.getElement(Integer.numberOfTrailingZeros(model.getActiveMask())).getPayloadAs()).toFront();

		if (model.anyMatch(model.golf))
		{
			// Both card actors fade out while the dice are in play.
			for (int i = 0; i < 2; ++i)
			if (cards[i] != null)
			{
				cards[i].clearActions();
				cards[i].addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut(0.4f, Interpolation.fade));
			}

			clearShadows();
			overlay.releaseAll();
			// On a turn played here the dice are held for the throw. On a remote seat's turn the
			// overlay is only shown.
			if (!isFlagEnabled(model.getActiveMask()))
			{
				overlay.setShown(false);
				overlay.rollAll();
			}
			else
				overlay.setShown(true);

			// The overlay turns to face the active seat; side 2 gives 180 degrees.
			overlay.setTargetAngle(model.getConfig().getSide(
				Integer.numberOfTrailingZeros(model.getActiveMask())) * 90, false);

			// Fade in
			if (!overlay.isVisible())
				overlay.getColor().a = 0f;
			overlay.clearActions();
			// While tiles are still moving or the dice roll, the overlay waits 0.5 seconds before
			// it appears.
			float d = stateHandler.isEnabled() ? 0.5f : 0f;
			overlay.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence(com.badlogic.gdx.scenes.scene2d.actions.Actions.delay(d), com.badlogic.gdx.scenes.scene2d.actions.Actions.visible(true), com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn(.4f, Interpolation.fade)));
		}
		else
		{
			overlay.releaseAll();
			
			// Fade out
			overlay.clearActions();
			overlay.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence(
				com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut(0.4f, Interpolation.fade),
				com.badlogic.gdx.scenes.scene2d.actions.Actions.visible(false)));
			
			// Outside the dice phase the card actors show the model's values; updateCounter skips
			// a zero.
			updateCounter(0, model.bitsAt(0));
			updateCounter(1, model.bitsAt(1));
		}
	}

	@Override
	public final void start(int key, boolean canEnd, boolean ignoreEntry)
	{
		// Each step cell is decoded into a from cell, a to cell and the node index of the tile
		// that moves.
		if (model.trail.hasValue(key))
		{
			int msk = model.getActiveMask();
			int col = Integer.numberOfTrailingZeros(msk);

			IntArray path = model.trail.getSteps(key);

			float dly = 0f;
			for (int i = 0; i < path.size; ++i)
			{
				int cell = path.get(i);
				int from = model.rules.getPileIndex(cell);
				int to = model.rules.getTarget(cell);
				int index = model.rules.getFlags(cell);
				final EffectActor card = (EffectActor)model.cardTable.getElement(index).getPayloadAs();

				// Only the active seat's tile (the lowest set bit of the mask) plays a sound. An
				// upward move from a nonzero multiple of 9 or from cell 6 plays highlightIcon, so
				// 18 to 22 does; an upward move ending on one of the five listed cells plays
				// specialIcon; anything else plays defaultIcon.
				if (index == col)
				{
					if (to > from && from % 9 == 0 && from != 0)
					{
						if (highlightIcon != null)
							card.getTimeline().schedule(dly, 0, manager.createPlaySoundAction(highlightIcon));
					}
					else if (to > from && from == 6)
					{
						if (highlightIcon != null)
							card.getTimeline().schedule(dly, 0, manager.createPlaySoundAction(highlightIcon));
					}
					else if (to > from && (to == 42 || to == 58 || to == 19 || to == 31 || to == 52))
					{
						if (specialIcon != null)
							card.getTimeline().schedule(dly, 0, manager.createPlaySoundAction(specialIcon));
					}
					else
					{
						if (defaultIcon != null)
							card.getTimeline().schedule(dly, 0, manager.createPlaySoundAction(defaultIcon));
					}
				}

				// Move
				float ox = card.getX(), oy = card.getY();
				// The tile is placed on the step's from cell so the path built by moveCard starts
				// there, then put back so it does not jump before its delayed animation begins.
				layout2.getCellPosition(from, model.cardTable.indexInSlot(card.data.getKey()), scratch);
				card.setPosition(scratch.x, scratch.y);
				// moveCard returns 0.5, so step i starts 0.5 times i seconds later than the first
				// step.
				dly += moveCard(card, from, to, dly);
				card.setPosition(ox, oy);
			}
		}
		// Start roll now
		if (ignoreEntry && model.golf.hasValue(key))
			overlay.rollRandom();
		else super.start(key, canEnd, ignoreEntry);
	}
	
	@Override
	public final void onNodeChanged(SlotMap.SlotNode slot, int p0, int p1, Object payload)
	{
		// The moved node is refreshed first. The loops below skip it while they reflow the other
		// cards in its old cell and its new cell, whenever that cell index is valid.
		refreshCard(slot, p0);
		
		// find affected slot
		final int slot3 = model.cardTable.slotOf(p0);
		// rearrange entire slot
		if (slot3 >= 0)
		{
			// Walks the cell from its head through getPrev until null. Each other tile is
			// refreshed with its own key, so its old and new cell match and it only slides to its
			// new place within the cell.
			for (SlotMap.SlotNode tile = model.cardTable.getSlotHead(slot3); tile != null; tile = tile.getPrev())
			if (tile != slot)
			{
				int k = tile.getKey();
				refreshCard(tile, k);
			}
		}

		// find affected slot
		final int slot4 = model.cardTable.slotOf(slot.getKey());
		// rearrange entire slot
		if (slot4 >= 0)
		{
			for (SlotMap.SlotNode tile = model.cardTable.getSlotHead(slot4); tile != null; tile = tile.getPrev())
			if (tile != slot)
			{
				int k = tile.getKey();
				refreshCard(tile, k);
			}
		}
	}

	/**
	 * Rescales the tile for the current count in its cell, then moves it from the cell of p to its
	 * current cell.
	 */
	private void refreshCard(SlotMap.SlotNode slot, int p)
	{
		final EffectActor card = (EffectActor)slot.getPayloadAs();
		int qty = model.cardTable.getSlotCount(model.cardTable.slotOf(slot.getKey()));
		card.getTimeline().schedule(0f, 8, com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo(scales[qty], scales[qty], 0.5f, null));

		// Compute target position and move card, don't move cards with active animation timeline
		int co = model.cardTable.slotOf(slot.getKey());
		int cn = model.cardTable.slotOf(p);
		// A tile whose recorded cell differs from its current one always moves; one already
		// recorded there moves only when its timeline lacks flags 7.
		if (((CardState)card.getUserObject()).slot != co || !card.getTimeline().hasFlags(7))
			moveCard(card, cn, co, 0f);
	}

	/**
	 * Builds a path from the tile's current position through the index-0 point of every cell
	 * between ci and co, one cell at a time; ci 3 and co 6 adds points for cells 4, 5 and 6. Only
	 * when ci equals co does the end point use the tile's place within the cell.
	 */
	private float moveCard(EffectActor card, int ci, int co, float dly)
	{
		final PolylinePath path = new PolylinePath();
		path.addPoint(new Vector2(card.getX(), card.getY()));

		if (ci < co)
		{
			while (ci < co)
			{
				layout2.getCellPosition(++ci, 0, scratch);
				path.addPoint(new Vector2(scratch.x, scratch.y));
			}
		}
		else if (co < ci)
		{
			while (ci > co)
			{
				layout2.getCellPosition(--ci, 0, scratch);
				path.addPoint(new Vector2(scratch.x, scratch.y));
			}
		}
		else
		{
			layout2.getCellPosition(co, model.cardTable.indexInSlot(card.data.getKey()), scratch);
			path.addPoint(new Vector2(scratch.x, scratch.y));
		}

		// Animate
		card.moveAlongPath(dly, path, 0.5f);
		((CardState)card.getUserObject()).slot = co;
		// A fixed duration the caller adds up to chain successive steps.
		return 0.5f;
	}

	@Override
	public final void onNodeAdded(SlotMap.SlotNode slot)
	{
		super.onNodeAdded(slot);

		// Set scale
		int qty = model.cardTable.getSlotCount(model.cardTable.slotOf(slot.getKey()));
		final EffectActor card = (EffectActor)slot.getPayloadAs();
		// A new tile is scaled at once, without animation, for the count in its cell.
		card.setScale(scales[qty]);
	}

	@Override
	public final void onDieResult(int die, int result)
	{
		// The die number selects which card actor shows the result.
		updateCounter(die, result);
	}

	@Override
	public final void onDieTapped(int die)
	{
	}

	@Override
	public final void onRollStart()
	{
	}

	/*
		Per-card state stored as the actor's user object.
	 */
	static final class CardState
	{
		public int slot;
	}

	/*
		Layout class
	 */
	static final class BoardLayout extends HitTestBase
	{
		private GooseAi model;

		public BoardLayout(GooseAi model)
		{
			this.model = model;
		}

		@Override
		public final int indexAt(float x, float y)
		{
			// Hit testing uses a 64 padding and a 64 by 64 cell size.
			return findHitIndex(x, y, 64, 64f, 64f);
		}

		@Override
		public final void getCellPosition(int home, int from, Vector2 out)
		{
			// The base point comes from the cell number range: cell 12 falls in 9 to 18 and gives
			// (560, 50 + 3 * 53) = (560, 209), and any cell above 62 gives the centre (288, 288).
			// The point is then offset by the tile's index within the cell and the cell's tile
			// count; count 3 with index 1 adds (-15, -13). A count of 1, or of 7 or more, adds no
			// offset, and in a count of 5 index 0 stays on the base point.
			int contacts = model.cardTable.getSlotCount(home);
			// Set at full home first, shift by pixel later
			if (home == 0)
				out.set(48, 16);
			else if (home <= 8)
				out.set(154 + (home - 1) * 53, 16);
			else if (home <= 18)
				out.set(560, 50 + (home - 9) * 53);
			else if (home <= 28)
				out.set(526 - (home - 19) * 53, 560);
			else if (home <= 36)
				out.set(16, 526 - (home - 29) * 53);
			else if (home <= 44)
				out.set(54 + (home - 37) * 53, 118);
			else if (home <= 50)
				out.set(455, 155 + (home - 45) * 53);
			else if (home <= 56)
				out.set(422 - (home - 51) * 53, 450);
			else if (home <= 60)
				out.set(120, 422 - (home - 57) * 53);
			else if (home <= 62)
				out.set(160 + (home - 61) * 53, 225);
			else // center home
				out.set(288, 288);
			switch (contacts)
			{
				case 6:
				{
					// Move cards left
					if (from == 0)
						out.add(-14, 20);
					if (from == 1)
						out.add(-14, 0);
					if (from == 2)
						out.add(-14, -20);
					// Move cards right
					if (from == 3)
						out.add(14, 20);
					if (from == 4)
						out.add(14, 0);
					if (from == 5)
						out.add(14, -20);
					break;
				}
				case 5:
				{
					if (from == 1)
						out.add(-16, 16);
					if (from == 2)
						out.add(16, 16);
					if (from == 3)
						out.add(-16, -16);
					if (from == 4)
						out.add(16, -16);
					break;
				}
				case 4:
				{
					if (from == 0)
						out.add(-14, 14);
					if (from == 1)
						out.add(14, 14);
					if (from == 2)
						out.add(-14, -14);
					if (from == 3)
						out.add(14, -14);
					break;
				}
				case 3:
				{
					if (from == 0)
						out.add(0, 14);
					if (from == 1)
						out.add(-15, -13);
					if (from == 2)
						out.add(15, -13);
					break;
				}
				case 2:
				{
					if (from == 0)
						out.add(12, 12);
					if (from == 1)
						out.sub(12, 12);
					break;
				}
				default:
				case 1:break;
			}
		}

		@Override
		public final Rectangle getBounds()
		{
			// A new rectangle is returned on each call.
			return new Rectangle(0, 0, 640, 640);
		}

		@Override
		public final Vector2 getExtraSize()
		{
			return new Vector2(640, 640);
		}
	}

	/**
	 * Each die's settled result maps through model.golf.getIndexed to a key; start is called with
	 * ignoreEntry false, so it goes to super.start instead of rolling again.
	 */
	@Override
	public final void onAllSettled(boolean ok)
	{
		// Only on a turn played here that settled correctly does each die start the move for its target.
		if (ok && !isFlagEnabled(model.getActiveMask()))
			for (int i = 0; i < overlay.dice.size; ++i)
				start(model.golf.getIndexed(i, overlay.getDieResult(i)), false, false);
	}

	@Override
	public final void layout()
	{
		super.layout();
		
		final com.badlogic.gdx.scenes.scene2d.Stage stage = getStage();
		// Without a stage the viewport size is unknown, so sizing the cards waits for a later
		// layout.
		if (stage == null)
			return;

		float w = (float)stage.getViewport().getWorldWidth();
		float h = (float)stage.getViewport().getWorldHeight();
		if (w > h)
		{
			// The spare strip is the width beyond the square. Its card size is the smallest of
			// 172, 0.45 of the strip and h / 2.5. At 1280 by 720 the strip is 560 and the size is
			// 172, centred at x = 1280 - 140; the cards sit 10 apart around h / 2, at y 183 and
			// 365.
			float k = w - h;
			// Cards
			float s = Math.min(Math.min(172f, k * 0.45f), h / 2.5f);
			cards[0].setSize(s, s);
			cards[0].setPosition(w - k * 0.25f - s * 0.5f, ((h - s) - s - 10f) * 0.5f);
			cards[1].setSize(s, s);
			cards[1].setPosition(w - k * 0.25f - s * 0.5f, ((h - s) + s + 10f) * 0.5f);
		}
		else
		{
			// In portrait the cards sit side by side in the strip above the square, 10 apart
			// around w / 2.
			float k = h - w;
			// Cards: portrait
			float s = Math.min(Math.min(172f, k * 0.45f), h / 2.5f);
			cards[0].setSize(s, s);
			cards[0].setPosition(((w - s) - s - 10f) * 0.5f, h - k * 0.25f - s * 0.5f);
			cards[1].setSize(s, s);
			cards[1].setPosition(((w - s) + s + 10f) * 0.5f, h - k * 0.25f - s * 0.5f);
		}
	}

	private void updateCounter(int col, int result)
	{
		if (result == 0)
			return;
		
		// Result 4 selects axis 3; col picks cards[0] or cards[1] only.
		cards[col].setAxis(result - 1);
		cards[col].addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn(0.4f, Interpolation.pow2Out));
	}

	@Override
	public final void computeBounds(Rectangle out)
	{
		out.set(0, 0, 640, 640);
	}

	@Override
	public final boolean canPick(int object)
	{
		// No object on this board can be picked.
		return false;
	}
}
