/*
 * Contract for a page effect. It provides renderable layers, a shadow pass taking a camera,
 * transform, light direction and alpha, and a glow pass over given vertices. It also acts on a
 * physics world and releases its resources.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.FloatArray;

import org.welvidex.ball.World;

public interface PageEffect extends Disposable {

    Array<com.badlogic.gdx.graphics.g3d.Renderable> getLayers();

    void renderShadow(com.badlogic.gdx.graphics.Camera batch, Matrix4 transform, Vector3 lightDirection, float alpha);

    void renderGlow(OrthographicCamera camera, FloatArray vertices, Vector2 direction);

    void applyEffect(World world);
}
