/*
 * Builds one dungeon room scene from a room in a dungeon design graph. prepareFromDesign turns the
 * room's edges into per-direction links, each with a wall offset and a link kind. generateMainImpl
 * then repeatedly builds the base room, cuts open edges, applies a room style, writes door tiles
 * and lock doors, may spatialize the room, places extra entrances and places mobs, restarting from
 * the stored links whenever a step throws RetryException. Warp and redirect scenes are registered
 * in the shared GameMap and ExtraData. Loot, caves, NPCs and pets go through GoodiePlacer
 * subclasses that share the room's floor and wall position lists.
 */
package net.dorneto.inceptus.generator.dungeon;

import assets.Assets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.gameutil.Vec2ISet;
import net.dorneto.inceptus.generator.Biome;
import net.dorneto.inceptus.generator.BiomeRegistry;
import net.dorneto.inceptus.generator.GeneratorException;
import net.dorneto.inceptus.generator.PartGenerator;
import net.dorneto.inceptus.generator.mapgen.CaveManager;
import net.dorneto.inceptus.generator.mapgen.DeferredBlueprint;
import net.dorneto.inceptus.generator.mapgen.DungeonMapGenerator;
import net.dorneto.inceptus.generator.scenegen.EmptyRoomGenerator;
import net.dorneto.inceptus.generator.spatial.dungeon.DungeonBlockMapping;
import net.dorneto.inceptus.generator.util.CommonKeys;
import net.dorneto.inceptus.generator.util.GoodiePlacer;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.logic.mob.effect.BuffCombos;
import net.dorneto.inceptus.logic.mob.effect.Combo;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.ISceneMappingLinks;
import net.dorneto.inceptus.model.RedirectScene;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.block.BlockRegistry;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.NPCMob;
import net.dorneto.inceptus.model.mob.PickupMob;
import net.dorneto.inceptus.model.mob.WallHuggerMob;
import net.dorneto.inceptus.player.Pet;
import net.dorneto.inceptus.scripting.ScriptHook;
import net.dorneto.inceptus.util.TilePlacementHelper;
import net.dorneto.inceptus.view.Spriter;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;
import net.dorneto.metazelda.Edge;
import net.dorneto.metazelda.IDungeon;
import net.dorneto.metazelda.Room;
import net.dorneto.metazelda.Symbol;
import net.dorneto.spatial.RetryException;

public class DungeonRoomGenerator extends EmptyRoomGenerator {
    /**
     * Directions that received addLink. Only prepareFromDesign clears this set. A spatialized
     * generator is given this same set object.
     */
    protected EnumSet<Direction> linkedEdges = EnumSet.noneOf(Direction.class);
    /**
     * Filled only by prepareFromDesign, from the large-room cycle entry: the OPEN_OUT edge and its
     * clockwise neighbour.
     */
    private   EnumSet<Direction> openEdges = EnumSet.noneOf(Direction.class);
    /**
     * Link kind per direction. generateMainImpl restores it from a snapshot at the start of every
     * attempt, so changes made during a failed attempt do not carry into the next one.
     */
    protected Map<Direction, RoomLinkKind> links =
            new EnumMap<Direction, RoomLinkKind>(Direction.class);
    /**
     * Offset along the wall for each link; getLinkPosition adds one to it. addLink also uses this
     * map to reject a second link in the same direction.
     */
    protected Map<Direction, Integer> linkOffsets =
            new EnumMap<Direction, Integer>(Direction.class);
    protected DungeonMapGenerator.Params params;
    protected ExtraData extraData;
    protected Room room;
    public IRoomStyle roomStyle;
    /**
     * Stays -1 until prepareFromDesign reads it from the room precondition; addRandomCave asserts
     * that it has been set.
     */
    protected int keyLevel = -1;
    /**
     * Maps item ids to symbol values; getRoomKeyItems uses it to turn a room's non-negative item
     * symbol into items.
     */
    protected Map<String,Integer> itemValues;
    protected Map<Symbol,RoomLinkKind> symbolMapping;
    /**
     * Set by prepareFromDesign. Makes normal doors use the mob-locked tile offset, and makes
     * applyPuzzleMobLocks turn floor gaps in the walls into doors.
     */
    protected boolean mobLocked;
    protected boolean roofEntrance;
    protected boolean bossParent;
    /**
     * Directions whose normal doors get the puzzle-switch tile. getPuzzleLocked returns this live
     * set, so other code can fill it before links are applied.
     */
    protected Set<Direction> puzzleLocked;
    /**
     * Tile positions reserved by the roof entrance, alt exit and boss warp. placeMobs drops any
     * floor position within distance 4 of one of these.
     */
    protected Set<Vec2I> safeZones;

    /**
     * extraData must be non-null because params is read from it straight away.
     */
    public DungeonRoomGenerator(Random random, ExtraData extraData, Room room) {
        super(random);
        this.params = extraData.params;
        this.extraData = extraData;
        this.room = room;
        this.puzzleLocked = EnumSet.noneOf(Direction.class);
        this.safeZones = new Vec2ISet();
    }

    public JSON getConfig() {
        return extraData.config;
    }

    public boolean isBossParent() {
        return bossParent;
    }

    public void setBossParent(boolean bossParent) {
        this.bossParent = bossParent;
    }

    public boolean isRoofEntrance() {
        return roofEntrance;
    }

    public void setRoofEntrance(boolean roofEntrance) {
        this.roofEntrance = roofEntrance;
    }

    public GameItem getEquipmentKey() {
        return params.equipmentKey;
    }

    public boolean isEdgeLinked(Direction edge) {
        return linkedEdges.contains(edge);
    }

    public boolean isEdgeOpen(Direction edge) {
        return openEdges.contains(edge);
    }

    /**
     * Marks the edge as linked and then records its kind and offset. A second call for the same
     * direction throws GeneratorException, because the offset map already holds an entry for it.
     */
    public void addLink(Direction direction, int offset, RoomLinkKind kind) {
        linkedEdges.add(direction);

        if (linkOffsets.get(direction) != null)
            throw new GeneratorException("Duplicate room link");

        links.put(direction, kind);
        linkOffsets.put(direction, offset);
    }

    public void addLink(Direction direction, int offset) {
        addLink(direction, offset, RoomLinkKind.NORMAL);
    }

    /**
     * Returns null when the direction has no link; applyLink treats a null kind as nothing to do.
     */
    public RoomLinkKind getLink(Direction direction) {
        for (Direction d: links.keySet()) {
            if (d == direction)
                return links.get(d);
        }
        return null;
    }

    /**
     * Only replaces the kind of an existing link. For a missing direction this fails an assertion
     * when assertions are enabled and otherwise changes nothing.
     */
    public void setLink(Direction direction, RoomLinkKind kind) {
        for (Direction d: links.keySet()) {
            if (d == direction) {
                links.put(d, kind);
                return;
            }
        }
        assert false : "Cannot update nonexistent link";
    }

    public Integer getLinkOffset(Direction dir) {
        return linkOffsets.get(dir);
    }

    /**
     * Takes the first design edge whose target room lies in direction dir from this room's center
     * and returns whether that room's parent is this room. Returns false when no edge points that
     * way.
     */
    public boolean linkIsToChild(Direction dir) {
        for (Edge e: getRoom().getEdges()) {
            Room rm = extraData.design.get(e.getTargetRoomId());
            if (getRoom().getCenter().getDirectionTo(rm.getCenter()) == dir) {
                return rm.getParent() == getRoom();
            }
        }
        return false;
    }

    public Set<Direction> getLinks() {
        return links.keySet();
    }

    /**
     * Maps a link to a tile on the outer ring of the scene: N uses row 0, S the bottom row, E the
     * right column and W the left column, each at offset+1 along the wall. For example, offset 8
     * on S in a 20x11 scene gives (9,10). When a holder array is passed, its first cell receives a
     * per-edge base index that applyLink adds its per-kind amounts to.
     */
    protected Vec2I getLinkPosition(Scene sc, Direction edge, int offset,
                                    int[] tilesheetCoordHolder) {
        switch (edge) {
            case N:
                if (tilesheetCoordHolder != null) tilesheetCoordHolder[0] = 3;
                return new Vec2I(offset+1, 0);
            case S:
                if (tilesheetCoordHolder != null) tilesheetCoordHolder[0] = 0;
                return new Vec2I(offset+1, sc.getHeight()-1);
            case E:
                if (tilesheetCoordHolder != null) tilesheetCoordHolder[0] = 1;
                return new Vec2I(sc.getWidth()-1, offset+1);
            case W:
                if (tilesheetCoordHolder != null) tilesheetCoordHolder[0] = 2;
                return new Vec2I(0, offset+1);
        }
        throw new GeneratorException("Room link in silly direction");
    }

    protected void applyLink(Scene sc, Direction edge, int offset, RoomLinkKind kind)
            throws RetryException {
        // A null kind means the direction has no link, so the scene is left unchanged.
        if (kind == null) return;

        // Single-cell array used as an out-parameter for the per-edge base index.
        int[] coord = {0};
        Vec2I pos = getLinkPosition(sc, edge, offset, coord);
        int x = pos.x, y = pos.y;
        int sc_x = coord[0];

        boolean doorFrame = true;

        switch (kind) {
            case NORMAL:
            case EQUIPMENT_LOCK:
            case DUNGEON_ENTRY:
            case OPEN_OUT:
            case OPEN_IN:
                // A puzzle lock takes priority over a mob lock. An unlocked door drops the
                // per-edge base entirely and becomes index 0.
                if (puzzleLocked.contains(edge))
                    sc_x += 64;    // open door with puzzle switch
                else if (mobLocked)
                    sc_x += 42;    // mobs locked
                else
                    sc_x = 0; // open door
                break;
            case BLUE_LOCK:
                sc_x += 58;
                break;
            case GREEN_LOCK:
                sc_x += 53;
                break;
            case RED_LOCK:
                sc_x += 48;
                break;
            case HIDDEN:
                sc_x += 21;
                doorFrame = false;
                break;
            default:
                throw new GeneratorException("Unknown room link kind");
        }

        // A dungeon entry with a non-zero entranceKind keeps its wall tile, because that entry is
        // a ladder placed on the floor instead.
        if (kind != RoomLinkKind.DUNGEON_ENTRY || params.entranceKind == 0)
            sc.setBlock(x, y, sc_x);

        // Adds extras after the door tile is written. EQUIPMENT_LOCK has no break, so it falls
        // through to the frame step, using the result of placeEquipmentLockLink as doorFrame.
        // HIDDEN and any other kind take the default and get no frame.
        switch (kind) {
            case EQUIPMENT_LOCK:
                doorFrame = placeEquipmentLockLink(sc, edge, x, y);
            case NORMAL:
            case BLUE_LOCK:
            case GREEN_LOCK:
            case RED_LOCK:
                if (doorFrame)
                    placeDoorFrame(sc, edge, x, y);
                break;
            case DUNGEON_ENTRY:
                placeDungeonEntryLink(sc, edge, y);
                break;
            case OPEN_IN:
            case OPEN_OUT:
                placeOpenEdge(sc, edge, kind);
                break;
            default:
                // No other special cases in which to act
        }
    }

    /**
     * Calls swapBlock on the two tiles beside the door along its wall, with an index pair chosen
     * per edge. Any direction other than the four cardinals does nothing.
     */
    private void placeDoorFrame(Scene sc, Direction edge, int x, int y) {
        switch (edge) {
            case N:
                sc.swapBlock(x-1, y, 7, 93);
                sc.swapBlock(x+1, y, 7, 92);
                break;
            case S:
                sc.swapBlock(x-1, y, 2, 87);
                sc.swapBlock(x+1, y, 2, 86);
                break;
            case E:
                sc.swapBlock(x, y-1, 4, 88);
                sc.swapBlock(x, y+1, 4, 89);
                break;
            case W:
                sc.swapBlock(x, y-1, 5, 90);
                sc.swapBlock(x, y+1, 5, 91);
                break;
            default:
                break;
        }
    }

    /**
     * Clears every wall tile of the edge to index 0 except the two corners, then clears one corner
     * and corrects the tile of the other. S falls through to N after moving to the bottom row and
     * flipping which corner opens; E does the same into W. For example, OPEN_OUT on N clears
     * (width-1,0) and fixes (0,0), while OPEN_OUT on S clears the bottom-left corner instead.
     */
    private void placeOpenEdge(Scene sc, Direction edge, RoomLinkKind kind) {
        assert(kind == RoomLinkKind.OPEN_IN || kind == RoomLinkKind.OPEN_OUT);
        int x = 0;
        int y = 0;
        int open = (kind == RoomLinkKind.OPEN_OUT ? 1 : 0);

        switch (edge) {
            case S:
                y = sc.getHeight()-1;
                open = 1 - open;
            case N:
                for (int i = 1; i < sc.getWidth()-1; ++i) {
                    sc.setBlock(i, y, 0);
                }
                // Either left or right corner open
                sc.setBlock(open*(sc.getWidth()-1), y, 0);
                // Fix up the tile of the other corner
                fixupOpenEdgeCornerNS(sc, (1-open)*(sc.getWidth()-1), y);
                break;
            case E:
                x = sc.getWidth()-1;
                open = 1 - open;
            case W:
                // For W, OPEN_OUT gives openEdge 0, which clears the top-left corner and fixes the
                // bottom one. For E, the earlier flip makes OPEN_OUT clear the bottom-right corner
                // and fix the top-right one.
                int openEdge = 1 - open;
                for (int j = 1; j < sc.getHeight()-1; ++j) {
                    sc.setBlock(x, j, 0);
                }
                sc.setBlock(x, openEdge * (sc.getHeight()-1), 0);
                fixupOpenEdgeCornerWE(sc, x, (1-openEdge)*(sc.getHeight()-1));
                break;
            default:
                break;
        }
    }

    /**
     * Works on the zero-based form of the tile index (stored value minus one) and remaps only the
     * listed values, using cx to tell the left corner from the right. The index is written back,
     * in stored form, only if it changed. For example, stored index 2 at cx 0 becomes stored index
     * 3.
     */
    private void fixupOpenEdgeCornerNS(Scene scene, int cx, int cy) {
        Block blk = scene.getBlock(cx, cy);
        int index = blk.getIndex()-1;
        switch (index) {
            case 1:
                if (cx == 0)
                    index = 2;
                else
                    index = 0;
                break;
            case 6:
                if (cx == 0)
                    index = 7;
                else
                    index = 5;
                break;
            case 8:
            case 10:
                index = 4;
                break;
            case 9:
            case 11:
                index = 3;
                break;
        }
        if (index != blk.getIndex()-1)
            blk.setIndex(index+1);
    }

    /**
     * Same remapping scheme as the north/south version, except that cy picks between the top and
     * bottom corner.
     */
    private void fixupOpenEdgeCornerWE(Scene scene, int cx, int cy) {
        Block blk = scene.getBlock(cx, cy);
        int index = blk.getIndex()-1;
        switch (index) {
            case 3:
                if (cy == 0)
                    index = 5;
                else
                    index = 0;
                break;
            case 4:
                if (cy == 0)
                    index = 7;
                else
                    index = 2;
                break;
            case 8:
            case 9:
                index = 6;
                break;
            case 10:
            case 11:
                index = 1;
                break;
        }
        if (index != blk.getIndex()-1)
            blk.setIndex(index+1);
    }

    /**
     * Sets three tiles to index: the tile one step inward from the door, plus the tiles reached
     * from it by d.nextClockwise() and by the opposite of that direction.
     */
    private void place3InFrontOfDoor(Scene sc, Direction edge, int x, int y, int index) {
        Direction d = edge.opposite();
        sc.setBlock(x+d.x, y+d.y, index);
        Direction d2 = d.nextClockwise();
        sc.setBlock(x+d.x+d2.x, y+d.y+d2.y, index);
        Direction d3 = d2.opposite();
        sc.setBlock(x+d.x+d3.x, y+d.y+d3.y, index);
    }

    /**
     * Builds a block mapping for this scene and writes the legend form of the mapping's "glitch"
     * block at (x, y).
     */
    public void placeGlitch(Scene scene, int x, int y) {
        DungeonBlockMapping mapping = new DungeonBlockMapping(scene, this);
        scene.setBlock(x, y, mapping.toLegend(scene.makeBlockId(x, y), x, y,
                mapping.getBlock("glitch")));
    }

    private void place3GlitchesInFrontOfDoor(Scene sc, Direction edge, int x, int y) {
        Direction d = edge.opposite();
        placeGlitch(sc, x+d.x, y+d.y);
        Direction d2 = d.nextClockwise();
        placeGlitch(sc, x+d.x+d2.x, y+d.y+d2.y);
        Direction d3 = d2.opposite();
        placeGlitch(sc, x+d.x+d3.x, y+d.y+d3.y);
    }

    /**
     * Adds a per-edge amount to the lock block index: N adds 3, E adds 1, W adds 2, and S or O add
     * 0. O lets the "single" lock kind skip the rotation. A result from 75 to 79 inclusive is
     * written as a glitch legend block; for example, base 74 on N gives 77, which becomes a
     * glitch.
     */
    private void placeEquipmentLockDoor(Scene sc, Direction edge, int x, int y, int index) {
        switch (edge) {
            case N:
                index += 3;
                break;
            case S:
            case O:
                index += 0;
                break;
            case E:
                index += 1;
                break;
            case W:
                index += 2;
                break;
            default:
                throw new GeneratorException("Room link in silly direction");
        }

        if (index >= 75 && index <= 79) {
            // Legend block
            DungeonBlockMapping mapping = new DungeonBlockMapping(sc, this);
            sc.setBlock(x, y, mapping.toLegend(sc.makeBlockId(x, y), x, y, mapping.getBlock("glitch")));
        } else {
            sc.setBlock(x, y, index);
        }
    }

    private boolean placeEquipmentLockLink(Scene sc, Direction edge, int x, int y) {
        // The lock config is keyed by the equipment key's item id. When the room style is CORRIDOR
        // and the lock has a "corridor" entry, that entry replaces it.
        JSON lock = getConfig().get("locks").opt(getEquipmentKey().id());
        // The return value becomes doorFrame in applyLink. A missing lock returns false, and also
        // fails this assertion when assertions are enabled.
        assert lock != null : "Equipment has no lock";
        if (lock == null)
            return false;
        if (roomStyle == RoomStyle.CORRIDOR && lock.has("corridor"))
            lock = lock.get("corridor");
        String lockKind = lock.getString("kind");
        BlockRegistry br = Assets.getInstance().getRegistry(BlockRegistry.class);

        // The "infront", "single" and "single+dir" kinds place the configured block and then
        // return the lock's "frame" flag. "glitch" always returns true, so the door always gets a
        // frame. An unknown kind returns false.
        if (lockKind.equals("infront")) {
            place3InFrontOfDoor(sc, edge, x, y, br.get(lock.getString("block")).getIndex());

        } else if (lockKind.equals("single")) {
            placeEquipmentLockDoor(sc, Direction.O, x, y, br.get(lock.getString("block")).getIndex());

        } else if (lockKind.equals("single+dir")) {
            placeEquipmentLockDoor(sc, edge, x, y, br.get(lock.getString("block")).getIndex());

        } else if (lockKind.equals("glitch")) {
            place3GlitchesInFrontOfDoor(sc, edge, x, y);
            return true;

        } else {
            assert false : "Unknown lock kind";
            return false;
        }

        return lock.getBoolean("frame");
    }

    /**
     * Limits each attempt to one ladder. newAttempt resets it.
     */
    private boolean ladderPlaced = false;

    protected void placeDungeonEntryLink(Scene sc, Direction edge, int y)
            throws RetryException {
        // With a loot tier set, the cave entrance script is registered on scene load on every
        // call, including when the default wall entry is used.
        if (params.lootTier != null) {
            sc.addOnSceneLoad(new ScriptHook(sc, getConfig().get("scripts").getString("caveEntrance")));
        }

        if (params.entranceKind == 0) {
            placeDefaultDungeonEntryLink(sc, edge, y);
            return;
        }

        if (ladderPlaced) return;

        // Throws RetryException when no non-blocking floor exists, which restarts the whole
        // attempt.
        List<Vec2I> floor = getAccessibleNonBlockingFloorPositions(sc);
        Vec2I c = RandUtil.uniformChoice(getRandom(), floor);

        Block blk = sc.getBlock(c.x, c.y);
        blk.reset(params.entranceKind);

        // Records the ladder's tile center in the shared params as the redirect position.
        params.redirectPos = new Vec2D(c.x + 0.5, c.y + 0.5);

        if (getParams().exit != null) {
            blk.setOnPlayerTouch(new ScriptHook(blk, getConfig().get("scripts").getString("ladderExitTeleport"),
                    getParams().exit).withIcon(new Spriter("actions", 4)));
        }
        blk.setOnSceneLoad(
                new ScriptHook(blk, getConfig().get("scripts").getString("ladderEnterRoom")));

        ladderPlaced = true;

        // The warp targets a floor tile next to the ladder, or the ladder tile itself when
        // floorNextTo finds no such tile.
        setupWarp(sc, floorNextTo(sc, c));
    }

    /**
     * Starts from a random cardinal direction and turns clockwise for up to CARDINALS.length
     * tries. Returns the center of the first neighbour that is in bounds and is floor.
     */
    protected Vec2D floorNextTo(Scene sc, Vec2I c) {
        // Find a position adjacent to c that is floor, for the auto-redirect position
        Direction dir = RandUtil.uniformChoice(getRandom(), Direction.CARDINALS);
        for (int i = 0; i < Direction.CARDINALS.length; ++i) {
            Vec2I c2 = c.add(dir);
            if (c2.x >= 0 && c2.y >= 0 && c2.x < sc.getWidth() && c2.y < sc.getHeight() && sc.getBlockBounded(c2.x, c2.y).isFloor()) {
                return new Vec2D(c2.x + 0.5, c2.y + 0.5);
            }
            dir = dir.nextClockwise();
        }

        return new Vec2D(c.x + 0.5, c.y + 0.5);
    }

    /**
     * Opens a two-tile gap at columns width/2-1 and width/2 of row y; for width 20 these are x 9
     * and 10. Each tile is reset to index 0 and, when an exit is set, gets a push script that
     * leaves the dungeon. Ledge-like neighbours on either side then get a per-edge replacement
     * index. The warp arrives at (width/2, height-1) using integer division, so a 20x11 scene
     * gives (10,10).
     */
    protected void placeDefaultDungeonEntryLink(Scene sc, Direction edge, int y) {
        sc.setSceneLink(edge, sc.getSceneLink(edge), false);

        setupWarp(sc, new Vec2D(sc.getWidth() / 2, sc.getHeight() - 1));

        for (int x = sc.getWidth()/2 - 1; x < sc.getWidth()/2 + 1; ++x) {
            Block blk = sc.getBlock(x, y);
            blk.reset(0);
            if (getParams().exit != null) {
                blk.setOnPlayerPush(new ScriptHook(blk, getConfig().get("scripts").getString("dungeonExit"),
                        getParams().exit));
            }
            if (edge == Direction.N) {
                Block left = sc.getBlockBounded(x - 1, y);
                if (isLedge(left)) {
                    left.setIndex(8);
                }
                Block right = sc.getBlockBounded(x + 1, y);
                if (isLedge(right)) {
                    right.setIndex(6);
                }
            } else if (edge == Direction.E) {
                Block left = sc.getBlockBounded(x, y - 1);
                if (isLedge(left)) {
                    left.setIndex(6);
                }
                Block right = sc.getBlockBounded(x, y + 1);
                if (isLedge(right)) {
                    right.setIndex(1);
                }
            } else if (edge == Direction.S) {
                Block left = sc.getBlockBounded(x - 1, y);
                if (isLedge(left)) {
                    left.setIndex(3);
                }
                Block right = sc.getBlockBounded(x + 1, y);
                if (isLedge(right)) {
                    right.setIndex(1);
                }
            } else if (edge == Direction.W) {
                Block left = sc.getBlockBounded(x, y - 1);
                if (isLedge(left)) {
                    left.setIndex(8);
                }
                Block right = sc.getBlockBounded(x, y + 1);
                if (isLedge(right)) {
                    right.setIndex(3);
                }
            }
        }
    }

    /**
     * Compares the block's property id with three fixed names; any other id is not a ledge.
     */
    private boolean isLedge(Block blk) {
        return blk.getProperties().id().equals("ledge") ||
               blk.getProperties().id().equals("straight_ledge") ||
               blk.getProperties().id().equals("doorframe");
    }


    /**
     * Only rooms with a parent may be spatialized; the root room never is.
     */
    protected boolean allowDecay() {
        return room.getParent() != null;
    }

    protected void newAttempt() {
        ladderPlaced = false;
    }

    /**
     * Each attempt restores the links, rebuilds the scene from scratch and runs the steps in a
     * fixed order. Open edges are cut before the style is applied and the other doors after it,
     * and mobs are placed last so that the floor lists reflect doors, safe zones and entrances.
     */
    @Override
    protected void generateMainImpl(Scene sc) {
        int failsafe = 0;

        // Snapshot of the links taken before any attempt, so every retry starts from the same link
        // kinds.
        Map<Direction,RoomLinkKind> memLinks = new EnumMap<Direction, RoomLinkKind>(links);

        while (true) {
            newAttempt();
            links.clear();
            links.putAll(memLinks);

            try {
                super.generateMainImpl(sc);
                applyOpenEdges(sc);
                decorate(sc);
                applyLinks(sc);
                applyPuzzleMobLocks(sc);

                if (allowDecay() && shouldSpatialize()) {
                    // The spatialized generator is handed this generator's own link, offset and
                    // mapping objects by reference, not copies, and then runs on the same scene.
                    SpatializedDungeonRoomGenerator sg = new SpatializedDungeonRoomGenerator(
                            getRandom(), getExtraData(), getRoom());
                    sg.linkedEdges = linkedEdges;
                    sg.links = links;
                    sg.linkOffsets = linkOffsets;
                    sg.itemValues = itemValues;
                    sg.symbolMapping = symbolMapping;
                    sg.nullStyleAndSpread(sc);
                }

                placeAuxEntrances(sc);

                placeMobs(sc);

                // The room script receives the dungeon level, the room item's symbol value (or
                // null), keyLevel, and whether this room holds the equipment key.
                sc.addOnSceneLoad(new ScriptHook(sc, "scripts.DungeonRoom",
                        extraData.params.level,
                        room.getItem() == null ? null : room.getItem().getValue(),
                        keyLevel, isEquipmentKeyRoom()));

                break;
            } catch (RetryException e) {
                // Any RetryException from the steps above restarts the loop. With assertions
                // enabled, the 201st caught retry fails this assertion.
                assert(failsafe++ < 200);
            }
        }
    }

    /**
     * Corridor rooms always spatialize; any other style does so on a coin flip.
     */
    protected boolean shouldSpatialize() {
        return roomStyle == RoomStyle.CORRIDOR || getRandom().nextBoolean();
    }

    /**
     * Creates a 20x11 redirect scene whose id is built from the current number of warps, registers
     * it in the map, and records it in extraData.warps under the destination scene id.
     */
    protected void setupWarp(Scene dest, Vec2D redirectTarget) {
        GameMap map = extraData.map;
        String id = map.makeSceneId("warp" + Integer.toString(extraData.warps.size()));
        RedirectScene sc = new RedirectScene(id, 20, 11, dest.id);
        sc.setRedirectPosition(redirectTarget);
        map.putScene(sc);
        extraData.warps.put(dest.id, new ISceneMappingLinks.WarpInfo(id, true));
    }

    /**
     * An alt exit needs both a roof entrance and a configured alt exit target.
     */
    public boolean isAltExit() {
        return isRoofEntrance() && params.altExit != null;
    }

    /**
     * The alt exit is placed before the roof entrance, and both add safe zones. A boss parent room
     * also gets a warp and a respawn point on a random floor tile away from doors. It throws
     * RetryException when no such tile remains.
     */
    protected void placeAuxEntrances(Scene sc) throws RetryException {
        if (isRoofEntrance()) {
            if (isAltExit()) {
                placeAltExit(sc);
            }
            placeRoofEntrance(sc);
        }

        if (isBossParent()) {
            List<Vec2I> floorPosns = getAccessibleFloorPositions(sc);
            removePosnsNearDoors(floorPosns, sc);
            if (floorPosns.size() == 0)
                throw new RetryException();
            Vec2I posn = RandUtil.uniformChoice(getRandom(), floorPosns);
            setupWarp(sc, new Vec2D(posn.x + 0.5, posn.y + 0.5));
            sc.setRespawnPos(new Vec2D(posn.x+0.5, posn.y+0.5));
            safeZones.add(posn);
        }
    }

    /**
     * Unlike the alt exit, this changes no tile. It only registers a redirect scene that lands on
     * a random accessible floor tile away from doors, and marks that tile as a safe zone.
     */
    protected void placeRoofEntrance(Scene sc) throws RetryException {
        List<Vec2I> floorPosns = getAccessibleFloorPositions(sc);
        removePosnsNearDoors(floorPosns, sc);
        if (floorPosns.size() == 0)
            throw new RetryException();
        Vec2I posn = RandUtil.uniformChoice(getRandom(), floorPosns);

        GameMap map = extraData.map;
        String id = map.makeSceneId("roof-entrance");
        RedirectScene sc2 = new RedirectScene(id, 20, 11, sc.id);
        sc2.setRedirectPosition(new Vec2D(posn.x + 0.5, posn.y + 0.5));
        map.putScene(sc2);

        safeZones.add(posn);
    }

    /**
     * Chooses non-blocking floor away from doors, registers a redirect scene landing there, turns
     * the tile into index 111 with a touch script that leads to params.altExit, and adds a warp
     * next to it.
     */
    protected void placeAltExit(Scene sc) throws RetryException {
        List<Vec2I> floorPosns = getAccessibleNonBlockingFloorPositions(sc);
        removePosnsNearDoors(floorPosns, sc);
        if (floorPosns.size() == 0)
            throw new RetryException();
        Vec2I posn = RandUtil.uniformChoice(getRandom(), floorPosns);

        GameMap map = extraData.map;
        String id = map.makeSceneId("altEntrance");
        RedirectScene sc2 = new RedirectScene(id, 20, 11, sc.id);
        sc2.setRedirectPosition(new Vec2D(posn.x + 0.5, posn.y + 0.5));
        map.putScene(sc2);

        Block blk = sc.getBlock(posn.x, posn.y);
        blk.reset(111);
        blk.setOnPlayerTouch(
                new ScriptHook(blk, getConfig().get("scripts").getString("dungeonAltExit"),
                        params.altExit).withIcon(new Spriter("actions", 4)));

        // The alt cave entrance script is added only when the south link is not the dungeon entry.
        if (getLink(Direction.S) != RoomLinkKind.DUNGEON_ENTRY)
            sc.addOnSceneLoad(new ScriptHook(
                    sc, getConfig().get("scripts").getString("altCaveEntrance")));

        safeZones.add(posn);

        setupWarp(sc, floorNextTo(sc, posn));
    }

    /**
     * Keeps accessible floor tiles for which hasUntouchingNeighbors is false, and throws
     * RetryException when none are left.
     */
    protected List<Vec2I> getAccessibleNonBlockingFloorPositions(Scene sc)
            throws RetryException {
        List<Vec2I> floor = getAccessibleFloorPositions(sc);

        List<Vec2I> nonBlockingFloor = new ArrayList<Vec2I>();
        for (Vec2I posn: floor) {
            if (!TilePlacementHelper.hasUntouchingNeighbors(sc, posn))
                nonBlockingFloor.add(posn);
        }
        if (nonBlockingFloor.size() == 0)
            throw new RetryException();

        return nonBlockingFloor;
    }

    /**
     * Handles only OPEN_IN and OPEN_OUT links. generateMainImpl calls this before decorate, while
     * every other link kind waits for applyLinks.
     */
    protected void applyOpenEdges(Scene sc) throws RetryException {
        for (Direction edge: getLinks()) {
            RoomLinkKind kind = getLink(edge);
            if (kind == RoomLinkKind.OPEN_IN || kind == RoomLinkKind.OPEN_OUT)
                applyLink(sc, edge, getLinkOffset(edge), kind);
        }
    }

    /**
     * The offset can be unboxed safely here, because addLink always stores an offset for every
     * direction it puts in links.
     */
    protected void applyLinks(Scene sc) throws RetryException {
        for (Direction edge: getLinks()) {
            int offset = getLinkOffset(edge);
            RoomLinkKind kind = getLink(edge);
            if (kind != RoomLinkKind.OPEN_IN && kind != RoomLinkKind.OPEN_OUT)
                applyLink(sc, edge, offset, getLink(edge));
        }

    }

    /**
     * Scans each wall for floor tiles whose index is not 175 and turns each one into a NORMAL door
     * at that spot, passing the coordinate minus one because getLinkPosition adds one back.
     * Because NORMAL doors pick the puzzle-lock or mob-lock tile, every gap becomes a locked door.
     * For example, a floor tile at (5,0) on the north wall becomes applyLink(N, 4).
     */
    protected void applyPuzzleMobLocks(Scene sc) throws RetryException {
        boolean placed = false;

        // N and S walls
        for (int x = 0; x < sc.getWidth(); ++x) {
            if ((mobLocked || puzzleLocked.contains(Direction.N)) && getLink(Direction.N) != RoomLinkKind.DUNGEON_ENTRY &&
                    sc.getBlock(x, 0).isFloor() && sc.getBlock(x, 0).getIndex() != 175) {
                applyLink(sc, Direction.N, x-1, RoomLinkKind.NORMAL);
                placed = true;
            }
            if ((mobLocked || puzzleLocked.contains(Direction.S)) && getLink(Direction.S) != RoomLinkKind.DUNGEON_ENTRY &&
                    sc.getBlock(x, sc.getHeight()-1).isFloor() && sc.getBlock(x, sc.getHeight()-1).getIndex() != 175) {
                applyLink(sc, Direction.S, x-1, RoomLinkKind.NORMAL);
                placed = true;
            }
        }

        // W and E walls
        for (int y = 0; y < sc.getHeight(); ++y) {
            if ((mobLocked || puzzleLocked.contains(Direction.W)) && getLink(Direction.N) != RoomLinkKind.DUNGEON_ENTRY &&
                    sc.getBlock(0, y).isFloor() && sc.getBlock(0, y).getIndex() != 175) {
                applyLink(sc, Direction.W, y-1, RoomLinkKind.NORMAL);
                placed = true;
            }
            if ((mobLocked || puzzleLocked.contains(Direction.E)) && getLink(Direction.N) != RoomLinkKind.DUNGEON_ENTRY &&
                    sc.getBlock(sc.getWidth()-1, y).isFloor() && sc.getBlock(sc.getWidth()-1, y).getIndex() != 175) {
                applyLink(sc, Direction.E, y-1, RoomLinkKind.NORMAL);
                placed = true;
            }
        }
    }

    /**
     * roomStyle is stored before the style is applied, so placeEquipmentLockLink, which runs later
     * in applyLinks, can check whether the style is CORRIDOR.
     */
    protected void decorate(Scene sc) throws RetryException {
        roomStyle = chooseRoomStyle(room);
        roomStyle.apply(this, sc);
    }

    /**
     * Reads the four neighbours without bounds checks. Callers pass only positions from
     * getAccessibleFloorPositions, which are at least two tiles from every edge.
     */
    private boolean floorIsBorderingWall(Scene sc, int x, int y) {
        return !sc.getBlock(x-1, y).isWalkable() ||
               !sc.getBlock(x+1, y).isWalkable() ||
               !sc.getBlock(x, y-1).isWalkable() ||
               !sc.getBlock(x, y+1).isWalkable();
    }

    /**
     * A non-negative symbol value generates one item for every itemValues entry with that value,
     * so it can yield several items. Negative values map to the bonus item, the hidden item or the
     * dungeon map, or to nothing. Values -1 through -6 that match no named symbol are ignored, and
     * anything else fails an assertion.
     */
    protected List<GameItem> getRoomKeyItems() {
        List<GameItem> items = new ArrayList<GameItem>(1);
        Symbol item = room.getItem();
        if (item == null) return items;
        if (item.getValue() >= 0) {
            for (Map.Entry<String,Integer> entry: itemValues.entrySet()) {
                if (entry.getValue().equals(item.getValue()))
                    items.add(ItemRegistry.generate(entry.getKey()));
            }
        } else if (item.equals(DungeonMapGenerator.ITEM_BONUS_EQUIP)) {
            items.add(ItemRegistry.generate(params.bonusItem.id()));
        } else if (item.equals(DungeonMapGenerator.ITEM_HIDDEN_EQUIP)) {
            items.add(ItemRegistry.generate(params.hiddenItem.id()));
        } else if (item.equals(DungeonMapGenerator.SOKOBAN_PUZZLE) || item.equals(DungeonMapGenerator.ITEM_HIDDEN_CAVE)) {
            // Nothing to place
        } else if (item.equals(DungeonMapGenerator.ITEM_MAP)) {
            items.add(ItemRegistry.generate("DUNGEON_MAP"));
        } else {
            switch (item.getValue()) {
                case -6:
                case -5:
                case -4:
                case -3:
                case -2:
                case -1:
                    break;
                default:
                    assert false : "Unknown item";
            }
        }
        return items;
    }

    /**
     * Index 40 is the tile placeMobs writes under each pickup, so those tiles still count as floor
     * here.
     */
    protected boolean isFloor(Block block) {
        switch (block.getIndex()) {
            case 0:
            case 40:
            case 41:
                return true;
            default:
                return false;
        }
    }

    /**
     * Collects floor tiles with x from 2 to width-3 and y from 2 to height-3; in a 20x11 scene
     * that is x 2..17 and y 2..8. This version never throws, and it returns an empty list when the
     * room has no such floor.
     */
    protected List<Vec2I> getAccessibleFloorPositions(Scene sc)
            throws RetryException {
        List<Vec2I> floor = new ArrayList<Vec2I>();

        for (int x = 1; x < sc.getWidth()-1; ++x)
            for (int y = 1; y < sc.getHeight()-1; ++y)
                if (isFloor(sc.getBlock(x, y))) {
                    Vec2I pos = new Vec2I(x, y);
                    if (x > 1 && x < sc.getWidth()-2 && y > 1 && y < sc.getHeight()-2)
                        floor.add(pos);
                }

        return floor;
    }

    /**
     * Uses the loot tier, or 0 when there is none, as an index into the biome's drop pools,
     * clamped to the last pool. For example, tier 5 with 3 pools picks index 2. Returns null when
     * the biome lists no pools.
     */
    protected String getDropPool() {
        int tier = (params.lootTier != null ? params.lootTier : 0);
        Biome biome = Assets.getInstance().getRegistry(BiomeRegistry.class).get(
                params.theme.getBiomeId());
        List<String> tiers = biome.getDropPools();
        if (tiers.size() == 0)
            return null;
        if (tier >= tiers.size()) tier = tiers.size() - 1;
        return tiers.get(tier);
    }

    /**
     * Binds GoodiePlacer to one scene and its floor list, using the loot scripts from the config
     * and this room's drop pool.
     */
    protected class DungeonGoodiePlacer extends GoodiePlacer {
        private Scene sc;
        private List<Vec2I> floorPosns;

        public DungeonGoodiePlacer(Scene sc, List<Vec2I> floorPosns) {
            super(DungeonRoomGenerator.this.getConfig().get("scripts").getString("lootOnLootScript"),
                    DungeonRoomGenerator.this.getConfig().get("scripts").getString("lootOnEnemiesDefeatedScript"),
                    DungeonRoomGenerator.this.getDropPool());
            this.sc = sc;
            this.floorPosns = floorPosns;
        }

        @Override
        protected Set<Vec2I> getUsableFloor() {
            // Returns a new set of copied positions each time, so the placer's use of it never
            // changes the caller's floor list.
            Set<Vec2I> usableFloor = new Vec2ISet();
            for (Vec2I pos: floorPosns) {
                usableFloor.add(new Vec2I(pos.x, pos.y));
            }
            return usableFloor;
        }

        @Override
        protected Block getBlock(Vec2I pos) {
            return sc.getBlock(pos.x, pos.y);
        }

        @Override
        protected Random getRandom() {
            return DungeonRoomGenerator.this.getRandom();
        }

        @Override
        protected boolean inAreaRange(Vec2I pos) {
            return pos.x >= 0 && pos.y >= 0 &&
                    pos.x < sc.getWidth() && pos.y < sc.getHeight();
        }

        /**
         * Takes the key item required by the block and asks playerHas, so keys the player will
         * hold on the way to this room also count.
         */
        @Override
        protected boolean destroyerItemObtained(Block blk) {
            GameItem itemRequired = CommonKeys.getKey(blk);
            assert(itemRequired != null);
            return playerHas(itemRequired);
        }
    }

    protected void addRandomCave(final Scene sc, List<Vec2I> floorPosns, List<Vec2I> wallPosns) {
        // The cave manager is shared, so every field it reads is set from this room's state before
        // each request.
        CaveManager cm = extraData.caveManager;
        assert(keyLevel != -1);
        cm.keyLevel = keyLevel;
        cm.worldKeyLevel = params.worldKeyLevel;
        // Raises the world key level by one only when it is below 2; for example 0 becomes 1, 1
        // becomes 2, and 2 stays 2.
        if (params.worldKeyLevel < 2)
            ++cm.worldKeyLevel;
        cm.playerHas = params.playerHas;
        cm.eqKey = params.equipmentKey;

        // Difficulty is the dungeon's difficulty plus 0.125, capped at 1.0, so 0.9 becomes 1.0.
        // When no difficulty is set it is 0.5. Tier is forced to 0 only when there is no loot
        // tier; otherwise the manager's existing tier is left as it is.
        if (params.difficulty != null) {
            cm.difficulty = params.difficulty;
            cm.difficulty += 0.125;
            cm.difficulty = Math.min(1.0, cm.difficulty);
        } else {
            cm.difficulty = 0.5;
        }
        if (params.lootTier == null) {
            cm.tier = 0;
        }

        GoodiePlacer placer = new DungeonGoodiePlacer(sc, floorPosns) {
            @Override
            protected Set<Vec2I> getUsableFloor() {
                // Narrows the usable floor to tiles where hasUntouchingNeighbors is false and
                // hasNeighboringFloor is true.
                Set<Vec2I> usableFloor = super.getUsableFloor();
                Set<Vec2I> nonAdjacentFloor = new Vec2ISet();
                for (Vec2I posn: usableFloor) {
                    if (!TilePlacementHelper.hasUntouchingNeighbors(sc, posn) &&
                        TilePlacementHelper.hasNeighboringFloor(sc, posn))
                        nonAdjacentFloor.add(posn);
                }
                return nonAdjacentFloor;
            }

            @Override
            protected boolean placeLoot(final Vec2I pos, final boolean blocking) {
                final Block blk = sc.getBlock(pos.x, pos.y);
                // A blocking spot is turned into index 110 right away. Its script is attached only
                // later, when the cave manager calls back with the placed cave: a touch teleport
                // for a blocking tile, or a loot script for a breakable one.
                if (blocking) {
                    blk.reset(110);
                }
                cm.requestCaveTeleport(sc, pos, 110, blocking, new CaveManager.ICallback() {
                    @Override
                    public void placed(Scene caveSc, Vec2I caveSpawn, int index, DeferredBlueprint db, String dimId) {
                        if (blocking) {
                            blk.setOnPlayerTouch(new ScriptHook(blk,
                                    getConfig().get("scripts").getString("ladderDownTeleport"),
                                    db, dimId).withIcon(new Spriter("actions", 4)));
                        } else {
                            blk.setOnLoot(new ScriptHook(blk,
                                    getConfig().get("scripts").getString("ladderDownInsideBreakable"), db, dimId));
                        }

                    }
                });
                return true;
            }
        };

        // The chosen spot is removed from both lists so that later placements in placeMobs cannot
        // reuse it.
        Vec2I posn = placer.placeLoot();
        if (posn != null) {
            floorPosns.remove(posn);
            wallPosns.remove(posn);
        }
    }

    protected void addRandomLoot(Scene sc, List<Vec2I> floorPosns, List<Vec2I> wallPosns) {
        GoodiePlacer placer = new DungeonGoodiePlacer(sc, floorPosns);
        Vec2I posn = placer.placeLoot();
        if (posn != null) {
            floorPosns.remove(posn);
            wallPosns.remove(posn);
        }
    }

    protected void addRandomNPC(Scene sc, List<Vec2I> floorPosns, List<Vec2I> wallPosns) {
        // Turning off destructible and water spots leaves only floor spots, which is what the
        // assertion in placeLoot relies on.
        GoodiePlacer placer = new DungeonGoodiePlacer(sc, floorPosns) {
            @Override
            protected Vec2I findDestructibleForLoot() {
                return null;
            }

            @Override
            protected Vec2I findWaterForLoot() {
                return null;
            }

            @Override
            protected boolean placeLoot(Vec2I pos, boolean blocking) {
                // NPCs are only placed on floor
                assert(blocking);
                // The NPC id includes a random long, so several cave NPCs in one scene get
                // distinct ids.
                NPCMob npc = new NPCMob(sc.makeMobId("cavenpc-" + Long.toString(getRandom().nextLong())));
                JSON npcScripts = getConfig().get("scripts").get("randomCaveNPCs");
                // The loot tier picks a row of NPC scripts, clamped to the last row, and one
                // script is chosen at random from that row.
                int tier = (params.lootTier == null ? 0 : params.lootTier);
                if (tier >= npcScripts.size()) tier = npcScripts.size() - 1;
                npc.setScript(new ScriptHook(
                        npc, RandUtil.choice(getRandom(), npcScripts.get(JSONUtil.cSelection(JSON.cString), tier)),
                        getDropPool()));
                sc.addMob(npc);
                npc.setPosition(new Vec2D(pos.x + 0.5, pos.y + 0.5));
                return true;
            }
        };
        Vec2I posn = placer.placeLoot();
        if (posn != null) {
            floorPosns.remove(posn);
            wallPosns.remove(posn);
        }
    }

    protected void addRandomPet(final Scene sc, List<Vec2I> floorPosns, List<Vec2I> wallPosns) {
        // Like the NPC placer, this allows only floor spots. It creates a random starter pet,
        // builds its mob and links the pet back to that mob.
        GoodiePlacer placer = new DungeonGoodiePlacer(sc, floorPosns) {
            @Override
            protected Vec2I findDestructibleForLoot() {
                return null;
            }

            @Override
            protected Vec2I findWaterForLoot() {
                return null;
            }

            @Override
            protected boolean placeLoot(Vec2I pos, boolean blocking) {
                // Pets are only placed on floor
                assert(blocking);
                Pet.Kind kind = Pet.Kind.getRandomStarter(getRandom());
                Pet pet = new Pet(kind);
                Mob mob = pet.createMob(sc);
                pet.setParent(mob);
                mob.setPosition(new Vec2D(pos.x + 0.5, pos.y + 0.5));
                sc.addMob(mob);
                return true;
            }
        };
        Vec2I posn = placer.placeLoot();
        if (posn != null) {
            floorPosns.remove(posn);
            wallPosns.remove(posn);
        }
    }

    /**
     * Keeps only positions farther than 4 from every safe zone. The list is rebuilt in place so
     * that the caller's reference sees the result. For example, with a safe zone at (5,5), (8,5)
     * is removed and (10,5) is kept.
     */
    protected void removePosnsNearSafeZones(List<Vec2I> poss) {
        if (safeZones.size() == 0) return;

        List<Vec2I> ret = new ArrayList<Vec2I>();
        for (Vec2I pos: poss) {
            boolean ok = true;
            for (Vec2I z: safeZones) {
                if (pos.distance(z) <= 4) {
                    ok = false;
                    break;
                }
            }
            if (ok) ret.add(pos);
        }
        poss.clear();
        poss.addAll(ret);
    }

    protected void removePosnsNearDoors(List<Vec2I> poss, Scene sc) {
        // The y step of height-1 visits only row 0 and the bottom row. For each of those wall
        // tiles that is not never-passable, the tile one step inward and its four cardinal
        // neighbours are removed.
        for (int x = 0; x < sc.getWidth(); ++x) {
            for (int y = 0; y < sc.getHeight(); y += sc.getHeight()-1) {
                if (sc.getBlock(x, y).isNeverPassable())
                    continue;

                Vec2I doorWall = new Vec2I(x, y == 0 ? 1 : sc.getHeight() - 2);
                poss.remove(doorWall);
                for (Direction d: Direction.CARDINALS) {
                    poss.remove(doorWall.add(d));
                }
            }
        }
        for (int y = 0; y < sc.getHeight(); ++y) {
            // Same filtering for the left and right columns, stepping x by width-1.
            for (int x = 0; x < sc.getWidth(); x += sc.getWidth()-1) {
                if (sc.getBlock(x, y).isNeverPassable())
                    continue;

                Vec2I doorWall = new Vec2I(x == 0 ? 1 : sc.getWidth() - 2, y);
                poss.remove(doorWall);
                for (Direction d: Direction.CARDINALS) {
                    poss.remove(doorWall.add(d));
                }
            }
        }
    }

    /**
     * True when any key item of this room has the equipment key's id; false when no equipment key
     * is set.
     */
    private boolean isEquipmentKeyRoom() {
        for (GameItem item: getRoomKeyItems()) {
            if (params.equipmentKey != null &&
                item.id().equals(params.equipmentKey.id())) {
                return true;
            }
        }
        return false;
    }

    protected void placeMobs(Scene sc) throws RetryException {
        // The order matters: safe-zone and door filtering run before the wall list is derived, so
        // both lists skip reserved tiles. Shuffling makes the later take-from-the-front picks
        // random.
        List<Vec2I> floorPosns = getAccessibleFloorPositions(sc);
        List<Vec2I> wallPosns = new ArrayList<Vec2I>(floorPosns.size());

        removePosnsNearSafeZones(floorPosns);

        removePosnsNearDoors(floorPosns, sc);

        for (Vec2I posn: floorPosns) {
            if (floorIsBorderingWall(sc, posn.x, posn.y))
                wallPosns.add(posn);
        }

        Collections.shuffle(floorPosns, getRandom());
        Collections.shuffle(wallPosns, getRandom());

        // Each key item takes the first shuffled floor tile, and the tile under it becomes index
        // 40. Throws RetryException when the floor runs out.
        for (GameItem item: getRoomKeyItems()) {
            if (floorPosns.size() == 0)
                throw new RetryException();

            PickupMob mob = new PickupMob(sc.makeMobId(), item);
            // Pickups ignore evil mobs until the player has the item named by
            // requiredBeforeItemsDropFromSky.
            if (!params.playerHas.contains(
                    getConfig().getString("requiredBeforeItemsDropFromSky")))
                mob.setIgnoreEvilMobs(true);

            Vec2I posn = floorPosns.remove(0);
            wallPosns.remove(posn);
            mob.setPosition(new Vec2D(posn.x + 0.5, posn.y + 0.5));
            sc.addMob(mob);

            sc.setBlock(posn.x, posn.y, 40);
        }

        // A hidden-cave room always gets a cave. A room with no item, or any room in a dungeon
        // with a loot tier, can get extras, but only when it has at most one edge.
        if (DungeonMapGenerator.ITEM_HIDDEN_CAVE.equals(room.getItem())) {
            addRandomCave(sc, floorPosns, wallPosns);

        } else if (room.getItem() == null || params.lootTier != null) {
            if (room.getEdges().size() <= 1) {
                // Don't put items in non-dead-end rooms

                if (!params.noCaves && params.level > 0) {
                    // A cave is added with 50% chance, or always when cavernous, but only when
                    // caves are allowed, the level is above 0 and there is no loot tier of 1 or
                    // more.
                    if ((params.lootTier == null || params.lootTier < 1) && (getRandom().nextDouble() < 0.5 || params.cavernous))
                        addRandomCave(sc, floorPosns, wallPosns);
                }

                // One extra goodie follows: a pet with 5% chance at loot tier 1 or higher,
                // otherwise an NPC at the configured chance when a loot tier exists, otherwise
                // plain loot.
                if (params.lootTier != null && params.lootTier >= 1 && getRandom().nextDouble() < 0.05) {
                    addRandomPet(sc, floorPosns, wallPosns);
                } else if (params.lootTier != null && getRandom().nextDouble() < getConfig().getDouble("caveNPCChance")) {
                    addRandomNPC(sc, floorPosns, wallPosns);
                } else {
                    addRandomLoot(sc, floorPosns, wallPosns);
                }
            }
        }

        boolean isEquipRoom = isEquipmentKeyRoom();

        // The equipment-key room swaps the dungeon's enemy buff for a miniboss buff. Wall huggers
        // are never buffed.
        Combo buffing = params.enemyBuff;
        if (isEquipRoom) {
            buffing = BuffCombos.minibossBuff(getRandom(), params.level);
        }

        List<Mob> spawnedMobs = new ArrayList<Mob>();
        // Spawned mobs are removed from the wall list by their floored position, so wall-only
        // placements cannot land on them.
        for (Mob mob: extraData.spawner.spawn(room.getIntensity(), sc, floorPosns)) {
            wallPosns.remove(mob.getPosition().floor());
            if (buffing != null && !(mob instanceof WallHuggerMob))
                buffing.applyTo(mob);
            if (isEquipRoom) {
                mob.setMusic("boss");
                mob.setZ(sc.getHeight());
            }
            spawnedMobs.add(mob);
        }

        // The miniboss script receives the spawned mobs, which are then removed from the scene, so
        // at load the miniboss stands alone on its own floor tile.
        if (isEquipRoom) {
            NPCMob miniboss = new NPCMob(sc.makeMobId());
            miniboss.setAlignment(Mob.Alignment.EVIL);
            miniboss.setScript(new ScriptHook(
                    miniboss, "scripts.boss.GlitchMiniboss", params.equipmentKey,
                    spawnedMobs, params.level));

            if (floorPosns.size() == 0)
                throw new RetryException();
            Vec2I posn = floorPosns.remove(0);
            miniboss.setPosition(posn.toVec2D().add(0.5, 0.5));
            wallPosns.remove(posn);
            sc.addMob(miniboss);

            for (Mob mob: spawnedMobs) {
                sc.removeMob(mob);
            }
        }
    }

    /**
     * Chooses a style by weighted roulette from the enum styles whose preconditions hold, plus a
     * TMX style when it qualifies. For example, with weights 1 and 3, a roll of 2.5 passes the
     * first (1 is not more than 2.5) and returns the second (4 is). When no style qualifies or
     * every weight is 0, no cumulative weight exceeds the roll and PLAIN is returned.
     */
    protected IRoomStyle chooseRoomStyle(Room room) {
        float totalWeight = 0.f;
        List<IRoomStyle> styles =
                new ArrayList<IRoomStyle>(RoomStyle.values().length);
        for (RoomStyle style: RoomStyle.values()) {
            if (style.preconditionsMet(this, room)) {
                totalWeight += style.getWeight(this);
                styles.add(style);
            }
        }
        TMXRoomStyle tmxStyle = new TMXRoomStyle(
                Assets.getInstance().getRegistry(DungeonRoomRegistry.class));
        if (tmxStyle.preconditionsMet(this, room)) {
            totalWeight += tmxStyle.getWeight(this);
            styles.add(tmxStyle);
        }

        float c = getRandom().nextFloat() * totalWeight;
        float w = 0;
        for (IRoomStyle style: styles) {
            w += style.getWeight(this);
            if (w > c)
                return style;
        }
        // This point shouldn't be reached but just in case
        return RoomStyle.PLAIN;
    }

    /**
     * Reverse lookup that returns the first symbol, in map iteration order, that maps to the given
     * kind.
     */
    public Symbol getSymbol(RoomLinkKind kind) {
        for (Symbol key: symbolMapping.keySet()) {
            if (symbolMapping.get(key) == kind)
                return key;
        }
        return new Symbol(1); // fallback when no symbol maps to kind
    }

    /**
     * Subclasses can return true to keep prepareFromDesign from setting mobLocked.
     */
    protected boolean suppressMobLocking() {
        return false;
    }

    /**
     * Must run before generation; it resets the links and rebuilds them from the design.
     */
    public void prepareFromDesign(IDungeon design, Room room, ExtraData extra) {
        keyLevel = room.getPrecond().getKeyLevel();
        itemValues = extra.itemValues;
        symbolMapping = extra.symbolMapping;

        linkedEdges.clear();
        links.clear();

        if (room.isStart()) {
            // A start room gets its entry on the south wall at offset 8 or 9. A start room must
            // therefore have no design edge to the south, since that edge would make addLink
            // throw.
            addLink(Direction.S, 8+getRandom().nextInt(2), RoomLinkKind.DUNGEON_ENTRY);
        }

        if (!suppressMobLocking() &&
            (isEquipmentKeyRoom() || extra.spawner.isRoomMobLocked(room.getIntensity())))
            mobLocked = true;

        for (Edge edge: room.getEdges()) {
            Room otherRm = design.get(edge.getTargetRoomId());
            Direction dir = room.getCenter().getDirectionTo(otherRm.getCenter());

            // Door positions are stored once per shared door, under the room on its north or west
            // side: .s holds that room's south door and .e its east door. Looking up the target
            // room for N and W edges makes both rooms read the same entry, so their door offsets
            // match.
            int rmId = room.id;
            if (dir == Direction.N || dir == Direction.W)
                rmId = edge.getTargetRoomId();

            int linkTo;
            if (dir == Direction.W || dir == Direction.E)
                linkTo = extra.doorPositions.get(rmId).e;
            else
                linkTo = extra.doorPositions.get(rmId).s;

            // An edge with a symbol takes its link kind from symbolMapping; an edge without one
            // gets a NORMAL link.
            if (edge.hasSymbol()) {
                Symbol symbol = edge.getSymbol();
                addLink(dir, linkTo, symbolMapping.get(symbol));
            } else {
                addLink(dir, linkTo);
            }
        }

        // For a room in a large-room cycle, the stored edge becomes OPEN_OUT and its clockwise
        // neighbour OPEN_IN. Both must already be links, or setLink leaves them unchanged.
        Direction oldOpenEdge = extra.largeRoomCycle.get(room.id);
        if (oldOpenEdge != null) {
            setLink(oldOpenEdge, RoomLinkKind.OPEN_OUT);
            setLink(oldOpenEdge.nextClockwise(), RoomLinkKind.OPEN_IN);
            openEdges.add(oldOpenEdge);
            openEdges.add(oldOpenEdge.nextClockwise());
        }
    }

    public boolean playerHas(GameItem item) {
        return playerHas(item.id());
    }

    /**
     * "min_key" always counts as held. The equipment key also counts when an equipment symbol
     * exists and this room's precondition implies it. That branch reads params.equipmentKey, so it
     * must be set whenever an id other than "min_key" is not in playerHas.
     */
    public boolean playerHas(String itemId) {
        return itemId.equals("min_key") || params.playerHas.contains(itemId) ||
               (itemId.equals(params.equipmentKey.id()) &&
                extraData.equipmentSymbol != null &&
                room.getPrecond().implies(extraData.equipmentSymbol));
    }

    public Room getRoom() {
        return room;
    }

    public ExtraData getExtraData() {
        return extraData;
    }

    public DungeonMapGenerator.Params getParams() {
        return params;
    }

    public PartGenerator.IGenerationMethod getGenerationMethod() {
        return null;
    }

    public boolean isMobLocked() {
        return mobLocked;
    }

    public Set<Direction> getPuzzleLocked() {
        return puzzleLocked;
    }

    /**
     * Unboxes the stored offset and compares it numerically with offset; a direction without a
     * link gives false.
     */
    public boolean hasLink(Direction dir, int offset) {
        Integer linkOffs = getLinkOffset(dir);
        return linkOffs != null && linkOffs == offset;
    }

    public String getMusic() {
        return null;
    }

    /**
     * A dungeon entry with a non-zero entranceKind is a floor ladder rather than a wall opening,
     * so it has no wall position and is skipped.
     */
    public List<Vec2I> getLinkPositions(Scene scene) {
        List<Vec2I> ret = new ArrayList<Vec2I>();
        for (Direction edge: getLinks()) {
            if (getLink(edge) == RoomLinkKind.DUNGEON_ENTRY && params.entranceKind != 0)
                continue;

            ret.add(getLinkPosition(scene, edge, getLinkOffset(edge), null));
        }
        return ret;
    }
}
