/*
 * A scene2d widget that draws its dice in 3D inside the 2D stage. Each draw suspends the Batch,
 * gathers renderables from every ViewCube in faceList and fits the ViewCamera to the widget's
 * place on the stage. It then clears and runs four passes in order: the drawExtra hook, the
 * board's renderShadow, a white outline pass, and the lit ColorShader pass with uniforms for each
 * skin. Afterwards it frees the pooled renderables, unbinds textures, reapplies the stage viewport
 * and resumes the Batch.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

import org.welvidex.ball.ViewCube;

public class DiceWidget extends Widget implements Disposable
{
	protected com.badlogic.gdx.graphics.g3d.utils.RenderContext modelBatch;
	protected Array<com.badlogic.gdx.graphics.g3d.Renderable> modelList = new Array<>();
	protected StyleObjectPool modelPool = new StyleObjectPool();
	protected Array<ViewCube<DiceSkin>> faceList = new Array<>();
	protected ViewCamera camera;
	protected final com.badlogic.gdx.graphics.OrthographicCamera shadowCamera = new com.badlogic.gdx.graphics.OrthographicCamera();
	/**
	 * Light-space matrix, fixed once in the constructor and shared by the board and dice passes.
	 */
	protected Matrix4 shadowMatrix;
	protected Vector3 lightDirection;
	protected final Vector3 tmpVector = new Vector3();
	/**
	 * May be null, in which case draw skips the board pass.
	 */
	protected PageEffect boardPart = null;
	protected com.badlogic.gdx.scenes.scene2d.utils.Drawable boardDrawable;
	private ColorShader shadowShader;
	private OutlineShader outlineShader;

	protected DiceWidget(final boolean castShadow, final PageEffect boardPart)
	{
		this.boardPart = boardPart;

		modelBatch = new com.badlogic.gdx.graphics.g3d.utils.RenderContext(new com.badlogic.gdx.graphics.g3d.utils.DefaultTextureBinder(com.badlogic.gdx.graphics.g3d.utils.DefaultTextureBinder.LRU));
		shadowShader = new ColorShader(castShadow);
		outlineShader = new OutlineShader();
		camera = new ViewCamera(0, 0);
		camera.position.set(2, 2, 2);
		camera.lookAt(0, 0, 0);
		camera.near = 0.1f;
		camera.far = 30;
		camera.update();

		shadowMatrix = new Matrix4();
		// Becomes about (0.768, -0.549, -0.329), since the length is √83 ≈ 9.11.
		lightDirection = new Vector3(7, -5, -3);
		lightDirection.nor();
		shadowCamera.position.set(0, 0, 0);
		shadowCamera.lookAt(lightDirection);
		shadowCamera.update();
		// Orthographic light camera covering 25 × 10 units with depth from -30 to 10; update runs
		// again so combined reflects these sizes.
		shadowCamera.viewportWidth = 25;
		shadowCamera.viewportHeight = 10;
		shadowCamera.near = -30;
		shadowCamera.far = 10;
		shadowCamera.update();
		// Copied only here, so later changes to lightDirection do not move the shadow projection.
		shadowMatrix.set(shadowCamera.combined);
	}

	public final PageEffect getBoardPart()
	{
		return boardPart;
	}

	@Override
	public void dispose()
	{
		shadowShader.dispose();
		outlineShader.dispose();
	}

	public final Array<ViewCube<DiceSkin>> getFaces()
	{
		return faceList;
	}

	public final Vector3 getLightDirection()
	{
		return lightDirection;
	}

	@Override
	public void drawDebug(final com.badlogic.gdx.graphics.glutils.ShapeRenderer shapes)
	{
		super.drawDebug(shapes);
		if (!getDebug()) return;
		shapes.set(com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType.Line);
		shapes.setColor(Color.RED);
		final float x = getX();
		final float y = getY();
		final float width = getWidth();
		final float height = getHeight();
		shapes.line(x + width / 2, y + height / 4, x + width / 2, y + height * 3 / 4);
		shapes.line(x + width / 4, y + height / 2, x + width * 3 / 4, y + height / 2);
	}

	@Override
	public void draw(final com.badlogic.gdx.graphics.g2d.Batch batch, final float parentAlpha)
	{
		super.draw(batch, parentAlpha);
		final Color color = getColor();
		final float alpha = color.a * parentAlpha;

		if (boardDrawable != null)
		{
			batch.setColor(color.r, color.g, color.b, alpha);
			boardDrawable.draw(batch, getX(), getY(), getWidth(), getHeight());
		}

		// The 2D batch must stop before the raw GL calls and 3D passes, and batch.begin at the end
		// resumes it.
		batch.end();
		modelList.clear();
		// Renderables come from the pool each frame and go back at the end of draw.
		for (int i = 0, n = faceList.size; i < n; i++)
			faceList.get(i).getRenderables(modelList, modelPool);

		// Widget origin plus the batch translation (M03, M13) gives its stage position for shiftX
		// and eyeX, while eyeY and eyeZ take the size.
		camera.shiftX = getX() + batch.getTransformMatrix().val[Matrix4.M03];
		camera.eyeX = getY() + batch.getTransformMatrix().val[Matrix4.M13];
		camera.eyeY = getWidth();
		camera.eyeZ = getHeight();
		camera.viewportWidth = getStage().getViewport().getWorldWidth();
		camera.viewportHeight = getStage().getViewport().getWorldHeight();
		camera.update();
		modelBatch.begin();
		modelBatch.setDepthTest(515);
		com.badlogic.gdx.Gdx.gl.glDepthMask(true);
		com.badlogic.gdx.Gdx.gl.glClear(256);
		drawExtra(modelBatch, modelList, parentAlpha);
		if (boardPart != null)
			boardPart.renderShadow(camera, shadowMatrix, lightDirection, alpha);
		// renderOutline binds the program and sets its state, so setAlpha must follow it, and
		// setAlpha replaces the opaque white it sends.
		outlineShader.renderOutline(camera.combined, modelBatch);
		outlineShader.setAlpha(alpha);
		modelBatch.setCullFace(1028);
		for (int i = 0, n = modelList.size; i < n; i++)
			outlineShader.renderModel(modelList.get(i));
		modelBatch.setCullFace(1029);
		com.badlogic.gdx.Gdx.gl.glUseProgram(0);

		// The negated light goes into tmpVector, so lightDirection itself is left unchanged.
		shadowShader.begin(camera.projection, camera.view, tmpVector.set(lightDirection).scl(-1), shadowMatrix, modelBatch);
		shadowShader.bindNormalTexture(1);
		// Skipped for the plain program, whose depth map location is -1.
		if (shadowShader.depthMapLoc != -1) shadowShader.shader.setUniformi(shadowShader.depthMapLoc, 0);
		com.badlogic.gdx.graphics.Texture lastSkin = null;
		for (int i = 0, n = modelList.size; i < n; i++)
		{
			// Indexes faceList by the modelList position, which matches only while each ViewCube
			// adds exactly one renderable.
			final DiceSkin skin = faceList.get(i).target;
			com.badlogic.gdx.graphics.Texture skinTex = skin.getTexture();
			// Binds only when the texture differs from the previous die's, so three dice sharing
			// one texture bind it once.
			if (skinTex != lastSkin)
			{
				lastSkin = skinTex;
				lastSkin.bind(1);
			}
			shadowShader.shader.setUniformf("u_alpha", alpha);
			shadowShader.shader.setUniformf("u_ambient", skin.ambient);
			shadowShader.shader.setUniformf("u_diffuse", skin.diffuse);
			shadowShader.shader.setUniformf("u_specular", skin.specular);
			shadowShader.shader.setUniformf("u_shininess", skin.shininess);
			shadowShader.shader.setUniformf("u_body", skin.bodyColor.r, skin.bodyColor.g, skin.bodyColor.b);
			shadowShader.shader.setUniformf("u_ink", skin.inkColor.r, skin.inkColor.g, skin.inkColor.b);
			shadowShader.renderModel(modelList.get(i));
		}

		com.badlogic.gdx.Gdx.gl.glUseProgram(0);
		modelBatch.end();
		// Hands this frame's renderables back to the pool before the list is cleared.
		modelPool.freeAll(modelList);
		modelList.clear();
		// Unbinds the textures on two units before the 2D batch resumes.
		com.badlogic.gdx.Gdx.gl.glActiveTexture(33985);
		com.badlogic.gdx.Gdx.gl.glBindTexture(3553, 0);
		com.badlogic.gdx.Gdx.gl.glActiveTexture(33984);
		com.badlogic.gdx.Gdx.gl.glBindTexture(3553, 0);

		// Restores the stage viewport for the batch that follows.
		getStage().getViewport().apply();
		batch.begin();
	}

	/**
	 * Hook that runs after the clear and before the board and dice passes; the base version draws
	 * nothing.
	 */
	protected void drawExtra(final com.badlogic.gdx.graphics.g3d.utils.RenderContext modelBatch, final Array<com.badlogic.gdx.graphics.g3d.Renderable> modelList, final float parentAlpha)
	{
	}
}
