/*
 * Describes a dependency on one class. Instances come only from the static factory, and the
 * private constructor sets the other two fields to 1 and 0, so every instance built here reports
 * itself as required and direct. Equality compares the class by identity plus both ints, and
 * hashCode mixes the same three values.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;

public final class e {
    final Class<?> a;
    final int b;
    private final int c;

    private e(Class<?> anInterface) {
        // A null class fails here with a NullPointerException carrying this message, so later
        // equals and hashCode never see null.
        this.a = Preconditions.checkNotNull(anInterface, "Null dependency anInterface.");
        this.b = 1;
        this.c = 0;
    }

    public static e a(Class<?> anInterface) {
        return new e(anInterface);
    }

    public final boolean a() {
        return this.c == 0;
    }
    @Override
    public final boolean equals(Object object) {
        if (object instanceof e) {
            e dependency = (e) object;
            return this.a == dependency.a && this.b == dependency.b && this.c == dependency.c;
        }
        return false;
    }
    @Override
    public final int hashCode() {
        // Uses the xor-multiply-by-1000003 mixing over the same fields that equals compares, so
        // equal instances always hash alike.
        return (this.c ^ ((this.b ^ ((this.a.hashCode() ^ 1000003) * 1000003)) * 1000003));
    }

    @Override
    public final String toString() {
        boolean bl = true;
        StringBuilder stringBuilder = new StringBuilder("Dependency{anInterface=").append(this.a).append(", required=");
        // The empty branch leaves bl true when b is 1, so required prints true only for that
        // value.
        if (this.b == 1) {
        } else {
            bl = false;
        }
        stringBuilder = stringBuilder.append(bl).append(", direct=");
        bl = this.c == 0;
        return stringBuilder.append(bl).append("}").toString();
    }
}
