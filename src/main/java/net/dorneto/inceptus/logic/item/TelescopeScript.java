/*
 * Equipment script whose use handler reacts only on the frame the use button is pressed and
 * returns at once while the button is merely held.
 */
package net.dorneto.inceptus.logic.item;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.player.PlayerData;

public class TelescopeScript extends BaseEquipmentScript {
	
	@Override
	public void onUse(GameItem item, IWorld world, Mob mob, PlayerData player,
			IMobLogic logic, boolean pressedThisFrame) {
		if (!pressedThisFrame) return;
	}
	
}
