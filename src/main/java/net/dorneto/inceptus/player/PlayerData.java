/*
 * Declares no fields or methods, so instances carry no state.
 */
package net.dorneto.inceptus.player;

public class PlayerData {
}
