/*
 * An int token with value equality and its value as hash, so Condition's key set matches equal
 * symbols.
 */
package net.dorneto.metazelda;

public class Symbol {
    private final int value;

    public Symbol(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Symbol && ((Symbol) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }
}
