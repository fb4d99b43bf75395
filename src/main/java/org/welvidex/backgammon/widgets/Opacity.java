/*
 * Lets a widget hold an opacity value. OpacityTable applies it while drawing its children through
 * a GenericPolygonBatch by setting that batch's default at index 2.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import org.welvidex.ebone.GenericPolygonBatch;

public interface Opacity {

    void setOpacity(float value);

    float getOpacity();

    final class OpacityTable extends Table implements Opacity {

        private float opacity;


        @Override
        public final void setOpacity(float value) {
            this.opacity = value;
        }

        @Override
        public final float getOpacity() {
            return opacity;
        }

        @Override
        public final void draw(Batch batch, float parentAlpha) {
            // The previous default is restored after drawing so later actors are unaffected; on
            // any other batch the value is ignored. A new table holds 0 until setOpacity is
            // called.
            if (batch instanceof GenericPolygonBatch) {
                GenericPolygonBatch thisBatch = (GenericPolygonBatch) batch;
                float old = thisBatch.getDefault(2);
                thisBatch.setDefault(2, opacity);
                super.draw(batch, parentAlpha);
                thisBatch.setDefault(2, old);
            } else {
                super.draw(batch, parentAlpha);
            }
        }
    }
}
