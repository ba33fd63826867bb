/*
 * A link to a room by target id, with a symbol that may be null; Dungeon.link adds one for each
 * direction.
 */
package net.dorneto.metazelda;

public class Edge {
    private final int targetRoomId;
    private final Symbol symbol;

    public Edge(int targetRoomId, Symbol symbol) {
        this.targetRoomId = targetRoomId;
        this.symbol = symbol;
    }

    public int getTargetRoomId() {
        return targetRoomId;
    }

    public boolean hasSymbol() {
        return symbol != null;
    }

    public Symbol getSymbol() {
        return symbol;
    }
}
