/*
 * Wraps one string so that two instances are equal and hash alike exactly when their strings
 * match, using the Objects helpers; toString labels the value as token.
 */
package com.google.firebase.c;

import com.google.android.gms.common.internal.Objects;

public final class b_2 {
    private String a;

    public b_2(String token) {
        this.a = token;
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(this.a);
    }

    @Override
    public final boolean equals(Object object) {
        if (object instanceof b_2) {
            b_2 token = (b_2) object;
            // Null-safe: two instances that both hold null compare equal.
            return Objects.equal(this.a, token.a);
        }
        return false;
    }

    @Override
    public final String toString() {
        return Objects.toStringHelper(this).add("token", this.a).toString();
    }
}
