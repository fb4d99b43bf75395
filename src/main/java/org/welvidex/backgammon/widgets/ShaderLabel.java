/*
 * Draws label text through a fixed shader, swapping it onto the batch only when the batch holds a
 * different one and putting the previous shader back after drawing.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

/**
 * A label that enables usage of a shader on a label.
 */
public class ShaderLabel extends Label {
    private final ShaderProgram shader;

    public ShaderLabel(ShaderProgram shader, CharSequence text, LabelStyle style) {
        super(text, style);
        this.shader = shader;
    }

    /**
     * Resolves the style by name from the skin; the shader stays fixed for the label's lifetime.
     */
    public ShaderLabel(ShaderProgram shader, CharSequence text, Skin skin, String styleName) {
        super(text, skin, styleName);
        this.shader = shader;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        ShaderProgram oldShader = batch.getShader();
        if (oldShader != shader)
            batch.setShader(shader);

        super.draw(batch, parentAlpha);

        if (oldShader != shader)
            batch.setShader(oldShader);
    }
}
