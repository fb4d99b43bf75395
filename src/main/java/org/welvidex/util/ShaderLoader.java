/*
 * Loads a ShaderProgram asset for AssetManager from a vertex and a fragment source file, by
 * default the asset name plus .vert and .frag. Each source first has its marked property names
 * replaced from the parameter's commonProperties. Its include lines are then replaced by the named
 * files, and both sources are trimmed and compiled. A compile failure is logged with both sources,
 * but the program is still returned.
 */
package org.welvidex.util;

import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;

public final class ShaderLoader extends com.badlogic.gdx.assets.loaders.SynchronousAssetLoader {

	private String vertexSuffix;
	private String fragmentSuffix;

	public ShaderLoader(com.badlogic.gdx.assets.loaders.FileHandleResolver resolver) {
		this(resolver,".vert",".frag");
	}

	private ShaderLoader(com.badlogic.gdx.assets.loaders.FileHandleResolver resolver, String vertexSuffix, String fragmentSuffix) {
		super(resolver);
		this.vertexSuffix     = vertexSuffix;
		this.fragmentSuffix   = fragmentSuffix;
	}

	/**
	 * Optional per-asset overrides: a path in vertexProperties or fragmentProperties, keyed by the
	 * asset's file name, replaces the suffix-based file name, and onCompiled runs after each
	 * compile, whether it succeeded or not.
	 */
	public static class ShaderLoaderParameter extends AssetLoaderParameters<ShaderProgram> {
		// Vertex & fragment file paths used instead of the default suffixes, keyed by asset name
		public ObjectMap<String,String> vertexProperties   = new ObjectMap<String,String>();
		public ObjectMap<String,String> fragmentProperties = new ObjectMap<String,String>();
		// Properties to replace in the vertex & fragment part of the shader
		public ObjectMap<String,String> commonProperties   = new ObjectMap<String,String>();

		// Called after compilation
		public void onCompiled(ShaderProgram shader) {
		}
	}

	@Override
	public Object load(AssetManager assetManager, String fileName, FileHandle file, AssetLoaderParameters parameter) {
		ShaderLoaderParameter ourParameter = (ShaderLoaderParameter) parameter;

		String vertFile = (ourParameter != null && ourParameter.vertexProperties.containsKey(fileName))
							? ourParameter.vertexProperties.get(fileName)
							: fileName + vertexSuffix;

		String fragFile = (ourParameter != null && ourParameter.fragmentProperties.containsKey(fileName))
							? ourParameter.fragmentProperties.get(fileName)
							: fileName + fragmentSuffix;

		// Without a parameter there are no properties, so every marker in the source is reported
		// as undefined.
		String vert = resolveIncludes(resolve(vertFile), ourParameter == null ? null : ourParameter.commonProperties);
		String frag = resolveIncludes(resolve(fragFile), ourParameter != null ? ourParameter.commonProperties : null);

		ShaderProgram shaderProgram = new ShaderProgram(vert.trim(), frag.trim());
		if (!shaderProgram.isCompiled()) {
			Gdx.app.error("ShaderProgramLoader", "compilation failed for '"+fileName+"' ["+vertFile+", "+fragFile+"]:\n" + shaderProgram.getLog());
			Gdx.app.error("ShaderProgramLoader", "Vertex shader : \n" + vert);
			Gdx.app.error("ShaderProgramLoader", "Fragment shader : \n" + frag);
		}
		if (ourParameter != null) {
			ourParameter.onCompiled(shaderProgram);
		}
		return shaderProgram;
	}

	private static String resolveIncludes(FileHandle shaderFile, ObjectMap<String,String> commonProps) {
		String playerShaderSource = shaderFile.readString();

		// Get properties
		int startIdx = 0;
		// Each pass replaces the first marker pair; an undefined property is logged, and its bare
		// name is left in place of the marked text.
		while ((startIdx = playerShaderSource.indexOf((char)171)) != -1) {
			int endIdx = playerShaderSource.indexOf((char)187, startIdx);
			String shaderProperty = playerShaderSource.substring(startIdx + 1, endIdx);

			String propValue = commonProps != null ? commonProps.get(shaderProperty) : null;
			if (propValue != null) {
				shaderProperty = propValue;
			}
			else {
				Gdx.app.error("ShaderProgramLoader", "Error in shader '"+shaderFile.name()+"': properties '"+shaderProperty+"' is undefined");
			}

			playerShaderSource = playerShaderSource.substring(0, startIdx) + shaderProperty + playerShaderSource.substring(endIdx + 1);
		}

		// Runs after property substitution, so markers inside included files are not replaced;
		// inserted text is scanned again, so nested includes are expanded too.
		while ((startIdx = playerShaderSource.indexOf("#include")) != -1) {
			int endIdx = playerShaderSource.indexOf("\n", startIdx);
			String includePath = playerShaderSource.substring(startIdx + 8, endIdx).trim();
			// Drops the delimiter characters around the path, so a quoted lib.glsl becomes
			// lib.glsl, which is then looked up next to the including file.
			includePath = includePath.substring(1,includePath.length()-1);

			FileHandle f = shaderFile.parent().child(includePath);
			if(!f.exists()){
				Gdx.app.error("ShaderProgramLoader","Include file not found: "+f.path());
			}

			// The whole directive line, including its newline, is replaced by the file's contents.
			playerShaderSource = playerShaderSource.substring(0, startIdx) + f.readString() + playerShaderSource.substring(endIdx + 1);
		}

		return playerShaderSource;
	}


	@Override
	public Array getDependencies(String fileName, FileHandle file, AssetLoaderParameters parameter) {
		// No dependent assets are declared.
		return null;
	}
}
