/*
 * Shows a game board as a scene2d actor tree driven by a slot map. The constructor builds a group
 * from the board sprite, three margin actors, 512 card actors and a darkened secret overlay drawn
 * above them, then registers as the slot map's listener. Each card is tied to one slot-map node
 * and has a click listener and a drag source. onNodeAdded and onNodeChanged keep each card visible
 * only where the layout space marks its slot occupied, and in row-color slots only the head of a
 * stack shows. act polls the color-blind option and swaps card regions when it changes.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Array;

import org.welvidex.games.MastermindGame;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.widgets.HitTestBase;
import org.welvidex.backgammon.widgets.ShadowLayer;
import org.welvidex.backgammon.widgets.EffectActor;
import org.welvidex.backgammon.widgets.HighlightedActor;
import org.welvidex.backgammon.widgets.MarginActor;
import org.welvidex.backgammon.widgets.MeshData;
import org.welvidex.backgammon.widgets.MeshData;
import org.welvidex.backgammon.widgets.MeshSprite;
import org.welvidex.backgammon.widgets.MeshSpriteWidget;
import org.welvidex.backgammon.widgets.PawnMover;
import org.welvidex.backgammon.widgets.RegionActor;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

public final class BoardActor extends ShadowLayer<MastermindGame.MastermindDef, MastermindGame> implements SlotMap.SlotListener {
	/**
	 * Registers the color-blind option with a default of false. The constructor and act read it
	 * under the same key.
	 */
	public static void setDefaults(Preset<?> presets) {
		presets.addBool("color.blind", false);
	}

	private final Vector2 tmpPoint = new Vector2();
	/**
	 * Colors by node index for cards that are not in blind mode. Any index used here must be below
	 * 10; indices 8 and 9 repeat red and white.
	 */
	private Color[] cellColors = new Color[]{Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE, new Color(1.0f, 0.5f, 0.0f, 1.0f), Color.WHITE, new Color(0.5f, 0.0f, 1.0f, 1.0f), new Color(
			1.0f, 0.0f, 1.0f, 1.0f), Color.RED, Color.WHITE};
	private final AssetDescriptor<Sound> listener;
	private final PawnMover highlighter;
	private final AtlasRegion normalRegion;
	private final AtlasRegion blindRegion;
	private final Array<AtlasRegion> blindRegions;
	private final Group boardGroup;
	private final MeshSpriteWidget secretOverlay;
	/**
	 * Cached option value. act compares it with the live setting each frame and restyles the cards
	 * only when it changes.
	 */
	private boolean blindMode;

	public BoardActor(
			MastermindGame game,
			SoundManager sounds,
			MeshData atlas,
			AtlasRegion normalRegion,
			AtlasRegion blindRegion,
			Array<AtlasRegion> blindRegions,
			AtlasRegion highlightRegion,
			AssetDescriptor<Sound> listener,
			AssetDescriptor<Sound> clickSound) {
		super(game, new MastermindDefAdapter(game), sounds, clickSound);
		this.listener = listener;
		model.cardTable.addListener(this);
		highlighter = new PawnMover(game.cardTable, layout2);

		this.normalRegion = normalRegion;
		this.blindRegion = blindRegion;
		this.blindRegions = blindRegions;

		boardGroup = new Group();
		// Children are drawn without this group applying its own transform.
		boardGroup.setTransform(false);

		// Board
		MeshSpriteWidget board = new MeshSpriteWidget(new MeshSprite(atlas, "Overlay-2"));
		{
			MarginActor sidePadding = new MarginActor(0);
			sidePadding.absolute = false;
			sidePadding.setPosition(48, 48);
			sidePadding.setSize(352, 800);
			boardGroup.addActor(sidePadding);

			sidePadding = new MarginActor(0);
			sidePadding.absolute = false;
			sidePadding.setPosition(48, 880);
			sidePadding.setSize(352, 96);
			boardGroup.addActor(sidePadding);

			sidePadding = new MarginActor(0);
			sidePadding.absolute = false;
			sidePadding.setPosition(432, 48);
			sidePadding.setSize(96, 928);
			boardGroup.addActor(sidePadding);
		}

		boardGroup.setSize(board.getWidth(), board.getHeight());
		boardGroup.addActor(board);

		secretOverlay = new MeshSpriteWidget(new MeshSprite(atlas, "Secret"));
		secretOverlay.setTouchable(Touchable.disabled);
		secretOverlay.setColor(0.15f, 0.05f, 0.0f, 1.0f);
		boardGroup.addActor(secretOverlay);
		boardGroup.setPosition(-32f, -32f);
		root.addActor(boardGroup);
		container = boardGroup;

		// Creating cards
		Group cards = new Group();

		blindMode = model.getConfig().getOptions().getBoolean("color.blind", false);

		// One card actor per slot-map element, 512 in all. In blind mode, indices below 8 get
		// their own region and no color; all other cards use the shared regions and a color from
		// cellColors.
		for (int i = 0; i < 512; i++) {
			SlotMap.SlotNode node = model.cardTable.getElement(i);
			HighlightedActor ca;
			if (blindMode && node.getIndex() < 8) {
				ca = new HighlightedActor(node, blindRegions.get(node.getIndex()), null, highlightRegion);
			} else {
				ca = new HighlightedActor(node, normalRegion, blindRegion, highlightRegion);
				ca.setOriginalColor(cellColors[node.getIndex()]);
			}

			// Index 8 and above are drawn at half scale.
			if (node.getIndex() >= 8)
				ca.setScale(0.5f);
			node.setPayload(ca);
			ca.setHandler(new ShadowDragSource(node));

			ca.setStateListener(stateHandler);
			ca.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					// Clicks do nothing unless isFlagSet accepts the model's active mask.
					// Otherwise other touch focus is cancelled, old shadows are cleared and a
					// click plays; a playable node then shows its shadows, and any other node is
					// selected.
					if (!isFlagSet(model.getActiveMask())) return;

					getStage().cancelTouchFocusExcept((EventListener) null, (Actor) null);
					clearShadows();
					manager.playClick();
					if (model.isPlayable(node))
						showShadowsFor(node);
					else
						select(node);
				}
			});

			dragAndDrop.addSource(ca.getHandler());
			boardGroup.addActor(ca);

			// Adding a card to cards takes it out of boardGroup, since a scene2d actor has only
			// one parent. The cards group is then placed just before secretOverlay, so the overlay
			// draws on top.
			cards.addActor(ca);
		}
		boardGroup.addActorBefore(secretOverlay, cards);

		// Only children take touches; the group itself is never hit.
		boardGroup.setTouchable(Touchable.childrenOnly);
		relayout();
	}

	@Override
	public void dispose() {
		super.dispose();
		// Unregisters from the slot map so that later node events no longer reach this actor.
		model.cardTable.removeListener(this);
		this.highlighter.dispose();
	}

	@Override
	public void act(float delta) {
		super.act(delta);
		// Reads the option every frame, but the loop runs only when the value differs from
		// blindMode. Blind cards below index 8 get their own region and white; the rest go back to
		// the normal regions and their cellColors entry.
		if (blindMode != model.getConfig().getOptions().getBoolean("color.blind", false)) {
			blindMode = model.getConfig().getOptions().getBoolean("color.blind", false);
			for (int i = 0; i < 512; i++) {
				SlotMap.SlotNode node = model.cardTable.getElement(i);
				HighlightedActor ca = (HighlightedActor) node.getPayloadAs();
				if (blindMode && node.getIndex() < 8) {
					ca.setHighlight(blindRegions.get(node.getIndex()), null);
					ca.setOriginalColor(Color.WHITE);
				} else {
					ca.setHighlight(normalRegion, blindRegion);
					ca.setOriginalColor(cellColors[node.getIndex()]);
				}
			}
		}
	}

	@Override
	public void computeBounds(Rectangle box) {
		// Reports the group's size minus 64 on each axis, starting at (0,0).
		box.set(0, 0, boardGroup.getWidth() - 64, boardGroup.getHeight() - 64);
	}

	@Override
	public void start(int soundDelay, boolean initialRelayout, boolean revealHidden) {
		super.start(soundDelay, initialRelayout, revealHidden);
		// Plays the sound stored in listener after the base start.
		manager.playSound(listener);
	}

	@Override
	public void onNodeAdded(SlotMap.SlotNode node) {
		// After the base handling, a card shows only if the layout space marks its slot occupied.
		// In a row-color slot, only the node with no previous node shows, so a stack displays just
		// its head.
		super.onNodeAdded(node);
		// Card not in board anymore
		boolean isInBoard = highlighter.space.isOccupied(model.cardTable.slotOf(node.getKey()));
		((Actor) node.getPayloadAs()).setVisible(isInBoard);

		// Rows
		if (isInBoard && model.isRowColorSlot(model.cardTable.slotOf(node.getKey()))) {
			((Actor) node.getPayloadAs()).setVisible(node.getPrev() == null);
		}
	}

	@Override
	public void onFinish() {
		super.onFinish();
		secretOverlay.setVisible(!model.isFinished());
	}

	@Override
	public void onNodeChanged(SlotMap.SlotNode node, int child, int prev, Object arg) {
		EffectActor ca = (EffectActor) node.getPayloadAs();
		int slot = model.cardTable.slotOf(node.getKey());
		// prevSloc is the slot of the key passed as child.
		int prevSloc = model.cardTable.slotOf(child);

		// Card not in board anymore
		boolean wasVisible = ca.isVisible();
		boolean isInBoard = highlighter.space.isOccupied(slot);
		ca.setVisible(isInBoard);

		// Just back to the board
		if (!wasVisible && isInBoard) {
			// tmpPoint is first filled with the current position, so a slot that getCellPosition
			// doesn't write leaves the card where it is. Otherwise a returning card jumps straight
			// to its cell.
			tmpPoint.set(ca.getX(), ca.getY());
			highlighter.space.getCellPosition(slot, model.cardTable.indexInSlot(node.getKey()), tmpPoint);
			ca.setPosition(tmpPoint.x, tmpPoint.y);
		}
		// Rows
		else if (model.isRowColorSlot(slot)) {
			if (isInBoard) ca.setVisible(node.getPrev() == null);

			// In a row-color slot, every node after this one is hidden; this one shows only if it
			// has no previous node.
			while ((node = node.getNext()) != null) {
				((Actor) node.getPayloadAs()).setVisible(false);
			}
		}

		// When the card came from a row-color slot, the node that findElementById returns for that
		// slot number is shown again.
		if (model.isRowColorSlot(prevSloc) && isInBoard) {
			node = model.cardTable.findElementById(prevSloc);
			if (node != null)
				((Actor) node.getPayloadAs()).setVisible(true);
		}
	}

	/**
	 * Fixed geometry for the board layout: a 512×960 area, hit testing on 64×64 cells, and a cell
	 * position for each slot type. Only the game's color count changes the results.
	 */
	static final class MastermindDefAdapter extends HitTestBase {
		private final MastermindGame game;

		public MastermindDefAdapter(MastermindGame game) {
			this.game = game;
		}

		@Override
		public Rectangle getBounds() {
			// A new Rectangle is built on each call, so callers may change it.
			Rectangle box = new Rectangle(0, 0, 512, 960);
			return box;
		}

		@Override
		public Vector2 getExtraSize() {
			Rectangle r = getBounds();
			return new Vector2(r.width, r.height);
		}

		@Override
		public int indexAt(float x, float y) {
			return findHitIndex(x, y, 14, 64f, 64f);
		}

		@Override
		public int getVertexCount(int index) {
			// Guess slots report 12 entries; every other slot reports 1.
			return MastermindGame.isGuessSlot(index) ? 12 : 1;
		}

		@Override
		public boolean isOccupied(int index) {
			// Key slots and slot 0 are never occupied. With six colors the last two row-color
			// slots aren't either, so their cards stay hidden.
			if (MastermindGame.isKeySlot(index))
				return false;
			if (index == 0)
				return false;
			if (game.getColorCount() == 6 && (index == MastermindGame.rowColorSlots[6] || index == MastermindGame.rowColorSlots[7]))
				return false;
			return true;
		}

		@Override
		public void getCellPosition(int slot, int index, Vector2 coord) {
			// Slot 1 is a single row at y=896: index 0 sits at x=64, and index 3 at x=256.
			if (slot == 1) {
				coord.set((1 + index) * 64, 896);
			} else if (MastermindGame.isGuessSlot(slot)) {
				// Guess slots are columns 64 apart, and each index step moves up 64. Slot
				// guessSlots[0]+2 with index 3 lands at (192, 256).
				coord.set((1 + slot - MastermindGame.guessSlots[0]) * 64, (1 + index) * 64);
			} else if (MastermindGame.isRowColorSlot(slot)) {
				int relSlot = (slot - MastermindGame.rowColorSlots[0]);
				int colorCount = game.getColorCount();
				final float FACTOR = 1.75f;
				// Row-color entries stack at x=448, spaced 1.75×64×(8/colorCount) apart. With 8
				// colors the margin is 88 and the step 112, so relSlot 2 is at y=312; with 6
				// colors the margin is 106 and the step about 149.3.
				float margin = 88 - 9 * (colorCount - 8);
				float h = relSlot * FACTOR * (8f / colorCount) * 64f;
				coord.set(448, margin + h);
			} else if (MastermindGame.isFeedbackSlot(slot)) {
				// Feedback entries form a 2-wide grid with 24 between cells: bit 0 of index picks
				// the column and index>>1 the row. Index 3 in the first feedback slot gives (332,
				// 76).
				int relSlot = index;
				coord.set((relSlot & 1) * 24 + 308,
						64 * (1 + slot - MastermindGame.feedbackSlots[0]) - 12 + (relSlot >> 1) * 24);
			}
		}
	}
}
