package net.dorneto.inceptus.generator.util;

import assets.Assets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.block.BlockRegistry;
import net.dorneto.inceptus.scripting.ScriptHook;

/**
 * Puts one piece of loot in an area: inside a breakable block the player can break, else in
 * water, else in a chest on the floor.
 */
public abstract class GoodiePlacer {
    private final String lootScript;
    private final String enemiesDefeatedScript;
    private final String dropPool;

    public GoodiePlacer(String lootScript, String enemiesDefeatedScript, String dropPool) {
        this.lootScript = lootScript;
        this.enemiesDefeatedScript = enemiesDefeatedScript;
        this.dropPool = dropPool;
    }

    protected abstract Set<Vec2I> getUsableFloor();

    protected abstract Block getBlock(Vec2I pos);

    protected abstract Random getRandom();

    protected abstract boolean inAreaRange(Vec2I pos);

    protected abstract boolean destroyerItemObtained(Block blk);

    private List<Vec2I> sortedFloor() {
        List<Vec2I> floor = new ArrayList<>(getUsableFloor());
        floor.sort(Comparator.comparingInt((Vec2I p) -> p.y).thenComparingInt(p -> p.x));
        return floor;
    }

    /**
     * A random block beside usable floor that matches: a breakable one whose breaker the player
     * has, or water.
     */
    private Vec2I findBesideFloor(boolean water) {
        List<Vec2I> found = new ArrayList<>();
        for (Vec2I pos : sortedFloor()) {
            for (Direction d : Direction.CARDINALS) {
                Vec2I p = pos.add(d);
                if (!inAreaRange(p) || found.contains(p))
                    continue;
                Block blk = getBlock(p);
                if (water ? blk.getProperties().isWater()
                        : blk.getProperties().getDestroyer() != null && destroyerItemObtained(blk))
                    found.add(p);
            }
        }
        return found.isEmpty() ? null : RandUtil.uniformChoice(getRandom(), found);
    }

    protected Vec2I findDestructibleForLoot() {
        return findBesideFloor(false);
    }

    protected Vec2I findWaterForLoot() {
        return findBesideFloor(true);
    }

    /**
     * Blocking: the floor becomes a chest that also learns when the room's enemies are beaten.
     */
    protected boolean placeLoot(Vec2I pos, boolean blocking) {
        Block blk = getBlock(pos);
        if (blocking) {
            blk.reset(Assets.getInstance().getRegistry(BlockRegistry.class).get("chest").getIndex());
            blk.setOnSceneLoad(new ScriptHook(blk, enemiesDefeatedScript));
        }
        blk.setOnLoot(new ScriptHook(blk, lootScript, dropPool));
        return true;
    }

    /**
     * Returns where the loot went, or null.
     */
    public Vec2I placeLoot() {
        Vec2I pos = findDestructibleForLoot();
        if (pos != null && placeLoot(pos, false))
            return pos;
        pos = findWaterForLoot();
        if (pos != null && placeLoot(pos, false))
            return pos;
        List<Vec2I> floor = sortedFloor();
        if (floor.isEmpty())
            return null;
        pos = RandUtil.uniformChoice(getRandom(), floor);
        return placeLoot(pos, true) ? pos : null;
    }
}
