/*
 * Keeps a block grid indexed [y][x], the mob list, scene-load hooks, and a link per direction with
 * a separate walkable flag. Its counters make ids unique within the scene. Block ids and mob ids
 * both start with the scene id, so they stay distinct across scenes with different ids.
 */
package net.dorneto.inceptus.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.scripting.ScriptHook;

/**
 * One screen of the world: a grid of blocks (all floor at first), its mobs and its links to the
 * scenes beside it.
 */
public class Scene {
    public final String id;
    private final Block[][] blocks;
    private final List<Mob> mobs = new ArrayList<>();
    private final List<ScriptHook> onSceneLoad = new ArrayList<>();
    private final Map<Direction, String> sceneLinks = new EnumMap<>(Direction.class);
    private final Set<Direction> walkableLinks = EnumSet.noneOf(Direction.class);
    private Vec2D respawnPos;
    private int mobCount;

    public Scene(String id, int w, int h) {
        this.id = id;
        blocks = new Block[h][w];
        for (int y = 0; y < h; ++y)
            for (int x = 0; x < w; ++x)
                blocks[y][x] = new Block(0);
    }

    public int getWidth() {
        return blocks[0].length;
    }

    public int getHeight() {
        return blocks.length;
    }

    public Block getBlock(int x, int y) {
        // Row first; out-of-range positions throw, unlike getBlockBounded, which clamps: e.g. (-3,
        // 99) in a 20x15 scene reads (0, 14).
        return blocks[y][x];
    }

    public Block getBlockBounded(int x, int y) {
        return getBlock(Math.max(0, Math.min(getWidth() - 1, x)), Math.max(0, Math.min(getHeight() - 1, y)));
    }

    public void setBlock(int x, int y, int index) {
        setBlock(x, y, new Block(index));
    }

    /**
     * Stores the given object itself, so two cells may share one Block.
     */
    public void setBlock(int x, int y, Block block) {
        blocks[y][x] = block;
    }

    /**
     * Sets the block to index to only when the position is in the scene and its index is from.
     */
    public void swapBlock(int x, int y, int from, int to) {
        // setBlock puts a new Block in the cell, so the old Block object, with anything set on it,
        // leaves the grid.
        if (x >= 0 && y >= 0 && x < getWidth() && y < getHeight() && getBlock(x, y).getIndex() == from)
            setBlock(x, y, to);
    }

    public String makeBlockId(int x, int y) {
        return id + "@" + x + "," + y;
    }

    public String makeMobId() {
        return makeMobId("mob");
    }

    public String makeMobId(String prefix) {
        // One counter per scene, shared by every prefix; in scene s, makeMobId() then
        // makeMobId("boss") give s/mob#1 and s/boss#2.
        return id + "/" + prefix + "#" + (++mobCount);
    }

    public void addMob(Mob mob) {
        mobs.add(mob);
    }

    public void removeMob(Mob mob) {
        // Removes only the first entry equal to mob.
        mobs.remove(mob);
    }

    public List<Mob> getMobs() {
        return mobs;
    }

    public void addOnSceneLoad(ScriptHook hook) {
        onSceneLoad.add(hook);
    }

    public void setSceneLink(Direction dir, String sceneId, boolean walkable) {
        // The link id and its walkability are set together; relinking a direction as unwalkable
        // clears its earlier flag.
        sceneLinks.put(dir, sceneId);
        if (walkable)
            walkableLinks.add(dir);
        else
            walkableLinks.remove(dir);
    }

    public String getSceneLink(Direction dir) {
        return sceneLinks.get(dir);
    }

    public boolean isSceneLinkWalkable(Direction dir) {
        return walkableLinks.contains(dir);
    }

    public void setRespawnPos(Vec2D respawnPos) {
        this.respawnPos = respawnPos;
    }
}
