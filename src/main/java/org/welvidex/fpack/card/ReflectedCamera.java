package org.welvidex.fpack.card;

import com.badlogic.gdx.math.Matrix4;

public final class ReflectedCamera extends com.badlogic.gdx.graphics.a_2 {
    protected com.badlogic.gdx.graphics.a_2 source;

    public ReflectedCamera(com.badlogic.gdx.graphics.a_2 source) {
        this.source = source;
    }

    @Override public final void a() {
        d.set(source.d);
        e.set(source.e);

        // Negates the Y scale entry, so the product and its inverse below come from a vertically
        // mirrored copy.
        e.scl(1.0F, -1.0F, 1.0F);

        f.set(d);
        Matrix4.mul(f.val, e.val);
        g_3.set(f);
        Matrix4.inv(g_3.val);
        l.update(g_3);
    }
}
