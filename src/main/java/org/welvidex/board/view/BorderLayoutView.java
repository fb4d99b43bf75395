/*
 * Lays out an AnimalWar card board. Each player gets a first pit in a central bar, a second pit
 * along the board edge of that player's side, and a rotated tag showing the player's icon and
 * name. relayout places the bar horizontally, and also vertically when side players exist. For
 * each layout, permute picks the order of first pits with the smallest summed squared distance to
 * the second pits, and the better arrangement is applied before the base relayout. onStateChanged
 * rewrites each tag with the card count of the player's second pit, then slides and fades the tag
 * in beside that pit's head or out again. Drag moves are refused by a RejectAllFilter, and the
 * pawn timeline is a no-op.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.Scaling;

import org.welvidex.backgammon.model.Slot;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.TableGame;
import org.welvidex.games.AnimalWar;
import org.welvidex.backgammon.widgets.CardBoard;
import org.welvidex.backgammon.widgets.DragDrop;
import org.welvidex.backgammon.widgets.Opacity;
import org.welvidex.backgammon.widgets.PageSkin;
import org.welvidex.backgammon.widgets.PawnLayout;
import org.welvidex.backgammon.widgets.PawnManager;
import org.welvidex.backgammon.widgets.ShaderLabel;
import org.welvidex.backgammon.widgets.StackLayout;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

public final class BorderLayoutView
    extends CardBoard<AnimalWar.AnimalWarSettings, AnimalWar> {

  public static void registerCardType(Preset<?> preset) {
    // Registers the preset option card.type with the two values 0 and 1.
    preset.addSet("card.type", new int[] {0, 1});
  }

  /**
   * Reused in onStateChanged for the tag position and then the slide direction, so nothing is
   * allocated per player.
   */
  private final Vector2 scratchVector = new Vector2();
  /**
   * Parallel to labels; entry i in each belongs to player i.
   */
  private final Array<Opacity.OpacityTable> cardActors;
  private final Array<Label> labels;
  private final I18NBundle bundle;

  public BorderLayoutView(AnimalWar model, SoundManager soundManager, PageSkin skin,
                          Label.LabelStyle labelStyle, com.badlogic.gdx.graphics.glutils.ShaderProgram shader,
                          AssetDescriptor<com.badlogic.gdx.audio.Sound> cardFace,
                          AssetDescriptor<com.badlogic.gdx.audio.Sound> cardBack,
                          AssetDescriptor<com.badlogic.gdx.audio.Sound> selectionIcon) {
    super(model, soundManager, skin, cardFace, cardBack, selectionIcon);
    pawnManager.timeline = new PawnManager.NoOpTimeline();
    dragDrop.moveFilter = new DragDrop.RejectAllFilter();
    cardActors = new Array<>();
    labels = new Array<>();
    // Tag strings, loaded once from the classpath as UTF-8; onStateChanged formats animal.war.info
    // from them.
    bundle = I18NBundle.createBundle(
        com.badlogic.gdx.Gdx.files.classpath("org/welvidex/bgl/ui/res/strings"), "UTF-8"
    );
    for (int i = 0; i < model.getConfig().getPlayerCount(); i++) {
      Image icon = new Image(model.getConfig().getPlayer(i).getIcon(), Scaling.fit);
      Label label = new ShaderLabel(shader, model.getConfig().getPlayer(i).getName(), labelStyle);
      label.setAlignment(Align.center);
      label.setFontScale(0.75f);
      label.getColor().a = 0.75f;
      Opacity.OpacityTable ct = new Opacity.OpacityTable();
      ct.setOpacity(3f);
      // Transform is on so the rotation by side*90 below applies to the table's children.
      ct.setTransform(true);
      ct.add(icon).row();
      // Wrapped at a card's width, so the tags of decks that lie side by side do not run together.
      label.setWrap(true);
      ct.add(label).width(skin.getSpacingX()).center().expand().row();
      ct.pack();
      // Origin 1 is Align.center, so the tag turns about its middle: side 1 by 90 degrees, side 3
      // by 270.
      ct.setOrigin(1);
      ct.setRotation(model.getConfig().getSide(i) * 90);
      ct.setTouchable(Touchable.disabled);
      boardGroup.addActor(ct);
      cardActors.add(ct);
      labels.add(label);
    }
    addListener(new com.badlogic.gdx.scenes.scene2d.utils.ClickListener() {
      @Override
      public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
        // After game over with something pending, a tap replays from the first history entry
        // unless the state handler is already running. Otherwise, while the active flag is set, a
        // tap not handled by a card calls attach(null).
        if (BorderLayoutView.this.model.isGameOver() && BorderLayoutView.this.model.hasPending()) {
          if (!stateHandler.isEnabled()) {
            BorderLayoutView.this.start(BorderLayoutView.this.model.getHistory().first(), true, false);
          }
        } else if (BorderLayoutView.this.isFlagSet(BorderLayoutView.this.model.getActiveMask()) && !event.isHandled()) {
          attach((Slot) null);
        }
      }
    });
  }

  @Override
  public void onStateChanged() {
    super.onStateChanged();
    for (int i = 0; i < model.getConfig().getPlayerCount(); i++) {
      // Card count of player i's second pit. Zero shows the bare name; any other count shows the
      // formatted info line.
      int count = model.cardTable.getSlotCount(AnimalWar.secondPits[i]);
      if (count == 0) {
        labels.get(i).setText(model.getConfig().getPlayer(i).getName());
      } else {
        labels.get(i).setText(bundle.format("animal.war.info",
            model.getConfig().getPlayer(i).getName(),
            count
        ));
      }
      Opacity.OpacityTable ct = cardActors.get(i);
      // Sized again to the text, which takes two lines with the count, and turned about its new middle.
      ct.pack();
      ct.setOrigin(1);
      // Stays -1 when the second pit has no head. Otherwise it takes the rank lookup's result, and
      // the tag is centred on the head's layout position plus half a card in each axis.
      int index = -1;
      SlotMap.SlotNode head = model.cardTable.getSlotHead(AnimalWar.secondPits[i]);
      if (head != null) {
        index = model.findSlotWithRank(head.getKey());
        pawnLayout.applyState(head, tmpPosition);
        scratchVector.set(tmpPosition.x, tmpPosition.y);
        scratchVector.add(skin.getSpacingX() * 0.5f, skin.getSpacingY() * 0.5f);
        ct.setPosition(scratchVector.x, scratchVector.y, 1);
      }
      // Old slides are cleared before new ones are queued, so repeated state changes do not stack
      // animations on one tag.
      ct.clearActions();
      // Slide vector is (0,1) turned by side*90 and scaled to half a card height: side 0 gives (0,
      // h/2), side 1 gives (-h/2, 0).
      scratchVector.set(0, 1);
      scratchVector.rotate(model.getConfig().getSide(i) * 90);
      scratchVector.scl(skin.getSpacingY() / 2);
      if (index != -1) {
        // A tag that is not fully opaque is pulled back by the vector, then slid onto its spot
        // while fading in over 0.5 s. A fully opaque tag simply stays where it was placed.
        if (ct.getColor().a < 1f) {
          ct.moveBy(-scratchVector.x, -scratchVector.y);
          ct.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.moveBy(scratchVector.x, scratchVector.y, 0.5f, Interpolation.pow2Out));
          ct.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn(0.5f, Interpolation.fade));
        }
      } else {
        // With no head, the tag slides back by the vector and fades out over 0.5 s.
        ct.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.moveBy(-scratchVector.x, -scratchVector.y, 0.5f, Interpolation.pow2Out));
        ct.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut(0.5f, Interpolation.fade));
      }
    }
  }

  @Override
  public PawnLayout<SlotMap.SlotNode> createLayout() {
    StackLayout terrain = new StackLayout((TableGame) model, boardGroup, skin);
    int n = model.getConfig().getPlayerCount();
    // Each pit can hold every card in the game, that is, the player count times the per-player
    // card count. First and second pits differ only in the fifth slot argument.
    int maxSlots = n * model.getCardCount();
    for (int i = 0; i < n; i++) {
      terrain.addSlot(AnimalWar.firstPits[i], 0, maxSlots, false, 1, 0, 0, 1, 0);
      terrain.addSlot(AnimalWar.secondPits[i], 0, maxSlots, false, 0, 0, 0, 1, 0);
    }
    return terrain;
  }

  @Override
  public void relayout() {
    int n = model.getConfig().getPlayerCount();
    int[] perm = new int[n];
    int[] bestX = new int[n];
    int[] bestY = new int[n];
    for (int i = 0; i < perm.length; i++) {
      perm[i] = i;
    }

    // Keep the vertical arrangement only when its best assignment is not worse
    positionCards(perm, true);
    // Each swap in permute is undone, so perm is back in identity order afterwards and can be
    // reused for the vertical try. baseCost is the horizontal arrangement's best cost, and bestX
    // holds its order.
    float baseCost = permute(perm, 0, Float.MAX_VALUE, bestX);
    boolean horizontalNext = true;
    // The vertical bar is tried only when the number of open seats is not exactly one and at least
    // one player sits on side 1 or 3.
    if (model.getConfig().countOpenSeats() != 1 && model.getConfig().countOnSide(1) + model.getConfig().countOnSide(3) > 0) {
      positionCards(perm, false);
      horizontalNext = baseCost < permute(perm, 0, Float.MAX_VALUE, bestY);
    }
    // Placement is rerun with the chosen order, so each first pit i lands at bar position bestX[i]
    // or bestY[i].
    positionCards(horizontalNext ? bestX : bestY, horizontalNext);
    super.relayout();
  }

  // Tries every order of the first pits and keeps the one closest to the second pits
  private float permute(int[] arr, int k, float globalMin, int[] bestPerm) {
    // At the leaf (k == n-1), arr[i] is the bar position compared against player i's second pit.
    // This relies on the first pits having been placed in identity order. Only a strictly lower
    // cost is copied into bestPerm, so among ties the first order found wins; 4 players means 24
    // orders. With no players, k never equals n-1 and globalMin comes back unchanged.
    int n = arr.length;
    if (k == n - 1) {
      float cost = 0;
      for (int i = 0; i < arr.length; i++) {
        StackLayout.CardSlot s1 = ((StackLayout) pawnLayout).findSlot(AnimalWar.firstPits[arr[i]]);
        StackLayout.CardSlot s2 = ((StackLayout) pawnLayout).findSlot(AnimalWar.secondPits[i]);
        float dx = s1.position.x - s2.position.x;
        float dy = s1.position.y - s2.position.y;
        cost += dx * dx + dy * dy;
      }
      if (cost < globalMin) {
        globalMin = cost;
        System.arraycopy(arr, 0, bestPerm, 0, arr.length);
      }
    } else {
      // Each remaining element is swapped into place k before recursing and swapped back
      // afterwards, so arr is restored on return.
      for (int i = k; i < n; i++) {
        int tmp = arr[i];
        arr[i] = arr[k];
        arr[k] = tmp;
        globalMin = permute(arr, k + 1, globalMin, bestPerm);
        tmp = arr[i];
        arr[i] = arr[k];
        arr[k] = tmp;
      }
    }
    return globalMin;
  }

  private void positionCards(int[] perm, boolean horizontal) {
    // x values are set as multiples of card width and y values as multiples of card height, which
    // is why pixel sizes below are divided by cardWidth or cardHeight.
    float cardWidth = skin.getSpacingX();
    float cardHeight = skin.getSpacingY();
    // vGap is one card width plus 10%, in pixels. hGap is that spacing expressed in card heights,
    // used for cards standing along a side.
    float vGap = cardWidth * 1.1f;
    float hGap = vGap / cardHeight;
    int n_b = model.getConfig().countOnSide(0);
    int n_l = model.getConfig().countOnSide(1);
    int n_t = model.getConfig().countOnSide(2);
    int n_r = model.getConfig().countOnSide(3);

    // The bar holding the first pits is n spaced cards long and a card height plus four gaps
    // thick. y0delta is its horizontal extent in card widths and x0delta its vertical extent in
    // card heights; the two swap when the bar stands vertical.
    float dstBarW = vGap * model.getConfig().getPlayerCount();
    float dstBarH = cardHeight + 4 * skin.getGap();
    float y0delta = horizontal ? dstBarW / cardWidth : dstBarH / cardWidth;
    float x0delta = horizontal ? dstBarH / cardHeight : dstBarW / cardHeight;
    float fullHeight = x0delta + (n_b == 0 ? 0 : cardHeight + 16) / cardHeight
        + (n_t == 0 ? 0 : cardHeight + 16) / cardHeight;

    // Content width is the larger of side columns plus bar, or the longer top or bottom row at 1.1
    // per card. Content height is the larger of the stacked rows plus bar, or the longer side
    // column.
    float maxDstWd = Math.max(
        (n_l == 0 ? 0 : cardHeight + 16) / cardWidth + y0delta + (n_r == 0 ? 0 : cardHeight + 16) / cardWidth,
        Math.max(n_b, n_t) * 1.1f);
    float maxDstHt = Math.max(fullHeight, Math.max(n_l, n_r) * hGap);

    float ar_dst = getWidth() / getHeight();
    float ar_max_dst = (maxDstWd * cardWidth) / (maxDstHt * cardHeight);
    float dx = 0;
    float dy = 0;
    // When the view is wider than the content, dx is half the spare width in card widths and
    // pushes the side columns outward; when it is taller, dy does the same for the top and bottom
    // rows. For example, content 1000 by 800 px in a 2000 by 1000 view gives dx = (800*2 - 1000)/2
    // = 300 px, divided by card width.
    if (!(ar_dst <= ar_max_dst)) {
      dx += (maxDstHt * cardHeight * ar_dst - maxDstWd * cardWidth) * 0.5f / cardWidth;
    }
    if (!(ar_dst >= ar_max_dst)) {
      dy += (maxDstWd * cardWidth / ar_dst - maxDstHt * cardHeight) * 0.5f / cardHeight;
    }
    int n = model.getConfig().getPlayerCount();
    for (int i = 0; i < n; i++) {
      StackLayout.CardSlot card = ((StackLayout) pawnLayout).findSlot(AnimalWar.firstPits[i]);
      // Centres the bar around 0: with n = 4, positions 0 to 3 give -1.65, -0.55, 0.55 and 1.65
      // card widths.
      float barOffset = (perm[i] - n * 0.5f + 0.5f) * 1.1f;
      float down = skin.getGap() * 2f / cardHeight;
      if (horizontal) {
        card.position.set(barOffset, down, 0);
        card.rotation = 0;
      } else {
        card.position.set(-down, barOffset * cardWidth / cardHeight, 0);
        card.rotation = 90;
      }
      card = ((StackLayout) pawnLayout).findSlot(AnimalWar.secondPits[i]);
      int side = model.getConfig().getSide(i);
      int index = model.getConfig().getRankOnSide(i);
      switch (side) {
        case 0: { // Bottom
          // Spare width is split so each card gets half a gap on either side. With maxDstWd 4.4
          // and two bottom cards, gap is 1.1 and ranks 0 and 1 land at x -1.1 and 1.1. The row
          // sits below the bar by half the bar, half a card, 16 px and dy.
          float gap = (maxDstWd - n_b * 1.1f) / n_b;
          card.position.set(
              gap * 0.5f + index * (gap + 1.1f) - maxDstWd * 0.5f + 1.1f * 0.5f,
              (-0.5f - x0delta * 0.5f) - 16f / cardHeight - dy, 0
          );
          card.rotation = 0;
          break;
        }
        case 1: { // Right
          // This column sits at positive x, past the bar by half its width, half a rotated card,
          // 16 px and dx; ranks run upward in steps of hGap.
          float gap = (maxDstHt - n_l * hGap) / n_l;
          card.position.set(
              0.5f * cardHeight / cardWidth + y0delta * 0.5f + 16f / cardWidth + dx,
              gap * 0.5f + index * (gap + hGap) - maxDstHt * 0.5f + hGap * 0.5f, 0
          );
          card.rotation = 90;
          break;
        }
        case 2: { // Top
          float gap = (maxDstWd - n_t * 1.1f) / n_t;
          // Top row mirrors the bottom, with rank 0 at the right end.
          card.position.set(
              maxDstWd - gap * 0.5f - index * (gap + 1.1f) - maxDstWd * 0.5f - 1.1f * 0.5f,
              x0delta * 0.5f + 0.5f + 16f / cardHeight + dy, 0
          );
          card.rotation = 0;
          break;
        }
        case 3: { // Left
          float gap = (maxDstHt - n_r * hGap) / n_r;
          // Mirrors the side 1 column at negative x, with rank 0 at the top.
          card.position.set(
              -0.5f * cardHeight / cardWidth - y0delta * 0.5f - 16f / cardWidth - dx,
              maxDstHt - gap * 0.5f - index * (gap + hGap) - maxDstHt * 0.5f - hGap * 0.5f, 0
          );
          card.rotation = 90;
          break;
        }
        default:
          break;
      }
    }
  }
}
