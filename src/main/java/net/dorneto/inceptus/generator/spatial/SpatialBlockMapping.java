package net.dorneto.inceptus.generator.spatial;

import net.dorneto.json.JSON;
import net.dorneto.spatial.LockKind;

/**
 * Ties the spatial generator's locks to the game's blocks and equipment.
 */
public abstract class SpatialBlockMapping {
    /**
     * The key of a lock that a piece of equipment opens.
     */
    public static class EqKeyItem {
        public final String itemId;

        public EqKeyItem(String itemId) {
            this.itemId = itemId;
        }
    }

    public abstract JSON getConfig();

    /**
     * The lock of the equipment after the config's "locks", drawn with its "block", or null.
     */
    public LockKind getKeyLock(String itemId) {
        JSON lock = getConfig().get("locks").opt(itemId);
        return lock == null ? null : new LockKind(new EqKeyItem(itemId), lock.getString("block"));
    }
}
