/*
 * Provides a button, a small fan of random mahjong tiles with a caption, that opens a full-screen
 * picker of mahjong tile sets. showTilePicker builds a popup holding a carousel of 15 pages, one
 * per tile set, each showing 20 random faces drawn by a MahjongTileSprites set to that page's
 * index. Clicking a page that is not centred moves the carousel to it. Clicking the centred page
 * either shows the locked panel or stores the choice in gameData.mahjongTile, refreshes every
 * CardView on the stage and closes the popup. The popup loads the mahjong atlas when it is built
 * and unloads it in dispose.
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
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.SnapshotArray;

import org.welvidex.backgammon.model.SlotMap;
import org.welvidex.backgammon.widgets.CardView;
import org.welvidex.backgammon.widgets.Popup;
import org.welvidex.backgammon.widgets.PopupListener;
import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.MahjongTileSprites;
import org.welvidex.dpifont.SnappingLabel;

public final class MahjongTileButton extends Button {

    public MahjongTileButton(final FPackGame2 game) {
        super(game.skin, "invisible");

        // An unloaded atlas is logged as an error and then loaded blocking, so the get calls below
        // find it.
        if (!game.file.isLoaded(GameAssets.mahjongAtlas.path)) {
            Gdx.app.error("SelectMahjongTile", "SelectMahjongTile called while the mahjong atlas is not yet loaded.");
            GameAssets.mahjongAtlas.loadBlocking(game.file);
        }

        MahjongTileSprites sprites = new MahjongTileSprites(game.batchPool, game.gameData,
                GameAssets.mahjongAtlas.get(game.file),
                GameAssets.uiAtlas.get(game.file));

        Group tiles = new Group();
        for (int i = 0; i < 3; i++) {
            // MathUtils.random(143) is inclusive, so each tile index is one of 0 to 143.
            CardView cv = new CardView(sprites, new SlotMap.SlotNode(MathUtils.random(143), 1));
            // Rotations are -30, 0 and 30 degrees and x offsets 6.4, 3.2 and 0, so each later tile
            // sits 3.2 further left, forming a fan inside the 32 by 32 group.
            cv.setRotation(-30f + 30 * i);
            cv.setSize(25.6f, 25.6f);
            cv.setPosition(3.1999998f + (1 - i) * 25.6f / 8f, 3.1999998f);
            cv.setOpacity(i * 0.1f - 0.5f);
            tiles.addActor(cv);
        }
        tiles.setSize(32, 32);
        add(new WidgetFactory.SelectableGroup(game.file, tiles)).size(32.0F);
        add(new SnappingLabel(game.bundle.get("select.mahjong"), game.skin)).padLeft(5);
        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.transition.playClick();
                // Passes no popup listener; the stage is read at click time, so the button must be
                // on a stage when clicked.
                showTilePicker(game, getStage(), null);
            }
        });
    }

    /**
     * pl, when not null, is added to the popup's listeners; stage both shows the popup and is
     * walked to refresh tiles after a choice.
     */
    public static void showTilePicker(final FPackGame2 game, final Stage stage, PopupListener pl) {
        Table table = new Table(game.skin);
        table.setFillParent(true);

        final CarouselPane carousel = new CarouselPane();

        // Paired with the unload in the popup's dispose below.
        GameAssets.mahjongAtlas.load(game.file);

        final Popup popupDialog = new Popup(game.skin.getDrawable("dark-gray")) {
            @Override
            public void dispose() {
                super.dispose();
                GameAssets.mahjongAtlas.unload(game.file);
            }
        };
        if (pl != null) popupDialog.addPopupListener(pl);
        // As the background picker: once shown it hides what lies beneath, whose depth mask (a
        // mahjong board's tiles) would hide the tiles of the carousel.
        popupDialog.setModeTwo();
        popupDialog.setFillParent(true);
        popupDialog.addActor(table);

        // Indices 0 to 35 are shuffled per page and the first 20 taken, so a page shows 20
        // distinct faces; each index is multiplied by 4 when made into a slot node.
        IntArray allIndices = new IntArray(36);
        for (int i = 0; i < 36; i++) allIndices.add(i);

        ((Table) carousel.getActor()).add().minWidth(carousel.getFirstCenterOffset()).expand();

        // Pages sit between spacers as wide as the carousel's first and last centre offsets; sidx
        // runs 0 to 14 and also serves as the tile set index.
        for (int sidx = 0; sidx < 15; sidx++) {
            // Each page gets its own sprites object, so setting tileIndex changes only that page's
            // cards.
            final MahjongTileSprites sprites = new MahjongTileSprites(game.batchPool, game.gameData,
                    GameAssets.mahjongAtlas.get(game.file),
                    GameAssets.uiAtlas.get(game.file));
            sprites.tileIndex = sidx;
            final int finalSidx = sidx;
            final WidgetGroup g = new WidgetGroup() {
                // Preferred size is 5 sprite widths by 6 sprite heights at half scale, while the
                // grid is 4 by 5 at half scale, leaving half a sprite of slack each way.
                final float scale = 0.5f;

                @Override
                public float getMinWidth() {
                    return sprites.getSpriteWidth();
                }

                @Override
                public float getMinHeight() {
                    return sprites.getSpriteHeight();
                }

                @Override
                public float getPrefWidth() {
                    return scale * sprites.getSpriteWidth() * 5;
                }

                @Override
                public float getPrefHeight() {
                    return scale * sprites.getSpriteHeight() * 6;
                }

                @Override
                public void layout() {
                    float width = getWidth();
                    float height = getHeight();
                    Vector2 size = Scaling.fit.apply(
                            getPrefWidth(),
                            getPrefHeight(),
                            width, height);
                    // Scaling.fit scales the preferred box to fit the page while keeping its
                    // aspect, and scalex is half that factor. Example: a page twice the preferred
                    // size gives size.x = 2 * prefWidth, so scalex = 1, cards step by one full
                    // sprite and are drawn at 0.9; x0 and y0 centre the fitted box.
                    float scalex = size.x * scale / getPrefWidth();
                    float x0 = (width - size.x) * 0.5F;
                    float y0 = (height - size.y) * 0.5F;
                    Array children = getChildren();
                    int index = 0;
                    // Fills 4 columns by 5 rows from the first 20 children, which must be the 20
                    // cards added below, counting from the corner of the fitted box.
                    for (int x = 0; x < 4; x++) {
                        for (int y = 0; y < 5; y++) {
                            CardView card = (CardView) children.get(index++);
                            card.setPosition(
                                    x * scalex * sprites.getSpriteWidth() + x0,
                                    y * scalex * sprites.getSpriteHeight() + y0);
                            card.setScale(0.9f * scalex);
                        }
                    }
                    int selectedIdx = (Integer) getUserObject();
                    if (isAvailable(game.config.limited, selectedIdx)) {
                        // the lock image is the last child; keep it centered
                        Actor lock = (Actor) children.peek();
                        lock.setPosition(width * 0.5f, height * 0.5f, Align.center);
                    }
                    // Children are re-sorted with DEPTH_ORDER after placement, so draw order
                    // follows that comparator rather than the order of insertion.
                    getChildren().sort(MahjongTileSprites.DEPTH_ORDER);
                }
            };
            allIndices.shuffle();
            for (int i = 0; i < 20; i++) {
                CardView card = new CardView(sprites, new SlotMap.SlotNode(allIndices.get(i) * 4));
                card.spriteIndex = 6;
                g.addActor(card);
            }
            // The set index travels as the user object; layout and the click handler read it back.
            g.setUserObject(finalSidx);
            g.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    game.transition.playClick();
                    // A click on an off-centre page only moves the carousel to it; choosing needs
                    // a click on the page already centred.
                    if (carousel.getCurrent() == event.getListenerActor()) {
                        int selectedIdx = (int) carousel.getCurrent().getUserObject();
                        // When isAvailable is true, the locked panel opens and nothing is stored.
                        if (isAvailable(game.config.limited, selectedIdx)) {
                            LockedOverlayListener.buildLockedPanel(game.transition, game.skin, game.bundle, game.fontName, game.listener, event.getStage());
                        } else {
                            game.gameData.mahjongTile = selectedIdx;
                            // Walks the whole stage tree, not just the popup, so every CardView on
                            // it redraws with the new set.
                            refreshRecursively(stage.getRoot());
                            popupDialog.fadeOutAndRemove();
                            if (game.listener != null)
                                game.listener.logEventWithParams("skinning", "mahjong.skin", "", (long) selectedIdx);
                        }
                    } else {
                        carousel.setTarget(event.getListenerActor());
                    }
                }

                private void refreshRecursively(Actor actor) {
                    if (actor instanceof CardView) ((CardView) actor).refreshSprites();
                    if (actor instanceof Group) {
                        SnapshotArray<Actor> children = ((Group) actor).getChildren();
                        int n = children.size;
                        for (int i = 0; i < n; i++) refreshRecursively(children.get(i));
                    }
                }
            });
            // The lock image is added after the 20 cards and ignores touches, so clicks still
            // reach the page.
            if (isAvailable(game.config.limited, sidx)) {
                Image lockImage = new Image(game.skin.getDrawable("lock"), Scaling.fit);
                lockImage.setTouchable(Touchable.disabled);
                lockImage.setSize(sprites.getSpriteWidth() * 0.75f, sprites.getSpriteHeight() * 0.75f);
                g.addActor(lockImage);
            }
            ((Table) carousel.getActor()).add(g).fill();
            // The page of the current choice is targeted as it is added; an index outside 0 to 14
            // targets no page here.
            if (game.gameData.mahjongTile == sidx) carousel.setTarget(g);
        }
        ((Table) carousel.getActor()).add().minWidth(carousel.getLastCenterOffset()).expand();


        // Stacks the title, a 1-pixel white rule, then the carousel taking the remaining space.
        table.add(new SnappingLabel(game.bundle.get("select.mahjong.tile"), game.skin)).expandX().pad(5).center().row();
        table.add(new com.badlogic.gdx.scenes.scene2d.ui.Image(game.skin.getDrawable("white"))).expandX().height(1f).fill().row();
        table.add(carousel).expand().fill().row();


        popupDialog.showOnStage(stage);

        // Set after showing, so key and scroll events go to the carousel.
        stage.setKeyboardFocus(carousel);
        stage.setScrollFocus(carousel);
    }

    /** True when locking is enabled and the given tile set is a special one. */
    private static boolean isAvailable(boolean noUnlock, int tileIdx) {
        return noUnlock && MahjongTileSprites.isSpecialIndex(tileIdx);
    }

}
