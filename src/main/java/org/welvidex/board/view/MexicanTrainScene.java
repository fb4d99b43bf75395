/*
 * Draws a Mexican Train domino table with scene2d. Each player has a vertical rail, and one more
 * rail holds the shared train. Every rail has a header card with an arrow, and the scene also
 * shows the player hands, a score sidebar and an end-of-deal score dialog. Tile positions come
 * from a LayoutChain: TrainLayout stacks train tiles upward along the rails, and the hands and the
 * train holder join the same chain. Model callbacks mostly set dirty bits, and act then
 * repositions pawns, preview tiles and header groups once per frame. Taps, drags and buttons all
 * submit moves through start.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Bezier;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.Scaling;

import org.welvidex.games.MexicanTrainGame;
import org.welvidex.backgammon.model.IntValueArray;
import org.welvidex.backgammon.model.PairUtils;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.Slot;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.model.SlotMap.SlotNode;
import org.welvidex.backgammon.widgets.AbstractCardBoard;
import org.welvidex.backgammon.widgets.CardDeck;
import org.welvidex.backgammon.widgets.LayoutChain;
import org.welvidex.backgammon.widgets.DiceTheme;
import org.welvidex.backgammon.widgets.DieActor;
import org.welvidex.backgammon.widgets.DieWidget;
import org.welvidex.backgammon.widgets.DragDrop;
import org.welvidex.backgammon.widgets.EffectActor;
import org.welvidex.backgammon.widgets.ActorComparators;
import org.welvidex.backgammon.widgets.Opacity;
import org.welvidex.backgammon.widgets.PawnManager;
import org.welvidex.backgammon.widgets.PawnPosition;
import org.welvidex.backgammon.widgets.Popup;
import org.welvidex.backgammon.widgets.PawnLayout;
import org.welvidex.backgammon.widgets.ScoreTable;
import org.welvidex.backgammon.widgets.ShadowManager;
import org.welvidex.backgammon.widgets.SideDeckLayout;
import org.welvidex.backgammon.widgets.StatusTable;
import org.welvidex.backgammon.widgets.ViewPanZoom;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

/**
 * As a SlotListener it only marks the layout dirty in onNodeChanged. As a ValueListener it is
 * registered on turnState in the constructor and removed in dispose, and it refreshes the pip
 * badges.
 */
public final class MexicanTrainScene extends AbstractCardBoard<MexicanTrainGame.MexicanTrainRules, MexicanTrainGame> implements SlotMap.SlotListener, IntValueArray.ValueListener
{

   /**
    * Tiles the rail texture upward from 8 units above this actor's y to the top edge of the scene.
    * The rail is centered in a column that is spacingX wide.
    */
   final class RailDrawer extends Actor implements Opacity
   {
      private float opacity;
      private final Vector2 top = new Vector2();
      private final TextureAtlas.AtlasRegion region;

      RailDrawer(final TextureAtlas.AtlasRegion region)
      {
         this.region = region;
      }

      @Override
      public void draw(final Batch batch, final float parentAlpha)
      {
         batch.setColor(1, 1, 1, parentAlpha);

         // Centers the texture on the column. For example, with spacingX 64 and a region 20 wide,
         // x = getX() + 32 - 10 = getX() + 22.
         final float x = getX() + theme.getSpacingX() * 0.5f - region.originalWidth * 0.5f;
         float y = getY() + 8;

         // repeat the rail up to the top of the scene
         top.set(0, MexicanTrainScene.this.getHeight());
         // Converts the scene's top edge into this actor's own coordinates, so the loop bound
         // stays correct however boardGroup is panned or zoomed. The vector is reused, so nothing
         // is allocated per frame.
         MexicanTrainScene.this.localToDescendantCoordinates(this, top);

         // Stacks copies one originalHeight apart. If the top edge is at or below y, nothing is
         // drawn.
         while (y < top.y)
         {
            batch.draw(region, x, y);
            y += region.originalHeight;
         }
      }

      @Override
      public void setOpacity(final float d)
      {
         this.opacity = d;
      }

      @Override
      public float getOpacity()
      {
         return opacity;
      }
   }

   /**
    * Bit flags. DIRTY_ALL is 1|2, so the first act after construction repositions everything
    * without animation.
    */
   private static final int DIRTY_ALL = 3;
   private static final int DIRTY_LAYOUT_REQUIRED = 1;
   private static final int DIRTY_WIDGETS_ALL = 2;
   /**
    * Holds theme.getSlotCount() from the last relayout. act compares against it and calls relayout
    * again when the value differs.
    */
   private int cachedScale;
   /**
    * Reused node for laying out each train's head without allocating in act. Its key is
    * overwritten before every use.
    */
   private final SlotNode probeCell = new SlotMap.SlotNode(PairUtils.packPair(0, 1), 1);

   /**
    * onStateChanged calls createButton(false) for the draw button and createButton(true) for the
    * pass button.
    */
   public interface ButtonFactory
   {
      Actor createButton(boolean pass);
   }

   /**
    * Adds the boolean option hide.hand to the given preset, passing true.
    */
   public static void applyHideHandOption(final Preset<?> game)
   {
      game.addBool("hide.hand", true);
   }

   private int dirtyFlags = DIRTY_ALL;
   /**
    * Reused by onNodeTapped to collect the candidate moves for a tapped tile, so no list is
    * allocated per tap.
    */
   private IntArray selectedIndices = new IntArray();

   private final AssetDescriptor<com.badlogic.gdx.audio.Sound> cueSound;

   private final DiceTheme theme;
   private final ButtonFactory buttonFactory;
   private final Group tileBack;
   private final Group[] cellGroups;
   /**
    * pipBadges has one entry per player. The other arrays here hold playerCount + 1 entries,
    * because the last index is the shared train, which has no badge.
    */
   private final Image[] pipBadges, highlights;
   private final DieActor[] previewTiles;
   private final ViewPanZoom zoomController;

   private final CardDeck[] playerRows;
   private final SideDeckLayout trainGrid;
   private final StatusTable scoreTable;
   private final DieWidget trainHolder;
   private final ScoreTable endDialog;

   public MexicanTrainScene(final MexicanTrainGame game,
                            final DiceTheme theme,
                            final com.badlogic.gdx.scenes.scene2d.utils.Drawable backNinepatch,
                            final com.badlogic.gdx.scenes.scene2d.utils.Drawable frontNinepatch,
                            final TextureAtlas.AtlasRegion trackRegion,
                            final com.badlogic.gdx.scenes.scene2d.utils.Drawable arrowTex,
                            final com.badlogic.gdx.scenes.scene2d.utils.Drawable doubleTex,
                            final com.badlogic.gdx.scenes.scene2d.utils.Drawable cornerPanel,
                            final com.badlogic.gdx.scenes.scene2d.utils.Drawable headerPanel,
                            final Label.LabelStyle labelStyle,
                            final com.badlogic.gdx.scenes.scene2d.utils.Drawable cellTex,
                            final com.badlogic.gdx.scenes.scene2d.utils.Drawable pillTex,
                            final com.badlogic.gdx.scenes.scene2d.utils.Drawable iconTex,
                            final com.badlogic.gdx.scenes.scene2d.utils.Drawable glowTex,
                            final com.badlogic.gdx.scenes.scene2d.utils.Drawable bubbleTex,
                            final Label.LabelStyle bubbleStyle,
                            final ButtonFactory buttonFactory,
                            final Actor popupRoot,
                            final SoundManager manager,
                            final AssetDescriptor<com.badlogic.gdx.audio.Sound> cueSound,
                            final AssetDescriptor<com.badlogic.gdx.audio.Sound> uiSound)
   {
      super(game, manager, uiSound);
      this.cueSound = cueSound;

      this.theme = theme;
      this.buttonFactory = buttonFactory;

      // True when exactly one seat is open. The only use is choosing iconTex over pillTex for the
      // train holder.
      final boolean simState = this.model.getConfig().countOpenSeats() == 1;
      boardGroup = new WidgetGroup();
      initBoard();

      // one rail per train
      for (int i = 0; i < model.getConfig().getPlayerCount() + 1; i++)
      {
         final RailDrawer rail = new RailDrawer(trackRegion);
         // Rails sit 2.2 × spacingX apart. With spacingX 64, rail i is at x = 140.8 × i.
         // TrainLayout and the header cells use the same step.
         rail.setX(i * theme.getSpacingX() * 2 * 1.1f);
         boardGroup.addActor(rail);
      }

      // tileBack is the parent that TrainLayout assigns to every boneyard and train tile.
      tileBack = theme.getSlot(PairUtils.triangle16 + 20);
      boardGroup.addActor(tileBack);

      cellGroups = new Group[model.getConfig().getPlayerCount() + 1];
      final Group labels = new Group();
      labels.setTransform(false);
      boardGroup.addActor(labels);
      pipBadges = new Image[model.getConfig().getPlayerCount()];
      highlights = new Image[model.getConfig().getPlayerCount() + 1];
      previewTiles = new DieActor[model.getConfig().getPlayerCount() + 1];
      for (int i = 0; i < model.getConfig().getPlayerCount() + 1; i++)
      {
         Image image = new Image(backNinepatch);

         final Image shadow = new Image(frontNinepatch);
         final float cellX = i * theme.getSpacingX() * 2 * 1.1f;
         // The last index is the shared train. It gets a white card and no player icon or badge.
         if (i == model.getConfig().getPlayerCount())
            image.setColor(Color.WHITE);
         else
         {
            image.setColor(model.getConfig().getColor(i));

            final Image starImage = new Image(model.getConfig().getPlayer(i).getIcon(), Scaling.fit);
            pipBadges[i] = new Image(doubleTex, Scaling.fit);
            starImage.setSize(starImage.getPrefWidth() * 0.5f, starImage.getPrefHeight() * 0.5f);
            pipBadges[i].setSize(pipBadges[i].getPrefWidth() * 0.5f, pipBadges[i].getPrefHeight() * 0.5f);
            // Alignment 12 is bottom|left and 20 is bottom|right. The icon's bottom-left corner
            // sits just left of the column, and the badge's bottom-right corner sits at the
            // column's right edge.
            starImage.setPosition(cellX - theme.getSpacingX() * 0.1f, 0, 12);
            pipBadges[i].setPosition(theme.getSpacingX() + cellX, 0, 20);

            labels.addActor(starImage);
            labels.addActor(pipBadges[i]);
         }
         highlights[i] = new Image(arrowTex, Scaling.fit);
         highlights[i].setSize(theme.getSpacingX() * 0.7f, theme.getSpacingX() * 0.7f);
         // Alignment 1 centers the arrow above the column. Touch is disabled so the arrow never
         // takes taps meant for the tiles beneath it.
         highlights[i].setPosition(cellX + theme.getSpacingX() * 0.5f, theme.getSpacingX() + theme.getSpacingY() * 0.5f, 1);
         highlights[i].setTouchable(Touchable.disabled);
         labels.addActor(highlights[i]);

         cellGroups[i] = new Group();
         cellGroups[i].setTransform(false);
         cellGroups[i].addActor(image);
         cellGroups[i].addActor(shadow);
         // The group takes the card's size, because act centers the group on its column using
         // getWidth.
         cellGroups[i].setSize(image.getWidth(), image.getHeight());
         boardGroup.addActor(cellGroups[i]);
      }

      // Scale;
      layout.setAlignmentY(0f);

      // Selection policy;
      final ShadowManager.OverlapTest trainTest = new ShadowManager.OverlapTest()
      {
         @Override
         public boolean test(final int handle, final PawnPosition from, final Slot slot, final PawnPosition to)
         {
            // Serves both as the shadow test and as the drag extra filter. A tile qualifies only
            // if no tile follows it in its chain and its slot is a train.
            final SlotNode cell = (SlotNode) slot;

            // only the end tile of a train can be picked
            return cell.getNext() == null && MexicanTrainGame.isTrainSlot(model.cardTable.slotOf(cell.getKey()));
         }
      };
      shadowManager.shadowMode = 4;
      shadowManager.setOverlapTest(trainTest);

      // Drag and drop policy
      dragDrop.moveFilter = new DragDrop.MoveFilter()
      {
         @Override
         public boolean accepts(final Slot cell, final Array<DragDrop.MoveEntry> params)
         {
            // A drop is accepted only when the game is not paused and the cell lies in the active
            // player's hand slot, which is the lowest set bit of the mask plus one. For example,
            // mask 0b100 gives d = 2, so pid must be 3. With mask 0, numberOfTrailingZeros returns
            // 32, so no slot up to 32 matches.
            if (model.isPaused()) return false;

            final int d = Integer.numberOfTrailingZeros(model.getActiveMask());
            final int pid = model.cardTable.slotOf(((SlotNode) cell).getKey());

            return pid == (d + 1);
         }
      };

      dragDrop.dragListener = shadowManager;
      dragDrop.extraFilter = trainTest;
      dragDrop.setSnapDistance(1000f, 150f);

      // Moves timeline
      pawnManager.timeline = new PawnManager.NoOpTimeline();

      // animate pawns when their node changes
      pawnManager.moveListener = new SlotMap.SlotListener()
      {
         @Override
         public void onNodeChanged(final SlotNode node, final int previousCell, final int index, final Object data)
         {
            // hasMoved is true only when the node changed slots, not just its position within a
            // slot. It is passed to updatePawn.
            final int cindex = node.getKey();
            final int oouid = model.cardTable.slotOf(previousCell);
            final int nouid = model.cardTable.slotOf(cindex);
            final boolean hasMoved = oouid != nouid;

            // animate if needed;
            pawnManager.updatePawn(node, true, hasMoved);

            // tile leaving stack 0: fly it along a curve through the board center
            if (model.cardTable.slotOf(previousCell) == 0 && model.cardTable.slotOf(node.getKey()) != 0)
            {
               final EffectActor actor = (EffectActor) node.getPayloadAs();
               pawnLayout.applyState(node, tmpPosition);

               final Vector2[] cps = new Vector2[]{new Vector2(actor.getX(), actor.getY()),
                       new Vector2(getWidth() * 0.5f, getHeight() * 0.5f), // center
                       new Vector2(tmpPosition.x, tmpPosition.y)};

               // Converts the center point from scene coordinates into the target parent's space,
               // so it matches the end point taken from the layout.
               localToDescendantCoordinates(tmpPosition.parent, cps[1]);

               final Bezier<Vector2> bezier = new Bezier<>(cps);

               actor.getTimeline().removeByFlags(7);
               actor.moveAlongPath(0, bezier, 0.5f);
            }
         }
      };

      // Zoom controller;
      zoomController = new ViewPanZoom();
      // Pans and zooms boardGroup between 0.5× and 3×. start and the end dialog reset the zoom.
      zoomController.attach(boardGroup, layout);
      zoomController.setZoomRange(0.5F, 3F);

      game.turnState.addListener(this);

      // Layouts;
      final LayoutChain<SlotNode> selLayout = (LayoutChain<SlotNode>) pawnLayout;
      selLayout.add(new TrainLayout());

      // player rows
      playerRows = new CardDeck[model.getConfig().getPlayerCount()];
      final ActorComparators.PositionComparator openStyle = new ActorComparators.PositionComparator();
      final ActorComparators.DescendingComparator hiddenStyle = new ActorComparators.DescendingComparator();
      for (int i = 0; i < model.getConfig().getPlayerCount(); i++)
      {
         // Player i's hand shows slot i + 1. Human hands sort by position and AI hands sort in
         // descending order. isPending marks a tile as playable when any history move carrying a
         // value refers to that tile's node.
         playerRows[i] = new CardDeck(this.model, i, i + 1, theme, labelStyle, !this.model.getConfig().getPlayer(i).isAi() ? openStyle : hiddenStyle)
         {
            @Override
            public boolean isPending(SlotNode cell)
            {
               for (int i = 0; i < model.getHistory().size; i++)
               {
                  final int move = model.getHistory().get(i);
                  if (model.rules.hasValue(move) && model.rules.getNodeData(move) == cell) return true;
               }

               return false;
            }
         };
         // Only human hands rise on hover.
         // CardDeck sets the hand 0.6 scaled tile heights below the scene's edge; the tiles, shrunk
         // about their middle, stand 0.15 tile heights above that, and half the offset lifts them:
         // 1.1 shows the fanned tiles whole.
         playerRows[i].hoverOffset = !model.getConfig().getPlayer(i).isAi() ? 1.1f : 0f;
         playerRows[i].scale = 0.7f;
         // Each hand is tracked, added to the layout chain and made a drop target, so tiles can be
         // laid out in it and dragged onto it.
         track(playerRows[i]);
         selLayout.add(playerRows[i]);
         dragDrop.addTarget(playerRows[i]);
      }

      layout.setMaxZoom(1.05f);
      // Arranges the hands around the scene edges. Margins 0 and 1 are fixed here, while layout
      // sets margins 2 and 3 from the sizes of the holder and the score table.
      trainGrid = new SideDeckLayout(this.model.getConfig(), playerRows);
      trainGrid.setMargin(0, 64, 128);
      trainGrid.setMargin(1, 64, 64);
      trainGrid.minGap = 7f;
      addActor(trainGrid);

         /* scoreboard */
      final Image starProbe = new Image(glowTex, Scaling.fit);
      starProbe.setSize(24, 32);
      // A sample die for the score table, rotated -30°. Each half comes from MathUtils.random(5),
      // which is 0 to 5 inclusive.
      final DieActor dieProbe = new DieActor(theme, new SlotMap.SlotNode(PairUtils.packPair(MathUtils.random(5), MathUtils.random(5)), 1));
      dieProbe.setRotation(-30f);
      dieProbe.setSize(32, 32);
      scoreTable = new StatusTable(this, labelStyle, iconTex, cellTex, bubbleTex, bubbleStyle, starProbe, dieProbe);
      scoreTable.setTransform(true);
      scoreTable.side = 1;
      addActor(scoreTable);

      // Shows slot 0. Tiles leaving it take the curved flight set up above.
      trainHolder = new DieWidget(this.model, 0, theme, labelStyle, simState ? iconTex : pillTex);
      track(trainHolder);
      addActor(trainHolder);
      selLayout.add(trainHolder);
      // Plays the click sound first. A click on the dialog itself is ignored unless it lands on a
      // Popup, and nothing happens unless the rightEnd move is pending. The zoom reset here still
      // runs even if start then returns early because a reserved player is seated.
      final ClickListener endHandler = new ClickListener()
      {
         @Override
         public void clicked(final InputEvent actor, final float x, final float y)
         {
            MexicanTrainScene.this.manager.playClick();
            if (actor.getListenerActor() == MexicanTrainScene.this.endDialog && !(actor.getTarget() instanceof Popup)) return;
            else if (!model.containsPending(model.rightEnd)) return;
            zoomController.resetZoom();
            start(model.rightEnd, true, false);
            MexicanTrainScene.this.endDialog.hidePromotion();
         }
      };
      // The bundle is read from the classpath as UTF-8, and the dialog looks up its four labels by
      // the keys listed.
      final I18NBundle bundle = I18NBundle.createBundle(com.badlogic.gdx.Gdx.files.classpath("org/welvidex/bgl/ui/res/strings"),
              "UTF-8");
      endDialog = new ScoreTable(
              this.model.getConfig(), cornerPanel, cellTex, headerPanel, labelStyle, popupRoot,
              endHandler, bundle,
              "mexican.train.deal.end", "mexican.train.score.player",
              "domino.score.deal", "domino.score.total"
      );

      // relayout reads trainGrid's bounds, so it must come after trainGrid is built.
      // onValueChanged ignores its argument and sets each badge from the current turn state.
      relayout();
      onValueChanged(-1);
   }

   @Override
   public PawnLayout<SlotNode> createLayout()
   {
      // Starts empty. The constructor fills it and casts it back to LayoutChain.
      return new LayoutChain<>();
   }

   @Override
   public EffectActor createActor(final SlotNode cell)
   {
      final DieActor die = new DieActor(theme, cell);
      die.initializing = true;
      return die;
   }

   /**
    * Sets a tile's position for the boneyard (slot 9) and for train slots. For any other slot,
    * applyState leaves p unchanged.
    */
   final class TrainLayout implements PawnLayout
   {
      private final Rectangle tmpRect = new Rectangle();

      @Override
      public void applyState(final Slot s, final PawnPosition p)
      {
         final SlotNode cell = (SlotNode) s;
         final float w = theme.getSpacingX(), e = theme.getSpacingY();
         final int keyuid = model.cardTable.slotOf(cell.getKey());
         final int keyd = model.cardTable.indexInSlot(cell.getKey());

         if (keyuid == 9)
         {
            // boneyard: centered, face down
            p.reset();
            // Centers the boneyard over the row of rails. With 4 players and w 64, x = 4 × 0.5 ×
            // 140.8 = 281.6, which is exactly rail 2.
            p.x = model.getConfig().getPlayerCount() * 0.5f * w * 2 * 1.1f;
            p.y = e * 2;
            p.rotation = 90f;
            p.parent = tileBack;
            // The engine shows face up at the head of every train (previewTiles); laid here face
            // down and crosswise, it covered the middle train's tiles.
            p.visible = false;
            p.flipped = false;
         }
         else if (MexicanTrainGame.isTrainSlot(keyuid))
         {
            p.reset();
            // Trains use slots 10 and up, so train k lines up with rail k.
            p.x = (keyuid - 10) * w * 2 * 1.1f;
            p.y = e * 0.5f;
            // advance along the train; doubles lie crosswise and take less room
            SlotNode tile = model.cardTable.getSlotHead(keyuid);
            // Walks from the slot head through getPrev, count - keyd times. Each double adds w and
            // each other tile adds 2w. For example, with a train of 3 plain tiles and keyd 1,
            // there are two steps, so y = 0.5e + 4w.
            for (int i = model.cardTable.getSlotCount(keyuid) - keyd; tile != null && i > 0; tile = tile.getPrev(), i--)
            {
               if (PairUtils.isDoubled(tile)) p.y += w;
               else p.y += w * 2;
            }

            // A double lies crosswise, so it is shifted up by half a tile width to sit in its
            // shorter space.
            if (PairUtils.isDoubled(cell))
               p.y += w * 0.5f;
            // Doubles are turned 90°. Other tiles get (1 - value) × 180: value 1 gives 0° and
            // value 0 gives 180°.
            p.rotation = PairUtils.isDoubled(cell) ? 90f : (1 - cell.getValue()) * 180;
            p.parent = tileBack;
            p.visible = true;
            p.flipped = true;
         }
      }


      /**
       * Width covers every rail plus one column. Height allows two tiles of headroom beyond
       * trainSize tiles. For example, with w 64, e 32, 4 players and trainSize 5: width = 64 +
       * 563.2 = 627.2 and height = 128 × 7 + 48 + 64 = 1008.
       */
      private void fillBounds(final Rectangle rect, final int trainSize)
      {
         final float w = theme.getSpacingX(), e = theme.getSpacingY();
         final float x = 0;
         final float y = -48;
         final float width = w + model.getConfig().getPlayerCount() * w * 2 * 1.1f;
         final float height = w * 2 * (2 + trainSize) + e * 1.5f + 64;
         rect.set(x, y, width, height);
      }

      @Override
      public Rectangle computeBounds(final Group root, final Rectangle r)
      {
         // The height follows the longest of the boneyard (i = -1 maps to slot 9) and all train
         // slots.
         int trn = 0;
         for (int i = -1; i < model.getConfig().getPlayerCount() + 1; i++)
            trn = Math.max(trn, model.cardTable.getSlotCount(i == -1 ? 9 : (i + 10)));

         fillBounds(r, trn);
         return r;
      }

      @Override
      public Vector2 computePosition(final Group pawn, final Vector2 v)
      {
         // Uses a train length of 0, so the result is the size of the bare board.
         fillBounds(tmpRect, 0);
         return v.set(tmpRect.width, tmpRect.height);
      }

      @Override
      public Rectangle computeOffsetBounds(final Group parent, final Rectangle r)
      {
         fillBounds(r, 90);
         return r;
      }
   }

   @Override
   public void dispose()
   {
      // Removes the listener added in the constructor. tileBack is disposed only when it
      // implements Disposable.
      super.dispose();
      model.turnState.removeListener(this);
      if (tileBack instanceof Disposable) ((Disposable) tileBack).dispose();
   }

   /**
    * Button 2 plays the tapped tile at once and prefers a move onto the active player's own train
    * (slot 10 plus the lowest active bit). Otherwise it picks uniformly from the other legal moves
    * for that tile, and with no legal move it falls through to attach. Any other button clears the
    * shadows and shows this tile's shadows if it has one, or else attaches it.
    */
   @Override
   public void onNodeTapped(final SlotNode cell, final int button)
   {
      // button 2: play this tile directly
      if (button == 2)
      {
         selectedIndices.clear();

         for (int i = 0; i < model.getHistory().size; i++)
         {
            final int m = model.getHistory().get(i);
            if (model.rules.hasValue(m) && model.rules.getNodeData(m) == cell)
            {
               // prefer the current player's own train
               if (model.rules.getTarget(m) == (10 + Integer.numberOfTrailingZeros(model.getActiveMask())))
               {
                  start(m, true, false);
                  return;
               }
               else
               {
                  selectedIndices.add(m);
               }
            }
         }

         // random pick
         if (selectedIndices.size > 0)
         {
            start(selectedIndices.random(), true, false);
            return;
         }
      }
      else
      {
         // select piece in cell
         shadowManager.clearShadows();
         if (shadowManager.hasShadow(cell))
         {
            manager.playClick();
            shadowManager.showShadowsFor(cell);
            return;
         }
      }

      attach(cell);
   }

   /**
    * Relayouts when the theme's slot count changes. When any dirty bit is set, it updates every
    * pawn, the preview tiles and the header cards in a single pass.
    */
   @Override
   public void act(final float delta)
   {

      super.act(delta);

      if (theme.getSlotCount() != cachedScale)
         relayout();

      if (dirtyFlags > 0)
      {

         // Movement animates only when DIRTY_WIDGETS_ALL is clear. For example, flags 1 animate,
         // while flags 2 or 3 snap everything into place.
         final boolean animate = (dirtyFlags & DIRTY_WIDGETS_ALL) == 0;
         pawnManager.updateAll(animate, false);

         // train heads: boneyard preview tile and header group of each train
         for (int i = 0; i < model.getConfig().getPlayerCount() + 1; i++)
         {
            // Every train shows the boneyard's head tile as its preview. The preview is rebuilt
            // when that tile's value changes, and removed when the boneyard is empty.
            SlotNode cell = model.cardTable.getSlotHead(9);

            if (previewTiles[i] != null && (cell == null || previewTiles[i].data.getValue() != cell.getValue()))
            {
               previewTiles[i].remove();
               previewTiles[i] = null;
            }

            if (previewTiles[i] == null && cell != null)
               previewTiles[i] = new DieActor(theme, new SlotNode(cell));

            // With index 0, the walk in applyState passes every tile of the train, so the position
            // lands just past the train's far end. The preview then goes one tile length beyond
            // that.
            probeCell.setKey(model.cardTable.encodeKey(10 + i, 0));
            pawnLayout.applyState(probeCell, tmpPosition);

            tmpPosition.y += theme.getSpacingX() * 2f;
            if (previewTiles[i] != null)
               tmpPosition.apply(previewTiles[i], animate ? 0.5f : 0f, false, 0f);

            // Moves the position into boardGroup's space at the group's origin. The card is then
            // centered on its column and offset 40 below spacingY.
            tmpPosition.reparent(cellGroups[i].getOriginX(), cellGroups[i].getOriginY(), boardGroup);
            tmpPosition.x += theme.getSpacingX() * 0.5f;
            tmpPosition.x -= cellGroups[i].getWidth() * 0.5f;
            tmpPosition.y += theme.getSpacingY() - 40;

            if (animate)
            {
               cellGroups[i].clearActions();
               cellGroups[i].addAction(Actions.moveTo(tmpPosition.x, tmpPosition.y, 0.5f, Interpolation.pow2Out));
            }
            else
               tmpPosition.applyTo(cellGroups[i], true);
         }

         // Clears all bits, so later frames skip this work until a callback or relayout sets a bit
         // again.
         dirtyFlags = 0;
      }
   }

   @Override
   public void layout()
   {
      // Packs first, because both the holder's position and the grid margins read the packed
      // sizes.
      super.layout();

      scoreTable.pack();
      trainHolder.pack();
      // Alignment 18 is right|top. Pushing the holder out by its drawable's right and top padding
      // lets that border extend past the scene's corner.
      trainHolder.setPosition(getWidth() + trainHolder.image.getDrawable().getRightWidth(), getHeight() + trainHolder.image.getDrawable().getTopHeight(), 18);

      // non-short-circuit: both slot sizes must be updated
      if (trainGrid.setMargin(3, scoreTable.getWidth() - scoreTable.getBackground().getLeftWidth(), scoreTable.getHeight() - scoreTable.getBackground().getTopHeight()) |
              trainGrid.setMargin(2, trainHolder.getWidth() - trainHolder.image.getDrawable().getRightWidth(), trainHolder.getHeight() - trainHolder.image.getDrawable().getTopHeight()))
      {
         trainGrid.layout();
         pawnManager.updateAll(true, true);
      }
   }

   /**
    * Plays the cue sound for moves that carry a value. After the rightEnd move it resets the zoom.
    */
   @Override
   public void start(final int start, final boolean animating, final boolean finalize)
   {
      // With a remote player seated, finalizing the deal move is skipped here.
      if (finalize && start == model.rightEnd && model.getConfig().hasReservedPlayer()) return;
      if (model.rules.hasValue(start))
         manager.playSound(cueSound);
      super.start(start, animating, finalize);

      if (start == model.rightEnd)
         zoomController.resetZoom();
   }

   @Override
   public void onNodeChanged(final SlotNode cell, final int previousCell, final int index, final Object data)
   {
      // Sets only the layout bit, so the next act animates tiles to their new places.
      dirtyFlags |= DIRTY_LAYOUT_REQUIRED;
   }

   /**
    * The mask argument is ignored. A badge shows when its player's bit in turn value 0 is clear.
    * For example, with 3 players and msk 0b101, only player 1's badge shows.
    */
   @Override
   public void onValueChanged(final int mask)
   {
      // update badges: shown for every player whose bit is clear;
      final int mxm = model.getConfig().getPlayerCount();
      final int msk = model.turnState.getValue(0);
      for (int i = 0; i < mxm; i++)
         pipBadges[i].setVisible((msk & (1 << i)) == 0);
   }

   /**
    * Refreshes the scores, the train arrows, the end dialog and the hand buttons. The dirty bit
    * makes the next act reposition the tiles.
    */
   @Override
   public void onStateChanged()
   {
      super.onStateChanged();
      dirtyFlags |= DIRTY_LAYOUT_REQUIRED;

      // scores
      for (int player = 0; player < model.getConfig().getPlayerCount(); player++)
      {
         // Column 0 shows the rules' value for the player, and column 1 shows how many tiles are
         // in their hand slot.
         scoreTable.setCellText(player, 0, Integer.toString(model.getRules().getSlotValue(player)));
         scoreTable.setCellText(player, 1, Integer.toString(model.cardTable.getSlotCount(player + 1)));
         playerRows[player].highlightAll = false;
      }

      // highlights;
      for (int i = 0; i < model.getConfig().getPlayerCount() + 1; i++)
      {
         // Index playerCount is the shared train, so its arrow is also faded in or out.
         final boolean on = model.canPlay(i);
         highlights[i].clearActions();
         if (on)
            highlights[i].addAction(Actions.fadeIn(0.4f, Interpolation.fade));
         else
            highlights[i].addAction(Actions.fadeOut(0.4f, Interpolation.fade));
      }

      // deal over: only the next deal is left to play
      if (model.getHistory().size == 1 && model.getHistory().first() == model.rightEnd)
      {
         int[] stats = model.pipSums();
         for (int player = 0; player < model.getConfig().getPlayerCount(); player++)
         {
            playerRows[player].highlightAll = true;
            endDialog.setCellValue(player, 0, stats[player], 2);
            endDialog.setCellValue(player, 1, stats[player] + model.stock.getSlotValue(player), 1);
         }
         endDialog.showIn(this);
      }
      else
         endDialog.hidePromotion();

      // turn state and buttons of each hand
      final int draft = model.findPlayableTile();
      for (int player = 0; player < model.getConfig().getPlayerCount(); player++)
      {
         final boolean human = !model.getConfig().getPlayer(player).isAi();
         final boolean meTurn = !model.isFinished() && (model.getActiveMask() & (1 << player)) != 0;
         playerRows[player].setRaised(meTurn);

         // draw and pass buttons
         playerRows[player].contentTable.clearChildren();
         if (human & meTurn)
         {
            if (model.containsPending(draft))
            {
               Actor draftButton = buttonFactory.createButton(false);
               draftButton.addListener(new ClickListener()
               {
                  @Override
                  public void clicked(final InputEvent actor, final float x, final float y)
                  {
                     manager.playClick();
                     final int draft0 = model.findPlayableTile();
                     if (model.containsPending(draft0))
                     {
                        start(draft0, true, false);
                     }
                  }
               });
               playerRows[player].addContent(draftButton);
            }

            if (model.containsPending(model.leftEnd))
            {
               Actor passButton = buttonFactory.createButton(true);
               passButton.addListener(new ClickListener()
               {
                  @Override
                  public void clicked(final InputEvent actor, final float x, final float y)
                  {
                     manager.playClick();
                     if (model.containsPending(model.leftEnd))
                     {
                        start(model.leftEnd, true, false);
                     }
                  }
               });

               playerRows[player].addContent(passButton);
            }
         }
      }
   }

   @Override
   public void relayout()
   {
      // Stores the scale before relaying out, so act does not trigger again. The widgets bit then
      // makes the next act snap everything into place.
      cachedScale = theme.getSlotCount();
      layout.setPadding(1, trainGrid.getBounds());
      super.relayout();
      dirtyFlags |= DIRTY_WIDGETS_ALL;
   }

   @Override
   public boolean isActive()
   {
      return true;
   }

}
