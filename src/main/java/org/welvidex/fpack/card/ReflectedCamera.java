package org.welvidex.fpack.card;

import com.badlogic.gdx.math.Matrix4;

public final class ReflectedCamera extends com.badlogic.gdx.graphics.Camera {
    protected com.badlogic.gdx.graphics.Camera source;

    public ReflectedCamera(com.badlogic.gdx.graphics.Camera source) {
        this.source = source;
    }

    @Override public final void update() {
        projection.set(source.projection);
        view.set(source.view);

        // Post-multiplies by a Y reflection, so the product and its inverse below come from a vertically
        // mirrored copy.
        view.scale(1.0F, -1.0F, 1.0F);

        combined.set(projection);
        Matrix4.mul(combined.val, view.val);
        invProjectionView.set(combined);
        Matrix4.inv(invProjectionView.val);
        frustum.update(invProjectionView);
    }

    @Override public final void update(boolean updateFrustum) {
        update();
    }
}
