/*
 * Holds one room of a dungeon design: a fixed id, center, parent and entry condition, plus an item
 * symbol and an intensity that may be set later. getEdges returns the live list, which
 * Dungeon.link appends to directly.
 */
package net.dorneto.metazelda;

import java.util.ArrayList;
import java.util.List;

import net.dorneto.gameutil.Vec2I;

/**
 * One cell of a dungeon design; the room without a parent is the start.
 */
public class Room {
    public final int id;
    private final Vec2I center;
    private final Room parent;
    private final Condition precond;
    private final List<Edge> edges = new ArrayList<>();
    private Symbol item;
    private double intensity;

    public Room(int id, Vec2I center, Room parent, Condition precond) {
        this.id = id;
        this.center = center;
        this.parent = parent;
        this.precond = precond;
    }

    public Vec2I getCenter() {
        return center;
    }

    public Room getParent() {
        return parent;
    }

    /**
     * Returned as is, so callers add edges through this list.
     */
    public List<Edge> getEdges() {
        return edges;
    }

    public Symbol getItem() {
        return item;
    }

    public void setItem(Symbol item) {
        this.item = item;
    }

    public Condition getPrecond() {
        return precond;
    }

    public double getIntensity() {
        return intensity;
    }

    public void setIntensity(double intensity) {
        this.intensity = intensity;
    }

    /**
     * Only the room at the top of the parent chain, the one with a null parent, answers true.
     */
    public boolean isStart() {
        return parent == null;
    }
}
