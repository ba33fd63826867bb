package net.dorneto.inceptus.generator.scenegen;

import java.util.ArrayList;
import java.util.Random;

import net.dorneto.inceptus.generator.PartGenerator;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;

/**
 * A room with floor inside a ledge: N wall 7, S wall 2, W wall 5, E wall 4, corners 9 (top left),
 * 10 (top right), 11 (bottom left), 12 (bottom right). Mobs left from before are taken out.
 */
public class EmptyRoomGenerator extends PartGenerator {
    public EmptyRoomGenerator(Random random) {
        super(random);
    }

    @Override
    protected void generateMainImpl(Scene sc) {
        int w = sc.getWidth(), h = sc.getHeight();
        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                int index = 0;
                if (y == 0)
                    index = x == 0 ? 9 : x == w - 1 ? 10 : 7;
                else if (y == h - 1)
                    index = x == 0 ? 11 : x == w - 1 ? 12 : 2;
                else if (x == 0)
                    index = 5;
                else if (x == w - 1)
                    index = 4;
                sc.setBlock(x, y, index);
            }
        }
        for (Mob mob : new ArrayList<>(sc.getMobs()))
            sc.removeMob(mob);
    }
}
