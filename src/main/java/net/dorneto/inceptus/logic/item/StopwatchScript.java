/*
 * Equipment script whose use handler requires the using mob to be a PlayerMob; the cast throws
 * ClassCastException for any other mob.
 */
package net.dorneto.inceptus.logic.item;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.player.PlayerData;

public class StopwatchScript extends BaseEquipmentScript {

	@Override
	public void onUse(GameItem item, IWorld world, Mob mob, PlayerData player,
			IMobLogic logic, boolean pressedThisFrame) {
		PlayerMob plr = (PlayerMob)mob;
	}

}
