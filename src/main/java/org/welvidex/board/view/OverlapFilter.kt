/*
 * Shadow-manager overlap test whose answer is only the target position's visibility; origin index,
 * origin position and slot are ignored.
 */
package org.welvidex.board.view

import org.welvidex.backgammon.model.Slot
import org.welvidex.backgammon.widgets.PawnPosition
import org.welvidex.backgammon.widgets.ShadowManager

internal object OverlapFilter : ShadowManager.OverlapTest {
    override fun test(fromIndex: Int, fromPos: PawnPosition, other: Slot, pos: PawnPosition): Boolean {
        return pos.visible
    }
}
