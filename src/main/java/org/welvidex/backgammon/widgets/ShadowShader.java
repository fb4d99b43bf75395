/*
 * Compiles the dice shadow shader from vertex and fragment sources read off the classpath, and
 * throws with the compile log if compiling fails. It keeps the locations of the projection-view,
 * world and color uniforms for callers that set them.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.GdxRuntimeException;

public final class ShadowShader implements Disposable {
	final com.badlogic.gdx.graphics.glutils.ShaderProgram shader;
	final int uProjViewTrans;
	final int uWorldTrans;
	final int uColor;

	public ShadowShader() {
		String vertexShader = com.badlogic.gdx.Gdx.files.classpath("org/welvidex/bgl/ui/res/dice.shadow.vert").readString();
		String fragmentShader = com.badlogic.gdx.Gdx.files.classpath("org/welvidex/bgl/ui/res/dice.shadow.frag").readString();
		shader = new com.badlogic.gdx.graphics.glutils.ShaderProgram(vertexShader, fragmentShader);
		if (!shader.isCompiled())
			throw new GdxRuntimeException(shader.getLog());
		uProjViewTrans = shader.getUniformLocation("u_projViewTrans");
		uWorldTrans = shader.getUniformLocation("u_worldTrans");
		uColor = shader.getUniformLocation("u_color");
	}

	@Override
	public void dispose() {
		shader.dispose();
	}
}
