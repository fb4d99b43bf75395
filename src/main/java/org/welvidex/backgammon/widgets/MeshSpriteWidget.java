/*
 * Shows a MeshSprite as a scene2d widget whose preferred size is the mesh's size. Each draw copies
 * the actor's color, rotation, origin, scale and position into the sprite, so the mesh follows the
 * actor's layout and actions.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;

public final class MeshSpriteWidget extends Widget {

    private final MeshSprite sprite;

    /**
     * Builds its own sprite with every pass prepared and ignores touches. The other constructor
     * keeps whichever passes the given sprite has prepared and the default touchability.
     */
    public MeshSpriteWidget(MeshData data) {
        this.sprite = new MeshSprite(data);
        this.sprite.prepareAll();
        pack();
        setTouchable(Touchable.disabled);
    }

    public MeshSpriteWidget(MeshSprite sprite) {
        this.sprite = sprite;
        pack();
    }

    @Override
    public final float getPrefWidth() {
        return sprite.data.width;
    }

    @Override
    public final float getPrefHeight() {
        return sprite.data.height;
    }

    @Override
    public final void draw(Batch batch, float parentAlpha) {
        validate();

        Color color = getColor();
        // drawMesh multiplies this batch color into the vertex colors, so parent alpha fades the
        // mesh. The color stays set on the batch after this call.
        batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
        sprite.setRotation(getRotation());
        sprite.setOrigin(getOriginX(), getOriginY());
        sprite.setScale(getScaleX(), getScaleY());
        sprite.setPosition(getX(), getY());
        
        sprite.drawMesh(batch);
    }

}
