/*
 * Shows a button with a stacked domino icon and label; tapping it opens a full-screen popup with a
 * carousel of twelve domino tile styles. Each carousel entry is a WidgetGroup holding one DieActor
 * drawn by its own DominoTileRenderer set to that style, plus a lock image when isLocked reports
 * the style as restricted in trial mode. openDialog loads the domino atlas and the popup's dispose
 * unloads it. Tapping the centred entry either shows the locked panel or stores the style index in
 * game data, refreshes every shadow layer and die on the stage and closes the popup, while tapping
 * another entry scrolls to it.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.SnapshotArray;

import org.welvidex.backgammon.model.PairUtils;
import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.widgets.DieActor;
import org.welvidex.backgammon.widgets.Popup;
import org.welvidex.backgammon.widgets.PopupListener;
import org.welvidex.backgammon.widgets.ShadowLayer;
import org.welvidex.dpifont.SnappingLabel;
import org.welvidex.fpack.DominoTileRenderer;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;

public final class SelectDominoButton extends Button implements Disposable {

    public SelectDominoButton(final FPackGame2 game) {
        super(game.skin, "invisible");
        // The icon needs the domino atlas right away, so a missing atlas is logged and then loaded
        // synchronously before the renderer is built.
        if (!game.file.isLoaded(GameAssets.dominoAtlas.path)) {
            Gdx.app.error(
                "SelectDominoSkin",
                "SelectDominoSkin called while the domino atlas is not yet loaded.");
            GameAssets.dominoAtlas.loadBlocking(game.file);
        }
        DominoTileRenderer flyweight =
            new DominoTileRenderer(game.batchPool, game.gameData,
                                   GameAssets.dominoAtlas.get(game.file),
                                   GameAssets.uiAtlas.get(game.file));
        add(WidgetFactory.createStackedIcon(game.file, flyweight, null, 32.0F, false)).size(32.0F);
        add(new SnappingLabel(game.bundle.get("select.domino"), game.skin))
            .padLeft(5.0F);

        addListener(new ClickListener() {
            @Override
            public final void clicked(InputEvent event, float x, float y) {
                game.transition.playClick();
                openDialog(game, getStage(), null);
            }
        });
    }

    /**
     * Relies on the first child being the stacked icon added in the constructor and on it being
     * Disposable; otherwise the cast throws.
     */
    @Override
    public final void dispose() {
        ((Disposable) getChildren().first()).dispose();
    }

    /**
     * Builds and shows the domino-style popup on stage; that same stage's root is the one
     * refreshed after a selection.
     */
    public static void openDialog(final FPackGame2 game, Stage stage,
                                  PopupListener pl) {
        final Table table = new Table(game.skin);
        table.setFillParent(true);
        final CarouselPane carousel = new CarouselPane();

        GameAssets.dominoAtlas.load(game.file);
        final Popup popup = new Popup(game.skin.getDrawable("dark-gray")) {
            @Override
            public final void dispose() {
                super.dispose();
                GameAssets.dominoAtlas.unload(game.file);
            }
        };
        if (pl != null)
            popup.addPopupListener(pl);
        popup.setFillParent(true);
        popup.addActor(table);
        ((Table) carousel.getActor())
            .add()
            .minWidth(carousel.getFirstCenterOffset())
            .expand();
        // Twelve entries; the index i is the style number stored in dominoSkin and tested by
        // isLocked.
        for (int i = 0; i < 12; i++) {
            DominoTileRenderer flyweight =
                new DominoTileRenderer(game.batchPool, game.gameData,
                                       GameAssets.dominoAtlas.get(game.file),
                                       GameAssets.uiAtlas.get(game.file));
            // Each entry's renderer draws style i regardless of the style currently in game data.
            if (i != flyweight.selected)
                flyweight.selected = i;

            WidgetGroup actor = new WidgetGroup() {
                final float scale = 1;

                @Override
                public final void layout() {
                    // Fits the preferred 138x266 box into the current size and centres it; for a
                    // 138x133 cell the fit is 69x133, so ratio 0.5, offsets 34.5 and 0, and the
                    // die scale 0.45.
                    final float w = getWidth(), h = getHeight();
                    Vector2 dim =
                        Scaling.fit.apply(getPrefWidth(), getPrefHeight(), w, h);
                    float ratio = dim.x * scale / getPrefWidth();
                    float ofsx = (w - dim.x) * 0.5f, ofsy = (h - dim.y) * 0.5f;
                    SnapshotArray<Actor> children = getChildren();
                    for (int j = 0; j <= 0; j++)
                        for (int i1 = 0; i1 <= 0; i1++) {
                            // Child 0 is the single DieActor added below; with j at 0 its position
                            // reduces to the centring offsets.
                            DieActor o = (DieActor) children.get(0);
                            o.setPosition(69 * (j * ratio) + ofsx, (j * ratio) * 133 + ofsy);
                            o.setScale(0.9f * ratio);
                        }
                    // the lock image is the last child
                    if (isLocked(game.config.limited, (Integer) getUserObject()))
                        children
                            .peek()
                            .setPosition(w * 0.5f, h * 0.5f, Align.center);
                }

                @Override
                public final float getMinHeight() {
                    return 133.0F * scale;
                }

                @Override
                public final float getMinWidth() {
                    return 69.0F * scale;
                }

                @Override
                public final float getPrefHeight() {
                    return 266.0F * scale;
                }

                @Override
                public final float getPrefWidth() {
                    return 138.0F * scale;
                }
            };
            // Each entry shows a random pair of values from 1 to 15; on a tie the top becomes
            // ((top + 1) % 14) + 1, so 5 becomes 7 and 13 becomes 1, always differing from the
            // bottom.
            for (int j = 0; j <= 0; j++) {
                int bottom = MathUtils.random(1, 15);
                int top = MathUtils.random(1, 15);
                if (top == bottom) top = ((top + 1) % 14) + 1;
                actor.addActor(new DieActor(
                    flyweight, new SlotMap.SlotNode(PairUtils.packPair(bottom, top), 1)));

            }
            actor.setUserObject(i);
            actor.addListener(new ClickListener() {
                @Override
                public final void clicked(InputEvent event, float x, float y) {
                    game.transition.playClick();
                    // Only a tap on the entry already at the carousel centre selects it.
                    if (carousel.getCurrent() == event.getListenerActor()) {
                        int k = (Integer) carousel.getCurrent().getUserObject();
                        if (isLocked(game.config.limited, k)) {
                            LockedOverlayListener.buildLockedPanel(
                                game.transition, game.skin,
                                game.bundle,
                                game.fontName, game.listener,
                                event.getStage());
                        } else {
                            game.gameData.dominoSkin = k;
                            // Renderers read the style from game data, so refreshing the dice and
                            // shadow layers redraws them in the new style.
                            refreshActor(stage.getRoot());
                            popup.fadeOutAndRemove();
                            if (game.listener != null)
                                game.listener.logEventWithParams("skinning", "domino.skin",
                                                        "", (long) k);
                        }
                    } else {
                        carousel.setTarget(event.getListenerActor());
                    }
                }

                // Recurses through the tree; an actor can match more than one branch, so a
                // DieActor that is also a Group is refreshed and then has its children walked.
                private void refreshActor(Actor actor) {
                    if (actor instanceof ShadowLayer)
                        ((ShadowLayer) actor).sizeChanged();
                    if (actor instanceof DieActor)
                        ((DieActor) actor).refresh();
                    if (actor instanceof Group) {
                        Group group = (Group) actor;
                        SnapshotArray<Actor> children = group.getChildren();
                        for (int j = 0, n = children.size; j < n; j++)
                            refreshActor(children.get(j));
                    }
                }
            });
            if (isLocked(game.config.limited, i)) {
                Image image = new Image(game.skin.getDrawable("lock"),
                                        Scaling.fit);
                image.setTouchable(Touchable.disabled);
                // The lock covers three quarters of the minimum 69x133 entry size, and layout
                // centres it.
                image.setSize(51.75F, 99.75F);
                actor.addActor(image);
            }
            ((Table) carousel.getActor()).add(actor).fill();
            // The carousel starts on the stored style even when that style is locked.
            if (game.gameData.dominoSkin == i)
                carousel.setTarget(actor);

        }
        ((Table) carousel.getActor())
            .add()
            .minWidth(carousel.getLastCenterOffset())
            .expand();
        table.add(new SnappingLabel(game.bundle.get("select.domino.tile"), game.skin))
             .expandX().pad(5.0F).center().row();
        table.add(new Image(game.skin.getDrawable("white"))).expandX()
             .height(1.0F)
             .fill()
             .row();
        table.add(carousel).expand().fill().row();

        popup.showOnStage(stage);
        stage.setKeyboardFocus(carousel);
        stage.setScrollFocus(carousel);
    }

    // skins 3, 4, 5, 9, 10 and 11 are locked in trial mode
    private static boolean isLocked(boolean trialMode, int filter) {
        // Outside trial mode every style is selectable; inside it, the result is bit number filter
        // of the mask.
        return trialMode && (1 << filter & 0xe38) != 0;
    }


}
