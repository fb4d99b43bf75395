package org.welvidex.util;

import com.badlogic.gdx.a.c;
import com.badlogic.gdx.a.e;
import com.badlogic.gdx.c.a_2;
import com.badlogic.gdx.g;
import com.badlogic.gdx.graphics.glutils.q;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;

/**
 * Builds a program from a vertex file and a fragment file, substituting properties and then
 * expanding #include lines.
 */
public final class ShaderLoader extends com.badlogic.gdx.a.a.n {

	private String vertexSuffix;
	private String fragmentSuffix;

	public ShaderLoader(com.badlogic.gdx.a.a.e resolver) {
		this(resolver,".vert",".frag");
	}

	private ShaderLoader(com.badlogic.gdx.a.a.e resolver, String vertexSuffix, String fragmentSuffix) {
		super(resolver);
		this.vertexSuffix     = vertexSuffix;
		this.fragmentSuffix   = fragmentSuffix;
	}

	public static class ShaderLoaderParameter extends c<q> {
		// Vertex & fragment file paths used instead of the default suffixes, keyed by asset name
		public ObjectMap<String,String> vertexProperties   = new ObjectMap<String,String>();
		public ObjectMap<String,String> fragmentProperties = new ObjectMap<String,String>();
		// Properties to replace in the vertex & fragment part of the shader
		public ObjectMap<String,String> commonProperties   = new ObjectMap<String,String>();

		// Called after compilation
		public void onCompiled(q shader) {
		}
	}

	@Override
	public Object load(e assetManager, String fileName, a_2 file, c parameter) {
		ShaderLoaderParameter ourParameter = (ShaderLoaderParameter) parameter;

		// Without a parameter, or without an entry for this name, "shaders/x" reads
		// "shaders/x.vert" and "shaders/x.frag".
		String vertFile = (ourParameter != null && ourParameter.vertexProperties.containsKey(fileName))
							? ourParameter.vertexProperties.get(fileName)
							: fileName + vertexSuffix;

		String fragFile = (ourParameter != null && ourParameter.fragmentProperties.containsKey(fileName))
							? ourParameter.fragmentProperties.get(fileName)
							: fileName + fragmentSuffix;

		String vert = resolveIncludes(resolve(vertFile), ourParameter == null ? null : ourParameter.commonProperties);
		String frag = resolveIncludes(resolve(fragFile), ourParameter != null ? ourParameter.commonProperties : null);

		q shaderProgram = new q(vert.trim(), frag.trim());
		// A program that fails to compile is still returned and passed to onCompiled; only the log
		// reports the failure.
		if (!shaderProgram.d) {
			g.a.b("ShaderProgramLoader", "compilation failed for '"+fileName+"' ["+vertFile+", "+fragFile+"]:\n" + shaderProgram.a());
			g.a.b("ShaderProgramLoader", "Vertex shader : \n" + vert);
			g.a.b("ShaderProgramLoader", "Fragment shader : \n" + frag);
		}
		if (ourParameter != null) {
			ourParameter.onCompiled(shaderProgram);
		}
		return shaderProgram;
	}

	private static String resolveIncludes(a_2 shaderFile, ObjectMap<String,String> commonProps) {
		String playerShaderSource = shaderFile.n();

		// Get properties
		int startIdx = 0;
		// A property is the text between a char 171 and the next char 187, and both markers are
		// replaced. A missing closing char throws StringIndexOutOfBoundsException.
		while ((startIdx = playerShaderSource.indexOf((char)171)) != -1) {
			int endIdx = playerShaderSource.indexOf((char)187, startIdx);
			String shaderProperty = playerShaderSource.substring(startIdx + 1, endIdx);

			String propValue = commonProps != null ? commonProps.get(shaderProperty) : null;
			// An undefined property is logged, and its bare name is left in the source.
			if (propValue != null) {
				shaderProperty = propValue;
			}
			else {
				g.a.b("ShaderProgramLoader", "Error in shader '"+shaderFile.i()+"': properties '"+shaderProperty+"' is undefined");
			}

			playerShaderSource = playerShaderSource.substring(0, startIdx) + shaderProperty + playerShaderSource.substring(endIdx + 1);
		}

		// This runs after property substitution, so markers inside included files stay as they
		// are. #include lines inside included files are expanded too.
		while ((startIdx = playerShaderSource.indexOf("#include")) != -1) {
			int endIdx = playerShaderSource.indexOf("\n", startIdx);
			// One character is dropped from each end of the path. A #include on a last line
			// without a newline throws.
			String includePath = playerShaderSource.substring(startIdx + 8, endIdx).trim();
			includePath = includePath.substring(1,includePath.length()-1);

			a_2 f = shaderFile.a().a(includePath);
			if(!f.d()){
				g.a.b("ShaderProgramLoader","Include file not found: "+f.h());
			}

			playerShaderSource = playerShaderSource.substring(0, startIdx) + f.n() + playerShaderSource.substring(endIdx + 1);
		}

		return playerShaderSource;
	}


	/**
	 * Returning null declares no dependencies.
	 */
	@Override
	public Array getDependencies(String fileName, a_2 file, c parameter) {
		return null;
	}
}
