package com.google.firebase.a;

/** Stand-in for Firebase's event publisher; the event bus of the fragments declares no publishing member. */
public interface d {
}
