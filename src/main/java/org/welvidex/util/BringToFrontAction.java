package org.welvidex.util;

import com.badlogic.gdx.utils.Pool;

/**
 * Calls toFront once on b() and completes on the first act; a() rearms it.
 */
public class BringToFrontAction extends com.badlogic.gdx.scenes.scene2d.Action {
    private boolean acting;

    @Override
    public final boolean act(float delta) {
        if (!acting) {
            acting = true;
            // detach the pool while the actor is reordered, so this action is not freed meanwhile
            Pool pool = getPool();
            setPool(null);
            try {
                getActor().toFront();
            } finally {
                setPool(pool);
            }
        }
        return true;
    }

    @Override
    public final void restart() {
        acting = false;
    }

    @Override
    public void reset() {
        super.reset();
    }
}
