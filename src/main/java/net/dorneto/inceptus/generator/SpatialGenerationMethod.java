/*
 * Records that a scene was laid out by a SpatialRoomGenerator and keeps that generator for later
 * styling.
 */
package net.dorneto.inceptus.generator;

import net.dorneto.inceptus.generator.spatial.dungeon.SpatialRoomGenerator;

public class SpatialGenerationMethod implements PartGenerator.IGenerationMethod {
    public final SpatialRoomGenerator spatial;

    public SpatialGenerationMethod(SpatialRoomGenerator spatial) {
        this.spatial = spatial;
    }
}
