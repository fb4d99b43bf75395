/*
 * Simulates a two-player Passe Trappe table where ten ball pieces move in a physics world split
 * into two halves at y = 0. The constructor sizes the table from the format option. It then adds
 * walls, two Rail elastics and the pieces with their BoundedPiece drag controllers, and registers
 * the rails and controllers as world listeners. Each advance steps the world, pulls runaway pieces
 * back inside radius 50 and writes the elapsed time into both animator slots. It ends the match
 * once every piece lies in one half. Rail.update rebuilds each elastic's outline around the pieces
 * pressing on it and pushes those pieces back with an impulse.
 */
package org.welvidex.games;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.IntArray;
import org.welvidex.ball.BallBody;
import org.welvidex.ball.DragController;
import org.welvidex.ball.PhysicsBody;
import org.welvidex.ball.Updatable;
import org.welvidex.ball.World;
import org.welvidex.backgammon.model.Action;
import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.backgammon.model.Match;
import org.welvidex.backgammon.model.PlayerRegistry;
import org.welvidex.backgammon.model.Preset;
import org.welvidex.backgammon.model.SlotGroup;
import org.welvidex.backgammon.model.StateCopy;
import org.welvidex.backgammon.model.Toggleable;
import org.welvidex.leaderboard.Leaderboard;
import org.welvidex.search.BitIndexedResource;

public final class PasseTrappeGame extends Match<PasseTrappeGame.PasseTrappeInfo>
{
    //Exported constants
    public final int pieceCount = 10;
    public final Toggleable world;

    //Fields
    private final SlotGroup animator;

    /**
     * flipped is true when player slot 0 has side 1 or 2. It swaps which player owns each half,
     * both here in getDirection and in PasseTrappeAi.
     */
    private final boolean flipped;
    private final float halfWidth;
    final float halfHeight;

    private final Rail[] rails;
    /**
     * pieces and boundedPieces share indices: boundedPieces[i] is the drag controller of
     * pieces[i].
     */
    final BallBody[] pieces;
    final BoundedPiece[] boundedPieces;

    public PasseTrappeGame(GameSetup<PasseTrappeInfo> config)
    {
        super(config, new Toggleable(), new SlotGroup(2, config.game.descriptor));

        world = getModule(Toggleable.class);
        animator = getModule(SlotGroup.class);

        animator.setSlot(0, 5, false);
        animator.setSlot(1, 5, false);

        flipped = config.getSide(0) == 2 || config.getSide(0) == 1;

        halfHeight = 7f;

        // Unknown formats throw, so after the switch halfWidth is always 5, 4 or 3.5.
        int format = config.options.getInteger(PasseTrappeInfo.FORMAT);
        switch (config.options.getInteger(PasseTrappeInfo.FORMAT))
        {
            case PasseTrappeInfo.FORMAT_BIG:
                halfWidth = 5f;
                break;
            case PasseTrappeInfo.FORMAT_MAXI:
                halfWidth = 4f;
                break;
            case PasseTrappeInfo.FORMAT_SUPERMAXI:
                halfWidth = 3.5f;
                break;
            default:
                throw new GdxRuntimeException("Unsupported format: " + format);
        }

        Matrix4 t = new Matrix4();
        float tw = halfWidth - 0.8f;
        World.TransformHandle table = Toggleable.createCompound();
        // The four planes go in while t is still the identity and close the area at x = ±halfWidth
        // and y = ±halfHeight.
        table.applyTransform(t, Toggleable.createPlane(new Vector3(+1, 0, 0), -halfWidth));
        table.applyTransform(t, Toggleable.createPlane(new Vector3(-1, 0, 0), -halfWidth));
        table.applyTransform(t, Toggleable.createPlane(new Vector3(0, +1, 0), -halfHeight));
        table.applyTransform(t, Toggleable.createPlane(new Vector3(0, -1, 0), -halfHeight));
        // setToTranslation resets the shared matrix before each cylinder. This places one cylinder
        // at each side edge, centred on y = 0 and raised to z = 1.
        table.applyTransform(t.setToTranslation(-halfWidth, 0, 1f), Toggleable.createCylinder(new Vector3(tw, 0.2f, 1f)));
        table.applyTransform(t.setToTranslation(+halfWidth, 0, 1f), Toggleable.createCylinder(new Vector3(tw, 0.2f, 1f)));
        world.addBody(table, 0.5f, 1f);

        rails = new Rail[2];
        for (int i = 0; i < rails.length; ++i)
        {
            // Rail 0 lies at y = -5 with side 1 and collects pieces below it. Rail 1 lies at y = 5
            // + 0.078125 with side -1 and collects pieces above it.
            rails[i] = new Rail((2 * i - 1) * 5f + (i == 0 ? 0 : 0.078125f), i == 0 ? 1 : -1);
            world.listeners.add(rails[i]);
        }

        pieces = new BallBody[pieceCount];
        boundedPieces = new BoundedPiece[pieceCount];
        for (int si = 0; si < pieces.length; ++si)
        {
            //First half of the pieces on the bottom side, second half on the top side
            boolean top = si * 2 / pieceCount == 1;
            float pieceDepth = 4f;
            float pieceY = (top ? 1 : -1) * pieceDepth;
            // Pieces 0-4 start at y = -4 and pieces 5-9 at y = +4, because si * 2 / 10 is 1 only
            // for si of 5 or more. x is (si % 5 - 2) * 1.4, which gives -2.8, -1.4, 0, 1.4 and 2.8
            // in each row.
            float pieceX = (si % 5 - 5 * 0.5f + 0.5f) * 1.4f;
            pieces[si] = new BallBody(world, si, pieceX, pieceY, 1f, 10f, 0.5f, 0.95f, 0.95f);
            pieces[si].bounds = new Rectangle(-halfWidth, -halfHeight, halfWidth * 2f, halfHeight * 2f);
            boundedPieces[si] = new BoundedPiece(pieces[si]);
            world.listeners.add(boundedPieces[si]);
        }

        setActiveMask(3);
    }

    @Override
    public Action<PasseTrappeInfo, ? extends Match<PasseTrappeInfo>> createController()
    {
        return new StateCopy<>(this, new PasseTrappeGame(this.config));
    }

    /**
     * The argument indexes rails directly, so only 0 and 1 are valid here, not the SIDE_
     * constants.
     */
    public final Rail getRail(int side)
    {
        return rails[side];
    }

    /**
     * The argument indexes pieces directly; valid values run from 0 to pieceCount - 1.
     */
    public final BallBody getPiece(int side)
    {
        return pieces[side];
    }

    public final DragController getBoundedPiece(int side)
    {
        return boundedPieces[side];
    }

    public float getHalfWidth()
    {
        return halfWidth;
    }

    public float getHalfHeight()
    {
        return halfHeight;
    }

    /**
     * Maps a board half to a player index. SIDE_TOP gives 1 and any other value gives 0, and both
     * are swapped when flipped; for example, unflipped, getDirection(SIDE_BOTTOM) is 0.
     */
    public int getDirection(int playerIndex)
    {
        return playerIndex == PasseTrappeInfo.SIDE_TOP ? flipped ? 0 : 1 : flipped ? 1 : 0;
    }

    /**
     * SIDE_TOP counts the pieces with y > 0.5, and any other argument counts those with y < -0.5.
     * A piece in the band -0.5 ≤ y ≤ 0.5 counts for neither half, so it holds off a win.
     */
    public int countPiecesAt(int side)
    {
        int ups = 0;
        int downs = 0;
        for (int index = 0; index < pieceCount; ++index)
        {
            if (pieces[index].position.y < -0.5f)
                ++ups;
            else if (pieces[index].position.y > 0.5f)
                ++downs;
        }
        return side == PasseTrappeInfo.SIDE_TOP ? downs : ups;
    }

    @Override
    public void advance(float dt)
    {
        super.advance(dt);

        // Once the match is finished, physics, clamping, timer updates and win checks all stop.
        if (isFinished())
            return;

        world.step(dt);

        for (int si = 0; si < pieceCount; ++si)
        {
            BallBody piece = pieces[si];
            Vector2 pos = piece.getBodyPosition();
            // A piece farther than 50 from the origin is scaled back onto that radius: (60, 80)
            // has length 100 and becomes (30, 40).
            float l2 = pos.len2();
            if (l2 > 2500f)
            {
                pos.scl(50f / (float)Math.sqrt(l2));
                piece.setBodyPosition(pos);
            }
        }

        // Both animator slots get the elapsed time in whole milliseconds; for example, time 2.5
        // gives 2500.
        int t = (int)(this.time * 1000f);
        animator.setSlot(0, t, false);
        animator.setSlot(1, t, false);

        int countTop = countPiecesAt(PasseTrappeInfo.SIDE_TOP);
        // When every piece is in the top half, the player who owns the bottom half wins.
        // endWithResult gets a one-bit mask of the winner: 1 << 0 = 1 or 1 << 1 = 2.
        if (countTop == pieceCount)//all pieces are on the top side
        {
            int winner = getDirection(PasseTrappeInfo.SIDE_BOTTOM);
            animator.lockSlot(winner);
            endWithResult(1 << winner);
        }
        else if (countPiecesAt(PasseTrappeInfo.SIDE_BOTTOM) == pieceCount)//all pieces are on the bottom side
        {
            int winner = getDirection(PasseTrappeInfo.SIDE_TOP);
            animator.lockSlot(winner);
            endWithResult(1 << winner);
        }

        setDirty(true);
    }

    @Override
    public void update()
    {
    }

    /**
     * A drag controller that keeps a dragged piece inside one half. The half is fixed from y when
     * startDrag is called, and onDrag clamps every position it is given to that half.
     */
    final class BoundedPiece extends DragController
    {
        private int side;

        BoundedPiece(PhysicsBody body)
        {
            super(body);
        }

        @Override
        public void startDrag(int pointer, float x, float y)
        {
            side = y < 0 ? PasseTrappeInfo.SIDE_BOTTOM : PasseTrappeInfo.SIDE_TOP;
            super.startDrag(pointer, x, y);
        }

        @Override
        public void onDrag(Vector2 pos)
        {
            // Positions are clamped in place. With halfWidth 5 and halfHeight 7, x stays in [-4.5,
            // 4.5] and a bottom piece's y stays in [-6.25, -1], so a dragged piece never comes
            // within 1 of the centre line.
            if (pos.x < -halfWidth + 0.5f)
                pos.x = -halfWidth + 0.5f;
            if (pos.x > +halfWidth - 0.5f)
                pos.x = +halfWidth - 0.5f;
            if (side == PasseTrappeInfo.SIDE_BOTTOM)
            {
                if (pos.y < -halfHeight + 0.75f)
                    pos.y = -halfHeight + 0.75f;
                if (pos.y > -1f)
                    pos.y = -1f;
            }
            else
            {
                if (pos.y < 1f)
                    pos.y = 1f;
                if (pos.y > +halfHeight - 0.75f)
                    pos.y = +halfHeight - 0.75f;
            }
        }
    }

    /**
     * An elastic band across the table at height level; side is +1 for the rail that catches
     * pieces below level and -1 for the rail that catches pieces above it. Each update turns the
     * band into a polyline held in xs and ys. Until arcs are added, indices holds -1 for the two
     * end points and a piece index for each contact vertex.
     */
    public final class Rail implements Updatable
    {
        private final int side;
        private final float level;
        //
        private final FloatArray xs;
        private final FloatArray ys;
        private final IntArray indices;
        //Helpers
        private final Vector2 prevDir = new Vector2();
        private final Vector2 nextDir = new Vector2();
        private final Vector3 offset = new Vector3();
        private final Vector3 anchor = new Vector3();

        Rail(float level, int side)
        {
            this.side = side;
            this.level = level;
            this.xs = new FloatArray();
            this.ys = new FloatArray();
            this.indices = new IntArray();
        }

        public int getSide()
        {
            return side;
        }

        //Convenience methods
        public FloatArray getXs()
        {
            return xs;
        }

        //Convenience methods
        public FloatArray getYs()
        {
            return ys;
        }

        /**
         * Runs as a world listener. It collects contacts, sorts them by x and keeps only the
         * convex outline. It then pushes each undragged contact piece back toward the rail, and
         * last adds arc points around each piece to the outline that getXs and getYs expose.
         */
        @Override
        public void update(float dt)
        {
            // Clearing first makes the lists hold only this call's outline.
            xs.clear();
            ys.clear();
            indices.clear();

            //Rail end points and the pieces pushing against the rail
            xs.add(-halfWidth);
            ys.add(level);
            indices.add(-1);
            for (int i = 0; i < pieceCount; ++i)
            {
                // py shifts the centre half a unit away from the rail. For side 1, a piece at y =
                // -5.8 gives py = -6.3, which is below level -5, so it joins the band.
                float py = pieces[i].position.y - side * 1f / 2f;
                if (side == 1 && py < level || side == -1 && py > level)
                {
                    xs.add(pieces[i].position.x);
                    ys.add(py);
                    indices.add(i);
                }
            }
            xs.add(halfWidth);
            ys.add(level);
            indices.add(-1);

            //Sort
            quickSort(xs.items, ys.items, indices.items, 0, xs.size - 1);

            //Remove non-convex points
            for (int i = 1; i < xs.size - 1; ++i)
            {
                // c is the cross product of the vectors from this vertex to the previous and next
                // vertices. A vertex with side * c ≥ 0, including a collinear one, is removed, and
                // i steps back so its new neighbours are tested. For side 1, the ends (-5,-5) and
                // (5,-5) with a contact at (0,-6) give c = (-5)(1) - (1)(5) = -10, so the contact
                // stays.
                float c = (xs.get(i - 1) - xs.get(i)) * (ys.get(i + 1) - ys.get(i)) - (ys.get(i - 1) - ys.get(i)) * (xs.get(i + 1) - xs.get(i));
                if (side * c >= 0)
                {
                    xs.removeIndex(i);
                    ys.removeIndex(i);
                    indices.removeIndex(i);
                    i--;
                }
            }

            // targetLength stays -1 until the first undragged contact needs it, so the sum is
            // computed at most once per update.
            float targetLength = -1f;
            for (int i = 1; i < xs.size - 1; ++i)
            {
                BallBody ball = pieces[indices.get(i)];
                BoundedPiece bl = boundedPieces[indices.get(i)];

                // A piece held by a pointer (pointer ≥ 0) gets no push from the band.
                if (bl.pointer >= 0)
                    continue;

                //Calculate target length
                if (targetLength < 0f)
                {
                    targetLength = 0f;
                    for (int j = 1; j < xs.size; ++j)
                        targetLength += Vector2.len(xs.get(j - 1) - xs.get(j), ys.get(j - 1) - ys.get(j));
                    // The stretch is the outline length minus the rest length 2 * halfWidth, times
                    // 512. For the outline (-5,-5), (0,-6), (5,-5) this is 2 * 5.099 - 10 = 0.198,
                    // which gives about 101.
                    targetLength = 512 * (targetLength - 2f * halfWidth);
                }

                //Calculate edge tangent directions
                prevDir.set(xs.get(i - 1) - xs.get(i), ys.get(i - 1) - ys.get(i)).nor();
                nextDir.set(xs.get(i + 1) - xs.get(i), ys.get(i + 1) - ys.get(i)).nor();

                //Apply impulse
                prevDir.add(nextDir).nor();//sum vectors
                // The push runs along the bisector of the unit vectors to both neighbours, with
                // size targetLength / dt. In the example, the bisector of (-5,1) and (5,1) is
                // (0,1), which points back toward the rail.
                prevDir.scl(targetLength / dt);
                offset.set(prevDir.x, prevDir.y, 0f);
                // The impulse is applied at the controller's anchor, lifted to 3D with z = 0.
                anchor.set(bl.anchor.x, bl.anchor.y, 0f);
                ball.applyImpulse(offset, anchor);
            }

            //Subdivide the end arcs
            for (int i = 1; i < xs.size - 1; ++i)
            {
                // Each remaining contact gets arc points of radius 0.5 around the piece centre (x,
                // y + side * 0.5), in 10° steps. The steps run from 80° down to 10° before the
                // vertex and from 10° up to 80° after it.
                float x = xs.get(i), y = ys.get(i);

                float xh = xs.get(i - 1), yh = ys.get(i - 1);
                for (int angle = 80; angle > 0; angle -= 10)
                {
                    float xs2 = x - 0.5f * MathUtils.sinDeg(angle), ys2 = y + side * 0.5f - side * 0.5f * MathUtils.cosDeg(angle);
                    // An arc point is inserted only when the cross-product test puts it past the
                    // segment to the neighbour. For side 1, vertex (0,-6) and previous point
                    // (-5,-5), the 10° point (-0.087,-5.992) gives 0.047 > 0 and is inserted,
                    // while the 80° point (-0.492,-5.587) gives -1.57 and is not.
                    if (side * ((xh - x) * (ys2 - y) - (yh - y) * (xs2 - x)) > 0)
                    {
                        //Insert the vertex
                        xs.insert(i, xs2);
                        ys.insert(i, ys2);
                        indices.insert(i, i);
                        // Inserting at i shifts the vertex one place right, so ++i keeps i on the
                        // vertex. Each later point lands between the earlier ones and the vertex,
                        // so the points stay in ascending x.
                        ++i;
                    }
                }

                xh = xs.get(i + 1);
                yh = ys.get(i + 1);
                for (int angle = 10; angle < 90; angle += 10)
                {
                    float xs2 = x + 0.5f * MathUtils.sinDeg(angle), ys2 = y + side * 0.5f - side * 0.5f * MathUtils.cosDeg(angle);
                    if (side * ((xh - x) * (ys2 - y) - (yh - y) * (xs2 - x)) < 0)
                    {
                        //Insert the vertex
                        xs.insert(i + 1, xs2);
                        ys.insert(i + 1, ys2);
                        indices.insert(i + 1, i);
                        // Here ++i moves onto the inserted point so the next one goes after it.
                        // When this loop ends, the outer ++i moves to the next contact or to the
                        // end point.
                        ++i;
                    }
                }
            }
        }

        /**
         * Sorts the three parallel arrays by xs between left and right inclusive, swapping ys and
         * indices in step so each point keeps its y and piece. It takes the middle element as
         * pivot and runs two scans until they meet, then recurses on each part. Empty and
         * one-element ranges return at once.
         */
        private void quickSort(float[] xs, float[] ys, int[] indices, int left, int right)
        {
            if (indices == null || indices.length == 0)
                return;
            if (left >= right)
                return;
            float pivot = xs[(right + left) / 2];
            int p = right;
            int q = left;
            // divide into two segments
            while (q <= p)
            {
                // find the values to be swapped in each segment
                while (xs[q] < pivot) q++;
                while (xs[p] > pivot) p--;
                if (q <= p)
                {
                    float tmp = xs[q];
                    xs[q] = xs[p];
                    xs[p] = tmp;
                    tmp = ys[q];
                    ys[q] = ys[p];
                    ys[p] = tmp;
                    int ui = indices[q];
                    indices[q] = indices[p];
                    indices[p] = ui;
                    q++;
                    p--;
                }
            }
            // recursively sort the two resulting arrays
            if (left < p)
                quickSort(xs, ys, indices, left, p);
            if (q < right)
                quickSort(xs, ys, indices, q, right);
        }
    }

    public static final class PasseTrappeInfo extends Preset<PasseTrappeInfo>
    {
        public final Leaderboard descriptor;

        public PasseTrappeInfo(PlayerRegistry profileRegistry)
        {
            super(profileRegistry, "passe.trappe", 1, 3, 3, 3, 5, 0, new int[]{2});
            // The leaderboard ranks lowest times from 1000 upward, and the game hands it to its
            // SlotGroup of two animator slots.
            descriptor = new Leaderboard("lb.passe.trappe", "icon-passe-trappe", Leaderboard.ScoreFormat.lowestTimeInRange(1000, Integer.MAX_VALUE));
            addSet(FORMAT, FORMAT_BIG, FORMAT_MAXI, FORMAT_SUPERMAXI);
            changed = true;
            enabled = false;
            visible = false;
            active = false;

            // Registers the AI profiles
            for (int ai = 0; ai < 5; ++ai)
                addSheet(profileRegistry.findProfile(PlayerRegistry.AI_IDS[ai]));
        }

        @Override
        public BitIndexedResource createHelper(int ai, Match<PasseTrappeInfo> model, int playerSide)
        {
            // These tables are indexed by AI id 0-4; for example, id 2 gives speed 2 and force 5.
            // speed sets how long PasseTrappeAi keeps a just-shot piece out of selection, and
            // force sets how far it drags per call.
            float speed[] = new float[]{+4, +3, +2, +1, +0.5f};
            float force[] = new float[]{1.5f, 2.5f, 5f, 10f, 10f};

            if (ai <= 4)
                return new PasseTrappeAi((PasseTrappeGame)model, playerSide, speed[ai], force[ai]);
            throw new GdxRuntimeException("Invalid Ai Id requested");
        }

        /**
         * Values of the format option; the game maps them to halfWidth 5, 4 and 3.5.
         */
        public static final int FORMAT_BIG = 0;
        public static final int FORMAT_MAXI = 1;
        public static final int FORMAT_SUPERMAXI = 2;
        public static final String FORMAT = "format";

        //Internal constants
        public static final int SIDE_BOTTOM = 0;
        /**
         * These name the board halves: BoundedPiece and PasseTrappeAi treat y < 0 as SIDE_BOTTOM
         * and any other y as SIDE_TOP.
         */
        public static final int SIDE_TOP = 2;
    }

}
