/*
 * Holds an immutable pair of int bounds, taken as a range by ResourceCache.reset.
 */
package se.prirevo.engine.prirevo.cache;

public class IntPair {
    public final int start;
    public final int end;

    public IntPair(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
