package com.google.firebase.components;

/** Stand-in for Firebase's dependency error. */
public class h extends RuntimeException {
    public h(String message) {
        super(message);
    }
}
