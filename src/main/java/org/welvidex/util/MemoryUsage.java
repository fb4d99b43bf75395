/*
 * Reports JVM heap in use: the total heap size minus its free part.
 */
package org.welvidex.util;

public final class MemoryUsage {

    public static long usedBytes() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.totalMemory() - runtime.freeMemory();
    }
}
