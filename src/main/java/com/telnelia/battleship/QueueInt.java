/*
 * Keeps a synchronized list of ints that can be capped in size. Once the cap is reached, Add drops
 * the oldest element.
 */
package com.telnelia.battleship;

import java.util.ArrayList;
import java.util.List;

public class QueueInt {
	private List<Integer> values = null;
	/**
	 * A negative value means there is no size cap.
	 */
	private int maxSize = -1;

    public QueueInt()
    {
        values = new ArrayList<Integer>();
        maxSize = -1;
    }

    public QueueInt(int Max)
    {
        values = new ArrayList<Integer>();
        maxSize = Max;
    }

    /**
     * Returns true only when an element was evicted: with max 2 holding [5,7], Add(9) leaves [7,9]
     * and returns true. With Max 0, remove(0) runs on an empty list and throws
     * IndexOutOfBoundsException.
     */
    public synchronized boolean Add(int Value) {
        if (maxSize < 0) {
            values.add(Value);
            return false;
        }
        else {
            if (values.size() < maxSize)
            {
                values.add(Value);
                return false;
            }
            else
            {
                values.remove(0);
                values.add(Value);
                return true;
            }
        }
    }

    public synchronized boolean contains(int Value) {
        for (int i = 0; i < values.size(); i++) {
            // The stored Integer is unboxed before ==, so values are compared numerically.
            if (values.get(i) == Value)
                return true;
        }
        return false;
    }

    public synchronized int get(int Id) {
        return values.get(Id);
    }

    public synchronized void clear() {
        values.clear();
    }

    /**
     * This is the remove-by-position overload, not remove-by-value, and it returns the removed
     * element.
     */
    public synchronized int remove(int Id) {
        return values.remove(Id);
    }

    public synchronized int size() {
        return values.size();
    }

}
