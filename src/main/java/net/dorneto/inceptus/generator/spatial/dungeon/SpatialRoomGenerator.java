/*
 * Builds the interior of one room scene for a SpatializedDungeonRoomGenerator: generate protects
 * each link, sets its door block, may seal a locked corner pocket, then scatters rocks while a
 * flood fill keeps every link reachable. The scene field and the zones list are shared by all
 * methods; generate and reset set them through initForStylingOnly, and the position, free-cell and
 * flood helpers only work after that. Zones made here keep later rocks and worn floor off
 * protected cells, and getAccessibleFloorPositions returns reachable floor outside locked zones.
 */
package net.dorneto.inceptus.generator.spatial.dungeon;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.gameutil.Vec2ISet;
import net.dorneto.inceptus.generator.dungeon.RoomLinkKind;
import net.dorneto.inceptus.generator.dungeon.SpatializedDungeonRoomGenerator;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.spatial.IScene;
import net.dorneto.spatial.LockKind;
import net.dorneto.spatial.Zone;

/**
 * Lays out a room as zones: unlocked protection zones by the links that stay clear, rock obstacles
 * that keep every link reachable from the others, and at times a corner pocket behind a lock.
 */
public class SpatialRoomGenerator {
    private final Random random;
    private final SpatializedDungeonRoomGenerator gen;
    private final List<Zone> zones = new ArrayList<>();
    private Scene scene;

    public SpatialRoomGenerator(Random random, SpatializedDungeonRoomGenerator gen) {
        this.random = random;
        this.gen = gen;
    }

    /**
     * Places the link doors (NORMAL and EQUIPMENT_LOCK are gaps, the latter with the lock's block
     * just inside; entrances and open sides are left to the room generator), then the obstacles.
     */
    public void generate(Scene sc) {
        // Must run first: the helpers read scene, and an earlier room's zones must not linger.
        initForStylingOnly(sc);
        DungeonBlockMapping mapping = new DungeonBlockMapping(sc, gen);
        // Null when the config's "locks" lacks this dungeon's equipment; an EQUIPMENT_LOCK link
        // then stays a plain gap.
        LockKind lock = mapping.getKeyLock(gen.getEquipmentKey().id());
        int index = 0;
        for (Direction d : gen.getLinks()) {
            RoomLinkKind kind = gen.getLink(d);
            Vec2I pos = linkPosition(d);
            // These kinds protect the whole side and its inner row or column; no door block is set
            // here.
            if (kind == RoomLinkKind.OPEN_IN || kind == RoomLinkKind.OPEN_OUT || kind == RoomLinkKind.DUNGEON_ENTRY) {
                createOpenSideProtectionZone(sc, d, index++);
                continue;
            }
            createProtectionZone(sc, pos, index++);
            // The door block index is the kind's first index plus 0 for S, 1 for E, 2 for W, 3 for
            // N: a red lock on the west wall gets 48 + 2 = 50.
            int base = d == Direction.S ? 0 : d == Direction.E ? 1 : d == Direction.W ? 2 : 3;
            switch (kind) {
                case RED_LOCK: sc.setBlock(pos.x, pos.y, base + 48); break;
                case GREEN_LOCK: sc.setBlock(pos.x, pos.y, base + 53); break;
                case BLUE_LOCK: sc.setBlock(pos.x, pos.y, base + 58); break;
                case HIDDEN: sc.setBlock(pos.x, pos.y, base + 21); break;
                default: sc.setBlock(pos.x, pos.y, 0);
            }
            // The lock block sits on the cell just inside the gap, which the protection zone keeps
            // free of rocks.
            if (kind == RoomLinkKind.EQUIPMENT_LOCK && lock != null) {
                Vec2I in = inside(d);
                sc.setBlock(in.x, in.y, mapping.toLegend(sc.makeBlockId(in.x, in.y), in.x, in.y, mapping.getBlock(lock.block)));
            }
        }

        LockKind spurious = gen.chooseSpuriousLock(mapping);
        if (spurious != null)
            placeLockedPocket(mapping, spurious);

        int rock = mapping.getBlock("rock").getIndex();
        // Aims for 12 to 35 rocks but stops after 60 walks, so a crowded room may get fewer.
        int target = 12 + random.nextInt(24), placed = 0;
        for (int tries = 0; tries < 60 && placed < target; ++tries) {
            Vec2I p = new Vec2I(1 + random.nextInt(sc.getWidth() - 2), 1 + random.nextInt(sc.getHeight() - 2));
            // Each walk visits 1 to 5 cells; a taken or outside cell is skipped but the walk goes
            // on from it.
            for (int size = 1 + random.nextInt(5); size > 0 && placed < target; --size) {
                if (isFree(p)) {
                    sc.setBlock(p.x, p.y, rock);
                    // A rock that cuts any link off from the first link is undone by restoring 0,
                    // the index isFree required the cell to hold.
                    if (linksConnected())
                        ++placed;
                    else
                        sc.setBlock(p.x, p.y, 0);
                }
                p = p.add(RandUtil.uniformChoice(random, Direction.CARDINALS));
            }
        }
    }

    /**
     * Seals a free interior corner: one of its two inner neighbours gets the lock's block, the
     * other a rock, and the corner becomes a zone with that lock.
     */
    private void placeLockedPocket(DungeonBlockMapping mapping, LockKind lock) {
        int w = scene.getWidth(), h = scene.getHeight();
        List<Vec2I> corners = new ArrayList<>(List.of(new Vec2I(1, 1), new Vec2I(w - 2, 1), new Vec2I(1, h - 2), new Vec2I(w - 2, h - 2)));
        Collections.shuffle(corners, random);
        for (Vec2I c : corners) {
            // The corner's inner neighbours along x and along y; for (18,9) in a 20x11 scene,
            // (17,9) and (18,8).
            List<Vec2I> seal = new ArrayList<>(List.of(c.add(c.x == 1 ? 1 : -1, 0), c.add(0, c.y == 1 ? 1 : -1)));
            if (!isFree(c) || !isFree(seal.get(0)) || !isFree(seal.get(1)))
                continue;
            // Picks which neighbour gets the lock and which the rock; only the first corner with
            // all three cells free is used, and if none has them no pocket is made.
            Collections.shuffle(seal, random);
            Vec2I l = seal.get(0), r = seal.get(1);
            scene.setBlock(l.x, l.y, mapping.toLegend(scene.makeBlockId(l.x, l.y), l.x, l.y, mapping.getBlock(lock.block)));
            scene.setBlock(r.x, r.y, mapping.getBlock("rock").getIndex());
            Set<Vec2I> pocket = new Vec2ISet();
            pocket.add(c);
            zones.add(new Zone(lock, pocket));
            return;
        }
    }

    private boolean isFree(Vec2I p) {
        // Only interior cells of floor index 0 that lie outside every zone are free.
        if (p.x < 1 || p.y < 1 || p.x > scene.getWidth() - 2 || p.y > scene.getHeight() - 2 || scene.getBlock(p.x, p.y).getIndex() != 0)
            return false;
        for (Zone z : zones)
            if (z.positions.contains(p))
                return false;
        return true;
    }

    private Vec2I linkPosition(Direction d) {
        int offset = gen.getLinkOffset(d);
        switch (d) {
            // Offsets count from the first interior cell: offset 4 on the east wall of a 20x11
            // scene gives (19,5), and inside gives (18,5).
            case N: return new Vec2I(offset + 1, 0);
            case S: return new Vec2I(offset + 1, scene.getHeight() - 1);
            case E: return new Vec2I(scene.getWidth() - 1, offset + 1);
            default: return new Vec2I(0, offset + 1);
        }
    }

    private Vec2I inside(Direction d) {
        return linkPosition(d).add(d.opposite());
    }

    /**
     * Interior cells reached from the starts through cells that are not never passable.
     */
    private Set<Vec2I> flood(List<Vec2I> starts) {
        Set<Vec2I> seen = new Vec2ISet();
        Deque<Vec2I> todo = new ArrayDeque<>(starts);
        while (!todo.isEmpty()) {
            Vec2I p = todo.poll();
            // Cells are tested when polled, so blocked or outside starts drop out; seen.add comes
            // last, so only passable interior cells are marked.
            if (p.x < 1 || p.y < 1 || p.x > scene.getWidth() - 2 || p.y > scene.getHeight() - 2
                    || scene.getBlock(p.x, p.y).isNeverPassable() || !seen.add(p))
                continue;
            for (Direction d : Direction.CARDINALS)
                todo.add(p.add(d));
        }
        return seen;
    }

    private boolean linksConnected() {
        // Needs at least one link: next() on an empty iterator throws NoSuchElementException.
        Set<Vec2I> seen = flood(List.of(inside(gen.getLinks().iterator().next())));
        for (Direction d : gen.getLinks())
            if (!seen.contains(inside(d)))
                return false;
        return true;
    }

    public void reset(Scene sc) {
        // Every interior cell becomes floor 0; the wall ring stays as it was.
        initForStylingOnly(sc);
        for (int x = 1; x < sc.getWidth() - 1; ++x)
            for (int y = 1; y < sc.getHeight() - 1; ++y)
                sc.setBlock(x, y, 0);
    }

    public void initForStylingOnly(Scene sc) {
        scene = sc;
        zones.clear();
    }

    /**
     * Protects the link position and the cells just inside it: the one in front, its two sides
     * and the one behind it.
     */
    public void createProtectionZone(Scene sc, Vec2I pos, int index) {
        // The inward direction follows from the wall pos lies on, top and bottom rows checked
        // first; (0,5) gives E, front (1,5), sides (1,4) and (1,6), and (2,5) behind.
        Direction in = pos.y == 0 ? Direction.S : pos.y == sc.getHeight() - 1 ? Direction.N : pos.x == 0 ? Direction.E : Direction.W;
        Direction side = in.nextClockwise();
        Vec2I front = pos.add(in);
        Set<Vec2I> cells = new Vec2ISet();
        Collections.addAll(cells, pos, front, front.add(side), front.add(side.opposite()), front.add(in));
        // A null lock makes the zone open: it blocks placement through isFree but not access in
        // getAccessibleFloorPositions.
        zones.add(new Zone(null, cells));
    }

    /**
     * Protects a whole side: its wall cells and the row or column inside them.
     */
    public void createOpenSideProtectionZone(Scene sc, Direction side, int index) {
        Set<Vec2I> cells = new Vec2ISet();
        int w = sc.getWidth(), h = sc.getHeight();
        // side.x == 0 means N or S, which run the width; a 20x11 north side gives 20 wall cells
        // plus 20 cells of row 1.
        for (int i = 0; i < (side.x == 0 ? w : h); ++i) {
            Vec2I wall = side == Direction.N ? new Vec2I(i, 0) : side == Direction.S ? new Vec2I(i, h - 1)
                    : side == Direction.W ? new Vec2I(0, i) : new Vec2I(w - 1, i);
            cells.add(wall);
            cells.add(wall.add(side.opposite()));
        }
        zones.add(new Zone(null, cells));
    }

    /**
     * Spreads worn floor (41) in a few random walks over floor outside the zones.
     */
    public void nullStyleAndSpread(Scene sc) {
        // Keeps the zones, so cells protected by an earlier generate stay untouched.
        scene = sc;
        // One to three walks of 4 to 13 steps; only free cells become 41.
        for (int walks = 1 + random.nextInt(3); walks > 0; --walks) {
            Vec2I p = new Vec2I(1 + random.nextInt(sc.getWidth() - 2), 1 + random.nextInt(sc.getHeight() - 2));
            for (int steps = 4 + random.nextInt(10); steps > 0; --steps) {
                if (isFree(p))
                    sc.setBlock(p.x, p.y, 41);
                p = p.add(RandUtil.uniformChoice(random, Direction.CARDINALS));
            }
        }
    }

    public IScene getScene() {
        // A live view: sizes come from the scene current at each call, and zones is the list
        // itself.
        return new IScene() {
            @Override
            public int getWidth() {
                return scene.getWidth();
            }

            @Override
            public int getHeight() {
                return scene.getHeight();
            }

            @Override
            public List<Zone> getZones() {
                return zones;
            }
        };
    }

    /**
     * Interior floor reached from the links, outside locked zones.
     */
    public List<Vec2I> getAccessibleFloorPositions() {
        Set<Vec2I> locked = new Vec2ISet();
        for (Zone z : zones)
            if (z.lock != null)
                locked.addAll(z.positions);
        List<Vec2I> starts = new ArrayList<>();
        for (Direction d : gen.getLinks())
            starts.add(inside(d));
        Set<Vec2I> seen = flood(starts);
        List<Vec2I> floor = new ArrayList<>();
        for (int y = 1; y < scene.getHeight() - 1; ++y)
            for (int x = 1; x < scene.getWidth() - 1; ++x) {
                Vec2I p = new Vec2I(x, y);
                // Pocket cells are dropped even when reachable; with no links the flood and the
                // list are empty.
                if (seen.contains(p) && !locked.contains(p) && scene.getBlock(x, y).isFloor())
                    floor.add(p);
            }
        return floor;
    }
}
