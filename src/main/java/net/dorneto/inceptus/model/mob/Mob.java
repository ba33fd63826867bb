package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Vec2D;

/**
 * A creature or object that moves in a scene.
 */
public class Mob {
    public enum Alignment { GOOD, NEUTRAL, EVIL }

    public final String id;
    public double health = 1, attack = 1;
    private Vec2D position = Vec2D.ZERO;
    private double z;
    private String music;
    private Alignment alignment = Alignment.NEUTRAL;

    public Mob(String id) {
        this.id = id;
    }

    public Vec2D getPosition() {
        return position;
    }

    public void setPosition(Vec2D position) {
        this.position = position;
    }

    public void setZ(double z) {
        this.z = z;
    }

    /**
     * The music played while this mob is about, such as "boss".
     */
    public void setMusic(String music) {
        this.music = music;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
    }
}
