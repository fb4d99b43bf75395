package org.welvidex.ebone;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.PolygonBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector2;

/**
 * Triangles with their vertices in a layout of their own, drawn through a {@link GenericPolygonBatch} of that
 * layout. xy holds the local positions (x, y pairs in the part's space); vertices holds the interleaved vertices
 * with the positions in root coordinates.
 */
public class SolidImage extends LiveImage {
    public final VertexAttributes attributes;
    public SpritePart parent;
    protected final int vertexSize;
    protected final int colorOffset, texOffset;
    protected final Texture texture;
    protected final ShaderProgram shader;
    protected final short[] indices;
    protected final float[] xy;
    protected final Color[] gradient;
    protected final float[] vertices;
    protected final Vector2 tmp = new Vector2();
    private final Color tmpColor = new Color();
    private float[] standard;

    /**
     * @param xy       x, y pairs in the part's space
     * @param uv       u, v pairs, one per vertex
     * @param gradient one color per vertex multiplied with the image color, or null
     */
    public SolidImage(VertexAttributes attributes, SpritePart parent, Texture texture, ShaderProgram shader, short[] indices,
        float[] xy, float[] uv, Color[] gradient) {
        this.attributes = attributes;
        this.parent = parent;
        this.texture = texture;
        this.shader = shader;
        this.indices = indices;
        this.xy = xy;
        this.gradient = gradient;
        vertexSize = attributes.vertexSize / 4;
        colorOffset = offsetOf(attributes, Usage.ColorPacked);
        texOffset = offsetOf(attributes, Usage.TextureCoordinates);
        vertices = new float[xy.length / 2 * vertexSize];
        if (uv != null && texOffset >= 0)
            for (int i = 0, v = texOffset; i < uv.length; i += 2, v += vertexSize) {
                vertices[v] = uv[i];
                vertices[v + 1] = uv[i + 1];
            }
    }

    /** An untextured image. */
    public SolidImage(VertexAttributes attributes, SpritePart parent, short[] indices, float[] xy) {
        this(attributes, parent, null, null, indices, xy, null, null);
    }

    /** A copy held by another part; the vertices are copied, the rest is shared. */
    public SolidImage(SolidImage image, SpritePart parent) {
        this.attributes = image.attributes;
        this.parent = parent;
        this.texture = image.texture;
        this.shader = image.shader;
        this.indices = image.indices;
        this.xy = image.xy;
        this.gradient = image.gradient;
        this.vertexSize = image.vertexSize;
        this.colorOffset = image.colorOffset;
        this.texOffset = image.texOffset;
        this.vertices = image.vertices.clone();
        this.currentColor.set(image.currentColor);
    }

    private static int offsetOf(VertexAttributes attributes, int usage) {
        VertexAttribute a = attributes.findByUsage(usage);
        return a == null ? -1 : a.offset / 4;
    }

    @Override
    public SolidImage newInstance(SpritePart[] oldParts, SpritePart[] newParts, int index) {
        return new SolidImage(this, newParts[index]);
    }

    /** Writes the color into the vertices when it changed (dirty bit 2). */
    protected void updateColor() {
        if ((dirtyAttributes & 2) == 0) return;
        dirtyAttributes &= ~2;
        if (colorOffset < 0) return;
        float packed = currentColor.toFloatBits();
        for (int i = 0, v = colorOffset; v < vertices.length; i++, v += vertexSize)
            vertices[v] = gradient == null ? packed : tmpColor.set(currentColor).mul(gradient[i]).toFloatBits();
    }

    /** Writes the root position of local vertex i (xy[2i], xy[2i+1]) into tmp. */
    protected Vector2 rootPosition(int i) {
        return parent.localToRootCoordinates(tmp.set(xy[i * 2], xy[i * 2 + 1]));
    }

    @Override
    public void update() {
        updateColor();
        if ((dirtyAttributes & 1) != 0) {
            dirtyAttributes &= ~1;
            for (int i = 0, v = 0; v < vertices.length; i++, v += vertexSize) {
                rootPosition(i);
                vertices[v] = tmp.x;
                vertices[v + 1] = tmp.y;
            }
        }
    }

    @Override
    public float[] getVertices() {
        float[] out = new float[xy.length];
        for (int i = 0; i < out.length / 2; i++) {
            rootPosition(i);
            out[i * 2] = tmp.x;
            out[i * 2 + 1] = tmp.y;
        }
        return out;
    }

    /**
     * On a GenericPolygonBatch of this image's layout the vertices go as they are, with this image's shader when it
     * has one. On another polygon batch a textured image goes in the standard layout (x, y, color, u, v), its other
     * attributes left out.
     */
    @Override
    public void draw(Batch batch, boolean flag) {
        update();
        if (batch instanceof GenericPolygonBatch && ((GenericPolygonBatch) batch).attributes.equals(attributes)) {
            GenericPolygonBatch b = (GenericPolygonBatch) batch;
            ShaderProgram old = b.getShader();
            if (shader != null && shader != old) b.setShader(shader);
            b.drawVA(texture, vertices, 0, vertices.length, indices, 0, indices.length);
            if (shader != null && shader != old) b.setShader(old);
        } else if (batch instanceof PolygonBatch && texture != null && texOffset >= 0) {
            int n = vertices.length / vertexSize;
            if (standard == null || standard.length != n * 5) standard = new float[n * 5];
            for (int i = 0, v = 0; i < n; i++, v += vertexSize) {
                standard[i * 5] = vertices[v];
                standard[i * 5 + 1] = vertices[v + 1];
                standard[i * 5 + 2] = colorOffset >= 0 ? vertices[v + colorOffset] : currentColor.toFloatBits();
                standard[i * 5 + 3] = vertices[v + texOffset];
                standard[i * 5 + 4] = vertices[v + texOffset + 1];
            }
            ((PolygonBatch) batch).draw(texture, standard, 0, standard.length, indices, 0, indices.length);
        }
    }
}
