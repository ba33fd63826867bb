/*
 * Tests DungeonRoomGenerator against a three-room design built by hand: a start room with rooms 1
 * and 2 stacked north of it, each link behind the equipment lock. Most tests build a generator for
 * the middle room, apply one link or step to an empty 20 by 11 scene and read back block indices
 * at fixed cells; fixed seeds for every Random keep those cells the same run to run. Others check
 * which link kinds prepareFromDesign derives from the design, how room styles are drawn from
 * scripted floats, and that a failed generation attempt starts over.
 */
package net.dorneto.inceptus.generator.dungeon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.mapgen.DungeonMapGenerator;
import net.dorneto.inceptus.generator.scenegen.EmptyRoomGenerator;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.metazelda.Condition;
import net.dorneto.metazelda.Dungeon;
import net.dorneto.metazelda.Room;
import net.dorneto.metazelda.Symbol;
import net.dorneto.spatial.RetryException;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DungeonRoomGeneratorTest {
    /**
     * The symbol on both design links; extra maps it to EQUIPMENT_LOCK and names it the equipment
     * symbol, so those links are locked by the item given to extra.
     */
    private static final Symbol EQUIPMENT = new Symbol(3);

    @ClassRule
    public static TemporaryFolder gameDir = new TemporaryFolder();

    @BeforeClass
    public static void useGameDir() {
        System.setProperty("inceptus.dir", gameDir.getRoot().getPath());
    }

    /** The start at (0,0), room 1 north of it behind the equipment lock, room 2 north of that behind it too. */
    private static ExtraData extra(String equipment) {
        Dungeon design = new Dungeon();
        Room start = design.add(new Room(0, new Vec2I(0, 0), null, new Condition(0, new LinkedHashSet<>())));
        Room one = design.add(new Room(1, new Vec2I(0, -1), start, new Condition(0, new LinkedHashSet<>(List.of(EQUIPMENT)))));
        Room two = design.add(new Room(2, new Vec2I(0, -2), one, new Condition(0, new LinkedHashSet<>(List.of(EQUIPMENT)))));
        design.link(start, one, EQUIPMENT);
        design.link(one, two, EQUIPMENT);
        DungeonMapGenerator.Params params = new DungeonMapGenerator.Params();
        // The equipment item is chosen by name, which lets each test pick the lock shape it
        // checks.
        params.equipmentKey = ItemRegistry.generate(equipment);
        params.level = 1;
        params.exit = "overworld";
        ExtraData extra = new ExtraData(params, design, new Random(1));
        // Symbol 0 appears only in the rooms' conditions; it is mapped so every symbol in the
        // design has a link kind.
        extra.symbolMapping.put(new Symbol(0), RoomLinkKind.RED_LOCK);
        extra.symbolMapping.put(EQUIPMENT, RoomLinkKind.EQUIPMENT_LOCK);
        extra.equipmentSymbol = EQUIPMENT;
        for (int id = 0; id < 3; ++id)
            extra.doorPositions.put(id, new DoorPositions(4, 6));
        return extra;
    }

    private static DungeonRoomGenerator gen(String equipment) {
        ExtraData extra = extra(equipment);
        // Room 1 is the middle room: its parent lies south and its child north.
        return new DungeonRoomGenerator(new Random(2), extra, extra.design.get(1));
    }

    /**
     * Seed 3 fixes the empty layout the expected indices are read from, such as corner 5 and south
     * wall 2.
     */
    private static Scene emptyRoom() {
        Scene sc = new Scene("room", 20, 11);
        new EmptyRoomGenerator(new Random(3)).generate(sc);
        return sc;
    }

    private static int at(Scene sc, int x, int y) {
        return sc.getBlock(x, y).getIndex();
    }

    @Test
    public void linksPutTheirDoorTileFrameAndLockOffsetOnTheirEdge() throws RetryException {
        DungeonRoomGenerator gen = gen("BOMB");
        Scene sc = emptyRoom();
        // A door lands one cell past its offset along the edge, the corner taking the first cell:
        // N and S at offset 3 give x 4, E at 2 gives y 3, W at 4 gives y 5.
        gen.applyLink(sc, Direction.N, 3, RoomLinkKind.RED_LOCK);
        gen.applyLink(sc, Direction.S, 3, RoomLinkKind.BLUE_LOCK);
        gen.applyLink(sc, Direction.E, 2, RoomLinkKind.GREEN_LOCK);
        gen.applyLink(sc, Direction.W, 4, RoomLinkKind.NORMAL);
        // door tile, then the frame before and after it along the edge
        int[][] expected = {{4, 0, 51, 3, 0, 93, 5, 0, 92}, {4, 10, 58, 3, 10, 87, 5, 10, 86},
                {19, 3, 54, 19, 2, 88, 19, 4, 89}, {0, 5, 0, 0, 4, 90, 0, 6, 91}};
        for (int[] e : expected)
            for (int i = 0; i < 9; i += 3)
                assertEquals(e[i + 2], at(sc, e[i], e[i + 1]));

        Scene hidden = emptyRoom();
        gen.applyLink(hidden, Direction.N, 3, RoomLinkKind.HIDDEN);
        assertEquals(24, at(hidden, 4, 0));
        assertEquals(7, at(hidden, 3, 0)); // a hidden door has no frame

        // With mobLocked set, a NORMAL link on E at offset 6 gets the index 43 at (19, 7) instead
        // of its plain door.
        gen.mobLocked = true;
        gen.applyLink(sc, Direction.E, 6, RoomLinkKind.NORMAL);
        assertEquals(43, at(sc, 19, 7));
        gen.getPuzzleLocked().add(Direction.W);
        gen.applyLink(sc, Direction.W, 7, RoomLinkKind.NORMAL);
        assertEquals(66, at(sc, 0, 8)); // the puzzle lock wins over the mob lock
    }

    @Test
    public void openEdgesClearTheirSideAndTurnTheOtherCornerIntoWall() throws RetryException {
        DungeonRoomGenerator gen = gen("BOMB");
        Scene north = emptyRoom();
        // OPEN_OUT on the north clears x 1 to 19 of row 0, the far corner included.
        gen.applyLink(north, Direction.N, 3, RoomLinkKind.OPEN_OUT);
        for (int x = 1; x < 20; ++x)
            assertEquals(0, at(north, x, 0));
        assertEquals(5, at(north, 0, 0)); // the top left corner continues the W wall

        Scene west = emptyRoom();
        gen.applyLink(west, Direction.W, 3, RoomLinkKind.OPEN_OUT);
        for (int y = 0; y < 10; ++y)
            assertEquals(0, at(west, 0, y));
        assertEquals(2, at(west, 0, 10)); // the bottom left corner continues the S wall
    }

    @Test
    public void theEntranceIsAGapInTheSouthWallOrOneLadderInside() throws RetryException {
        DungeonRoomGenerator gen = gen("BOMB");
        Scene sc = emptyRoom();
        // The link starts walkable so the assertion below shows the entry link turns it off,
        // leaving a warp in the extra data keyed by scene id.
        sc.setSceneLink(Direction.S, "outside", true);
        gen.applyLink(sc, Direction.S, 8, RoomLinkKind.DUNGEON_ENTRY);
        // Offset 8 opens the two cells x 9 and 10 in the south wall, with edge pieces at 8 and 11
        // and plain wall at 7 and 12.
        assertEquals(List.of(2, 3, 0, 0, 1, 2), List.of(at(sc, 7, 10), at(sc, 8, 10), at(sc, 9, 10), at(sc, 10, 10), at(sc, 11, 10), at(sc, 12, 10)));
        assertNotNull(sc.getBlock(9, 10).getOnPlayerPush());
        assertFalse(sc.isSceneLinkWalkable(Direction.S));
        assertTrue(gen.getExtraData().warps.containsKey(sc.id));
        // The entry is recorded as a link so applyPuzzleMobLocks sees it, and with mobLocked set
        // the two gap cells stay open.
        gen.addLink(Direction.S, 8, RoomLinkKind.DUNGEON_ENTRY);
        gen.mobLocked = true;
        gen.applyPuzzleMobLocks(sc);
        assertEquals(List.of(0, 0), List.of(at(sc, 9, 10), at(sc, 10, 10))); // mob locks leave the entrance open

        DungeonRoomGenerator ladderGen = gen("BOMB");
        // An entranceKind makes the entrance a block of that index placed inside the room instead
        // of a gap.
        ladderGen.getParams().entranceKind = 112;
        Scene cave = emptyRoom();
        ladderGen.applyLink(cave, Direction.S, 8, RoomLinkKind.DUNGEON_ENTRY);
        // Applied twice on purpose: the scan below still finds a single ladder.
        ladderGen.applyLink(cave, Direction.S, 8, RoomLinkKind.DUNGEON_ENTRY);
        List<Vec2I> ladders = new ArrayList<>();
        for (int y = 0; y < 11; ++y)
            for (int x = 0; x < 20; ++x)
                if (at(cave, x, y) == 112)
                    ladders.add(new Vec2I(x, y));
        assertEquals(1, ladders.size());
        Vec2I ladder = ladders.get(0);
        assertTrue(ladder.y < 10 && ladder.y > 0 && ladder.x > 0 && ladder.x < 19);
        assertEquals(2, at(cave, 9, 10)); // the south wall stays whole
        // The redirect x is the ladder cell's centre, ladder.x plus 0.5.
        assertEquals(ladder.x + 0.5, ladderGen.getParams().redirectPos.x, 0);
        assertNotNull(cave.getBlock(ladder.x, ladder.y).getOnPlayerTouch());
    }

    @Test
    public void equipmentLocksFollowTheirKind() throws RetryException {
        Scene bomb = emptyRoom(); // single: the door itself, framed
        gen("BOMB").applyLink(bomb, Direction.N, 3, RoomLinkKind.EQUIPMENT_LOCK);
        assertEquals(List.of(93, 103, 92, 0), List.of(at(bomb, 3, 0), at(bomb, 4, 0), at(bomb, 5, 0), at(bomb, 4, 1)));

        Scene spring = emptyRoom(); // infront: three cells inside the door, framed
        gen("SPRING").applyLink(spring, Direction.N, 3, RoomLinkKind.EQUIPMENT_LOCK);
        assertEquals(List.of(0, 104, 104, 104, 93), List.of(at(spring, 4, 0), at(spring, 3, 1), at(spring, 4, 1), at(spring, 5, 1), at(spring, 3, 0)));

        Scene shorts = emptyRoom(); // infront without a frame
        gen("SWIMMING_SHORTS").applyLink(shorts, Direction.S, 3, RoomLinkKind.EQUIPMENT_LOCK);
        assertEquals(List.of(2, 105, 105, 105), List.of(at(shorts, 3, 10), at(shorts, 3, 9), at(shorts, 4, 9), at(shorts, 5, 9)));

        Scene glove = emptyRoom(); // single+dir: the block turned to the edge
        gen("POWER_GLOVE").applyLink(glove, Direction.W, 3, RoomLinkKind.EQUIPMENT_LOCK);
        assertEquals(List.of(90, 108, 91), List.of(at(glove, 0, 3), at(glove, 0, 4), at(glove, 0, 5)));

        Scene glitch = emptyRoom(); // glitch: three glitches inside the door, always framed
        gen("GLITCH_GUN").applyLink(glitch, Direction.E, 3, RoomLinkKind.EQUIPMENT_LOCK);
        for (int y = 3; y <= 5; ++y)
            assertEquals("glitch", glitch.getBlock(18, y).getProperties().id());
        assertEquals(List.of(88, 89), List.of(at(glitch, 19, 3), at(glitch, 19, 5)));
    }

    @Test
    public void removeParentLocksOpensTheWayBackUnlessTheKeyIsSpringOrShorts() {
        // For BOMB the link back to the parent, south, becomes NORMAL; for SPRING and
        // SWIMMING_SHORTS it keeps its lock; the link north to the child stays locked for all
        // three.
        for (String equipment : new String[] {"BOMB", "SPRING", "SWIMMING_SHORTS"}) {
            ExtraData extra = extra(equipment);
            SpatializedDungeonRoomGenerator gen = new SpatializedDungeonRoomGenerator(new Random(2), extra, extra.design.get(1));
            gen.prepareFromDesign(extra.design, extra.design.get(1), extra);
            RoomLinkKind back = equipment.equals("BOMB") ? RoomLinkKind.NORMAL : RoomLinkKind.EQUIPMENT_LOCK;
            assertEquals(back, gen.getLink(Direction.S));
            assertEquals(RoomLinkKind.EQUIPMENT_LOCK, gen.getLink(Direction.N)); // toward the child
        }
    }

    @Test
    public void mobsKeepAwayFromDoorsAndSafeZones() throws RetryException {
        DungeonRoomGenerator gen = gen("BOMB");
        // With intensity 1 and these seeds the generator places six mobs.
        gen.getRoom().setIntensity(1);
        Scene sc = emptyRoom();
        gen.applyLink(sc, Direction.N, 3, RoomLinkKind.NORMAL);
        Vec2I safe = new Vec2I(12, 5);
        gen.safeZones.add(safe);
        gen.placeMobs(sc);
        assertEquals(6, sc.getMobs().size());
        for (Mob mob : sc.getMobs()) {
            Vec2I p = mob.getPosition().floor();
            assertTrue(p + " near the safe zone", p.distance(safe) > 4);
            // The N link at offset 3 puts the door at (4, 0), so (4, 1) is the cell right inside
            // it.
            assertTrue(p + " in front of the door", p.distance(new Vec2I(4, 1)) > 1);
        }
    }

    @Test
    public void roomStyleIsAWeightedChoiceAmongThoseAllowed() {
        // One float per choice: the five draws feed the five chooseRoomStyle calls, middle room
        // and start room sharing this Random.
        Deque<Float> draws = new ArrayDeque<>(List.of(0.57f, 0.572f, 0.78f, 0.79f, 0.75f));
        Random random = new Random() {
            @Override
            public float nextFloat() {
                return draws.poll();
            }
        };
        ExtraData extra = extra("BOMB");
        DungeonRoomGenerator middle = new DungeonRoomGenerator(random, extra, extra.design.get(1));
        middle.prepareFromDesign(extra.design, extra.design.get(1), extra);
        // PLAIN 4, CORRIDOR 1.5, TMX 1.5: a draw times 7 falls below 4, 5.5 or 7
        assertEquals(RoomStyle.PLAIN, middle.chooseRoomStyle(middle.getRoom()));
        assertEquals(RoomStyle.CORRIDOR, middle.chooseRoomStyle(middle.getRoom()));
        assertEquals(RoomStyle.CORRIDOR, middle.chooseRoomStyle(middle.getRoom()));
        assertTrue(middle.chooseRoomStyle(middle.getRoom()) instanceof TMXRoomStyle);
        // The start room has one link and may not be a corridor: 0.75 * 5.5 lies past PLAIN
        DungeonRoomGenerator start = new DungeonRoomGenerator(random, extra, extra.design.get(0));
        start.prepareFromDesign(extra.design, extra.design.get(0), extra);
        // Without CORRIDOR the total is 5.5, and 0.75 times 5.5 is 4.125, at or past PLAIN's 4, so
        // TMX.
        assertTrue(start.chooseRoomStyle(start.getRoom()) instanceof TMXRoomStyle);
    }

    @Test
    public void aFailedAttemptIsRetriedFromTheFirstLinksWithANewLadder() {
        ExtraData extra = extra("BOMB");
        extra.params.entranceKind = 112;
        // An array so the anonymous subclass can count attempts across calls.
        int[] attempts = {0};
        DungeonRoomGenerator gen = new DungeonRoomGenerator(new Random(4), extra, extra.design.get(0)) {
            @Override
            protected void decorate(Scene sc) throws RetryException {
                // Only the first attempt swaps the north link to RED_LOCK; that attempt then fails
                // in placeMobs.
                if (attempts[0]++ == 0)
                    setLink(Direction.N, RoomLinkKind.RED_LOCK);
                super.decorate(sc);
            }

            @Override
            protected void placeMobs(Scene sc) throws RetryException {
                if (attempts[0] == 1)
                    throw new RetryException();
                super.placeMobs(sc);
            }
        };
        gen.prepareFromDesign(extra.design, extra.design.get(0), extra);
        Scene sc = new Scene("start", 20, 11);
        gen.generate(sc);
        assertEquals(2, attempts[0]);
        // The retry started from the design's links, so the swapped kind is gone and the north
        // door shows the BOMB lock index 103 seen above.
        assertEquals(RoomLinkKind.EQUIPMENT_LOCK, gen.getLink(Direction.N));
        assertEquals(103, at(sc, 7, 0));
        int ladders = 0;
        for (int y = 0; y < 11; ++y)
            for (int x = 0; x < 20; ++x)
                ladders += at(sc, x, y) == 112 ? 1 : 0;
        // The ladder from the failed attempt does not survive; only the retry's one remains.
        assertEquals(1, ladders);
    }
}
