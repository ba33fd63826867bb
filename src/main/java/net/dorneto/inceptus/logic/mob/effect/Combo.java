package net.dorneto.inceptus.logic.mob.effect;

import net.dorneto.inceptus.model.mob.Mob;

/**
 * A named set of stat factors laid on a mob.
 */
public class Combo {
	public final String name;
	public final double health;
	public final double attack;

	public Combo(String name, double health, double attack) {
		this.name = name;
		this.health = health;
		this.attack = attack;
	}

	public void applyTo(Mob mob) {
		mob.health *= health;
		mob.attack *= attack;
	}
}
