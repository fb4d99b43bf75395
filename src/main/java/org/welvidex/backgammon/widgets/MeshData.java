/*
 * Holds one loaded mesh: its texture, its nominal size (used as a widget's preferred size) and
 * named passes of vertex and index arrays. Each vertex is read as five floats: x, y, packed color,
 * u, v.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.graphics.Texture;

public class MeshData {

    public static final class MeshPass {

        public final String name;
        public final float[] vertices;
        public final short[] indices;


        public MeshPass(String n, float[] v, short[] i) {
            name = n;
            vertices = v;
            indices = i;
        }
    }

    public final Texture mesh;
    public final float width;
    public final float height;
    public final MeshPass[] passes;

    public MeshData(Texture m, float w, float h, MeshPass[] mp) {
        mesh = m;
        passes = mp;
        height = h;
        width = w;
    }
}
