/*
 * Shows one of two images according to the group's selected flag, setting their visibility on
 * every draw just before the group itself draws, so a selection change appears on the next frame.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

public final class ToggleImagesGroup extends WidgetFactory.SelectableGroup {
    final Image selectedImage;
    final Image unselectedImage;

    public ToggleImagesGroup(com.badlogic.gdx.assets.AssetManager context, Image selected, Image unselected) {
        super(context);
        this.selectedImage = selected;
        this.unselectedImage = unselected;
    }

    @Override
    public final void draw(Batch batch, float parentAlpha) {
        selectedImage.setVisible(selected);
        unselectedImage.setVisible(!selected);
        super.draw(batch, parentAlpha);
    }
}
