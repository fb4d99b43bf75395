/*
 * Turns the card board into one whose pawns are PageActors drawn from a shared PageSkin, with the
 * skin's group as the board group. A table listener plays two sounds at most once while their bits
 * in actCount stay set. act() relayouts whenever the skin's slot count differs from the value
 * recorded at the last relayout. Extra cards added through addCard() are kept in cards and
 * repositioned after each relayout. animateDeal() spawns a throwaway card that appears, grows and
 * fades out.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.ScaleToAction;
import com.badlogic.gdx.utils.Array;

import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotMap.SlotListener;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

/**
 * Base class for boards whose pawns are cards drawn with a {@link PageSkin}.
 */
public abstract class CardBoard<G extends Preset<G>, V extends TableGame<G>> extends AbstractCardBoard<G, V> {
	protected final Array<PageActor> cards = new Array<PageActor>();
	public final PageSkin skin;

	/**
	 * Registered in the constructor and removed in dispose(), so both calls must stay paired.
	 */
	private final CardBoard<G, V>.SkinChangeListener skinListener;
	/**
	 * The skin slot count seen at the last relayout. A different count triggers a new relayout in
	 * act().
	 */
	private int skinVersion;

	public CardBoard(V model, SoundManager soundManager, PageSkin skin, AssetDescriptor<com.badlogic.gdx.audio.Sound> shadow, AssetDescriptor<com.badlogic.gdx.audio.Sound> match, AssetDescriptor<com.badlogic.gdx.audio.Sound> descriptor) {
		super(model, soundManager, descriptor);
		this.skin = skin;
		this.skinListener = new SkinChangeListener(shadow, match);

		model.cardTable.addListener(skinListener);
		// Set before initBoard() so that it reuses this group instead of creating a new one.
		boardGroup = skin.getSlot(104);
		initBoard();

		// Assigned after initBoard() because dragDrop is created inside it.
		dragDrop.collector = new DragDrop.ChainCollector();
	}

	@Override
	protected EffectActor createActor(SlotNode node) {
		PageActor card = new PageActor(skin, node);
		card.initializing = true;
		card.setName(CardUtils.describeCard(node));
		return card;
	}

	@Override
	public void dispose() {
		super.dispose();

		model.cardTable.removeListener(skinListener);
	}

	/**
	 * Changes the passed target: z is set to 1 and negative scales are made positive. The card
	 * stays hidden for delay + 0.4 s, then fades out while scaling to 1.5 over 0.5 s, and is
	 * removed afterwards.
	 */
	public final void animateDeal(float delay, PawnPosition target) {
		// The card gets its own new node, so it is not tied to any node of the model's table.
		PageActor card = new PageActor(skin, new SlotNode(CardUtils.withHighFlag(0)));

		target.z = 1.0f;
		if (target.scaleX < 0)
			target.scaleX = -target.scaleX;
		if (target.scaleY < 0)
			target.scaleY = -target.scaleY;
		target.applyTo(card, false);
		card.setTouchable(Touchable.disabled);
		card.setVisible(false);

		Action scaleNCenter = Actions.fadeOut(0.5f, Interpolation.pow2Out);
		Interpolation.PowOut out = Interpolation.pow2Out;
		ScaleToAction scale = Actions.action(ScaleToAction.class);
		scale.setScale(1.5f, 1.5f);
		scale.setDuration(0.5f);
		scale.setInterpolation(out);

		Action action = Actions.sequence(Actions.delay(delay + 0.4f),
			Actions.visible(true),
			Actions.parallel(scaleNCenter, scale),
			Actions.removeActor());
		card.addAction(action);
		boardGroup.addActor(card);
	}

	/**
	 * The card is inserted at index 0, so it draws beneath the existing actors. It is added to the
	 * pawn manager but not to the drag sources.
	 */
	protected final PageActor addCard(SlotNode sn) {
		PageActor a = new PageActor(skin, sn);
		a.initializing = true;
		sn.setPayload(a);
		boardGroup.addActorAt(0, a);
		cards.add(a);
		pawnManager.pawns.add(sn);
		return a;
	}

	@Override
	public void act(float delta) {
		super.act(delta);
		
		if(skin.getSlotCount() != this.skinVersion) {
			Gdx.app.log("CardGameUI", "Reseting display due to card skin change");
			
			relayout();
		}
	}

	@Override
	protected void relayout() {
		this.skinVersion = skin.getSlotCount();
		super.relayout();
		refreshPositions(false);
	}

	protected final void refreshPositions(boolean animate) {
		for (PageActor card : cards) {
			pawnLayout.applyState(card.data, tmpPosition);
			// Every extra card gets z -0.1, overriding the layout depth. An animated refresh takes
			// 0.5 s.
			tmpPosition.z = -0.1f;
			tmpPosition.apply(card, animate ? 0.5f : 0f, false, 0);
		}
	}
	
	final class SkinChangeListener implements SlotListener {
		public final AssetDescriptor<com.badlogic.gdx.audio.Sound> assetA;
		public final AssetDescriptor<com.badlogic.gdx.audio.Sound> assetB;

		SkinChangeListener(AssetDescriptor<com.badlogic.gdx.audio.Sound> shadow, AssetDescriptor<com.badlogic.gdx.audio.Sound> match) {
			assetA = shadow;
			assetB = match;
		}

		@Override
		public final void onNodeChanged(SlotNode n, int fromValue, int fromKey, Object fromPayload) {
			if (fromKey != n.getValue()) {
				// Bit 0x20000 of actCount guards the match sound, so it plays once while the bit
				// stays set, however many nodes change.
				if ((actCount & 0x20000) == 0) {
					actCount |= 0x20000;
					manager.playSound(assetB);
				}
			} else {
				if (fromValue != n.getKey()) {
					// Bit 0x10000 guards the shadow sound in the same way, and that sound is
					// played after a 0.1 s delay.
					if ((actCount & 0x10000) == 0) {
						actCount |= 0x10000;
						addAction(Actions.delay(0.1f, manager.createPlaySoundAction(assetA)));
					}
				}
			}
		}
	}
	
}
