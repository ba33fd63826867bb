package net.dorneto.metazelda;

import java.util.Set;

/**
 * What the player must hold to reach a room: the number of key locks passed and the symbols held.
 */
public class Condition {
    private final int keyLevel;
    private final Set<Symbol> keys;

    public Condition(int keyLevel, Set<Symbol> keys) {
        this.keyLevel = keyLevel;
        this.keys = keys;
    }

    public int getKeyLevel() {
        return keyLevel;
    }

    public Set<Symbol> getKeys() {
        return keys;
    }

    public boolean implies(Symbol symbol) {
        return keys.contains(symbol);
    }
}
