/*
 * Draws a group's children through a separate polygon batch, either one it owns or one borrowed
 * from a pool on each draw, so the children can use their own shader and blend mode. draw ends the
 * caller's batch, copies its projection and transform into the polygon batch, draws the children,
 * then restarts the caller's batch, so drawing before and after the group keeps its order. Visible
 * CardView children are grouped into runs of equal opacity. Each card is drawn with sprite index 1
 * as it is reached, and each finished run is drawn again with index 2 and then index 4. Children
 * are re-sorted in act, before the next draw.
 */
package org.welvidex.backgammon.widgets;

import static com.badlogic.gdx.graphics.GL20.GL_LEQUAL;
import static com.badlogic.gdx.graphics.GL20.GL_ONE;
import static com.badlogic.gdx.graphics.GL20.GL_ONE_MINUS_SRC_ALPHA;
import static com.badlogic.gdx.graphics.GL20.GL_SRC_ALPHA;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.SnapshotArray;

import java.util.Comparator;

import org.welvidex.ebone.GenericPolygonBatch;
import org.welvidex.ebone.GenericPolygonBatchPool;

public final class BatchGroup extends Group implements Disposable {

    private final GenericPolygonBatch batch;
    private final GenericPolygonBatchPool batchPool;
    private final com.badlogic.gdx.graphics.VertexAttributes vertexAttributes;
    private final int maxVertices;
    private final ShaderProgram shader;
    private ShaderProgram overrideShader = null;
    /**
     * Optional order applied to the children on every act; null keeps their current order.
     */
    public Comparator<Actor> childSorter = null;

    public BatchGroup(GenericPolygonBatchPool batchPool, com.badlogic.gdx.graphics.VertexAttributes vertexAttributes) {

        // With no pool, the group owns one batch for its whole life and dispose releases it. With
        // a pool, batch stays null and a batch is borrowed in each draw. 4000 * 3 = 12000, the
        // same value later asked of the pool as maxVertices.
        if (batchPool == null) {

            batch = new GenericPolygonBatch(vertexAttributes, 4000 * 3, null);
        }
        else batch = null;

        this.batchPool = batchPool;
        this.vertexAttributes = vertexAttributes;
        this.maxVertices = 4000 * 3;
        this.shader = null;
    }

    @Override
    public final void dispose() {

        if (batch != null)
            batch.dispose();
        if (overrideShader != null)
            overrideShader.dispose();
    }

    @Override
    public final void act(float delta) {

        // Sorting after super.act means changes made by this frame's child actions already count
        // when draw walks the children.
        super.act(delta);
        if (childSorter != null)
            getChildren().sort(childSorter);

    }

    @Override
    public final void draw(Batch batch, float parentAlpha) {

        // The transform is applied to the caller's batch before it ends, so the transform matrix
        // copied into b below already holds the group's transform.
        if (isTransform())
            applyTransform(batch, computeTransform());

        // Ending flushes what the caller has drawn so far, so it lands beneath the children, and
        // only one batch is drawing at a time.
        batch.end();
        GenericPolygonBatch b = batchPool == null ? this.batch : batchPool.obtain(vertexAttributes, maxVertices);
        // Without an override shader, normal alpha blending is used. With one, the destination
        // factor is GL_ONE, so colors add up.
        if (overrideShader == null) {
            b.setShader(shader);
            b.setOverrideShader(null);
            b.setBlendFunction(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        } else {
            b.setOverrideShader(overrideShader);
            b.setBlendFunction(GL_SRC_ALPHA, GL_ONE);
        }
        b.setProjectionMatrix(batch.getProjectionMatrix());
        b.setTransformMatrix(batch.getTransformMatrix());
        b.begin();
        Gdx.gl.glDepthFunc(GL_LEQUAL);

        SnapshotArray<Actor> children = getChildren();
        final int childrenCount = children.size;
        // Children get the group's alpha multiplied in: a parent alpha of 0.5 and a group alpha of
        // 0.8 give 0.4.
        parentAlpha *= getColor().a;

        // This sentinel opacity makes the first visible CardView always start a run. The drawRange
        // it triggers covers only earlier non-card children, so it draws nothing.
        float lastBatchKey = -123456F;
        int begin = 0;

        /* When the batch key changes, the previous run of children is drawn again by drawRange */
        for (int i = 0; i < childrenCount; i++) {
            Actor child = children.get(i);
            if (child.isVisible()) {
                // Only visible CardViews split runs; other children are drawn at once and are
                // skipped by drawRange. Example: with opacities 1, 1 and 0.5, cards 0 and 1 are
                // drawn with index 2 and then 4 when card 2 is reached, and card 2 alone after the
                // loop.
                if (child instanceof CardView) {
                    CardView cv = (CardView) children.get(i);
                    if (lastBatchKey != cv.getOpacity()) {
                        drawRange(b, begin, i, parentAlpha);
                        lastBatchKey = cv.getOpacity();
                        begin = i;
                    }

                    cv.spriteIndex = 1;
                    cv.draw(b, parentAlpha);
                } else {
                    child.draw(b, parentAlpha);
                }
            }
        }

        // Flushes the last open run; if there are no CardViews, this draws nothing.
        drawRange(b, begin, childrenCount, parentAlpha);

        b.end();
        // A pooled batch goes back after end; an owned one is kept for the next frame.
        if (batchPool != null) {
            batchPool.free(b);
        }
        batch.begin();

        if (isTransform())
            resetTransform(batch);
    }

    /**
     * Both passes finish over the whole run, so every card's index-2 sprite is drawn before any
     * index-4 sprite of that run. spriteIndex is left at 4 afterwards.
     */
    private void drawRange(GenericPolygonBatch b, int begin, int end, float parentAlpha) {
        SnapshotArray<Actor> children = getChildren();

        int i;

        /* First pass over the range with sprite index 2 */
        for (i = begin; i < end; i++) {
            Actor child = children.get(i);
            if (child.isVisible() && child instanceof CardView) {
                ((CardView) child).spriteIndex = 2;
                child.draw(b, parentAlpha);
            }
        }

        /* Second pass over the range with sprite index 4 */
        for (i = begin; i < end; i++) {
            Actor child = children.get(i);
            if (child.isVisible() && child instanceof CardView) {
                ((CardView) child).spriteIndex = 4;
                child.draw(b, parentAlpha);
            }
        }
    }

}
