/*
 * Generates whole dungeons from fixed seeds and checks them from outside: rooms walks scene links
 * from the start to collect every room, doors lists the passable cells of a wall, and reachable
 * floods passable cells within one scene. Each seed is generated twice, and the two runs must
 * agree on room order, every block and mob counts. Each room must have doors that line up with its
 * neighbours, an interior joining all its doors, pickups within reach, and coloured doors exactly
 * where their keys exist. A second test renders the new-game screen to pixel arrays and compares
 * them while stepping through links.
 */
package net.dorneto.inceptus.generator.mapgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.GameConfig;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.frontend.AWTGameControls;
import net.dorneto.inceptus.layer.NewGameLayer;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PickupMob;
import net.dorneto.inceptus.util.Key;

import javax.swing.JPanel;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DungeonMapGeneratorTest {
    @ClassRule
    public static TemporaryFolder gameDir = new TemporaryFolder();

    @BeforeClass
    public static void useGameDir() {
        System.setProperty("inceptus.dir", gameDir.getRoot().getPath());
    }

    /** The wall cells of a side, corners left out, that are not never passable. */
    private static List<Vec2I> doors(Scene sc, Direction side) {
        List<Vec2I> doors = new ArrayList<>();
        int w = sc.getWidth(), h = sc.getHeight();
        // side.x is 0 for N and S, so those run along the width; starting at 1 and stopping before
        // the last cell leaves both corners out.
        for (int i = 1; i < (side.x == 0 ? w : h) - 1; ++i) {
            Vec2I p = side == Direction.N ? new Vec2I(i, 0) : side == Direction.S ? new Vec2I(i, h - 1)
                    : side == Direction.W ? new Vec2I(0, i) : new Vec2I(w - 1, i);
            if (!sc.getBlock(p.x, p.y).isNeverPassable())
                doors.add(p);
        }
        return doors;
    }

    /**
     * A breadth-first flood over the four cardinal neighbours; out-of-bounds and never-passable
     * cells are dropped when polled, and seen.add both marks a cell and skips repeats.
     */
    private static Set<Vec2I> reachable(Scene sc, List<Vec2I> starts) {
        Set<Vec2I> seen = new LinkedHashSet<>();
        Deque<Vec2I> todo = new ArrayDeque<>(starts);
        while (!todo.isEmpty()) {
            Vec2I p = todo.poll();
            if (p.x < 0 || p.y < 0 || p.x >= sc.getWidth() || p.y >= sc.getHeight()
                    || sc.getBlock(p.x, p.y).isNeverPassable() || !seen.add(p))
                continue;
            for (Direction d : Direction.CARDINALS)
                todo.add(p.add(d));
        }
        return seen;
    }

    /** The rooms reached from the start through scene links, by id, the start first. */
    private static Map<String, Scene> rooms(long seed) {
        DungeonMapGenerator gen = new DungeonMapGenerator(seed);
        GameMap map = gen.getMap();
        Map<String, Scene> rooms = new LinkedHashMap<>();
        // generate returns the start scene's id, queued first so it becomes the first key, which
        // the entrance check below relies on.
        Deque<String> todo = new ArrayDeque<>(List.of(gen.generate()));
        while (!todo.isEmpty()) {
            Scene sc = map.getScene(todo.poll());
            // put returns the earlier value when the room was already collected, so each room is
            // expanded once.
            if (rooms.put(sc.id, sc) != null)
                continue;
            for (Direction d : Direction.CARDINALS)
                if (sc.getSceneLink(d) != null) {
                    assertTrue(sc.isSceneLinkWalkable(d));
                    todo.add(sc.getSceneLink(d));
                }
        }
        return rooms;
    }

    /**
     * A fingerprint of a scene: every block index row by row, then the mob count.
     */
    private static String blocks(Scene sc) {
        StringBuilder s = new StringBuilder();
        for (int y = 0; y < sc.getHeight(); ++y)
            for (int x = 0; x < sc.getWidth(); ++x)
                s.append(sc.getBlock(x, y).getIndex()).append(',');
        return s.append(sc.getMobs().size()).toString();
    }

    @Test
    public void seededDungeonHasClosedRoomsWithDoorsAtLinksAndItsKeys() {
        for (long seed : new long[] {7, 21, 24}) {
            Map<String, Scene> rooms = rooms(seed), again = rooms(seed);
            // Each seed must give between 8 and 12 rooms.
            assertTrue(rooms.size() >= 8 && rooms.size() <= 12);
            assertEquals(new ArrayList<>(again.keySet()), new ArrayList<>(rooms.keySet()));
            Set<String> items = new LinkedHashSet<>(), doorKinds = new LinkedHashSet<>();
            for (Scene sc : rooms.values()) {
                assertEquals(blocks(sc), blocks(again.get(sc.id)));
                List<Vec2I> inside = new ArrayList<>();
                for (Direction d : Direction.CARDINALS) {
                    List<Vec2I> doors = doors(sc, d);
                    String link = sc.getSceneLink(d);
                    if (link == null) {
                        // The only unlinked side allowed doors is the start room's south wall,
                        // with exactly (9, 10) and (10, 10).
                        boolean entrance = sc == rooms.values().iterator().next() && d == Direction.S && !doors.isEmpty();
                        assertEquals(entrance ? List.of(new Vec2I(9, 10), new Vec2I(10, 10)) : List.of(), doors);
                        continue;
                    }
                    // Adding the two corner cells makes side the whole wall; the size assertion
                    // then forces every inner cell to be passable, and either all but one cell is
                    // floor or none is.
                    if (doors.size() > 1) { // a large room's side: open but for one corner, or barred by mob doors
                        Direction along = d.x == 0 ? Direction.E : Direction.S;
                        List<Vec2I> side = new ArrayList<>(doors);
                        side.add(doors.get(0).add(along.opposite()));
                        side.add(doors.get(doors.size() - 1).add(along));
                        long floor = side.stream().filter(p -> sc.getBlock(p.x, p.y).isFloor()).count();
                        assertEquals(side.size() - 2, (d.x == 0 ? sc.getWidth() : sc.getHeight()) - 2);
                        assertTrue(floor == side.size() - 1 || floor == 0);
                        assertTrue(doors(rooms.get(link), d.opposite()).size() > 1);
                        doorKinds.add(floor > 0 ? "open" : "mob_door");
                        // The middle door cell serves as this side's point inside the room.
                        inside.add(doors.get(doors.size() / 2));
                        continue;
                    }
                    assertEquals(1, doors.size());
                    Vec2I door = doors.get(0);
                    Vec2I there = doors(rooms.get(link), d.opposite()).get(0);
                    // A single door must face its neighbour's: N and S doors share x, E and W
                    // doors share y.
                    assertEquals(d.x == 0 ? door.x : door.y, d.x == 0 ? there.x : there.y);
                    inside.add(door.add(d.opposite()));
                    doorKinds.add(sc.getBlock(door.x, door.y).getProperties().id());
                }
                // The flood starts from the first inside point only, so reaching all the others
                // proves one region joins every door.
                Set<Vec2I> reached = reachable(sc, inside.subList(0, 1));
                assertTrue(reached.containsAll(inside));
                for (Vec2I p : inside) // floor there or, past a lock, right behind it
                    assertTrue(reached.stream().anyMatch(q -> q.distance(p) <= 1 && sc.getBlock(q.x, q.y).isFloor()));
                for (Mob m : sc.getMobs()) {
                    Vec2I p = m.getPosition().floor();
                    assertTrue(reached.contains(p));
                    if (m instanceof PickupMob) {
                        // Every pickup stands on a block of index 40 within the reached region.
                        assertEquals(40, sc.getBlock(p.x, p.y).getIndex());
                        items.add(((PickupMob) m).getItem().id());
                    }
                }
            }
            assertTrue(items.contains("DUNGEON_MAP"));
            // Exactly three of the five equipment items appear in each dungeon.
            assertEquals(3, items.stream().filter(List.of("BOMB", "SPRING", "SWIMMING_SHORTS", "POWER_GLOVE", "GLITCH_GUN")::contains).count());
            if (seed == 7) // a large room and a hidden door
                assertTrue(doorKinds.containsAll(List.of("open", "hidden_door")));
            for (String colour : new String[] {"red", "green", "blue"})
                assertEquals(doorKinds.contains(colour + "_door"), items.contains(colour.toUpperCase() + "_KEY"));
        }
    }

    private static int[] draw(GameEngine engine) {
        BufferedImage image = new BufferedImage(640, 352, BufferedImage.TYPE_INT_RGB);
        engine.draw(image.createGraphics(), 640, 352);
        // A TYPE_INT_RGB image is backed by a DataBufferInt, so the cast holds and the array is
        // the live pixel data.
        return ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
    }

    /**
     * The seed reaches the game through the same flag parsing the command line uses; one tick
     * brings up the new-game screen.
     */
    private static GameEngine newGame(String seed) {
        GameConfig config = new GameConfig();
        config.parse(new String[] {"-seed", seed});
        GameEngine engine = new GameEngine(new AWTGameControls(new JPanel()), config);
        engine.setInitLayer("newgame");
        engine.tick();
        return engine;
    }

    @Test
    public void newGameScreenWalksThroughTheLinksOfItsSeed() {
        GameEngine engine = newGame("7");
        assertTrue(engine.getTopLayer() instanceof NewGameLayer);
        int[] start = draw(engine);
        // Same seed gives identical pixels, another seed different ones.
        assertTrue(Arrays.equals(start, draw(newGame("7"))));
        assertFalse(Arrays.equals(start, draw(newGame("21"))));
        engine.onKeyDown(Key.MENU_DOWN, 0); // the start room has no link south
        assertTrue(Arrays.equals(start, draw(engine)));
        // RIGHT changes the picture and MENU_LEFT restores it exactly, so the two keys step to a
        // linked room and back.
        engine.onKeyDown(Key.RIGHT, 0);
        assertFalse(Arrays.equals(start, draw(engine)));
        engine.onKeyDown(Key.MENU_LEFT, 0);
        assertTrue(Arrays.equals(start, draw(engine)));
        // CANCEL1 on this screen stops the engine.
        engine.onKeyDown(Key.CANCEL1, 0);
        assertFalse(engine.isRunning());
    }
}
