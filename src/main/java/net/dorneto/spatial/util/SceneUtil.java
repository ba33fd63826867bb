/*
 * Tests that a position lies within 0..width-1 and 0..height-1 of the scene.
 */
package net.dorneto.spatial.util;

import net.dorneto.gameutil.Vec2I;
import net.dorneto.spatial.IScene;

public class SceneUtil {
    public static boolean withinScene(IScene scene, Vec2I pos) {
        return pos.x >= 0 && pos.y >= 0 && pos.x < scene.getWidth() && pos.y < scene.getHeight();
    }
}
