/*
 * Path of straight segments between points in the order added; approxLength sums the segment
 * lengths, and valueAt picks a point from a parameter spread evenly over the segments.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.math.Path;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

public final class PolylinePath implements Path<Vector2> {
    private Array<Vector2> points;

    public PolylinePath() {
        this.points = new Array<Vector2>();
    }

    public PolylinePath(final int n) {
        this.points = new Array<Vector2>(n);
    }

    public final void addPoint(final Vector2 vector2) {
        this.points.add(vector2);
    }

    @Override
    public final float approxLength(final int n) {
        // Needs at least one point, since Array.first throws on an empty array; the sample count
        // is ignored because the exact segment sum is returned.
        Vector2 vector2 = this.points.first();
        float n2 = 0.0f;
        for (int i = 1; i < this.points.size; ++i) {
            final Vector2 vector3 = this.points.get(i);
            n2 += Vector2.len(vector3.x - vector2.x, vector3.y - vector2.y);
            vector2 = vector3;
        }
        return n2;
    }

    @Override
    public final float approximate(final Vector2 o) {
        return 0.0f;
    }

    @Override
    public final float locate(final Vector2 o) {
        return 0.0f;
    }

    @Override
    public final Vector2 derivativeAt(final Vector2 o, final float n) {
        return null;
    }

    @Override
    public final Vector2 valueAt(final Vector2 o, final float n) {
        final Vector2 vector2 = (Vector2)o;
        // t from 0 to 1 spreads evenly over segments whatever their lengths: with 5 points, t 0.6
        // gives 2.4, so 40% along segment 2, and t 1 lands on the last point with fraction 0.
        final float n2 = (this.points.size - 1) * n;
        final int n3 = (int) n2;
        final float n4 = n2 - n3;
        Vector2 lerp = this.points.get(n3);
        int n5;
        if (n3 == this.points.size - 1) {
            n5 = n3;
        }
        else {
            n5 = n3 + 1;
        }
        final Vector2 vector3 = lerp;
        lerp = this.points.get(n5);
        // The result is written into the passed vector, which is returned.
        return vector2.set(vector3).lerp(lerp, n4);
    }
}
