package net.dorneto.inceptus.generator.dungeon;

/**
 * Where a room's east door lies along y (e) and its south door along x (s), as offsets within the
 * wall; the rooms to the east and south use the same doors.
 */
public class DoorPositions {
	public final int e;
	public final int s;

	public DoorPositions(int e, int s) {
		this.e = e;
		this.s = s;
	}
}
