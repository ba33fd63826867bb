/*
 * An empty interface: it declares no methods, fields or supertypes.
 */
package net.dorneto.inceptus.logic.mob;

public interface IMobLogic {
}
