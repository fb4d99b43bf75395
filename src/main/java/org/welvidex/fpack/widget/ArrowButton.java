/*
 * Stacks a small icon image on a "circle-arrow" image and sizes the group to the arrow, with its
 * origin at the bottom center. setItem swaps the icon drawable to the given profile's icon. layout
 * places a label, when one is present, near the bottom and tints it for contrast with the arrow's
 * color.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import org.welvidex.backgammon.model.PlayerProfile;
import org.welvidex.dpifont.SnappingLabel;

public class ArrowButton extends WidgetGroup {

    Skin skin;
    Image arrow;
    SnappingLabel label;

    private Image icon;

    private PlayerProfile item;

    public ArrowButton(Skin skin) {
        this.skin = skin;
        this.arrow = new Image(skin.getDrawable("circle-arrow"));
        addActor(this.arrow);

        // Overriding invalidateHierarchy to call only invalidate means a drawable change re-lays
        // out the icon itself without asking the parent group to lay out again.
        this.icon = new Image(null, Scaling.fit) {
            @Override
            public final void invalidateHierarchy() {
                invalidate();
            }
        };
        this.icon.setSize(42, 42);
        this.icon.setPosition(32, 68, Align.center);
        addActor(this.icon);

        setSize(arrow.getWidth(), arrow.getHeight());
        setOrigin(Align.bottom);
    }

    public final boolean setItem(PlayerProfile item) {
        // Profiles are compared by reference; the result is true only when a different profile was
        // stored and its icon applied.
        if (this.item != item) {
            icon.setDrawable(item.getIcon());
            this.item = item;
            return true;
        }
        return false;
    }

    @Override
    public void layout() {
        super.layout();
        if (label != null) {
            // Perceived brightness of the arrow tint uses 0.299/0.587/0.114 weights; for example
            // pure red gives 0.299, below 0.5, so the label turns white.
            float luminance = arrow.getColor().r * .299f + arrow.getColor().g * .587f + arrow.getColor().b * .114f;
            label.pack();
            label.setPosition(getWidth() / 2, 21, Align.bottom);
            label.setTint(luminance < .5f ? Color.WHITE : Color.BLACK);
        }
    }

}
