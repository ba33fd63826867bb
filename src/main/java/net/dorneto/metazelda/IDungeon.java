/*
 * Lookup of a room by its numeric id; Dungeon implements it.
 */
package net.dorneto.metazelda;

public interface IDungeon {
    Room get(int id);
}
