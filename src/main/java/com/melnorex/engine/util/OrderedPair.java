package com.melnorex.engine.util;

import java.io.Serializable;

/**
 * Generic class with two elements.
 *
 * @param <T1> The type of the first element
 * @param <T2> The type of the second element
 */
public final class OrderedPair<T1, T2> implements Serializable {

    public T1 first;

    public T2 second;

    /**
     * Creates new OrderedPair with the specified elements.
     *
     * @param e1 The first element
     * @param e2 The second element
     */
    public OrderedPair(final T1 e1, final T2 e2) {
        this.first = e1;
        this.second = e2;
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof OrderedPair)) {
            return false;
        }
        final OrderedPair other = (OrderedPair) obj;
        // Null-safe comparison; two null elements are equal.
        if (this.first == null ? other.first != null : !this.first.equals(other.first)) {
            return false;
        }
        if (this.second == null ? other.second != null : !this.second.equals(other.second)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Product of offset hashes: two null elements give 17 * 31 = 527. Equal pairs always hash
        // equally.
        return (17 + ((this.first == null) ? 0 : this.first.hashCode())) *
                    (31 + ((this.second == null) ? 0 : this.second.hashCode()));
    }
    /**
     * @return The String representation of the elements of this ordered pair.
     */
    @Override
    public String toString() {
        return "OrderedPair [e1=" + first + ", e2=" + second + "]";
    }
}
