/*
 * Keeps, for each event class, a concurrent map from handler to the executor it runs on, plus an
 * ArrayDeque of events that m drains in a(boolean). The subscribe and lookup methods synchronize
 * on the instance, the same lock m takes around the queue. The two-argument subscribe uses the
 * executor given at construction.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class o
implements com.google.firebase.a.c,
com.google.firebase.a.d {
    private final Map<Class<?>, ConcurrentHashMap<com.google.firebase.a.b_2<Object>, Executor>> b = new HashMap();
    /**
     * Package-visible. m sets it to null after draining, and every access goes through this
     * object's lock.
     */
    Queue<com.google.firebase.a.a_2<?>> a = new ArrayDeque();
    private final Executor c;

    o(Executor executor) {
        this.c = executor;
    }

    final synchronized Set<Map.Entry<com.google.firebase.a.b_2<Object>, Executor>> a(com.google.firebase.a.a_2<?> event) {
        ConcurrentHashMap<com.google.firebase.a.b_2<Object>, Executor> concurrentHashMap = this.b.get(event.a);
        if (concurrentHashMap == null) {
            return Collections.emptySet();
        }
        // Returns the live entry set of the concurrent map, so iterating it while handlers are
        // added cannot throw ConcurrentModificationException.
        return concurrentHashMap.entrySet();
    }

    @Override
    public final synchronized <T> void a(Class<T> clazz, Executor executor, com.google.firebase.a.b_2<? super T> eventHandler) {
        Preconditions.checkNotNull(clazz);
        Preconditions.checkNotNull(eventHandler);
        Preconditions.checkNotNull(executor);
        if (!this.b.containsKey(clazz)) {
            this.b.put(clazz, new ConcurrentHashMap<com.google.firebase.a.b_2<Object>, Executor>());
        }
        // The handler is the key, so subscribing it again only replaces its executor.
        this.b.get(clazz).put((com.google.firebase.a.b_2<Object>) eventHandler, executor);
    }

    @Override
    public final <T> void a(Class<T> clazz, com.google.firebase.a.b_2<? super T> eventHandler) {
        this.a(clazz, this.c, eventHandler);
    }
}
