package org.welvidex.ebone;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;

/**
 * Position, origin, scale and rotation (in degrees) of something drawn: the origin is the point of its own space
 * that lands on the position, and scale and rotation pivot on it. Every change calls {@link #onMoved()}.
 */
public class Movable {
    protected float x, y;
    protected float originX, originY;
    protected float scaleX = 1, scaleY = 1;
    protected float rotation;

    /** Called after any change of the transform. */
    protected void onMoved() {
    }

    public void setFromMovable(Movable m) {
        x = m.x;
        y = m.y;
        originX = m.originX;
        originY = m.originY;
        scaleX = m.scaleX;
        scaleY = m.scaleY;
        rotation = m.rotation;
        onMoved();
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setX(float x) {
        this.x = x;
        onMoved();
    }

    public void setY(float y) {
        this.y = y;
        onMoved();
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
        onMoved();
    }

    public void translate(float dx, float dy) {
        x += dx;
        y += dy;
        onMoved();
    }

    public float getOriginX() {
        return originX;
    }

    public float getOriginY() {
        return originY;
    }

    public void setOrigin(float originX, float originY) {
        this.originX = originX;
        this.originY = originY;
        onMoved();
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScale(float scale) {
        setScale(scale, scale);
    }

    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        onMoved();
    }

    public float getRotation() {
        return rotation;
    }

    public Movable setRotation(float degrees) {
        this.rotation = degrees;
        onMoved();
        return this;
    }

    /** Converts a point of this object's space to its parent's space, in place. */
    public Vector2 localToParentCoordinates(Vector2 local) {
        float lx = (local.x - originX) * scaleX, ly = (local.y - originY) * scaleY;
        if (rotation != 0) {
            float cos = MathUtils.cosDeg(rotation), sin = MathUtils.sinDeg(rotation);
            float rx = lx * cos - ly * sin;
            ly = lx * sin + ly * cos;
            lx = rx;
        }
        local.x = lx + x;
        local.y = ly + y;
        return local;
    }

    /** Converts a point of the parent's space to this object's space, in place. */
    public Vector2 parentToLocalCoordinates(Vector2 parent) {
        float px = parent.x - x, py = parent.y - y;
        if (rotation != 0) {
            float cos = MathUtils.cosDeg(rotation), sin = MathUtils.sinDeg(rotation);
            float rx = px * cos + py * sin;
            py = -px * sin + py * cos;
            px = rx;
        }
        parent.x = px / scaleX + originX;
        parent.y = py / scaleY + originY;
        return parent;
    }
}
