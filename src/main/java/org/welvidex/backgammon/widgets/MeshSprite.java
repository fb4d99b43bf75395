/*
 * Keeps a per-pass copy of a mesh's vertices whose positions follow this sprite's position,
 * origin, scale and rotation, and whose colors are tinted by the batch color. A pass is drawn only
 * after prepare gives it a copy. The copy takes color and texture coordinates from the source and
 * leaves positions at zero until the next rebuild. onMoved marks every pass dirty. drawMesh
 * rebuilds the positions of dirty passes, refreshes the tint only when it changes, and sends each
 * prepared pass to a PolygonBatch with the mesh texture.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.NumberUtils;

import java.util.Arrays;

import org.welvidex.ebone.Movable;

public final class MeshSprite extends Movable {

    private final Color tint = new Color();
    private final Color tmpColor = new Color();

    public final MeshData data;
    private final float[][] passVertices;
    /**
     * One flag per pass, set by onMoved; a pass's positions are rebuilt only while its flag is
     * set.
     */
    private boolean[] dirty;

    public MeshSprite(MeshData data) {
        this.data = data;
        this.passVertices = new float[data.passes.length][];
        this.dirty = new boolean[data.passes.length];
    }

    /**
     * Needs at least one name, since the first is read without a check. An unknown name is logged
     * with the list of passes, such as 'base', 'shadow', and leaves every pass unprepared, so
     * drawMesh draws nothing.
     */
    public MeshSprite(MeshData data, String... activePassNames) {
        this(data);
        // Only the first given pass name is looked up
        for (int n = 0; n <= 0; n++) {
            String activePassName = activePassNames[n];
            boolean found = false;
            for (int i = 0; i < this.data.passes.length; i++) {
                if (this.data.passes[i].name.equals(activePassName)) {
                    found = true;
                    prepare(i);
                    break;
                }
            }
            if (found == false) {
                String available = "";
                for (int i = 0; i < this.data.passes.length; i++)
                    available = available + (i == 0 ? "" : ", ") + "'" + this.data.passes[i].name + "'";
                Gdx.app.error("MeshSprite", "Failed to find pass '" + activePassName + "'. Available pass are : " + available);
            }
        }
    }

    public final void prepareAll() {
        for (int i = 0; i < data.passes.length; i++)
            prepare(i);
    }

    private void prepare(int pass) {
        // A pass that is already prepared keeps its copy, so calling prepareAll after the named
        // constructor doesn't reset it.
        if (passVertices[pass] != null)
            return;

        this.passVertices[pass] = new float[data.passes[pass].vertices.length];

        // Stride is 5; x and y at offsets 0 and 1 are filled later from the transform.
        for (int i = 0; i < passVertices[pass].length; i += 5) {
            passVertices[pass][i + 2] = data.passes[pass].vertices[i + 2]; /* color */
            passVertices[pass][i + 3] = data.passes[pass].vertices[i + 3]; /* u */
            passVertices[pass][i + 4] = data.passes[pass].vertices[i + 4]; /* v */
        }

        // Marks passes dirty so the zero positions are replaced on the next draw.
        onMoved();
    }

    public final void drawMesh(Batch $spriteBatch) {

        /* Combine the vertex colors with the batch color */
        Color bc = $spriteBatch.getColor();
        int count = data.passes.length;
        for (int p = 0; p < count; p++) {
            if (this.passVertices[p] == null)
                continue;

            float[] a = data.passes[p].vertices;
            float[] b = this.passVertices[p];
            int k = 2;
            tmpColor.set(bc);

            // The first vertex's color works as the cache key for the whole pass: if it already
            // holds the wanted value, the rest is taken as up to date. Under a white batch color,
            // the source colors are copied back unchanged.
            if (Color.WHITE.equals(tmpColor)) {
                if (b[k] != a[k]) {
                    for (; k < b.length; k += 5)
                        b[k] = a[k];
                }
            } else {
                // Each vertex color is unpacked, multiplied by the batch color and packed again; a
                // source alpha of 1 under a batch alpha of 0.5 gives 0.5.
                Color.abgr8888ToColor(tint, a[k]);
                tint.mul(tmpColor);
                float fa = tint.toFloatBits();
                if (b[k] != fa) {
                    b[k] = fa;
                    for (k += 5; k < b.length; k += 5) {
                        Color.abgr8888ToColor(tint, a[k]);
                        tint.mul(tmpColor);
                        b[k] = tint.toFloatBits();
                    }
                }
            }
            if (dirty[p]) {
                dirty[p] = false;

                float[] src = data.passes[p].vertices;
                float[] dst = this.passVertices[p];
                float x = this.x;
                float y = this.y;
                float originX = this.originX;
                float originY = this.originY;
                float scaleX = this.scaleX;
                float scaleY = this.scaleY;
                float rotation = this.rotation;

                // Rotate
                if (rotation != 0) {
                    final float cos = MathUtils.cosDeg(rotation);
                    final float sin = MathUtils.sinDeg(rotation);
                    final float x0 = x + originX;
                    final float y0 = y + originY;
                    if (scaleX != 1 || scaleY != 1) {
                        for (int i = 0, len = dst.length; i < len; i += 5) {
                            float x1 = (src[i + 0] - originX) * scaleX;
                            float y1 = (src[i + 1] - originY) * scaleY;
                            dst[i + 0] = x0 + x1 * cos - y1 * sin;
                            dst[i + 1] = y0 + y1 * cos + x1 * sin;
                        }
                    } else {
                        for (int i = 0, len = dst.length; i < len; i += 5) {
                            float x1 = src[i + 0] - originX;
                            float y1 = src[i + 1] - originY;
                            dst[i + 0] = x0 + x1 * cos - y1 * sin;
                            dst[i + 1] = y0 + y1 * cos + x1 * sin;
                        }
                    }
                } else if (scaleX != 1 || scaleY != 1) {
                    for (int i = 0, len = dst.length; i < len; i += 5) {
                        float x1 = src[i] - originX;
                        float y1 = src[i + 1] - originY;
                        dst[i] = x + originX + x1 * scaleX;
                        dst[i + 1] = y + originY + y1 * scaleY;
                    }
                } else
                    for (int i = 0, len = dst.length; i < len; i += 5) {
                        dst[i] = src[i] + x;
                        dst[i + 1] = src[i + 1] + y;
                    }

            }
            // Any other batch type draws nothing, since the pass needs indexed triangles.
            if ($spriteBatch instanceof com.badlogic.gdx.graphics.g2d.PolygonBatch) {
                ((com.badlogic.gdx.graphics.g2d.PolygonBatch) $spriteBatch).draw(data.mesh, this.passVertices[p], 0, this.passVertices[p].length, data.passes[p].indices, 0, data.passes[p].indices.length);
            }
        }
    }

    @Override
    public final void onMoved() {
        // Marks every pass, prepared or not; unprepared ones are skipped in drawMesh.
        Arrays.fill(dirty, true);
    }

}
