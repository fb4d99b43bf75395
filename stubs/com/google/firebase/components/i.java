package com.google.firebase.components;

/** Stand-in for Firebase's component container: an instance is asked for by the interface it provides. */
public abstract class i {
    public abstract <T> com.google.firebase.b.a_2<T> b(Class<T> clazz);

    public <T> T a(Class<T> clazz) {
        com.google.firebase.b.a_2<T> provider = this.b(clazz);
        return provider == null ? null : provider.a();
    }
}
