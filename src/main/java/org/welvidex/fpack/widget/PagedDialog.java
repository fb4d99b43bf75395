/*
 * Full-screen popup that stacks titled pages inside the area a BoundsProvider reports, with prev,
 * next, action and optional option buttons placed in a side panel when the area is wider than
 * tall, or in a bottom bar otherwise. Children 0 to 4 are fixed (separator, prev, next, option or
 * an empty placeholder, action), and layout casts every later child to Page, so page order is
 * child order. layout shows as many consecutive pages from pageIndex as fit vertically and marks
 * them active; the prev and next handlers save positions, move pageIndex, lay out again and call
 * animatePages to slide between the old and new positions. Pages are registered by id and created
 * on demand, with titles from the bundle.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Layout;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.SnapshotArray;

import org.welvidex.backgammon.widgets.Popup;
import org.welvidex.dpifont.SnappingLabel;
import org.welvidex.fpack.GameAssets;
import org.welvidex.fpack.GameSettings;
import org.welvidex.util.BoundsProvider;
import org.welvidex.util.SoundManager;

/**
 * Responsive slide dialog, depends on stage size
 */
public class PagedDialog extends Popup {

    private final I18NBundle bundle;
    private final AssetManager assets;
    private final SoundManager sound;
    private final GameSettings settings;
    private final BoundsProvider layoutArea;
    /**
     * Maps ids to pages for lookup; display order comes from the child list, not from this map.
     */
    ObjectMap<String, Page> pages;
    /**
     * Position of the first page shown, counted from the first page child.
     */
    int pageIndex;

    private Actor background;
    private Actor prevButton;
    private Actor nextButton;
    public Actor actionButton;
    private Actor optionButton;

    private float pageWidth;
    float contentHeight;

    /**
     * Filled by saveBounds and consumed by animatePages; a width of 1 marks a page that was active
     * when saved.
     */
    private Array<Rectangle> savedBounds = new Array<Rectangle>();


    public PagedDialog(BoundsProvider layoutArea, AssetManager assets, SoundManager sound, I18NBundle bundle, GameSettings settings,
                       Actor actionButton, Actor optionButton) {
        super(GameAssets.skin.get(assets).getDrawable("black"));
        Skin skin = GameAssets.skin.get(assets);

        this.bundle = bundle;
        this.assets = assets;
        this.sound = sound;
        this.settings = settings;
        // Fixed width given to every page that is not a pane.
        pageWidth = 460;
        this.layoutArea = layoutArea;

        setFillParent(true);
        pages = new ObjectMap<String, Page>();
        background = new Image(skin.getDrawable("white"));
        prevButton = WidgetFactory.createTitledIconButton(assets, bundle, "icon-play-reverse", "prev");
        nextButton = WidgetFactory.createTitledIconButton(assets, bundle, "icon-play", "next");
        this.actionButton = actionButton;
        this.optionButton = optionButton;

        addActor(background);
        addActor(prevButton);
        addActor(nextButton);
        // The placeholder keeps pages starting at child index 5 when there is no option button.
        if (optionButton != null)
            addActor(optionButton);
        else
            addActor(new Actor());
        addActor(actionButton);

        prevButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                sound.playClick();
                // Laying out first makes the active flags current before saveBounds records them.
                layout();
                saveBounds();
                int prevIndex = pageIndex;
                pageIndex = -1;

                // Seek to current page
                while (pageIndex < prevIndex) {
                    pageIndex++;
                    layout();
                    if (currentIndex() >= prevIndex - 1)
                        break;
                }
                // The start stays negative only when the loop body never ran, so it is clamped to
                // the first page.
                if (pageIndex < 0) {
                    pageIndex = 0;
                    layout();
                }
                if (pageIndex != prevIndex) {
                    layout();
                    animatePages(-1);
                }
                updateButtons();
            }
        });

        nextButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                sound.playClick();
                layout();
                saveBounds();

                int prevIndex = pageIndex;
                // The new start is the page after the last one shown; with pages 0 and 1 visible
                // it becomes 2.
                pageIndex = currentIndex() + 1;
                layout();

                if (currentIndex() + 1 == pageIndex) {
                    pageIndex = prevIndex;
                    layout();
                } else {
                    animatePages(1);
                }

                updateButtons();
            }
        });

        actionButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                sound.playClick();
                // The action button passes true and the option button false; the base flipPage
                // ignores the flag and fades the dialog out and removes it.
                flipPage(true);
            }
        });

        if (optionButton != null)
            optionButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    sound.playClick();
                    flipPage(false);
                }
            });
    }

    @Override
    public void layout() {
        SnapshotArray<Actor> children;
        float dialogWidth, dialogHeight, prevWidth, prevHeight, rightButtonWidth, xOffset, yOffset;


        // Without a stage there are no bounds to measure, so layout does nothing.
        if (getStage() == null)
            return;

        Rectangle bounds = layoutArea.computeStageBounds(getStage());
        dialogWidth = bounds.width;
        dialogHeight = bounds.height;
        prevWidth = prevButton.getWidth();
        prevHeight = prevButton.getHeight();
        children = getChildren();
        rightButtonWidth = 0;
        yOffset = 0;

        // Packing sets each button to its preferred size, so the widths used for positioning below
        // match the button contents.
        if (actionButton instanceof Layout)
            ((Layout) actionButton).pack();
        if (prevButton instanceof Layout)
            ((Layout) prevButton).pack();
        if (nextButton instanceof Layout)
            ((Layout) nextButton).pack();
        if (optionButton != null && optionButton instanceof Layout)
            ((Layout) optionButton).pack();

        // Portrait or landscape
        if (dialogWidth > dialogHeight) {
            rightButtonWidth = Math.max(Math.max(prevWidth, optionButton == null ? 0 : optionButton.getWidth()),
                    actionButton.getWidth());
            float rightPanelWidth = rightButtonWidth + 60;
            float dialogContentWidth = dialogWidth - rightPanelWidth;
            float rightPanelCx;
            if (settings.leftHanded) {
                // The background image becomes a 1-pixel vertical separator at the panel's inner
                // edge, mirrored to the left side for left-handed play.
                background.setBounds(bounds.x + rightButtonWidth + 60, 0, 1, getHeight());
                xOffset = rightPanelWidth + ((dialogWidth - rightButtonWidth - 60 - pageWidth) * 0.5f);
                rightPanelCx = 30 + rightButtonWidth * 0.5f;
            } else {
                background.setBounds(bounds.x + dialogWidth - rightButtonWidth - 60, 0, 1, getHeight());
                xOffset = ((dialogWidth - rightButtonWidth - 60 - pageWidth) * 0.5f);
                rightPanelCx = dialogWidth - 30 - rightButtonWidth * 0.5f;
            }

            // Prev and option share the upper spot and next and action the lower one;
            // updateButtons hides one of each pair.
            prevButton.setPosition(bounds.x + rightPanelCx, bounds.y + dialogHeight * .75f, Align.center);
            nextButton.setPosition(bounds.x + rightPanelCx, bounds.y + dialogHeight * .25f, Align.center);

            if (optionButton != null) {
                optionButton.setPosition(bounds.x + rightPanelCx, bounds.y + dialogHeight * .75f, Align.center);
                actionButton.setPosition(bounds.x + rightPanelCx, bounds.y + dialogHeight * .25f, Align.center);
            } else {
                actionButton.setPosition(bounds.x + rightPanelCx, bounds.y + dialogHeight * .5f, Align.center);
            }
            // Later pane sizing uses only the width left of or right of the panel.
            dialogWidth = dialogContentWidth;
        } else {
            // In portrait the separator is a 1-pixel horizontal line above a bottom bar whose
            // height is the prev button's height plus 60; yOffset reserves that bar and the line.
            background.setBounds(0, bounds.y + prevHeight + 60, getWidth(), 1);

            float buttCx = dialogWidth * .25f;
            prevButton.setPosition(bounds.x + buttCx, bounds.y + 30, Align.bottom);
            nextButton.setPosition(bounds.x + dialogWidth * .75f, bounds.y + 30, Align.bottom);

            if (optionButton != null) {
                optionButton.setPosition(bounds.x + buttCx, bounds.y + 30, Align.bottom);
                actionButton.setPosition(bounds.x + dialogWidth * .75f, bounds.y + 30, Align.bottom);
            } else {
                actionButton.setPosition(bounds.x + dialogWidth * .5f, bounds.y + 30, Align.bottom);
            }
            xOffset = (dialogWidth - pageWidth) * 0.5f;
            yOffset = prevHeight + 60 + 1;
        }


        // Panes get the full height above the bar minus a 10-pixel margin.
        contentHeight = dialogHeight - 10 - yOffset;

        // The first five children are the separator and the buttons; pages follow
        int currentPage = 5;
        boolean fillSpace = true;
        // Each page is reset to hidden and inactive; a pane fills the content area, and any other
        // page gets the fixed width and its preferred height, capped by the space available but no
        // smaller than its minimum height.
        for (int ci = currentPage, cins = children.size; ci < cins; ++ci) {
            Page frame = (Page) children.get(ci);
            frame.clearActions();
            float prefHeight;
            if (frame.isPane) {
                prefHeight = contentHeight;
                frame.setSize(dialogWidth - 10, prefHeight);
                frame.validate();
            } else {
                frame.setWidth(pageWidth);
                frame.validate();
                prefHeight = Math.min(frame.getPrefHeight(), bounds.height - 10 - yOffset);
                frame.setHeight(Math.max(prefHeight, frame.getMinHeight()));
            }
            frame.setVisible(false);
            frame.active = false;
            // From pageIndex on, pages are stacked top down, each using its height plus 10; the
            // first page that does not fit stops filling, so all later pages stay hidden for this
            // pass.
            if (fillSpace && ci - currentPage >= pageIndex) {
                // Child 2 is the content cell built by createPage; a page whose content group has
                // no children is left hidden but does not stop the filling.
                Actor child = frame.getChildren().size > 2 ? frame.getChildren().get(2) : null;
                child = child instanceof ScrollPane ? ((ScrollPane) child).getActor() : child;
                float fullPrefHeight = prefHeight + 10;
                if (dialogHeight + 1 < fullPrefHeight + yOffset)
                    fillSpace = false;
                else if (child != null && child instanceof Group && ((Group) child).getChildren().size == 0)
                    frame.setVisible(false);
                else {
                    dialogHeight -= fullPrefHeight;
                    frame.setVisible(true);
                    frame.getColor().a = 1;
                    if (frame.isPane)
                        frame.setPosition(bounds.x + xOffset - (dialogWidth - pageWidth) * 0.5f + 5, bounds.y + dialogHeight);
                    else
                        frame.setPosition(bounds.x + xOffset, bounds.y + dialogHeight);
                    // A page whose minimum height exceeds the capped height is moved down by half
                    // the excess to stay centered in its slot.
                    if (frame.getHeight() > prefHeight)
                        frame.moveBy(0, (frame.getHeight() - prefHeight) * -.5f);
                    frame.active = true;
                }
            }
        }

        // Halving the unused height and moving every page down by it centers the stack; for height
        // 600 and one 300-tall page, 600 - 310 - 10 = 280, half is 140, so the page moves from 290
        // to 150 and spans 150 to 450.
        dialogHeight = dialogHeight - 10 - yOffset;
        dialogHeight *= .5f;

        for (int ci = currentPage, cins = children.size; ci < cins; ++ci) {
            Actor child = children.get(ci);
            child.moveBy(0, -dialogHeight);
        }

        updateButtons();
    }

    /**
     * Returns the index, counted from the first page, of the last active page, or 0 when none is
     * active.
     */
    final int currentIndex() {
        int cIdx = 0;
        SnapshotArray<Actor> children = getChildren();
        int currentPage = 5;
        for (int ci = currentPage, cins = children.size; ci < cins; ++ci) {
            Page frame = (Page) children.get(ci);
            if (frame.active) {
                cIdx = ci - currentPage;
            }
        }
        return cIdx;
    }

    protected void flipPage(boolean left) {
        fadeOutAndRemove();
    }

    final void updateButtons() {
        prevButton.setVisible(!isFirstPage());

        nextButton.setVisible(!isLastPage());

        if (optionButton != null) {
            optionButton.setVisible(isFirstPage());
            actionButton.setVisible(isLastPage());
        } else
            actionButton.setVisible(true);
    }

    private boolean isFirstPage() {
        return pageIndex == 0;
    }

    private boolean isLastPage() {
        // True when the last active page is the final child.
        return currentIndex() >= (getChildren().size - 5 - 1);
    }

    /**
     * Stores each page's position with width 1 if active and 0 if not; entries line up with the
     * children after index 5, so pages must not be added or removed before animatePages runs.
     */
    final void saveBounds() {
        Page frame;
        savedBounds.clear();
        SnapshotArray<Actor> children = getChildren();
        int itemCount = children.size;
        int currentPage = 5;
        Rectangle bounds;
        for (int i = currentPage; i < itemCount; i++) {
            frame = (Page) children.get(i);
            bounds = new Rectangle();
            bounds.set(frame.getX(), frame.getY(), frame.active ? 1f : 0f, 0);
            savedBounds.add(bounds);
        }
    }

    final void animatePages(float direction) {
        float width = getWidth();
        float height = getHeight();

        // Wide layouts slide pages vertically and tall ones horizontally; a positive direction
        // moves pages up in landscape and left in portrait.
        float xDirection = width > height ? 0 : -direction;
        float yDirection = width < height ? 0 : direction;
        Page frame;
        SnapshotArray<Actor> children = getChildren();
        int itemCount = children.size;
        int currentPage = 5;
        Rectangle bounds;
        for (int i = 5; i < itemCount; i++) {
            frame = (Page) children.get(i);
            bounds = savedBounds.get(i - currentPage);
            frame.clearActions();
            // A page shown before and after glides from its saved spot to its new one; a newly
            // shown page starts one full screen away and slides in; a page no longer shown slides
            // out from its saved spot and is then hidden.
            if (frame.active && bounds.getWidth() != 0) {
                frame.addAction(Actions.moveTo(frame.getX(), frame.getY(), .5f, Interpolation.pow2Out));
                frame.setPosition(bounds.x, bounds.y);
            } else if (frame.active && bounds.getWidth() == 0) {
                frame.moveBy(-xDirection * getWidth(), -yDirection * getHeight());
                frame.addAction(Actions.moveBy(getWidth() * xDirection, getHeight() * yDirection, .5f, Interpolation.pow2Out));
            } else if (bounds.getWidth() != 0) {
                frame.setVisible(true);
                frame.setPosition(bounds.x, bounds.y);
                frame.addAction(Actions.sequence(Actions.moveBy(getWidth() * xDirection, getHeight() * yDirection, .5f, Interpolation.pow2Out), Actions.visible(false)));
            }
        }
        savedBounds.clear();
    }

    public final Label getLabel(String id) {
        // Child 0 is the title label that createPage adds first.
        return (Label) getPage(id).getChildren().get(0);
    }

    public final boolean hasPage(String id) {
        return pages.containsKey(id);
    }

    /**
     * Unknown ids get a new page with its content table added directly.
     */
    public final Page getPage(String id) {
        Page f = pages.get(id);
        if (f == null) {
            addPage(id, false);
            f = pages.get(id);
        }
        return f;
    }

    /**
     * Returns the content table, unwrapping it when it sits in a scroll pane; panes are rejected
     * because they have no content table in child 2.
     */
    public final Table getPageContent(String id) {
        Page f = pages.get(id);
        if (f == null) {
            addPage(id, false);
            f = pages.get(id);
        }
        if (f.isPane)
            throw new GdxRuntimeException("Pane are not pages...");
        Actor actor = f.getChildren().get(2);
        return (Table) (actor instanceof ScrollPane ? ((ScrollPane) actor).getActor() : actor);
    }

    public final void hide(Page frame) {
        // The page is looked up by identity to find its id, then unregistered and detached from
        // the dialog.
        String key = pages.findKey(frame, true);
        pages.remove(key);
        frame.remove();
    }

    public final void addPage(String id, boolean plain) {
        if (pages.get(id) != null)
            throw new GdxRuntimeException("Frame already created !");

        Page frame = createPage(plain);

        // Appending the page as the last child places it after every existing page.
        pages.put(id, frame);
        addActor(frame);

        // Missing-key exceptions are switched off only for the title lookup and switched back on
        // afterwards.
        I18NBundle.setExceptionOnMissingKey(false);
        String title = bundle.get(id);
        if (title != null)
            getLabel(id).setText(title);
        I18NBundle.setExceptionOnMissingKey(true);
    }

    /**
     * Builds rows for a centered title label, a 1-pixel rule and a gray content table; when plain
     * is true the table is wrapped in a scroll pane.
     */
    private Page createPage(boolean plain) {
        Skin skin = GameAssets.skin.get(assets);
        Page frame;
        Table t2 = new Table(skin);
        t2.defaults().left();
        t2.setBackground(skin.getDrawable("gray"));

        frame = new Page(skin);

        frame.setBackground(skin.getDrawable("burn-thin-frame"));
        frame.add(new SnappingLabel("", skin)).center().pad(5).padBottom(10).row();
        frame.add(new Image(skin.getDrawable("white"))).fill().height(1).expandX().row();
        if (plain)
            frame.add(new ScrollPane(t2, skin)).expand().fill().pad(5).row();
        else
            frame.add(t2).expand().fill().pad(5).row();
        return frame;
    }

    /**
     * An existing page under the same id is detached first; the new page goes to the end of the
     * child list.
     */
    public final void putPage(String id, Page page) {
        Page frame = pages.get(id);
        if (frame != null)
            frame.remove();

        pages.put(id, page);
        addActor(page);
    }

    /**
     * Puts an actor as a pane: a page that fills the whole content area instead of the page width.
     */
    public final Page putPage(String id, Actor pane) {
        Page page = new Page(GameAssets.skin.get(assets));
        page.isPane = true;
        page.add(pane).expand().fill();
        putPage(id, page);
        return page;
    }

    /**
     * Page is a Table carrying two flags: active, set by layout for pages currently shown, and
     * isPane, which makes layout size the page to the whole content area.
     */
    public static final class Page extends Table {

        private boolean active;
        boolean isPane;

        public Page() {
            super();
        }

        public Page(Skin skin) {
            super(skin);
        }
    }
}
