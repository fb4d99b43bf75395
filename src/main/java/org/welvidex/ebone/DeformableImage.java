package org.welvidex.ebone;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector2;

/**
 * An image whose vertices follow several parts: vertex i is placed by each influencers[i][j] in turn, and the root
 * positions are blended with weights[i][j]. A vertex without influencers follows the image's part.
 */
public class DeformableImage extends SolidImage {
    public final SpritePart[][] influencers;
    public final float[][] weights;
    private final Vector2 sum = new Vector2();

    public DeformableImage(VertexAttributes attributes, SpritePart parent, Texture texture, ShaderProgram shader,
        short[] indices, float[] xy, float[] uv, SpritePart[][] influencers, float[][] weights) {
        super(attributes, parent, texture, shader, indices, xy, uv, null);
        this.influencers = influencers;
        this.weights = weights;
    }

    /** The same image bound to other influencer parts. */
    public DeformableImage(DeformableImage image, SpritePart[][] influencers) {
        super(image, image.parent);
        this.influencers = influencers;
        this.weights = image.weights;
    }

    @Override
    public DeformableImage newInstance(SpritePart[] oldParts, SpritePart[] newParts, int index) {
        SpritePart[][] sp = new SpritePart[influencers.length][];
        for (int i = 0; i < sp.length; i++) {
            sp[i] = new SpritePart[influencers[i].length];
            for (int j = 0; j < sp[i].length; j++)
                for (int k = 0; k < oldParts.length; k++)
                    if (oldParts[k] == influencers[i][j]) sp[i][j] = newParts[k];
        }
        DeformableImage d = new DeformableImage(this, sp);
        d.parent = newParts[index];
        return d;
    }

    @Override
    protected Vector2 rootPosition(int i) {
        if (i >= influencers.length || influencers[i].length == 0) return super.rootPosition(i);
        sum.setZero();
        for (int j = 0; j < influencers[i].length; j++) {
            influencers[i][j].localToRootCoordinates(tmp.set(xy[i * 2], xy[i * 2 + 1]));
            sum.mulAdd(tmp, weights[i][j]);
        }
        return tmp.set(sum);
    }

    @Override
    public void update() {
        // Influencers move without marking this image's part, so positions are placed every time.
        dirtyAttributes |= 1;
        super.update();
    }
}
