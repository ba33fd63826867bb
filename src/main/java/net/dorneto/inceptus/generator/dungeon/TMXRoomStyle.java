package net.dorneto.inceptus.generator.dungeon;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.metazelda.Room;

/**
 * Fills the interior from a Tiled room template, weighted by "TMX" in "roomStyles".
 */
public class TMXRoomStyle implements IRoomStyle {
	private final DungeonRoomRegistry registry;

	public TMXRoomStyle(DungeonRoomRegistry registry) {
		this.registry = registry;
	}

	@Override
	public boolean preconditionsMet(DungeonRoomGenerator gen, Room room) {
		return !registry.getRooms().isEmpty();
	}

	@Override
	public float getWeight(DungeonRoomGenerator gen) {
		return (float) gen.getConfig().get("roomStyles").getDouble("TMX");
	}

	/**
	 * Gid 0 keeps the tile, any other gid becomes block gid-1; the cell inside each link stays
	 * floor.
	 */
	@Override
	public void apply(DungeonRoomGenerator gen, Scene sc) {
		int[][] gids = RandUtil.uniformChoice(gen.getRandom(), registry.getRooms());
		for (int y = 0; y < gids.length && y < sc.getHeight() - 2; ++y)
			for (int x = 0; x < gids[y].length && x < sc.getWidth() - 2; ++x)
				if (gids[y][x] != 0)
					sc.setBlock(x + 1, y + 1, gids[y][x] - 1);
		for (Direction edge : gen.getLinks()) {
			Vec2I p = gen.getLinkPosition(sc, edge, gen.getLinkOffset(edge), null).add(edge.opposite());
			sc.setBlock(p.x, p.y, 0);
		}
	}
}
