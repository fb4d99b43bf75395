/*
 * Draws a corner-and-middle card table for the game model: the constructor adds eight empty
 * placeholder nodes and one deck view per player to the layout chain, plus a side fan, a score
 * strip and an end-of-deal dialog. It also installs drag-and-drop and shadow filters, all keyed to
 * the model's active-player mask. createLayout builds two stack layouts that differ only in one
 * edge-slot argument, and act switches between them from the "stack.pile" preference.
 * onStateChanged refreshes deck highlighting, the end-turn button and scores, and opens the dialog
 * once the history holds only the next-deal move. layout and relayout pass the score strip's size
 * and the fan's bounds to the board as margins and padding.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.I18NBundle;

import org.welvidex.games.KingsCornerGame;
import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.Slot;
import org.welvidex.backgammon.model.SlotMap.SlotListener;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.widgets.ActorComparators.DescendingComparator;
import org.welvidex.backgammon.widgets.ActorComparators.RankComparator;
import org.welvidex.backgammon.widgets.ActorFitUtils;
import org.welvidex.backgammon.widgets.CardBoard;
import org.welvidex.backgammon.widgets.CardDeck;
import org.welvidex.backgammon.widgets.DragDrop.ChainCollector;
import org.welvidex.backgammon.widgets.DragDrop.CompositeCollector;
import org.welvidex.backgammon.widgets.DragDrop.MoveEntry;
import org.welvidex.backgammon.widgets.DragDrop.MoveFilter;
import org.welvidex.backgammon.widgets.DragDrop.SlotFilter;
import org.welvidex.backgammon.widgets.DragDrop.SlotPredicate;
import org.welvidex.backgammon.widgets.LayoutChain;
import org.welvidex.backgammon.widgets.PageSkin;
import org.welvidex.backgammon.widgets.PawnLayout;
import org.welvidex.backgammon.widgets.PawnManager;
import org.welvidex.backgammon.widgets.PawnPosition;
import org.welvidex.backgammon.widgets.Popup;
import org.welvidex.backgammon.widgets.ScoreTable;
import org.welvidex.backgammon.widgets.ShadowManager;
import org.welvidex.backgammon.widgets.SideDeckLayout;
import org.welvidex.backgammon.widgets.StackLayout;
import org.welvidex.backgammon.widgets.StateSwitcher;
import org.welvidex.backgammon.widgets.StatusTable;
import org.welvidex.backgammon.widgets.ViewPanZoom;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

public final class KingsCornerTable extends CardBoard<KingsCornerGame.KingsCornerInfo, KingsCornerGame> {

    /**
     * Pan/zoom helper that act attaches to boardGroup only while "stack.pile" is false, and
     * detaches whenever the layout option changes.
     */
    private ViewPanZoom handSelection = new ViewPanZoom();

    /**
     * Factory for the end-turn button; onStateChanged clears each deck's content table first and
     * then asks for a new actor every time it shows the button.
     */
    public interface ActorSource {
        Actor create();
    }

    private final ActorSource actorSource;
    private final StatusTable scoreTable;
    private final CardDeck[] pileViews;
    private final SideDeckLayout cardFan;
    private final ScoreTable endOfDealDialog;

    public KingsCornerTable(KingsCornerGame model, PageSkin skin,
                            Drawable cellBackground, Drawable dialogBackground, Label.LabelStyle labelStyle,
                            Drawable bubbleBg, Drawable markerBg, Drawable thinkBg,
                            Label.LabelStyle cellTextStyle,
                            ActorSource actorSource,
                            Actor header, SoundManager snd,
                            AssetDescriptor<com.badlogic.gdx.audio.Sound> tableSkin,
                            AssetDescriptor<com.badlogic.gdx.audio.Sound> cardSkin,
                            AssetDescriptor<com.badlogic.gdx.audio.Sound> highlightSkin) {
        super(model, snd, skin, tableSkin, cardSkin, highlightSkin);
        this.actorSource = actorSource;
        // Eight placeholder nodes holding empty cards, keyed at index 0 of the slots midSlots[0]
        // through midSlots[0] + 7.
        for (int slot = 0; slot < 8; slot++) {
            SlotNode slotNode = new SlotNode(CardUtils.emptyCard(), 1);
            slotNode.setKey(this.model.cardTable.encodeKey(KingsCornerGame.midSlots[0] + slot, 0));
            addCard(slotNode);
        }
        this.scoreTable = new StatusTable(this, labelStyle,
                markerBg, bubbleBg, thinkBg, cellTextStyle, new Actor[]{null});
        this.scoreTable.side = 1;
        addActor(this.scoreTable);

        // The cast holds because createLayout below returns a LayoutChain; the per-player decks
        // are appended after its state switcher.
        LayoutChain<SlotNode> lc = (LayoutChain<SlotNode>) pawnLayout;

        pileViews = new CardDeck[this.model.getConfig().getPlayerCount()];
        final RankComparator hiddenComparator = new RankComparator(RankComparator.RANK_MAP, 1, false);
        final DescendingComparator descComparator = new DescendingComparator();

        // Non-AI players' decks sort with the rank comparator; AI players' decks sort in
        // descending order.
        for (int player = 0; player < this.model.getConfig().getPlayerCount(); player++) {
            pileViews[player] = new CardDeck(this.model, player, KingsCornerGame.cornerSlots[player], skin, labelStyle,
                    !this.model.getConfig().getPlayer(player).isAi() ? hiddenComparator : descComparator);
            pileViews[player].setCardsVisible(true);
            pileViews[player].scale = .7f;
            lc.add(pileViews[player]);
        }
        // The fan lays out the same deck views; margins 0 and 1 are fixed here, and layout sets
        // margin 3 from the score strip's size.
        cardFan = new SideDeckLayout(this.model.getConfig(), pileViews);
        cardFan.spread = false;
        cardFan.setMargin(0, 64, 128);
        cardFan.setMargin(1, 64, 64);
        cardFan.minGap = 7;
        addActor(cardFan);

        // Shared by the dialog and its content. Clicks reaching the dialog count only when their
        // target is a Popup. After that, the listener starts the next-deal move with animation
        // only if the model still has it pending, then hides the dialog.
        final ClickListener menuListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                manager.playClick();

                if (event.getListenerActor() == endOfDealDialog) {
                    if (!(event.getTarget() instanceof Popup)) {
                        return;
                    }
                }
                if (model.containsPending(model.nextDealMove)) {
                    start(model.nextDealMove, true, false);
                    endOfDealDialog.hidePromotion();
                    return;
                }
            }
        };

        // The bundle supplies the dialog's heading keys and the caption, which is formatted with
        // the model's score target.
        I18NBundle bundle = I18NBundle.createBundle(Gdx.files.classpath("org/welvidex/bgl/ui/res/strings"), "UTF-8");
        endOfDealDialog = new ScoreTable(
                this.model.getConfig(),
                cellBackground, bubbleBg, dialogBackground, labelStyle,
                header, menuListener, bundle,
                "end.of.deal.title",
                "end.of.deal.player", "end.of.deal.score", "end.of.deal.hand", "end.of.deal.total");
        endOfDealDialog.addCaption(bundle.format("kings.corner.aim", model.scoreTarget()));

        pawnManager.timeline = new PawnManager.NoOpTimeline();
        // Refreshes the moved pawn, passing true as the third argument only when the node's key
        // slot differs from the destination slot. A move onto a corner slot also refreshes that
        // whole pile, because the cards already there need updating as well.
        pawnManager.moveListener = new SlotListener() {
            @Override
            public void onNodeChanged(SlotNode slotNode, int slot, int index, Object source) {

                final int dstSlot = KingsCornerTable.this.model.cardTable.slotOf(slot);
                final int srcSlot = KingsCornerTable.this.model.cardTable.slotOf(slotNode.getKey());

                pawnManager.updatePawn(slotNode, true, dstSlot != srcSlot);
                if (KingsCornerGame.isCornerSlot(dstSlot)) {
                    // Refresh every card of the corner pile
                    SlotNode prev = KingsCornerTable.this.model.cardTable.getSlotHead(dstSlot);
                    while (prev != null) {
                        pawnManager.updatePawn(prev, true, false);
                        prev = prev.getPrev();
                    }
                }
            }
        };

        // Used both for shadows and as the drag filter. For the end-turn target, a corner pile
        // owned by a player whose bit is set in the active mask never overlaps; any other slot
        // overlaps unless the actor is flipped. For targets the rules hold a value for, only
        // actors parented to boardGroup overlap. Every other target returns false.
        final ShadowManager.OverlapTest shadowMgrFilter = new ShadowManager.OverlapTest() {

            @Override
            public boolean test(int target, PawnPosition actor, Slot slot, PawnPosition actor2) {
                if (target == KingsCornerTable.this.model.endTurnMove) {
                    final int slotNr = KingsCornerTable.this.model.cardTable.slotOf(((SlotNode) slot).getKey());
                    if (KingsCornerGame.isCornerSlot(slotNr)) {
                        // The player index is the offset from cornerSlots[0]; for example, the
                        // third corner slot gives player 2, which is tested against mask bit 4.
                        final int player = slotNr - KingsCornerGame.cornerSlots[0];
                        final int nextMask = KingsCornerTable.this.model.getActiveMask();
                        if ((nextMask & 1 << player) != 0) {
                            return false;
                        }
                    }
                    return !actor.flipped;
                }
                if (KingsCornerTable.this.model.rules.hasValue(target)) {
                    return actor2.parent == boardGroup;
                }
                return false;
            }
        };
        shadowManager.setOverlapTest(shadowMgrFilter);
        dragDrop.extraFilter = shadowMgrFilter;

        dragDrop.slotFilter = new SlotFilter(this.model);
        // Rejects the next-deal move as a drop target. A target that the rules hold a value for
        // accepts only the exact slot stored as its node data; any other target accepts.
        dragDrop.slotFilter = new SlotPredicate() {
            @Override
            public boolean accepts(Slot slot, int dstSlot) {
                if (dstSlot == KingsCornerTable.this.model.nextDealMove) {
                    return false;
                }
                if (KingsCornerTable.this.model.rules.hasValue(dstSlot)) {
                    return KingsCornerTable.this.model.rules.getNodeData(dstSlot) == slot;
                }
                return true;
            }
        };
        // Face-up cards may always be dragged. A face-down card needs the active-mask flag set and
        // must come from the corner pile of a player whose bit is active.
        dragDrop.moveFilter = new MoveFilter() {
            @Override
            public boolean accepts(Slot slot, Array<MoveEntry> moves) {
                final SlotNode slotNode = (SlotNode) slot;
                if (!CardUtils.isFaceDown(slotNode)) return true;
                if (!isFlagSet(model.getActiveMask())) return false;
                final int srcSlot = KingsCornerTable.this.model.cardTable.slotOf(slotNode.getKey());
                if (KingsCornerGame.isCornerSlot(srcSlot)) {
                    final int player = srcSlot - KingsCornerGame.cornerSlots[0];
                    final int nextMask = KingsCornerTable.this.model.getActiveMask();
                    if ((nextMask & 1 << player) != 0) {
                        return true;
                    }
                }
                return false;
            }
        };

        // Slots 4 through 11 share one chain collector; other slots keep whatever the composite
        // collector provides.
        CompositeCollector collectors = new CompositeCollector(this.model.cardTable);
        ChainCollector chainCollector = new ChainCollector();
        for (int slotNr = 4; slotNr < 12; slotNr++) {
            collectors.collectors[slotNr] = chainCollector;
        }
        dragDrop.collector = collectors;
        // Each player's deck view also acts as a drop target.
        for (int player = 0; player < this.model.getConfig().getPlayerCount(); player++) {
            dragDrop.addTarget(pileViews[player]);
        }
    }

    /**
     * Registers two boolean preferences, both defaulting to true; act reads "stack.pile" on every
     * frame.
     */
    public static void configureOptions(Preset<?> prefs) {
        prefs.addBool("stack.pile", true);
        prefs.addBool("hide.hand", true);
    }

    @Override
    public void dispose() {
        // The deck views are disposed before the base class releases its own resources.
        for (CardDeck pileView : pileViews) {
            pileView.dispose();
        }
        super.dispose();
    }

    @Override
    public PawnLayout<SlotNode> createLayout() {
        StackLayout fan;

        StateSwitcher<SlotNode> swLayout = new StateSwitcher<SlotNode>();
        fan = new StackLayout(model, boardGroup, skin);
        fan.addSlot(12, 0, 52, true, 0, 0, 0, 1, 0);
        fan.addSlot(KingsCornerGame.edgeSlots[0], 0, 13, false, 1, 1.3f, 0, 1, 90);
        fan.addSlot(KingsCornerGame.edgeSlots[1], 0, 13, false, 1, 0, 1.1f, 1, 180);
        fan.addSlot(KingsCornerGame.edgeSlots[2], 0, 13, false, 1, -1.3f, 0, 1, 270);
        fan.addSlot(KingsCornerGame.edgeSlots[3], 0, 13, false, 1, 0, -1.1f, 1, 0);

        fan.addSlot(KingsCornerGame.midSlots[0], 0, 13, false, 5, 1.25f, .9f, 1, 135);
        fan.addSlot(KingsCornerGame.midSlots[1], 0, 13, false, 5, -1.25f, .9f, 1, 225);
        fan.addSlot(KingsCornerGame.midSlots[2], 0, 13, false, 5, -1.25f, -.9f, 1, 315);
        fan.addSlot(KingsCornerGame.midSlots[3], 0, 13, false, 5, 1.25f, -.9f, 1, 45);
        swLayout.addOption(fan);
        fan = new StackLayout(model, boardGroup, skin);
        fan.addSlot(12, 0, 52, true, 0, 0, 0, 1, 0);
        fan.addSlot(KingsCornerGame.edgeSlots[0], 0, 13, false, 6, 1.3f, 0, 1, 90);
        fan.addSlot(KingsCornerGame.edgeSlots[1], 0, 13, false, 6, 0, 1.1f, 1, 180);
        fan.addSlot(KingsCornerGame.edgeSlots[2], 0, 13, false, 6, -1.3f, 0, 1, 270);
        fan.addSlot(KingsCornerGame.edgeSlots[3], 0, 13, false, 6, 0, -1.1f, 1, 0);

        fan.addSlot(KingsCornerGame.midSlots[0], 0, 13, false, 5, 1.25f, .9f, 1, 135);
        fan.addSlot(KingsCornerGame.midSlots[1], 0, 13, false, 5, -1.25f, .9f, 1, 225);
        fan.addSlot(KingsCornerGame.midSlots[2], 0, 13, false, 5, -1.25f, -.9f, 1, 315);
        fan.addSlot(KingsCornerGame.midSlots[3], 0, 13, false, 5, 1.25f, -.9f, 1, 45);
        swLayout.addOption(fan);

        // Wrapped in a chain so the constructor can append deck views and act can find the
        // switcher at index 0.
        LayoutChain<SlotNode> lc = new LayoutChain<SlotNode>();
        lc.add(swLayout);
        return lc;
    }

    @Override
    public void act(float delta) {
        // Read every frame. The rest of the work runs only when select returns true, so an
        // unchanged preference costs only the lookup.
        final boolean hide = model.getConfig().game.getPrefs().getBoolean("stack.pile", true);
        // This cast assumes the switcher is the first layout in the chain, as createLayout
        // arranges.
        StateSwitcher layout = (StateSwitcher) ((LayoutChain<SlotNode>) pawnLayout).layouts.get(0);
        if (layout.select(hide ? 1 : 0)) {
            handSelection.detach();
            if (!hide) {
                handSelection.attach(boardGroup, this.layout);
            }
            relayout();
        }
        super.act(delta);
    }

    @Override
    public void onStateChanged() {
        super.onStateChanged();

        // For each player, the deck is raised when that player's bit is in the active mask. Its
        // highlight is reset and its content is cleared, so a button from an earlier state never
        // lingers.
        for (int player = 0; player < model.getConfig().getPlayerCount(); player++) {
            final boolean isActive = (model.getActiveMask() & (1 << player)) != 0;
            pileViews[player].setRaised(isActive);
            pileViews[player].highlightAll = false;
            pileViews[player].contentTable.clearChildren();
            if (isActive) {
                // The button appears only for an active player whose bit passes isFlagSet, and
                // only while the end-turn move is pending.
                if (isFlagSet(1 << player)) {
                    if (model.containsPending(model.endTurnMove)) {
                        final Actor button = actorSource.create();
                        button.addListener(new ClickListener() {
                            @Override
                            public void clicked(InputEvent event, float x, float y) {
                                // Checked again at click time, because the pending moves may
                                // change between creating the button and clicking it.
                                if (model.containsPending(model.endTurnMove)) {
                                    start(model.endTurnMove, true, false);
                                }
                            }
                        });
                        pileViews[player].addContent(button);
                    }
                }
            }

            // Column 0 of the score strip shows the rules' slot value for each player.
            final int score = model.getRules().getSlotValue(player);
            scoreTable.setCellText(player, 0, Integer.toString(score));
        }
        // A history holding only the next-deal move marks the end of a deal; any other history
        // hides the dialog and clears the deck highlights.
        if (model.getHistory().size == 1 && model.getHistory().first() == model.nextDealMove) {

            for (int player = 0; player < model.getConfig().getPlayerCount(); player++) {
                final int score = model.scorer.getSlotValue(player);
                final int hand = model.cardCount(player);
                endOfDealDialog.setCellValue(player, 0, score, 1);
                endOfDealDialog.setCellValue(player, 1, hand, 2);
                // The total column is score plus cards left in hand; for example, a score of 12
                // with 3 cards gives 15.
                endOfDealDialog.setCellValue(player, 2, score + hand, 1);
                pileViews[player].highlightAll = true;
            }
            // The dialog is rotated to fit the model before it is shown.
            endOfDealDialog.setRotation(ActorFitUtils.computeRotation(model));
            endOfDealDialog.showIn(this);
        } else {
            endOfDealDialog.hidePromotion();
            for (int player = 0; player < model.getConfig().getPlayerCount(); player++) {
                pileViews[player].highlightAll = false;
            }
        }
        // Runs last, so pawns pick up the raise and highlight changes made above.
        pawnManager.updateAll(true, false);
    }

    @Override
    public void layout() {
        // The score strip is packed first so its size is current. Fan margin 3 becomes that size
        // minus the background's left and top insets, and the fan and pawns are laid out again
        // only when setMargin returns true.
        super.layout();

        scoreTable.pack();
        if (cardFan.setMargin(3,
                scoreTable.getWidth() - scoreTable.getBackground().getLeftWidth(),
                scoreTable.getHeight() - scoreTable.getBackground().getTopHeight())) {
            cardFan.layout();
            pawnManager.updateAll(true, false);
        }

    }

    @Override
    public void relayout() {
        // Padding area 1 reserves the fan's current bounds on the board.
        layout.setPadding(1, cardFan.getBounds());
        // Area 2 keeps the board clear of the end-turn button, which stands above the hand at the
        // bottom and reaches past the deck's height.
        layout.setPadding(2, new Rectangle(0, 32, 0, 32));
        super.relayout();
    }

    @Override
    public void start(int nextmove, boolean animate, boolean hint) {
        // Hinted deal moves are skipped when the configuration starts deals by itself
        if (hint && nextmove == model.nextDealMove && model.getConfig().hasAnyOpenSeat()) {
            return;
        }
        super.start(nextmove, animate, hint);
    }

    /**
     * Reports the board as active whatever the model's state.
     */
    @Override
    public boolean isActive() {
        return true;
    }
}
