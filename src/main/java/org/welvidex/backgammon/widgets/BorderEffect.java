/*
 * Draws a rectangular frame around the actor's bounds with a gap at one point on one edge, and
 * animates a trail of fading images that runs around the frame toward that gap. act drives the
 * trail. It waits while a negative timer counts up, then sets a start point just past the gap,
 * then adds one particle per step and turns at each corner. When the head comes within 50 px of
 * the gap, it waits again. draw rebuilds the frame as textured quads every frame from the same
 * targetX, targetY, side and turns values. Moving or resizing the actor calls reset, which
 * restarts the cycle.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Pool;

/**
 * Border frame with a notch around the target point on one side; particles travel along the border towards it.
 */
public final class BorderEffect extends com.badlogic.gdx.scenes.scene2d.Group {

    /**
     * Supplies the texture passed to batch.draw and the corner UVs, which the constructor writes
     * once into every vertex.
     */
    private final com.badlogic.gdx.graphics.g2d.TextureRegion atlas;
    /**
     * Scratch vector shared by act and draw; each one sets it before reading it, so neither
     * depends on the other's leftover value.
     */
    private final Vector2 anchor = new Vector2();
    // Vertex layout: x, y, color, u, v
    private final float[] vertices = new float[ 32 * 5 ];
    /**
     * Border width
     */
    public float borderWidth = 16;
    /**
     * Color to apply
     */
    public final Color color = new Color(0, .25f, .5f, 1);
    /**
     * Direction of travel: 0 runs the trail counter-clockwise and 1 clockwise. draw also uses it
     * to pick the notch shape through (side + 2 * turns) & 3.
     */
    public int turns;
    // Side holding the notch: 0 bottom, 1 right, 2 top, 3 left
    public int side;
    /**
     * Counts floats written to vertices, not vertices: it advances by 5 per vertex and is passed
     * to batch.draw as a float count.
     */
    private int vertexCount;
    /**
     * heading is the step vector (segmentLength long while moving), target is the impact point and
     * position is the trail head, all in local coordinates.
     */
    private Vector2 heading = new Vector2(), target = new Vector2(), position = new Vector2();
    /**
     * Given in the same space as getX()/getY(); act and draw subtract the actor position to get
     * local coordinates.
     */
    public float targetX, targetY;
    /**
     * Seconds the effect waits after a reset or an impact before it starts a new run.
     */
    public float holdTime = 1.5f;
    /**
     * While negative, act only adds delta and returns; the initial -1 gives a one second wait if
     * reset has not been called.
     */
    private float timer = -1;
    private boolean moving = false;
    /**
     * Distance the trail head moves per particle; reset recomputes it as min(width, height) / 32.
     */
    private float segmentLength = 20;
    /**
     * Recycles the first child rather than the particle that ran it. Every particle gets the same
     * 0.75 s fade and is added in order, so the first child is the one whose fade has just ended.
     */
    private Runnable recycler = new Runnable() {
        @Override
        public final void run() {
            final Image image = (Image)getChildren().first();
            image.remove();
            // Removes the finished fade sequence and any listeners so the pooled image comes back
            // without old actions.
            image.clear();
            imagePool.free(image);
        }
    };
    private com.badlogic.gdx.scenes.scene2d.utils.Drawable drawable;
    private Pool<Image> imagePool;

    public BorderEffect(final com.badlogic.gdx.graphics.g2d.TextureRegion atlas, final com.badlogic.gdx.scenes.scene2d.utils.Drawable drawable) {
        this.atlas = atlas;
        this.drawable = drawable;
        //Initialize texture coordinates
        for(int i = 3, v = 0; i < vertices.length; i += 5, v++ ) {
            // Bit 0 of the vertex index picks U or U2 and bit 1 picks V or V2, so each group of
            // four vertices gets the region's four corners. For example, vertex 5 (binary 101)
            // gets U2 and V.
            vertices[ i ] = ( v & 1 ) == 0 ? atlas.getU() : atlas.getU2();
            vertices[ i + 1 ] = ( v & 2 ) == 0 ? atlas.getV() : atlas.getV2();
        }
        // Pool with initial capacity 128; new images are empty, and act sets their drawable, size
        // and alpha each time one is obtained.
        imagePool = new Pool<Image>(128) {
            @Override
            public final Image newObject() {
                return new Image();
            }
        };
    }

    /**
     * Cancels any run in progress and delays the next one by holdTime; for a 640 x 480 actor,
     * segmentLength becomes 480 / 32 = 15.
     */
    public final void reset() {
        timer = -holdTime;
        moving = false;
        segmentLength = Math.min(getWidth(), getHeight()) / 32;
    }

    @Override
    public final void positionChanged() {
        // The notch's local position depends on getX()/getY(), so a move restarts the cycle
        // through reset.
        super.positionChanged();
        reset();
    }

    @Override
    public final void sizeChanged() {
        // A new size changes both the lanes and segmentLength, so the cycle restarts.
        super.sizeChanged();
        reset();
    }

    @Override
    public final com.badlogic.gdx.scenes.scene2d.Actor hit(float x, float y, boolean touchable) {
        if(touchable && getTouchable() != com.badlogic.gdx.scenes.scene2d.Touchable.enabled) return null;
        // The hit area is a ring: the bounds grown by 16 px on every side, minus an inner area
        // inset by borderWidth + 16. For 200 x 100 with borderWidth 16, hits need x in [-16, 216)
        // and y in [-16, 116), excluding x in [32, 168) with y in [32, 68).
        final boolean isInside = x >= -16 && x < getWidth() + 16 && y >= -16 && y < getHeight() + 16;
        final boolean isCenter = x >= borderWidth + 16 && x < getWidth() - borderWidth - 16
                && y >= borderWidth + 16 && y < getHeight() - borderWidth - 16;
        return isInside && !isCenter ? this : null;
    }

    @Override
    public final void act(float delta) {
        super.act(delta);
        // No work is done until the timer passes zero, which sets both the hold delay and the
        // spacing between particles.
        timer += delta;
        if(timer < 0) return;
        // Half the border width marks the centre line of the border strip; particles run along it.
        final float hw = borderWidth / 2;
        final float w = getWidth();
        final float h = getHeight();
        final Image particle;

        if(moving) {
            //Add new particle
            boolean turn = false;
            // Steps the head one segment, then clamps it to the lanes; a clamp on any axis means a
            // corner was reached.
            anchor.set(position).add(heading);
            if(anchor.x > w - hw) {
                anchor.x = w - hw;
                turn = true;
            }
            if(anchor.x < hw) {
                anchor.x = hw;
                turn = true;
            }
            if(anchor.y > h - hw) {
                anchor.y = h - hw;
                turn = true;
            }
            if(anchor.y < hw) {
                anchor.y = hw;
                turn = true;
            }
            position.set(anchor);
            if(turn) {
                // rotate90 turns counter-clockwise for a non-negative argument and clockwise for a
                // negative one. turns 0 gives +1 and turns 1 gives -1, so the trail follows the
                // frame round the corner.
                heading.rotate90(1 - turns * 2);
            }
            //Launch modified particle
            particle = imagePool.obtain();
            // A pooled image may come back with alpha 0 left from its previous fade, so full
            // opacity is restored first.
            particle.getColor().a = 1;
            particle.setDrawable(drawable);
            particle.setSize(borderWidth, borderWidth);
            // 1: centered on the position
            particle.setPosition(position.x, position.y, 1);
            // Each particle fades out over 0.75 s, and then recycler returns the oldest child to
            // the pool.
            particle.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence(com.badlogic.gdx.scenes.scene2d.actions.Actions.alpha(0, .75f, null), com.badlogic.gdx.scenes.scene2d.actions.Actions.run(recycler)));
            addActor(particle);

            // Projects the notch point onto the centre line of the notched side so it can be
            // compared with the head on that lane.
            target.set(targetX, targetY);
            target.sub(getX(), getY());
            if(side == 0) target.set(target.x, hw);
            else if(side == 2) target.set(target.x, h - hw);
            else if(side == 1) target.set(w - hw, target.y);
            else target.set(hw, target.y);

            //Impact
            if(Math.abs(target.x - position.x) < 50 && Math.abs(target.y - position.y) < 50) {
                // The head is within 50 px of the notch on both axes, so the run ends and the
                // effect waits holdTime before starting over.
                moving = false;
                timer = -holdTime;
                return;
            }
            // Adds at most one particle per act call, and at most about 64 per second, because the
            // timer must climb back over 1/64 s.
            timer = -1f / 64f;
        } else {
            // The notch point in local coordinates, placed on the centre line of the notched side.
            anchor.set(targetX, targetY);
            anchor.sub(getX(), getY());
            if(side == 0) anchor.set(anchor.x, borderWidth / 2);
            else if(side == 2) anchor.set(anchor.x, getHeight() - borderWidth / 2);
            else if(side == 1) anchor.set(getWidth() - borderWidth / 2, anchor.y);
            else anchor.set(borderWidth / 2, anchor.y);
            // Rotates (1, 0) counter-clockwise side + 2 * turns times. For example, side 1 with
            // turns 0 gives (0, 1), up the right edge, and side 0 with turns 1 gives (-1, 0).
            heading.set(1, 0);
            final int li = side + turns * 2;
            for(int k = 0; k < li; k++ ) heading.rotate90(1);

            // The start point is 50 px past the notch along heading, less one segment. The first
            // step then lands about 50 px away, at the edge of the impact window rather than
            // inside it.
            target.set(heading);
            target.scl(50f);
            target.add(anchor);

            heading.scl(segmentLength);
            position.set(-heading.x, -heading.y);
            position.add(target);
            target.set(anchor);
            timer = -1f / 64f;
            // The next act call after the 1/64 s wait takes the moving branch and lays the first
            // particle.
            moving = true;
        }
    }

    @Override
    public final void draw(final com.badlogic.gdx.graphics.g2d.Batch batch, final float parentAlpha) {

        // Recomputed here as well because act may not have run since targetX, targetY or the
        // position changed.
        anchor.set(targetX, targetY);
        anchor.sub(getX(), getY());

        // The whole frame is rebuilt from scratch every frame, so changes to side, turns,
        // borderWidth or the target show at once.
        vertexCount = 0;

        // Vertices are placed in the same space as getX()/getY(), offset by the actor position.
        final float vx = getX(), vy = getY();
        final float w = getWidth(), h = getHeight();
        final float x2 = w + vx, y2 = h + vy;
        final float bw = borderWidth;

        // Each edge is a trapezoid quad whose inner corners sit borderWidth inward. The notched
        // side is split into two pieces that leave an 86 px gap (±43) around the anchor, and
        // addCorner adds 12 vertices into that gap. That gives 20 vertices for the notched side
        // and 4 for each other side, 32 in all.
        if(side == 0) {
            final float x = anchor.x;
            vertices[ vertexCount ] = vx;
            vertices[ vertexCount + 1 ] = vy;
            vertexCount += 5;
            vertices[ vertexCount ] = vx + x - 43;
            vertices[ vertexCount + 1 ] = vy;
            vertexCount += 5;
            vertices[ vertexCount ] = vx + x - 43;
            vertices[ vertexCount + 1 ] = vy + bw;
            vertexCount += 5;
            vertices[ vertexCount ] = vx + bw;
            vertices[ vertexCount + 1 ] = vy + bw;
            vertexCount += 5;
            // The orientation index equals act's rotation count mod 4. Here side 0 with turns 0
            // gives case 0 and with turns 1 gives case 2.
            addCorner(turns * 2 & 3, vx + x - 43, vy, bw);
            vertices[ vertexCount ] = vx + x + 43;
            vertices[ vertexCount + 1 ] = vy;
            vertexCount += 5;
            vertices[ vertexCount ] = vx + w;
            vertices[ vertexCount + 1 ] = vy;
            vertexCount += 5;
            vertices[ vertexCount ] = vx + w - bw;
            vertices[ vertexCount + 1 ] = vy + bw;
            vertexCount += 5;
            vertices[ vertexCount ] = vx + x + 43;
            vertices[ vertexCount + 1 ] = vy + bw;
            vertexCount += 5;
        } else {
            vertices[ vertexCount ] = vx;
            vertices[ vertexCount + 1 ] = vy;
            vertexCount += 5;
            vertices[ vertexCount ] = x2;
            vertices[ vertexCount + 1 ] = vy;
            vertexCount += 5;
            vertices[ vertexCount ] = x2 - bw;
            vertices[ vertexCount + 1 ] = vy + bw;
            vertexCount += 5;
            vertices[ vertexCount ] = vx + bw;
            vertices[ vertexCount + 1 ] = vy + bw;
            vertexCount += 5;
        }
        if(side == 1) {
            final float y = anchor.y;
            vertices[ vertexCount ] = x2 - bw;
            vertices[ vertexCount + 1 ] = y2 - bw;
            vertexCount += 5;
            vertices[ vertexCount ] = x2;
            vertices[ vertexCount + 1 ] = y2;
            vertexCount += 5;
            vertices[ vertexCount ] = x2;
            vertices[ vertexCount + 1 ] = vy + y + 43;
            vertexCount += 5;
            vertices[ vertexCount ] = x2 - bw;
            vertices[ vertexCount + 1 ] = vy + y + 43;
            vertexCount += 5;
            // This parses as ((turns * 2) + 1) & 3, because + binds tighter than &; turns 0 gives
            // case 1 and turns 1 gives case 3.
            addCorner(turns * 2 + 1 & 3, x2 - bw, vy + y - 43, bw);
            vertices[ vertexCount ] = x2 - bw;
            vertices[ vertexCount + 1 ] = vy + bw;
            vertexCount += 5;
            vertices[ vertexCount ] = x2;
            vertices[ vertexCount + 1 ] = vy;
            vertexCount += 5;
            vertices[ vertexCount ] = x2;
            vertices[ vertexCount + 1 ] = vy + y - 43;
            vertexCount += 5;
            vertices[ vertexCount ] = x2 - bw;
            vertices[ vertexCount + 1 ] = vy + y - 43;
            vertexCount += 5;
        } else {
            vertices[ vertexCount ] = x2 - bw;
            vertices[ vertexCount + 1 ] = vy + bw;
            vertexCount += 5;
            vertices[ vertexCount ] = x2;
            vertices[ vertexCount + 1 ] = vy;
            vertexCount += 5;
            vertices[ vertexCount ] = x2;
            vertices[ vertexCount + 1 ] = y2;
            vertexCount += 5;
            vertices[ vertexCount ] = x2 - bw;
            vertices[ vertexCount + 1 ] = y2 - bw;
            vertexCount += 5;
        }
        if(side == 2) {
            final float x = anchor.x;
            vertices[ vertexCount ] = vx;
            vertices[ vertexCount + 1 ] = y2;
            vertexCount += 5;
            vertices[ vertexCount ] = vx + x - 43;
            vertices[ vertexCount + 1 ] = y2;
            vertexCount += 5;
            vertices[ vertexCount ] = vx + x - 43;
            vertices[ vertexCount + 1 ] = y2 - bw;
            vertexCount += 5;
            vertices[ vertexCount ] = vx + bw;
            vertices[ vertexCount + 1 ] = y2 - bw;
            vertexCount += 5;
            addCorner(turns * 2 + 2 & 3, vx + x - 43, y2 - bw, bw);
            vertices[ vertexCount ] = vx + x + 43;
            vertices[ vertexCount + 1 ] = y2;
            vertexCount += 5;
            vertices[ vertexCount ] = x2;
            vertices[ vertexCount + 1 ] = y2;
            vertexCount += 5;
            vertices[ vertexCount ] = x2 - bw;
            vertices[ vertexCount + 1 ] = y2 - bw;
            vertexCount += 5;
            vertices[ vertexCount ] = vx + x + 43;
            vertices[ vertexCount + 1 ] = y2 - bw;
            vertexCount += 5;
        } else {
            vertices[ vertexCount ] = vx;
            vertices[ vertexCount + 1 ] = y2;
            vertexCount += 5;
            vertices[ vertexCount ] = vx + bw;
            vertices[ vertexCount + 1 ] = y2 - bw;
            vertexCount += 5;
            vertices[ vertexCount ] = x2 - bw;
            vertices[ vertexCount + 1 ] = y2 - bw;
            vertexCount += 5;
            vertices[ vertexCount ] = x2;
            vertices[ vertexCount + 1 ] = y2;
            vertexCount += 5;
        }
        if(side == 3) {
            final float y = anchor.y;
            vertices[ vertexCount ] = vx;
            vertices[ vertexCount + 1 ] = y2;
            vertexCount += 5;
            vertices[ vertexCount ] = vx + bw;
            vertices[ vertexCount + 1 ] = y2 - bw;
            vertexCount += 5;
            vertices[ vertexCount ] = vx + bw;
            vertices[ vertexCount + 1 ] = vy + y + 43;
            vertexCount += 5;
            vertices[ vertexCount ] = vx;
            vertices[ vertexCount + 1 ] = vy + y + 43;
            vertexCount += 5;
            addCorner(turns * 2 + 3 & 3, vx, vy + y - 43, bw);
            vertices[ vertexCount ] = vx;
            vertices[ vertexCount + 1 ] = vy;
            vertexCount += 5;
            vertices[ vertexCount ] = vx + bw;
            vertices[ vertexCount + 1 ] = vy + bw;
            vertexCount += 5;
            vertices[ vertexCount ] = vx + bw;
            vertices[ vertexCount + 1 ] = vy + y - 43;
            vertexCount += 5;
            vertices[ vertexCount ] = vx;
            vertices[ vertexCount + 1 ] = vy + y - 43;
            vertexCount += 5;
        } else {
            vertices[ vertexCount ] = vx;
            vertices[ vertexCount + 1 ] = y2;
            vertexCount += 5;
            vertices[ vertexCount ] = vx + bw;
            vertices[ vertexCount + 1 ] = y2 - bw;
            vertexCount += 5;
            vertices[ vertexCount ] = vx + bw;
            vertices[ vertexCount + 1 ] = vy + bw;
            vertexCount += 5;
            vertices[ vertexCount ] = vx;
            vertices[ vertexCount + 1 ] = vy;
            vertexCount += 5;
        }

        //Clamp vertices
        for(int i = 0; i < vertexCount; i += 5 ) {
            // Keeps the notch inside the frame when the anchor lies near a corner. For example,
            // with anchor.x = 20 on side 0, x - 43 = -23 is clamped to vx.
            float x = vertices[ i ];
            float y = vertices[ i + 1 ];
            if(x < vx) x = vx; else if(x > x2) x = x2;
            if(y < vy) y = vy; else if(y > y2) y = y2;
            vertices[ i ] = x;
            vertices[ i + 1 ] = y;
        }

        // The actor colour tints the color field, and alpha also takes parentAlpha. A white actor
        // at parentAlpha 0.5 gives (0, 0.25, 0.5, 0.5).
        final float c = getColor().r * color.r, g = getColor().g * color.g, b = getColor().b * color.b, a = getColor().a * color.a * parentAlpha;
        final float packedColor = com.badlogic.gdx.graphics.Color.toFloatBits(c, g, b, a);
        // Index 2 of each 5-float vertex is its packed colour slot; the whole frame shares one
        // colour.
        for(int i = 2; i < vertexCount; i += 5 ) {
            vertices[ i ] = packedColor;
        }
        // The last argument is a count of floats, which is what vertexCount tracks.
        batch.draw(atlas.getTexture(), vertices, 0, vertexCount);
        // Children are drawn after the frame, so particles appear on top of it.
        super.draw(batch, parentAlpha);
    }

    // Writes the notch vertices at (x, y) for one of four orientations
    private void addCorner(final int turns, final float x, final float y, final float bw) {
        // Each case writes exactly 12 vertices, three quads, which keeps draw's total at 32. The
        // span of 86 matches the ±43 gap draw leaves, and repeated points collapse parts of quads
        // into the notch shape. Cases 0 and 2 run along x (used for sides 0 and 2) and cases 1 and
        // 3 run along y (used for sides 1 and 3).
        switch(turns) {
            case 0:
                vertices[ vertexCount ] = x;
                vertices[ vertexCount + 1 ] = y + bw;
                vertexCount += 5;
                vertices[ vertexCount ] = x + bw / 2;
                vertices[ vertexCount + 1 ] = y + bw / 2;
                vertexCount += 5;
                vertices[ vertexCount ] = x;
                vertices[ vertexCount + 1 ] = y;
                vertexCount += 5;
                vertices[ vertexCount ] = x;
                vertices[ vertexCount + 1 ] = y + bw / 2;
                vertexCount += 5;

                vertices[ vertexCount ] = x + 86 - bw / 2;
                vertices[ vertexCount + 1 ] = y + bw;
                vertexCount += 5;
                vertices[ vertexCount ] = x + 86;
                vertices[ vertexCount + 1 ] = y + bw;
                vertexCount += 5;
                vertices[ vertexCount ] = x + 86;
                vertices[ vertexCount + 1 ] = y + bw / 2;
                vertexCount += 5;
                vertices[ vertexCount ] = x + 86;
                vertices[ vertexCount + 1 ] = y + bw / 2;
                vertexCount += 5;
                vertices[ vertexCount ] = x + 86 - bw / 2;
                vertices[ vertexCount + 1 ] = y;
                vertexCount += 5;
                vertices[ vertexCount ] = x + 86;
                vertices[ vertexCount + 1 ] = y + bw / 2;
                vertexCount += 5;
                vertices[ vertexCount ] = x + 86;
                vertices[ vertexCount + 1 ] = y + bw / 2;
                vertexCount += 5;
                vertices[ vertexCount ] = x + 86;
                vertices[ vertexCount + 1 ] = y;
                vertexCount += 5;
            break;
            case 1:
                vertices[ vertexCount ] = x;
                vertices[ vertexCount + 1 ] = y;
                vertexCount += 5;
                vertices[ vertexCount ] = x + bw;
                vertices[ vertexCount + 1 ] = y;
                vertexCount += 5;
                vertices[ vertexCount ] = x + bw / 2;
                vertices[ vertexCount + 1 ] = y + bw / 2;
                vertexCount += 5;
                vertices[ vertexCount ] = x + bw / 2;
                vertices[ vertexCount + 1 ] = y + bw / 2;
                vertexCount += 5;

                vertices[ vertexCount ] = x;
                vertices[ vertexCount + 1 ] = y + 86;
                vertexCount += 5;
                vertices[ vertexCount ] = x;
                vertices[ vertexCount + 1 ] = y + 86 - bw / 2;
                vertexCount += 5;
                vertices[ vertexCount ] = x + bw / 2;
                vertices[ vertexCount + 1 ] = y + 86;
                vertexCount += 5;
                vertices[ vertexCount ] = x + bw / 2;
                vertices[ vertexCount + 1 ] = y + 86;
                vertexCount += 5;
                vertices[ vertexCount ] = x + bw / 2;
                vertices[ vertexCount + 1 ] = y + 86;
                vertexCount += 5;
                vertices[ vertexCount ] = x + bw;
                vertices[ vertexCount + 1 ] = y + 86;
                vertexCount += 5;
                vertices[ vertexCount ] = x + bw;
                vertices[ vertexCount + 1 ] = y + 86 - bw / 2;
                vertexCount += 5;
                vertices[ vertexCount ] = x + bw;
                vertices[ vertexCount + 1 ] = y + 86 - bw / 2;
                vertexCount += 5;
            break;
            case 3:
                vertices[ vertexCount ] = x;
                vertices[ vertexCount + 1 ] = y + 86;
                vertexCount += 5;
                vertices[ vertexCount ] = x + bw;
                vertices[ vertexCount + 1 ] = y + 86;
                vertexCount += 5;
                vertices[ vertexCount ] = x + bw / 2;
                vertices[ vertexCount + 1 ] = y + 86 - bw / 2;
                vertexCount += 5;
                vertices[ vertexCount ] = x + bw / 2;
                vertices[ vertexCount + 1 ] = y + 86 - bw / 2;
                vertexCount += 5;

                vertices[ vertexCount ] = x;
                vertices[ vertexCount + 1 ] = y;
                vertexCount += 5;
                vertices[ vertexCount ] = x;
                vertices[ vertexCount + 1 ] = y + bw / 2;
                vertexCount += 5;
                vertices[ vertexCount ] = x + bw / 2;
                vertices[ vertexCount + 1 ] = y;
                vertexCount += 5;
                vertices[ vertexCount ] = x + bw / 2;
                vertices[ vertexCount + 1 ] = y;
                vertexCount += 5;
                vertices[ vertexCount ] = x + bw / 2;
                vertices[ vertexCount + 1 ] = y;
                vertexCount += 5;
                vertices[ vertexCount ] = x + bw;
                vertices[ vertexCount + 1 ] = y + bw / 2;
                vertexCount += 5;
                vertices[ vertexCount ] = x + bw;
                vertices[ vertexCount + 1 ] = y;
                vertexCount += 5;
                vertices[ vertexCount ] = x + bw;
                vertices[ vertexCount + 1 ] = y;
                vertexCount += 5;
            break;
            case 2:
                vertices[ vertexCount ] = x;
                vertices[ vertexCount + 1 ] = y;
                vertexCount += 5;
                vertices[ vertexCount ] = x + bw / 2;
                vertices[ vertexCount + 1 ] = y;
                vertexCount += 5;
                vertices[ vertexCount ] = x;
                vertices[ vertexCount + 1 ] = y + bw / 2;
                vertexCount += 5;
                vertices[ vertexCount ] = x;
                vertices[ vertexCount + 1 ] = y + bw / 2;
                vertexCount += 5;
                vertices[ vertexCount ] = x;
                vertices[ vertexCount + 1 ] = y + bw / 2;
                vertexCount += 5;
                vertices[ vertexCount ] = x;
                vertices[ vertexCount + 1 ] = y + bw;
                vertexCount += 5;
                vertices[ vertexCount ] = x + bw / 2;
                vertices[ vertexCount + 1 ] = y + bw;
                vertexCount += 5;
                vertices[ vertexCount ] = x + bw / 2;
                vertices[ vertexCount + 1 ] = y + bw;
                vertexCount += 5;

                vertices[ vertexCount ] = x + 86;
                vertices[ vertexCount + 1 ] = y + bw;
                vertexCount += 5;
                vertices[ vertexCount ] = x + 86;
                vertices[ vertexCount + 1 ] = y;
                vertexCount += 5;
                vertices[ vertexCount ] = x + 86 - bw / 2;
                vertices[ vertexCount + 1 ] = y + bw / 2;
                vertexCount += 5;
                vertices[ vertexCount ] = x + 86 - bw / 2;
                vertices[ vertexCount + 1 ] = y + bw / 2;
                vertexCount += 5;
            break;
        }
    }
}
