/*
 * Random picks from lists, arrays and weighted maps, each drawn from the caller's Random so that a
 * seeded Random repeats the same picks.
 */
package net.dorneto.gameutil;

import java.util.List;
import java.util.Map;
import java.util.Random;

public class RandUtil {
    public static <T> T uniformChoice(Random random, List<T> list) {
        return list.get(random.nextInt(list.size()));
    }

    public static <T> T uniformChoice(Random random, T[] array) {
        return array[random.nextInt(array.length)];
    }

    /**
     * Picks a key with a chance proportional to its weight.
     */
    public static <T> T choice(Random random, Map<T, Double> weights) {
        double total = 0;
        for (double w : weights.values())
            total += w;
        // c falls in [0, total) and the walk subtracts weights in map order; with weights {a: 1,
        // b: 3} and c = 2.5, c becomes 1.5 after a and -1.5 after b, so b is picked.
        double c = random.nextDouble() * total;
        T last = null;
        for (Map.Entry<T, Double> e : weights.entrySet()) {
            last = e.getKey();
            c -= e.getValue();
            if (c < 0)
                return last;
        }
        // Reached when no subtraction drops c below zero, as with all-zero weights; an empty map
        // gives null.
        return last;
    }
}
