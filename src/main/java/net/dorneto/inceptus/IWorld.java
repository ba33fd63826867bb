/*
 * An interface with no members, so any class may implement it.
 */
package net.dorneto.inceptus;

public interface IWorld {
}
