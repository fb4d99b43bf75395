/*
 * Comparators for ordering scene actors and slot nodes. Each actor comparator treats a pair as
 * equal (returns 0) whenever either actor lacks the type it needs. byStackedHeight walks an
 * EffectActor's chain of previous slots to lift its value above every predecessor. The SlotNode
 * comparators order nodes by packed nibbles, by key, or by suit and rank through CardUtils.
 */
package org.welvidex.backgammon.widgets;

import com.badlogic.gdx.scenes.scene2d.Actor;

import java.util.Comparator;

import org.welvidex.backgammon.model.CardUtils;
import org.welvidex.backgammon.model.PairUtils;
import org.welvidex.backgammon.model.SlotMap;

@SuppressWarnings("WeakerAccess")
public final class ActorComparators
{
    public static final Comparator<Actor> naturalOrder = (a, b) ->
            a instanceof Comparable<?> && b instanceof Comparable<?> ?
                    ((Comparable) a).compareTo(b) : 0;

    public static final Comparator<Actor> byValue = (a, b) ->
            a instanceof Opacity && b instanceof Opacity ?
                    Float.compare(((Opacity) a).getOpacity(), ((Opacity) b).getOpacity()) : 0;

    /**
     * Subtracting a's key from b's puts larger keys first; keys 5 and 2 give 2 - 5 = -3, so the
     * actor with key 5 sorts ahead.
     */
    public static final Comparator<Actor> byCount = (a, b) ->
            a instanceof EffectActor && b instanceof EffectActor ?
                    ((EffectActor) b).data.getKey() - ((EffectActor) a).data.getKey() : 0;

    public static final Comparator<Actor> byStackedHeight = (a, b) ->
            a instanceof EffectActor && b instanceof EffectActor ?
                    Float.compare(stackedHeight((EffectActor) a), stackedHeight((EffectActor) b)) : 0;

    /**
     * Starts from the actor's own opacity and walks back through the previous slots. Whenever a
     * predecessor's value is at least the running value, the running value becomes that value plus
     * 0.001, so the result ends above every predecessor. Example: own 0.5, then predecessors 0.7
     * and 0.2 give 0.701. Each previous slot's payload must be an EffectActor, or the cast throws.
     */
    private static float stackedHeight(EffectActor a)
    {
        float y = a.getOpacity();
        SlotMap.SlotNode slot = a.data.getPrev();
        while (slot != null)
        {
            float oy = ((EffectActor) slot.getPayloadAs()).getOpacity();
            if (y <= oy)
            {
                y = oy + 0.001f;
            }
            slot = slot.getPrev();
        }
        return y;
    }

    public static final class PositionComparator implements Comparator<SlotMap.SlotNode>
    {
        @Override
        public int compare(SlotMap.SlotNode a, SlotMap.SlotNode b)
        {
            // Packs each node into low nibble plus high nibble times 16, so the high nibble
            // dominates; low 3 with high 1 gives 19, which sorts after low 15 with high 0 (15).
            return PairUtils.getLowNibble(a) +
                    PairUtils.getHighNibble(a) * 16 -
                    PairUtils.getLowNibble(b) -
                    PairUtils.getHighNibble(b) * 16;
        }
    }

    public static final class DescendingComparator implements Comparator<SlotMap.SlotNode>
    {
        @Override
        public int compare(SlotMap.SlotNode a, SlotMap.SlotNode b)
        {
            // Reversing the operands gives descending key order.
            return b.getKey() - a.getKey();
        }
    }

    public static final class RankComparator implements Comparator<SlotMap.SlotNode>
    {
        public static final int[] RANK_MAP = {3, 2, 0, 1};
        /**
         * Indexed by the value from CardUtils.getSuit, so it needs an entry for every suit value
         * that can occur.
         */
        private final int[] order;
        /**
         * Passed unchanged to CardUtils.getRankOrder for both nodes.
         */
        private final int axis;
        private final boolean reversed;

        @SuppressWarnings("SameParameterValue")
        public RankComparator(int[] order, int axis, boolean reversed)
        {
            this.order = order;
            this.axis = axis;
            this.reversed = reversed;
        }

        @SuppressWarnings("Duplicates")
        @Override
        public int compare(SlotMap.SlotNode a, SlotMap.SlotNode b)
        {
            int ca, cb;
            // reversed picks the primary key: when true, suit order decides first and rank order
            // breaks ties; otherwise rank order decides and suit order breaks ties.
            if (reversed)
            {
                ca = this.order[CardUtils.getSuit(a)];
                cb = this.order[CardUtils.getSuit(b)];
                if (ca < cb) return -1;
                if (ca > cb) return 1;
                return CardUtils.getRankOrder(a, axis) - CardUtils.getRankOrder(b, axis);
            } else
            {
                ca = CardUtils.getRankOrder(a, axis);
                cb = CardUtils.getRankOrder(b, axis);
                if (ca < cb) return -1;
                if (ca > cb) return 1;
                return this.order[CardUtils.getSuit(a)] - this.order[CardUtils.getSuit(b)];
            }
        }
    }
}
