/*
 * Shows a domino game as a libGDX scene2d board on top of AbstractCardBoard. The constructor wires
 * shadow and drag-drop tests, a move listener and pan-zoom to the board group, then chains a tile
 * layout, one hand deck per player and a boneyard widget. Model changes reach onStateChanged,
 * which fills the status cells, raises the active hands, adds action buttons for non-AI active
 * players and opens or hides the end-of-deal score dialog. act and layout keep the widgets placed:
 * relayout runs again whenever the theme's slot count differs from the one recorded at the last
 * relayout.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.math.Bezier;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.Scaling;

import org.welvidex.games.Domino;
import org.welvidex.backgammon.model.PairUtils;
import org.welvidex.backgammon.model.PawnStore;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.Slot;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.widgets.AbstractCardBoard;
import org.welvidex.backgammon.widgets.ActorComparators;
import org.welvidex.backgammon.widgets.ActorFitUtils;
import org.welvidex.backgammon.widgets.CardDeck;
import org.welvidex.backgammon.widgets.DiceTheme;
import org.welvidex.backgammon.widgets.DieActor;
import org.welvidex.backgammon.widgets.DieWidget;
import org.welvidex.backgammon.widgets.EffectActor;
import org.welvidex.backgammon.widgets.LayoutChain;
import org.welvidex.backgammon.widgets.PawnLayout;
import org.welvidex.backgammon.widgets.PawnManager;
import org.welvidex.backgammon.widgets.PawnPosition;
import org.welvidex.backgammon.widgets.Popup;
import org.welvidex.backgammon.widgets.ScoreTable;
import org.welvidex.backgammon.widgets.ShadowManager;
import org.welvidex.backgammon.widgets.SideDeckLayout;
import org.welvidex.backgammon.widgets.StatusTable;
import org.welvidex.backgammon.widgets.ViewPanZoom;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

public final class DominoTable extends AbstractCardBoard<Domino.DominoRules, Domino> {

	/**
	 * Only sets the preset's "hide.hand" boolean to true.
	 */
	public static void hideHandHint(Preset<?> preset) {
		preset.addBool("hide.hand", true);
	}

	/**
	 * Places tiles lying in the stock slot on the board group. Nodes in any other slot leave the
	 * transform as it was.
	 */
	private final class TileLayout implements PawnLayout {

		@Override
		public final void applyState(Slot slotNode, PawnPosition transform) {
			applyNode((PawnStore.PawnNode)slotNode, transform);
		}

		/**
		 * Reset comes first because the transform may be a reused scratch object. Grid units are
		 * half a tile spacing, so with spacingX 40 a node at (3, -2) lands at x 60, y -40.
		 */
		private void applyNode(PawnStore.PawnNode n, PawnPosition transform) {
			if (DominoTable.this.model.cardTable.slotOf(n.getKey()) == Domino.stockSlot) {
				transform.reset();
				float playAreaWidth = tileMetrics.getSpacingX() * 0.5f;
				transform.x = (n.getX()) * playAreaWidth;
				transform.y = (n.getY()) * playAreaWidth;
				transform.rotation = n.getRotation();
				transform.scaleX = 1;
				transform.parent = boardGroup;
				transform.flipped = true;
				transform.visible = true;
			}
		}

		private final int slot = 0;
		private final PawnPosition scratchTransform = new PawnPosition();

		/**
		 * Starts from a zero-size rectangle at the origin, since radius is zero, so the origin is
		 * always inside the result; with an empty stock the result is just that point. Walks the
		 * stock slot from its tail through getNext and merges the four corners of every tile. Bits
		 * 0 and 1 of i pick the corner signs, and each corner is rotated about the tile centre by
		 * the matrix as written, which turns clockwise for a positive angle. Example: a 40 by 20
		 * tile at 90 degrees spans x 10 to 30 and y -10 to 30.
		 */
		@Override
		public final Rectangle computeBounds(com.badlogic.gdx.scenes.scene2d.Group actor, Rectangle out) {
			float tw = DominoTable.this.tileMetrics.getSpacingX(), th = DominoTable.this.tileMetrics.getSpacingY();
			float radius = 0f * tw;
			out.set(-radius / 2, -radius / 2, radius, radius);
			PawnStore.PawnNode startNode = (PawnStore.PawnNode) model.cardTable.getSlotTail(Domino.stockSlot);
			while (startNode != null) {
				for (int i = 0; i < 4; i++) {
					applyNode(startNode, scratchTransform);
					float x = ((i & 1) == 0 ? -.5f : .5f) * tw;
					float y = ((i & 2) == 0 ? -.5f : .5f) * th;
					float xr = x * com.badlogic.gdx.math.MathUtils.cosDeg(scratchTransform.rotation) + y * com.badlogic.gdx.math.MathUtils.sinDeg(scratchTransform.rotation) + .5f * tw;
					float yr = x * -com.badlogic.gdx.math.MathUtils.sinDeg(scratchTransform.rotation) + y * com.badlogic.gdx.math.MathUtils.cosDeg(scratchTransform.rotation) + .5f * th;
					out.merge(xr + scratchTransform.x, yr + scratchTransform.y);
				}
				startNode = (PawnStore.PawnNode) startNode.getNext();
			}
			return out;
		}

		/**
		 * A square centred on the origin whose side is 93 tile spacings; with spacing 40 it runs
		 * from -1860 to 1860 on both axes.
		 */
		@Override
		public final Rectangle computeOffsetBounds(com.badlogic.gdx.scenes.scene2d.Group actor, Rectangle out) {
			float radius = tileMetrics.getSpacingX() * 93 / 2f;
			return out.set(-radius, -radius, radius * 2, radius * 2);
		}

		/**
		 * Always yields the origin, because the spacing is multiplied by zero.
		 */
		@Override
		public final Vector2 computePosition(com.badlogic.gdx.scenes.scene2d.Group actor, Vector2 out) {
			float playAreaWidth = DominoTable.this.tileMetrics.getSpacingX() * 0f;
			return out.set(playAreaWidth, playAreaWidth);
		}
	}

	/**
	 * Order matters here: boardGroup must exist before initBoard runs and before pan-zoom attaches
	 * to it. The hand decks are built before SideDeckLayout, which takes their array, and relayout
	 * comes last because it reads the player layout's bounds.
	 */
	public DominoTable(final Domino game,
					   final DiceTheme tileMetrics,
					   final com.badlogic.gdx.scenes.scene2d.utils.Drawable logoDrawable, final com.badlogic.gdx.scenes.scene2d.utils.Drawable scoreBg, final Label.LabelStyle scoreFont,
					   final com.badlogic.gdx.scenes.scene2d.utils.Drawable cellDrawable, final com.badlogic.gdx.scenes.scene2d.utils.Drawable containerDrawable, final com.badlogic.gdx.scenes.scene2d.utils.Drawable labelDrawable,
					   final com.badlogic.gdx.scenes.scene2d.utils.Drawable buttonDrawable, final com.badlogic.gdx.scenes.scene2d.utils.Drawable badgeDrawable, final Label.LabelStyle buttonFont,
					   final ButtonFactory buttonFactory,
					   final com.badlogic.gdx.scenes.scene2d.Actor scoreButtons,
					   final SoundManager soundManager,
					   final AssetDescriptor<com.badlogic.gdx.audio.Sound> handleListener,
					   final AssetDescriptor<com.badlogic.gdx.audio.Sound> hintOverlay) {
		super(game, soundManager, hintOverlay);
		this.handleListener = handleListener;
		this.tileMetrics = tileMetrics;
		this.buttonFactory = buttonFactory;

		// True when exactly one seat is open; it picks the boneyard background further down.
		final boolean solo = model.getConfig().countOpenSeats() == 1;
		boardGroup = tileMetrics.getSlot(PairUtils.triangle16 + 20);
		initBoard();

		// One test serves both shadows and drag-drop, so both treat stock-slot tiles alike. The
		// slot passed in must be a PawnNode or the cast throws.
		final ShadowManager.OverlapTest boardStockOverlap = new ShadowManager.OverlapTest() {
			@Override
			public final boolean test(int index, PawnPosition slotALAB, Slot slot, PawnPosition slotBLAB) {
				return model.cardTable.slotOf(((PawnStore.PawnNode) slot).getKey()) == Domino.stockSlot;
			}
		};
		shadowManager.setOverlapTest(boardStockOverlap);
		shadowManager.shadowMode = 2;
		shadowManager.delay = 0.4f;
		dragDrop.extraFilter = boardStockOverlap;
		dragDrop.setSnapDistance(1000f, 30f);
		pawnManager.timeline = new PawnManager.NoOpTimeline();
		// Every change refreshes the pawn at once. When a tile leaves the board slot for another
		// slot, it flies for 0.5 seconds along a quadratic Bezier from its current spot, through
		// the centre of this table, to its new layout position. The middle point is converted into
		// the target parent's coordinates so all three points share one space. Timeline entries
		// matching mask 7 are cleared first so the path move runs alone.
		pawnManager.moveListener = new SlotMap.SlotListener() {
															@Override
															public final void onNodeChanged(SlotMap.SlotNode node, int oldSlot, int newSlot, Object action) {
																pawnManager.updatePawn(node, true, true);
																if (model.cardTable.slotOf(oldSlot) == Domino.boardSlot && model.cardTable.slotOf(node.getKey()) != Domino.boardSlot) {
																	EffectActor actor = (EffectActor) node.getPayloadAs();
																	pawnLayout.applyState(node, tmpPosition);
																	Vector2[] controlPoints = {
																		new Vector2(actor.getX(), actor.getY()),
																		new Vector2(getWidth() * 0.5f, getHeight() * 0.5f),
																		new Vector2(tmpPosition.x, tmpPosition.y)};
																	localToDescendantCoordinates(tmpPosition.parent, controlPoints[1]);
																	Bezier bezier = new Bezier<>(controlPoints);
																	actor.getTimeline().removeByFlags(7);
																	actor.moveAlongPath(0.0f, bezier, 0.5f);
																}
															}
														};

		// Zoom is limited to between half and three times size.
		viewPanZoom = new ViewPanZoom();
		viewPanZoom.attach(boardGroup, layout);
		viewPanZoom.setZoomRange(0.5f, 3.0f);

		// Relies on pawnLayout being the LayoutChain built by createLayout. The chain receives
		// TileLayout, then each hand, then the boneyard.
		final LayoutChain chain = (LayoutChain) pawnLayout;
		chain.add(new TileLayout());

		playerSlots = new CardDeck[model.getConfig().getPlayerCount()];
		final ActorComparators.PositionComparator leftComparator = new ActorComparators.PositionComparator();
		final ActorComparators.DescendingComparator rightComparator = new ActorComparators.DescendingComparator();
		for (int i = 0; i < model.getConfig().getPlayerCount(); i++) {
			// Non-AI hands sort with PositionComparator and AI hands with DescendingComparator. A
			// content node counts as pending when any action in the history is a selector move of
			// that node. The history is scanned linearly on every call, and an empty history gives
			// false.
			playerSlots[i] = new CardDeck(model, i, Domino.playerSlotBase + i, this.tileMetrics, scoreFont, !model.getConfig().getPlayer(i).isAi() ? leftComparator : rightComparator) {
				@Override
				public final boolean isPending(final SlotMap.SlotNode contentNode) {
					for (int s = 0; s < model.getHistory().size; s++) {
						final int slot = model.getHistory().get(s);
						if (model.selector.hasValue(slot) && model.selector.getMovePawn(slot) == contentNode)
							return true;
					}
					return false;
				}
			};
			// Only local hands rise on hover.
			// CardDeck sets the hand 0.6 scaled tile heights below the table's edge; the tiles, shrunk
			// about their middle, stand 0.15 tile heights above that, and half the offset lifts them:
			// 1.1 shows the fanned tiles whole.
			playerSlots[i].hoverOffset = !model.getConfig().getPlayer(i).isAi() ? 1.1f : 0f;
			playerSlots[i].scale = 0.7f;
			track(playerSlots[i]);
			chain.add(playerSlots[i]);
			dragDrop.addTarget(playerSlots[i]);
		}
		layout.setMaxZoom(1.05f);

		// Margins 0 and 1 are fixed here; margins 2 and 3 follow the boneyard and status table
		// sizes in layout.
		playerLayout = new SideDeckLayout(model.getConfig(), playerSlots);
		playerLayout.setMargin(0, 64, 128);
		playerLayout.setMargin(1, 64, 64);
		playerLayout.minGap = 7;
		addActor(playerLayout);

		final Image logoImage = new Image(buttonDrawable, Scaling.fit);
		logoImage.setSize(24, 32);
		// Decorative die: each half is drawn once, from 0 to 5 inclusive, as libGDX random(int)
		// includes the bound.
		final DieActor dieActor = new DieActor(tileMetrics, new SlotMap.SlotNode(PairUtils.packPair(MathUtils.random(5), MathUtils.random(5)), 1));
		dieActor.setRotation(-30);
		dieActor.setSize(32, 32);
		scoreTable = new StatusTable(this, scoreFont, labelDrawable, cellDrawable, badgeDrawable, buttonFont, logoImage, dieActor);
		scoreTable.side = 1;
		scoreTable.setTransform(true);
		addActor(scoreTable);

		// Shows the board slot; it is the last layout added to the chain.
		boneyard = new DieWidget(model, Domino.boardSlot, this.tileMetrics, scoreFont, solo ? labelDrawable : containerDrawable);
		track(boneyard);
		addActor(boneyard);
		chain.add(boneyard);

		// Every click sounds. On the score dialog, only clicks that land on a Popup go on. The
		// next deal then starts only if that action is still pending, so repeated clicks do
		// nothing once it has begun.
		final com.badlogic.gdx.scenes.scene2d.utils.ClickListener dismissListener = new com.badlogic.gdx.scenes.scene2d.utils.ClickListener() {
			@Override
			public final void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
				manager.playClick();
				if (event.getListenerActor() == scoreDialog && !(event.getTarget() instanceof Popup))
					return;
				final int slot = model.nextDealAction;
				if (model.containsPending(slot)) {
					viewPanZoom.resetZoom();
					start(slot, true, false);
					scoreDialog.hidePromotion();
				}
			}
		};
		// The strings bundle is read from the classpath as UTF-8.
		I18NBundle tableBundle = I18NBundle.createBundle(com.badlogic.gdx.Gdx.files.classpath("org/welvidex/bgl/ui/res/strings"), "UTF-8");
		scoreDialog = new ScoreTable(model.getConfig(), logoDrawable, cellDrawable, scoreBg, scoreFont,
			scoreButtons, dismissListener,
			tableBundle,
			"domino.deal.end", "domino.score.player", "domino.score.hand", "domino.score.deal", "domino.score.total");
		relayout();
	}


	public static interface ButtonFactory {
		com.badlogic.gdx.scenes.scene2d.Actor createButton(boolean endTurn);
	}

	@Override
	public final PawnLayout<SlotMap.SlotNode> createLayout() {
		return new LayoutChain<>();
	}

	private final AssetDescriptor<com.badlogic.gdx.audio.Sound> handleListener;
	/**
	 * The theme's slot count as of the last relayout; act compares against it.
	 */
	private int lastRevision;
	private final DiceTheme tileMetrics;
	private final ButtonFactory buttonFactory;

	@Override
	public final EffectActor createActor(SlotMap.SlotNode node) {
		DieActor actor = new DieActor(tileMetrics, node);
		actor.initializing = true;
		return actor;
	}

	private final ViewPanZoom viewPanZoom;
	private final CardDeck[] playerSlots;
	private final SideDeckLayout playerLayout;
	private final StatusTable scoreTable;
	private final DieWidget boneyard;
	private final ScoreTable scoreDialog;

	@Override
	public final void act(float delta) {
		super.act(delta);
		if (tileMetrics.getSlotCount() != lastRevision)
			relayout();
	}

	@Override
	public final void start(int action, boolean addTimeline, boolean overlapping) {
		// The handle sound plays when a tile move starts, or a slot move whose target is
		// the board slot.
		if (model.selector.hasValue(action))
			manager.playSound(handleListener);
		if (model.rules.hasValue(action))
			if (model.rules.getTarget(action) == Domino.boardSlot)
				manager.playSound(handleListener);

		// Both sound checks can pass, so the sound may play twice. It plays even when this return
		// then skips an overlapping next deal with a reserved player.
		if (overlapping && action == model.nextDealAction && model.getConfig().hasReservedPlayer())
			return;
		super.start(action, addTimeline, overlapping);
		if (action == model.nextDealAction) {
			viewPanZoom.resetZoom();
		}
	}

	@Override
	public final void onStateChanged() {
		super.onStateChanged();
		final int nextAction = model.pickPlayableIndex();
		for (int i = 0; i < model.getConfig().getPlayerCount(); i++) {
			scoreTable.setCellText(i, 0, model.scores.getSlotLabel(i));
			scoreTable.setCellText(i, 1, Integer.toString(model.cardTable.getSlotCount(Domino.playerSlotBase + i)));
			final boolean playerLeft = !model.getConfig().getPlayer(i).isAi();
			final boolean playerActive = (model.getActiveMask() & (1 << i)) != 0;
			playerSlots[i].setRaised(playerActive);
			playerSlots[i].contentTable.clearChildren();
			if (playerLeft & playerActive) {
				if (model.containsPending(nextAction)) {
					final com.badlogic.gdx.scenes.scene2d.Actor button = buttonFactory.createButton(false);
					button.addListener(new com.badlogic.gdx.scenes.scene2d.utils.ClickListener() {
						@Override
						public final void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
							manager.playClick();
							final int nextAction = model.pickPlayableIndex();
							if (model.containsPending(nextAction)) {
								start(nextAction, true, false);
							}
						}
					});
					playerSlots[i].addContent(button);
				}
				if (model.containsPending(model.endTurnAction)) {
					final com.badlogic.gdx.scenes.scene2d.Actor button = buttonFactory.createButton(true);
					button.addListener(new com.badlogic.gdx.scenes.scene2d.utils.ClickListener() {
						@Override
						public final void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
							manager.playClick();
							if (model.containsPending(model.endTurnAction)) {
								start(model.endTurnAction, true, false);
							}
						}
					});
					playerSlots[i].addContent(button);
				}
			}
		}
		// A history holding only relayoutAction starts it without a timeline. A history holding
		// only the next deal fills the dialog: pip counts, round score, and stored score plus
		// round score, so 40 and 15 show 55. Any other history hides the dialog.
		if (model.getHistory().size == 1 && model.getHistory().first() == model.relayoutAction) {
			start(model.relayoutAction, false, false);
		} else if (model.getHistory().size == 1 && model.getHistory().first() == model.nextDealAction) {
			final int[] scores = model.getRoundScores();
			final int[] runningScores = model.getPlayerPipCounts();
			for (int i = 0; i < model.getConfig().getPlayerCount(); i++) {
				scoreDialog.setCellValue(i, 0, runningScores[i], 1);
				scoreDialog.setCellValue(i, 1, scores[i], 2);
				scoreDialog.setCellValue(i, 2, model.scores.getSlotValue(i) + scores[i], 1);
			}
			scoreDialog.setRotation(ActorFitUtils.computeRotation(model));
			scoreDialog.showIn((com.badlogic.gdx.scenes.scene2d.Group) this);
		} else {
			scoreDialog.hidePromotion();
		}

		pawnManager.updateAll(true, false);
	}

	@Override
	public final void layout() {
		// Both widgets are packed first so their sizes are current. The boneyard is pushed out by
		// its drawable's right and top padding so that padding overhangs the corner. The
		// non-short-circuit | sets both margins; the hands re-lay and pawns refresh only when
		// either call returns true.
		super.layout();
		scoreTable.pack();
		boneyard.pack();

		float bw = boneyard.getWidth();
		float bh = boneyard.getHeight();
		// 18: top-right alignment
		boneyard.setPosition(getWidth() + boneyard.image.getDrawable().getRightWidth(), getHeight() + boneyard.image.getDrawable().getTopHeight(), 18);
		if (playerLayout.setMargin(3, scoreTable.getWidth() - scoreTable.getBackground().getLeftWidth(), scoreTable.getHeight() - scoreTable.getBackground().getTopHeight()) |
			playerLayout.setMargin(2, bw - boneyard.image.getDrawable().getRightWidth(), bh - boneyard.image.getDrawable().getTopHeight())) {
			playerLayout.layout();
			pawnManager.updateAll(true, true);
		}
	}

	@Override
	public final void relayout() {
		lastRevision = tileMetrics.getSlotCount();
		layout.setPadding(1, playerLayout.getBounds());
		super.relayout();
	}

	@Override
	public final boolean isActive() {
		return true;
	}
}
