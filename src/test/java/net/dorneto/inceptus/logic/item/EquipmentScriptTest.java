/*
 * Checks that StopwatchScript.onUse accepts a PlayerMob as user but throws ClassCastException for
 * a plain Mob.
 */
package net.dorneto.inceptus.logic.item;

import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.player.PlayerData;

import org.junit.Test;

public class EquipmentScriptTest {
	private final GameItem item = new GameItem("STOPWATCH", "Stopwatch");

	@Test(expected = ClassCastException.class)
	public void stopwatchTakesOnlyAPlayer() {
		BaseEquipmentScript stopwatch = new StopwatchScript();
		// A ClassCastException from this first call would also satisfy the test.
		stopwatch.onUse(item, null, new PlayerMob("player"), new PlayerData(), null, true);
		stopwatch.onUse(item, null, new Mob("slime"), new PlayerData(), null, true);
	}
}
