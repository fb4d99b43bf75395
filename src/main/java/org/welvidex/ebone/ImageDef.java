package org.welvidex.ebone;

import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.PolygonBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Vector2;

/**
 * An image named by region (name and index, -1 for none), resolved when drawn. Without a mesh it is the region's
 * quad; with one, vertices are x, y pairs in the region's pixels and triangles index them. A deformed vertex i
 * follows the parts deformers[i] with weights[i].
 */
public class ImageDef extends ImagePart {
    /** Two triangles over four corners given counter-clockwise from the bottom left. */
    public static final short[] QUAD_INDICES = {0, 1, 2, 2, 3, 0};
    /** The layout of posable instances: the standard sprite vertex (x, y, packed color, u, v). */
    public static final VertexAttributes POSABLE_ATTRIBUTES = new VertexAttributes(new VertexAttribute(1, 2, "a_position"),
        new VertexAttribute(4, 4, "a_color"), new VertexAttribute(16, 2, "a_texCoord0"));

    public String name;
    public int index;
    public String shader;
    public float[] vertices;
    public short[] triangles;
    public String[][] deformers;
    public float[][] weights;

    private final Vector2 tmp = new Vector2();
    private float[] drawVertices = new float[0];

    public ImageDef() {
        this("", -1);
    }

    public ImageDef(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public void setMesh(float[] vertices, short[] triangles) {
        this.vertices = vertices;
        this.triangles = triangles;
    }

    /** Adds part name with weight to the influencers of vertex i. */
    public void setDeformer(int i, String name, float weight) {
        if (deformers == null || deformers.length <= i) {
            String[][] d = new String[i + 1][];
            float[][] w = new float[i + 1][];
            if (deformers != null) {
                System.arraycopy(deformers, 0, d, 0, deformers.length);
                System.arraycopy(weights, 0, w, 0, weights.length);
            }
            deformers = d;
            weights = w;
        }
        int n = deformers[i] == null ? 0 : deformers[i].length;
        String[] d = new String[n + 1];
        float[] w = new float[n + 1];
        if (n > 0) {
            System.arraycopy(deformers[i], 0, d, 0, n);
            System.arraycopy(weights[i], 0, w, 0, n);
        }
        d[n] = name;
        w[n] = weight;
        deformers[i] = d;
        weights[i] = w;
    }

    /** Definitions are shared by every copy of a sprite. */
    @Override
    public ImagePart newInstance(SpritePart[] oldParts, SpritePart[] newParts, int index) {
        return this;
    }

    /**
     * The region's quad, x, y pairs counter-clockwise from the bottom left. An atlas region covers its packed area
     * inside its original size, so stripped whitespace keeps its place.
     */
    public static float[] getVertices(TextureRegion region) {
        float x = 0, y = 0, w = region.getRegionWidth(), h = region.getRegionHeight();
        if (region instanceof TextureAtlas.AtlasRegion) {
            TextureAtlas.AtlasRegion a = (TextureAtlas.AtlasRegion) region;
            x = a.offsetX;
            y = a.offsetY;
            w = a.packedWidth;
            h = a.packedHeight;
        }
        return new float[]{x, y, x + w, y, x + w, y + h, x, y + h};
    }

    /** The u, v pairs of the given vertices of the region (as getVertices places it). */
    public static float[] getUV(float[] vertices, TextureRegion region) {
        float[] quad = getVertices(region);
        float x = quad[0], y = quad[1], w = quad[2] - quad[0], h = quad[5] - quad[1];
        float[] uv = new float[vertices.length];
        for (int i = 0; i < vertices.length; i += 2) {
            float fx = (vertices[i] - x) / w, fy = (vertices[i + 1] - y) / h;
            uv[i] = region.getU() + (region.getU2() - region.getU()) * fx;
            uv[i + 1] = region.getV2() + (region.getV() - region.getV2()) * fy;
        }
        return uv;
    }

    private float[] localVertices(TextureRegion region) {
        return vertices != null ? vertices : getVertices(region);
    }

    /**
     * An image of its own for the part, with the region and shader resolved: deformed when the definition has
     * deformers, whose part names are looked up in the sprite.
     */
    public ImagePart newPosableInstance(TextureRegion region, ShaderProgram shader, SpriteDef sprite, SpritePart part) {
        if (region == null) return this;
        float[] xy = localVertices(region);
        short[] tris = triangles != null ? triangles : QUAD_INDICES;
        float[] uv = getUV(xy, region);
        if (deformers == null)
            return new SolidImage(POSABLE_ATTRIBUTES, part, region.getTexture(), shader, tris, xy, uv, null);
        SpritePart[][] influencers = new SpritePart[deformers.length][];
        for (int i = 0; i < deformers.length; i++) {
            int n = deformers[i] == null ? 0 : deformers[i].length;
            influencers[i] = new SpritePart[n];
            for (int j = 0; j < n; j++)
                influencers[i][j] = sprite.getPart(deformers[i][j]);
        }
        return new DeformableImage(POSABLE_ATTRIBUTES, part, region.getTexture(), shader, tris, xy, uv, influencers, weights);
    }

    /** Whether the local point (part space) lies on one of the image's triangles. */
    public boolean contains(ImageResolver resolver, float x, float y) {
        TextureRegion region = resolver.resolve(name, index);
        if (region == null) return false;
        float[] v = localVertices(region);
        short[] t = triangles != null ? triangles : QUAD_INDICES;
        Vector2 p = tmp.set(x, y);
        for (int i = 0; i + 2 < t.length; i += 3) {
            int a = t[i] * 2, b = t[i + 1] * 2, c = t[i + 2] * 2;
            if (Intersector.isPointInTriangle(p.x, p.y, v[a], v[a + 1], v[b], v[b + 1], v[c], v[c + 1])) return true;
        }
        return false;
    }

    /**
     * Draws the resolved region placed by the part, in root coordinates. On a polygon batch the mesh is drawn; on
     * another batch only a quad is.
     *
     * @param color packed color
     */
    public void draw(Batch batch, ImageResolver resolver, SpritePart part, float color, boolean flag) {
        TextureRegion region = resolver.resolve(name, index);
        if (region == null) return;
        float[] xy = localVertices(region);
        float[] uv = getUV(xy, region);
        int n = xy.length / 2;
        if (drawVertices.length != n * 5) drawVertices = new float[n * 5];
        float[] out = drawVertices;
        for (int i = 0; i < n; i++) {
            part.localToRootCoordinates(tmp.set(xy[i * 2], xy[i * 2 + 1]));
            out[i * 5] = tmp.x;
            out[i * 5 + 1] = tmp.y;
            out[i * 5 + 2] = color;
            out[i * 5 + 3] = uv[i * 2];
            out[i * 5 + 4] = uv[i * 2 + 1];
        }
        short[] t = triangles != null ? triangles : QUAD_INDICES;
        if (batch instanceof PolygonBatch)
            ((PolygonBatch) batch).draw(region.getTexture(), out, 0, out.length, t, 0, t.length);
        else if (n == 4)
            batch.draw(region.getTexture(), out, 0, 20);
    }

}
