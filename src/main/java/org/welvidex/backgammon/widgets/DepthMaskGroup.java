/*
 * Draws a group through a depth mask. When fully opaque, it first renders only its MaskRenderer
 * descendants into the depth buffer, using a private position-only batch with color writes off. It
 * then draws all children normally through the caller's batch with depth testing on. drawTree
 * walks visible, fully opaque actors and keeps a chain of pooled ActorNode records for the groups
 * on the current path. A MaskRenderer asks its enclosing node for a transform, which can move
 * groups and change the batch transform; both are put back when the walk leaves that group.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Affine2;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.SnapshotArray;

import org.welvidex.ebone.GenericPolygonBatch;

public final class DepthMaskGroup extends Group implements Disposable {

    /**
     * Writes white for every covered pixel using only the projected position; with color writes
     * off during the mask pass, only its depth output counts.
     */
    private final ShaderProgram shader;
    private ShaderProgram fallbackShader;
    private final GenericPolygonBatch batch;
    private ActorNode currentNode;

    /**
     * Scratch copies of the batch transform taken at the root node, used to restore the batch and
     * as the root's parent affine.
     */
    private final Matrix4 tmpMatrix = new Matrix4();
    private final Affine2 tmpAffine = new Affine2();

    public interface MaskRenderer {
        void render(Batch batch, float originX, float originY);
    }

    /** Pool for ActorNode objects. */
    private final Pool<ActorNode> nodePool = new Pool<ActorNode>() {
        @Override
        public ActorNode newObject() {
            return new ActorNode();
        }
    };

    public DepthMaskGroup() {
        shader = new ShaderProgram(
                "attribute vec4 a_position; uniform mat4 u_projTrans;\nvoid main() { gl_Position =  u_projTrans * a_position; }\n",
                "void main() { gl_FragColor = vec4(1.0); }");
        // A failed compile throws, so no batch is built around the shader.
        if (!shader.isCompiled()) {
            throw new IllegalArgumentException("Error compiling shader: " + shader.getLog());
        }
        // The batch carries only a position attribute, matching the shader's single a_position
        // input.
        batch = new GenericPolygonBatch(new com.badlogic.gdx.graphics.VertexAttributes(com.badlogic.gdx.graphics.VertexAttribute.Position()), 1000, shader);
        batch.disableBlending();
        batch.setReverseDrawOrder(true);
    }

    @Override
    public void dispose() {
        if (fallbackShader != null) fallbackShader.dispose();
        shader.dispose();
        batch.dispose();
    }

    @Override
    public void setStage(Stage stage) {
        super.setStage(stage);
    }

    private void drawTree(Batch batch, Actor actor) {
        // An actor that is not fully opaque is skipped together with its whole subtree, so it adds
        // nothing to the mask.
        if (actor.getColor().a != 1f) return;

        if (actor instanceof Group) {
            Group group = (Group) actor;
            // A node is pushed for every group, masking or not, so a MaskRenderer deeper down can
            // reach the offsets and transforms of all its enclosing groups.
            ActorNode node = nodePool.obtain();
            node.actor = group;
            node.parent = currentNode;

            currentNode = node;
            SnapshotArray<Actor> children = group.getChildren();
            Actor[] actors = children.begin();
            for (int i = 0, n = children.size; i < n; i++) {
                Actor child = actors[i];
                if (!child.isVisible()) continue;

                drawTree(batch, child);
            }
            children.end();
            // Popping before the MaskRenderer check below means a group that is itself a
            // MaskRenderer uses its parent's node.
            currentNode = currentNode.parent;

            // computeTransform moved this group while a mask was drawn. Its saved position must be
            // restored before the node returns to the pool, and the batch transform is put back:
            // at the root the one saved in tmpMatrix, below it the parent's. visited is cleared
            // here because pooled nodes are reused.
            if (node.visited) {
                node.visited = false;
                node.actor.setPosition(node.actorX, node.actorY);

                if (node.parent == null) {
                    batch.setTransformMatrix(tmpMatrix);
                } else {
                    batch.setTransformMatrix(node.transformMatrix.set(node.parentTransform));
                }
            }
            node.actor = null;
            node.parent = null;
            nodePool.free(node);
        }

        if (actor instanceof MaskRenderer) {
            // The transform is worked out only for nodes on a path that reaches a MaskRenderer;
            // render receives the offset that non-transform groups add in place of a batch
            // transform.
            currentNode.computeTransform(batch);
            ((MaskRenderer) actor).render(batch, currentNode.offsetX, currentNode.offsetY);
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {

        // The mask pass runs only at full alpha; any translucency falls back to an unmasked draw.
        if (parentAlpha == 1f && getColor().a == 1f) {

            // deactivate the surrounding batch
            batch.end();

            // render the content of the group to the depth buffer only: for each pixel depth of the group children
            // will be stored in the depth buffer
            this.batch.begin();
            Gdx.gl.glDepthMask(true);
            Gdx.gl.glEnable(2929); // GL_DEPTH_TEST
            Gdx.gl.glDepthFunc(515); // GL_LEQUAL
            // The mask batch takes the caller's projection so both passes line up on screen.
            this.batch.setProjectionMatrix(batch.getProjectionMatrix());
            Gdx.gl.glColorMask(false, false, false, false);
            drawTree(this.batch, this);
            this.batch.end();

            // render the content of the group with depth testing only where the background is covered
            Gdx.gl.glDepthMask(false);
            Gdx.gl.glColorMask(true, true, true, true);
            // The caller's batch is begun again because the caller expects it still drawing when
            // draw returns.
            batch.begin();
            Gdx.gl.glEnable(2929); // GL_DEPTH_TEST
            super.draw(batch, 1f);
            // Flushing before disabling the depth test makes every buffered child draw while the
            // test still applies.
            batch.flush();
            Gdx.gl.glDisable(2929); // GL_DEPTH_TEST
        } else {
            super.draw(batch, parentAlpha);
        }
    }

    /**
     * Per-group record for one traversal: the saved position, the offset passed to mask renderers
     * and the affine this group hands to its children. Nodes come from nodePool, and drawTree
     * clears them before freeing.
     */
    final class ActorNode {

        ActorNode parent;
        Group actor;
        float offsetX, offsetY;
        float actorX, actorY;
        private Affine2 parentTransform;
        private final Affine2 localTransform = new Affine2();
        private final Matrix4 transformMatrix = new Matrix4();
        boolean visited;

        /**
         * Runs once per node until drawTree clears visited, and fills in the parent chain first,
         * so the root records the batch transform before any group changes it.
         */
        final void computeTransform(Batch batch) {
            if (!visited) {
                visited = true;
                actorX = actor.getX();
                actorY = actor.getY();
                Affine2 p = null;
                if (parent == null) {
                    tmpMatrix.set(batch.getTransformMatrix());
                    tmpAffine.set(batch.getTransformMatrix());
                    p = tmpAffine;
                } else {
                    parent.computeTransform(batch);
                    // A non-transform parent adds no affine of its own, so it passes on the one it
                    // received.
                    p = parent.actor.isTransform() ? parent.localTransform : parent.parentTransform;
                }
                parentTransform = p;
                // A transform group starts a new affine and passes a zero offset down. A
                // non-transform group is moved to 0,0 and passes its own position plus its
                // parent's offset; e.g. a non-transform group at 10,5 under the root, holding one
                // at 3,2, gives that inner group an offset of 13,7.
                if (actor.isTransform()) {
                    // Move the actor by the parent's accumulated offset, then compose its transform with the parent's.
                    float offsetX = 0;
                    float offsetY = 0;
                    if (parent != null) {
                        offsetX += parent.offsetX;
                        offsetY += parent.offsetY;
                        actor.moveBy(offsetX, offsetY);
                    }
                    computeLocalTransform(actor, localTransform);
                    localTransform.preMul(p);
                    transformMatrix.set(localTransform);
                    batch.setTransformMatrix(transformMatrix);
                    this.offsetX = 0;
                    this.offsetY = 0;
                } else {
                    actor.setPosition(0, 0);
                    this.offsetX = actorX;
                    this.offsetY = actorY;

                    if (parent != null) {
                        this.offsetX += parent.offsetX;
                        this.offsetY += parent.offsetY;
                    }
                }
            }
        }

        /**
         * Builds the local affine scene2d uses for a transform group: translate to position plus
         * origin, rotate and scale, then shift back by the origin, a step skipped when the origin
         * is zero.
         */
        private static void computeLocalTransform(Group actor, Affine2 out) {
            float originx = actor.getOriginX(), originy = actor.getOriginY();
            out.setToTrnRotScl(actor.getX() + originx, actor.getY() + originy, actor.getRotation(), actor.getScaleX(), actor.getScaleY());
            if (originx != 0 || originy != 0) out.translate(-originx, -originy);
        }
    }
}
