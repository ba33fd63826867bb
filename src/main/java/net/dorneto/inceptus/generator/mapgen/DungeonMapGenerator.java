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
        params.equipmentKey = ItemRegistry.generate(equipment.get(JSON.cString, rand.nextInt(equipment.size())));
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
        for (int i = 0; i < COLOUR_KEYS.length; ++i) {
            extra.itemValues.put(COLOUR_KEYS[i], i);
            extra.symbolMapping.put(new Symbol(i), COLOUR_LOCKS[i]);
        }
        extra.itemValues.put(params.equipmentKey.id(), EQUIPMENT.getValue());
        extra.symbolMapping.put(EQUIPMENT, RoomLinkKind.EQUIPMENT_LOCK);
        extra.equipmentSymbol = EQUIPMENT;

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
     * in an earlier room; rooms after the equipment's room may lie behind an equipment lock. The
     * map is in a room of its own, and intensity grows with the depth from the start.
     */
    private Dungeon design(Random rand) {
        Dungeon design = new Dungeon();
        int count = 8 + rand.nextInt(5);
        int locks = 1 + rand.nextInt(3);
        int equipmentRoom = 1 + rand.nextInt(count / 2);
        boolean equipmentLocked = false;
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
            List<Room> parents = new ArrayList<>();
            for (Room r : design.getRooms())
                if (newLevel || r.getPrecond().getKeyLevel() == level)
                    parents.add(r);
            Collections.shuffle(parents, rand);
            Room parent = null;
            Direction dir = null;
            for (Room p : parents) {
                List<Direction> free = new ArrayList<>();
                for (Direction d : Direction.CARDINALS)
                    if (!grid.containsKey(p.getCenter().add(d)) && !(p.isStart() && d == Direction.S))
                        free.add(d);
                if (!free.isEmpty()) {
                    parent = p;
                    dir = RandUtil.uniformChoice(rand, free);
                    break;
                }
            }
            if (parent == null)
                break;
            Set<Symbol> keys = new LinkedHashSet<>(parent.getPrecond().getKeys());
            if (symbol != null)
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
        placeItem(rand, design, design.getRooms().size(), ITEM_MAP);
        int maxDepth = 1;
        for (Room r : design.getRooms())
            maxDepth = Math.max(maxDepth, depth(r));
        for (Room r : design.getRooms())
            r.setIntensity(r.isStart() ? 0 : 0.2 + 0.8 * depth(r) / maxDepth);
        return design;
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
