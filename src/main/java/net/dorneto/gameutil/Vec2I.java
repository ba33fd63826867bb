/*
 * An immutable integer grid point with value equality, so it works as a set or map key, and it can
 * be stepped by a Direction or by raw offsets.
 */
package net.dorneto.gameutil;

public final class Vec2I {
    public final int x;
    public final int y;

    public Vec2I(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Vec2I add(Direction d) {
        return add(d.x, d.y);
    }

    public Vec2I add(int dx, int dy) {
        return new Vec2I(x + dx, y + dy);
    }

    public double distance(Vec2I o) {
        // This is the straight-line distance, not the step count: from (0,0) to (3,4) it is 5.0.
        return Math.hypot(o.x - x, o.y - y);
    }

    public Vec2D toVec2D() {
        return new Vec2D(x, y);
    }

    /**
     * The cardinal direction of the larger axis difference; O for the same position.
     */
    public Direction getDirectionTo(Vec2I o) {
        int dx = o.x - x, dy = o.y - y;
        if (dx == 0 && dy == 0)
            return Direction.O;
        // Ties go to the x axis, so from (0,0) to (2,-2) the result is E.
        if (Math.abs(dx) >= Math.abs(dy))
            return dx > 0 ? Direction.E : Direction.W;
        return dy > 0 ? Direction.S : Direction.N;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec2I && ((Vec2I) o).x == x && ((Vec2I) o).y == y;
    }

    @Override
    public int hashCode() {
        // Points that are equal share a hash, as the value-based equals requires.
        return 31 * x + y;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
