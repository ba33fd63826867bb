/*
 * Gives the spatial generator's lock lookups their game data: block properties come from the block
 * registry by id, and the lock table comes from the config of the room generator passed in, which
 * getKeyLock reads for "locks".
 */
package net.dorneto.inceptus.generator.spatial.dungeon;

import assets.Assets;

import net.dorneto.inceptus.generator.dungeon.DungeonRoomGenerator;
import net.dorneto.inceptus.generator.spatial.SpatialBlockMapping;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.block.BlockProperties;
import net.dorneto.inceptus.model.block.BlockRegistry;
import net.dorneto.json.JSON;

public class DungeonBlockMapping extends SpatialBlockMapping {
    private final DungeonRoomGenerator gen;

    public DungeonBlockMapping(Scene scene, DungeonRoomGenerator gen) {
        this.gen = gen;
    }

    public BlockProperties getBlock(String id) {
        return Assets.getInstance().getRegistry(BlockRegistry.class).get(id);
    }

    /**
     * A new block of the given kind for the position; blocks carry no id of their own here.
     */
    public Block toLegend(String blockId, int x, int y, BlockProperties properties) {
        // Each call builds a new Block from the properties alone.
        return new Block(properties);
    }

    @Override
    public JSON getConfig() {
        // Makes getKeyLock read the same config as the room generator.
        return gen.getConfig();
    }
}
