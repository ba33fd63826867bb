package net.dorneto.inceptus.generator.util;

import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.model.block.Block;

public class CommonKeys {
    /**
     * The item that breaks the block, or null when nothing does.
     */
    public static GameItem getKey(Block block) {
        String id = block.getProperties().getDestroyer();
        return id == null ? null : ItemRegistry.generate(id);
    }
}
