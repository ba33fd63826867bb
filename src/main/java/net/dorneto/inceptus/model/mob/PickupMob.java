package net.dorneto.inceptus.model.mob;

import net.dorneto.inceptus.item.GameItem;

/**
 * An item lying in a scene, picked up on touch.
 */
public class PickupMob extends Mob {
    private final GameItem item;
    private boolean ignoreEvilMobs;

    public PickupMob(String id, GameItem item) {
        super(id);
        this.item = item;
    }

    public GameItem getItem() {
        return item;
    }

    /**
     * When set, the item lies there from the start instead of dropping once the enemies are gone.
     */
    public void setIgnoreEvilMobs(boolean ignoreEvilMobs) {
        this.ignoreEvilMobs = ignoreEvilMobs;
    }
}
