/*
 * Gives indexed access to slot groups and their horizontal and vertical spacing.
 */
package org.welvidex.backgammon.widgets;

public interface BoardSlots
{
    com.badlogic.gdx.scenes.scene2d.Group getSlot(int slotIndex);

    int getSlotCount();

    float getSpacingX();

    float getSpacingY();
}
