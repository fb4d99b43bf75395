/*
 * Skin for pages. It supplies page size and gap, a turn check per page and direction, and
 * factories that give each page its own four sprites.
 */
package org.welvidex.backgammon.widgets;

import org.welvidex.ebone.SpriteDef;

public interface PageSkin extends BoardSlots {
    float getPageWidth();

    float getPageHeight();

    float getGap();

    boolean canTurn(PageActor instance, int direction);

    SpriteDef createFrontSprite(PageActor instance);

    SpriteDef createBackSprite(PageActor instance);

    SpriteDef createShadowSprite(PageActor instance);

    SpriteDef createHighlightSprite(PageActor instance);
}
