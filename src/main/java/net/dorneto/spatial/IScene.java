/*
 * Scene size and zones; SceneUtil.withinScene reads only the size.
 */
package net.dorneto.spatial;

import java.util.List;

public interface IScene {
    int getWidth();

    int getHeight();

    List<Zone> getZones();
}
