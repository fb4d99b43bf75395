/*
 * Builds the accept and cancel buttons for the backgammon board screen: the accept flag picks the
 * ok or cancel icon, the label is placed beside it, and the table is packed with transforms
 * enabled.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import org.welvidex.board.view.BackgammonBoardScreen;
import org.welvidex.fpack.widget.WidgetFactory;

final class BackgammonIconFactory implements BackgammonBoardScreen.ButtonFactory {
    final BackgammonGame outer;

    BackgammonIconFactory(BackgammonGame game) {
        this.outer = game;
    }

    @Override
    public final Actor createButton(boolean accept, String label) {
        Table table = WidgetFactory.createIconWithText(outer.context.file, accept ? "icon-ok" : "icon-cancel", label);
        table.setTransform(true);
        table.pack();
        return table;
    }
}
