/*
 * Draws dice with a lit colour program that comes in either a shadowed or a plain variant, chosen
 * once at construction. begin must run first in each pass. It binds the program, keeps the view
 * matrix, and sends the camera-space light direction, the light projection and the camera
 * projection. It also sets depth and cull state on the given RenderContext. renderModel then sends
 * each model's world and world-view matrices and draws its mesh part, while the caller sets
 * per-material uniforms through the public locations or by name.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.GdxRuntimeException;

public final class ColorShader implements Disposable
{
	private final Matrix4 tmpMatrix = new Matrix4();
	private final Vector3 tmpLightDir = new Vector3();

	public final com.badlogic.gdx.graphics.glutils.ShaderProgram shader;
	public final int ambientLoc;
	public final int diffuseLoc;
	public final int specularLoc;
	public final int shininessLoc;
	public final int alphaLoc;
	public final int bodyLoc;
	public final int inkLoc;

	private final int projTransLoc;
	private final int worldTransLoc;
	private final int worldViewTransLoc;
	private final int normalTextureLoc;
	final int depthMapLoc;
	private final int lightProjTransLoc;
	private final int lightDirLoc;

	/**
	 * View matrix from the latest begin; renderModel multiplies every model by it, so begin has to
	 * come first.
	 */
	private Matrix4 cameraTransform;

	public ColorShader(final boolean shadowEnabled)
	{
		if (shadowEnabled)
		{
			shader = new com.badlogic.gdx.graphics.glutils.ShaderProgram(
				com.badlogic.gdx.Gdx.files.classpath("org/welvidex/bgl/ui/res/dice.color.shadow.vert").readString(),
				com.badlogic.gdx.Gdx.files.classpath("org/welvidex/bgl/ui/res/dice.color.shadow.frag").readString());
		}
		else
		{
			shader = new com.badlogic.gdx.graphics.glutils.ShaderProgram(
				com.badlogic.gdx.Gdx.files.classpath("org/welvidex/bgl/ui/res/dice.color.vert").readString(),
				com.badlogic.gdx.Gdx.files.classpath("org/welvidex/bgl/ui/res/dice.color.frag").readString());
		}

		// A failed compile stops construction with the driver log as the message, so no instance
		// holds a program that did not build.
		if (!shader.isCompiled()) throw new GdxRuntimeException(shader.getLog());

		projTransLoc = shader.getUniformLocation("u_projTrans");
		worldTransLoc = shader.getUniformLocation("u_worldTrans");
		worldViewTransLoc = shader.getUniformLocation("u_worldViewTrans");
		normalTextureLoc = shader.getUniformLocation("u_normalTexture");
		// Stays -1 for the plain variant, and callers test for -1 before setting the depth map
		// sampler.
		depthMapLoc = shadowEnabled ? shader.getUniformLocation("u_depthMap") : -1;
		lightProjTransLoc = shader.getUniformLocation("u_lightProjTrans");
		lightDirLoc = shader.getUniformLocation("u_cameraSpaceLightDir");
		alphaLoc = shader.getUniformLocation("u_alpha");
		ambientLoc = shader.getUniformLocation("u_ambient");
		diffuseLoc = shader.getUniformLocation("u_diffuse");
		specularLoc = shader.getUniformLocation("u_specular");
		shininessLoc = shader.getUniformLocation("u_shininess");
		bodyLoc = shader.getUniformLocation("u_body");
		inkLoc = shader.getUniformLocation("u_ink");
	}

	@Override
	public void dispose()
	{
		shader.dispose();
	}

	public void begin(final Matrix4 projectionMatrix, final Matrix4 viewMatrix, final Vector3 lightDirection, final Matrix4 lightProjection, final com.badlogic.gdx.graphics.g3d.utils.RenderContext modelBatch)
	{
		// Only the reference is kept, so later changes to the caller's view matrix show up in the
		// following renderModel calls.
		this.cameraTransform = viewMatrix;
		tmpLightDir.set(lightDirection);
		// rot applies only the rotational part of the view matrix, turning the direction into
		// camera space to match the uniform it feeds; nor then scales it back to unit length.
		tmpLightDir.rot(viewMatrix);
		tmpLightDir.nor();

		shader.bind();
		shader.setUniformf(lightDirLoc, tmpLightDir);
		shader.setUniformMatrix(lightProjTransLoc, lightProjection);
		shader.setUniformMatrix(projTransLoc, projectionMatrix);

		// State goes through the RenderContext so the context records it and resets it when it
		// ends.
		modelBatch.setDepthTest(515);
		modelBatch.setCullFace(1029);
		modelBatch.setDepthMask(true);
	}

	public void bindNormalTexture(final int textureUnit)
	{
		shader.setUniformi(normalTextureLoc, textureUnit);
	}

	public void renderModel(final com.badlogic.gdx.graphics.g3d.Renderable instance)
	{
		tmpMatrix.set(instance.worldTransform);
		// mulLeft yields view × world; for example, a die translated to (1,0,0) under a view that
		// only shifts by (0,0,-5) ends up at (1,0,-5) in camera space.
		tmpMatrix.mulLeft(cameraTransform);
		shader.setUniformMatrix(worldViewTransLoc, tmpMatrix);
		shader.setUniformMatrix(worldTransLoc, instance.worldTransform);
		// Uniforms above land on the program bound in begin, so no other program may be bound
		// between begin and this call.
		instance.meshPart.render(shader);
	}
}
