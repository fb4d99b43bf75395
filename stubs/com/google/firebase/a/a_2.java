package com.google.firebase.a;

/** Stand-in for Firebase's event: the event class that subscriptions are keyed by, and its payload. */
public class a_2<T> {
    public final Class<T> a;
    public final T b;

    public a_2(Class<T> type, T payload) {
        this.a = type;
        this.b = payload;
    }
}
