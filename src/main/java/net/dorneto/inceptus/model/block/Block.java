package net.dorneto.inceptus.model.block;

import assets.Assets;

import net.dorneto.inceptus.scripting.ScriptHook;

/**
 * One cell of a scene: its kind and the scripts run when the player touches, pushes or loots it or
 * the scene loads.
 */
public class Block {
    private BlockProperties properties;
    private boolean glitch;
    private ScriptHook onPlayerTouch, onPlayerPush, onSceneLoad, onLoot;

    public Block(BlockProperties properties) {
        this.properties = properties;
    }

    public Block(int index) {
        this(registry().get(index));
    }

    private static BlockRegistry registry() {
        return Assets.getInstance().getRegistry(BlockRegistry.class);
    }

    public int getIndex() {
        return properties.getIndex();
    }

    /**
     * Changes the kind and keeps the scripts.
     */
    public void setIndex(int index) {
        properties = registry().get(index);
    }

    /**
     * Changes the kind and drops the scripts and the glitch.
     */
    public void reset(int index) {
        setIndex(index);
        glitch = false;
        onPlayerTouch = onPlayerPush = onSceneLoad = onLoot = null;
    }

    public BlockProperties getProperties() {
        return properties;
    }

    public boolean isFloor() {
        return properties.isFloor();
    }

    /**
     * Only floor is walked on; doors, locks and objects are not.
     */
    public boolean isWalkable() {
        return properties.isFloor();
    }

    public boolean isNeverPassable() {
        return properties.isNeverPassable();
    }

    public boolean isGlitch() {
        return glitch;
    }

    public void setGlitch(boolean glitch) {
        this.glitch = glitch;
    }

    public ScriptHook getOnPlayerTouch() {
        return onPlayerTouch;
    }

    public void setOnPlayerTouch(ScriptHook hook) {
        onPlayerTouch = hook;
    }

    public ScriptHook getOnPlayerPush() {
        return onPlayerPush;
    }

    public void setOnPlayerPush(ScriptHook hook) {
        onPlayerPush = hook;
    }

    public void setOnSceneLoad(ScriptHook hook) {
        onSceneLoad = hook;
    }

    public ScriptHook getOnLoot() {
        return onLoot;
    }

    public void setOnLoot(ScriptHook hook) {
        onLoot = hook;
    }
}
