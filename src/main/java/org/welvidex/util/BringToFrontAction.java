package org.welvidex.util;

import com.badlogic.gdx.utils.Pool;

/**
 * Calls toFront once on b() and completes on the first act; a() rearms it.
 */
public class BringToFrontAction extends com.badlogic.gdx.scenes.scene2d.a_2 {
    private boolean acting;

    @Override
    public final boolean a(float delta) {
        if (!acting) {
            acting = true;
            // detach the pool while the actor is reordered, so this action is not freed meanwhile
            Pool pool = this.c;
            this.c = null;
            try {
                b().toFront();
            } finally {
                this.c = pool;
            }
        }
        return true;
    }

    @Override
    public final void a() {
        acting = false;
    }

    @Override
    public void reset() {
        super.reset();
    }
}
