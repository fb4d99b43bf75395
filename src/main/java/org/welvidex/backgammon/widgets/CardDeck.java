/*
 * Lays out one player's hand as a fanned, multi-row spread of cards inside a scene2d widget, with
 * the player's name label, icon and an extra content table above the cards. applyState is the
 * PawnLayout hook that sets each card's position, rotation, z order and face-up state from its
 * rank among the nodes linked to it. act and layout call arrangeCards, which sizes, scales and
 * eases the shared cardGroup container toward a best-fit target every frame. Both pick a row count
 * by adding rows while the fit scale keeps growing. Card size comes from the style's spacing and
 * is re-read whenever the style's slot count changes.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Scaling;

import java.util.Comparator;

import org.welvidex.backgammon.model.Slot;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.dpifont.SnappingLabel;

public class CardDeck extends WidgetGroup implements Disposable, PawnLayout {

    /**
     * Container supplied by the style; applyState parents every card to it and arrangeCards
     * positions and scales it as a whole, so a card's on-screen size is its own scale times this
     * group's scale.
     */
    private final com.badlogic.gdx.scenes.scene2d.Group cardGroup;
    private final Table cardTable;
    /**
     * Holds the actors added through addContent; it sits inside cardTable, which arrangeCards
     * places above the cards.
     */
    public final Table contentTable;
    private final Image cardImage;
    private final Label countLabel;

    private final BoardSlots style;
    private final TableGame<?> context;
    private final int playerIndex;
    /**
     * Only used to fetch cardGroup from the style.
     */
    private final int cardCount = 52;
    /**
     * Card-table slot shown by this deck: applyState lays out nodes whose slot equals it, and
     * arrangeCards sizes for that slot's count.
     */
    private final int deckIndex;

    /**
     * Last style slot count seen; act compares against it to know when card spacing must be
     * re-read.
     */
    private int cachedCount;
    private final float cardSpacing = 0.85f; // overlap ratio for fanned cards (0.15 = 15% overlap)
    private final float cardOverlap = 0.1f; // extra height added below the rows (10% of cardHeight)
    private final float fanSpread = 0.4f; // vertical spread for multi-row layout (40% of cardHeight)
    public float scale = 1.0f; // visual scale factor (1 = normal size)
    private float baseY = 0.53f; // base z order of the cards
    private float cardWidth;
    private float cardHeight;
    private final Comparator<SlotMap.SlotNode> comparator;
    /**
     * Slot index handled by the second branch of applyState.
     */
    private int dragIndex = -1;
    /**
     * Starts false, and setRaised returns early when asked for the state it already has.
     */
    private boolean raised = false;
    /**
     * When true, applyState shows every card of this deck face up, whatever the player or
     * preferences.
     */
    public boolean highlightAll = false;
    /**
     * Set by setCardsVisible; arrangeCards reserves a label column only while it is true.
     */
    private boolean cardsVisible = true;
    /**
     * Rank 0's row sits at the bottom normally and at the top when this is true, with the other
     * rows stacked away from it.
     */
    private boolean reversed = false;
    /**
     * Fraction of half a scaled card height added to every card's y in applyState; half of it also
     * grows the group height in arrangeCards.
     */
    public float hoverOffset = 0f;
    private final boolean singleHand;

    public CardDeck(TableGame<?> context, int playerIndex, int deckIndex, BoardSlots style, Label.LabelStyle labelStyle, Comparator<SlotMap.SlotNode> fcmp) {
        setName("CardDeck #" + playerIndex);

        this.deckIndex = deckIndex;
        this.style = style;
        this.context = context;
        this.playerIndex = playerIndex;
        // Card width and height are the style's slot spacing; act re-reads both when the slot
        // count changes.
        this.cachedCount = style.getSlotCount();
        this.cardWidth = style.getSpacingX();
        this.cardHeight = style.getSpacingY();
        this.comparator = fcmp;
        this.singleHand = context.getConfig().getPlayerCount() == 1;

        this.cardImage = new Image(context.getConfig().getPlayer(this.playerIndex).getIcon(), Scaling.fit);
        cardImage.pack();
        cardImage.setOrigin(4); // bottom
        cardImage.setScale(0.5f);

        countLabel = new SnappingLabel(context.getConfig().getPlayer(this.playerIndex).getName(), labelStyle);
        countLabel.setAlignment(1); // center
        countLabel.pack();

        cardGroup = style.getSlot(cardCount);
        cardGroup.setName("PlayerDeck #" + playerIndex + " cards");

        cardTable = new Table();
        // content changes only invalidate the content table itself, not the whole deck
        contentTable = new Table() {
            @Override
            public final void invalidateHierarchy() {
                super.invalidate();
            }
        };
        // The content table expands and centres inside cardTable, whose size arrangeCards sets
        // each frame.
        cardTable.add(contentTable).expand().center().row();
        // Add order sets draw order: content table first, then the cards, then the label, with the
        // icon drawn on top.
        addActor(cardTable);
        addActor(cardGroup);
        addActor(countLabel);
        addActor(cardImage);

        // Because raised starts false and setRaised skips unchanged states, calling true then
        // false forces the lowered branch to run, which clears actions and starts scaling the icon
        // from 0.5 to 0.3.
        setRaised(true);
        setRaised(false);
    }

    @Override
    public void dispose() {
        // The style-supplied group is disposed only when it implements Disposable.
        if (cardGroup instanceof Disposable) {
            ((Disposable) cardGroup).dispose();
        }
    }

    public final void addContent(com.badlogic.gdx.scenes.scene2d.Actor actor) {
        contentTable.add(actor);
    }

    public final void setCardsVisible(boolean visible) {
        // Hiding the cards also hides the name label and icon, and arrangeCards then stops
        // reserving width for the label.
        this.cardsVisible = visible;
        countLabel.setVisible(visible);
        cardImage.setVisible(visible);
    }

    /** Returns the total width needed to fit {@code perRow} cards at the current scale. */
    private float cardWidthFor(int perRow) {
        // Each card after the first adds cardSpacing of a card width: with cardWidth 100 at scale
        // 1, three cards need 100 * (1 + 2 * 0.85) = 270.
        return cardWidth * scale * (1f + (perRow - 1) * cardSpacing);
    }

    @Override
    public float getPrefWidth() {
        // Room for one row of 7 cards beside the label: with cardWidth 100 at scale 1 that is 610
        // plus the label's preferred width.
        return cardWidthFor(7) + countLabel.getPrefWidth();
    }

    @Override
    public float getPrefHeight() {
        // One scaled card tall; extra rows chosen later shrink the cards to fit rather than grow
        // the widget.
        return cardHeight * scale * 1f;
    }

    //-- PawnLayout

    @Override
    public final void applyState(Slot node, PawnPosition out) {
        SlotMap.SlotNode n = (SlotMap.SlotNode) node;
        // Only nodes whose card-table slot equals deckIndex or dragIndex are changed; any other
        // node leaves out untouched.
        int idx = context.cardTable.slotOf(n.getKey());
        if (idx == deckIndex) {
            out.reset();
            out.scaleX = out.scaleY = this.scale;
            out.visible = true;
            out.parent = cardGroup;

            // Opponent hands are hidden unless the hide.hand preference is off; it counts as true
            // when unset.
            boolean hideOpponentCards = context.getConfig()
                .game.getPrefs().getBoolean("hide.hand", true);
            // Only selectable players count as human, so only their cards can be raised as pending
            // or shown by the human face rule.
            boolean human = context.getConfig().getPlayer(playerIndex).isSelectable();

            // rank of current item inside slot node
            int rank = 0, all = 1;
            // Walks both directions of the node's list: all ends as the list length including this
            // node, and rank as how many nodes compare greater than it, so rank 0 is the top card
            // and equal nodes share a rank.
            SlotMap.SlotNode cur = n;
            while ((cur = cur.getPrev()) != null) {
                if (comparator.compare(cur, n) > 0) rank++;
                all++;
            }
            cur = n;
            while ((cur = cur.getNext()) != null) {
                if (comparator.compare(cur, n) > 0) rank++;
                all++;
            }

            // pick the row count giving the largest fit scale
            float oldFit = 0f;
            int oldIndex = 0;
            // Adds one row per pass while the fit scale grows; fit is capped at 1, so the first
            // row count reaching full size wins. With 10 cards, cardWidth 100, cardHeight 140,
            // scale 1 and a 400 by 300 widget: 1 row fits 0.46, 2 rows 0.91, 3 rows of 4 reach
            // 1.0, and 4 rows give only 0.93, so the loop steps back to 3.
            while (true) {
                oldIndex++;
                int pr = Math.max(1, MathUtils.ceil((float) all / oldIndex));
                float wf = cardWidthFor(pr);
                // Height needed is one card plus a 10% margin, plus fanSpread of a card for each
                // extra row.
                float rs = cardHeight * scale * ((oldIndex - 1) * fanSpread + 1.1f);
                float fit = Math.min(1f, Math.min(getWidth() / wf, getHeight() / rs));
                // pr is at least 1, so only the fit comparison decides; a first fit of 0 still
                // leaves oldIndex at 1.
                if (fit > oldFit && pr > 0)
                    oldFit = fit;
                else {
                    oldIndex = Math.max(1, oldIndex - 1); // restore previous valid rows count
                    break;
                }
            }

            int perRow = Math.max(1, MathUtils.ceil((float) all / oldIndex));

            out.x = 0;
            out.y = 0;
            // Uses all before the row loop shrinks it; lower rank gives higher z, so of 10 cards
            // rank 0 sits at baseY + 0.10 and rank 9 at baseY + 0.01.
            out.z = baseY + (all - rank) * 0.01f; // increase z order

            // When reversed, the first row starts at the top of the stack and later rows step
            // downward from there.
            if (reversed) {
                out.y += (oldIndex - 1) * cardHeight * scale * fanSpread;
            }

            // find row and position in the row
            while (rank >= perRow) {
                if (reversed) {
                    out.y -= cardHeight * scale * fanSpread;
                } else {
                    out.y += cardHeight * scale * fanSpread;
                }
                // Each full row ahead of this card moves it one row step and comes off both rank
                // and all, leaving rank as the place inside its row and all as the cards from its
                // row on. With perRow 4, rank 9 of 10 ends in the third row at rank 1 with all 2.
                rank -= perRow;
                all -= perRow;
            }

            // last row
            if (all < perRow) {
                // A short last row is centred by moving it half a step per missing card: 2 cards
                // in a row of 4 start 85 units in at cardWidth 100.
                out.x = (perRow - all) * (cardWidth * 0.5f * cardSpacing * scale); // center last-row packed card
                perRow = all;
            }

            // angleStep runs from -1 for the row's first card to 1 for its last, tilting cards
            // from +5 to -5 degrees, and the cosine term lowers both ends by a tenth of a scaled
            // card height, bending the row into an arc; a lone card stays flat.
            float angleStep = perRow == 1 ? 0f : (float) (rank * 2) / (perRow - 1f) - 1f;
            out.rotation = perRow == 1 ? 0 : -5 * angleStep;
            out.x += rank * cardWidth * cardSpacing * scale;
            out.y += (MathUtils.cosDeg(angleStep * 90) - 1) * cardHeight * scale * 0.1f;

            out.x -= cardWidth * (1f - this.scale) * 0.5f; // center when scale < 1
            out.y += hoverOffset * cardHeight * this.scale * 0.5f; // apply hover offset

            // raise pending cards of the active player
            boolean activePlayer = !context.isFinished() && (context.getActiveMask() & (1 << playerIndex)) != 0;
            // The player is active only while the game is unfinished and its bit is set in the
            // active mask; pending cards of an active human then lift by a tenth of the unscaled
            // card height. Faces are shown when highlightAll or the node's toggle is on, or for a
            // human whose hand is the only one, who is active, or whose hand the preference does
            // not hide.
            if (human && activePlayer && isPending(n)) {
                out.y += cardHeight * 0.1f;
            }

            // face visibility
            out.flipped = highlightAll || ToggleActor.isStateOn(n) || (human && (singleHand || activePlayer || !hideOpponentCards));
        } else if (idx == dragIndex) {
            // Nodes in the dragIndex slot sit face up and unrotated, centred horizontally on the
            // group one card height below it, at z 0 beneath the hand.
            out.reset();
            out.scaleX = out.scaleY = this.scale;
            out.parent = cardGroup;
            out.visible = true;

            out.x = cardGroup.getWidth() * 0.5f;
            out.y = -cardHeight;
            out.z = 0f;
            out.rotation = 0f;
            out.flipped = true;
        }
    }

    /**
     * True if {@code item} is the card of a move in the history
     */
    protected boolean isPending(SlotMap.SlotNode item) {
        // Scans the whole history, skips events without a value in rules, and returns true at the
        // first event whose rules node is this card's key; an empty history gives false.
        for (int i = 0; i < context.getHistory().size; i++) {
            final int eventId = context.getHistory().get(i);
            if (context.rules.hasValue(eventId)) {
                if (context.rules.getNode(eventId) == item.getKey()) return true;
            }
        }
        return false;
    }

    public final void setRaised(boolean raised) {
        if (this.raised == raised) return;

        this.raised = raised;

        // Clearing first keeps a still-running scale action from competing with the new one.
        cardImage.clearActions();
        if (raised) {
            // Raising grows the icon to 0.4 over 0.75 s and moves the whole deck to the front of
            // its parent.
            cardImage.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo(0.4f, 0.4f, 0.75f, Interpolation.pow2Out));
            toFront();
        } else {
            cardImage.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo(0.3f, 0.3f, 0.75f, Interpolation.pow2Out));
        }
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // A changed slot count means the spacing may have changed, so card size is re-read and the
        // layout invalidated; arrangeCards still runs every frame to keep easing toward its
        // target.
        if (cachedCount != style.getSlotCount()) {
            cachedCount = style.getSlotCount();
            cardWidth = style.getSpacingX();
            cardHeight = style.getSpacingY();
            invalidateHierarchy();
        }
        arrangeCards(delta);
    }

    private void arrangeCards(float delta) {
        // Pick the row count giving the largest fit scale; a single card per row
        // is only accepted as the first candidate.
        int deckSize = context.cardTable.getSlotCount(deckIndex);

        float bestScale = 0f;
        int bestRows = 0;
        while (true) {
            bestRows++;
            int pr = Math.max(1, MathUtils.ceil((float) deckSize / bestRows));
            float wNeeded = cardWidthFor(pr);
            float hNeeded = cardHeight * scale * ((bestRows - 1) * fanSpread + 1.1f);
            float fit = Math.min(1f, Math.min(getWidth() / wNeeded, getHeight() / hNeeded));
            // Since pr is at least 1, the loop stops when the fit stops growing, or when a
            // candidate with one card per row follows an accepted one; with 3 cards it tries 1 and
            // 2 rows and stops at 3, so at most 2 rows are used.
            if (!(fit > bestScale) || pr <= 1 && (pr != 1 || bestScale != 0f)) {
                break;
            }
            bestScale = fit;
        }
        // The loop always stops one past the chosen count, so step back; max keeps 1 row for an
        // empty deck or a zero-sized widget.
        bestRows = Math.max(1, bestRows - 1);
        int bestPerRow = Math.max(1, MathUtils.ceil((float) deckSize / bestRows));

        // Reserve width for the count label on the left so it doesn't overlap
        // the card group, only when both fit side by side.
        float availableWidth = getWidth();
        float contentW = cardWidthFor(bestPerRow);
        float labelReserve;
        if (cardsVisible) {
            labelReserve = countLabel.getWidth();
        } else {
            labelReserve = 0f;
        }
        // The label keeps its own column only if it fits beside the cards at the target scale;
        // otherwise it moves above the cards and they get the full width.
        if (contentW * bestScale + labelReserve > availableWidth) {
            labelReserve = 0f;
        } else {
            availableWidth -= labelReserve;
        }

        // Smooth interpolate scale, position and size (clamped lerp alpha to avoid >1)
        float lerpAlpha = Math.min(1f, delta * 10f);
        // Each frame closes a fraction 10 * delta of the gap to the target, about 17% at 60 fps,
        // while layout passes delta 1 so everything snaps.
        float finalScale = MathUtils.lerp(cardGroup.getScaleX(), bestScale, lerpAlpha);
        // Cards are centred in the width left after the label column, then shifted right past it.
        float cx = Math.max(0, availableWidth - contentW * finalScale) * 0.5f + labelReserve;
        // The group hangs below the widget's bottom edge by 60% of a scaled card height.
        float cy = -cardHeight * scale * finalScale * 0.6f;
        // Covers the first card, a fanSpread step per extra row, the overlap margin and half the
        // hover offset.
        float targetCardGroupH = cardHeight * scale * ((bestRows - 1) * fanSpread + 1f + cardOverlap
            + hoverOffset * 0.5f
        );

        float newX = MathUtils.lerp(cardGroup.getX(), cx, lerpAlpha);
        float newY = MathUtils.lerp(cardGroup.getY(), cy, lerpAlpha);
        float threshold = 0.001f;
        boolean layoutChanged = false;
        // Compared before setSize replaces the size; changes under 0.001 count as settled, so
        // frame requests stop once the easing converges.
        if (Math.abs(contentW - cardGroup.getWidth()) > threshold || Math.abs(targetCardGroupH - cardGroup.getHeight()) > threshold) {
            layoutChanged = true;
        }
        if (Math.abs(newX - cardGroup.getX()) > threshold || Math.abs(newY - cardGroup.getY()) > threshold) {
            layoutChanged = true;
        }
        if (Math.abs(finalScale - cardGroup.getScaleX()) > threshold) {
            layoutChanged = true;
        }
        cardGroup.setPosition(newX, newY);
        cardGroup.setSize(contentW, targetCardGroupH);
        cardGroup.setScale(finalScale);

        // the cardTable holds the extra content placed above the cards
        cardTable.setSize(cardGroup.getWidth() * finalScale, contentTable.getPrefHeight());
        // The content sits 16 scaled units above the top of the cards.
        // A card of scale below 1 shrinks about its middle: its top stands cardHeight * (1 - scale) / 2 above the group's.
        cardTable.setPosition(newX, newY + (targetCardGroupH + cardHeight * (1f - scale) * 0.5f) * finalScale + finalScale * 16f);

        // Position count label: in the reserved left area (if any), or on top of the cards
        float countLabelYpos = labelReserve == 0
            ? cy + (targetCardGroupH + cardHeight * (1f - scale) * 0.5f) * bestScale
            : 0;

        // Without a label column the label rests on the top edge of the cards at the target scale;
        // with one it sits at y 0, centred in the space left of the cards.
        float countLabelX = Math.max(0, cx - countLabel.getWidth()) * 0.5f;
        float newLabelX = MathUtils.lerp(countLabel.getX(), countLabelX, lerpAlpha);
        float newLabelY = MathUtils.lerp(countLabel.getY(), countLabelYpos, lerpAlpha);
        if (Math.abs(newLabelX - countLabel.getX()) > threshold || Math.abs(newLabelY - countLabel.getY()) > threshold) {
            layoutChanged = true;
        }

        countLabel.setPosition(newLabelX, newLabelY, 12); // bottom-left
        // The icon stands on the label's top edge, centred on it, so it follows the label's eased
        // position.
        cardImage.setPosition(countLabel.getX() + countLabel.getWidth() * 0.5f,
            countLabel.getY() + countLabel.getHeight(),
            4); // bottom

        // request another frame while the layout is still moving
        if (layoutChanged) {
            com.badlogic.gdx.Gdx.graphics.requestRendering();
        }
    }

    @Override
    public void layout() {
        // Repacks the label so its width is current, then runs arrangeCards with delta 1, whose
        // clamped easing alpha places everything at its target at once; arrangeCards then replaces
        // the height set on cardGroup here.
        countLabel.pack();
        cardGroup.setHeight(getHeight());
        arrangeCards(1f);
    }

    @Override
    public final Rectangle computeOffsetBounds(com.badlogic.gdx.scenes.scene2d.Group actor, Rectangle targetRect) {
        // Both branches return the given rectangle unchanged, so the deck adds no offset of its
        // own.
        if (actor != this) {
            return targetRect;
        } else {
            return targetRect;
        }
    }

    @Override
    public final Rectangle computeBounds(com.badlogic.gdx.scenes.scene2d.Group actor, Rectangle targetRect) {
        // Returns the given rectangle unchanged in either branch.
        if (actor != this) {
            return targetRect;
        } else {
            return targetRect;
        }
    }

    @Override
    public final Vector2 computePosition(com.badlogic.gdx.scenes.scene2d.Group actor, Vector2 target) {
        // Returns the given vector unchanged in either branch.
        if (actor != this) {
            return target;
        } else {
            return target;
        }
    }
}
