package net.dorneto.inceptus.generator.mapgen;

import java.util.LinkedHashSet;
import java.util.Set;

import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.model.Scene;

/**
 * Hands out caves under a dungeon. A cave is only a blueprint of the fields as they are at the
 * request; it is made when the player goes down.
 */
public class CaveManager {
    public interface ICallback {
        void placed(Scene scene, Vec2I pos, int index, DeferredBlueprint blueprint, String dimensionId);
    }

    public int keyLevel;
    public int worldKeyLevel;
    public Set<String> playerHas;
    public GameItem eqKey;
    public double difficulty;
    public int tier;
    private int caveCount;

    /**
     * Calls back at once with the entrance's scene, position and block index.
     */
    public void requestCaveTeleport(Scene scene, Vec2I pos, int index, boolean blocking, ICallback callback) {
        DeferredBlueprint blueprint = new DeferredBlueprint(keyLevel, worldKeyLevel,
                new LinkedHashSet<>(playerHas), eqKey, difficulty, tier);
        callback.placed(scene, pos, index, blueprint, "cave" + (++caveCount));
    }
}
