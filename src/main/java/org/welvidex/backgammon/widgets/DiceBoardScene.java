/*
 * Builds and draws the dice board. The constructor loads a model and two textures through the
 * given AssetManager, compiles three shader programs and splits the "Dice Board" node into pooled
 * renderables. applyEffect adds a matching physics body to a World, renderGlow projects eight rim
 * points into view space, and renderShadow draws the carpet and then the lit wood part. Renderable
 * 1 is used as the carpet and renderable 2 as the wood, which is also the only overlay layer, so
 * the model must yield at least three renderables in that order.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.GdxRuntimeException;

import org.welvidex.util.AssetDescriptor;
import org.welvidex.util.AssetGroup;
import org.welvidex.ball.World;

public final class DiceBoardScene implements PageEffect
{
	private final AssetGroup assets;
	private final com.badlogic.gdx.graphics.glutils.ShaderProgram overlayShader;
	private final com.badlogic.gdx.graphics.glutils.ShaderProgram carpetShader;
	private final com.badlogic.gdx.graphics.glutils.ShaderProgram woodShader;
	/**
	 * Taken from the AssetManager, which keeps ownership; dispose unloads the assets instead of
	 * disposing these textures.
	 */
	private com.badlogic.gdx.graphics.Texture boardTexture, depthTexture;
	private final StyleObjectPool modelPool;
	private final Array<com.badlogic.gdx.graphics.g3d.Renderable> boardModels = new Array<>();
	private final Array<com.badlogic.gdx.graphics.g3d.Renderable> overlayModels = new Array<>();
	private final Vector3 lightDirection = new Vector3();
	/**
	 * Scratch vector shared by renderGlow and renderShadow; neither relies on its value from an
	 * earlier call.
	 */
	private final Vector3 tmpVector = new Vector3();
	private final Matrix4 shadowTransform = new Matrix4();
	private final com.badlogic.gdx.assets.AssetManager context;

	public DiceBoardScene(final com.badlogic.gdx.assets.AssetManager context, final AssetDescriptor<Model> modelAsset,
		final AssetDescriptor<com.badlogic.gdx.graphics.Texture> boardTextureAsset,
		final AssetDescriptor<com.badlogic.gdx.graphics.Texture> depthTextureAsset)
	{
		// Initialisation du contexte
		this.context = context;

		// Chargement des assets nécessaires
		assets = new AssetGroup(modelAsset, boardTextureAsset, depthTextureAsset);
		// Blocks until all three assets are loaded, so the get calls below find them ready.
		assets.loadAllBlocking(context);

		final var boardBuilder = new ModelInstance(modelAsset.get(context), "Dice Board");

		// Initialisations des shaders
		overlayShader = loadShader("org/welvidex/bgl/ui/res/dice.board.overlay");
		carpetShader = loadShader("org/welvidex/bgl/ui/res/dice.board.carpet");
		woodShader = loadShader("org/welvidex/bgl/ui/res/dice.board.wood");

		// Chargement des textures
		boardTexture = boardTextureAsset.get(context);
		depthTexture = depthTextureAsset.get(context);

		// Initialisation du pool de modèles
		modelPool = new StyleObjectPool();
		// Fills boardModels with renderables from the pool; dispose hands them back with freeAll.
		boardBuilder.getRenderables(boardModels, modelPool);
		// get throws if the model yields fewer than three renderables.
		overlayModels.add(boardModels.get(2));
	}

	@Override
	public void dispose()
	{
		overlayShader.dispose();
		carpetShader.dispose();
		woodShader.dispose();
		assets.unloadAll(context);
		modelPool.freeAll(boardModels);
		modelPool.clear();
		boardModels.clear();
	}

	@Override
	public void applyEffect(final World world)
	{
		// Starts as identity, so the first setTranslation moves the cylinder without rotating it.
		final Matrix4 TMP_MATRIX4 = new Matrix4();
		// Forme composée : plateau central
		final var compound = World.createCompound();
		compound.applyTransform(TMP_MATRIX4.setTranslation(0, -0.5f, 0), World.createCylinder(new Vector3(8.3f, 0.5f, 8.3f)));

		// Ajout des boîtes environnantes
		for (int i = 0; i < 8; i++)
		{
			final var cube = World.createBox(new Vector3(0.28f, 0.42f, 3.45f));
			// The eight boxes sit every 45° on a circle of radius 8; for i = 2, alpha is 90°, so x
			// ≈ 0 and z = 8, and the box turns by -90° about Y.
			double alpha = (i * 45) * MathUtils.degreesToRadians;
			float x = (float) Math.cos(alpha) * 8;
			float z = (float) Math.sin(alpha) * 8;
			// setToRotation overwrites the whole matrix, which drops the previous box's
			// translation before the new one is set.
			TMP_MATRIX4.setToRotation(Vector3.Y, -(i * 45));
			TMP_MATRIX4.setTranslation(x, 0.42F, z);
			compound.applyTransform(TMP_MATRIX4, cube);
		}
		world.addBody(compound, 1.01f, 0);
	}

	@Override
	public void renderGlow(final com.badlogic.gdx.graphics.OrthographicCamera camera, final FloatArray points, final Vector2 offset)
	{
		for (int i = 0; i < 8; i++)
		{
			// Points fall halfway between the boxes at radius 8.5; for i = 0 the angle is 22.5°,
			// giving about (7.85, 0.5, 3.25) before the view transform.
			float alpha = (i * 45) + 22.5F;
			tmpVector.set(8.5f * MathUtils.cosDeg(alpha), 0.5f, 8.5f * MathUtils.sinDeg(alpha)).mul(camera.view);
			points.add(tmpVector.x);
			points.add(tmpVector.y);
			// -z is the distance in front of the camera, and offset is only widened, so the caller
			// supplies the starting minimum in x and maximum in y.
			if (-tmpVector.z < offset.x) offset.x = -tmpVector.z;
			if (-tmpVector.z > offset.y) offset.y = -tmpVector.z;
		}
	}

	@Override
	public Array<com.badlogic.gdx.graphics.g3d.Renderable> getLayers()
	{
		// Returns the live list rather than a copy.
		return overlayModels;
	}

	@Override
	public void renderShadow(final com.badlogic.gdx.graphics.Camera camera, final Matrix4 lightTransform, final Vector3 lightDir, float alpha)
	{
		// Negated to point toward the light, then moved into camera space and normalised, as
		// ColorShader.begin does for the dice.
		lightDirection.set(tmpVector.set(lightDir).scl(-1));
		lightDirection.rot(camera.view);
		lightDirection.nor();

		// Rendu du carpet
		carpetShader.bind();
		carpetShader.setUniformf("u_alpha", alpha);
		carpetShader.setUniformi("u_colorMap", 1);
		carpetShader.setUniformi("u_depthMap", 0);
		carpetShader.setUniformf("u_ambient", 0.4f);
		carpetShader.setUniformMatrix("u_lightProjTrans", lightTransform);
		// The carpet gets no world transform, so its mesh is drawn with camera.combined alone.
		carpetShader.setUniformMatrix("u_mvp", camera.combined);
		depthTexture.bind(1);
		boardModels.get(1).meshPart.render(carpetShader);
		// Leaves no program bound between the carpet and wood passes.
		com.badlogic.gdx.Gdx.gl.glUseProgram(0);

		// Rendu du bois
		woodShader.bind();
		woodShader.setUniformf("u_alpha", alpha);
		woodShader.setUniformi("u_colorMap", 1);
		woodShader.setUniformi("u_depthMap", 0);
		woodShader.setUniformf("u_cameraSpaceLightDir", lightDirection);
		woodShader.setUniformMatrix("u_lightProjTrans", lightTransform);
		woodShader.setUniformMatrix("u_projTrans", camera.projection);
		woodShader.setUniformf("u_specular", 1f);
		woodShader.setUniformf("u_shininess", 100f);
		woodShader.setUniformf("u_ambient", 0.4f);
		woodShader.setUniformf("u_diffuse", 0.6f);
		boardTexture.bind(1);

		final var boardModel = boardModels.get(2);
		// World-view for lighting is view × world, the same product that ColorShader.renderModel
		// forms.
		shadowTransform.set(boardModel.worldTransform).mulLeft(camera.view);
		woodShader.setUniformMatrix("u_worldViewTrans", shadowTransform);
		woodShader.setUniformMatrix("u_worldTrans", boardModel.worldTransform);
		boardModel.meshPart.render(woodShader);
		com.badlogic.gdx.Gdx.gl.glUseProgram(0);
	}

	/**
	 * Reads name.vert and name.frag from the classpath and throws with the compile log, so a
	 * broken resource stops the constructor.
	 */
	private static com.badlogic.gdx.graphics.glutils.ShaderProgram loadShader(final String name)
	{
		final var shader = new com.badlogic.gdx.graphics.glutils.ShaderProgram(
			com.badlogic.gdx.Gdx.files.classpath(name + ".vert").readString(),
			com.badlogic.gdx.Gdx.files.classpath(name + ".frag").readString());
		if (!shader.isCompiled())
			throw new GdxRuntimeException("Couldn't compile shader: " + shader.getLog());
		return shader;
	}
}
