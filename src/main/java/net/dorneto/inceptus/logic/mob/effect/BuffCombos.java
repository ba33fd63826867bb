package net.dorneto.inceptus.logic.mob.effect;

import java.util.Random;

public class BuffCombos {

	/**
	 * One of a few combos whose factors grow with the dungeon level.
	 */
	public static Combo minibossBuff(Random random, int level) {
		switch (random.nextInt(3)) {
			case 0:
				return new Combo("tough", 1.5 + 0.25 * level, 1);
			case 1:
				return new Combo("fierce", 1, 1.25 + 0.25 * level);
			default:
				return new Combo("champion", 1.25 + 0.125 * level, 1.125 + 0.125 * level);
		}
	}
}
