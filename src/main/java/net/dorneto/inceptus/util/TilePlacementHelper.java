package net.dorneto.inceptus.util;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.model.Scene;

public class TilePlacementHelper {
    private static final int[][] RING = {{-1, -1}, {0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}};

    /**
     * True when the walkable cells among the eight around pos are not one run around the ring, so a
     * blocker on pos would cut them apart.
     */
    public static boolean hasUntouchingNeighbors(Scene sc, Vec2I pos) {
        int runs = 0;
        boolean prev = walkable(sc, pos.x + RING[7][0], pos.y + RING[7][1]);
        for (int[] d : RING) {
            boolean cur = walkable(sc, pos.x + d[0], pos.y + d[1]);
            if (cur && !prev)
                ++runs;
            prev = cur;
        }
        return runs > 1;
    }

    public static boolean hasNeighboringFloor(Scene sc, Vec2I pos) {
        for (Direction d : Direction.CARDINALS) {
            Vec2I p = pos.add(d);
            if (inside(sc, p.x, p.y) && sc.getBlock(p.x, p.y).isFloor())
                return true;
        }
        return false;
    }

    private static boolean walkable(Scene sc, int x, int y) {
        return inside(sc, x, y) && sc.getBlock(x, y).isWalkable();
    }

    private static boolean inside(Scene sc, int x, int y) {
        return x >= 0 && y >= 0 && x < sc.getWidth() && y < sc.getHeight();
    }
}
