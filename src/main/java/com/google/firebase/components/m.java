/*
 * Builds a registry from an executor, the components returned by each element of the iterable, and
 * extra components. A component built from its own o bus goes first, then every component's listed
 * classes are mapped to one shared provider, and the constructor fails fast when a required
 * dependency has no provider. b(Class) reads that map. a(boolean) passes eligible components to
 * the inherited a method, then replays the events that were queued on the bus.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;

public final class m
        extends i {
    private final Map<Class<?>, q<?>> b = new HashMap();
    private final o c;
    private final List<a_2<?>> a;

    public m(Executor executor, Iterable<d> iterable, a_2<?>... arrcomponent) {
        this.c = new o(executor);
        ArrayList arrayList = new ArrayList();
        // The entry built from the bus and the three class objects is placed ahead of every
        // component from the iterable and the varargs.
        arrayList.add(a_2.a(this.c, o.class, com.google.firebase.a.d.class, com.google.firebase.a.c.class));
        Iterator<d> iterator = iterable.iterator();
        while (iterator.hasNext()) {
            arrayList.addAll(iterator.next().getComponents());
        }
        Collections.addAll(arrayList, arrcomponent);
        // The combined list goes through a_2$1.b before it is frozen, and that order drives
        // registration, validation and a(boolean).
        this.a = Collections.unmodifiableList(a_2$1.b(arrayList));
        for (a_2<?> component : this.a) {
            this.a(component);
        }
        // Validation runs only after every provider is registered, so a dependency on a component
        // listed later still resolves.
        this.a();
    }

    @Override
    public final <T> com.google.firebase.b.a_2<T> b(Class<T> clazz) {
        Preconditions.checkNotNull(clazz, "Null interface requested.");
        // Returns null when no component listed clazz. The cast is unchecked.
        return (com.google.firebase.b.a_2<T>) this.b.get(clazz);
    }

    public final void a(boolean bl) {
        for (a_2<?> component : this.a) {
            // A component qualifies when c is 1, or when c is 2 and bl is true; with bl false, a
            // component whose c is 2 is skipped.
            boolean bl2 = component.c == 1 || component.c == 2 && bl;
            if (!bl2) continue;
            super.a((Class) component.a.iterator().next());
        }
        Queue<com.google.firebase.a.a_2<?>> queue;
        o eventBus = this.c;
        // Taking the queue and nulling it under the bus lock makes exactly one caller replay it.
        synchronized (eventBus) {
            if (eventBus.a != null) {
                queue = eventBus.a;
                eventBus.a = null;
            } else {
                queue = null;
            }
        }
        if (queue == null) return;
        for (com.google.firebase.a.a_2<?> event : queue) {
            Preconditions.checkNotNull(event);
            synchronized (eventBus) {
                // If a queue is present again at this point, the event is put back on it instead
                // of being delivered now.
                if (eventBus.a != null) {
                    eventBus.a.add(event);
                    continue;
                }
            }
            for (Map.Entry<com.google.firebase.a.b_2<Object>, Executor> entry : eventBus.a(event)) {
                // Each handler runs on the executor it was subscribed with, not on the calling
                // thread.
                entry.getValue().execute(() -> ((com.google.firebase.a.b_2) entry.getKey()).a(event));
            }
        }
    }

    private <T> void a(a_2<T> component) {
        // One provider per component, shared by all of its classes; a later component listing the
        // same class overwrites the earlier map entry.
        q<T> provider = new q<T>(component.d, new s(component, this));
        for (Class<? super T> clazz : component.a) {
            this.b.put(clazz, provider);
        }
    }

    private void a() {
        for (a_2<?> component : this.a) {
            for (e dependency : component.b) {
                // Only dependencies whose b is 1 are checked; any other value may be absent
                // without error.
                if (!(dependency.b == 1 && !this.b.containsKey(dependency.a))) continue;
                throw new h(
                        String.format("Unsatisfied dependency for component %s: %s", component, dependency.a));
            }
        }
    }
}
