/*
 * An image frame that follows whichever button of a group is checked and hides when none is. Each
 * frame it eases toward a rectangle that is 4 units larger than the button on every side.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

public final class SelectionFrame extends Image {

  private final ButtonGroup<? extends Button> group;

  public SelectionFrame(Skin skin, ButtonGroup<? extends Button> group) {
    super(skin.getDrawable("ui-frame"));
    this.group = group;
    // Touch is disabled so the frame never takes clicks meant for the buttons beneath it.
    setTouchable(Touchable.disabled);
  }

  @Override
  public void act(float delta) {
    super.act(delta);
    final Button checked = group.getChecked();
    if (checked != null) {
      this.setVisible(true);
      // Each d value is the gap between the frame's current bounds and its target bounds around
      // the checked button.
      float dx = getX() - (checked.getX() - 4);
      float dy = getY() - (checked.getY() - 4);
      float dw = getWidth() - (checked.getWidth() + 8);
      float dh = getHeight() - (checked.getHeight() + 8);
      // Each frame closes delta*10 of the remaining gap, capped at 1 so a long frame snaps
      // straight to the target. For example, at delta 0.016 it closes 16% of the gap.
      delta = Math.min(delta * 10, 1);
      if (dw != 0 || dh != 0) {
        setSize(getWidth() - (dw * delta), getHeight() - (dh * delta));
      }
      if (dx != 0 || dy != 0) {
        setPosition(getX() - (dx * delta), getY() - (dy * delta));
      }
      // The screen renders on request: frames are asked for until the frame is within half a unit.
      if (Math.abs(dx) + Math.abs(dy) + Math.abs(dw) + Math.abs(dh) > .5f)
        com.badlogic.gdx.Gdx.graphics.requestRendering();
    } else {
      this.setVisible(false);
    }
  }
}
