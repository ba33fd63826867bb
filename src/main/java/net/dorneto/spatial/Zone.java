package net.dorneto.spatial;

import java.util.Set;

import net.dorneto.gameutil.Vec2I;

/**
 * Cells of a scene that belong together; a zone with a lock is reached only through that lock.
 */
public class Zone {
    public final LockKind lock;
    public final Set<Vec2I> positions;

    public Zone(LockKind lock, Set<Vec2I> positions) {
        this.lock = lock;
        this.positions = positions;
    }
}
