/*
 * Draws and drives a card-table board for the NainJaune model on top of CardBoard. The constructor
 * wires the pawn manager, the drag filter, a score column, a bid overview panel, one CardDeck per
 * player arranged by a SideDeckLayout, and an end-of-deal ScoreTable. start() reacts to an action
 * before and after handing it to the superclass. onStateChanged() then rebuilds labels, deck
 * contents and the end-of-deal page from the model. layout() feeds the panel sizes back into the
 * hand layout as margins, so decks never sit under the panels.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.I18NBundle;

import org.welvidex.games.NainJaune;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.Slot;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.widgets.ActorComparators;
import org.welvidex.backgammon.widgets.ActorFitUtils;
import org.welvidex.backgammon.widgets.CardBoard;
import org.welvidex.backgammon.widgets.CardDeck;
import org.welvidex.backgammon.widgets.CountedAction;
import org.welvidex.backgammon.widgets.DragDrop;
import org.welvidex.backgammon.widgets.EffectActor;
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

public final class BiddingView extends CardBoard<NainJaune.NainJauneInfo, NainJaune> {

    /**
     * Supplies the widgets placed in a deck's content area: createBid for a clickable control that
     * starts the skip-turn action, createWon for a short-lived actor after a skip turn, and
     * createEmpty when the local player has nothing to choose.
     */
    public interface ActorFactory {

        Actor createEmpty();

        Actor createBid(int value);

        Actor createWon(int value);
    }

    /**
     * Marks a preset by setting its "hide.hand" boolean to true.
     */
    public static void hideHand(final Preset<?> act) {
        act.addBool("hide.hand", true);
    }

    private final ActorFactory        actorFactory;
    /**
     * Shader used only by the animated message label in showMessage.
     */
    private final ShaderProgram                   textures;
    private final LabelStyle          labelStyle;
    private final I18NBundle          bundle;

    private final StatusTable         scoreTable;
    /**
     * Holds five card icons, each followed by a label named "bid.0" to "bid.4" that onStateChanged
     * looks up by name.
     */
    private final Table               bidTable;

    private final SideDeckLayout      handLayout;
    /**
     * Indexed by player; each deck is bound to that player's SLOTS_LOW entry.
     */
    private final CardDeck[]          cards;
    private final ScoreTable          scoreBoard;

    public BiddingView(
            final NainJaune model, final PageSkin skin,
            final Drawable newPanelBg, final Drawable typeBg, final LabelStyle lblStyle,
            final Drawable scoreBg, final ActorFactory actorFactory, final Actor layer,
            final Drawable handPanelBg, final Drawable scorePanelBg,
            final LabelStyle bidLblStyle, final LabelStyle labelStyle, final ShaderProgram textures,
            final SoundManager sndManager,
            final AssetDescriptor<Sound> descBack,
            final AssetDescriptor<Sound> descFront,
            final AssetDescriptor<Sound> descShadow) {
        super(model, sndManager, skin, descBack, descFront, descShadow);
        this.actorFactory = actorFactory;
        this.textures = textures;
        this.labelStyle = labelStyle;
        // With exactly one open seat the decks are created with their cards hidden.
        final boolean cardsHidden = model.getConfig().countOpenSeats() == 1;

        /* bridge pawn manager callback */
        pawnManager.timeline = new PawnManager.NoOpTimeline();
        // Refreshes a moved pawn; the last argument is true only when the slot of ofsId differs
        // from the slot of the node's key, meaning the card changed slot.
        pawnManager.moveListener = new SlotMap.SlotListener() {
            @Override
            public final void onNodeChanged(final SlotMap.SlotNode node, final int ofsId, final int atId, final Object aux) {
                final int key = node.getKey();
                final int slotOfsId = BiddingView.this.model.cardTable.slotOf(ofsId);
                final int slotAtId = BiddingView.this.model.cardTable.slotOf(key);
                pawnManager.updatePawn(node, true, slotOfsId != slotAtId);
            }
        };

        // Face-up cards always pass. A face-down card passes only if this view's flag is in the
        // active mask, it lies in a low slot, and that slot's bit is set in the active mask.
        dragDrop.moveFilter = new DragDrop.MoveFilter() {
            @Override
            public final boolean accepts(final Slot slot, final Array<DragDrop.MoveEntry> entries) {
                final SlotMap.SlotNode node = (SlotMap.SlotNode) slot;
                if (CardUtils.isFaceDown(node)) {
                    /* Not our turn to play */
                    if (!isFlagSet(BiddingView.this.model.getActiveMask())) {
                        return false;
                    }
                    /* Not a low Slot */
                    final int slotAtId = BiddingView.this.model.cardTable.slotOf(node.getKey());
                    if (!NainJaune.isLowSlot(slotAtId)) {
                        return false;
                    }
                    /* Player didn't play this slot */
                    final int activeMask = BiddingView.this.model.getActiveMask();
                    // The bit index is the offset from the first low slot. For example, slot
                    // SLOTS_LOW[0] + 2 needs bit 2 (value 4) set, so it matches player i only
                    // while low slots run consecutively.
                    final int slotI = slotAtId - NainJaune.SLOTS_LOW[0];
                    if ((activeMask & (1 << slotI)) == 0) {
                        return false;
                    }
                }
                return true;
            }

        };
        dragDrop.collector = new DragDrop.SingleCollector();

        // The bundle serves both the message keys in showMessage and the title and column keys of
        // the end-of-deal board.
        bundle = I18NBundle.createBundle(Gdx.files.classpath("org/welvidex/bgl/ui/res/strings"), "UTF-8");

        /* Create score table */
        scoreTable = new StatusTable(this, lblStyle, handPanelBg, scoreBg, scorePanelBg, bidLblStyle, new Actor[] { null });
        scoreTable.side = 1;
        addActor(scoreTable);

        /* Create bid overview table */
        bidTable = new Table();
        bidTable.defaults().pad(2);
        bidTable.setBackground(handPanelBg);
        bidTable.setTransform(true);
        /* Cards packed as (suit, rank) */
        final int[] slots = new int[]{
            CardUtils.packSuitIndex(2, 9),
            CardUtils.packSuitIndex(3, 10),
            CardUtils.packSuitIndex(0, 11),
            CardUtils.packSuitIndex(1, 12),
            CardUtils.packSuitIndex(2, 6)
        };
        for (int i = 0; i < slots.length; i++) {
            final PageActor card = new PageActor(skin, new SlotMap.SlotNode(slots[i], 1));
            card.setRotation(-30);
            card.setSize(32, 32);
            // Rows break after each odd index, so the five entries fill two rows of four cells.
            // The last card and label each span two columns to fill the third row.
            bidTable.add(card).colspan(i == slots.length - 1 ? 2 : 1).right();
            final Label label = new SnappingLabel("-", lblStyle);
            label.setName("bid." + i);
            bidTable.add(label).colspan(i == slots.length - 1 ? 2 : 1).left();
            if ((i & 1) == 1) {
                bidTable.row();
            }
        }
        // The bid panel comes from skin slot 20 and is tracked like the decks, with the table
        // added as its child.
        final Group bidPanel = skin.getSlot(20);
        track(bidPanel);
        bidPanel.addActor(bidTable);
        addActor(bidPanel);

        /* Decks */
        final LayoutChain<SlotMap.SlotNode> chain = (LayoutChain<SlotMap.SlotNode>) pawnLayout;
        cards = new CardDeck[model.getConfig().getPlayerCount()];
        final ActorComparators.RankComparator rankCmp = new ActorComparators.RankComparator(ActorComparators.RankComparator.RANK_MAP, 1, false);
        final ActorComparators.DescendingComparator descCmp = new ActorComparators.DescendingComparator();
        for (int i = 0; i < model.getConfig().getPlayerCount(); i++) {
            // Human players get rank-ordered hands; AI players get the descending comparator.
            cards[i] = new CardDeck(model, i, NainJaune.SLOTS_LOW[i], skin, lblStyle, !model.getConfig().getPlayer(i).isAi() ? rankCmp : descCmp);
            cards[i].setCardsVisible(!cardsHidden);
            cards[i].scale = .7f;
            track(cards[i]);
            chain.add(cards[i]);
            dragDrop.addTarget(cards[i]);
        }
        layout.setMaxZoom(1.05f);

        /* Layout card decks */
        handLayout = new SideDeckLayout(model.getConfig(), cards);
        // Only sides 0 and 1 get fixed margins here; layout() sets sides 2 and 3 from the measured
        // score and bid panels.
        handLayout.setMargin(0, 64, 128);
        handLayout.setMargin(1, 64, 64);
        handLayout.minGap = 7;
        addActor(handLayout);

        /* Start the next deal when the end of deal page is clicked */
        final ClickListener listener = new ClickListener() {
            @Override
            public final void clicked(final InputEvent event, final float x, final float y) {
                manager.playClick();
                // Clicks on the score board's own background are ignored; only a Popup target
                // inside it counts.
                if (event.getListenerActor() == BiddingView.this.scoreBoard && !(event.getTarget() instanceof Popup)) {
                    return;
                }
                // Nothing happens unless the next-deal action is pending, so repeated clicks after
                // the deal starts are no-ops.
                if (!BiddingView.this.model.containsPending(BiddingView.this.model.nextDealId)) {
                    return;
                }
                start(BiddingView.this.model.nextDealId, true, false);
                BiddingView.this.scoreBoard.hidePromotion();
            }

        };
        scoreBoard = new ScoreTable(model.getConfig(), newPanelBg, scoreBg, typeBg, lblStyle, layer,
                listener, bundle,
                "end.of.deal.title", "end.of.deal.player", "end.of.deal.score", "end.of.deal.hand",
                "nain.jaune.missed", "nain.jaune.bid", "end.of.deal.total");

        /* Tell the shadow manager which overlapping is allowed */
        shadowManager.setOverlapTest(new ShadowManager.OverlapTest() {
            @Override
            public final boolean test(final int i1, final PawnPosition p1, final Slot s1, final PawnPosition p2) {
                // Allows overlap only when the second pawn position sits directly in boardGroup.
                return p2.parent == boardGroup;
            }
        });

    }

    @Override
    public final EffectActor createActor(final SlotMap.SlotNode node) {
        // Placeholder nodes get no actor at all, so the superclass never draws them.
        if (NainJaune.isPlaceholder(node)) {
            return null;
        }
        return super.createActor(node);
    }

    @Override
    public final PawnLayout<SlotMap.SlotNode> createLayout() {
        // Starts the chain with a stack layout for slots 16 and 17; the constructor appends the
        // player decks to this same chain afterwards.
        final LayoutChain<SlotMap.SlotNode> chain = new LayoutChain<SlotMap.SlotNode>();
        final StackLayout tableLayout = new StackLayout(model, boardGroup, skin);
        tableLayout.addSlot(16, 0, 52, true, 0, 0, 0, 1f, 0);
        tableLayout.addSlot(17);
        chain.add(tableLayout);
        return chain;
    }

    private void showMessage(final String key) {
        // Quarter stays 0 when nobody is active or at most one seat is open. Otherwise it is the
        // side of the lowest-indexed active player.
        int quarter = 0;
        if (model.getActiveMask() != 0 && model.getConfig().countOpenSeats() > 1) {
            final int slotI = Integer.numberOfTrailingZeros(model.getActiveMask());
            quarter = model.getConfig().getSide(slotI);
        }
        final float ratio = getHeight() / getWidth();
        final float size;
        // For sideways quarters (1 or 3) the aspect ratio is inverted before the test. For
        // example, a 1024x768 view at quarter 0 has ratio 0.75 > 0.125, so size = 1024 / 512 = 2.
        if ((quarter == 1 || quarter == 3 ? 1 / ratio : ratio) > .125f) {
            size = getWidth() / 512;
        } else {
            size = getHeight() / 64;
        }
        final ShaderLabel label = new ShaderLabel(textures, bundle.get(key), labelStyle) {
            @Override
            public final void act(final float delta) {
                super.act(delta);
                final Group parent = getParent();
                if (parent != null) {
                    final float s = Math.max(.01f, getScaleX());
                    setFontScale(s, s);
                    setPosition(parent.getWidth() * .45f, parent.getHeight() * .65f);
                }
            }
        };
        label.setAlignment(1);
        label.pack();
        label.setOrigin(1);
        label.setScale(.1f);
        final Group g = new Group();
        g.setTouchable(Touchable.disabled);
        g.addActor(label);
        // Rotating the wrapper by quarter * 90 degrees turns the message toward the active
        // player's side.
        g.setRotation(quarter * 90);
        addActor(g);
        ActorFitUtils.fitToParent(g);
        // The label grows from 0.1 to size with an elastic ease, holds 0.3 s, then fades over 0.4
        // s, matching the 1.2 s delay before the group is removed.
        label.addAction(Actions.sequence(
                Actions.scaleTo(size, size, .5f, Interpolation.elasticOut),
                Actions.delay(.3f),
                Actions.alpha(0, .4f, null)));
        // The delay is wrapped in a CountedAction tied to stateHandler, and removeActor detaches
        // the whole group afterwards.
        g.addAction(Actions.sequence(
                CountedAction.obtain(this.stateHandler,
                        Actions.delay(1.2f)),
                Actions.removeActor()));
    }

    @Override
    public final void start(final int actionId, final boolean redo, final boolean scan) {

        // Only actions carrying node data can trigger a message, and only for the five rank/suit
        // pairs tested below.
        if (model.rules.hasValue(actionId)) {
            final SlotMap.SlotNode node = model.rules.getNodeData(actionId);
            final int rankI = CardUtils.getRankOrder(node, 1);
            final int suitI = CardUtils.getSuit(node);
            if (rankI == 12 && suitI == 1) {
                showMessage("nain.jaune.king.hearts");
            } else if (rankI == 11 && suitI == 0) {
                showMessage("nain.jaune.queen.spades");
            } else if (rankI == 10 && suitI == 3) {
                showMessage("nain.jaune.jack.clubs");
            } else if (rankI == 9 && suitI == 2) {
                showMessage("nain.jaune.ten.squares");
            } else if (rankI == 6 && suitI == 2) {
                showMessage("nain.jaune.seven.squares");
            }
        }

        // During a scan the next-deal action stops here when any seat is open, so the superclass
        // never runs it.
        if (scan && actionId == model.nextDealId && model.getConfig().hasAnyOpenSeat()) {
            return;
        }

        // The active player is read before super.start, so it refers to whoever was active when
        // the action arrived.
        final int activeI = Integer.numberOfTrailingZeros(model.getActiveMask());
        int wonValue;
        // wonValue is taken before super.start applies the action. It is the rank order of slot
        // 16's head plus 2, but only while slot 16 holds cards and history has exactly one entry;
        // for example, rank order 5 gives 7.
        if (!model.cardTable.isSlotEmpty(16) && model.getHistory().size == 1) {
            wonValue = CardUtils.getRankOrder(model.cardTable.getSlotHead(16), 1) + 2;
        } else {
            wonValue = 0;
        }

        super.start(actionId, redo, scan);

        // The won actor appears only for a skip turn that is not a redo; it stays 1 s, fades over
        // 0.5 s, and removes itself.
        if (!redo && actionId == model.skipTurnId) {

            final Actor won = actorFactory.createWon(wonValue);
            won.addAction(Actions.sequence(
                    Actions.delay(1f),
                    Actions.alpha(0, .5f, null), Actions.removeActor()));
            cards[activeI].addContent(won);
        }
    }

    @Override
    public final void onStateChanged() {

        super.onStateChanged();

        /* Update bid table */
        for (int i = 0; i < 5; i++) {
            // Label i shows the card count of slot 18 + i, or "-" when that slot is empty.
            final int levyScore = model.cardTable.getSlotCount(i + 18);
            ((Label) bidTable.findActor("bid." + i)).setText(levyScore == 0 ? "-" : Integer.toString(levyScore));
        }

        /* Update ui */
        for (int i = 0; i < model.getConfig().getPlayerCount(); i++) {
            final int activeMask = model.getActiveMask();
            final int ii = 1 << i;
            final boolean playing = (activeMask & ii) != 0;
            // Every deck's content is cleared and rebuilt each time, so stale bid or empty widgets
            // never accumulate.
            cards[i].setRaised(playing);
            cards[i].contentTable.clearChildren();
            // Content is added only when the player is active and also flagged for this view.
            if (playing && isFlagSet(ii)) {
                if (model.containsPending(model.skipTurnId)) {
                    int wonValue;
                    // Same rule as in start(): slot 16's head rank order plus 2 when the slot
                    // holds cards and history has one entry, else 0.
                    if (!model.cardTable.isSlotEmpty(16) && model.getHistory().size == 1) {
                        wonValue = CardUtils.getRankOrder(model.cardTable.getSlotHead(16), 1) + 2;
                    } else {
                        wonValue = 0;
                    }
                    final Actor bid = actorFactory.createBid(wonValue);
                    bid.addListener(new ClickListener() {
                        @Override
                        public final void clicked(final InputEvent event, final float x, final float y) {
                            // The pending check is repeated at click time because the bid widget
                            // can outlive the state that created it.
                            if (model.containsPending(model.skipTurnId)) {
                                start(model.skipTurnId, true, false);
                            }
                        }
                    });
                    cards[i].addContent(bid);
                } else if (!model.containsPending(model.nextDealId)) {
                    cards[i].addContent(actorFactory.createEmpty());
                }
            }
            // Column 0 of the score column shows the card count of the player's SLOTS_HIGH slot.
            scoreTable.setCellText(i, 0, Integer.toString(model.cardTable.getSlotCount(NainJaune.SLOTS_HIGH[i])));
        }

        /* Show the end of deal page */
        if (model.getHistory().size == 1 && model.getHistory().first() == model.nextDealId) {
            boolean supressPenalty = false;
            for (int i = 0; i < model.getConfig().getPlayerCount(); i++) {
                final int plis = model.cardTable.getSlotCount(NainJaune.SLOTS_HIGH[i]);
                final int levyScore = model.getPileValue(i);
                final int levyBonus = model.getBonusScore(i);
                // One player whose cards, less pile value and bonus score, fall under 15 waives
                // the 15-point deduction for everyone.
                supressPenalty |= plis - levyScore - levyBonus < 15;
            }
            for (int i = 0; i < model.getConfig().getPlayerCount(); i++) {
                int levyPenalty = 0;
                int levyBonus = 0;
                final int nbPlis = model.cardTable.getSlotCount(NainJaune.SLOTS_HIGH[i]);
                // A player whose low slot is empty gets a positive penalty: the sum over all
                // players of min(their high-slot count, their pile value).
                if (model.cardTable.isSlotEmpty(NainJaune.SLOTS_LOW[i])) {
                    for (int j = 0; j < model.getConfig().getPlayerCount(); j++) {
                        levyPenalty += Math.min(model.cardTable.getSlotCount(NainJaune.SLOTS_HIGH[j]), model.getPileValue(j));
                    }
                } else {
                    // Otherwise the penalty and bonus are negative and capped so they never take
                    // more than the cards held. For example, 30 cards, pile 8 and bonus 4 give -8
                    // and -min(22, 4) = -4.
                    levyPenalty = -Math.min(nbPlis, model.getPileValue(i));
                    levyBonus = -Math.min(nbPlis + levyPenalty, model.getBonusScore(i));
                }
                int result = nbPlis + levyPenalty + levyBonus;
                if (supressPenalty) {
                    result = Math.max(0, result);
                } else {
                    // Continuing that example with no waiver, 30 - 8 - 4 = 18 and 18 - 15 = 3; the
                    // result is floored at 0 either way.
                    result = Math.max(0, result - 15);
                }
                scoreBoard.setCellValue(i, 0, nbPlis, 1);
                scoreBoard.setCellValue(i, 1, levyPenalty, 2);
                scoreBoard.setCellValue(i, 2, levyBonus, 2);
                // Column 3 shows the deduction actually applied: 0 when waived, -15 otherwise.
                scoreBoard.setCellValue(i, 3, supressPenalty ? 0 : -15, 1);
                scoreBoard.setCellValue(i, 4, result, 1);
                cards[i].highlightAll = true;
            }
            // The board is rotated toward the viewer the model implies before being shown in this
            // view.
            scoreBoard.setRotation(ActorFitUtils.computeRotation(model));
            scoreBoard.showIn(this);
        } else {
            scoreBoard.hidePromotion();
            for (int i = 0; i < model.getConfig().getPlayerCount(); i++) {
                cards[i].highlightAll = false;
            }
        }

        /* Update pawns */

        pawnManager.updateAll(true, false);
    }

    @Override
    public final void layout() {
        super.layout();

        // Both panels are packed first so their sizes are current before they become margins.
        scoreTable.pack();
        bidTable.pack();
        // The bid table's anchor is pushed past the view's top-right corner by its background's
        // right and top insets.
        bidTable.setPosition(getWidth() + bidTable.getBackground().getRightWidth(), getHeight() + bidTable.getBackground().getTopHeight(), 18);

        /* Adjust layout */
        boolean changed = false;
        // Side 3 reserves room for the score column and side 2 for the bid panel, each less the
        // background inset that may overlap the edge.
        changed |= handLayout.setMargin(3, scoreTable.getWidth() - scoreTable.getBackground().getLeftWidth(), scoreTable.getHeight()
                - scoreTable.getBackground().getTopHeight());
        changed |= handLayout.setMargin(2, bidTable.getWidth() - bidTable.getBackground().getRightWidth(), bidTable.getHeight()
                - bidTable.getBackground().getTopHeight());
        // Decks and pawns are re-laid only when a margin actually changed, avoiding redundant work
        // on every layout pass.
        if (changed) {
            handLayout.layout();
            pawnManager.updateAll(true, false);
        }
    }

    @Override
    public final void relayout() {
        // Padding on side 1 is taken from the hand layout bounds before the superclass computes
        // its own layout.
        layout.setPadding(1, handLayout.getBounds());
        super.relayout();
    }

    @Override
    public final boolean isActive() {
        // The view reports itself active unconditionally.
        return true;
    }

}
