/*
 * Renders the pieces of a BaghBandiGame on a fixed 1312 by 1312 board and routes taps and drags on
 * them to the game. The constructor builds the board group. It adds one CardActor per cardTable
 * element, stored as that node's payload, then the SeatWidget drag handle, and finally calls
 * relayout. PositionMapper turns cell indices into board coordinates. Grid cells come from the
 * model's column and row, and cells 25 and 26 run along a line beside the board whose direction
 * follows the horizontal flag that sizeChanged sets. CardActor.draw walks each node's stack
 * neighbours every frame to offset and shrink the pieces under the top one.
 */
package org.welvidex.board.view;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.games.BaghBandiGame;
import org.welvidex.backgammon.widgets.EdgeAligner;
import org.welvidex.backgammon.widgets.EffectActor;
import org.welvidex.backgammon.widgets.HitTestBase;
import org.welvidex.backgammon.widgets.MarginActor;
import org.welvidex.backgammon.widgets.MeshData;
import org.welvidex.backgammon.widgets.MeshSpriteWidget;
import org.welvidex.backgammon.widgets.PawnMover;
import org.welvidex.backgammon.widgets.SeatWidget;
import org.welvidex.backgammon.widgets.ShaderLabel;
import org.welvidex.backgammon.widgets.ShadowLayer;
import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.SoundManager;

public final class BoardTableView
    extends ShadowLayer<BaghBandiGame.BaghBandiProfile, BaghBandiGame> {

  /**
   * Sound played each time start runs, after the base class start has finished.
   */
  private final AssetDescriptor<com.badlogic.gdx.audio.Sound> selectionTarget;
  /**
   * PawnMover built over the game's cardTable and layout2, and released in dispose.
   */
  private final PawnMover slotHandler;
  private final SeatWidget dragHandle;

  public BoardTableView(BaghBandiGame model, SoundManager soundManager, MeshData meshData,
                        com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion plain,
                        com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion shaded,
                        com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion plainShadow,
                        com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion shadedShadow,
                        Label.LabelStyle labelStyle, com.badlogic.gdx.graphics.glutils.ShaderProgram shader,
                        com.badlogic.gdx.scenes.scene2d.utils.Drawable callback,
                        Label.LabelStyle ls2, AssetDescriptor<com.badlogic.gdx.audio.Sound> selectionTarget,
                        AssetDescriptor<com.badlogic.gdx.audio.Sound> shadowTexture) {
    // The PositionMapper handed to the base class is what sizeChanged later casts layout2 back to
    // when it sets the horizontal flag.
    super(model, new PositionMapper(model), soundManager, shadowTexture);
    this.selectionTarget = selectionTarget;
    this.slotHandler = new PawnMover(model.cardTable, layout2);
    // Zoom is capped at 0.9 when no local player sits on side 2.
    if (model.getConfig().countLocalOnSide(2) == 0) {
      layout.setMaxZoom(0.9f);
    }
    shadowMode = 2;
    Group boardActor = new Group();
    boardActor.setTransform(false);
    // setTransform(false) keeps this group from applying a transform of its own; the whole board
    // sits 48 units left of and below the view origin.
    boardActor.setPosition(-48, -48);
    MeshSpriteWidget boardCloth = new MeshSpriteWidget(meshData);
    boardActor.setSize(boardCloth.getWidth(), boardCloth.getHeight());
    boardActor.addActor(new MarginActor(0f).setPadding(56));
    boardActor.addActor(boardCloth);
    root.addActor(boardActor);
    Group terrainContainer = new Group();
    boardActor.addActor(terrainContainer);
    container = boardActor;
    // True when exactly one seat is open; then pieces keep rotation 0 instead of a random angle
    // from 0 to 360.
    boolean rulingOnly = model.getConfig().countOpenSeats() == 1;
    for (int i = 0; i < model.cardTable.getElementCount(); i++) {
      SlotMap.SlotNode node = model.cardTable.getElement(i);
      // The int returned for the node picks the texture pair: 1 gives the shaded piece and shadow,
      // any other value the plain pair. draw calls the same method again to nudge the second
      // region.
      int side = model.addListener(node);
      EffectActor actor = new CardActor(node, side == 1 ? shaded : plain, side == 1 ? shadedShadow : plainShadow);
      node.setPayload(actor);
      terrainContainer.addActor(actor);
      actor.addListener(new com.badlogic.gdx.scenes.scene2d.utils.ClickListener() {
        @Override
        public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
          // Taps do nothing unless the flag for the game's active mask is set.
          if (!isFlagSet(model.getActiveMask())) {
            return;
          }
          manager.playClick();
          // Touch focus elsewhere is dropped and old hints cleared before new ones appear, so only
          // one piece's hints are shown. A piece with a match gets its shadows shown and passCount
          // reset to 0; any other tap becomes a selection.
          getStage().cancelTouchFocusExcept((com.badlogic.gdx.scenes.scene2d.EventListener) null, (com.badlogic.gdx.scenes.scene2d.Actor) null);
          clearShadows();
          if (model.hasMatch(node.getKey())) {
            passCount = 0;
            showShadowsFor(node);
          } else {
            select(node);
          }
        }
      });
      actor.setStateListener(stateHandler);
      // Each piece is also a drag source, with a handler built around its node.
      actor.setHandler(new ShadowDragSource(node));
      dragAndDrop.addSource(actor.getHandler());
      if (!rulingOnly) {
        actor.setRotation(MathUtils.random(360));
      }
    }
    com.badlogic.gdx.scenes.scene2d.utils.Drawable plainDraw = new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(plain);
    com.badlogic.gdx.scenes.scene2d.utils.Drawable shadedDraw = new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(shaded);
    com.badlogic.gdx.scenes.scene2d.utils.Drawable plainShadowDraw = new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(plainShadow);
    com.badlogic.gdx.scenes.scene2d.utils.Drawable shadedShadowDraw = new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(shadedShadow);
    // Holds two Images. The first fills the strip; the second is 60% of its size and inset 20% on
    // each side, so it is centred. For example, a 100 by 50 strip gives a 60 by 30 image at (20,
    // 10).
    WidgetGroup dragStrip = new WidgetGroup() {
      @Override
      public void layout() {
        super.layout();
        float w = getWidth(), h = getHeight();
        Image bg = (Image) getChildren().get(0);
        Image fg = (Image) getChildren().get(1);
        bg.setSize(w, h);
        fg.setSize(w * 0.6f, h * 0.6f);
        fg.setPosition(w * 0.2f, h * 0.2f);
      }
    };
    dragStrip.addActor(new Image(null, Scaling.fit));
    dragStrip.addActor(new Image(null, Scaling.fit));
    dragHandle = new SeatWidget(this, dragStrip, new ShaderLabel(shader, "", labelStyle),
        callback, ls2) {
      @Override
      public void updateVisuals() {
        super.updateVisuals();
        // Nothing is changed while activeMask is zero or negative.
        if (activeMask <= 0) {
          return;
        }
        // The lowest set bit of activeMask picks the textures: mask 1 or 3 gives bit 0 and the
        // plain pair, while mask 2 or 6 gives bit 1 and the shaded pair.
        int domain = Integer.numberOfTrailingZeros(activeMask);
        // The chip is made fully transparent and scaled to 0.75 about its bottom-right corner; its
        // first child gets the piece texture and its second the shadow texture.
        chip.setColor(1, 1, 1, 0);
        chip.setScale(0.75f);
        Group group = (Group) chip;
        Image fg = (Image) group.getChildren().get(0);
        Image shadow = (Image) group.getChildren().get(1);
        if (domain == 0) {
          fg.setDrawable(plainDraw);
          shadow.setDrawable(plainShadowDraw);
        } else {
          fg.setDrawable(shadedDraw);
          shadow.setDrawable(shadedShadowDraw);
        }
        chip.setOrigin(Align.bottomRight);
      }
    };
    dragHandle.listener = new EdgeAligner(layout);
    addActor(dragHandle);
    // Taps that reach the view itself and were not handled by a piece clear the selection while
    // the active flag is set.
    addListener(new com.badlogic.gdx.scenes.scene2d.utils.ClickListener() {
      @Override
      public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
        if (isFlagSet(model.getActiveMask()) && !event.isHandled()) {
          select(null);
        }
      }
    });
    // Runs only after every piece and the handle have been added.
    relayout();
  }

  @Override
  public void dispose() {
    // Base resources go first, then the handle and the pawn mover created in the constructor.
    super.dispose();
    dragHandle.dispose();
    slotHandler.dispose();
  }

  @Override
  public void sizeChanged() {
    ((PositionMapper) layout2).horizontal = getWidth() > getHeight();
    super.sizeChanged();
  }

  @Override
  public void computeBounds(Rectangle out) {
    // Same fixed 1312 square that PositionMapper reports from getBounds and getExtraSize.
    out.set(0, 0, 1312, 1312);
  }

  @Override
  public void start(int index, boolean animate, boolean reset) {
    super.start(index, animate, reset);
    manager.playSound(selectionTarget);
  }

  /**
   * Draws one piece from two atlas regions chosen in BoardTableView's constructor, shrinking and
   * offsetting it by its place in the cell's stack.
   */
  final class CardActor
      extends EffectActor {

    private final com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion primaryTexture;
    private final com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion secondaryTexture;

    CardActor(SlotMap.SlotNode data, com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion p,
              com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion s) {
      super(data);
      primaryTexture = p;
      secondaryTexture = s;
      // 4*16*3 = 192 units square, turned about its centre.
      setSize(4 * 16 * 3, 4 * 16 * 3);
      setOrigin(Align.center);
    }

    private CardActor(CardActor other) {
      super(other);
      primaryTexture = other.primaryTexture;
      secondaryTexture = other.secondaryTexture;
    }

    @Override
    public com.badlogic.gdx.scenes.scene2d.Actor newInstance() {
      // The copy shares both textures and is drawn at 80% alpha.
      CardActor copy = new CardActor(this);
      copy.getColor().a = 0.8f;
      return copy;
    }

    @Override
    public void draw(com.badlogic.gdx.graphics.g2d.Batch batch, float parentAlpha) {
      float x = getX() + 48;
      float y = getY() + 32;
      // Cells 25 and 26 skip the stacking offsets; PositionMapper already spreads their pieces
      // along a line by depth.
      int row = model.cardTable.slotOf(data.getKey());
      float scale = 0.75f;
      // Pieces stacked on a board cell are spread over the cell's corners
      if (row != 26 && row != 25) {
        // childIndex counts this node and every node before it, so it is this piece's 1-based
        // place in the stack. count then adds each node after it, giving the stack size.
        int childIndex = 0;
        SlotMap.SlotNode cur = data;
        while (cur != null) {
          cur = cur.getPrev();
          childIndex++;
        }
        cur = data.getNext();
        int count = childIndex;
        while (cur != null) {
          cur = cur.getNext();
          count++;
        }
        // Only the top piece keeps full scale and no offset. The four below it go to the corners:
        // in a stack of 3, place 2 moves by (-32, +32) and place 1 by (+32, +32). Pieces five or
        // more below the top stay centred at 0.75 scale.
        if (childIndex == count) {
          scale = 1.0f;
        }
        if (childIndex == count - 1) {
          x += -32;
          y += 32;
        } else if (childIndex == count - 2) {
          x += 32;
          y += 32;
        } else if (childIndex == count - 3) {
          x += -32;
          y += -32;
        } else if (childIndex == count - 4) {
          x += 32;
          y += -32;
        }
      }
      Color c = getColor();
      // Actor colour times parent alpha, so the 0.8 alpha of a copy from newInstance shows.
      batch.setColor(c.r, c.g, c.b, c.a * parentAlpha);
      float b_x = x - 72, b_y = y - 64;
      // Each region rotates about the centre of its original unpacked size, corrected by the
      // packing offset. The first is drawn at twice the actor scale times the stack scale.
      batch.draw(primaryTexture, b_x + primaryTexture.offsetX, b_y + primaryTexture.offsetY,
          primaryTexture.originalWidth * 0.5f - primaryTexture.offsetX,
          primaryTexture.originalHeight * 0.5f - primaryTexture.offsetY, primaryTexture.packedWidth,
          primaryTexture.packedHeight, getScaleX() * 2 * scale, getScaleY() * 2 * scale, getRotation()
      );
      // The second region sits 83 right of and 72 above the first, shifted a further (+3, -10) for
      // side-1 pieces, and is drawn at 0.8 times the actor scale.
      b_x += 83;
      b_y += 72;
      if (model.addListener(data) == 1) {
        b_x += 3;
        b_y -= 10;
      }
      batch.draw(secondaryTexture, b_x + secondaryTexture.offsetX, b_y + secondaryTexture.offsetY,
          secondaryTexture.originalWidth * 0.5f - secondaryTexture.offsetX,
          secondaryTexture.originalHeight * 0.5f - secondaryTexture.offsetY, secondaryTexture.packedWidth,
          secondaryTexture.packedHeight, getScaleX() * 0.8f * scale, getScaleY() * 0.8f * scale, getRotation()
      );
    }
  }

  /**
   * Maps cell indices to board coordinates and board points back to indices for the base layer.
   */
  static final class PositionMapper
      extends HitTestBase {

    private final BaghBandiGame game;
    boolean horizontal;

    PositionMapper(BaghBandiGame game) {
      this.game = game;
    }

    @Override
    public void getCellPosition(int index, int depth, Vector2 out) {
      // Grid cells sit 256 apart, starting at 96 on both axes; for example, column 2, row 1 gives
      // (608, 352).
      if (index != 26 && index != 25) {
        out.set(
            BaghBandiGame.columnOf(index) * 4 * 64 + 128 + 16 - 48,
            BaghBandiGame.rowOf(index) * 4 * 64 + 128 - 32
        );
      } else {
        // Cells 25 and 26 are lined up beside the board
        if (index == 26) {
          // Cell 26 counts depth from the far end, so depth 0 becomes 20 and the two cells fill
          // one line from opposite ends. In a horizontal layout, depth 0 of cell 25 is at y 128
          // and depth 0 of cell 26 at y 1088.
          depth = 20 - depth;
        }
        if (horizontal) {
          out.set(1328, depth * 16 * 3 + 16 * 8);
        } else {
          out.set(depth * 16 * 3 + 16 * 8, 1328);
        }
      }
    }

    @Override
    public int indexAt(float x, float y) {
      // The hit test passes 25 and a 256 square, matching the grid spacing of getCellPosition.
      return findHitIndex(x, y, 25, 16 * 16, 16 * 16);
    }

    @Override
    public Rectangle getBounds() {
      return new Rectangle(0, 0, 1312, 1312);
    }

    @Override
    public Vector2 getExtraSize() {
      return new Vector2(1312, 1312);
    }

    @Override
    public int getVertexCount(int index) {
      return 1;
    }
  }
}
