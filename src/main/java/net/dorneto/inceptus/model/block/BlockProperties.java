package net.dorneto.inceptus.model.block;

/**
 * What a block index is: its id (shared by a range of indices) and how it may be passed.
 */
public class BlockProperties {
    private final String id;
    private final int index;
    private final boolean floor;
    private final boolean neverPassable;
    private final boolean water;
    private final String destroyer;

    public BlockProperties(String id, int index, boolean floor, boolean neverPassable, boolean water, String destroyer) {
        this.id = id;
        this.index = index;
        this.floor = floor;
        this.neverPassable = neverPassable;
        this.water = water;
        this.destroyer = destroyer;
    }

    public String id() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public boolean isFloor() {
        return floor;
    }

    public boolean isNeverPassable() {
        return neverPassable;
    }

    public boolean isWater() {
        return water;
    }

    /**
     * The item that breaks this block, or null.
     */
    public String getDestroyer() {
        return destroyer;
    }
}
