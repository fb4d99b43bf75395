/*
 * A scene2d Container that draws a one-unit border just inside its bounds and then its child
 * widget. The border is tinted with the actor's own colour times the parent alpha. The constructor
 * pads the content by 4 on each side so the child sits clear of the border lines.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

public final class BorderedContainer<T extends Actor> extends Container<T> {

  private final Drawable border, background;

  public BorderedContainer(Drawable border, T widget) {
    super(widget);
    this.background = null;
    this.border = border;
    pad(4.0f);
  }

  @Override
  public void draw(Batch batch, float parentAlpha) {
    final float x = getX();
    final float y = getY();
    final float width = getWidth();
    final float height = getHeight();

    Color color = getColor();
    // The alpha is multiplied by parentAlpha so the border fades along with any fading ancestor.
    batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);

    if (background != null)
      background.draw(batch, x, y, width, height);

    if (border != null) {
      // Each side is a strip one unit thick: the left and right strips are full height, the bottom
      // and top strips full width.
      border.draw(batch, x, y, 1, height);
      // The right and top lines start at x + width - 1 and y + height - 1, so they lie just inside the
      // bounds.
      border.draw(batch, x + width - 1, y, 1, height);
      border.draw(batch, x, y, width, 1);
      border.draw(batch, x, y + height - 1, width, 1);
    }

    // The child is drawn after the border, so where the two overlap the child is on top.
    super.draw(batch, parentAlpha);
  }
}
