/*
 * Builds the two action buttons the Mexican Train scene asks for, using the owning factory's
 * context and the tile renderer shared with the scene.
 */
package org.welvidex.fpack.games;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;

import org.welvidex.board.view.MexicanTrainScene;
import org.welvidex.fpack.DominoTileRenderer;
import org.welvidex.fpack.widget.WidgetFactory;

final class TrainActionHandler implements MexicanTrainScene.ButtonFactory {

    final MexicanTrainGame outer;
    final DominoTileRenderer tileRender;

    TrainActionHandler(MexicanTrainGame outer, DominoTileRenderer tileRender) {
        this.outer = outer;
        this.tileRender = tileRender;
    }

    @Override
    public final Actor createButton(boolean skip) {
        Group result;
        // With skip true, the result is a titled play-icon button labelled by "domino.skip".
        // Otherwise it is a stacked tile icon drawn by the shared renderer, labelled by the
        // bundle's "domino.draw" text, with the 64f argument.
        if (skip) {
            result = WidgetFactory.createTitledIconButton(outer.context.file,
                outer.context.bundle,
                "icon-play",
                "domino.skip");
        } else {
            result = WidgetFactory.createStackedIcon(outer.context.file,
                tileRender,
                outer.context.bundle.get("domino.draw"),
                64f,
                true);
        }
        // Enabling transform makes scale and rotation set on the group apply to its children when
        // they are drawn.
        result.setTransform(true);

        return result;
    }
}
