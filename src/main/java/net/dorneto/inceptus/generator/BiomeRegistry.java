/*
 * Reads the biome file through the JSON loader when constructed, so a mod's copy of the file takes
 * precedence, and maps each id to a Biome.
 */
package net.dorneto.inceptus.generator;

import assets.Assets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorneto.assets.JSONLoader;
import net.dorneto.json.JSON;

/**
 * The biomes of /data/biomes.json: {id: {"dropPools": [pool by tier...]}}.
 */
public class BiomeRegistry {
    private final Map<String, Biome> biomes = new HashMap<>();

    public BiomeRegistry() {
        JSON data = Assets.getInstance().getLoader(JSONLoader.class).get("/data/biomes.json");
        for (String id : data.keys()) {
            JSON pools = data.get(id).get("dropPools");
            List<String> list = new ArrayList<>();
            // The pool order is kept, so index i holds the pool for tier i.
            for (int i = 0; i < pools.size(); ++i)
                list.add(pools.get(JSON.cString, i));
            biomes.put(id, new Biome(list));
        }
    }

    public Biome get(String id) {
        Biome biome = biomes.get(id);
        // An unknown id throws instead of returning null.
        if (biome == null)
            throw new IllegalArgumentException("No biome " + id);
        return biome;
    }
}
