/*
 * Draws dice renderables in a flat colour with its own program. renderOutline must run first. It
 * binds the program, sends the combined projection-view matrix, sets opaque white, and configures
 * depth and culling with depth writes off. setAlpha and renderModel then act on that bound
 * program, and renderModel sends only each model's world matrix before drawing.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.GdxRuntimeException;

public final class OutlineShader implements Disposable
{
    private final com.badlogic.gdx.graphics.glutils.ShaderProgram shader;
    private final int projViewTransLoc;
    private final int worldTransLoc;
    private final int colorLoc;

    public OutlineShader()
    {
        String vertexShaderPath = "org/welvidex/bgl/ui/res/dice.outline.vert";
        String fragmentShaderPath = "org/welvidex/bgl/ui/res/dice.outline.frag";

        // Load shader source code from files
        String vertexShaderSource = com.badlogic.gdx.Gdx.files.classpath(vertexShaderPath).readString();
        String fragmentShaderSource = com.badlogic.gdx.Gdx.files.classpath(fragmentShaderPath).readString();

        shader = new com.badlogic.gdx.graphics.glutils.ShaderProgram(vertexShaderSource, fragmentShaderSource);
        if (!shader.isCompiled())
            throw new GdxRuntimeException(shader.getLog());

        projViewTransLoc = shader.getUniformLocation("u_projViewTrans");
        worldTransLoc = shader.getUniformLocation("u_worldTrans");
        colorLoc = shader.getUniformLocation("u_color");
    }

    @Override
    public void dispose()
    {
        shader.dispose();
    }

    public void renderOutline(final Matrix4 projectionMatrix, final com.badlogic.gdx.graphics.g3d.utils.RenderContext renderer)
    {
        shader.bind();
        shader.setUniformMatrix(projViewTransLoc, projectionMatrix);
        shader.setUniformf(colorLoc, 1, 1, 1, 1.0F);

        renderer.setDepthTest(515);
        renderer.setCullFace(1028);
        // With depth writes off, these outlines do not hide the dice drawn after them.
        renderer.setDepthMask(false);
    }

    public void setAlpha(final float alpha)
    {
        // Keeps white and changes only alpha, on the bound program, so it has to come after
        // renderOutline.
        shader.setUniformf(colorLoc, 1, 1, 1, alpha);
    }

    public void renderModel(final com.badlogic.gdx.graphics.g3d.Renderable instance)
    {
        shader.setUniformMatrix(worldTransLoc, instance.worldTransform);
        instance.meshPart.render(shader);
    }
}
