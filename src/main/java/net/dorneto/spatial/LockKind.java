package net.dorneto.spatial;

/**
 * A lock that its key opens, drawn as the given block.
 */
public class LockKind {
    public final Object key;
    public final String block;

    public LockKind(Object key, String block) {
        this.key = key;
        this.block = block;
    }
}
