/*
 * Builds a fixed table of dice skins that share one model and one texture. Index 0 is white with
 * black ink, and indices 1 to 8 copy its assets but set their own body and ink colours, diffuse,
 * specular and shininess. dispose disposes each skin and clears its slot.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.utils.Disposable;

import org.welvidex.util.AssetDescriptor;

public final class DiceMaterials implements Disposable
{
	public final DiceSkin[] skins;

	public DiceMaterials(final com.badlogic.gdx.assets.AssetManager context, final AssetDescriptor<Model>[] shaderProviders, final AssetDescriptor<com.badlogic.gdx.graphics.Texture>[] textureProviders)
	{
		// Create the base skin with standard settings
		DiceSkin baseSkin = new DiceSkin(context, shaderProviders[1], textureProviders[1], Color.WHITE, Color.BLACK);

		// Create skins for various dice types using the base skin as a template
		skins = new DiceSkin[]
			{
				baseSkin,
				new DiceSkin(baseSkin, Color.RED, Color.WHITE, 0.6f, 1f, 25f),
				new DiceSkin(baseSkin, Color.BLACK, Color.WHITE, 0.6f, 1f, 100f),
				new DiceSkin(baseSkin, Color.PURPLE, Color.WHITE, 0.6f, 1f, 100f),
				new DiceSkin(baseSkin, Color.ORANGE, Color.BLACK, 0.8f, 1f, 10f),
				new DiceSkin(baseSkin, Color.NAVY, Color.WHITE, 0.6f, 1f, 100f),
				new DiceSkin(baseSkin, Color.CYAN, Color.WHITE, 0.6f, 1f, 25f),
				new DiceSkin(baseSkin, new Color(0.2f, 0.7f, 0.2f, 1f), Color.WHITE, 0.6f, 1f, 100f),
				new DiceSkin(baseSkin, new Color(0.97f, 0.86f, 0.6f, 1f), Color.WHITE, 0.6f, 0.25f, 1f)
			};
	}

	@Override
	public void dispose()
	{
		// Every slot ends up null, so the array cannot be read afterwards and dispose must not run
		// twice.
		for (int i = 0; i < skins.length; i++)
		{
			skins[i].dispose();
			skins[i] = null;
		}
	}
}
