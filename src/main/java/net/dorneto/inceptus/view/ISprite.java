/*
 * A marker type with no methods; Spriter is one implementing class.
 */
package net.dorneto.inceptus.view;

public interface ISprite {
}
