package com.google.firebase.components;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Firebase's component: the interfaces it provides (a), its dependencies (b), when it is made
 * (c: 0 lazily, 1 always eagerly, 2 eagerly when asked to) and the factory that makes it (d).
 */
public final class a_2<T> {
    final Set<Class<? super T>> a;
    final Set<e> b;
    final int c;
    final Factory<T> d;

    public a_2(Set<Class<? super T>> interfaces, Set<e> dependencies, int instantiation, Factory<T> factory) {
        this.a = Collections.unmodifiableSet(new LinkedHashSet<>(interfaces));
        this.b = Collections.unmodifiableSet(new HashSet<>(dependencies));
        this.c = instantiation;
        this.d = factory;
    }

    /** A component that hands out an instance made beforehand, under the given interfaces. */
    @SafeVarargs
    public static <T> a_2<T> a(T value, Class<T> anInterface, Class<? super T>... more) {
        Set<Class<? super T>> interfaces = new LinkedHashSet<>();
        interfaces.add(anInterface);
        interfaces.addAll(Arrays.asList(more));
        return new a_2<>(interfaces, Collections.emptySet(), 0, container -> value);
    }

    @Override
    public String toString() {
        return "Component<" + this.a + ">{" + this.c + ", deps=" + this.b + "}";
    }

    /** Makes the component's instance from the container restricted to its dependencies. */
    public interface Factory<T> {
        T create(i container);
    }
}
