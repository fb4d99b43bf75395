/*
 * Renders a NordiqueCrapetteGame board: it creates an empty placeholder node at depth 0 of every
 * waste, reserve, tableau and foundation slot, registers those slots in a StackLayout, and
 * recomputes the tableau and foundation positions from how many players sit on each of four sides.
 * The constructor sets the drag-drop filters and a pawn listener that plays the deal animation
 * when a card changes into a reserve slot. act runs updateLayout with animation on every call, and
 * relayout runs it without animation before the base relayout. nextIndex puts history moves that
 * target a reserve slot ahead of the base choice, but only while the "auto.foundation" preference
 * is on.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.IntArray;

import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotMap.SlotListener;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.games.NordiqueCrapetteGame;
import org.welvidex.backgammon.widgets.CardBoard;
import org.welvidex.backgammon.widgets.DragDrop;
import org.welvidex.backgammon.widgets.DragDrop.NotBlockedFilter;
import org.welvidex.backgammon.widgets.EffectActor;
import org.welvidex.backgammon.widgets.PageActor;
import org.welvidex.backgammon.widgets.PageSkin;
import org.welvidex.backgammon.widgets.PawnLayout;
import org.welvidex.backgammon.widgets.PawnManager;
import org.welvidex.backgammon.widgets.PawnPosition;
import org.welvidex.backgammon.widgets.ShadowManager.OverlapChecker;
import org.welvidex.backgammon.widgets.StackLayout;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

public final class FoundationTableauView extends CardBoard<NordiqueCrapetteGame.Definition, NordiqueCrapetteGame> {

    /**
     * Registers the "auto.foundation" flag with a default of true; nextIndex reads it back from
     * the game definition's prefs, also falling back to true.
     */
    public static void registerOptions(Preset<?> preset) {
        preset.addBool("auto.foundation", true);
    }


    public FoundationTableauView(NordiqueCrapetteGame model, SoundManager soundManager, PageSkin skin, AssetDescriptor<Sound> cardsAsset, AssetDescriptor<Sound> cardBacksAsset, AssetDescriptor<Sound> shadowAsset) {
        super(model, soundManager, skin, cardsAsset, cardBacksAsset, shadowAsset);

        //Drag Drop
        shadowManager.setOverlapTest(new OverlapChecker());
        dragDrop.moveFilter = new NotBlockedFilter();
        dragDrop.slotFilter = new DragDrop.SlotFilter(model);
        //Pawns
        pawnManager.moveListener = new SlotListener() {

            @Override
            public final void onNodeChanged(SlotNode node, int oldIndex, int changeMask, Object oldPayload) {
                // Both the old and the new node key go through slotOf, so a move that only changes
                // depth inside the same slot counts as no slot change; updatePawn's last argument
                // is true only when the slot differs.
                int oldMappedKey = model.cardTable.slotOf(oldIndex);
                int currentMappedKey = model.cardTable.slotOf(node.getKey());
                pawnManager.updatePawn(node, true, oldMappedKey != currentMappedKey);
                //card entered a reserve stack: slide it into place
                if (oldMappedKey != currentMappedKey && NordiqueCrapetteGame.isReserveIndex(currentMappedKey)) {
                    pawnLayout.applyState(node, tmpPosition);
                    PawnManager.Timeline timeline = pawnManager.timeline;
                    PawnPosition target = tmpPosition;
                    float value = timeline.getValue(node);
                    animateDeal(value, tmpPosition);
                }
            }
        };

        // Used as the number of waste/reserve pairs, the same five that createLayout and
        // updateLayout loop over.
        int maxDepth = 5;

        //waste and reserve slots
        for (int pos = 0; pos < maxDepth; pos++) {
            // Each pass adds one placeholder at depth 0 of waste slot pos and one of reserve slot
            // pos; waste placeholders all use 9, reserve ones get 12 + pos, so 12 to 16 over the
            // five passes.
            SlotNode node = new SlotNode(CardUtils.withHighFlag(9), 1);
            node.setKey(model.cardTable.encodeKey(NordiqueCrapetteGame.wasteSlots[pos], 0));
            addCard(node);

            node = new SlotNode(CardUtils.withHighFlag(12 + pos), 1);
            node.setKey(model.cardTable.encodeKey(NordiqueCrapetteGame.reserveSlots[pos], 0));
            addCard(node);

        }
        //tableau slots
        for (int t = 0; t < model.getConfig().getPlayerCount(); t++) {
            //node
            SlotNode node = new SlotNode(CardUtils.withHighFlag(9), 1);
            // One tableau placeholder per player; the loop runs to the player count, so
            // tableauSlots and foundationSlots need at least that many entries.
            node.setKey(model.cardTable.encodeKey(NordiqueCrapetteGame.tableauSlots[t], 0));
            addCard(node).addListener(new ClickListener() {
                @Override
                public final void clicked(InputEvent event, float x, float y) {
                    //ignore if not in active player selected
                    if (!isFlagSet(model.getActiveMask())) return;

                    // Passing null for both arguments cancels touch focus on every listener, so a
                    // drag in progress cannot keep going after the click.
                    getStage().cancelTouchFocusExcept(null, null);
                    // Starts the pending emptyMask move with existence checking on; if none is
                    // pending, attach(null) clears whatever move is still selected.
                    if (model.containsPending(model.emptyMask)) {
                        start(model.emptyMask, true, false);
                    } else {
                        //cancel any remaining pending move
                        attach(null);
                    }
                }
            });
            //node
            node = new SlotNode(CardUtils.withHighFlag(9), 1);
            // The foundation placeholder for player t, added right after that player's tableau
            // placeholder.
            node.setKey(model.cardTable.encodeKey(NordiqueCrapetteGame.foundationSlots[t], 0));
            addCard(node);
        }
    }

    @Override
    public final int nextIndex() {
        // Scans the history from the front and returns the first entry that has a rule value whose
        // target maps to a reserve slot; with history [a, b] where only b targets a reserve slot,
        // b is returned. If the preference is off or nothing matches, the base choice is used.
        if (((NordiqueCrapetteGame.Definition) model.getConfig().game).getPrefs().getBoolean("auto.foundation", true)) {
            IntArray stack = model.getHistory();
            for (int i = 0, n = stack.size; i < n; i++) {
                int target = stack.get(i);
                if (model.rules.hasValue(target) && NordiqueCrapetteGame.isReserveIndex(model.rules.getTarget(target))) {
                    return target;
                }
            }
        }
        return super.nextIndex();
    }


    @Override
    public final PawnLayout<SlotNode> createLayout() {
        // Each player gets a tableau and a foundation slot with identical arguments; updateLayout
        // later overwrites their position and rotation.
        StackLayout stackLayout = new StackLayout(model, boardGroup, skin);
        int t = model.getConfig().getPlayerCount();
        //build tableau stacks
        for (int x = 0; x < t; x++) {
            stackLayout.addSlot(NordiqueCrapetteGame.tableauSlots[x],
                    1, 81, true, 0, 0, 0, 1f, 0);

            stackLayout.addSlot(NordiqueCrapetteGame.foundationSlots[x],
                    1, 81, true, 0, 0, 0, 1f, 0);

        }

        //add reserve and waste stacks
        for (int k = 0; k < 5; k++) {
            // The sixth argument k - 2 places the five reserve/waste pairs at -2, -1, 0, 1, 2,
            // centred on zero; reserve and waste differ only in the boolean and the fifth and
            // seventh arguments.
            stackLayout.addSlot(NordiqueCrapetteGame.reserveSlots[k],
                    1, 22, true, 0, k - 2.f, 1, 1f, 0);
            stackLayout.addSlot(NordiqueCrapetteGame.wasteSlots[k],
                    1, 22, false, 1, k - 2.f, 0, 1f, 0);
        }

        return stackLayout;

    }

    @Override
    public final void act(float delta) {
        super.act(delta);
        // super.act runs first; updateLayout(true) then rechecks every slot position on each call
        // and animates any card that has drifted.
        updateLayout(true);
    }

    @Override
    public final void relayout() {
        // The positions are snapped without animation before super.relayout, so the base relayout
        // works with the new slot placement.
        updateLayout(false);
        super.relayout();
    }

    /**
     * Works in card-spacing units: w and h are the skin spacings in pixels, pixel margins such as
     * 16 are divided by w or h, and aspectRatio converts a height of one spacing into width units.
     */
    private void updateLayout(boolean animate) {

        float scalExtentW = 1;
        float scalExtentH = 1;

        float w = skin.getSpacingX();
        float h = skin.getSpacingY();

        float aspectRatio = w * 1.f / h;

        int t = model.getConfig().getPlayerCount();
        int n0 = model.getConfig().countOnSide(0);
        int n1 = model.getConfig().countOnSide(1);
        int n2 = model.getConfig().countOnSide(2);
        int n3 = model.getConfig().countOnSide(3);

        // The reserve row height follows the deepest waste slot but never goes below 6; waste
        // depths 3, 8, 2, 0, 1 give 8.
        int stackDepth = 6;
        for (int k = 0; k < 5; k++) {
            int depth0 = model.cardTable.getSlotCount(NordiqueCrapetteGame.wasteSlots[k]);
            if (depth0 > stackDepth) {
                stackDepth = depth0;
            }
        }

        //height of the reserve and waste rows
        float reserveStackHeight = 2
                + (stackDepth - 1) * skin.getPageHeight() / h;

        //width part left and right must be free
        float reserveStackWidth = 5
                + (n1 == 0 ? 0 : h + 16f) / w
                + (n3 == 0 ? 0 : h + 16f) / w;

        //height part top and bottom must be free
        float tableauHeight = reserveStackHeight
                + (n0 == 0 ? 0 : h + 16f) / h
                + (n2 == 0 ? 0 : h + 16f) / h;


        // Each player on a horizontal side needs two units (tableau plus foundation) with 10%
        // slack; n0 = 2 and n2 = 1 give 4.4, which loses to a reserveStackWidth of at least 5.
        float worstCaseW = Math.max(Math.max(n0, n2) * 2 * scalExtentW * 1.1f, reserveStackWidth);
        float worstCaseH = Math.max(Math.max(n1, n3) * 2 * scalExtentH * 1.1f, tableauHeight);

        float shiftX = 0.f, shiftY = 0.f;

        // Letterboxing: when the view is wider than the board, half the extra pixel width becomes
        // shiftX in units. A 10 by 8 unit board with w = h = 1 has aspect 1.25; a view aspect of
        // 1.5 gives dx = 8 * 1.5 - 10 = 2, so shiftX = 1.
        float viewAspect = getWidth() / getHeight();
        float aspectRatioBoard = (worstCaseW * w) / (worstCaseH * h);
        if (viewAspect > aspectRatioBoard) {
            //need to shift x
            float dx = worstCaseH * h * viewAspect - worstCaseW * w;
            shiftX = 0.5f * dx / w; //0.5f -> shift in local coordinate system
        }

        // The taller-view case mirrors the one above and pushes the top and bottom rows apart
        // through shiftY.
        if (viewAspect < aspectRatioBoard) {
            float dy = worstCaseW * w / viewAspect - worstCaseH * h;
            shiftY = 0.5f * dy / h;
        }

        // Places every player's tableau/foundation pair on its side; m is the player's rank along
        // that side.
        for (int k = 0; k < t; k++) {
            //side of the board
            int orientation = model.getConfig().getSide(k);
            //row index [0,n-1]
            int m = model.getConfig().getRankOnSide(k);
            StackLayout.CardSlot stackLeft = ((StackLayout) pawnLayout).findSlot(NordiqueCrapetteGame.tableauSlots[k]);
            StackLayout.CardSlot stackTop = ((StackLayout) pawnLayout).findSlot(NordiqueCrapetteGame.foundationSlots[k]);
            switch (orientation) {
                case 0:
                    //there are n0 rows (row major)
                    float offsetX0 = (worstCaseW - 2 * n0 * scalExtentW) / n0; //free space widths left
                    stackLeft.position.set(
                            //m-th row shifted along the x axis by the row index m
                            offsetX0 * 0.5f + m * (offsetX0 + 2 * scalExtentW) - worstCaseW * 0.5f + 0.5f * scalExtentW,
                            scalExtentH - reserveStackHeight - 16f / h - shiftY, 0);

                    stackLeft.rotation = 0;
                    stackTop.position.set(stackLeft.position).add(scalExtentW, 0, 0);
                    stackTop.rotation = 0;
                    break;
                case 1:
                    //there are n1 columns (column major)
                    float offset1 = (worstCaseH - 2 * n1 * aspectRatio) / n1; //free space widths left
                    stackLeft.position.set(
                            0.5f * h / w + 2.5f + 16f / w + shiftX,
                            //m-th column shifted along the y axis by the column index m
                            offset1 * 0.5f + m * (offset1 + aspectRatio) - worstCaseH * 0.5f + 0.5f * aspectRatio, 0);
                    stackLeft.rotation = 90;
                    stackTop.position.set(stackLeft.position).add(0, aspectRatio, 0);
                    stackTop.rotation = 90;
                    break;
                case 2:
                    //there are n2 columns (column major)
                    float offsetX2 = (worstCaseW - 2 * n2 * scalExtentW) / n2; //free space widths left
                    stackLeft.position.set(
                            worstCaseW - offsetX2 * 0.5f - m * (offsetX2 + 2 * scalExtentW) - worstCaseW * 0.5f - 0.5f * scalExtentW,
                            16f / h + 2 + shiftY, 0);
                    stackLeft.rotation = 0;
                    stackTop.position.set(stackLeft.position).add(-scalExtentW, 0, 0);
                    stackTop.rotation = 0;
                    break;
                case 3:
                    //there are n3 columns (column major)
                    float offset3 = (worstCaseH - 2 * n3 * aspectRatio) / n3; //free space widths left
                    stackLeft.position.set(
                            -0.5f * h / w - 2.5f - (16f / w) - shiftX,
                            //m-th column shifted along the y axis by the column index m
                            worstCaseH - offset3 * 0.5f - m * (offset3 + aspectRatio) - worstCaseH * 0.5f - 0.5f * aspectRatio, 0);
                    stackLeft.rotation = 90;
                    stackTop.position.set(stackLeft.position).add(0, -aspectRatio, 0);
                    stackTop.rotation = 90;
                    break;
                // Any other side value leaves that player's slots where they are.
                default:
                    break;
            }
        }

        // For every card whose slot id is below 12, compares the actor with its layout target and
        // moves it only if x or y is more than 0.01 off, so settled cards do not restart their
        // motion.
        for (PageActor actor : cards) {
            int mappedKey = model.cardTable.slotOf(actor.data.getKey());
            if (mappedKey < 12) {

                pawnLayout.applyState(actor.data, tmpPosition);

                if (Math.abs(actor.getX() - tmpPosition.x) > 0.01f ||
                        Math.abs(actor.getY() - tmpPosition.y) > 0.01f) {
                    //lift the pawn up
                    tmpPosition.z = -0.1f;
                    tmpPosition.apply(actor, animate ? 0.5f : 0, false, 0);
                    //update subsequent pawns:
                    SlotNode node = model.cardTable.getSlotHead(mappedKey);
                    while (node != null) {
                        pawnLayout.applyState(node, tmpPosition);
                        tmpPosition.apply((EffectActor) node.getPayloadAs(),
                                animate ? 0.5f : 0, false, 0);
                        node = node.getPrev();
                    }
                }
            }
        }
    }

}
