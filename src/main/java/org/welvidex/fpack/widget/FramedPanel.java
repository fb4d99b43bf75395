/*
 * A popup that puts a content table inside a framed table, with an optional centered title and a
 * one-pixel rule above the content, and on each layout sizes and centers that frame within a
 * bounds rectangle. Layout packs the frame to its preferred size, then clamps it to bounds from
 * the BoundsProvider when both a provider and a stage exist, or else to the popup's own size inset
 * by 16 on each side.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;

import org.welvidex.backgammon.widgets.Popup;
import org.welvidex.dpifont.SnappingLabel;
import org.welvidex.util.BoundsProvider;

public class FramedPanel extends Popup {

    public final Table content;
    private final Table frame;
    private final BoundsProvider boundsProvider;

    public FramedPanel(Skin skin, String title, Drawable shadow, BoundsProvider boundsProvider) {
        this.boundsProvider = boundsProvider;
        // A null shadow leaves whatever shadow the Popup already holds.
        if (shadow != null)
            this.shadow = shadow;
        content = new Table(skin);
        content.defaults().left();
        content.setBackground(skin.getDrawable("gray"));
        frame = new Table(skin);
        frame.setBackground(skin.getDrawable("burn-thin-frame"));
        if (title != null) {
            final Label lbl = new SnappingLabel(title, skin);
            lbl.setAlignment(Align.center);
            frame.add(lbl).center().pad(5).padBottom(10).expandX().center().row();
            frame.add(new Image(skin.getDrawable("white"))).fill().height(1).expandX().row();
        }
        frame.add(content).expand().fill().pad(5).row();
        addActor(frame);
    }

    @Override
    public void layout() {
        float w = getWidth(), h = getHeight();

        // Packing first makes getPrefWidth and getPrefHeight below reflect the current content and
        // title.
        frame.pack();
        Rectangle bounds;
        if (boundsProvider != null && getStage() != null)
            bounds = boundsProvider.computeStageBounds(getStage());
        else
            bounds = new Rectangle(16, 16, w - 32, h - 32);

        // The frame only shrinks, never grows: a preferred width of 900 against bounds 768 gives
        // 768, while a preferred width of 500 stays 500.
        float w2 = Math.min(frame.getPrefWidth(), bounds.width);
        float h2 = Math.min(frame.getPrefHeight(), bounds.height);
        frame.setSize(w2, h2);
        // Centers the frame on the bounds' midpoint, e.g. x = 16 + 768/2 = 400 in the fallback
        // case.
        frame.setPosition(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2, Align.center);
    }

    public final Table getContent() {
        return content;
    }
}
