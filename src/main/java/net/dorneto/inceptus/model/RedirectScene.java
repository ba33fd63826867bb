package net.dorneto.inceptus.model;

import net.dorneto.gameutil.Vec2D;

/**
 * A scene that is never shown: entering it puts the player at a position in another scene.
 */
public class RedirectScene extends Scene {
    public final String targetSceneId;
    private Vec2D redirectPosition;

    public RedirectScene(String id, int w, int h, String targetSceneId) {
        super(id, w, h);
        this.targetSceneId = targetSceneId;
    }

    public void setRedirectPosition(Vec2D redirectPosition) {
        this.redirectPosition = redirectPosition;
    }
}
