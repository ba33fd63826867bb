/*
 * Holds a biome's loot pool names, indexed by loot tier, as BiomeRegistry reads them.
 */
package net.dorneto.inceptus.generator;

import java.util.List;

public class Biome {
    private final List<String> dropPools;

    public Biome(List<String> dropPools) {
        this.dropPools = dropPools;
    }

    /**
     * The loot pools by loot tier.
     */
    public List<String> getDropPools() {
        return dropPools;
    }
}
