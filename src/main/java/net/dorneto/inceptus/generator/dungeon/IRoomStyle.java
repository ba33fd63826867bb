package net.dorneto.inceptus.generator.dungeon;

import net.dorneto.inceptus.model.Scene;
import net.dorneto.metazelda.Room;
import net.dorneto.spatial.RetryException;

/**
 * A way to fill a room's interior before its links are placed.
 */
public interface IRoomStyle {
	boolean preconditionsMet(DungeonRoomGenerator gen, Room room);

	/** The same value on every call. */
	float getWeight(DungeonRoomGenerator gen);

	void apply(DungeonRoomGenerator gen, Scene sc) throws RetryException;
}
