/*
 * Runs the factory once, on the first call to a, then returns that instance.
 */
package com.google.firebase.components;

/** Stand-in for Firebase's lazy provider: the factory runs once, on the first request. */
final class q<T> implements com.google.firebase.b.a_2<T> {
    private a_2.Factory<T> factory;
    private final i container;
    private volatile T instance;

    q(a_2.Factory<T> factory, i container) {
        this.factory = factory;
        this.container = container;
    }

    @Override
    public T a() {
        if (this.factory != null) {
            synchronized (this) {
                if (this.factory != null) {
                    this.instance = this.factory.create(this.container);
                    this.factory = null;
                }
            }
        }
        return this.instance;
    }
}
