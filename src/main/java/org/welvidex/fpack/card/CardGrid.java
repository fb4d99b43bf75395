/*
 * Fills its parent with a vertically scrolling grid of cards, one per preset, held in a
 * ShadowGroup. Clicking a card plays a click sound and stores that preset's name as both the last
 * played game and the selection, then notifies the menu. It next sets the group's reversed exit
 * timing from the row layout, fades this grid out, and asks the menu to start that game. Each
 * layout pass scrolls so the selected preset's row is centred. When no game has been played yet, a
 * random preset is chosen and stored.
 */
package org.welvidex.fpack.card;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.reflect.ClassReflection;

import org.welvidex.fpack.FPackGame2;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.GameSettings;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.util.SoundManager;

public final class CardGrid extends WidgetGroup implements Disposable {
    private final SoundManager selectListener;
    private final ShadowGroup content;
    private final GameSettings state;
    private final Array<Preset<?>> presets;
    private final ScrollPane scrollPane;
    /**
     * Holds a preset name, which layout matches against presets to find the row to scroll to.
     */
    private String selectedId;

    public CardGrid(FPackGame2 app, AssetManager assetSource, SoundManager selectListener, I18NBundle i18n, GameSettings state, Array<Preset<?>> presets, MenuScreen menu) {
        Skin skin = GameAssets.skin.get(assetSource);
        this.selectListener = selectListener;
        this.state = state;
        this.presets = presets;

        setFillParent(true);

        content = new ShadowGroup(app, assetSource);
        content.setSpacing(0);
        content.setPadding(0.0f);
        content.enableCentering();

        for (final Preset<?> item : presets) {
            final ClickListener listener = new ClickListener() {
                @Override
                public final void clicked(InputEvent event, float x, float y) {
                    // The listener actor is the card this listener was added to, not necessarily
                    // the actor that was hit.
                    final Card selected = (Card) event.getListenerActor();
                    selectListener.playClick();
                    state.lastPlayedGame = selected.item.name;
                    selectedId = selected.item.name;
                    menu.onGameChosen();
                    content.reversed = true;
                    // Each visible row adds a step to the exit animation; the last card's delay sets the total
                    Array<Actor> children = content.getChildren();
                    Rectangle cullingArea = content.getCullingArea();
                    float delay = 0;
                    // Starts at the lowest float so that the first card always opens a new row.
                    float rowY = -3.4028235E38f;
                    float rowDelay = 0.05f;
                    for (int i = 0, n = children.size; i < n; i++) {
                        Actor child = children.get(i);
                        if (child instanceof Card) {
                            Card other = (Card) child;
                            if (rowY != other.getY()) {
                                rowY = other.getY();
                                // A row whose bottom and top edges both fall outside the culling
                                // area, tested at x = 10, reuses the current rowDelay without
                                // advancing it. Only visible rows lengthen the animation. With no
                                // culling area, every row counts as visible.
                                if (cullingArea != null && !cullingArea.contains(10, rowY)
                                        && !cullingArea.contains(10, other.getHeight() + rowY)) {
                                    delay = rowDelay;
                                } else {
                                    delay = rowDelay;
                                    rowDelay += 0.05f;
                                }
                            } else {
                                // Each further card in the same row adds 0.05. Two visible rows of
                                // three give 0.05, 0.10, 0.15, then 0.10, 0.15, 0.20, so time =
                                // 0.20 + 0.4 = 0.6.
                                delay += 0.05f;
                            }
                        }
                    }
                    content.time = delay + 0.4f;
                    // The game starts only after the 0.5 s fade finishes, so the exit animation
                    // can play first.
                    addAction(Actions.sequence(
                        Actions.alpha(0, 0.5f, null),
                        Actions.run(new Runnable() {
                            @Override
                            public final void run() {
                                menu.startGame(selected.item.name);
                            }
                        })));
                }
            };
            final Card card = new Card(assetSource, skin, i18n, item) {
                @Override
                public final void act(float delta) {
                    super.act(delta);
                    // Darkens the card to 0.6 grey while it shows as pressed, and restores white
                    // otherwise.
                    if (listener.isVisualPressed()) {
                        getColor().r = getColor().g = getColor().b = 0.6f;
                    } else {
                        getColor().r = getColor().g = getColor().b = 1;
                    }
                }
            };
            card.addListener(listener);
            card.setUserObject(card.item.name);
            // 159 by 238 are the same cell sizes that layout uses to work out columns and rows.
            card.setSize(159, 238);
            card.depthScale = 0.90f;

            content.addActor(card);
        }

        scrollPane = new ScrollPane(content, skin);
        scrollPane.setFillParent(true);
        // Only vertical scrolling is allowed, so the grid wraps into rows instead of scrolling
        // sideways.
        scrollPane.setScrollingDisabled(true, false);
        addActor(scrollPane);
        this.selectedId = state.lastPlayedGame;
        if (selectedId == null) {
            selectedId = presets.random().name;
            state.lastPlayedGame = selectedId;
        }
    }

    @Override
    public final void dispose() {
        // The group is disposed first and its children afterwards; each child that implements
        // Disposable, such as a Card, releases its assets.
        content.dispose();
        for (Actor actor : content.getChildren()) {
            if (ClassReflection.isInstance(Disposable.class, actor))
                ((Disposable) actor).dispose();
        }
    }

    @Override
    public final void layout() {
        super.layout();
        // A width under 159 gives zero columns, and the method returns before dividing by cols.
        int cols = MathUtils.floor(content.getWidth() / 159f);
        if (cols <= 0) {
            return;
        }
        // Treats presets as filling rows in array order. With a width of 500 there are 3 columns,
        // so index 7 lands in row 2 and scrollY = height − 3 × 238 = height − 714.
        for (int i = 0, n = presets.size; i < n; ++i) {
            if (presets.get(i).name.equals(selectedId)) {
                final int row = (i / cols);
                final float scrollY = content.getHeight() - (row + 1) * 238;
                // The two true flags centre the target row both horizontally and vertically.
                scrollPane.scrollTo(0, scrollY, content.getWidth(), 238, true, true);
                return;
            }
        }
    }
}
