/*
 * Defines the dialog that BoardView2 calls for promotion choices, two-option prompts, temporary
 * piece actors and layout.
 */
package org.welvidex.board.view

import com.badlogic.gdx.scenes.scene2d.Actor

interface PromotionDialog {

    fun createPieceActor(boardView: BoardView2, slot: Int): Actor

    fun hidePromotion()

    fun showTwoOptions(
        boardView: BoardView2,
        firstSlot: Int,
        secondSlot: Int
    )

    fun showPromotionChoices(
        boardView: BoardView2,
        queen: Int,
        knight: Int,
        rook: Int,
        bishop: Int
    )

    fun layout()

}
