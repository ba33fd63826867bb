package net.dorneto.inceptus.generator.dungeon;

import assets.Assets;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.BlockRegistry;
import net.dorneto.metazelda.Room;

/**
 * The built-in room styles, weighted by the config's "roomStyles".
 */
public enum RoomStyle implements IRoomStyle {
	PLAIN {
		@Override
		public boolean preconditionsMet(DungeonRoomGenerator gen, Room room) {
			return true;
		}

		@Override
		public void apply(DungeonRoomGenerator gen, Scene sc) {
		}
	},
	/**
	 * Rock everywhere inside but for one-wide paths from inside each link to the centre; not in
	 * the start room, whose entrance is two wide.
	 */
	CORRIDOR {
		@Override
		public boolean preconditionsMet(DungeonRoomGenerator gen, Room room) {
			return gen.getLinks().size() >= 2 && !room.isStart();
		}

		@Override
		public void apply(DungeonRoomGenerator gen, Scene sc) {
			int rock = Assets.getInstance().getRegistry(BlockRegistry.class).get("rock").getIndex();
			for (int x = 1; x < sc.getWidth() - 1; ++x)
				for (int y = 1; y < sc.getHeight() - 1; ++y)
					sc.setBlock(x, y, rock);
			Vec2I c = new Vec2I(sc.getWidth() / 2, sc.getHeight() / 2);
			for (Direction edge : gen.getLinks()) {
				Direction in = edge.opposite();
				Vec2I p = gen.getLinkPosition(sc, edge, gen.getLinkOffset(edge), null).add(in);
				sc.setBlock(p.x, p.y, 0);
				while (!p.equals(c)) {
					boolean inwardDone = in.x == 0 ? p.y == c.y : p.x == c.x;
					p = inwardDone ? p.add(Integer.signum(c.x - p.x), Integer.signum(c.y - p.y)) : p.add(in);
					sc.setBlock(p.x, p.y, 0);
				}
			}
		}
	};

	@Override
	public float getWeight(DungeonRoomGenerator gen) {
		return (float) gen.getConfig().get("roomStyles").getDouble(name());
	}
}
