package org.welvidex.ebone;

import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

/**
 * Keeps the batches of every vertex layout that groups draw with, so that groups sharing a layout reuse one batch.
 * A batch is taken with {@link #obtain} for a draw and given back with {@link #free} right after.
 */
public class GenericPolygonBatchPool implements Disposable {
    private final Array<GenericPolygonBatch> free = new Array<GenericPolygonBatch>();
    private final Array<GenericPolygonBatch> all = new Array<GenericPolygonBatch>();

    /** A free batch with these attributes and at least this capacity, made when none is free. */
    public GenericPolygonBatch obtain(VertexAttributes attributes, int maxVertices) {
        for (int i = 0; i < free.size; i++) {
            GenericPolygonBatch b = free.get(i);
            if (b.attributes.equals(attributes) && b.getMaxVertices() >= maxVertices) {
                free.removeIndex(i);
                return b;
            }
        }
        GenericPolygonBatch b = new GenericPolygonBatch(attributes, maxVertices, null);
        all.add(b);
        return b;
    }

    public void free(GenericPolygonBatch batch) {
        free.add(batch);
    }

    @Override
    public void dispose() {
        for (GenericPolygonBatch b : all)
            b.dispose();
        all.clear();
        free.clear();
    }
}
