/*
 * Generates a dungeon room by running a SpatialRoomGenerator over the scene, and falls back to the
 * base DungeonRoomGenerator when that layout is rejected. The fallback flag is the shared state
 * between the steps: newAttempt clears it, and decorate sets it when the spatial layout is boring
 * or a cave theme wins a coin flip. applyLinks then either defers to the base class or frames the
 * edge openings itself. The spatial generator also drives styling through nullStyleAndSpread,
 * which adds protection zones per link and glitch flags around configured locked zones, and it
 * supplies the floor list when a room needs a guaranteed reachable area.
 */
package net.dorneto.inceptus.generator.dungeon;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.PartGenerator;
import net.dorneto.inceptus.generator.SpatialGenerationMethod;
import net.dorneto.inceptus.generator.spatial.SpatialBlockMapping;
import net.dorneto.inceptus.generator.spatial.dungeon.DungeonBlockMapping;
import net.dorneto.inceptus.generator.spatial.dungeon.SpatialRoomGenerator;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.metazelda.IDungeon;
import net.dorneto.metazelda.Room;
import net.dorneto.spatial.IScene;
import net.dorneto.spatial.LockKind;
import net.dorneto.spatial.RetryException;
import net.dorneto.spatial.Zone;
import net.dorneto.spatial.util.SceneUtil;

public class SpatializedDungeonRoomGenerator extends DungeonRoomGenerator {

	protected SpatialRoomGenerator spatial;
	/**
	 * True when the base-class decoration replaced the spatial one in the current attempt;
	 * newAttempt clears it.
	 */
	protected boolean fallback;
	
	public SpatializedDungeonRoomGenerator(
			Random random, ExtraData extra, Room room)
	{
		super(random, extra, room);
		
		// The spatial generator keeps a reference back to this room generator.
		spatial = new SpatialRoomGenerator(random, this);
		fallback = false;
	}
	
	public SpatialRoomGenerator getSpatial() {
		return spatial;
	}
	
	@Override
	protected boolean allowDecay() {
		return true;
	}

	@Override
	protected void applyLinks(Scene scene) throws RetryException {
		if (fallback) {
			super.applyLinks(scene);
			return;
		}
		
		// Top and bottom edge rows
		for (int x=0; x<scene.getWidth(); x++) {
			// Stepping by height-1 visits only the first and last rows; a height of 9 gives y=0
			// and then y=8.
			for (int y=0; y<scene.getHeight(); y += scene.getHeight()-1) {
				maybeInsertDoorFrames(scene, x, y);
			}
		}
		
		// Left and right edge columns
		for (int x=0; x<scene.getWidth(); x += scene.getWidth()-1) {
			for (int y=0; y<scene.getHeight(); y += 1) {
				maybeInsertDoorFrames(scene, x, y);
			}
		}

		for (Direction dir: getLinks()) {
			if (getLink(dir) == RoomLinkKind.DUNGEON_ENTRY) {
				// One-element array passed to getLinkPosition as an out parameter; only the y of
				// the returned position is used for the entry.
				int[] wallOffset = new int[1];
				Vec2I wallPos = getLinkPosition(scene, dir,
						getLinkOffset(dir), wallOffset);
				placeDungeonEntryLink(scene, dir, wallPos.y);
			}
		}
	}

	@Override
	protected boolean shouldSpatialize() {
		return true;
	}
	
	private void maybeInsertDoorFrames(Scene scene, int x, int y) {
		// Edge cells that are not wall count as openings; wall cells are left as they are.
		if (isEdgeWall(scene.getBlockBounded(x, y))) return;
		// Each neighbour gets two swapBlock calls with different index pairs, and the horizontal
		// neighbours use different pairs from the vertical ones.
		scene.swapBlock(x-1, y, 7, 93);
		scene.swapBlock(x+1, y, 7, 92);
		scene.swapBlock(x, y-1, 4, 88);
		scene.swapBlock(x, y+1, 4, 89);
		
		scene.swapBlock(x-1, y, 2, 87);
		scene.swapBlock(x+1, y, 2, 86);
		scene.swapBlock(x, y-1, 5, 90);
		scene.swapBlock(x, y+1, 5, 91);
	}
	
	private boolean isEdgeWall(Block b) {
		// The range 86 to 93 covers the replacement indices used in maybeInsertDoorFrames, so a
		// framed cell still counts as wall.
		return (
				(b.getIndex() >= 1 && b.getIndex() <= 12) ||
				(b.getIndex() >= 86 && b.getIndex() <= 93) ||
				(b.getIndex() >= 21 && b.getIndex() <= 24)||
				(b.getIndex() >= 16 && b.getIndex() <= 19)
				);
	}
	
	/**
	 * Returns the first direction whose link is a dungeon entry, or null when there is none.
	 */
	public Direction hasEntrance()
	{
		for (Direction dir: getLinks()) {
			if (getLink(dir) == RoomLinkKind.DUNGEON_ENTRY) {
				return dir;
			}
		}
		return null;
	}
	
	protected boolean randomlyFallback() {
		return params.theme.isCave();
	}
	
	@Override
	protected void newAttempt() {
		super.newAttempt();
		fallback = false;
	}
	
	@Override
	protected void decorate(Scene s) throws RetryException {
		spatial.generate(s);
		
		// For cave themes this discards the spatial layout in about half of the attempts, even
		// when the layout is not boring.
		if (isBoring(s) || (randomlyFallback() && getRandom().nextBoolean()))
		{
			spatial.reset(s);
			fallback = true;
			super.decorate(s);
		}
	}
	
	public void nullStyleAndSpread(Scene scene) {
		spatial.initForStylingOnly(scene);
		
		int index = 0;
		for (Direction d: getLinks()) {
			int offset = getLinkOffset(d);
			RoomLinkKind link = getLink(d);
			if (link == RoomLinkKind.OPEN_IN ||
			    link == RoomLinkKind.OPEN_OUT ||
			    link == RoomLinkKind.DUNGEON_ENTRY)
			{
				// Open and entry links get a protection zone along their side, and other links get
				// one at their link position; index counts links in getLinks order.
				spatial.createOpenSideProtectionZone(scene,d, index);
			}
			else {
				Vec2I pos = getLinkPosition(scene, d, offset, null);
				spatial.createProtectionZone(scene, pos, index);
			}
			index += 1;
		}
		
		spatial.nullStyleAndSpread(scene);
		
		glitchZones(scene);
	}
	
	protected void glitchZones(Scene scene) {
		DungeonBlockMapping map = new DungeonBlockMapping(scene, this);
		// This local IScene shadows the field: zones and bounds come from the spatial scene, while
		// blocks are read from the game scene.
		IScene spatial = this.spatial.getScene();
		for (Zone zone: spatial.getZones()) {
			if (zone.lock == null) continue;
			if (zone.lock.key == null) continue;
			if (!(zone.lock.key instanceof SpatialBlockMapping.EqKeyItem))
				continue;
			SpatialBlockMapping.EqKeyItem eqKeyItem =
					(SpatialBlockMapping.EqKeyItem)zone.lock.key;
			// An item missing from the glitchZones config defaults to false.
			if (map.getConfig().get("glitchZones").getBoolean(
					eqKeyItem.itemId, false))
			{				
				// Flags never-passable blocks in the eight cells around each zone position and
				// skips cells outside the scene.
				for (Vec2I pos: zone.positions) {
					for (int dx=-1; dx<2; dx++) {
						for (int dy=-1; dy<2; dy++) {
							Vec2I relPos = pos.add(dx, dy);
							if (!SceneUtil.withinScene(spatial, relPos)) continue;
							if (dx == 0 && dy == 0) continue;
							
							Block block = scene.getBlock(relPos.x, relPos.y);
							if (relPos.equals(pos) || block.isNeverPassable())
								block.setGlitch(true);
						}
					}
				}
			}
		}
	}
	
	protected boolean isBoring(Scene s) {
		int count = 0;
		// Counts non-floor blocks inside the border. The seventeenth one ends the scan as not
		// boring, so a room with 16 or fewer objects is boring.
		for (int x=1; x<s.getWidth()-1; x++) {
			for (int y=1; y<s.getHeight()-1; y++) {
				Block b = s.getBlock(x, y);
				if (!b.isFloor()) {
					count += 1;
					if (count > BORING_OBJECT_COUNT) {
						return false;
					}
				}
			}
		}
		spatial.reset(s);
		return true;
	}
	
	public static final int BORING_OBJECT_COUNT = 16;

	@Override
	protected List<Vec2I> getAccessibleFloorPositions(Scene s)
			throws RetryException 
	{
		// Rooms with a mob lock, an item, a roof entrance or an alternative exit take their
		// reachable floor from the spatial generator.
		if (mobLocked || room.getItem() != null || isRoofEntrance() ||
			isAltExit())
		{
			List<Vec2I> pos = spatial.getAccessibleFloorPositions();
			// At least a quarter of the interior must be reachable. A 12 by 10 scene has 80
			// interior cells, so fewer than 20 positions triggers a retry.
			int count = (s.getWidth()-2)*(s.getHeight()-2) / 4;
			if (pos.size() < count) {
				throw new RetryException();
			}
			return pos;
		}
		else {
			return super.getAccessibleFloorPositions(s);
		}
	}

	@Override
	public PartGenerator.IGenerationMethod getGenerationMethod() {
		// Each call wraps the same spatial generator in a new method object.
		return new SpatialGenerationMethod(spatial);
	}
	
	protected void removeParentLocks() {
		Room parent = room.getParent();
		Vec2I parentCenter = (parent != null ? parent.getCenter() : null);
		for (Direction dir: getLinks()) {
			// Only the link facing the parent room is considered; with no parent, the comparison
			// against null never matches.
			if (room.getCenter().add(dir).equals(parentCenter)) {
				// An equipment lock on that link becomes a normal link unless the equipment key is
				// SPRING or SWIMMING_SHORTS.
				if (getLink(dir) == RoomLinkKind.EQUIPMENT_LOCK &&
					!"SPRING".equals(params.equipmentKey.id()) &&
					!"SWIMMING_SHORTS".equals(params.equipmentKey.id())) {
					setLink(dir, RoomLinkKind.NORMAL);
				}
			}
		}
	}

	@Override
	public void prepareFromDesign(IDungeon d, Room r, ExtraData xtra) {
		super.prepareFromDesign(d, r, xtra);
		// Runs after the base preparation so that the links it rewrites are already set.
		removeParentLocks();
	}
	
	public LockKind chooseSpuriousLock(SpatialBlockMapping map) {
		// Holds at most the equipment key id, which is added only when the player already has that
		// key.
		Set<String> resources = new LinkedHashSet<String>();
		if (playerHas(params.equipmentKey)) {
			resources.add(params.equipmentKey.id());
		}
		List<LockKind> locks = new ArrayList<LockKind>();
		for (String resource: resources) {
			LockKind lock = map.getKeyLock(ItemRegistry.generate(resource).id());
			if (lock != null)
				locks.add(lock);
		}
		// Returns null when no resource maps to a lock, and otherwise a random choice among the
		// locks found.
		if (locks.size() == 0) return null;
		return locks.get(getRandom().nextInt(locks.size()));
	}
	
	@Override
	protected void placeMobs(Scene scene)
			throws RetryException
	{
		// Entrance rooms get no mobs; when assertions are enabled, the assert checks that such a
		// room holds no key items.
		if (hasEntrance() == null)
			super.placeMobs(scene);
		else
			assert(getRoomKeyItems().size() == 0);
	}
}
