/*
 * Grid directions as unit steps, with y growing downwards. opposite and nextClockwise map each
 * cardinal to another cardinal, and O, the zero step, maps to itself in both.
 */
package net.dorneto.gameutil;

/**
 * The four compass directions on the grid, y growing downwards, and O for no direction.
 */
public enum Direction {
    N(0, -1), E(1, 0), S(0, 1), W(-1, 0), O(0, 0);

    /**
     * O is left out, so iterating this array visits only the four real neighbours.
     */
    public static final Direction[] CARDINALS = { N, E, S, W };

    public final int x;
    public final int y;

    Direction(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Direction opposite() {
        switch (this) {
            case N: return S;
            case E: return W;
            case S: return N;
            case W: return E;
            default: return O;
        }
    }

    public Direction nextClockwise() {
        switch (this) {
            case N: return E;
            case E: return S;
            case S: return W;
            case W: return N;
            default: return O;
        }
    }
}
