package net.dorneto.inceptus.generator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.WallHuggerMob;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

/**
 * Puts a room's enemies in, after the dungeon config: "maxMobs" at full intensity, kinds weighted
 * by "mobs" ("wallhugger" makes a WallHuggerMob), and "mobLockIntensity" from which a room keeps
 * its doors shut until they are beaten.
 */
public class MobSpawner {
    private final Random random;
    private final JSON config;

    public MobSpawner(Random random, JSON config) {
        this.random = random;
        this.config = config;
    }

    /**
     * Takes each mob's position from the front of floor, leaving at least half of it.
     */
    public List<Mob> spawn(double intensity, Scene sc, List<Vec2I> floor) {
        Map<String, Double> kinds = JSONUtil.cSelection(JSON.cString).convert(config.get("mobs"));
        int count = Math.min((int) Math.round(intensity * config.getInt("maxMobs")), floor.size() / 2);
        List<Mob> mobs = new ArrayList<>();
        for (int i = 0; i < count; ++i) {
            String kind = RandUtil.choice(random, kinds);
            Mob mob = kind.equals("wallhugger") ? new WallHuggerMob(sc.makeMobId(kind)) : new Mob(sc.makeMobId(kind));
            mob.setAlignment(Mob.Alignment.EVIL);
            Vec2I pos = floor.remove(0);
            mob.setPosition(new Vec2D(pos.x + 0.5, pos.y + 0.5));
            sc.addMob(mob);
            mobs.add(mob);
        }
        return mobs;
    }

    public boolean isRoomMobLocked(double intensity) {
        return intensity >= config.getDouble("mobLockIntensity");
    }
}
