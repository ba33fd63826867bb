package net.dorneto.metazelda;

import java.util.ArrayList;
import java.util.List;

/**
 * Rooms by id (their order of making) and the two-way edges between them.
 */
public class Dungeon implements IDungeon {
    private final List<Room> rooms = new ArrayList<>();

    public Room add(Room room) {
        rooms.add(room);
        return room;
    }

    @Override
    public Room get(int id) {
        return rooms.get(id);
    }

    public List<Room> getRooms() {
        return rooms;
    }

    public void link(Room a, Room b, Symbol symbol) {
        a.getEdges().add(new Edge(b.id, symbol));
        b.getEdges().add(new Edge(a.id, symbol));
    }
}
