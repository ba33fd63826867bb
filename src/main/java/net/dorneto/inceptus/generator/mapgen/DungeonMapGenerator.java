package net.dorneto.inceptus.generator.mapgen;

import assets.Assets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.dorneto.assets.JSONLoader;
import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.dungeon.DoorPositions;
import net.dorneto.inceptus.generator.dungeon.DungeonRoomGenerator;
import net.dorneto.inceptus.generator.dungeon.ExtraData;
import net.dorneto.inceptus.generator.dungeon.RoomLinkKind;
import net.dorneto.inceptus.generator.dungeon.SpatializedDungeonRoomGenerator;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.logic.mob.effect.Combo;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.BlockRegistry;
import net.dorneto.json.JSON;
import net.dorneto.metazelda.Condition;
import net.dorneto.metazelda.Dungeon;
import net.dorneto.metazelda.Edge;
import net.dorneto.metazelda.Room;
import net.dorneto.metazelda.Symbol;

/**
 * Makes a dungeon from a seed: a design of one-cell rooms grown from the start room, then a 20x11
 * scene per room from a room generator, linked to the scenes of its neighbours.
 */
public class DungeonMapGenerator {
    public static final Symbol ITEM_MAP = new Symbol(-1);
    public static final Symbol ITEM_BONUS_EQUIP = new Symbol(-2);
    public static final Symbol ITEM_HIDDEN_EQUIP = new Symbol(-3);
    public static final Symbol SOKOBAN_PUZZLE = new Symbol(-4);
    public static final Symbol ITEM_HIDDEN_CAVE = new Symbol(-5);

    /** The colour locks' symbols (red, green, blue, their keys in that order) and the equipment's. */
    private static final RoomLinkKind[] COLOUR_LOCKS = {RoomLinkKind.RED_LOCK, RoomLinkKind.GREEN_LOCK, RoomLinkKind.BLUE_LOCK};
    private static final String[] COLOUR_KEYS = {"RED_KEY", "GREEN_KEY", "BLUE_KEY"};
    private static final Symbol EQUIPMENT = new Symbol(3);
    private static final Symbol HIDDEN = new Symbol(4);

    public enum Theme {
        DUNGEON("dungeon", false), CAVE("cave", true);

        private final String biomeId;
        private final boolean cave;

        Theme(String biomeId, boolean cave) {
            this.biomeId = biomeId;
            this.cave = cave;
        }

        public String getBiomeId() {
            return biomeId;
        }

        public boolean isCave() {
            return cave;
        }
    }

    /**
     * What the room generators read about the whole dungeon.
     */
    public static class Params {
        public GameItem equipmentKey, bonusItem, hiddenItem;
        /** 0: the entrance is a gap in the south wall; else the block index of an entrance ladder. */
        public int entranceKind;
        public int level, worldKeyLevel;
        /** Null outside caves; caves from tier 1 on hold pets and NPCs instead of further caves. */
        public Integer lootTier;
        public Double difficulty;
        public Vec2D redirectPos;
        public Object exit, altExit;
        public Set<String> playerHas = new LinkedHashSet<>();
        public boolean noCaves, cavernous;
        public Combo enemyBuff;
        public Theme theme = Theme.DUNGEON;
    }

    private final long seed;
    private final GameMap map = new GameMap();
    private final Map<Integer, Direction> largeRoomCycle = new HashMap<>();

    public DungeonMapGenerator(long seed) {
        this.seed = seed;
    }

    public GameMap getMap() {
        return map;
    }

    /**
     * Builds the dungeon into the map and returns the start scene's id.
     */
    public String generate() {
        Random rand = new Random(seed);
        JSON config = Assets.getInstance().getLoader(JSONLoader.class).get("/data/dungeon.json");
        Params params = new Params();
        JSON equipment = config.get("equipment");
        List<String> equipmentIds = new ArrayList<>();
        for (int i = 0; i < equipment.size(); ++i)
            equipmentIds.add(equipment.get(JSON.cString, i));
        Collections.shuffle(equipmentIds, rand);
        params.equipmentKey = ItemRegistry.generate(equipmentIds.get(0));
        params.bonusItem = ItemRegistry.generate(equipmentIds.get(1));
        params.hiddenItem = ItemRegistry.generate(equipmentIds.get(2));
        params.level = 1 + rand.nextInt(3);
        params.worldKeyLevel = params.level;
        params.difficulty = 0.25 + 0.15 * params.level;
        params.theme = rand.nextInt(3) == 0 ? Theme.CAVE : Theme.DUNGEON;
        params.cavernous = params.theme.isCave();
        int tier = rand.nextInt(4);
        params.lootTier = tier == 0 ? null : tier - 1;
        params.entranceKind = rand.nextInt(4) == 0 ? Assets.getInstance().getRegistry(BlockRegistry.class).get("ladder").getIndex() : 0;
        params.exit = "overworld";
        params.altExit = rand.nextInt(4) == 0 ? "overworld-roof" : null;

        Dungeon design = design(rand);
        ExtraData extra = new ExtraData(params, design, new Random(rand.nextLong()));
        extra.map = map;
        extra.largeRoomCycle = largeRoomCycle;
        for (int i = 0; i < COLOUR_KEYS.length; ++i) {
            extra.itemValues.put(COLOUR_KEYS[i], i);
            extra.symbolMapping.put(new Symbol(i), COLOUR_LOCKS[i]);
        }
        extra.itemValues.put(params.equipmentKey.id(), EQUIPMENT.getValue());
        extra.symbolMapping.put(EQUIPMENT, RoomLinkKind.EQUIPMENT_LOCK);
        extra.equipmentSymbol = EQUIPMENT;
        extra.symbolMapping.put(HIDDEN, RoomLinkKind.HIDDEN);

        List<DungeonRoomGenerator> gens = new ArrayList<>();
        List<Scene> scenes = new ArrayList<>();
        Room deepest = design.get(0);
        for (Room room : design.getRooms()) {
            extra.doorPositions.put(room.id, new DoorPositions(2 + rand.nextInt(5), 3 + rand.nextInt(12)));
            if (depth(room) > depth(deepest))
                deepest = room;
        }
        for (Room room : design.getRooms()) {
            Random r = new Random(rand.nextLong());
            boolean spatial = !room.isStart() && rand.nextDouble() < config.getDouble("spatialChance");
            DungeonRoomGenerator gen = spatial ? new SpatializedDungeonRoomGenerator(r, extra, room) : new DungeonRoomGenerator(r, extra, room);
            gen.prepareFromDesign(design, room, extra);
            gens.add(gen);
            Scene sc = new Scene(map.makeSceneId("room" + room.id), 20, 11);
            map.putScene(sc);
            scenes.add(sc);
        }
        if (deepest.getParent() != null)
            gens.get(deepest.getParent().id).setBossParent(true);
        if (params.altExit != null)
            gens.get(1 + rand.nextInt(gens.size() - 1)).setRoofEntrance(true);
        for (Room room : design.getRooms()) {
            for (Edge e : room.getEdges()) {
                Direction dir = room.getCenter().getDirectionTo(design.get(e.getTargetRoomId()).getCenter());
                scenes.get(room.id).setSceneLink(dir, scenes.get(e.getTargetRoomId()).id, true);
            }
        }
        for (Room room : design.getRooms())
            gens.get(room.id).generate(scenes.get(room.id));
        return scenes.get(0).id;
    }

    private static int depth(Room room) {
        return room.getParent() == null ? 0 : 1 + depth(room.getParent());
    }

    /**
     * 8 to 12 rooms in key levels: the first room of level k lies behind lock k-1, whose key lies
     * in an earlier room; rooms after the equipment's room may lie behind an equipment lock, others
     * now and then behind a hidden door. Four rooms holding the same keys in a 2x2 square become
     * one large room. The map, the bonus and hidden items and, in some dungeons, the hidden cave
     * are in rooms of their own, and intensity grows with the depth from the start.
     */
    private Dungeon design(Random rand) {
        Dungeon design = new Dungeon();
        int count = 8 + rand.nextInt(5);
        int locks = 1 + rand.nextInt(3);
        int equipmentRoom = 1 + rand.nextInt(count / 2);
        boolean equipmentLocked = false;
        boolean aimForLargeRoom = rand.nextInt(2) == 0;
        Map<Vec2I, Room> grid = new HashMap<>();
        Room start = design.add(new Room(0, new Vec2I(0, 0), null, new Condition(0, new LinkedHashSet<>())));
        grid.put(start.getCenter(), start);
        for (int i = 1; i < count; ++i) {
            int level = i * (locks + 1) / count;
            boolean newLevel = level > (i - 1) * (locks + 1) / count;
            Symbol symbol = null;
            if (newLevel)
                symbol = new Symbol(level - 1);
            else if (i > equipmentRoom && (!equipmentLocked || rand.nextInt(4) == 0))
                symbol = EQUIPMENT;
            else if (rand.nextInt(6) == 0)
                symbol = HIDDEN;
            boolean aim = symbol == null && aimForLargeRoom;
            List<Room> parents = new ArrayList<>();
            for (Room r : design.getRooms())
                if (newLevel || r.getPrecond().getKeyLevel() == level)
                    parents.add(r);
            Collections.shuffle(parents, rand);
            Room parent = null;
            Direction dir = null;
            int best = -1;
            for (Room p : parents) {
                List<Direction> free = new ArrayList<>();
                for (Direction d : Direction.CARDINALS)
                    if (!grid.containsKey(p.getCenter().add(d)) && !(p.isStart() && d == Direction.S))
                        free.add(d);
                if (!free.isEmpty() && !aim) {
                    parent = p;
                    dir = RandUtil.uniformChoice(rand, free);
                    break;
                }
                Collections.shuffle(free, rand);
                for (Direction d : free) {
                    int score = squareScore(grid, p.getCenter().add(d), p.getPrecond().getKeys());
                    if (score > best) {
                        best = score;
                        parent = p;
                        dir = d;
                    }
                }
            }
            if (parent == null)
                break;
            Set<Symbol> keys = new LinkedHashSet<>(parent.getPrecond().getKeys());
            if (symbol != null && symbol != HIDDEN)
                keys.add(symbol);
            equipmentLocked |= symbol == EQUIPMENT;
            Room room = design.add(new Room(i, parent.getCenter().add(dir), parent, new Condition(level, keys)));
            grid.put(room.getCenter(), room);
            design.link(parent, room, symbol);
            if (newLevel)
                placeItem(rand, design, i, symbol);
            if (i == equipmentRoom)
                room.setItem(EQUIPMENT);
        }
        for (Room r : design.getRooms())
            makeLargeRoom(design, grid, r);
        placeItem(rand, design, design.getRooms().size(), ITEM_MAP);
        placeItem(rand, design, design.getRooms().size(), ITEM_BONUS_EQUIP);
        placeItem(rand, design, design.getRooms().size(), ITEM_HIDDEN_EQUIP);
        if (rand.nextBoolean())
            placeItem(rand, design, design.getRooms().size(), ITEM_HIDDEN_CAVE);
        int maxDepth = 1;
        for (Room r : design.getRooms())
            maxDepth = Math.max(maxDepth, depth(r));
        for (Room r : design.getRooms())
            r.setIntensity(r.isStart() ? 0 : 0.2 + 0.8 * depth(r) / maxDepth);
        return design;
    }

    /**
     * Makes the square of rooms whose top-left room is topLeft a large room when all four hold the
     * same keys, none is the start or in another large room, and no edge between them has a
     * symbol: the missing edges are linked, and each room's edge toward the next room clockwise
     * is its cycle edge (top-left E, top-right S, bottom-right W, bottom-left N).
     */
    private void makeLargeRoom(Dungeon design, Map<Vec2I, Room> grid, Room topLeft) {
        Room[] square = new Room[4];
        Vec2I p = topLeft.getCenter();
        Direction dir = Direction.E;
        for (int k = 0; k < 4; ++k, p = p.add(dir), dir = dir.nextClockwise()) {
            square[k] = grid.get(p);
            if (square[k] == null || square[k].isStart() || largeRoomCycle.containsKey(square[k].id)
                    || !square[k].getPrecond().getKeys().equals(topLeft.getPrecond().getKeys()))
                return;
        }
        for (int k = 0; k < 4; ++k)
            for (Edge e : square[k].getEdges())
                if (e.getTargetRoomId() == square[(k + 1) % 4].id && e.hasSymbol())
                    return;
        for (int k = 0; k < 4; ++k, dir = dir.nextClockwise()) {
            Room next = square[(k + 1) % 4];
            if (square[k].getEdges().stream().noneMatch(e -> e.getTargetRoomId() == next.id))
                design.link(square[k], next, null);
            largeRoomCycle.put(square[k].id, dir);
        }
    }

    /**
     * How near a room at pos would come to a large room: the most rooms with these keys, other
     * than the start, in one 2x2 square with pos; a square that holds any other room counts none.
     */
    private static int squareScore(Map<Vec2I, Room> grid, Vec2I pos, Set<Symbol> keys) {
        int best = 0;
        for (Direction d : Direction.CARDINALS) {
            Direction e = d.nextClockwise();
            int count = 0;
            for (Vec2I c : List.of(pos.add(d), pos.add(e), pos.add(d).add(e))) {
                Room r = grid.get(c);
                if (r != null)
                    count += r.isStart() || !r.getPrecond().getKeys().equals(keys) ? -4 : 1;
            }
            best = Math.max(best, count);
        }
        return best;
    }

    /**
     * Puts the item in a random room without one among those made before room before, the start
     * room last of all.
     */
    private static void placeItem(Random rand, Dungeon design, int before, Symbol item) {
        List<Room> free = new ArrayList<>();
        for (Room r : design.getRooms().subList(1, before))
            if (r.getItem() == null)
                free.add(r);
        Room room = free.isEmpty() ? design.get(0) : RandUtil.uniformChoice(rand, free);
        if (room.getItem() == null)
            room.setItem(item);
    }
}
