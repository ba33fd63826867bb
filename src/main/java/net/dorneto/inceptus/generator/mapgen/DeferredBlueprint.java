/*
 * Settings a cave is built from on first entry, copied by CaveManager from its own fields when an
 * entrance is requested; every field is final.
 */
package net.dorneto.inceptus.generator.mapgen;

import java.util.Set;

import net.dorneto.inceptus.item.GameItem;

/**
 * What a cave is to be made from when the player first enters it.
 */
public class DeferredBlueprint {
    public final int keyLevel;
    public final int worldKeyLevel;
    public final Set<String> playerHas;
    public final GameItem eqKey;
    public final double difficulty;
    public final int tier;

    public DeferredBlueprint(int keyLevel, int worldKeyLevel, Set<String> playerHas, GameItem eqKey,
                             double difficulty, int tier) {
        this.keyLevel = keyLevel;
        this.worldKeyLevel = worldKeyLevel;
        // Stored as passed; CaveManager hands in a fresh copy of its own set.
        this.playerHas = playerHas;
        this.eqKey = eqKey;
        this.difficulty = difficulty;
        this.tier = tier;
    }
}
