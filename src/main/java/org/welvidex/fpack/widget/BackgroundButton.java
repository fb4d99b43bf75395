/*
 * Builds a button (a background icon plus a label) that, when clicked, plays a click sound and
 * opens a full-screen popup listing nine background previews in a carousel. openPicker wraps each
 * preview in a WidgetGroup, and the carousel's updateItemEffect scales and tilts that group as it
 * moves away from the centre. Clicking an off-centre preview scrolls the carousel to it. Clicking
 * the centred one stores its index in game.gameData.background, refreshes each BackgroundSwitcher
 * outside the carousel, closes the popup and logs the choice. The switchers array is shared
 * between the building loop and the popup's dispose override, which releases all nine.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SnapshotArray;

import org.welvidex.backgammon.widgets.Popup;
import org.welvidex.backgammon.widgets.PopupListener;
import org.welvidex.dpifont.SnappingLabel;
import org.welvidex.fpack.FPackGame2;

public final class BackgroundButton extends Button {
    public BackgroundButton(final FPackGame2 game, final PopupListener listener) {
        super(game.skin, "invisible");

        WidgetFactory.SelectableGroup iconbackground = WidgetFactory.createIconButton(game.file, "icon-background");
        iconbackground.findActor("icon").setSize(32, 32);
        this.add(iconbackground).size(32f);
        this.add(new SnappingLabel(game.bundle.get("select.background"), game.skin)).padLeft(5f);

        this.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.transition.playClick();
                // The picker opens on whatever stage currently holds this button, and the caller's
                // listener is passed on to the popup.
                BackgroundButton.openPicker(game, getStage(), listener);
            }
        });
    }

    public static void openPicker(final FPackGame2 game, final Stage stage, final PopupListener listener) {
        final Table content = new Table(game.skin);
        content.setFillParent(true);

        // Each slot holds the preview for the background with that index. It is filled in the loop
        // below and read by the popup's dispose.
        final BackgroundSwitcher[] switchers = new BackgroundSwitcher[9];
        final CarouselPane carousel = new CarouselPane() {

            @Override
            protected void updateItemEffect(final Actor actor, float x) {
                final float dist = Math.abs(x);
                float scale = dist < 1f ? 1.0f - Interpolation.pow2.apply(dist) * 0.5f : 0.5f;
                float converge = MathUtils.clamp(Interpolation.pow3.apply(x), -1f, 1f);
                float angle = converge * 15.0f; // +/-15° rotation
                float offX = 0.0f;
                // The vertical offset is 10% of the item's height. It is rotated with the group
                // below so that tilted previews swing sideways.
                float offY = (actor.getHeight() * 0.05f) * 2.0f;

                final WidgetGroup me = (WidgetGroup) actor;
                final SnapshotArray<Actor> all = me.getChildren();
                me.setScale(scale);
                // The origin is set to the centre so that scaling and rotation pivot about the
                // middle of the item rather than its corner.
                me.setOrigin(me.getWidth() * 0.5f, me.getHeight() * 0.5f);
                me.setRotation(angle);
                /* Shifting child under me */
                final float childX = offX * MathUtils.cosDeg(angle) - offY * MathUtils.sinDeg(angle) + me.getWidth() * 0.05f;
                final float childY = offX * MathUtils.sinDeg(angle) + offY * MathUtils.cosDeg(angle) + me.getHeight() * 0.05f - offY;
                for (Actor child : all) {
                    child.setPosition(childX, childY);
                }
            }
        };
        // Disposing the popup also releases the nine previews created below.
        final Popup popup = new Popup(game.skin.getDrawable("black")) {
            @Override
            public void dispose() {
                super.dispose();
                for (int e = 0; e < 9; e++)
                    switchers[e].dispose();
            }
        };
        if (listener != null)
            popup.addPopupListener(listener);
        popup.setModeTwo();
        popup.setFillParent(true);
        popup.addActor(content);

        // Padding before first element.
        ((Table) carousel.getActor()).add().minWidth(carousel.getFirstCenterOffset()).expand();

        for (int e = 0; e < 9; e++) {
            // Minimum size is zero and preferred size is 300×400. layout sizes every child to 90%
            // of the group, which leaves the 5% margin that updateItemEffect offsets by.
            final WidgetGroup wb = new WidgetGroup() {
                @Override
                public float getMinHeight() {
                    return 0;
                }

                @Override
                public float getMinWidth() {
                    return 0;
                }

                @Override
                public float getPrefHeight() {
                    return 400;
                }

                @Override
                public float getPrefWidth() {
                    return 300;
                }

                @Override
                public void layout() {
                    float w = this.getWidth();
                    float h = this.getHeight();

                    Array<Actor> all = this.getChildren();
                    for (int e = 0, n = all.size; e < n; ++e) {
                        all.get(e).setSize(w * .9f, h * .9f);
                    }
                }
            };
            switchers[e] = new BackgroundSwitcher(game.file, e);
            switchers[e].blending = true;
            switchers[e].outlined = true;
            wb.addActor(switchers[e]);
            // The user object is the background index, which is read back when the centred item is
            // confirmed.
            wb.setUserObject(e);
            wb.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    game.transition.playClick();
                    // Selection takes two clicks: the first brings an item to the centre, and a
                    // click on the centred item applies it.
                    if (carousel.getCurrent() == event.getListenerActor()) {
                        int pos = (Integer) carousel.getCurrent().getUserObject();
                        game.gameData.background = pos;
                        // The walk starts at the stage root so that BackgroundSwitchers elsewhere
                        // on the stage show the new choice.
                        updateSelection(stage.getRoot());
                        popup.fadeOutAndRemove();
                        if (game.listener != null)
                            game.listener.logEventWithParams("skinning", "background", "", Long.valueOf(pos));
                    }
                    else
                        carousel.setTarget(event.getListenerActor());
                }

                private void updateSelection(final Actor actor) {
                    // The carousel subtree is skipped so that each preview keeps showing its own
                    // background.
                    if (actor == carousel)
                        return;

                    if (actor instanceof BackgroundSwitcher)
                        ((BackgroundSwitcher) actor).setMode(game.gameData.background);
                    else if (actor instanceof Group) {
                        final SnapshotArray<Actor> children = ((Group) actor).getChildren();
                        for (int e = 0, n = children.size; e < n; e++)
                            updateSelection(children.get(e));
                    }
                }

            });
            ((Table) carousel.getActor()).add(wb).fill();

            // The carousel starts centred on the background that is currently selected.
            if (game.gameData.background == e)
                carousel.setTarget(wb);
        }
        // Padding after last element.
        ((Table) carousel.getActor()).add().minWidth(carousel.getLastCenterOffset()).expand();

        // The popup content is stacked as a title, then a 1-pixel divider line, then the carousel.
        content.add(new SnappingLabel(game.bundle.get("select.background.title"), game.skin)).expandX().pad(5).center().row();
        content.add(new Image(game.skin.getDrawable("white"))).expandX().height(1).fill().row();
        content.add(carousel).expandX().fill().row();

        popup.showOnStage(stage);
        // Giving the carousel keyboard and scroll focus lets it react to keys and the mouse wheel
        // without being clicked first.
        stage.setKeyboardFocus(carousel);
        stage.setScrollFocus(carousel);
    }
}
