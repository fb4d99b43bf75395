/*
 * Supplies the drawables, fonts and widgets that an HtmlWidget asks for while laying out HTML, and
 * shows such HTML inside a scrolling popup. For each embedded widget, onWidgetOpened empties the
 * attribute map and setWidgetAttribute fills it. createWidget then reads those attributes to build
 * an animated card-hand or board tutorial actor, and clears the map again. When loadAssets is
 * true, each asset loaded for a drawable or widget is recorded, so disposeAssets can unload it
 * later. showScrollDialog wires this up by calling disposeAssets when its popup is disposed.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;

import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.widgets.Popup;
import org.welvidex.backgammon.widgets.PopupListener;
import org.welvidex.backgammon.widgets.HighlightedActor;
import org.welvidex.backgammon.widgets.RegionActor;
import org.welvidex.backgammon.widgets.ToggleAction;
import org.welvidex.backgammon.widgets.ToggleActor;
import org.welvidex.fpack.BattleCardFactory;
import org.welvidex.fpack.CardSpriteBuilder;
import org.welvidex.fpack.CardSprites2;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.TarotCardFactory;
import org.welvidex.html.HtmlWidget;
import org.welvidex.util.AssetDescriptor;

public class BoardHtmlResolver implements HtmlWidget.WidgetHost {

  /**
   * Attributes of the widget element currently being built; cleared both when an element opens and
   * after createWidget, so values do not carry over to the next widget.
   */
  private ObjectMap<String, String> attributes = new ObjectMap<>();

  private final FPackGame2 app;
  /**
   * One entry per loadBlocking call made here, so the same descriptor appears more than once if
   * several widgets load it. Two card widgets, for example, add cardShader twice and it is
   * unloaded twice.
   */
  private final Array<AssetDescriptor<?>> assets = new Array<>();
  /**
   * When false, nothing is loaded or recorded by this resolver; assets are only fetched with get.
   */
  private final boolean loadAssets;

  public BoardHtmlResolver(final FPackGame2 app, boolean loadAssets) {
    this.app = app;
    this.loadAssets = loadAssets;
  }

  /**
   * Unloads every recorded descriptor through app.file and then empties the list, so a second call
   * does nothing.
   */
  public final void disposeAssets() {
    for (int i = 0; i < assets.size; i++) {
      assets.get(i).unload(app.file);
    }
    assets.clear();
  }

  @Override
  public void onWidget(String name) {
    // The widget name is handed to the platform unchanged, to be opened as a URI.
    Gdx.net.openURI(name);
  }

  @Override
  public final Drawable getDrawable(String name) {
    // Three kinds of names: "gameicon:<id>" resolves a preset's icon, any name starting with
    // "icon-app" gives the app icon, and everything else is looked up in the skin.
    if (name.startsWith("gameicon:")) {
      // the rest of the name after the "gameicon:" prefix identifies the preset
      final Preset<?> preset = app.gameState.getGame(name.substring(9));
      // An unknown preset is logged and replaced by the skin's white drawable at alpha 0, so
      // layout still gets a drawable that shows nothing.
      if (preset == null) {
        Gdx.app.error("HtmlResolver", "Icon not found : '" + name + "'");
        return app.skin.newDrawable("white", 1, 1, 1, 0);
      }
      // The icon is loaded synchronously before the get below and recorded so disposeAssets
      // releases it.
      if (loadAssets) {
        final AssetDescriptor<Texture> appIcon = GameAssets.loadIconFor(preset);
        appIcon.loadBlocking(app.file);
        assets.add(appIcon);
      }
      return new TextureRegionDrawable(new TextureRegion(GameAssets.loadIconFor(preset).get(app.file)));
    } else if (name.startsWith("icon-app")) {
      // Matched by prefix, so "icon-app-large" also returns the app icon; this texture is neither
      // loaded nor recorded here.
      return new TextureRegionDrawable(new TextureRegion(GameAssets.appIconTexture.get(app.file)));
    }
    return app.skin.getDrawable(name);
  }

  @Override
  public final BitmapFont getFont(String name) {
    return app.skin.getFont(name);
  }

  @Override
  public final void onWidgetOpened() {
    attributes.clear();
  }

  @Override
  public final void setWidgetAttribute(String name, String value) {
    attributes.put(name, value);
  }

  @Override
  public final Actor createWidget() {
    // w is the actor returned; b is set only for board widgets, so their start and end coordinates
    // can be applied after the branch.
    Group w = null;

    BoardIntroActor b = null;

    // Type "card" builds a HandTutorialActor whose sprite factory and final int argument depend on
    // "face": animal.battle gives 2, memory 1, tarot 3 and any other face 0.
    if ("card".equals(attributes.get("type"))) {
      String face = attributes.get("face");
      if ("animal.battle".equals(face)) {
        // Every card branch loads and records the same shader and cards atlas before fetching them
        // with get.
        if (loadAssets) {
          GameAssets.cardShader.loadBlocking(app.file);
          GameAssets.cardsAtlas.loadBlocking(app.file);
          assets.add(GameAssets.cardShader);
          assets.add(GameAssets.cardsAtlas);
        }
        final com.badlogic.gdx.graphics.glutils.ShaderProgram cardShader = GameAssets.cardShader.get(app.file);
        TextureAtlas cardsAtlas = GameAssets.cardsAtlas.get(app.file);
        // In this subclass each step rebuilds the board before the hint step. The hint step sets
        // the board state to false after the base hint, then schedules a ToggleAction 1.4 s later.
        w = new HandTutorialActor(app, new BattleCardFactory(app.batchPool, cardsAtlas, app.skin.getAtlas(), cardShader, app.gameData), 2) {
          @Override
          protected final void playStep() {
            createBoard();
            playHintStep();
          }

          @Override
          protected final void playHintStep() {
            super.playHintStep();
            board.setState(false);
            board.addAction(Actions.delay(1.4f, ToggleAction.create()));
          }
        };

      } else if ("memory".equals(face)) {
        if (loadAssets) {
          GameAssets.cardShader.loadBlocking(app.file);
          GameAssets.cardsAtlas.loadBlocking(app.file);
          assets.add(GameAssets.cardShader);
          assets.add(GameAssets.cardsAtlas);
        }
        final com.badlogic.gdx.graphics.glutils.ShaderProgram cardShader = GameAssets.cardShader.get(app.file);
        TextureAtlas cardsAtlas = GameAssets.cardsAtlas.get(app.file);
        w = new HandTutorialActor(app, new CardSprites2(app.batchPool, cardsAtlas, app.skin.getAtlas(), cardShader, app.gameData), 1);
      } else if ("tarot".equals(face)) {
        if (loadAssets) {
          GameAssets.cardShader.loadBlocking(app.file);
          GameAssets.cardsAtlas.loadBlocking(app.file);
          assets.add(GameAssets.cardShader);
          assets.add(GameAssets.cardsAtlas);
        }
        final com.badlogic.gdx.graphics.glutils.ShaderProgram cardShader = GameAssets.cardShader.get(app.file);
        TextureAtlas cardsAtlas = GameAssets.cardsAtlas.get(app.file);
        w = new HandTutorialActor(app, new TarotCardFactory(app.batchPool, cardsAtlas, cardShader, app.gameData), 3);
      } else {
        if (loadAssets) {
          GameAssets.cardShader.loadBlocking(app.file);
          GameAssets.cardsAtlas.loadBlocking(app.file);
          assets.add(GameAssets.cardShader);
          assets.add(GameAssets.cardsAtlas);
        }
        final com.badlogic.gdx.graphics.glutils.ShaderProgram cardShader = GameAssets.cardShader.get(app.file);
        TextureAtlas cardsAtlas = GameAssets.cardsAtlas.get(app.file);
        w = new HandTutorialActor(app, new CardSpriteBuilder(app.batchPool, cardsAtlas, cardShader, app.gameData), 0);
      }
    } else if ("board".equals(attributes.get("type"))) {
      String pawn = attributes.get("pawn");

      // The knight is drawn 10% larger and tinted blue.
      if ("horses".equals(pawn)) {
        if (loadAssets) {
          GameAssets.chessPiecesAtlas.loadBlocking(app.file);
          assets.add(GameAssets.chessPiecesAtlas);
        }
        RegionActor pawnActor = new RegionActor(null, GameAssets.chessPiecesAtlas.get(app.file).findRegion("chess-white-knight"));
        pawnActor.setScale(1.1f);
        pawnActor.setOriginalColor(Color.BLUE);
        w = b = new BoardIntroActor(app, attributes.get("board"), pawnActor);
      } else if ("draughts".equals(pawn)) {
        if (loadAssets) {
          GameAssets.draughtsAtlas.loadBlocking(app.file);
          assets.add(GameAssets.draughtsAtlas);
        }
        RegionActor pawnActor = new RegionActor(null, GameAssets.draughtsAtlas.get(app.file).findRegion("draught-white"));
        w = b = new BoardIntroActor(app, attributes.get("board"), pawnActor);
      } else if ("chess".equals(pawn)) {
        if (loadAssets) {
          GameAssets.chessBoardAtlas.loadBlocking(app.file);
          assets.add(GameAssets.chessBoardAtlas);
        }
        RegionActor pawnActor = new RegionActor(null, GameAssets.chessBoardAtlas.get(app.file).findRegion("chess-white-pawn"));
        w = b = new BoardIntroActor(app, attributes.get("board"), pawnActor);
      } else if ("reversi".equals(pawn)) {
        if (loadAssets) {
          GameAssets.reversiAtlas.loadBlocking(app.file);
          assets.add(GameAssets.reversiAtlas);
        }

        // regionFor maps an interpolation of 0 to 1 onto these frames. With 5 frames, 0.5 gives
        // (int)(0.5 × 4) = frame 2, and 1.0 gives the last frame.
        final Array<TextureAtlas.AtlasRegion> frames = GameAssets.reversiAtlas.get(app.file).findRegions("pawn");
        // Six discs in a row; toggles[0] is passed to BoardIntroActor as its pawn, and the other
        // five are added to its content afterwards.
        final ToggleActor[] toggles = new ToggleActor[6];

        for (int i = 0; i < 6; i++) {
          toggles[i] = new ToggleActor(null, frames.get(0)) {
            @Override
            public final TextureAtlas.AtlasRegion regionFor(float interpolation) {
              return frames.get((int) (interpolation * (frames.size - 1)));
            }
          };
          toggles[i].setScale(0.8f);
        }

        w = b = new BoardIntroActor(app, attributes.get("board"), toggles[0]) {
          @Override
          protected final void runPhase() {
            for (int i = 0; i < 6; i++) {
              toggles[i].getColor().a = 0;
              // Only the two end discs start in the true state.
              toggles[i].setState(i == 0 || i == 5);
              // Discs are spaced 64 units apart from startX, so disc 3 sits at startX + 192.
              toggles[i].setX(startX + i * 64);
              toggles[i].setY(startY);
              toggles[i].clearActions();
              if (i == 0) {
                // The first disc fades in, holds for 3.5 s and fades out: 0.5 + 3.5 + 0.5 + 1 =
                // 5.5 s in total.
                toggles[i].addAction(Actions.sequence(Actions.alpha(1, 0.5f, null), Actions.delay(3.5f), Actions.alpha(0, 0.5f, null), Actions.delay(1)));
              } else if (i == 5) {
                // The last disc shows at alpha 0.25 until 0.5 + 1.5 = 2.0 s, then snaps to full
                // alpha as the move lands. It stays for 2 s and fades out, again lasting 5.5 s.
                toggles[i].addAction(Actions.sequence(Actions.alpha(0.25f, 0.5f, Interpolation.fade), Actions.delay(1.5f), Actions.alpha(1, 0, null), Actions.delay(2), Actions.alpha(0, 0.5f, Interpolation.fade), Actions.delay(1)));
              } else {
                // Middle discs flip one after another, 0.1 s apart: disc 1 at 2.1 s and disc 4 at
                // 2.4 s. The following delay shrinks by the same amount, so each sequence still
                // totals 5.5 s.
                toggles[i].addAction(Actions.sequence(Actions.alpha(1, 0.5f, null), Actions.delay(1.5f + i * 0.1f), ToggleAction.create(), Actions.delay(2 - i * 0.1f), Actions.alpha(0, 0.5f, null), Actions.delay(1)));
              }
            }
            // The hand starts invisible, 256 units left of and 128 below the target. After 0.7 s
            // it slides in over 0.5 s, then presses by squashing Y to 0.9 and restoring it over
            // 0.1 s. Finally it fades out over 1 s.
            handImage.addAction(Actions.sequence(Actions.alpha(0.0f, 0f, null), Actions.moveTo(endX + boardOffsetX - 256, endY + boardOffsetY - 128, 0f, null), Actions.delay(0.7f),
              Actions.parallel(Actions.alpha(1f, 0.1f, null), Actions.moveTo(endX + boardOffsetX, endY + boardOffsetY, 0.5f, Interpolation.pow2Out)),
              Actions.delay(0.7f),
              Actions.scaleTo(1f, 0.9f, 0.f, null),
              Actions.scaleTo(1f, 1f, 0.1f, null),
              Actions.delay(0.9f),
              Actions.alpha(0f, 1, null)
              )
            );
            // Brought to front after the discs are set up, so the hand draws above them.
            handImage.toFront();
            // At 1.9 s the dots appear at the end point plus offset. Over 0.5 s they grow to 1.5×
            // and turn 45°, fading out during the last 0.2 s.
            dotsImage.addAction(Actions.sequence(Actions.alpha(0, 0, null), Actions.scaleTo(1, 1, 0f, null), Actions.moveTo(endX + dotsOffsetX, endY + dotsOffsetY, 0.0f, null), Actions.delay(1.9f),
              Actions.parallel(Actions.alpha(1f, 0, null), Actions.scaleTo(1.5f, 1.5f, 0.5f, null), Actions.rotateBy(45f, 0.5f, null), Actions.delay(0.3f, Actions.alpha(0.0f, 0.2f, null)))));
            dotsImage.toFront();
          }
        };

        // Disc 0 is already owned by BoardIntroActor, so only discs 1 to 5 are added.
        for (int i = 1; i < 6; i++) {
          b.content.addActor(toggles[i]);
        }
      } else if ("pegsolitaire".equals(pawn)) {
        if (loadAssets) {
          GameAssets.pawnAtlas.loadBlocking(app.file);
          assets.add(GameAssets.pawnAtlas);
        }
        // Peg solitaire adds a second pawn that each phase shows halfway between start and end.
        // Start (64,384) and end (192,384), for example, give (128,384). It fades in, then holds
        // 2.5, 1.6 or 1.7 s in phases zero, one and two before fading out.
        HighlightedActor pawnActor = new HighlightedActor(null, GameAssets.pawnAtlas.get(app.file).findRegion("pawn-diffuse"),
          GameAssets.pawnAtlas.get(app.file).findRegion("pawn-specular"));
        HighlightedActor middlePawn = new HighlightedActor(null, GameAssets.pawnAtlas.get(app.file).findRegion("pawn-diffuse"),
          GameAssets.pawnAtlas.get(app.file).findRegion("pawn-specular"));
        pawnActor.setOriginalColor(new Color(0.3f, 0.1f, 0.f, 1));
        middlePawn.setOriginalColor(new Color(0.3f, 0.1f, 0.f, 1));
        w = b = new BoardIntroActor(app, attributes.get("board"), pawnActor) {
          @Override
          protected final void playPhaseTwo() {
            super.playPhaseTwo();
            middlePawn.clearActions();
            middlePawn.addAction(Actions.sequence(Actions.alpha(0, 0, null), Actions.moveTo((startX + endX) * 0.5f, (startY + endY) * 0.5f, 0, null), Actions.alpha(1, 0.5f, null), Actions.delay(1.7f), Actions.alpha(0, 0.5f, null)));
          }

          @Override
          protected final void playPhaseOne() {
            super.playPhaseOne();
            middlePawn.clearActions();
            middlePawn.addAction(Actions.sequence(Actions.alpha(0, 0, null), Actions.moveTo((startX + endX) * 0.5f, (startY + endY) * 0.5f, 0, null), Actions.alpha(1, 0.5f, null), Actions.delay(1.6f), Actions.alpha(0, 0.5f, null)));
          }

          @Override
          protected final void playPhaseZero() {
            super.playPhaseZero();
            middlePawn.clearActions();
            middlePawn.addAction(Actions.sequence(Actions.alpha(0, 0, null), Actions.moveTo((startX + endX) * 0.5f, (startY + endY) * 0.5f, 0, null), Actions.alpha(1, 0.5f, null), Actions.delay(2.5f), Actions.alpha(0, 0.5f, null)));
          }

        };

        // Inserted before the moving pawn, so it is drawn beneath it.
        b.content.addActorBefore(pawnActor, middlePawn);

      } else if ("mastermind".equals(pawn)) {
        if (loadAssets) {
          GameAssets.pawnAtlas.loadBlocking(app.file);
          assets.add(GameAssets.pawnAtlas);
        }
        HighlightedActor pawnActor = new HighlightedActor(null, GameAssets.pawnAtlas.get(app.file).findRegion("pawn-diffuse"),
          GameAssets.pawnAtlas.get(app.file).findRegion("pawn-specular"));
        pawnActor.setOriginalColor(new Color(1f, 0, 0, 1));
        w = b = new BoardIntroActor(app, attributes.get("board"), pawnActor) {
          @Override
          protected final void runPhase() {
            // Wraps the phase into 0 or 1, so only phases zero and one alternate; a phase of 2
            // becomes 0.
            phase %= 2;
            if (phase == 0) {
              playPhaseZero();
            } else if (phase == 1) {
              playPhaseOne();
            }
          }
        };

        // Four fixed pegs at y 384 and x 64, 128, 192 and 256, each drawn beneath the moving pawn.
        Color[] colors = new Color[]{Color.BLUE, Color.GREEN, Color.YELLOW, Color.RED};

        for (int i = 0; i < colors.length; i++) {
          HighlightedActor peg = new HighlightedActor(null, GameAssets.pawnAtlas.get(app.file).findRegion("pawn-diffuse"),
            GameAssets.pawnAtlas.get(app.file).findRegion("pawn-specular"));
          peg.setOriginalColor(colors[i]);
          peg.setPosition(64 + i * 64, 384);
          b.content.addActorBefore(pawnActor, peg);
        }


      } else if ("ninemens".equals(pawn)) {
        if (loadAssets) {
          GameAssets.pawnAtlas.loadBlocking(app.file);
          assets.add(GameAssets.pawnAtlas);
        }
        HighlightedActor pawnActor = new HighlightedActor(null, GameAssets.pawnAtlas.get(app.file).findRegion("pawn-diffuse"),
          GameAssets.pawnAtlas.get(app.file).findRegion("pawn-specular"));
        pawnActor.setScale(0.75f);
        pawnActor.setOriginalColor(new Color(0, 0, 0, 1));
        w = b = new BoardIntroActor(app, attributes.get("board"), pawnActor);

        // Cells convert as x = 64 + column × 64 and y = 384 − row × 64. The third pair (3, 0), for
        // example, lands at (256, 384).
        Color[] colors = new Color[]{Color.WHITE, Color.WHITE, Color.BLACK, Color.BLACK};
        // board cell (column, row) of each extra pawn
        int[] p = new int[]{0, 2, 1, 2, 3, 0, 4, 3};

        for (int i = 0; i < colors.length; i++) {
          HighlightedActor peg = new HighlightedActor(null, GameAssets.pawnAtlas.get(app.file).findRegion("pawn-diffuse"),
            GameAssets.pawnAtlas.get(app.file).findRegion("pawn-specular"));
          peg.setScale(0.75f);
          peg.setOriginalColor(colors[i]);
          peg.setPosition(64 + p[i * 2] * 64, 384 - p[i * 2 + 1] * 64);
          b.content.addActorBefore(pawnActor, peg);
        }

      }

      // Each board widget needs numeric startX, startY, endX and endY attributes. A missing or
      // non-numeric value makes Float.parseFloat throw.
      b.setStartX(Float.parseFloat(attributes.get("startX")));
      b.setStartY(Float.parseFloat(attributes.get("startY")));
      b.setEndX(Float.parseFloat(attributes.get("endX")));
      b.setEndY(Float.parseFloat(attributes.get("endY")));
    }
    // Cleared here too, so a later createWidget without new attributes returns null.
    attributes.clear();
    return w;
  }


  /**
   * Uses a resolver that loads its own assets, so everything the HTML pulled in is released when
   * the popup is disposed.
   */
  public static void showScrollDialog(final FPackGame2 app, Stage stage, PopupListener popupListener, String html, final Runnable onClose) {
    final BoardHtmlResolver resolver = new BoardHtmlResolver(app, true);
    final HtmlWidget html_widget = new HtmlWidget(resolver);
    html_widget.setFont(app.skin.getFont("normal"));
    html_widget.setHtml(html);

    final ScrollPane scroll = new ScrollPane(html_widget, app.skin);
    // Only vertical scrolling is allowed; text wraps to the pane width.
    scroll.setScrollingDisabled(true, false);

    // Disposal order: popup first, then this resolver's assets, then the HTML widget, and onClose
    // last.
    final Popup popup = new Popup(app.skin.getDrawable("heavy-gray")) {
      @Override
      public final void dispose() {
        super.dispose();
        resolver.disposeAssets();
        html_widget.dispose();
        if (onClose != null) onClose.run();
      }
    };
    popup.addPopupListener(popupListener);
    popup.setFillParent(true);

    Actor button = WidgetFactory.createTitledIconButton(app.file, app.bundle, "icon-play", "play");
    button.addListener(new ClickListener() {
      @Override
      public void clicked(InputEvent event, float x, float y) {
        app.transition.playClick();
        popup.fadeOutAndRemove();
      }
    });

    // Three-column frame: borders around the scroll pane, a 1-unit white divider line, then a
    // bordered row holding the centered play button.
    Table t = new Table();
    t.setFillParent(true);
    t.add(app.skin2.topBorder()).colspan(3).row();
    t.add(app.skin2.leftBorder());
    t.add(scroll).pad(8).expand().fill();
    t.add(app.skin2.rightBorder()).row();
    t.add(new Image(app.skin.getDrawable("white"))).expandX().height(1).fill().colspan(3).row();
    t.add(app.skin2.leftBorder());
    t.add(button).center().expand().pad(5);
    t.add(app.skin2.rightBorder()).row();
    t.add(app.skin2.bottomBorder()).colspan(3).row();

    popup.addActor(t);

    popup.showOnStage(stage);
  }

}
