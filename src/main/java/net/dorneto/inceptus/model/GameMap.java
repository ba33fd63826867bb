/*
 * Holds scenes by id in insertion order; makeSceneId counts across all prefixes, so "a" then "b"
 * give a#1 and b#2.
 */
package net.dorneto.inceptus.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class GameMap {
    private final Map<String, Scene> scenes = new LinkedHashMap<>();
    private int sceneCount;

    public String makeSceneId(String prefix) {
        return prefix + "#" + (++sceneCount);
    }

    public void putScene(Scene scene) {
        scenes.put(scene.id, scene);
    }

    public Scene getScene(String id) {
        return scenes.get(id);
    }
}
