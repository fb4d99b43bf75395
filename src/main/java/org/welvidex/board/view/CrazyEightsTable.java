/*
 * Draws a Crazy Eights table on a scene2d card board and keeps it in step with the game model. The
 * constructor builds the seat decks, the status table, the end-of-deal summary popup, the
 * suit-choice popup and the turn border. It then listens to the model's turn-state values: key 1
 * drives the discard card and key 3 drives the border's turn direction. onStateChanged refreshes
 * seats, scores and popups after each model change. start shows a splash caption for card effects
 * before handing the move to the base board, and layout and relayout fit the border, the seat
 * margins and the padding to the current size.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.Scaling;

import org.welvidex.games.CrazyEights;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.Slot;
import org.welvidex.backgammon.widgets.ActorComparators;
import org.welvidex.backgammon.widgets.ActorFitUtils;
import org.welvidex.backgammon.widgets.BorderEffect;
import org.welvidex.backgammon.widgets.CardBoard;
import org.welvidex.backgammon.widgets.CardDeck;
import org.welvidex.backgammon.widgets.CountedAction;
import org.welvidex.backgammon.widgets.DragDrop;
import org.welvidex.backgammon.widgets.LayoutChain;
import org.welvidex.backgammon.widgets.PageActor;
import org.welvidex.backgammon.widgets.PageSkin;
import org.welvidex.backgammon.widgets.PawnLayout;
import org.welvidex.backgammon.widgets.PawnManager;
import org.welvidex.backgammon.widgets.PawnPosition;
import org.welvidex.backgammon.widgets.Popup;
import org.welvidex.backgammon.widgets.ScoreTable;
import org.welvidex.backgammon.widgets.ShaderLabel;
import org.welvidex.backgammon.widgets.ShadowManager;
import org.welvidex.backgammon.widgets.SideDeckLayout;
import org.welvidex.backgammon.widgets.StackLayout;
import org.welvidex.backgammon.widgets.StatusTable;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;
import org.welvidex.dpifont.SnappingLabel;

public final class CrazyEightsTable extends CardBoard<CrazyEights.CrazyEightsProfile, CrazyEights> implements IntValueArray.ValueListener {


	private PageActor discardCard;
	private final Vector2 tmpPosition = new Vector2();
	private final com.badlogic.gdx.graphics.glutils.ShaderProgram font;
	private final Label.LabelStyle labelStyle;
	private final I18NBundle bundle;
	private final BorderEffect directionIndicator;
	private final StatusTable scoreTable;
	private final CardDeck[] playerViews;
	private final SideDeckLayout seatLayout;
	private final ScoreTable dealSummary;
	private final Popup suitSelector;

	public CrazyEightsTable(final CrazyEights model, final PageSkin cardSkin,
							final com.badlogic.gdx.scenes.scene2d.utils.Drawable popupBackground,
							final com.badlogic.gdx.graphics.g2d.TextureRegion background,
							final com.badlogic.gdx.scenes.scene2d.utils.Drawable buttonBackground, final Label.LabelStyle headerStyle,
							final com.badlogic.gdx.scenes.scene2d.utils.Drawable tableBackground,
							final com.badlogic.gdx.scenes.scene2d.utils.Drawable starBackground,
							final com.badlogic.gdx.scenes.scene2d.utils.Drawable cardBackground,
							final com.badlogic.gdx.scenes.scene2d.utils.Drawable scoreBackground, final Label.LabelStyle headerLabel,
							final com.badlogic.gdx.scenes.scene2d.Actor valueStyle,
							final Label.LabelStyle labelStyle, final com.badlogic.gdx.graphics.glutils.ShaderProgram font,
							final SoundManager soundMgr, final AssetDescriptor<com.badlogic.gdx.audio.Sound> cardBack, final AssetDescriptor<com.badlogic.gdx.audio.Sound> cardFront, final AssetDescriptor<com.badlogic.gdx.audio.Sound> highlight) {

		super(model, soundMgr, cardSkin, cardBack, cardFront, highlight);
		this.font = font;
		this.labelStyle = labelStyle;
		boolean oneHuman = model.getConfig().countOpenSeats() == 1;
		//fast timeline
		pawnManager.timeline = new PawnManager.NoOpTimeline();

		// Moves a pawn whenever its node changes key; the third argument to updatePawn is true
		// only when the old and new keys map to different slots in the card table, so moves inside
		// one seat are flagged differently from moves between seats.
		pawnManager.moveListener = new SlotMap.SlotListener() {
			@Override
			public void onNodeChanged(SlotMap.SlotNode node, int prevMoveID, int newMoveID, Object param) {
				int slotIx = node.getKey();
				//see if a seat changed
				int origSeat = model.cardTable.slotOf(prevMoveID);
				int newSeat = model.cardTable.slotOf(slotIx);
				pawnManager.updatePawn(node, true, origSeat != newSeat);
			}
		};

		// Every drop is accepted here and a single collector is used, so legality is left to the
		// model when start is called.
		dragDrop.moveFilter = new DragDrop.AcceptAllFilter();
		dragDrop.collector = new DragDrop.SingleCollector();

		//Setup actors
		final I18NBundle bundle = this.bundle = I18NBundle.createBundle(com.badlogic.gdx.Gdx.files.classpath("org/welvidex/bgl/ui/res/strings"), "UTF-8");
		//Direction indicator
		this.directionIndicator = new BorderEffect(background, buttonBackground);
		directionIndicator.color.set(Color.BLACK);
		directionIndicator.holdTime = 0.1f;
		// The border is added to the stage only for more than two players, but act and layout
		// still update it in the two-player case.
		if (model.getConfig().getPlayerCount() > 2)
			addActor(directionIndicator);


		//Create score table
		Image topLeftDecal = new Image(cardBackground, Scaling.fit);
		topLeftDecal.setSize(24, 32);
		// Builds a decorative card with a random suit from 0 to 3 and index 0, tilted and shrunk
		// into the top-right corner group of the status table.
		PageActor pageActor = new PageActor(cardSkin, new SlotMap.SlotNode(CardUtils.packSuitIndex(MathUtils.random(3), 0), 1));
		Group topRightDecal = cardSkin.getSlot(1);
		if (topRightDecal instanceof Disposable)
			track(topRightDecal);
		pageActor.setOpacity(1);
		pageActor.setRotation(-30);
		pageActor.setSize(30, 30);
		pageActor.setPosition(2, 2);
		topRightDecal.setSize(32, 32);
		topRightDecal.addActor(pageActor);
		scoreTable = new StatusTable(this, headerStyle, starBackground, tableBackground,
				scoreBackground, headerLabel, topLeftDecal, topRightDecal);
		scoreTable.side = 1;
		// When exactly one seat is open, other seats' cards are hidden and the status table is
		// shown; with several open seats all hands are face up and the status table stays off the
		// board.
		if (oneHuman)
			addActor(scoreTable);

		//Layout
		LayoutChain<SlotMap.SlotNode> layoutChain = (LayoutChain<SlotMap.SlotNode>) this.pawnLayout;
		//Add players
		playerViews = new CardDeck[model.getConfig().getPlayerCount()];
		ActorComparators.RankComparator rankComp = new ActorComparators.RankComparator(ActorComparators.RankComparator.RANK_MAP, 0, true);
		ActorComparators.DescendingComparator descendingComp = new ActorComparators.DescendingComparator();
		// Each seat gets a deck bound to its slot index, tracked for disposal, added to the pawn
		// layout chain and registered as a drop target; AI seats order cards with the descending
		// comparator, other seats with the rank comparator.
		for (int i = 0; i < model.getConfig().getPlayerCount(); i++) {
			playerViews[i] = new CardDeck(model, i, CrazyEights.slotIndices[i], this.skin,
					headerStyle, model.getConfig().getPlayer(i).isAi() ? descendingComp : rankComp);
			playerViews[i].setCardsVisible(!oneHuman);
			playerViews[i].scale = 0.7f;
			track(playerViews[i]);
			layoutChain.add(playerViews[i]);
			dragDrop.addTarget(playerViews[i]);
		}
		layout.setMaxZoom(1.05f);

		//Create seat layout
		seatLayout = new SideDeckLayout(model.getConfig(), playerViews);
		seatLayout.setMargin(0, 64, 128);
		seatLayout.setMargin(1, 64, 64);
		seatLayout.minGap = 7;
		addActor(seatLayout);

		//Other overlays
		ClickListener deal = new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				manager.playClick();
				// Acts when the listener sits on another actor, or, on the summary itself, only
				// when the click lands on a Popup; the deal move starts only if the model still
				// has it pending, so a double click cannot start it twice.
				if (event.getListenerActor() != dealSummary || event.getTarget() instanceof Popup) {
					if (!model.containsPending(model.nextDealId))
						return;

					start(model.nextDealId, true, false);
					dealSummary.hidePromotion();
				}
			}
		};
		//Summary table
		dealSummary = new ScoreTable(model.getConfig(), popupBackground, tableBackground, new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(background),
				headerStyle, valueStyle, deal, bundle, "end.of.deal.title",
				"end.of.deal.player", "end.of.deal.score", "end.of.deal.hand",
				"end.of.deal.delta", "end.of.deal.total");
		dealSummary.addCaption(bundle.format("end.of.deal.score.aim", model.getHandSize()));
		//Suit selector
		suitSelector = new Popup(popupBackground);
		Table popupTable = new Table();
		popupTable.setBackground(tableBackground);
		popupTable.defaults().pad(3);
		final String strSuitSelect = bundle.get("crazy.eights.select.suit");
		popupTable.add(new SnappingLabel(strSuitSelect, headerStyle)).center().row();
		popupTable.add(new Image(background)).minWidth(240).height(1).expandX().fill().row();
		Group cardGroup = cardSkin.getSlot(4);
		track(cardGroup);
		popupTable.add(cardGroup).size(this.skin.getSpacingX() * 4f * 0.5f,
				this.skin.getSpacingY() * 0.5f).center().row();
		// Each of the four cards shows suit i on its face, but the move sent to start is the
		// model's suitSelector entry at i, so the popup order must match that array.
		for (int i = 0; i < 4; i++) {
			final int suit = model.suitSelector.getAt(i);
			PageActor p = new PageActor(cardSkin, new SlotMap.SlotNode(CardUtils.packSuitIndex(i, 0), 1));
			p.setSize(this.skin.getSpacingX() * 0.5f, this.skin.getSpacingY() * 0.5f);
			// Cards are laid side by side at half the skin spacing, e.g. spacingX 80 puts them at
			// x 0, 40, 80 and 120, filling the group sized 4 × 0.5 × spacingX.
			p.setPosition(i * this.skin.getSpacingX() * 0.5f, 0);
			p.scaleWithZoom = false;
			p.setOpacity(10);
			cardGroup.addActor(p);
			p.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					manager.playClick();
					if (event.getListenerActor() != suitSelector || event.getTarget() instanceof Popup) {
						if (!model.containsPending(suit))
							return;
						start(suit, true, false);
						suitSelector.hidePromotion();
					}
				}
			});
		}
		Table popupBg = new Table();
		popupBg.add(popupTable).expand(1, 1).center().row();
		popupBg.setFillParent(true);
		suitSelector.addActor(popupBg);

		//Decide when shadows are shown
		ShadowManager.OverlapTest overlapTest = new ShadowManager.OverlapTest() {
			@Override
			public boolean test(int moveID, PawnPosition currentPos,
									Slot slot, PawnPosition suggestedPos) {
				if (suggestedPos.parent == boardGroup)
					return true;
				if (currentPos.parent == suggestedPos.parent)
					return false;
				if (moveID == model.nextDealId)
					return true;
				return model.rules.hasValue(moveID) &&
						model.rules.getPileIndex(moveID) == 17;
			}
		};
		shadowManager.setOverlapTest(overlapTest);

		model.turnState.addListener(this);
		// Calling with -1 runs both branches of onValueChanged once, so the discard card and turn
		// direction match the model before the first change event.
		onValueChanged(-1);
	}

	public static void putDefaultPreferences(Preset<?> pref) {
		// show.rotation is read on every frame in act, with true as its fallback too, so toggling
		// it takes effect at once.
		pref.addBool("hide.hand", true);
		pref.addBool("show.rotation", true);
	}

	@Override
	public PawnLayout<SlotMap.SlotNode> createLayout() {
		// Stacks for slots 17 and 16 are both placed in boardGroup; slot 16 is the slot start
		// inspects for played cards and onValueChanged keys the discard card into.
		LayoutChain<SlotMap.SlotNode> deckActor = new LayoutChain<SlotMap.SlotNode>();
		StackLayout deckLayer = new StackLayout(model, boardGroup, skin);
		deckLayer.addSlot(17, 0, 52, true, 0, 0, 0, 1, 0);
		deckLayer.addSlot(16, 0, 52, true, 0, 1.2f, 0, 1, 0);
		deckActor.add(deckLayer);
		return deckActor;
	}

	@Override
	public void dispose() {
		super.dispose();
		// Removes the turn-state listener added in the constructor so the model no longer calls
		// into a disposed view.
		model.turnState.removeListener(this);
	}

	private void showSplash(String caption, int rotationIndex) {
		int rotationDegs;
		// The splash stays upright when no seat is active or at most one seat is open; otherwise
		// it turns toward a seat counted from the lowest active bit.
		if (model.getActiveMask() == 0 || model.getConfig().countOpenSeats() <= 1) {
			rotationDegs = 0;
		} else {
			int seat = Integer.numberOfTrailingZeros(model.getActiveMask());
			// The double modulo keeps the seat in range for negative steps, e.g. seat 0,
			// rotationIndex -1, direction 1, four players: (0 - 1) % 4 = -1, then (-1 + 4) % 4 =
			// 3.
			seat = ((seat + rotationIndex * model.getDirection()) % model.getConfig().getPlayerCount()
					+ model.getConfig().getPlayerCount()) % model.getConfig().getPlayerCount();
			rotationDegs = model.getConfig().getSide(seat);
		}
		float hRatio = getHeight() / getWidth();
		// Sides 1 and 3 are quarter turns, so the height-to-width ratio is inverted to measure the
		// rotated view.
		if (rotationDegs == 1 || rotationDegs == 3)
			hRatio = 1f / hRatio;

		float expectedFontSize;
		// Font scale follows the width unless the view is very flat, e.g. 1024 × 768 gives ratio
		// 0.75 and a scale of 1024 / 256 = 4; a ratio of 0.125 or less uses height / 32.
		if (hRatio > 0.125f) {
			expectedFontSize = getWidth() / 256;
		} else {
			expectedFontSize = getHeight() / 32;
		}

		//Splash label
		ShaderLabel label = new ShaderLabel(font, caption, labelStyle) {
			@Override
			public void act(float delta) {
				super.act(delta);
				Group parent = getParent();
				if (parent != null) {
					// The scale is clamped to at least 1/100 so the font scale never reaches zero
					// while the label grows from 1/10.
					float scl = Math.max(1 / 100f, getScaleX());
					setFontScale(scl, scl);
					setPosition(parent.getWidth() * .45f, parent.getHeight() * .5f);
				}
			}
		};
		label.setAlignment(1);
		label.pack();
		label.setOrigin(1);
		label.setScale(1 / 10f);
		Group splashStage = new Group();
		splashStage.setTouchable(Touchable.disabled);
		splashStage.addActor(label);
		splashStage.setRotation(rotationDegs * 90);
		addActor(splashStage);
		ActorFitUtils.fitToParent(splashStage);

		//Play animation on label
		label.addAction(Actions.sequence(
				Actions.scaleTo(expectedFontSize, expectedFontSize, .5f, Interpolation.elasticOut),
				Actions.delay(.3f),
				Actions.alpha(0, .4f, null)));
		// The delay is wrapped by CountedAction with stateHandler before the group removes itself,
		// so the splash does not outlive its animation.
		splashStage.addAction(Actions.sequence(
				CountedAction.obtain(stateHandler, Actions.delay(1.2f)),
				Actions.removeActor()));
	}

	@Override
	public void act(float delta) {
		super.act(delta);
		CrazyEights.CrazyEightsProfile prefs = model.getConfig().game;
		// Re-read every frame so changing the preference shows or hides the border without
		// rebuilding the table.
		directionIndicator.setVisible(prefs.getPrefs().getBoolean("show.rotation", true));
	}

	@Override
	public void start(int dstSlot, boolean discardTapped, boolean startPlayer) {
		// A splash is chosen only for moves the rules hold a value for whose target is slot 16;
		// the rank order of the moved card is matched against option keys in turn, and the first
		// match wins.
		if (model.rules.hasValue(dstSlot)) {
			int slotIndex = model.rules.getTarget(dstSlot);
			if (slotIndex == 16) {
				//Get played card
				SlotMap.SlotNode card = model.rules.getNodeData(dstSlot);
				int rank = CardUtils.getRankOrder(card, 1);
				if (rank == 12 && model.getConfig().getOptions().getBoolean("king.replay", false)) {
					showSplash(bundle.get("crazy.eights.splash.replay"), 0);
				} else if (rank == 9 && model.getConfig().getOptions().getBoolean("ten.replay", false)) {
					showSplash(bundle.get("crazy.eights.splash.replay"), 0);
				} else if (rank == 10 && model.getConfig().getOptions().getBoolean("jack.reverse", false)
						&& model.getConfig().getOptions().getBoolean("jack.skip", false)) {
					if (model.getConfig().getPlayerCount() > 2) {
						showSplash(bundle.get("crazy.eights.splash.reverse.skip"), -1);
					} else {
						showSplash(bundle.get("crazy.eights.splash.skip"), 1);
					}
				} else if (rank == 10 && model.getConfig().getOptions().getBoolean("jack.reverse", false)
						&& model.getConfig().getPlayerCount() > 2) {
					showSplash(bundle.get("crazy.eights.splash.reverse"), 0);
				} else if (rank == 10 && model.getConfig().getOptions().getBoolean("jack.skip", false)) {
					showSplash(bundle.get("crazy.eights.splash.skip"), 1);
				} else if (rank == 6 && model.getConfig().getOptions().getBoolean("seven.skip", false)) {
					showSplash(bundle.get("crazy.eights.splash.skip"), 1);
				} else if (rank == 1 && model.getConfig().getOptions().getBoolean("two.attack", false)) {
					// The caption's draw count is turn-state value 5 plus 2, e.g. a value of 2
					// shows 4.
					showSplash(bundle.format("crazy.eights.splash.draw", model.turnState.values[5] + 2), 1);
				} else if (rank == 0 && model.getConfig().getOptions().getBoolean("ace.attack", false)) {
					showSplash(bundle.format("crazy.eights.splash.draw", model.turnState.values[5] + 2), 1);
				}
			}
		}

		// The base board skips the move only when it is the deal move, it is flagged as a
		// start-player call and the config has an open seat; every other call goes through.
		if (!startPlayer || dstSlot != model.nextDealId ||
				!model.getConfig().hasAnyOpenSeat())
			super.start(dstSlot, discardTapped, startPlayer);
	}

	@Override
	public void onValueChanged(int key) {
		if (key == -1 || key == 1) {
			int discard = model.turnState.values[1];
			// The old discard card loses its scheduled actions, waits 0.2 s, fades over 0.3 s and
			// removes itself, while the field is cleared at once so a new card can replace it.
			if (discardCard != null) {
				discardCard.getTimeline().removeByFlags(-1);
				discardCard.getTimeline().schedule(0, 0, Actions.sequence(
						Actions.delay(.2f),
						Actions.alpha(0, .3f, null),
						Actions.removeActor()));
				discardCard = null;
			}
			// A negative value leaves no discard card on the table.
			if (discard >= 0) {
				SlotMap.SlotNode baseNode = new SlotMap.SlotNode(CardUtils.withHighFlag(discard + 3), 1);
				// The key puts the card one past the current count of slot 16, e.g. count 5 gives
				// position 6, so it lands above the cards already there.
				baseNode.setKey(model.cardTable.encodeKey(16, model.cardTable.getSlotCount(16) + 1));
				discardCard = new PageActor(skin, baseNode);
				discardCard.initializing = true;
				baseNode.setPayload(discardCard);
				pawnManager.updatePawn(discardCard.data, false, false);

				// The card's resting depth is saved, then it starts invisible at scale 4 and depth
				// 10, fades to 0.9 alpha in 0.25 s and settles to scale 1 and the saved depth over
				// 0.5 s.
				float oldY = discardCard.getOpacity();
				discardCard.getColor().a = 0;
				discardCard.getTimeline().schedule(0, 0, Actions.alpha(.9f, .25f, null));
				discardCard.setScale(4, 4);
				discardCard.animateScale(0, 1, 1, .5f);
				discardCard.setOpacity(10);
				discardCard.animateDepth(0, oldY, .5f);
			}
		}
		if (key == -1 || key == 3) {
			// Integer division maps the direction value to turns, e.g. 1 gives 1 - 1 = 0 and -1
			// gives 1 - 0 = 1.
			directionIndicator.turns = 1 - (model.turnState.values[3] + 1) / 2;
			directionIndicator.reset();
		}
	}

	@Override
	public void onStateChanged() {
		super.onStateChanged();

		//Update view for players
		for (int s = 0; s < model.getConfig().getPlayerCount(); s++) {
			CardDeck view = playerViews[s];
			// A seat is raised only while a move is pending and its bit is in the active mask,
			// e.g. mask 0b0101 raises seats 0 and 2.
			view.setRaised(model.hasPending() && (model.getActiveMask() & (1 << s)) != 0);
			view.highlightAll = model.containsPending(model.nextDealId);
		}
		pawnManager.updateAll(true, false);

		for (int s = 0; s < model.getConfig().getPlayerCount(); s++) {
			// Column 0 shows each seat's rules value and column 1 the number of cards in its slot.
			scoreTable.setCellText(s, 0, Integer.toString(model.getRules().getSlotValue(s)));
			scoreTable.setCellText(s, 1, Integer.toString(model.cardTable.getSlotCount(CrazyEights.slotIndices[s])));
		}
		//Show the deal score board when only the deal move is pending
		if (model.getHistory().size == 1 && model.getHistory().first() == model.nextDealId) {
			for (int s = 0; s < model.getConfig().getPlayerCount(); s++) {
				int handScore = model.seatScore(s);
				dealSummary.setCellValue(s, 0, model.scoreBoard.getSlotValue(s), 1);
				dealSummary.setCellValue(s, 1, model.scorePile(s), 2);
				dealSummary.setCellValue(s, 2, handScore, 2);
				// The total column adds the running score to this hand, e.g. 30 + 12 = 42, while
				// column 1 shows the pile score.
				dealSummary.setCellValue(s, 3, model.scoreBoard.getSlotValue(s) + handScore, 1);
			}
			dealSummary.setRotation(ActorFitUtils.computeRotation(model));
			dealSummary.showIn((Group) this);
		} else
			dealSummary.hidePromotion();
		//Show suit selector when a suit choice is pending for local players
		if (model.anyMatch(model.suitSelector) && isFlagSet(model.getActiveMask())) {
			suitSelector.setRotation(ActorFitUtils.computeRotation(model));
			suitSelector.showIn((Group) this);
		} else
			suitSelector.hidePromotion();
		//Update direction indicator if only one player is allowed to react
		if (Integer.bitCount(model.getActiveMask()) == 1) {
			int player = Integer.numberOfTrailingZeros(model.getActiveMask());
			tmpPosition.set(playerViews[player].getWidth() * .5f, 0);
			playerViews[player].localToParentCoordinates(tmpPosition);
			int dir = model.getConfig().getSide(player);
			//don't reset unless necessary
			if (dir != directionIndicator.side ||
					tmpPosition.x != directionIndicator.targetX ||
					tmpPosition.y != directionIndicator.targetY) {
				directionIndicator.side = dir;
				directionIndicator.targetX = tmpPosition.x;
				directionIndicator.targetY = tmpPosition.y;
				directionIndicator.reset();
			}
		}
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public void layout() {
		super.layout();
		float width = getWidth();
		float height = getHeight();

		// The border is inset so its centre line sits 48 units from each edge, e.g. borderWidth 16
		// gives an inset of 40 on all four sides.
		float x = 48 - directionIndicator.borderWidth / 2;
		directionIndicator.setBounds(x, x, width - 2 * x, height - 2 * x);

		// Margin 3 reserves the status table's size minus its background's left and top insets;
		// the seats are laid out again and pawns refreshed only when setMargin returns true.
		if (seatLayout.setMargin(3, scoreTable.getWidth() - scoreTable.getBackground().getLeftWidth(),
				scoreTable.getHeight() - scoreTable.getBackground().getTopHeight())) {
			seatLayout.layout();
			pawnManager.updateAll(true, false);
		}
	}

	@Override
	public void relayout() {
		// Padding on side 1 is set from the seat layout bounds before the base relayout runs, so
		// the board is fitted after the seats have been placed.
		layout.setPadding(1, seatLayout.getBounds());
		super.relayout();
	}
}
