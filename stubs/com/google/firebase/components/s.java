package com.google.firebase.components;

/** Stand-in for Firebase's restricted container: a component reaches only the interfaces it declared as dependencies. */
final class s extends i {
    private final a_2<?> component;
    private final i container;

    s(a_2<?> component, i container) {
        this.component = component;
        this.container = container;
    }

    @Override
    public <T> com.google.firebase.b.a_2<T> b(Class<T> clazz) {
        for (e dependency : this.component.b) {
            if (dependency.a == clazz) {
                return this.container.b(clazz);
            }
        }
        throw new h(String.format("Component %s asked for %s, which it does not declare", this.component, clazz));
    }
}
