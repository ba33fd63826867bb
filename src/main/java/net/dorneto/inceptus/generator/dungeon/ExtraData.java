package net.dorneto.inceptus.generator.dungeon;

import assets.Assets;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import net.dorneto.assets.JSONLoader;
import net.dorneto.gameutil.Direction;
import net.dorneto.inceptus.generator.MobSpawner;
import net.dorneto.inceptus.generator.mapgen.CaveManager;
import net.dorneto.inceptus.generator.mapgen.DungeonMapGenerator;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.ISceneMappingLinks;
import net.dorneto.json.JSON;
import net.dorneto.metazelda.IDungeon;
import net.dorneto.metazelda.Symbol;

/**
 * What all room generators of one dungeon share.
 */
public class ExtraData {
	public DungeonMapGenerator.Params params;
	public JSON config = Assets.getInstance().getLoader(JSONLoader.class).get("/data/dungeon.json");
	public IDungeon design;
	public GameMap map = new GameMap();
	public Map<String, ISceneMappingLinks.WarpInfo> warps = new LinkedHashMap<>();
	/** Item id to the value of the room item symbol that places it. */
	public Map<String, Integer> itemValues = new LinkedHashMap<>();
	public Map<Symbol, RoomLinkKind> symbolMapping = new LinkedHashMap<>();
	public Map<Integer, DoorPositions> doorPositions = new HashMap<>();
	/** Room id to the edge of a large room that opens out; the next edge clockwise opens in. */
	public Map<Integer, Direction> largeRoomCycle = new HashMap<>();
	public Symbol equipmentSymbol;
	public MobSpawner spawner;
	public CaveManager caveManager = new CaveManager();

	public ExtraData(DungeonMapGenerator.Params params, IDungeon design, Random random) {
		this.params = params;
		this.design = design;
		spawner = new MobSpawner(random, config);
	}
}
