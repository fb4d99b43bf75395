/*
 * Builds and shows a paged dialog that creates a new player profile or edits an existing one. Its
 * pages cover the name, the avatar and two preferred draught colours, plus a delete page when an
 * existing player may be deleted. A new player starts with a random name key, a random avatar and
 * colours picked from those that avatar players are not using. Confirming checks the name, writes
 * the fields to the profile (registering a new one first), hands it to the callback and closes the
 * dialog. Cancelling or deleting passes null to the callback.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.dpifont.SnappingLabel;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;

public final class PlayerEditor {

  public static interface Callback {
    void accept(PlayerProfile player);
  }

  public static void show(
    final FPackGame2 game,
    final Stage parent,
    final PlayerProfile player,
    boolean canDeletePlayer,
    final Callback finishCallback
  ) {
    final Table prefTab = new Table(game.skin);
    // A new player's default name comes from the bundle key "firstname.N", with N between 1 and
    // 20. Typed names are capped at 10 characters.
    final TextField nameTF = new TextField(player == null ?
      game.bundle.get("firstname." + MathUtils.random(1, 20)) : player.getName(), game.skin);
    nameTF.setMaxLength(10);

    prefTab.add(new SnappingLabel(game.bundle.get("name"), game.skin)).left().pad(5);
    prefTab.add(nameTF).expandX().fill();

    AvatarPicker avatarTs = new AvatarPicker(game.transition, game.listener, game.skin, 48);
    if (player != null) {
      avatarTs.setSkinPath(player.getIconPath());
    } else {
      // MathUtils.random(int) returns a value from 0 to its argument inclusive, so animalCount - 1
      // keeps the index in range.
      avatarTs.select(MathUtils.random(avatarTs.animalCount - 1));
    }

    // Starts from the whole palette and drops each colour that an avatar player already uses as
    // its first colour, so a new player tends to get an unused one.
    Array<Color> colors = new Array<>(GameSetup.palette);
    for (PlayerProfile plr : game.gameState.getPlayers().getProfiles()) {
      if (plr.isAvatar()) {
        colors.removeValue(plr.getColor(0), false);
      }
    }
    // If every colour is taken, the full palette comes back so the random picks below have
    // something to choose from.
    if (colors.size == 0) {
      colors.addAll(GameSetup.palette, 0, GameSetup.palette.length);
    }
    // Loaded blocking because the draught sprite is needed at once; dispose() below unloads it
    // again.
    GameAssets.draughtsAtlas.loadBlocking(game.file);
    TextureRegionDrawable draught = new TextureRegionDrawable(GameAssets.draughtsAtlas.get(game.file).createSprite("draught-white"));
    ColorPalette whCP = new ColorPalette(game.skin, draught);
    if (player != null) {
      whCP.setSelectedColor(player.getColor(0));
    } else {
      // The first pick is removed before the second colour is drawn, so the two colours differ. If
      // that removal empties the list, it is refilled with the palette minus the first colour.
      whCP.setSelectedColor(colors.random());
      colors.removeValue(whCP.getSelectedColor(), false);
      if (colors.size == 0) {
        colors.addAll(GameSetup.palette, 0, GameSetup.palette.length);
        colors.removeValue(whCP.getSelectedColor(), false);
      }
    }

    ColorPalette blCP = new ColorPalette(game.skin, draught);
    if (player != null) {
      blCP.setSelectedColor(player.getColor(1));
    } else {
      blCP.setSelectedColor(colors.random());
    }

    final PagedDialog pager = new PagedDialog(
      game.skin2, game.file, game.transition, game.bundle, game.gameData,
      WidgetFactory.createTitledIconButton(game.file, game.bundle, "icon-ok", "ok"),
      WidgetFactory.createTitledIconButton(game.file, game.bundle, "icon-back", "cancel")) {
      @Override
      protected void flipPage(boolean isNext) {
        if (!isNext) {
          if (finishCallback != null) {
            finishCallback.accept(null);
          }
          fadeOutAndRemove();
        } else {
          final String playerName = nameTF.getText().trim();
          // A trimmed name shorter than 3 characters opens an alert on the dialog's stage, and the
          // editor stays open for another try.
          if (playerName.length() < 3) {
            game.transition.playClick();
            final FramedPanel alertPanel = new FramedPanel(
              game.skin, game.bundle.get("invalid.name.title"),
              game.skin.getDrawable("dark-gray"), game.skin2);
            Label msgLabel = new SnappingLabel(game.bundle.get("invalid.name"), game.skin);
            msgLabel.setAlignment(Align.center);
            alertPanel.content.add(msgLabel).colspan(2).pad(2).row();

            Actor okBtn = WidgetFactory.createTitledIconButton(game.file, game.bundle, "icon-ok", "ok");
            okBtn.addListener(new ClickListener() {
              @Override
              public void clicked(InputEvent event, float x, float y) {
                game.transition.playClick();
                alertPanel.fadeOutAndRemove();
              }
            });
            alertPanel.content.add(okBtn).center().expand();
            alertPanel.showOnStage(getStage());
          } else {
            PlayerProfile pp = player;
            // A new profile gets the skin and is added to the game's players before its fields are
            // filled in.
            if (pp == null) {
              pp = new PlayerProfile();
              pp.setSkin(game.skin);
              game.gameState.getPlayers().addProfile(pp);
            }
            pp.setIconPath(avatarTs.getSkinPath());
            pp.setName(playerName);
            pp.setColor(0, whCP.getSelectedColor());
            pp.setColor(1, blCP.getSelectedColor());
            if (finishCallback != null) {
              finishCallback.accept(pp);
            }
            fadeOutAndRemove();
          }
        }
      }

      @Override
      public void dispose() {
        super.dispose();
        // Pairs with the loadBlocking call above, so the atlas is released only when the dialog
        // itself is disposed.
        GameAssets.draughtsAtlas.unload(game.file);
      }
    };

    pager.getPageContent("enter.name").add(prefTab).expandX().fill();

    pager.addPage("choose.icon", true);
    pager.getPageContent("choose.icon").add(avatarTs).expandX().fill();

    pager.getPageContent("select.pref.color.1").add(whCP).expandX().fill();
    pager.getPageContent("select.pref.color.2").add(blCP).expandX().fill();

    // The delete page exists only when an existing player is being edited and the caller allows
    // deletion.
    if (player != null && canDeletePlayer) {
      final SnappingLabel deleteLabel = new SnappingLabel(
        game.bundle.format("touch.to.delete.player", player.getName()), game.skin);

      // Keeps the delete caption in step with the typed name. While the typed name is under 3
      // characters, the same limit the confirm step uses, the caption falls back to the stored
      // name.
      nameTF.addListener(new ChangeListener() {
        @Override
        public void changed(ChangeListener.ChangeEvent event, Actor actor) {
          String text = nameTF.getText().trim();
          if (text.length() < 3) {
            text = player.getName();
          }
          deleteLabel.setText(game.bundle.format("touch.to.delete.player", text));
        }
      });

      deleteLabel.setAlignment(Align.center);
      deleteLabel.addListener(new ClickListener() {
        @Override
        public void clicked(InputEvent event_, float x, float y) {
          final FramedPanel confirmDialog = new FramedPanel(
            game.skin, game.bundle.get("delete.player"),
            game.skin.getDrawable("dark-gray"), game.skin2);
          // The confirmation shows the stored name, not the typed one.
          Label msgLabel = new SnappingLabel(game.bundle.format("delete.player.confirm", player.getName()), game.skin);
          msgLabel.setAlignment(Align.center);
          confirmDialog.content.add(msgLabel).colspan(2).pad(2).row();

          Actor cancelBtn = WidgetFactory.createTitledIconButton(game.file, game.bundle, "icon-cancel", "no");
          cancelBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
              game.transition.playClick();
              confirmDialog.fadeOutAndRemove();
            }
          });

          Actor okBtn = WidgetFactory.createTitledIconButton(game.file, game.bundle, "icon-ok", "yes");
          okBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
              game.transition.playClick();
              confirmDialog.fadeOutAndRemove();
              // The player is removed from the game state first; then the callback gets null and
              // the whole editor closes along with the confirmation.
              game.gameState.removePlayer(player.getId());
              if (finishCallback != null) {
                finishCallback.accept(null);
              }
              pager.fadeOutAndRemove();
            }
          });
          confirmDialog.content.add(okBtn).center().expand();
          confirmDialog.content.add(cancelBtn).center().expand();
          confirmDialog.showOnStage(parent);
        }
      });
      pager.getPageContent("delete.player").add(deleteLabel).expandX().fill();
    }
    final TextField field2 = nameTF;
    // A touch anywhere in the dialog moves keyboard focus to the touched actor. Unless that actor
    // is the name field, the onscreen keyboard is also hidden, so tapping elsewhere ends typing.
    pager.addListener(new ClickListener() {
      @Override
      public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        event.getStage().setKeyboardFocus(event.getTarget());
        if (event.getTarget() != field2) {
          com.badlogic.gdx.Gdx.input.setOnscreenKeyboardVisible(false);
        }
        return super.touchDown(event, x, y, pointer, button);
      }
    });
    pager.showOnStage(parent);
  }
}
