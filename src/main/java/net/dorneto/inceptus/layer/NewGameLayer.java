/*
 * Builds a dungeon from the engine's configured seed when the layer is made, then shows one scene
 * of it as a grid of coloured cells, with mobs as dots. A direction key follows the current
 * scene's link that way when one exists and is walkable, and cancel pops the layer. Nothing is
 * simulated; only the scene being shown changes.
 */
package net.dorneto.inceptus.layer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Map;

import net.dorneto.gameutil.Direction;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.generator.mapgen.DungeonMapGenerator;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.NPCMob;
import net.dorneto.inceptus.model.mob.PickupMob;
import net.dorneto.inceptus.model.mob.WallHuggerMob;
import net.dorneto.inceptus.util.Key;

/**
 * A new game: a dungeon made from the configured seed, drawn a room at a time in placeholder
 * colours; the direction keys walk to the linked room beside it.
 */
public class NewGameLayer extends Layer {
    /**
     * Colour for each block id; ids not listed draw white.
     */
    private static final Map<String, Color> COLOURS = new HashMap<>();

    static {
        Object[] colours = {
            "floor", new Color(60, 60, 52), "key_floor", new Color(110, 95, 40), "worn_floor", new Color(75, 70, 58),
            "ledge", new Color(130, 130, 140), "doorframe", new Color(150, 100, 50), "hidden_door", new Color(110, 110, 120),
            "mob_door", new Color(150, 60, 200), "red_door", new Color(220, 30, 30), "green_door", new Color(30, 190, 50),
            "blue_door", new Color(40, 80, 230), "puzzle_door", new Color(240, 140, 20), "glitch", Color.MAGENTA,
            "rock", new Color(30, 30, 30), "chest", new Color(230, 190, 40), "pot", new Color(190, 140, 90),
            "cracked_wall", new Color(170, 160, 150), "pit", Color.BLACK, "water", new Color(70, 150, 230),
            "boulder", new Color(120, 90, 70), "cave_ladder", new Color(200, 120, 60), "alt_exit", Color.CYAN,
            "ladder", new Color(230, 230, 150),
        };
        for (int i = 0; i < colours.length; i += 2)
            COLOURS.put((String) colours[i], (Color) colours[i + 1]);
    }

    private final long seed;
    private final GameMap map;
    private Scene scene;

    public NewGameLayer(GameEngine engine) {
        super(engine);
        seed = engine.getConfig().getSeed();
        DungeonMapGenerator gen = new DungeonMapGenerator(seed);
        // generate returns the id of the starting scene, and the map is read from the generator
        // only after it has run.
        String start = gen.generate();
        map = gen.getMap();
        scene = map.getScene(start);
    }

    @Override
    public boolean onKeyDown(Key key, int player) {
        if (isCancel(key)) {
            engine.popLayer();
            return true;
        }
        // Arrow keys and menu keys both map to a compass direction; any other key is left unused.
        Direction dir = key == Key.UP || key == Key.MENU_UP ? Direction.N
                : key == Key.RIGHT || key == Key.MENU_RIGHT ? Direction.E
                : key == Key.DOWN || key == Key.MENU_DOWN ? Direction.S
                : key == Key.LEFT || key == Key.MENU_LEFT ? Direction.W : null;
        if (dir == null)
            return false;
        // A missing or unwalkable link still consumes the key and leaves the scene unchanged.
        if (scene.getSceneLink(dir) != null && scene.isSceneLinkWalkable(dir))
            scene = map.getScene(scene.getSceneLink(dir));
        return true;
    }

    @Override
    public void draw(Graphics2D g, int width, int height) {
        clear(g, width, height);
        // Largest square cell that fits the whole grid, at least 1 pixel; e.g. 800x600 with a
        // 20x15 scene gives min(40, 40) = 40.
        int cell = Math.max(1, Math.min(width / scene.getWidth(), height / scene.getHeight()));
        // The offsets centre the grid; e.g. 820 pixels wide with 20 columns of 40 leaves 20, so ox
        // = 10.
        int ox = (width - cell * scene.getWidth()) / 2, oy = (height - cell * scene.getHeight()) / 2;
        for (int y = 0; y < scene.getHeight(); ++y) {
            for (int x = 0; x < scene.getWidth(); ++x) {
                Block b = scene.getBlock(x, y);
                g.setColor(COLOURS.getOrDefault(b.getProperties().id(), Color.WHITE));
                g.fillRect(ox + x * cell, oy + y * cell, cell, cell);
                // Loot hidden in a block other than a chest is shown as a small chest-coloured
                // square in the middle third of the cell.
                if (b.getOnLoot() != null && !b.getProperties().id().equals("chest")) {
                    g.setColor(COLOURS.get("chest"));
                    g.fillRect(ox + x * cell + cell / 3, oy + y * cell + cell / 3, cell / 3, cell / 3);
                }
                if (b.isGlitch()) {
                    g.setColor(Color.MAGENTA);
                    g.drawRect(ox + x * cell + 1, oy + y * cell + 1, cell - 3, cell - 3);
                }
            }
        }
        for (Mob mob : scene.getMobs()) {
            // Pickups, NPCs and wall huggers have fixed colours; any other mob is green when good
            // and red otherwise.
            g.setColor(mob instanceof PickupMob ? Color.YELLOW : mob instanceof NPCMob ? Color.CYAN
                    : mob instanceof WallHuggerMob ? Color.ORANGE
                    : mob.getAlignment() == Mob.Alignment.GOOD ? Color.GREEN : Color.RED);
            int r = cell / 2;
            // The dot is half a cell wide and centred on the position in cell units, so (2.5, 3.5)
            // lands mid-cell (2, 3).
            g.fillOval(ox + (int) (mob.getPosition().x * cell) - r / 2, oy + (int) (mob.getPosition().y * cell) - r / 2, r, r);
        }
        g.setColor(Color.WHITE);
        g.drawString("Seed " + seed + "  " + scene.id + "  arrows: walk  Esc: leave", ox + 4, oy + 16);
    }
}
