/*
 * Supplies a tint and, per die, its base, low and high face sprites.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.graphics.Color;

import org.welvidex.ebone.SpriteDef;

public interface DiceTheme extends BoardSlots {
	Color getTint();

	SpriteDef getBaseSprite(DieActor die);
	SpriteDef getLowSprite(DieActor die);
	SpriteDef getHighSprite(DieActor die);
}
