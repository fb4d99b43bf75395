/*
 * Lets a mesh be used wherever scene2d expects a drawable, drawing it through a MeshSprite with
 * all passes prepared.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TransformDrawable;

public final class MeshActor extends BaseDrawable implements TransformDrawable {

    private final MeshSprite sprite;

    public MeshActor(MeshData data) {
        this.sprite = new MeshSprite(data);
        this.sprite.prepareAll();
    }

    @Override
    public final void draw(Batch batch, float x, float y, float width, float height) {
        // width and height are ignored, so the mesh keeps its own size. Rotation 0 and scale 1
        // make drawMesh use a plain shift, where any origin left from an earlier call has no
        // effect.
        sprite.setRotation(0.0F);
        sprite.setScale(1.0F, 1.0F);
        sprite.setPosition(x, y);
        sprite.drawMesh(batch);
    }

    @Override
    public final void draw(Batch batch, float x, float y,
                        float originX, float originY, float width, float height,
                        float scaleX, float scaleY, float rotation) {
        // The sprite is shared between calls, so every transform input is set again each time
        // before drawing.
        sprite.setRotation(rotation);
        sprite.setOrigin(originX, originY);
        sprite.setScale(scaleX, scaleY);
        sprite.setPosition(x, y);
        sprite.drawMesh(batch);
    }
}
