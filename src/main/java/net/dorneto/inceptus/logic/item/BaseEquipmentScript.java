package net.dorneto.inceptus.logic.item;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.player.PlayerData;

/**
 * What an equipment item does when its user presses or holds its button.
 */
public abstract class BaseEquipmentScript {

	public abstract void onUse(GameItem item, IWorld world, Mob mob, PlayerData player,
			IMobLogic logic, boolean pressedThisFrame);
}
