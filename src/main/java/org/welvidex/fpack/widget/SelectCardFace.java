/*
 * Builds a settings button that shows three randomly chosen cards of one card type as a small
 * fanned preview. Clicking it opens a full-screen popup that lets the player pick a skin for each
 * requested card slot. Each slot gets one row: a CardColumn carousel of skin candidates and a
 * CardFan preview beside it. When the carousel focus moves, the chosen skin is written into
 * game.gameData, unless isLocked reports it locked, in which case a locked panel is shown instead.
 * The popup asks the asset manager for the card atlas and shader when it opens and unloads them in
 * its dispose. The OK button logs every slot whose skin differs from the value it had when the
 * popup opened.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.SnapshotArray;

import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.widgets.PageActor;
import org.welvidex.backgammon.widgets.Popup;
import org.welvidex.backgammon.widgets.PopupListener;
import org.welvidex.backgammon.widgets.Opacity;
import org.welvidex.dpifont.SnappingLabel;
import org.welvidex.ebone.GenericPolygonBatch;
import org.welvidex.ebone.GenericPolygonBatchPool;
import org.welvidex.fpack.CardSprites;
import org.welvidex.fpack.CardSprites2;
import org.welvidex.fpack.CardSpriteBuilder;
import org.welvidex.fpack.TarotCardFactory;
import org.welvidex.fpack.BattleCardFactory;
import org.welvidex.fpack.GameSettings;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;

/**
 * Button with the card look to choose the skin for a specific card.
 */
public final class SelectCardFace extends Button implements Disposable {
	/**
	 * cardType indexes the four-entry arrays below, so it must be 0 to 3, and createCardSprites
	 * throws for any other value. slots are the settings slot indices offered in the popup, one
	 * row each.
	 */
	public SelectCardFace(final FPackGame2 game, final int cardType, final int... slots) {
		super(game.skin, "invisible");

		// The preview below reads the atlas and the shader straight away, so a missing asset is
		// logged and then loaded synchronously, blocking this thread until it is ready.
		if (!GameAssets.cardsAtlas.isLoaded(game.file)) {
			Gdx.app.error("SelectCardFace", "SelectCardFace called while the card atlas is not yet loaded.");
			GameAssets.cardsAtlas.loadBlocking(game.file);
		}
		if (!GameAssets.cardShader.isLoaded(game.file)) {
			Gdx.app.error("SelectCardFace", "SelectCardFace called while the card shader is not yet loaded.");
			GameAssets.cardShader.loadBlocking(game.file);
		}

		final CardSprites cs = createCardSprites(game.batchPool,game.file,cardType);
		final Group cgroup = cs.getSlot(3);

		AssetManager assets = game.file;
		
		// Per card type, these give the number of decks and cards per deck that preview faces are
		// drawn from. MathUtils.random(n) includes n, so type 0 picks deck 0..3 and card 0..12.
		final int[] ndecks = {4, 1, 1, 5};
		final int[] ncards= {13, 32, 32, 14};
		int ndeck = ndecks[cardType];
		int ncard = ncards[cardType];

		// Three cards are fanned at -30, 0 and 30 degrees, with x offsets of (1 - i) * 3.2 + 3.2,
		// which gives about 6.4, 3.2 and 0. Their opacity values are -0.5, -0.4 and -0.3.
		for (int i = 0; i < 3; ++i) {
			PageActor card = new PageActor(cs, new SlotMap.SlotNode(CardUtils.packTypeGroupSuitIndex(cardType, 0, MathUtils.random(ndeck-1), MathUtils.random(ncard - 1)), 1));
			card.setRotation(-30 + i * 30);
			card.setSize(25.6f, 25.6f);
			card.setPosition((1 - i) * 25.6f / 8f + 3.1999998f, 3.1999998f);
			card.setOpacity((float) i * .1f - .5f);
			cgroup.addActor(card);
		}

		cgroup.setSize(32f, 32f);

		final WidgetFactory.SelectableGroup wcards = new WidgetFactory.SelectableGroup(assets, cgroup);

		// The 32 by 32 cell matches the size given to cgroup just above. dispose relies on this
		// stack being the button's first child.
		add(new ActorDisposableStack(new Actor[] { wcards }, cgroup)).size(32f);

		// Types 3 and 0 have their own label keys; types 1 and 2 share the generic one.
		String key = (cardType == 3) ? "select.tarot.card" : (cardType == 0) ? "select.playing.card" : "select.card";
		add(new SnappingLabel(game.bundle.get(key), game.skin)).padLeft(5f);

		final PopupListener popupListener = null;

		addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				game.transition.playClick();

				// These load requests are paired with the unload calls in the popup's dispose
				// override below.
				GameAssets.cardShader.load(game.file);
				GameAssets.cardsAtlas.load(game.file);

				final Popup popup = new Popup(game.skin.getDrawable("black")) {

					@Override
					public void dispose() {
						super.dispose();

						GameAssets.cardShader.unload(game.file);
						GameAssets.cardsAtlas.unload(game.file);
					}

				};
				if (popupListener != null)
					popup.addPopupListener(popupListener);

				popup.setFillParent(true);

				final Table content = new Table(game.skin);
				content.setFillParent(true);

				popup.addActor(content);

				final Array<CardFan> fans = new Array<CardFan>();
				// Snapshot of each slot's skin when the popup opens; the OK handler compares
				// against it to decide what to log.
				final int[] original_indices = new int[slots.length];

				for (int i = 0; i < slots.length; i ++) {
					final int slot = slots[i];
					original_indices[i] = game.gameData.getCardSkin(cardType, slot);

					ShaderProgram card_shader = GameAssets.cardShader.get(game.file);
					TextureAtlas atlas = GameAssets.cardsAtlas.get(game.file);
					
					// Reads and writes the skin directly in
					// game.gameData.cardSkins[cardType][slot]. CardColumn calls set only for
					// unlocked choices.
					OptionButton.IntSetting cardSetting = new OptionButton.IntSetting() {
						
						@Override
						public int get() {
							return game.gameData.getCardSkin(cardType, slot);
						}
						
						@Override
						public void set(int value) {
							GameSettings settings = game.gameData;
							settings.cardSkins[cardType] [slot] = value;
						}
					};
					// Number of skin candidates in the column. Slots 3 and 4 get 11 for every
					// supported type. Other slots get 16 for type 0 and 1 for types 1 to 3. Any
					// other type throws.
					int cardCount;
					if (cardType != 0) {
						if (cardType == 3) {
							if (isSpecialType(slot)) {
								cardCount = 11;
							} else {
								cardCount = 1;
							}
						} else if (cardType == 1) {
							if (isSpecialType(slot)) {
								cardCount = 11;
							} else {
								cardCount = 1;
							}
						} else {
							if (cardType != 2) {
								throw new GdxRuntimeException("unsupported card type");
							}

							if (isSpecialType(slot)) {
								cardCount = 11;
							} else {
								cardCount = 1;
							}
						}

					} else if (!isSpecialType(slot)) {
						cardCount = 16;
					} else {
						cardCount = 11;
					}

					// This separate sprite set drives the CardFan preview; the candidates below
					// each get their own set.
					CardSprites card;
					card = createCardSprites(game.batchPool,game.file,cardType);

					
					if (slot==1) card.setFlipped();
					if (slot==2) card.setSelected();
					
					// The fan adds itself to fans, so every fan in this popup shares one scale
					// factor in CardFan.layout.
					CardFan fan=new CardFan(card, cardType, slot, cardCount, fans);
					final CardFan cfan =fan;

					popup.addDisposable(cfan);

					CardColumn inCaseOfMove = new CardColumn(
						game, cardSetting, cardType, slot, cfan, card.getSpacingX(), card.getSpacingY());

					
					// An expanding empty cell goes before the candidates, with its minimum width
					// set to the column's first center offset. A matching cell after them (added
					// later) uses the last center offset.
					Table inner=(Table) inCaseOfMove.getActor();
					inner.add().minWidth(inCaseOfMove.getFirstCenterOffset()).expand();
					
					// Read once, before the candidates are built, so the current skin can be made
					// the carousel's initial target.
					int selected = cardSetting.get();
					int tot=cardCount;
					final CardColumn column=inCaseOfMove;
					// Every candidate has its own sprite set, picked per type as in
					// createCardSprites. Types 1 and 2 take the secondary atlas from game.skin
					// here, not from the asset manager.
					for (int i2 = 0; i2 < tot; i2 ++) {
						CardSprites cs;
						if (cardType == 0) {
							cs = new CardSpriteBuilder(game.batchPool, atlas, card_shader, null);
						} else if (cardType == 3) {
							cs = new TarotCardFactory(game.batchPool, atlas, card_shader, null);
						} else if (cardType == 1) {
							cs = new CardSprites2(game.batchPool, atlas, game.skin.getAtlas(), card_shader, null);
						} else {
							if (cardType != 2) {
								throw new GdxRuntimeException("unsupported card type");
							}

							cs = new BattleCardFactory(game.batchPool, atlas, game.skin.getAtlas(), card_shader, null);
						}

						if (slot==1) cs.setFlipped();
						if (slot==2) cs.setSelected();
						// Stored as the cell's user object further down; onFocusChanged reads it
						// back to know which skin is focused.
						final int skinIdx = i2;
						// Slot 4 packs group 1 into its card ids; every other slot uses group 0.
						final boolean isCenter = (slot == 4);
						
						Group cg = cs.getSlot(3);
						// The cast requires the slot group to be Disposable; the popup disposes it
						// when it is disposed itself.
						popup.addDisposable((Disposable) cg);
						cg.setTransform(false);


						// The cell is 1.3 card spacings wide. updateItemEffect centers the cards
						// using half of the width left over after cardWidth as xPadd.
						cg.setWidth(cs.getSpacingX()*1.3f);
						cg.setHeight(cs.getSpacingY());
						
						cg.addListener(new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								// Tapping a candidate makes it the carousel target, which in turn
								// triggers onFocusChanged.
								column.setTarget(event.getListenerActor());
							}
						});

						// Slots 3 and 4 switch the sprite set with setStyle and show one card.
						// Other slots use setState and show cards 0, 9 and 12 of suit 0.
						if (isSpecialType(slot)) {
							cs.setStyle(skinIdx);
							PageActor cardActor = new PageActor(cs, new SlotMap.SlotNode(CardUtils.packTypeGroupSuitIndex(cardType,(isCenter) ?  1 : 0, 0, 0), 0));
							cardActor.scaleWithZoom=false;
							cardActor.setOpacity(10f);
							cg.addActor(cardActor);
						} else {
							cs.setState(skinIdx);
							int slotTrio[] = {
							    CardUtils.packTypeGroupSuitIndex(cardType,(isCenter) ?  1 : 0,0, 0),
							    CardUtils.packTypeGroupSuitIndex(cardType, (isCenter) ?  1 : 0, 0, 9),
							    CardUtils.packTypeGroupSuitIndex(cardType, (isCenter) ?  1 : 0, 0, 12)
							};	
							for (int j=0;j<3;++j) {
								PageActor cardActor = new PageActor(cs, new SlotMap.SlotNode(slotTrio[j], 1));
								cardActor.scaleWithZoom = false;
								cardActor.setOpacity(10f);
								cg.addActor(cardActor);
							}
						}
						
						// Locked candidates get a lock image that ignores touches, so taps still
						// reach the cell's click listener.
						if (isLocked(game.config.limited, cardType, slot, skinIdx)) {
							GlowImage wshop = new GlowImage(game.skin.getDrawable("lock"), Scaling.fit);
							wshop.setOpacity(15f);
							wshop.setTouchable(Touchable.disabled);
							wshop.setAlign(Align.bottomLeft);
							// The lock's bottom edge sits at 10% of the cell height and its
							// horizontal center at 25% of the cell width.
							wshop.setPosition(cg.getWidth() * .25f, cg.getHeight() * .1f, Align.bottom);

							cg.addActor(wshop);
						}

						cg.setUserObject(skinIdx);
						
						((Table) column.getActor()).add(cg).fill();
						// Preselects the currently stored skin so the carousel opens on it.
						if (skinIdx == selected) {
							column.setTarget(cg);
						}
					}
					
					inner.add().minWidth(column.getLastCenterOffset()).expand();
					content.add(column).expand().fill();
					
					
					// Column and fan fill one row of the two-column content table.
					content.add(cfan).fill().row();;
				}

				// A one-pixel separator line spanning both columns, above the OK button.
				content.add(new Image(game.skin.getDrawable("white"))).colspan(2).expandX().height(1).fill().row();;

				Actor ok = WidgetFactory.createTitledIconButton
				(game.file, game.bundle, "icon-ok", "ok");
				
				content.add(ok).center().expand().pad(5f);
				ok.addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						game.transition.playClick();
						// The popup fades out first; the logging below then reads the skins
						// already stored by the columns.
						popup.fadeOutAndRemove();

						// Events are sent only when a listener exists, and only for slots whose
						// skin changed. For example, a change to skin 5 is logged as "skin_5"
						// under a name built from the lowercased deck name and the slot's skin
						// name.
						if (game.listener!=null){
							for (int i = 0; i< slots.length; i++) {
								int slot = slots[i];	
								int newidx = game.gameData.getCardSkin(cardType, slot);
								if (original_indices[i] != newidx) {
									String cardname = "card_"+CardUtils.deckNames[cardType].toLowerCase()+"_"+GameSettings.skinNames[slot];
									game.listener.logEventWithParams("skinning", cardname, "skin_"+newidx, 0L);
								}
							}
						}
					}
				});

				// getStage() is the button's stage, so the button must be on a stage when it is
				// clicked.
				popup.showOnStage(getStage());
			}
		});

	}

	/**
	 * The first child is the ActorDisposableStack added in the constructor; disposing it releases
	 * the preview card group.
	 */
	@Override
	public void dispose() {
		((Disposable) getChildren().first()).dispose();
	}
	
	/**
	 * Maps the card type to its sprite class; types 1 and 2 also take the skin atlas from the
	 * asset manager. Both the shader and the atlas must already be loaded, and any type outside 0
	 * to 3 throws.
	 */
	static CardSprites createCardSprites(
		GenericPolygonBatchPool batchPool, 
		AssetManager assets, 
		int cardType
	) {
		ShaderProgram shader = GameAssets.cardShader.get(assets);
		TextureAtlas atlas = GameAssets.cardsAtlas.get(assets);
		if (cardType == 0)
			return new CardSpriteBuilder(batchPool, atlas, shader, null);
		else if (cardType ==3)
			return new TarotCardFactory(batchPool, atlas, shader, null);
		else if (cardType ==1)
			return new CardSprites2(batchPool, atlas, 
					GameAssets.skin.get(assets).getAtlas(),
					shader, null);
		else if (cardType ==2)
			return new BattleCardFactory(batchPool, atlas, 
					GameAssets.skin.get(assets).getAtlas(),
					shader, null);
		else throw new GdxRuntimeException("unsupported card type");
	}
	
	/**
	 * Slots 3 and 4 use one-card styles, while every other slot uses multi-card states.
	 */
	private static boolean isSpecialType(int cardSlot) {
		return cardSlot == 3 || cardSlot == 4;
	}

	// true when the skin shows the lock and opens the locked panel instead of being applied
	static boolean isLocked(boolean paid, int debug_indice, int cardids, int selectedIndex) {
		// For slots 3 and 4, an index above 7 is locked when paid is true: index 8 is locked and
		// index 7 is not. For other slots only type 0 can lock, when bit selectedIndex of the mask
		// is set. If paid is false, nothing is locked.
		if (isSpecialType(cardids)) {
			return paid && selectedIndex > 7;
		} else {
			switch (debug_indice) {

				case 0:
					return paid && (0xac00 & (1 << selectedIndex)) != 0;
				case 1:
				case 2:
				case 3:
					return false;

				default:
					return false;
			}
		}
	}

	/**
	 * An Image whose opacity value is stored as a glow level; on a GenericPolygonBatch it is sent
	 * through the batch's default vertex attributes.
	 */
	static final class GlowImage extends Image implements Opacity {
		
		public GlowImage(Drawable drawable, Scaling wfill) {
			super(drawable, wfill);
		}

		private float glow;
		
		@Override
		public void setOpacity(float opacity) {
			glow = opacity;
		}

		@Override
		public float getOpacity() {
			return glow;
		}
		
		@Override
		public void draw(Batch batch, float parentAlpha) {
			// Slot 2 receives the glow value. Slot 6 receives one pixel as a fraction of screen
			// width at this scale: for example, a width of 1080 at scale 1 gives about 0.000926.
			// Slots 7 to 9 get fixed values. Only slot 2 is put back to its previous value after
			// drawing.
			if (batch instanceof GenericPolygonBatch) {
				GenericPolygonBatch gbatch = ((GenericPolygonBatch) batch);
				// temporarily override the batch's default vertex attributes for this image
				float oldOpacity = gbatch.getDefault(2);
				float unit = 1f / (Gdx.graphics.getWidth() * getScaleX());

				gbatch.setDefault(2, glow);
				gbatch.setDefault(6, unit);
				gbatch.setDefault(7, 0f);
				gbatch.setDefault(8, 4f);
				gbatch.setDefault(9, 4f);

				super.draw(batch, parentAlpha);
				gbatch.setDefault(2, oldOpacity);
			} else {
				super.draw(batch, parentAlpha);
			}
		}
		
	};
	
	/**
	 * Skin carousel for one slot. It expands or collapses the paired CardFan as scrolling starts
	 * and stops, and it applies or blocks the focused skin.
	 */
	static final class CardColumn extends CarouselPane {

		/**
		 * Rebuilt only when there is none yet or the previous panel has been removed from its
		 * parent, so repeated locked focus changes do not stack panels.
		 */
		private Popup lockOverlay;
		private final FPackGame2 game;
		private final OptionButton.IntSetting cardSource;
		private final int cardType;
		private final int cardIndex;
		private final CardFan fan;
		private final float cardWidth;
		private final float cardHeight;

		CardColumn(FPackGame2 game, OptionButton.IntSetting selectedCardIndex, int cardType, int cardIndex,
					CardFan fan, float cardWidth, float cardHeight) {
			this.game = game;
			cardSource = selectedCardIndex;
			this.cardType = cardType;
			this.cardIndex = cardIndex;
			this.fan = fan;
			this.cardWidth = cardWidth;
			this.cardHeight = cardHeight;
		}

		@Override
		public void act(float delta) {
			super.act(delta);

			// The fan is expanded only while the carousel is idle with no pending target. With
			// four cards, expanding starts cards 0 to 3 after 0, 0.05, 0.1 and 0.15 s. Collapsing
			// reverses the delays, so card 3 leaves first and card 0 waits 0.15 s.
			boolean expanded = !isPanning() && !isFlinging() && this.target == null;
			if (expanded != fan.expanded) {
				fan.expanded = expanded;

				if (fan.expanded) {
					for (int i = 0; i < fan.slotIndices.length; i ++) {
						float decay = i * .05f;
						// Actions are cleared so a reversal mid-animation restarts cleanly. The
						// delayed move must be added before the fade, because CardFan.layout
						// retargets the first action as a DelayAction wrapping a MoveToAction.
						fan.cardImages[i].clearActions();
						fan.cardImages[i].addAction(Actions.delay(decay,
							Actions.moveTo(fan.slotX(i), fan.slotY(i, false), .2f, Interpolation.pow2Out)));
						fan.cardImages[i].addAction(Actions.delay(decay,
							Actions.fadeIn(.2f, Interpolation.pow2Out)));
					}
				} else {
					for (int i = 0; i < fan.slotIndices.length; i ++) {
						int j = fan.slotIndices.length - i - 1;
						float decay = j * .05f;
						fan.cardImages[i].clearActions();
						// Collapsed cards move one card spacing below their resting place (slotY
						// with true) while fading out.
						fan.cardImages[i].addAction(Actions.delay(decay,
							Actions.moveTo(fan.slotX(i), fan.slotY(i, true), .2f, Interpolation.pow2Out)));
						fan.cardImages[i].addAction(Actions.delay(decay,
							Actions.fadeOut(.2f, Interpolation.pow2Out)));
					}
				}
			}
		}

		@Override
		protected void onFocusChanged() {
			if (getCurrent() != null) {

				// The user object is the skin index set when the candidate cell was built.
				final int chosen = (Integer) getCurrent().getUserObject();
				// The fan's sprite set follows the focused skin, then each fan card is refreshed
				// and the fan's layout is invalidated so it redraws with the new look.
				if (isSpecialType(fan.layoutMode))
					fan.cardSet.setStyle(chosen);
				else
					fan.cardSet.setState(chosen);
				
				for (int i = 0; i < fan.slotIndices.length; i ++)
					fan.cardImages[i].refresh();

				fan.invalidateHierarchy();

				// A locked skin only opens the locked panel and is never stored. An unlocked one
				// is stored, and every PageActor on the stage is refreshed so all cards show it.
				if (isLocked(game.config.limited, cardType, cardIndex, (Integer) getCurrent().getUserObject())) {
					if (lockOverlay == null || lockOverlay.getParent() == null)
						lockOverlay = LockedOverlayListener.buildLockedPanel(
						game.transition, game.skin, game.bundle, game.fontName, game.listener, getStage());

				} else {
					cardSource.set(chosen);

					if (getStage() != null)
						disposeRecursively(getStage().getRoot());
				}

			}
		}

		@Override
		protected void updateItemEffect(Actor item, float factor) {
			// Zoom shrinks with distance from the center. factor 0 gives 1. factor 0.5 gives 1 -
			// 0.5 * 0.5 = 0.75. At |factor| 1 or more it is 0.5.
			float zoom = (-1 < factor && factor < 1) ? 1f - 0.5f * Interpolation.pow2.apply(Math.abs(factor)) : 0.5f;
			SnapshotArray<Actor> children = ((Group) item).getChildren();
			int tot=children.size;
			float xPadd = (item.getWidth()- cardWidth)* .5f;
			// A single-card cell tilts by 15 * factor degrees, so factor -1 gives -15. Its
			// position is the point (0, cardHeight/2) rotated by that angle, shifted right by
			// xPadd and down by cardHeight/2.
			if (tot == 1) {

				float angle = 15f * factor;
				Actor child = children.first();
				child.setScale(zoom);

				if (child instanceof PageActor) {
					child.setRotation(angle);
					child.setPosition(
						xPadd + MathUtils.cosDeg(angle) * 0 - MathUtils.sinDeg(angle) * (cardHeight * .5f),
						0 + MathUtils.sinDeg(angle) * 0 + MathUtils.cosDeg(angle) * (cardHeight * .5f) - cardHeight * .5f);
				}
			} else {
				// The spread is 15 degrees at the center and falls to 0 at |factor| 1. Only
				// PageActor children are fanned; other children such as the lock image are just
				// scaled. With three cards at the center, delta is -15, giving angles 15, 0 and
				// -15.
				float angle = 15f * MathUtils.clamp(1f - Interpolation.pow2.apply(Math.abs(factor)), 0f, 1f);
				int cards = 0;
				for (int i = 0; i < tot; i ++)
					if (children.get(i) instanceof PageActor) cards ++;
				float delta = -2f * angle / ((float) cards - 1f);
				for (int i = 0; i < tot; i ++) {
					Actor child = children.get(i);
					child.setScale(zoom);

					if (child instanceof PageActor) {
						child.setRotation(angle);
						child.setPosition(
							MathUtils.cosDeg(angle) * 0 - MathUtils.sinDeg(angle) * (cardHeight * .5f) + xPadd,
							0 + MathUtils.sinDeg(angle) * 0 + MathUtils.cosDeg(angle) * (cardHeight * .5f) - cardHeight * .5f);

						angle += delta;
					}
				}
			}

		}

	}
	
	/**
	 * Preview of four cards (indices 12, 11, 10, 9) in the focused skin, shown next to a
	 * CardColumn. It appears or hides when the column sets expanded, and every fan of the popup
	 * scales by the same amount.
	 */
	static final class CardFan extends WidgetGroup implements Disposable {

		final int[] slotIndices = new int[] { 12, 11, 10, 9 };
		/**
		 * The settings slot, used as the layout: 1 stacks cards vertically, 0 and 2 spread them
		 * horizontally, and any other slot offsets each card 3 units diagonally.
		 */
		final int layoutMode;
		CardSprites cardSet;
		private final Array<CardFan> siblings;
		private final Group fanGroup;
		PageActor[] cardImages;
		private float maxWidth;
		private float naturalHeight;
		private boolean expanded;


		CardFan(CardSprites cardSet, int cardType, int layoutMode, int cardCount, Array<CardFan> siblings) {
			this.layoutMode = layoutMode;
			this.cardSet = cardSet;
			this.siblings = siblings;
			this.siblings.add(this);

			setTransform(false);
			// The fan always shows flipped cards, whatever the slot.
			cardSet.setFlipped();
			fanGroup = cardSet.getSlot(12);
			addActor(fanGroup);

			cardImages = new PageActor[slotIndices.length];
			for (int i = 0; i < slotIndices.length; i ++) {
				cardImages[i] = new PageActor(cardSet, new SlotMap.SlotNode(CardUtils.packTypeGroupSuitIndex(cardType, 0,0, slotIndices[i]), (!isSpecialType(layoutMode)) ? 1 :0));
				// Cards start transparent and one spacing below their resting place, so the first
				// expand slides them up while fading in.
				cardImages[i].getColor().a = 0f;
				cardImages[i].setPosition(slotX(i), slotY(i, true));
				cardImages[i].setOpacity(10f + i * 0.01f);
				cardImages[i].scaleWithZoom = false;
				fanGroup.addActor(cardImages[i]);
			}

			maxWidth = cardSet.getSpacingX();
			naturalHeight = cardSet.getSpacingY();

			// The natural size is the largest over every skin state. Mode 1 needs spacingY plus 3
			// page heights; modes 0 and 2 need spacingX plus 3 page widths; other modes keep the
			// single-card size. The set is left at state cardCount - 1 until onFocusChanged sets
			// it again.
			for (int i = 0; i < cardCount; i ++) {
				cardSet.setState(i);
				if (layoutMode == 1) {
					naturalHeight = Math.max(naturalHeight,
						cardSet.getSpacingY() + cardSet.getPageHeight() * (slotIndices.length - 1));

				} else if (layoutMode == 2 || layoutMode == 0) {
					maxWidth = Math.max(maxWidth,
						cardSet.getSpacingX() + cardSet.getPageWidth() * (slotIndices.length - 1));
				}
			}

			expanded = false;
		}

		@Override
		public void dispose() {
			((Disposable) fanGroup).dispose();
		}
		
		private float slotX(int slot) {
			float x;
			// In modes 0 and 2, the four cards sit at (slot - 1.5) page widths from the centered
			// x: slot 0 at -1.5 and slot 3 at +1.5.
			if (layoutMode == 1) x = (getWidth() - cardSet.getSpacingX()) * .5f;
			else if (layoutMode == 2)
				x=(getWidth() - cardSet.getSpacingX())*0.5f - (((float) slotIndices.length - 1f) * 0.5f - (float)slot)* cardSet.getPageWidth();
			else if (layoutMode == 0) 
				x=(getWidth() - cardSet.getSpacingX())*0.5f - (((float) slotIndices.length - 1f) * 0.5f - (float)slot)* cardSet.getPageWidth();
			else
				x=(getWidth() - cardSet.getSpacingX())*0.5f + (float) slot*3;
			return x;
		}

		private float slotY(int slot, boolean processBackCard) {
			// In mode 1, slot 0 sits 1.5 page heights above center and slot 3 sits 1.5 below it.
			// Modes other than 0, 1 and 2 step down 3 units per slot.
			float y = (getHeight() - cardSet.getSpacingY())*0.5f;
			if (layoutMode == 1) {
				y += (((float) slotIndices.length - 1f) * 0.5f -(float) slot)* cardSet.getPageHeight();
			} else if (layoutMode != 2 && layoutMode != 0) {
				y -= (float)slot * 3;
			}
			
			// The hidden position is one card spacing below the resting one.
			if (processBackCard) y-=cardSet.getSpacingY();
			return y;
		}

		/**
		 * The preferred size is a single card; layout shrinks the whole fan when its cell is
		 * smaller than the natural size.
		 */
		@Override
		public float getPrefWidth() {
			return cardSet.getSpacingX();
		}

		@Override
		public float getPrefHeight() {
			return cardSet.getSpacingY();
		}
		
		/**
		 * Every fan in siblings, this one included, uses the smallest fit ratio, capped at 1. For
		 * example, if one fan has width 100 and maxWidth 200, every fan scales by 0.5.
		 */
		@Override
		public void layout() {
			super.layout();
			
			float scale = 1f;
			for (CardFan fan : siblings) {
				scale = Math.min(scale, Math.min(1f,
					Math.min(fan.getWidth() / fan.maxWidth, fan.getHeight() / fan.naturalHeight)));
			}
			
			fanGroup.setSize(getWidth(), getHeight());
			fanGroup.setOrigin(Align.center);
			fanGroup.setScale(scale);

			for (int i = 0; i < slotIndices.length; i ++) {
				// Idle cards are placed directly. Animating cards keep their timing, and only the
				// destination of their pending move is updated to the new size.
				if (cardImages[i].getActions().size == 0) {
					cardImages[i].setPosition(slotX(i), slotY(i, false));
				} else {
					// retarget the delayed move that is still running
					((com.badlogic.gdx.scenes.scene2d.actions.MoveToAction) ((com.badlogic.gdx.scenes.scene2d.actions.DelayAction) cardImages[i].getActions().first())
						.getAction()).setPosition(slotX(i), slotY(i, false));
				}
			}
			
		}
	}
	
	// refreshes every card actor below root
	private static void disposeRecursively(Actor root) {
		// Depth-first walk: a PageActor is refreshed and not descended into, and any other Group
		// has each of its children visited in order.
		if (root instanceof PageActor) 
			((PageActor) root).refresh();
		else if (root instanceof Group) {
			SnapshotArray<Actor> children = ((Group) root).getChildren();
			int tot=children.size;
			for (int j=0;j<tot;j++){
				Actor actor = children.get(j);
				disposeRecursively(actor);
			}
		}
	}
}
