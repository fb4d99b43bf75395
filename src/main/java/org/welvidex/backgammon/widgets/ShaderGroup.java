package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.scenes.scene2d.Group;

/**
 * A group that enables usage of a shader on its child actors.
 */
public final class ShaderGroup extends Group {
    protected final ShaderProgram shader;

    public ShaderGroup(ShaderProgram shader) {
        this.shader = shader;
    }

    /**
     * The shader is swapped only when it differs from the batch's current one. Afterwards the
     * previous shader is restored, so actors drawn after this group are unaffected.
     */
    @Override
    public final void draw(Batch batch, float parentAlpha) {
        ShaderProgram oldShader = batch.getShader();
        if (oldShader != shader)
            batch.setShader(shader);

        super.draw(batch, parentAlpha);

        if (oldShader != shader)
            batch.setShader(oldShader);
    }

}
