/*
 * Draws an image through its own shader, installing it only when the batch holds a different one
 * and restoring the old shader afterwards.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

/**
 * An image that enables usage of a shader on an image.
 */
public class ShaderImage extends Image {
    private final ShaderProgram shader;

    public ShaderImage(ShaderProgram shader, Drawable drawable) {
        super(drawable);
        this.shader = shader;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        ShaderProgram oldShader = batch.getShader();
        if (oldShader != shader)
            batch.setShader(shader);

        super.draw(batch, parentAlpha);

        // Same test as before drawing, so the restore happens exactly when a swap did.
        if (oldShader != shader)
            batch.setShader(oldShader);
    }
}
