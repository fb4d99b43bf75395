/*
 * Shows a wrapping grid of selectable avatars: boy and girl images, then one image per "animals"
 * atlas region, with a frame image added last that marks the selection. Child order is the
 * selection index: 0 is boy, 1 is girl, 2 onward are animals, and the final child is the frame.
 * Clicks play a sound, log an analytics event when analytics is present, and call select, which
 * animates the frame onto that child. layout flows items into rows from the top, stores the
 * content height that getPrefHeight reports and snaps the frame onto the selection. getSkinPath
 * and setSkinPath convert between the selection and a skin path string.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.SnapshotArray;

import org.welvidex.util.Analytics;
import org.welvidex.util.SoundManager;

public final class AvatarPicker extends WidgetGroup {

    /**
     * Number of animal regions found in the atlas; it bounds the search in setSkinPath.
     */
    int animalCount;
    /**
     * Child index of the selected avatar, using the same numbering as select.
     */
    private int selected = 0;
    private final int itemSize;
    /**
     * Height of the rows of items as computed by the last layout.
     */
    private float contentHeight;

    public AvatarPicker(final SoundManager sound, final Analytics analytics, Skin skin, int itemSize) {
        this.itemSize = itemSize;
        final Image boy = new Image(skin.getDrawable("player-boy"), Scaling.fit);
        final Image girl = new Image(skin.getDrawable("player-girl"), Scaling.fit);
        // Indexed by the same child index that select uses, so names[2] belongs to the first
        // animal image.
        final String[] names = new String[]{"boy", "girl", "mouse", "turtle", "rabbit",
                "peacock", "owl", "penguin", "bat", "beaver", "panda", "sheep", "cow", "lama",
                "zebra", "morse", "girafe", "cat", "dog", "ostrich", "monkey", "aries", "gnou",
                "pterodactyle", "bison", "crocodile", "bear", "diplodocus_green", "diplodocus_blue",
                "triceratops", "hippopotamus", "tiger", "lion", "elephant"};

        boy.setUserObject("boy");
        boy.addListener(new ClickListener() {
            @Override
            public final void clicked(InputEvent event, float x, float y) {
                sound.playClick();
                if (analytics != null) {
                    analytics.logEventWithParams("ui_button_press",
                            "avatar_skin", names[0], 0L);
                }
                select(0);
            }
        });
        addActor(boy);

        girl.setUserObject("girl");
        girl.addListener(new ClickListener() {
            @Override
            public final void clicked(InputEvent event, float x, float y) {
                sound.playClick();
                if (analytics != null) {
                    analytics.logEventWithParams("ui_button_press",
                            "avatar_skin", names[1], 0L);
                }
                select(1);
            }
        });
        addActor(girl);

        Array<TextureAtlas.AtlasRegion> regions = skin.getAtlas().findRegions("animals");
        animalCount = regions.size;
        for (int ri = 0; ri < animalCount; ri++) {
            final Image animalImage = new Image(new TextureRegionDrawable(regions.get(ri)), Scaling.fit);
            // The user object holds the region index, and the click handler adds 2 to skip the boy
            // and girl children; region 0 becomes child 2 and logs "mouse".
            animalImage.setUserObject(ri);
            ClickListener listener;
            animalImage.addListener(listener = new ClickListener() {
                @Override
                public final void clicked(InputEvent event, float x, float y) {
                    sound.playClick();
                    int itemIndex = ((Integer) animalImage.getUserObject()) + 2;
                    if (analytics != null) {
                        analytics.logEventWithParams("ui_button_press",
                                "avatar_skin", names[itemIndex], 0L);
                    }
                    select(itemIndex);
                }
            });
            addActor(animalImage);
        }

        // Added last so layout and select can fetch it as the final child; it is 8 pixels larger
        // than an item so that, placed 4 pixels below and left of an item, it surrounds it evenly.
        Image selectPointer = new Image(skin.getDrawable("ui-frame"));
        selectPointer.setSize(itemSize + 8, itemSize + 8);
        addActor(selectPointer);
    }

    /**
     * Animal paths are numbered from 1: the first animal, at child index 2, maps to
     * "skin/animals/1".
     */
    public final String getSkinPath() {
        if (selected == 0) {
            return "skin/player-boy";
        } else if (selected == 1) {
            return "skin/player-girl";

        } else {
            return "skin/animals/" + (selected - 1);
        }
    }

    /**
     * Reverses getSkinPath: "skin/animals/3" selects child 4; a name that matches nothing leaves
     * the selection unchanged.
     */
    public final void setSkinPath(String name) {
        if ("skin/player-boy".equals(name)) {
            select(0);
        } else if ("skin/player-girl".equals(name)) {
            select(1);

        } else {
            for (int ri = 1; ri <= animalCount; ri++) {
                if (("skin/animals/" + ri).equals(name)) {
                    select(ri + 1);
                    break;
                }
            }
        }
    }

    @Override
    public final float getPrefHeight() {
        // validate runs layout when the group is invalid, so the height returned reflects the
        // current width.
        validate();
        return contentHeight;
    }

    @Override
    public final void layout() {
        SnapshotArray<Actor> children;
        float width, height, unit, ypos, xpos, prefHeight;
        width = getWidth();
        height = getHeight();
        // Each cell is the item size plus 4 pixels of spacing.
        unit = itemSize + 4;
        prefHeight = contentHeight;
        children = getChildren();
        xpos = 0;
        // The loop stops before the last child so the frame is not placed as a grid item.
        for (int ci = 0, cins = children.size - 1; ci < cins; ++ci) {
            Actor child = children.get(ci);
            child.setSize(itemSize, itemSize);
            // height tracks the top of the current row, so each item in a row is placed one cell
            // below it.
            ypos = height - unit;
            child.setPosition(xpos + 5, ypos);
            xpos += unit;
            // Wraps when one more cell would pass the right edge; with width 200 and itemSize 40
            // the cell is 44, and after four items 176 + 5 + 44 = 225 exceeds 200, so rows hold
            // four items.
            if (xpos + 5 + unit > width) {
                xpos = 0;
                height = ypos;
            }
        }

        // A partly filled last row has not yet lowered height, so one more cell is subtracted to
        // include it.
        if (xpos != 0)
            height -= unit;

        // Content height is the distance from the top down to the bottom of the last row; when it
        // changes, invalidateHierarchy makes the parent ask for the new preferred height.
        contentHeight = getHeight() - height;
        if (contentHeight != prefHeight)
            invalidateHierarchy();

        // select starts a move animation, which is cleared just below so that during layout the
        // frame jumps straight onto the selected item.
        select(selected);

        Actor frame = getChildren().get(getChildren().size - 1);
        Actor selectionItem = getChildren().get(selected);
        frame.clearActions();
        frame.setPosition(selectionItem.getX() - 4, selectionItem.getY() - 4);
    }

    /**
     * index must be a child index below the frame's; the frame slides over 0.25 seconds to 4
     * pixels below and left of the item.
     */
    public final void select(int index) {
        selected = index;
        Actor frame = getChildren().get(getChildren().size - 1);
        Actor selectionItem = getChildren().get(index);
        frame.clearActions();
        frame.addAction(Actions.moveTo(selectionItem.getX() - 4, selectionItem.getY() - 4, .25f, Interpolation.pow2Out));
    }

}
