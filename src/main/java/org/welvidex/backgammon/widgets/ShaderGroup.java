package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;

/**
 * A group that enables usage of a shader on its child actors.
 */
public class ShaderGroup extends WidgetGroup {
    protected ShaderProgram shader;

    public ShaderGroup() {
    }

    public ShaderGroup(ShaderProgram shader) {
        this.shader = shader;
    }

    public ShaderProgram getShader() {
        return shader;
    }

    /** A null shader draws the children with the batch's current shader. */
    public void setShader(ShaderProgram shader) {
        this.shader = shader;
    }

    /**
     * The shader is swapped only when it is set and differs from the batch's current one. Afterwards the
     * previous shader is restored, so actors drawn after this group are unaffected.
     */
    @Override
    public void draw(Batch batch, float parentAlpha) {
        ShaderProgram oldShader = batch.getShader();
        boolean swap = shader != null && oldShader != shader;
        if (swap)
            batch.setShader(shader);

        super.draw(batch, parentAlpha);

        if (swap)
            batch.setShader(oldShader);
    }

}
