/*
 * Shows a text label followed by dots that cycle from empty to three every half second while the
 * indicator is visible, on a background drawable. The indicator sizes itself to its preferred size
 * whenever validation finds a change.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import org.welvidex.dpifont.ScaledFont;
import org.welvidex.dpifont.SnappingLabel;

public final class LoadingIndicator extends Table {

    private final Label label;

    public LoadingIndicator(String text, Drawable bg, Label.LabelStyle fontStyle) {
        setBackground(bg);

        // The style is copied because the dot label's act writes fontColor into it; both labels
        // share this copy, so the color change affects the text and the dots together.
        fontStyle = new Label.LabelStyle(fontStyle);
        label = new SnappingLabel(text, fontStyle);

        Label pointslabel = new SnappingLabel("...", fontStyle) {
            boolean updating;
            float timer = 0;

            @Override
            public void act(float delta) {
                super.act(delta);

                // Do not update while the indicator is invisible
                if (!LoadingIndicator.this.isVisible())
                    return;

                // The timer starts at 0, so the first visible frame changes the text at once, from
                // "..." to "".
                timer -= delta;
                if (timer < 0) {
                    timer = .5f;
                    // While set, invalidateHierarchy only invalidates this label, so each text
                    // change does not relayout the parents; the fixed cell width of 16 keeps the
                    // layout stable.
                    updating = true;
                    switch (this.getText().length) {
                    case 0:
                        this.setText(".");
                        break;
                    case 1:
                        this.setText("..");
                        break;
                    case 2:
                        this.setText("...");
                        break;
                    case 3:
                        this.setText("");
                        break;
                    }
                    updating = false;
                }

                // Modify drawing color to give a feedback unless the font scale is at least 1.0f
                boolean fullScale = getStyle().font instanceof ScaledFont && ((ScaledFont)getStyle().font).getScale() >= 1.0f;
                if (!fullScale) {
                    getStyle().fontColor = Color.BLACK;
                }
                else {
                    getStyle().fontColor = Color.WHITE;
                }
                // Rendering is requested on every visible frame so the dots keep animating.
                com.badlogic.gdx.Gdx.graphics.requestRendering();
            }

            /**
             * Only invalidates this label while its text is being updated.
             */
            @Override
            public void invalidateHierarchy() {
                if (updating)
                    invalidate();
                else
                    super.invalidateHierarchy();
            }
        };

        add(label).pad(1, 5, 2, 1);
        add(pointslabel).width(16).pad(1);
        pack();
    }

    /**
     * Resizes to the preferred size whenever it changes.
     */
    @Override
    public void validate() {
        super.validate();

        float w = getPrefWidth(), h = getPrefHeight();
        // Only a changed preferred size resizes and invalidates, so an unchanged size does not
        // invalidate again on every validation.
        if (w != getWidth() || h != getHeight()) {
            setSize(w, h);
            setOrigin(1); // Align.center
            invalidateHierarchy();
        }
    }

}
