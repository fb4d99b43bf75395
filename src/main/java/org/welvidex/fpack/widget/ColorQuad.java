/*
 * A Sprite over a given texture region whose four corners can take separate colours, which gives a
 * gradient across the quad.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public final class ColorQuad extends Sprite {

  public ColorQuad(TextureRegion qtr) {
    setRegion(qtr);
  }

  public void setColors(Color bottomLeft, Color topLeft, Color topRight, Color bottomRight) {
    final float[] vertices = getVertices();

    // A Sprite stores five floats per corner (x, y, packed colour, u, v), so indices 2, 7, 12 and
    // 17 are the colour slots of its four corners.
    vertices[2] = bottomLeft.toFloatBits();
    vertices[7] = topLeft.toFloatBits();
    vertices[12] = topRight.toFloatBits();
    vertices[17] = bottomRight.toFloatBits();
  }

}
