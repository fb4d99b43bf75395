package com.google.firebase.components;

import java.util.List;

/** Stand-in for Firebase's component registrar: a source of components. */
public interface d {
    List<a_2<?>> getComponents();
}
