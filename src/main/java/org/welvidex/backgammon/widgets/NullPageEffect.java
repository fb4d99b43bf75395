/*
 * A page effect that draws nothing and holds no resources. Its only action adds one plane to the
 * physics world, built from normal (0,1,0) and offset 0.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.FloatArray;

import org.welvidex.ball.World;

public final class NullPageEffect implements PageEffect {

    @Override
    public Array<com.badlogic.gdx.graphics.g3d.Renderable> getLayers() {
        // This returns null rather than an empty array, so callers must check for null before
        // iterating.
        return null;
    }

    @Override
    public void renderShadow(com.badlogic.gdx.graphics.Camera batch, Matrix4 transform, Vector3 lightDirection, float alpha) {

    }

    @Override
    public void renderGlow(OrthographicCamera camera, FloatArray vertices, Vector2 direction) {

    }

    @Override
    public void dispose() {

    }


    @Override
    public void applyEffect(World world) {
        world.addBody(World.createPlane(
                new Vector3(0, 1, 0), 0
        ), 1.01f, 0);
    }
}
