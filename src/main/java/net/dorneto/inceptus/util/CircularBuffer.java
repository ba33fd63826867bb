package net.dorneto.inceptus.util;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Keeps the last capacity elements added.
 */
public class CircularBuffer<T> {
    private final int capacity;
    private final ArrayDeque<T> elements;

    public CircularBuffer(int capacity) {
        this.capacity = capacity;
        this.elements = new ArrayDeque<>(capacity);
    }

    public void add(T element) {
        if (elements.size() == capacity)
            elements.removeFirst();
        elements.addLast(element);
    }

    /**
     * True when the newest elements equal the sequence, its last element the newest.
     */
    public boolean endsWith(T[] sequence) {
        if (sequence.length > elements.size())
            return false;
        Iterator<T> it = elements.descendingIterator();
        for (int i = sequence.length - 1; i >= 0; i--) {
            if (!sequence[i].equals(it.next()))
                return false;
        }
        return true;
    }
}
