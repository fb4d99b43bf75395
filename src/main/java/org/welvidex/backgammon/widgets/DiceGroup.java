/*
 * Draws its children with a polygon batch instead of the stage's batch. draw ends the incoming
 * batch and takes a GenericPolygonBatch: its own when no pool was given, otherwise one from the
 * pool for this format and layer. It copies the projection and transform matrices into that batch
 * and restarts the incoming batch when done. Children are drawn in two passes: all visible ones,
 * with dice set to render pass 1, then the dice alone at pass 2.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.SnapshotArray;

import java.util.Comparator;

import org.welvidex.ebone.GenericPolygonBatch;
import org.welvidex.ebone.GenericPolygonBatchPool;

public final class DiceGroup extends Group implements Disposable {
	private final int layer;
	/**
	 * Created only when no pool is supplied, and disposed with this group.
	 */
	private final GenericPolygonBatch ownBatch;
	private final GenericPolygonBatchPool batchPool;
	private final VertexAttributes format;
	private com.badlogic.gdx.graphics.glutils.ShaderProgram overrideShader = null;
	private final com.badlogic.gdx.graphics.glutils.ShaderProgram defaultShader;
	/**
	 * When set, act sorts the children with it every frame, which fixes the order of both draw
	 * passes.
	 */
	public Comparator<Actor> childComparator = null;

	public DiceGroup(GenericPolygonBatchPool polygonBatchPool, VertexAttributes format, int layer) {
		this.ownBatch = polygonBatchPool == null ? //
				new GenericPolygonBatch(format, layer, null)
				: null;
		this.batchPool = polygonBatchPool;
		this.format = format;
		this.layer = layer;
		this.defaultShader = null;
	}

	@Override
	public void dispose() {
		if (ownBatch != null)
			ownBatch.dispose();
		if (overrideShader != null)
			overrideShader.dispose();
	}

	@Override
	public void act(float delta) {
		super.act(delta);
		if (childComparator != null)
			getChildren().sort(childComparator);
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		// The polygon batch copies its matrices from the incoming batch, so without this transform
		// the children are drawn in the parent's coordinates.
		if (isTransform())
			applyTransform(batch, computeTransform());
		else
			Gdx.app.error("DominoVisualGroup", "Transform must be true for correct result");
		// Ended before the polygon batch begins, because only one batch may be drawing at a time;
		// the matching begin and resetTransform come after both passes.
		batch.end();
		final GenericPolygonBatch b = batchPool == null ? ownBatch : batchPool.obtain(format, layer);
		if (overrideShader == null) {
			b.setShader(defaultShader);
			b.setOverrideShader(null);
			b.setBlendFunction(770, 771);
		} else {
			b.setOverrideShader(overrideShader);
			b.setBlendFunction(770, 1);
		}
		b.setProjectionMatrix(batch.getProjectionMatrix());
		b.setTransformMatrix(batch.getTransformMatrix());
		b.begin();
		Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
		SnapshotArray<Actor> children = getChildren();
		final int n = children.size;
		for (int i = 0; i < n; i++) {
			Actor child = children.get(i);
			if (child.isVisible()) {
				if (child instanceof DieActor) {
					DieActor die = ((DieActor)child);
					// The pass is set before each draw, so getShadowMode reports the pass in
					// progress. Pass 2 repeats only the dice.
					die.renderPass = 1;
					die.draw(b, parentAlpha);
				} else
					child.draw(b, parentAlpha);
			}
		}

		for (int i = 0; i < n; i++) {
			Actor child = children.get(i);
			if (child.isVisible() && child instanceof DieActor) {
				DieActor die = ((DieActor)child);
				die.renderPass = 2;
				die.draw(b, parentAlpha);
			}
		}
		b.end();
		// A pooled batch goes back to the pool, while the own batch is kept for the next frame.
		if (batchPool != null)
			batchPool.free(b);
		batch.begin();
		if (isTransform())
			resetTransform(batch);
	}
}
