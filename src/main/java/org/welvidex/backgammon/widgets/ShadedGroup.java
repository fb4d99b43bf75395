/*
 * Draws its children through a separate polygon batch with its own shader, pausing the stage batch
 * around them. The polygon batch is owned when no pool is given; otherwise one is taken from the
 * pool and returned on every draw. When an override shader is set, drawing uses additive blending;
 * otherwise it uses alpha blending with the base shader. act can re-sort the children each frame
 * with childComparator.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Disposable;

import java.util.Comparator;

import org.welvidex.ebone.GenericPolygonBatch;
import org.welvidex.ebone.GenericPolygonBatchPool;

public final class ShadedGroup extends Group implements Disposable {

    private final GenericPolygonBatch ownBatch;
    private final GenericPolygonBatchPool batchPool;
    private final com.badlogic.gdx.graphics.VertexAttributes format;
    private final int batchSize;
    private final com.badlogic.gdx.graphics.glutils.ShaderProgram shader;
    private com.badlogic.gdx.graphics.glutils.ShaderProgram overrideShader = null;
    public Comparator<Actor> childComparator = null;

    public ShadedGroup(GenericPolygonBatchPool batchPool,
                       com.badlogic.gdx.graphics.VertexAttributes format, int batchSize,
                       com.badlogic.gdx.graphics.glutils.ShaderProgram shader) {
        // The batch is created only when there is no pool; with a pool this field stays null.
        this.ownBatch = batchPool == null ? new GenericPolygonBatch(format, batchSize, shader) : null;
        this.batchPool = batchPool;
        this.format = format;
        this.batchSize = batchSize;
        this.shader = shader;
    }

    @Override
    public final void dispose() {
        // The base shader and pooled batches are not disposed here.
        if (ownBatch != null) ownBatch.dispose();
        if (overrideShader != null) overrideShader.dispose();
    }

    @Override
    public final void act(float delta) {
        super.act(delta);
        if (childComparator != null) {
            // Sorting happens after the children act; a null comparator keeps their current order.
            getChildren().sort(childComparator);
        }
    }

    @Override
    public final void draw(Batch batch, float parentAlpha) {
        // The transform is applied before batch.end, so the batch's transform matrix copied below
        // includes the group's transform.
        if (this.isTransform()) applyTransform(batch, computeTransform());

        batch.end();

        GenericPolygonBatch pBatch;
        if (batchPool == null) {
            pBatch = ownBatch;
        } else {
            pBatch = batchPool.obtain(format, batchSize);
        }

        if (overrideShader == null) {
            pBatch.setShader(shader);
            pBatch.setOverrideShader(null);
            pBatch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        } else {
            pBatch.setOverrideShader(overrideShader);
            // With GL_ONE as the destination factor, colors are added instead of blended over.
            pBatch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        }

        pBatch.setProjectionMatrix(batch.getProjectionMatrix());
        pBatch.setTransformMatrix(batch.getTransformMatrix());

        pBatch.begin();
        // LEQUAL lets children at equal depth draw over each other.
        Gdx.gl.glDepthFunc(GL20.GL_LEQUAL); //override depth function
        drawChildren(pBatch, parentAlpha);
        pBatch.end();

        if (batchPool != null) batchPool.free(pBatch);
        batch.begin();

        // Reset only after batch.begin, mirroring the applyTransform call made before batch.end.
        if (isTransform()) resetTransform(batch);
    }

}
