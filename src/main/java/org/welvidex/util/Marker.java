package org.welvidex.util;

/**
 * A very simple marker interface to tag an object with.
 */
public interface Marker {
}
