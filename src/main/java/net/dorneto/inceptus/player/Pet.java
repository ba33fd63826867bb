/*
 * A companion of one kind that can make its scene mob: createMob builds the id from the lowercased
 * kind name through the scene and marks the mob GOOD, and setParent records which mob stands for
 * the pet.
 */
package net.dorneto.inceptus.player;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.dorneto.gameutil.RandUtil;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;

/**
 * A companion creature; starters may be found in dungeons.
 */
public class Pet {
    public enum Kind {
        CAT(true), DOG(true), OWL(true), DRAKE(false);

        public final boolean starter;

        Kind(boolean starter) {
            this.starter = starter;
        }

        /**
         * Collects the kinds flagged starter in declaration order (CAT, DOG and OWL, not DRAKE)
         * and picks one uniformly with the given Random.
         */
        public static Kind getRandomStarter(Random random) {
            List<Kind> starters = new ArrayList<>();
            for (Kind k : values())
                if (k.starter)
                    starters.add(k);
            return RandUtil.uniformChoice(random, starters);
        }
    }

    public final Kind kind;
    private Mob parent;

    public Pet(Kind kind) {
        this.kind = kind;
    }

    public Mob createMob(Scene scene) {
        Mob mob = new Mob(scene.makeMobId("pet-" + kind.name().toLowerCase()));
        mob.setAlignment(Mob.Alignment.GOOD);
        return mob;
    }

    /**
     * The mob that stands for this pet in the world.
     */
    public void setParent(Mob parent) {
        this.parent = parent;
    }
}
