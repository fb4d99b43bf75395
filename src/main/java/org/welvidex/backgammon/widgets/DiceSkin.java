/*
 * Holds the material for one look of a die: body and ink colours, lighting factors, and
 * descriptors for a model and a texture that are resolved through an AssetManager on demand.
 * createInstance and createSkinShader each build a fresh ModelInstance of the shared model and
 * wrap it in a ViewCube or a CurlActor. DiceWidget reads the colour and lighting fields for each
 * die while drawing.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;

import org.welvidex.util.AssetDescriptor;
import org.welvidex.ball.ViewCube;
import org.welvidex.ball.World;

public final class DiceSkin implements Disposable
{
	private static final Vector3 tmpNormal = new Vector3();
	/**
	 * Six unit axes, where X, Y and Z are the library's shared constants, so these entries must
	 * never be modified in place.
	 */
	public static final Vector3[] faceNormals = new Vector3[]{new Vector3(0, -1, 0), new Vector3(-1, 0, 0), Vector3.Z, new Vector3(
		0, 0, -1), Vector3.X, Vector3.Y};

	public final int sides;
	public final Color bodyColor;
	public final Color inkColor;
	public final float ambient;
	public final float diffuse;
	public final float specular;
	public final float shininess;

	private final com.badlogic.gdx.assets.AssetManager environment;

	private final AssetDescriptor<Model> shaderProvider;

	private final AssetDescriptor<com.badlogic.gdx.graphics.Texture> textureProvider;

	private final String textureName;

	public final int variant;

	/**
	 * Base skin: ambient 0.4, diffuse 0.6, specular 1, shininess 100, six sides, variant 1 and no
	 * texture name.
	 */
	DiceSkin(final com.badlogic.gdx.assets.AssetManager environment, final AssetDescriptor<Model> shaderProvider,
		final AssetDescriptor<com.badlogic.gdx.graphics.Texture> textureProvider, final Color body, final Color ink)
	{
		this.bodyColor = body;
		this.inkColor = ink;
		this.ambient = 0.4f;
		this.diffuse = 0.6f;
		this.specular = 1;
		this.shininess = 100;
		this.environment = environment;
		this.shaderProvider = shaderProvider;
		this.textureProvider = textureProvider;
		this.sides = 6;
		this.textureName = null;
		this.variant = 1;

	}

	/**
	 * Copies the assets, texture name, variant and sides from mat; ambient is set to 0.4 instead
	 * of being copied, and the colours are kept by reference.
	 */
	DiceSkin(final DiceSkin mat, final Color bodyColor, final Color inkColor, final float diffuse, final float specular, final float shininess)
	{
		this.bodyColor = bodyColor;
		this.inkColor = inkColor;
		this.ambient = 0.4f;
		this.diffuse = diffuse;
		this.specular = specular;
		this.shininess = shininess;
		this.environment = mat.environment;
		this.shaderProvider = mat.shaderProvider;
		this.textureProvider = mat.textureProvider;
		this.textureName = mat.textureName;
		this.variant = mat.variant;
		this.sides = mat.sides;
	}

	/**
	 * Resolved on every call; DiceWidget compares the result by identity to skip binding the same
	 * texture again.
	 */
	public com.badlogic.gdx.graphics.Texture getTexture()
	{
		return textureProvider.get(environment);
	}

	public ViewCube<DiceSkin> createInstance(final World world)
	{
		return new ViewCube<>(this, new ModelInstance(shaderProvider.get(environment), textureName == null ? null
			: new String[]{textureName}
		), world);
	}

	public CurlActor createSkinShader()
	{
		return new CurlActor(this, textureName == null ? new ModelInstance(shaderProvider.get(environment))
			: new ModelInstance(shaderProvider.get(environment), textureName));
	}

	/**
	 * Frees nothing, because the model and texture belong to the AssetManager.
	 */
	@Override
	public void dispose()
	{
	}
}
