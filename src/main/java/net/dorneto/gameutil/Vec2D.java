/*
 * An immutable point with double coordinates; add returns a new point, and floor gives the integer
 * cell holding it, so -0.5 becomes -1.
 */
package net.dorneto.gameutil;

public final class Vec2D {
    public static final Vec2D ZERO = new Vec2D(0, 0);

    public final double x;
    public final double y;

    public Vec2D(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Vec2D add(double dx, double dy) {
        return new Vec2D(x + dx, y + dy);
    }

    public Vec2I floor() {
        return new Vec2I((int) Math.floor(x), (int) Math.floor(y));
    }
}
