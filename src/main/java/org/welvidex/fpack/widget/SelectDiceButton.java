/*
 * Shows a button with a dice icon and label; tapping it opens a full-screen popup where the player
 * picks a six-sided dice skin from a horizontal carousel of model previews. openDialog loads the
 * dice model and texture, and the popup's dispose unloads them again, so each opening is paired
 * with one release. A preview spins while it is the carousel's current item and otherwise eases
 * back toward a 45-degree rest angle. Tapping a non-current preview scrolls to it, and tapping the
 * current one either shows the locked panel or stores the skin index, restyles the dice actors on
 * the stage and closes the popup.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.SnapshotArray;

import org.welvidex.backgammon.widgets.CurlActor;
import org.welvidex.backgammon.widgets.DiceMaterials;
import org.welvidex.backgammon.widgets.DiceRoller;
import org.welvidex.backgammon.widgets.DiceSkin;
import org.welvidex.backgammon.widgets.Popup;
import org.welvidex.backgammon.widgets.PopupListener;
import org.welvidex.backgammon.view.board.ScoringBoard;
import org.welvidex.board.view.YahtzeeBoard;
import org.welvidex.dpifont.SnappingLabel;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;

public final class SelectDiceButton extends Button {

    public SelectDiceButton(final FPackGame2 game) {
        super(game.skin, "invisible");
        WidgetFactory.SelectableGroup bd = WidgetFactory.createIconButton(game.file, "icon-dice");
        // The icon child of the icon group is sized to 32 so it fills the 32-unit cell it is added
        // to on the next line.
        bd.findActor("icon").setSize(32.0F, 32.0F);
        add(bd).size(32.0F);
        add(new SnappingLabel(game.bundle.get("select.dice"), game.skin)).padLeft(5.0F);
        addListener(new ClickListener() {
            @Override
            public final void clicked(InputEvent event, float x, float y) {
                game.transition.playClick();
                // No PopupListener is passed here; callers of openDialog that need to react to the
                // popup closing supply their own.
                openDialog(game, getStage(), null);
            }
        });
    }

    /**
     * Builds and shows the dice-skin popup on the given stage; pl, when non-null, is attached to
     * the popup before it is shown.
     */
    public static void openDialog(final FPackGame2 game, Stage stage, PopupListener pl) {
        GameAssets.dice6Model.load(game.file);
        GameAssets.diceTexture.load(game.file);
        // The overridden dispose releases the two assets loaded just above, so they stay
        // referenced exactly as long as the popup lives.
        final Popup popup = new Popup(game.skin.getDrawable("dark-gray")) {
            @Override
            public final void dispose() {
                super.dispose();
                GameAssets.dice6Model.unload(game.file);
                GameAssets.diceTexture.unload(game.file);
            }
        };
        if (pl != null)
            popup.addPopupListener(pl);
        popup.setFillParent(true);
        Table table = new Table(game.skin);
        table.setFillParent(true);
        popup.addActor(table);
        final CarouselPane carousel = new CarouselPane() {
            @Override
            protected final void updateItemEffect(Actor item, float dx) {
                // dx is the item's distance from the carousel centre in item widths, so 0 means
                // centred and anything beyond 1 gets the fixed dimmed, shrunken look.
                dx = Math.abs(dx);
                if (dx > 1) {
                    item.getColor().a = 0.5f;
                    item.setScale(0.70000005f);
                } else {
                    // Eased values give alpha 1 and scale 1.2 at dx 0 and alpha 0.5 and scale 0.7
                    // at dx 1, which matches the far branch; at dx 0.5, pow2 returns 0.5, giving
                    // alpha 0.75 and scale 0.95.
                    dx = Interpolation.pow2.apply(dx);
                    item.getColor().a = 0.5f + (1 - dx) * 0.5f;
                    item.setScale(1.2f - dx * 0.5f);
                }
            }
        };
        ((Table) carousel.getActor())
            .add()
            .minWidth(carousel.getFirstCenterOffset())
            .expand();

        // Preview edge is 30 percent of the shorter world side, capped at five centimetres of
        // screen pixels; for an 800x480 world and 60 pixels per centimetre this is min(144, 300) =
        // 144.
        float z = Math.min(Math.min(stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight()) * 0.3f,
                Gdx.graphics.getPpcX() * 5);
        // in trial mode only the first few skins can be chosen
        int max = game.config.limited ? 3 : 200;
        // The index i runs over all skins, including those skipped for not having six sides, so
        // max and the stored diceFace[1] both refer to positions in game.music.skins.
        for (int i = 0; i < game.music.skins.length; i++) {
            final DiceSkin skin = game.music.skins[i];
            if (skin.sides != 6) continue;
            final CurlActor model = skin.createSkinShader();
            model.initCamera();
            model.setSize(z, z);
            model.addAction(new Action() {
                @Override
                public final boolean act(float delta) {
                    CurlActor src = (CurlActor) getActor();
                    if (carousel.getCurrent() != null
                            && carousel.getCurrent().getUserObject() == skin) {
                        // The current preview turns continuously at 90 units of rotationAngle per
                        // second of delta.
                        src.rotate(90 * delta);
                    } else {
                        // turn back slowly to the nearest 45 degrees position
                        float a = 45 - src.rotationAngle;
                        if (a < 0) a += 360;
                        a %= 90;
                        if (!(-1 < a && a < 1))
                            src.rotate(Math.min(Math.min(2 * delta, 1) * a, 2));
                    }
                    // Returning false keeps the action attached for the actor's whole life.
                    return false;
                }
            });
            Actor actor;
            // Skins at or beyond the trial limit are wrapped in a group with a half-size lock
            // image pinned to the bottom-right corner; such skins are never made the initial
            // target.
            if (i >= max) {
                Group g = new Group();
                Image image = new Image(game.skin.getDrawable("lock"), Scaling.fit);
                image.setTouchable(Touchable.disabled);
                final float width = model.getWidth(), height = model.getHeight();
                g.addActor(model);
                g.addActor(image);
                g.setSize(width, height);
                image.setSize(width * 0.5f, height * 0.5f);
                image.setPosition(width, 0, Align.bottomRight);
                actor = g;
            } else {
                actor = model;
                // The carousel starts on the skin currently stored in game data.
                if (i == game.gameData.diceFace[1])
                    carousel.setTarget(actor);
            }

            ((Table) carousel.getActor()).add(actor).fill();
            // The skin object is the user object that act and clicked compare against the
            // carousel's current item.
            actor.setUserObject(skin);
            final int exmax = max;
            actor.addListener(new ClickListener() {
                @Override
                public final void clicked(final InputEvent event, float x, float y) {
                    game.transition.playClick();
                    // Only a tap on the already-centred item selects; any other tap just scrolls
                    // the carousel to the tapped item.
                    if (carousel.getCurrent() != null
                            && carousel.getCurrent().getUserObject() == skin) {
                        DiceSkin selected = (DiceSkin) carousel.getCurrent().getUserObject();
                        DiceMaterials music = game.music;
                        // The chosen skin's index is found by identity in the skin array; reaching
                        // the end without a match raises the exception below.
                        for (int i1 = 0; i1 < music.skins.length; i1++) {
                            if (selected == music.skins[i1]) {
                                if (i1 >= exmax) {
                                    LockedOverlayListener.buildLockedPanel(
                                            game.transition,
                                            game.skin, game.bundle, game.fontName,
                                            game.listener, event.getStage());
                                    return;
                                }
                                game.gameData.diceFace[1] = i1;
                                // The new skin is applied from the stage root, so every matching
                                // actor on the whole stage is updated, not just the board behind
                                // the popup.
                                applySkin(event.getStage().getRoot());
                                if (game.listener != null)
                                    game.listener.logEventWithParams("skinning", "dice", "", (long) i1);
                                popup.fadeOutAndRemove();
                                return;
                            }
                        }
                        throw new GdxRuntimeException("Invalid dice definition");
                    } else
                        carousel.setTarget(event.getListenerActor());
                }

                // Recursively walks the actor tree: a DiceRoller gets new bodies for all its dice
                // and its children are not visited, a CurlActor gets the new model, and a Group is
                // updated if it is a Yahtzee or scoring board before its children are walked.
                private void applySkin(Actor lib) {
                    DiceSkin ds = game.music.skins[game.gameData.diceFace[1]];
                    if (lib instanceof DiceRoller) {
                        DiceRoller roller = (DiceRoller) lib;
                        for (int i = 0; i < roller.dice.size; i++) {
                            roller.getDie(i).replaceBody(ds);
                        }
                        return;
                    }
                    if (lib instanceof CurlActor) {
                        // the previews inside the carousel keep their own skin
                        Group parent = ((CurlActor) lib).getParent();
                        while (parent != null) {
                            // Any CurlActor nested in the carousel is a preview and is left with
                            // its own skin.
                            if (parent == carousel) return;
                            parent = parent.getParent();
                        }
                        ((CurlActor) lib).setModel(ds);
                    } else if (lib instanceof Group) {
                        Group group = (Group) lib;
                        if (lib instanceof YahtzeeBoard)
                            ((YahtzeeBoard) lib).setBoardFactory(ds);
                        if (lib instanceof ScoringBoard)
                            ((ScoringBoard) lib).setDiceSkin(ds);
                        SnapshotArray<Actor> children = group.getChildren();
                        for (int j = 0, n = children.size; j < n; j++)
                            applySkin(children.get(j));
                    }
                }
            });
        }
        ((Table) carousel.getActor())
            .add()
            .minWidth(carousel.getLastCenterOffset())
            .expand();
        table.add(new SnappingLabel(game.bundle.get("select.dice.title"), game.skin))
             .expandX().pad(5.0F).center().row();
        table.add(new Image(game.skin.getDrawable("white"))).expandX().height(1.0F)
             .fill().row();
        table.add(carousel).expand().fill().row();
        popup.showOnStage(stage);
        // Keyboard and scroll focus go to the carousel so keys and the mouse wheel move between
        // skins.
        stage.setKeyboardFocus(carousel);
        stage.setScrollFocus(carousel);
    }


}
