/*
 * Builds two lookup tables of block properties from the block data file when constructed, one by
 * numeric index and one by id, and each index in an id's range gets its own properties object with
 * the same flags. Lookups throw IllegalArgumentException for unknown keys instead of returning
 * null.
 */
package net.dorneto.inceptus.model.block;

import assets.Assets;

import java.util.HashMap;
import java.util.Map;

import net.dorneto.assets.JSONLoader;
import net.dorneto.json.JSON;

/**
 * The blocks of /data/blocks.json: {id: {"index": i, "count": n, flags}}, where the id covers the
 * n indices from i on and get(id) gives the first.
 */
public class BlockRegistry {
    private final Map<Integer, BlockProperties> byIndex = new HashMap<>();
    private final Map<String, BlockProperties> byId = new HashMap<>();

    public BlockRegistry() {
        JSON data = Assets.getInstance().getLoader(JSONLoader.class).get("/data/blocks.json");
        for (String id : data.keys()) {
            JSON b = data.get(id);
            int index = b.getInt("index");
            // A missing count covers one index, a missing destroyer stays null, and missing flags
            // read as false.
            int count = b.has("count") ? b.getInt("count") : 1;
            String destroyer = b.has("destroyer") ? b.getString("destroyer") : null;
            // Counting down makes the last byId.put the first index: index 10 with count 3 puts
            // 12, 11 and 10 in turn, so get(id) returns index 10.
            for (int i = index + count - 1; i >= index; --i) {
                BlockProperties p = new BlockProperties(id, i, b.getBoolean("floor", false),
                        b.getBoolean("never", false), b.getBoolean("water", false), destroyer);
                byIndex.put(i, p);
                byId.put(id, p);
            }
        }
    }

    public BlockProperties get(String id) {
        BlockProperties p = byId.get(id);
        if (p == null)
            throw new IllegalArgumentException("No block " + id);
        return p;
    }

    public BlockProperties get(int index) {
        BlockProperties p = byIndex.get(index);
        if (p == null)
            throw new IllegalArgumentException("No block " + index);
        return p;
    }
}
