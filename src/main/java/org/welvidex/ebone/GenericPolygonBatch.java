/*
 * Queues textured triangles in any vertex layout and draws them with one mesh per flush. Every
 * draw call runs through reserve, which flushes when the texture changes or the buffers would
 * overflow. Then addTriangles writes indices shifted by the vertices already queued, and the
 * vertices are copied in, either as they come (drawVA) or translated from the standard layout by
 * addStandard. flush uploads the queue, applies blending and the active shader, renders, and
 * empties the queue. Calls must sit between begin and end. Changing shader, matrices, blending or
 * draw order flushes first, so queued triangles are drawn with the state they were added under.
 */
package org.welvidex.ebone;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g2d.PolygonRegion;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Affine2;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.NumberUtils;

/**
 * A polygon batch over any vertex layout. Calls made in the standard layout (x, y, packed color, u, v) are copied into
 * the batch's layout: every float starts at its default ({@link #setDefault(int, float)}), then position, color and
 * texture coordinates are written where the attributes put them. {@link #drawVA} takes vertices already in the
 * batch's layout. It is a PolygonSpriteBatch so that code casting the stage's batch to one draws through it; the
 * inherited batch is kept minimal and unused.
 */
public class GenericPolygonBatch extends PolygonSpriteBatch {
    /**
     * Floats per standard-layout vertex: x, y, packed color, u, v; a sprite is 4 such vertices, 20
     * floats.
     */
    private static final int STD_SIZE = 5;

    /**
     * The layout of every vertex queued and of the mesh; offsets below are read from it once.
     */
    public final VertexAttributes attributes;
    private final Mesh mesh;
    private final int vertexSize;
    private final int maxVertices;
    /**
     * Float offsets of each part inside one vertex, or -1 when the layout has no such attribute;
     * the matching part of a standard vertex is then dropped.
     */
    private final int posOffset, colorOffset, texOffset;
    /**
     * True only when the layout has an unpacked color and no packed one; a packed standard color
     * is then spread over four floats.
     */
    private final boolean colorUnpacked;
    /**
     * One value per float of a vertex, all zero until setDefault; copied under every standard
     * vertex before its known parts are written.
     */
    private final float[] defaults;
    /**
     * Room for maxVertices vertices of vertexSize floats each.
     */
    private final float[] vertices;
    /**
     * Three indices per vertex of room; a single drawing needing more is rejected in reserve.
     */
    private final short[] triangles;
    /**
     * vertexCount is the number of vertices queued since the last flush; triangleIndex is the
     * number of indices queued, which is also the next free slot.
     */
    private int vertexCount, triangleIndex;
    /**
     * Texture of everything queued; a draw with another texture flushes first. Cleared at end so
     * the next batch starts without one.
     */
    private Texture lastTexture;
    /**
     * One standard-layout quad built by quad; draw copies it into vertices before returning, so
     * each call may overwrite it.
     */
    private final float[] scratch = new float[STD_SIZE * 4];
    /**
     * Two triangles over the four corners: 0-1-2 and 2-3-0.
     */
    private static final short[] QUAD = {0, 1, 2, 2, 3, 0};

    private boolean drawing;
    private boolean reverseDrawOrder;
    private final Matrix4 transformMatrix = new Matrix4();
    private final Matrix4 projectionMatrix = new Matrix4();
    /**
     * Holds projection times transform, rebuilt by setupShaderMatrices and sent to the shader as
     * u_projTrans.
     */
    private final Matrix4 combinedMatrix = new Matrix4();

    private boolean blendingDisabled;
    /**
     * A blendSrcFunc of -1 makes flush leave the GL blend function untouched.
     */
    private int blendSrcFunc = GL20.GL_SRC_ALPHA;
    private int blendDstFunc = GL20.GL_ONE_MINUS_SRC_ALPHA;
    private int blendSrcFuncAlpha = GL20.GL_SRC_ALPHA;
    private int blendDstFuncAlpha = GL20.GL_ONE_MINUS_SRC_ALPHA;

    private final ShaderProgram defaultShader;
    private ShaderProgram shader;
    private ShaderProgram overrideShader;

    private final Color color = new Color(1, 1, 1, 1);
    /**
     * Tint for vertices this batch builds itself (quads and polygon regions); vertices handed in
     * already carry their own color.
     */
    private float colorPacked = Color.WHITE_FLOAT_BITS;

    public GenericPolygonBatch(VertexAttributes attributes) {
        this(attributes, 2000, null);
    }

    /**
     * @param maxVertices at most 32767
     * @param shader      null for the default sprite shader
     */
    public GenericPolygonBatch(VertexAttributes attributes, int maxVertices, ShaderProgram shader) {
        // The inherited batch gets tiny buffers but receives the shader, so that for null it
        // builds the default shader read below.
        super(3, 1, shader);
        // Indices are shorts, so no vertex index may pass 32767.
        if (maxVertices > 32767) throw new IllegalArgumentException("Can't have more than 32767 vertices per batch: " + maxVertices);
        this.attributes = attributes;
        this.maxVertices = maxVertices;
        // Bytes to floats; for example position (2), packed color (1) and texture coordinates (2)
        // make 20 bytes, so 5 floats.
        vertexSize = attributes.vertexSize / 4;
        defaults = new float[vertexSize];
        posOffset = offsetOf(Usage.Position);
        texOffset = offsetOf(Usage.TextureCoordinates);
        int packed = offsetOf(Usage.ColorPacked);
        // Packed color wins when both kinds are present.
        colorUnpacked = packed < 0 && offsetOf(Usage.ColorUnpacked) >= 0;
        colorOffset = colorUnpacked ? offsetOf(Usage.ColorUnpacked) : packed;
        vertices = new float[maxVertices * vertexSize];
        triangles = new short[maxVertices * 3];
        // A VAO-backed mesh only when GL 3.0 is available, plain vertex arrays otherwise.
        Mesh.VertexDataType type = Gdx.gl30 != null ? Mesh.VertexDataType.VertexBufferObjectWithVAO : Mesh.VertexDataType.VertexArray;
        mesh = new Mesh(type, false, maxVertices, triangles.length, attributes);
        // Screen-sized orthographic projection until setProjectionMatrix replaces it.
        projectionMatrix.setToOrtho2D(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        // The given shader, or the default sprite shader the inherited batch made (and disposes) for a null one.
        defaultShader = super.getShader();
        this.shader = defaultShader;
    }

    public int getMaxVertices() {
        return maxVertices;
    }

    private int offsetOf(int usage) {
        VertexAttribute a = attributes.findByUsage(usage);
        // Attribute offsets are in bytes; dividing by 4 gives the float index within a vertex.
        return a == null ? -1 : a.offset / 4;
    }

    /** The value a float of the batch's layout takes when a call does not give it; index 2 is z. */
    public float getDefault(int index) {
        return defaults[index];
    }

    public void setDefault(int index, float value) {
        defaults[index] = value;
    }

    /** Triangles are sent to the GPU last first, so the latest drawn is rendered first. */
    public void setReverseDrawOrder(boolean reverse) {
        // Flushing before the flag changes keeps the queued triangles in the order they were added
        // under.
        if (drawing && reverse != reverseDrawOrder) flush();
        this.reverseDrawOrder = reverse;
    }

    /** A shader used in place of the current one while set, null to go back to it. */
    public void setOverrideShader(ShaderProgram overrideShader) {
        if (this.overrideShader == overrideShader) return;
        if (drawing) flush();
        this.overrideShader = overrideShader;
        // The newly active shader needs binding and the matrix and texture uniforms again.
        if (drawing) bindShader();
    }

    public ShaderProgram getOverrideShader() {
        return overrideShader;
    }

    private ShaderProgram activeShader() {
        return overrideShader != null ? overrideShader : shader;
    }

    @Override
    public void begin() {
        if (drawing) throw new IllegalStateException("GenericPolygonBatch.end must be called before begin.");
        // renderCalls then counts the flushes of this begin/end pair.
        renderCalls = 0;
        // As the sprite batches do: no depth writes while drawing (callers that mask with depth enable them after begin).
        Gdx.gl.glDepthMask(false);
        // Uniforms are set on the bound shader, so binding has to come first.
        bindShader();
        drawing = true;
    }

    @Override
    public void end() {
        if (!drawing) throw new IllegalStateException("GenericPolygonBatch.begin must be called before end.");
        // Draws what is left before drawing stops.
        if (vertexCount > 0) flush();
        lastTexture = null;
        drawing = false;
        Gdx.gl.glDepthMask(true);
        // flush enables blending whenever it is on, so end switches it back off.
        if (!blendingDisabled) Gdx.gl.glDisable(GL20.GL_BLEND);
    }

    private void bindShader() {
        activeShader().bind();
        setupShaderMatrices();
    }

    private void setupShaderMatrices() {
        ShaderProgram s = activeShader();
        combinedMatrix.set(projectionMatrix).mul(transformMatrix);
        // Non-pedantic lookup gives -1 for a uniform the shader lacks, and that uniform is then
        // skipped.
        int loc = s.fetchUniformLocation("u_projTrans", false);
        if (loc >= 0) s.setUniformMatrix(loc, combinedMatrix);
        loc = s.fetchUniformLocation("u_texture", false);
        if (loc >= 0) s.setUniformi(loc, 0);
    }

    /** Makes room for the given counts, flushing first when the texture changes or the buffers are full. */
    private void reserve(Texture texture, int vertexCount, int indexCount) {
        if (!drawing) throw new IllegalStateException("GenericPolygonBatch.begin must be called before draw.");
        // A single drawing larger than the whole buffer can never fit, even after flushing.
        if (vertexCount > maxVertices || indexCount > triangles.length)
            throw new IllegalArgumentException("Polygon too large for the batch: " + vertexCount + " vertices");
        if (texture != lastTexture) {
            // flush returns at once when nothing is queued, so the first draw after begin only
            // records the texture.
            flush();
            lastTexture = texture;
        } else if (this.vertexCount + vertexCount > maxVertices || triangleIndex + indexCount > triangles.length)
            flush();
    }

    private void addTriangles(short[] src, int offset, int count) {
        // Indices are shifted by the vertices already queued, so this must run before the new
        // vertices are counted in. Example: with 8 queued, QUAD becomes 8, 9, 10, 10, 11, 8.
        int start = vertexCount;
        for (int i = 0; i < count; i++)
            triangles[triangleIndex++] = (short) (src[offset + i] + start);
    }

    /** Copies n standard-layout vertices, then counts them in. */
    private void addStandard(float[] src, int offset, int n) {
        int d = vertexCount * vertexSize;
        for (int v = 0; v < n; v++, d += vertexSize) {
            int s = offset + v * STD_SIZE;
            // Layout floats a standard vertex has no value for keep their defaults, such as z at
            // index 2.
            System.arraycopy(defaults, 0, vertices, d, vertexSize);
            if (posOffset >= 0) {
                vertices[d + posOffset] = src[s];
                vertices[d + posOffset + 1] = src[s + 1];
            }
            if (colorOffset >= 0) {
                if (colorUnpacked) {
                    // The int holds red in the low byte, then green, blue and alpha. Example:
                    // 0xff0000ff gives r 1, g 0, b 0, a 1.
                    int c = NumberUtils.floatToIntColor(src[s + 2]);
                    vertices[d + colorOffset] = (c & 0xff) / 255f;
                    vertices[d + colorOffset + 1] = ((c >>> 8) & 0xff) / 255f;
                    vertices[d + colorOffset + 2] = ((c >>> 16) & 0xff) / 255f;
                    vertices[d + colorOffset + 3] = ((c >>> 24) & 0xff) / 255f;
                } else
                    vertices[d + colorOffset] = src[s + 2];
            }
            if (texOffset >= 0) {
                vertices[d + texOffset] = src[s + 3];
                vertices[d + texOffset + 1] = src[s + 4];
            }
        }
        // Counted last so addTriangles, run before this, saw the old count.
        vertexCount += n;
    }

    /**
     * Draws vertices in the batch's own layout as quads of 4 vertices each (two triangles per quad).
     *
     * @param count number of floats
     */
    public void drawVA(Texture texture, float[] spriteVertices, int offset, int count) {
        // Only whole quads are drawn. Example: with 6-float vertices a quad is 24 floats, so a
        // count of 50 draws two quads and ignores 2 floats.
        int quadFloats = vertexSize * 4;
        for (int q = 0; q + quadFloats <= count; q += quadFloats) {
            reserve(texture, 4, 6);
            addTriangles(QUAD, 0, 6);
            // Copied straight in, since the caller's vertices are already in the batch's layout.
            System.arraycopy(spriteVertices, offset + q, vertices, vertexCount * vertexSize, quadFloats);
            vertexCount += 4;
        }
    }

    /** Draws vertices in the batch's own layout as the given triangles (indices relative to the first vertex). */
    public void drawVA(Texture texture, float[] polygonVertices, int verticesOffset, int verticesCount, short[] polygonTriangles,
        int trianglesOffset, int trianglesCount) {
        // Floats left over after whole vertices are ignored.
        int n = verticesCount / vertexSize;
        reserve(texture, n, trianglesCount);
        addTriangles(polygonTriangles, trianglesOffset, trianglesCount);
        System.arraycopy(polygonVertices, verticesOffset, vertices, vertexCount * vertexSize, n * vertexSize);
        vertexCount += n;
    }

    /** Standard-layout polygon (x, y, color, u, v per vertex). */
    @Override
    public void draw(Texture texture, float[] polygonVertices, int verticesOffset, int verticesCount, short[] polygonTriangles,
        int trianglesOffset, int trianglesCount) {
        // Five floats per vertex; vertices are translated into the batch's layout by addStandard.
        int n = verticesCount / STD_SIZE;
        reserve(texture, n, trianglesCount);
        addTriangles(polygonTriangles, trianglesOffset, trianglesCount);
        addStandard(polygonVertices, verticesOffset, n);
    }

    /** Standard-layout sprites, 20 floats each. */
    @Override
    public void draw(Texture texture, float[] spriteVertices, int offset, int count) {
        // Each 20 floats form one quad; leftover floats below that are ignored.
        for (int q = 0; q + STD_SIZE * 4 <= count; q += STD_SIZE * 4) {
            reserve(texture, 4, 6);
            addTriangles(QUAD, 0, 6);
            addStandard(spriteVertices, offset + q, 4);
        }
    }

    /** One quad from its four corners, counter-clockwise from the bottom left, with u/v at the corners. */
    private void quad(Texture texture, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, float u,
        float v, float u2, float v2) {
        // Corner 1 takes (u, v), 2 takes (u, v2), 3 takes (u2, v2), 4 takes (u2, v), all with the
        // current tint.
        float[] q = scratch;
        float c = colorPacked;
        q[0] = x1; q[1] = y1; q[2] = c; q[3] = u; q[4] = v;
        q[5] = x2; q[6] = y2; q[7] = c; q[8] = u; q[9] = v2;
        q[10] = x3; q[11] = y3; q[12] = c; q[13] = u2; q[14] = v2;
        q[15] = x4; q[16] = y4; q[17] = c; q[18] = u2; q[19] = v;
        draw(texture, q, 0, 20);
    }

    private void transformed(Texture texture, float x, float y, float originX, float originY, float width, float height,
        float scaleX, float scaleY, float rotation, float u, float v, float u2, float v2) {
        // Corners are found relative to the origin, scaled, rotated, then moved to x + originX, y
        // + originY.
        float worldOriginX = x + originX, worldOriginY = y + originY;
        float fx = -originX * scaleX, fy = -originY * scaleY;
        float fx2 = (width - originX) * scaleX, fy2 = (height - originY) * scaleY;
        float x1, y1, x2, y2, x3, y3, x4, y4;
        if (rotation != 0) {
            float cos = MathUtils.cosDeg(rotation), sin = MathUtils.sinDeg(rotation);
            x1 = cos * fx - sin * fy;
            y1 = sin * fx + cos * fy;
            x2 = cos * fx - sin * fy2;
            y2 = sin * fx + cos * fy2;
            x3 = cos * fx2 - sin * fy2;
            y3 = sin * fx2 + cos * fy2;
            // The fourth corner completes the parallelogram from the other three, saving a
            // rotation.
            x4 = x1 + (x3 - x2);
            y4 = y3 - (y2 - y1);
        } else {
            // Without rotation the scaled corners are used as they are. Example: x 10, y 20,
            // origin 5, 5, size 10 by 10, scale 2 gives corners (5, 15), (5, 35), (25, 35), (25,
            // 15).
            x1 = fx; y1 = fy; x2 = fx; y2 = fy2; x3 = fx2; y3 = fy2; x4 = fx2; y4 = fy;
        }
        quad(texture, x1 + worldOriginX, y1 + worldOriginY, x2 + worldOriginX, y2 + worldOriginY, x3 + worldOriginX,
            y3 + worldOriginY, x4 + worldOriginX, y4 + worldOriginY, u, v, u2, v2);
    }

    @Override
    public void draw(Texture texture, float x, float y, float originX, float originY, float width, float height, float scaleX,
        float scaleY, float rotation, int srcX, int srcY, int srcWidth, int srcHeight, boolean flipX, boolean flipY) {
        float invW = 1f / texture.getWidth(), invH = 1f / texture.getHeight();
        // Texture rows run downward, so v is the bottom row of the source rectangle and v2 its
        // top. Example: a 256-pixel texture with source 64, 0, 64 wide, 32 high gives u 0.25, u2
        // 0.5, v 0.125, v2 0.
        float u = srcX * invW, v = (srcY + srcHeight) * invH, u2 = (srcX + srcWidth) * invW, v2 = srcY * invH;
        // Flipping swaps the coordinates of opposite edges.
        if (flipX) { float t = u; u = u2; u2 = t; }
        if (flipY) { float t = v; v = v2; v2 = t; }
        transformed(texture, x, y, originX, originY, width, height, scaleX, scaleY, rotation, u, v, u2, v2);
    }

    @Override
    public void draw(Texture texture, float x, float y, float width, float height, int srcX, int srcY, int srcWidth,
        int srcHeight, boolean flipX, boolean flipY) {
        draw(texture, x, y, 0, 0, width, height, 1, 1, 0, srcX, srcY, srcWidth, srcHeight, flipX, flipY);
    }

    @Override
    public void draw(Texture texture, float x, float y, int srcX, int srcY, int srcWidth, int srcHeight) {
        draw(texture, x, y, 0, 0, srcWidth, srcHeight, 1, 1, 0, srcX, srcY, srcWidth, srcHeight, false, false);
    }

    @Override
    public void draw(Texture texture, float x, float y, float width, float height, float u, float v, float u2, float v2) {
        // Axis-aligned quad from the bottom-left corner.
        quad(texture, x, y, x, y + height, x + width, y + height, x + width, y, u, v, u2, v2);
    }

    @Override
    public void draw(Texture texture, float x, float y) {
        draw(texture, x, y, texture.getWidth(), texture.getHeight());
    }

    @Override
    public void draw(Texture texture, float x, float y, float width, float height) {
        // The whole texture, with v 1 at the bottom edge and v2 0 at the top.
        draw(texture, x, y, width, height, 0, 1, 1, 0);
    }

    @Override
    public void draw(TextureRegion region, float x, float y) {
        draw(region, x, y, region.getRegionWidth(), region.getRegionHeight());
    }

    @Override
    public void draw(TextureRegion region, float x, float y, float width, float height) {
        // The region's V2 goes to the bottom corners and V to the top, matching the texture draws
        // above.
        quad(region.getTexture(), x, y, x, y + height, x + width, y + height, x + width, y, region.getU(), region.getV2(),
            region.getU2(), region.getV());
    }

    @Override
    public void draw(TextureRegion region, float x, float y, float originX, float originY, float width, float height,
        float scaleX, float scaleY, float rotation) {
        transformed(region.getTexture(), x, y, originX, originY, width, height, scaleX, scaleY, rotation, region.getU(),
            region.getV2(), region.getU2(), region.getV());
    }

    @Override
    public void draw(TextureRegion region, float x, float y, float originX, float originY, float width, float height,
        float scaleX, float scaleY, float rotation, boolean clockwise) {
        // Texture turned a quarter: clockwise each corner takes the previous corner's u/v, else the next corner's.
        draw(region, x, y, originX, originY, width, height, scaleX, scaleY, rotation);
        // reserve flushes only before the quad is added, so the last four queued vertices are
        // always this quad.
        int base = (vertexCount - 4) * vertexSize;
        // A layout without texture coordinates has nothing to turn.
        if (texOffset < 0) return;
        int first = clockwise ? 3 : 0, step = clockwise ? -1 : 1;
        // The first corner's u/v is saved before the loop overwrites it, then written to the
        // corner the cycle ends on.
        float u0 = vertices[base + first * vertexSize + texOffset], v0 = vertices[base + first * vertexSize + texOffset + 1];
        for (int k = 0, i = first; k < 3; k++, i += step) {
            vertices[base + i * vertexSize + texOffset] = vertices[base + (i + step) * vertexSize + texOffset];
            vertices[base + i * vertexSize + texOffset + 1] = vertices[base + (i + step) * vertexSize + texOffset + 1];
        }
        // Clockwise this is corner 0 taking corner 3's old u/v; counter-clockwise, corner 3 taking
        // corner 0's.
        vertices[base + (first + 3 * step) * vertexSize + texOffset] = u0;
        vertices[base + (first + 3 * step) * vertexSize + texOffset + 1] = v0;
    }

    @Override
    public void draw(TextureRegion region, float width, float height, Affine2 t) {
        // Corners are the transform applied to (0, 0), (0, height), (width, height) and (width,
        // 0).
        float x1 = t.m02, y1 = t.m12;
        float x2 = t.m01 * height + t.m02, y2 = t.m11 * height + t.m12;
        float x3 = t.m00 * width + t.m01 * height + t.m02, y3 = t.m10 * width + t.m11 * height + t.m12;
        float x4 = t.m00 * width + t.m02, y4 = t.m10 * width + t.m12;
        quad(region.getTexture(), x1, y1, x2, y2, x3, y3, x4, y4, region.getU(), region.getV2(), region.getU2(), region.getV());
    }

    @Override
    public void draw(PolygonRegion region, float x, float y) {
        draw(region, x, y, 0, 0, region.getRegion().getRegionWidth(), region.getRegion().getRegionHeight(), 1, 1, 0);
    }

    @Override
    public void draw(PolygonRegion region, float x, float y, float width, float height) {
        draw(region, x, y, 0, 0, width, height, 1, 1, 0);
    }

    @Override
    public void draw(PolygonRegion region, float x, float y, float originX, float originY, float width, float height,
        float scaleX, float scaleY, float rotation) {
        float[] rv = region.getVertices();
        float[] uv = region.getTextureCoords();
        short[] tris = region.getTriangles();
        // Region vertices are x, y pairs in region pixels; the triangles index into them.
        int n = rv.length / 2;
        // Scales region pixels to the drawn size. Example: a 100-pixel-wide region drawn 50 wide
        // with scaleX 2 gives sX 1.
        float sX = width / region.getRegion().getRegionWidth() * scaleX;
        float sY = height / region.getRegion().getRegionHeight() * scaleY;
        float cos = MathUtils.cosDeg(rotation), sin = MathUtils.sinDeg(rotation);
        float worldOriginX = x + originX, worldOriginY = y + originY;
        // A new standard-layout array per call, passed through the polygon draw so layout
        // translation stays in one place.
        float[] std = new float[n * STD_SIZE];
        for (int i = 0, s = 0; i < rv.length; i += 2, s += STD_SIZE) {
            float fx = rv[i] * sX - originX * scaleX, fy = rv[i + 1] * sY - originY * scaleY;
            std[s] = cos * fx - sin * fy + worldOriginX;
            std[s + 1] = sin * fx + cos * fy + worldOriginY;
            std[s + 2] = colorPacked;
            std[s + 3] = uv[i];
            std[s + 4] = uv[i + 1];
        }
        draw(region.getRegion().getTexture(), std, 0, std.length, tris, 0, tris.length);
    }

    @Override
    public void flush() {
        // An empty queue draws nothing and does not count as a render call.
        if (vertexCount == 0) return;
        renderCalls++;
        if (reverseDrawOrder) {
            // Swaps whole triangles from both ends toward the middle. Example: triangles A, B, C
            // become C, B, A.
            for (int i = 0, j = triangleIndex - 3; i < j; i += 3, j -= 3)
                for (int k = 0; k < 3; k++) {
                    short t = triangles[i + k];
                    triangles[i + k] = triangles[j + k];
                    triangles[j + k] = t;
                }
        }
        // Only the last texture is bound; reserve made sure every queued vertex uses it.
        if (lastTexture != null) lastTexture.bind();
        mesh.setVertices(vertices, 0, vertexCount * vertexSize);
        mesh.setIndices(triangles, 0, triangleIndex);
        if (blendingDisabled) {
            Gdx.gl.glDisable(GL20.GL_BLEND);
        } else {
            Gdx.gl.glEnable(GL20.GL_BLEND);
            if (blendSrcFunc != -1) Gdx.gl.glBlendFuncSeparate(blendSrcFunc, blendDstFunc, blendSrcFuncAlpha, blendDstFuncAlpha);
        }
        // The override shader, when set, renders in place of the current one.
        mesh.render(activeShader(), GL20.GL_TRIANGLES, 0, triangleIndex);
        // lastTexture is kept, so later draws with the same texture keep filling the queue without
        // flushing.
        vertexCount = 0;
        triangleIndex = 0;
    }

    @Override
    public void disableBlending() {
        // Queued triangles are drawn under the old blending before it changes.
        flush();
        blendingDisabled = true;
    }

    @Override
    public void enableBlending() {
        flush();
        blendingDisabled = false;
    }

    @Override
    public void setBlendFunction(int srcFunc, int dstFunc) {
        setBlendFunctionSeparate(srcFunc, dstFunc, srcFunc, dstFunc);
    }

    @Override
    public void setBlendFunctionSeparate(int srcFuncColor, int dstFuncColor, int srcFuncAlpha, int dstFuncAlpha) {
        // Setting the same functions again returns without flushing.
        if (blendSrcFunc == srcFuncColor && blendDstFunc == dstFuncColor && blendSrcFuncAlpha == srcFuncAlpha
            && blendDstFuncAlpha == dstFuncAlpha) return;
        flush();
        blendSrcFunc = srcFuncColor;
        blendDstFunc = dstFuncColor;
        blendSrcFuncAlpha = srcFuncAlpha;
        blendDstFuncAlpha = dstFuncAlpha;
    }

    @Override
    public int getBlendSrcFunc() {
        return blendSrcFunc;
    }

    @Override
    public int getBlendDstFunc() {
        return blendDstFunc;
    }

    @Override
    public int getBlendSrcFuncAlpha() {
        return blendSrcFuncAlpha;
    }

    @Override
    public int getBlendDstFuncAlpha() {
        return blendDstFuncAlpha;
    }

    @Override
    public Matrix4 getProjectionMatrix() {
        return projectionMatrix;
    }

    @Override
    public Matrix4 getTransformMatrix() {
        return transformMatrix;
    }

    @Override
    public void setProjectionMatrix(Matrix4 projection) {
        // Pending vertices are drawn with the old matrix; the new one is copied in and sent to the
        // active shader.
        if (drawing) flush();
        projectionMatrix.set(projection);
        if (drawing) setupShaderMatrices();
    }

    @Override
    public void setTransformMatrix(Matrix4 transform) {
        if (drawing) flush();
        transformMatrix.set(transform);
        if (drawing) setupShaderMatrices();
    }

    /** null goes back to the shader given at construction, or the default one. */
    @Override
    public void setShader(ShaderProgram shader) {
        // Resetting to the shader already in use returns without flushing.
        ShaderProgram s = shader == null ? defaultShader : shader;
        if (this.shader == s) return;
        if (drawing) flush();
        this.shader = s;
        if (drawing) bindShader();
    }

    @Override
    public ShaderProgram getShader() {
        return shader;
    }

    @Override
    public boolean isBlendingEnabled() {
        return !blendingDisabled;
    }

    @Override
    public boolean isDrawing() {
        return drawing;
    }

    @Override
    public void setColor(Color tint) {
        color.set(tint);
        // Both forms are kept: the Color for getColor, the packed float for the vertices this
        // batch builds.
        colorPacked = tint.toFloatBits();
    }

    @Override
    public void setColor(float r, float g, float b, float a) {
        color.set(r, g, b, a);
        colorPacked = color.toFloatBits();
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public void setPackedColor(float packedColor) {
        // Decodes the packed float so getColor agrees with the packed value.
        Color.abgr8888ToColor(color, packedColor);
        colorPacked = packedColor;
    }

    @Override
    public float getPackedColor() {
        return colorPacked;
    }

    @Override
    public void dispose() {
        // The batch's own mesh; super.dispose frees the inherited batch's resources.
        mesh.dispose();
        super.dispose();
    }
}
