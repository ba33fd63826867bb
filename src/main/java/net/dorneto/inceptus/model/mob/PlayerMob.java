/*
 * The player's mob; it adds nothing to Mob beyond its type.
 */
package net.dorneto.inceptus.model.mob;

public class PlayerMob extends Mob {
    public PlayerMob(String id) {
        super(id);
    }
}
