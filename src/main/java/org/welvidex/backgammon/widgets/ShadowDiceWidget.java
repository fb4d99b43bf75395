/*
 * Adds a receiver pass to DiceWidget, using the plain ColorShader variant plus a ShadowShader. Its
 * drawExtra runs before the board and dice passes. It draws every renderable again with blending
 * on and depth writes off, in white at three quarters of the widget's alpha.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

public final class ShadowDiceWidget extends DiceWidget
{
	private Matrix4 receiverTransform = new Matrix4();
	private ShadowShader receiverShader;

	public ShadowDiceWidget()
	{
		this(null);
	}

	public ShadowDiceWidget(final PageEffect boardPart)
	{
		// false selects the ColorShader variant without a depth map.
		super(false, boardPart);
		// Identity receiver matrix, sent as u_receiver on every frame.
		receiverTransform.idt();
		receiverShader = new ShadowShader();
	}

	@Override
	public void dispose()
	{
		super.dispose();
		receiverShader.dispose();
	}

	@Override
	public final void drawExtra(final com.badlogic.gdx.graphics.g3d.utils.RenderContext modelBatch, final Array<com.badlogic.gdx.graphics.g3d.Renderable> modelList, final float parentAlpha)
	{
		final float alpha = getColor().a * parentAlpha;
		// Blending stays on after this method, so the later passes in draw also blend until
		// modelBatch ends.
		modelBatch.setBlending(true, 770, 771);
		final Matrix4 combined = camera.combined;
		final Vector3 light = getLightDirection();
		receiverShader.shader.bind();
		receiverShader.shader.setUniformMatrix(receiverShader.uProjViewTrans, combined);
		receiverShader.shader.setUniformMatrix("u_receiver", receiverTransform);
		final com.badlogic.gdx.graphics.glutils.ShaderProgram shader = receiverShader.shader;
		final float lightX = light.x;
		final float lightY = light.y;
		final float lightZ = light.z;
		final com.badlogic.gdx.graphics.GL20 gl = com.badlogic.gdx.Gdx.gl20;
		shader.bind();
		// Sent through raw GL with w = 0 on the program bound just above.
		gl.glUniform4f(shader.getUniformLocation("u_lightPos"), lightX, lightY, lightZ, 0.0F);
		receiverShader.shader.setUniformf(receiverShader.uColor, 1, 1, 1, 1.0F);
		modelBatch.setDepthTest(515);
		modelBatch.setCullFace(1028);
		modelBatch.setDepthMask(false);
		// For example, a colour alpha of 1 and parentAlpha of 0.8 give 0.8 × 0.75 = 0.6.
		receiverShader.shader.setUniformf(receiverShader.uColor, 1, 1, 1, alpha * 0.75f);
		modelBatch.setCullFace(1028);
		for (int i = 0, n = modelList.size; i < n; i++)
		{
			final com.badlogic.gdx.graphics.g3d.Renderable instance = modelList.get(i);
			receiverShader.shader.setUniformMatrix(receiverShader.uWorldTrans, instance.worldTransform);
			instance.meshPart.render(receiverShader.shader);
		}
		modelBatch.setCullFace(1029);
		com.badlogic.gdx.Gdx.gl.glUseProgram(0);
	}
}
