/*
 * Orders components depth-first so each comes after the components providing its dependencies; a
 * dependency with no provider is skipped, and revisiting a component still in progress throws h.
 */
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Stand-in for Firebase's component ordering: each component after those it depends on, and no cycles. */
final class a_2$1 {
    private a_2$1() {
    }

    static List<a_2<?>> b(List<a_2<?>> components) {
        Map<Class<?>, a_2<?>> providers = new HashMap<>();
        for (a_2<?> component : components) {
            for (Class<?> clazz : component.a) {
                providers.put(clazz, component);
            }
        }
        List<a_2<?>> sorted = new ArrayList<>();
        Set<a_2<?>> done = new HashSet<>();
        Set<a_2<?>> visiting = new HashSet<>();
        for (a_2<?> component : components) {
            visit(component, providers, done, visiting, sorted);
        }
        return sorted;
    }

    private static void visit(a_2<?> component, Map<Class<?>, a_2<?>> providers, Set<a_2<?>> done,
            Set<a_2<?>> visiting, List<a_2<?>> sorted) {
        if (done.contains(component)) {
            return;
        }
        if (!visiting.add(component)) {
            throw new h("Dependency cycle through component " + component);
        }
        for (e dependency : component.b) {
            a_2<?> provider = providers.get(dependency.a);
            if (provider != null) {
                visit(provider, providers, done, visiting, sorted);
            }
        }
        visiting.remove(component);
        done.add(component);
        sorted.add(component);
    }
}
