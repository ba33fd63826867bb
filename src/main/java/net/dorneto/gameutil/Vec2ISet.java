/*
 * A HashSet of Vec2I under its own name, which relies on Vec2I's value equality to drop duplicate
 * points.
 */
package net.dorneto.gameutil;

import java.util.HashSet;

public class Vec2ISet extends HashSet<Vec2I> {
    private static final long serialVersionUID = 1L;
}
