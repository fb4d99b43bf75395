package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

/**
 * Perspective camera with a 67-degree field of view whose projection update replaces with an
 * off-axis frustum.
 */
public final class ViewCamera extends PerspectiveCamera {

    public ViewCamera(int w, int h) {
        super(67f, w, h);
    }

    private static final Vector3 tempVector = new Vector3();
    float shiftX;
    float eyeX;
    float eyeY;
    float eyeZ;

    /**
     * Define a virtual 2D camera with an off-axis projection.
     *
     * @param eyeX Shifts the view downwards
     * @param eyeY Horizontal extent, the view is centered horizontally on it
     * @param eyeZ Vertical extent, also scales the projection
     */
    public final void setEyePosition(float eyeX, float eyeY, float eyeZ) {
        this.shiftX = 0;
        this.eyeX = eyeX;
        this.eyeY = eyeY;
        this.eyeZ = eyeZ;
    }

    @Override
    public final void update(boolean updateFrustum) {
        super.update(updateFrustum);
        double angle = fieldOfView * Math.PI / 360.0;// Half the field of view in radians
        // Near-plane units per eyeZ unit, so eyeZ spans the full vertical field.
        float zScale = (float) (near * Math.tan(angle)) / (eyeZ * 0.5f);
        float left = -(shiftX + eyeY * 0.5f) * zScale;
        float right = viewportWidth * zScale + left;
        float bottom = -(eyeX + eyeZ * 0.5f) * zScale;
        float top = viewportHeight * zScale + bottom;

        // Must follow super.update, which this overwrites. Combined and frustum are rebuilt from
        // the new projection for the same reason.
        projection.setToProjection(left, right, bottom, top, near, far);

        view.setToLookAt(position, tempVector.set(position).add(direction), up);
        combined.set(projection);
        Matrix4.mul(combined.val, view.val);

        if (updateFrustum) {
            invProjectionView.set(combined);
            Matrix4.inv(invProjectionView.val);
            frustum.update(invProjectionView);
        }
    }
}
