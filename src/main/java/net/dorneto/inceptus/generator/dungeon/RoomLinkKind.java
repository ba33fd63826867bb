/*
 * How one side of a room links to its neighbour, chosen from edge symbols.
 */
package net.dorneto.inceptus.generator.dungeon;

public enum RoomLinkKind {
	NORMAL, EQUIPMENT_LOCK, DUNGEON_ENTRY, OPEN_OUT, OPEN_IN, BLUE_LOCK, GREEN_LOCK, RED_LOCK, HIDDEN
}
