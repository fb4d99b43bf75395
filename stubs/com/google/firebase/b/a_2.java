package com.google.firebase.b;

/** Stand-in for Firebase's provider of an instance. */
public interface a_2<T> {
    T a();
}
