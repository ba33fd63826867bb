package net.dorneto.inceptus.model.mob;

/**
 * An enemy that crawls along walls.
 */
public class WallHuggerMob extends Mob {
    public WallHuggerMob(String id) {
        super(id);
    }
}
