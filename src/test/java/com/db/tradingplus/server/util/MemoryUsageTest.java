/*
 * Checks MemoryUsage's size estimates. Primitive fields and references are counted, an object
 * already seen adds only 4, and results build up across measure calls. Constructor arguments bound
 * how deep and how many objects a measure may walk, failing with an exception beyond them.
 */
package com.db.tradingplus.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MemoryUsageTest {
    static class Node {
        int number;
        long total;
        Node next;

        Node(Node next) {
            this.next = next;
        }
    }

    @Test
    public void countsPrimitivesAndReferencesAndEachObjectOnce() {
        MemoryUsage usage = new MemoryUsage();
        // The array counts 4 plus 10 ints of 4 each, 44 in all.
        assertEquals(4 + 10 * 4, usage.measure(new int[10]));
        Node a = new Node(null);
        a.next = new Node(a);
        assertEquals(4 + 4 + 8 + (4 + 4 + 8 + 4), usage.measure(a));
        // a was already counted, so measuring it again adds only 4.
        assertEquals(4, usage.measure(a));
        // getValue sums every measure so far: 44, 36 and 4.
        assertEquals(44 + 36 + 4, usage.getValue());

        String node = Node.class.getName();
        // Each measured root gets a line with its total, and each object reached through a field
        // gets an indented line naming that field.
        assertEquals("--- memory usage  ---\nint[]: 44\n" + node + ": 36\n    " + node + " next = " + node + ": 20\n--- memory usage ---\n",
            usage.formatValues());
    }

    static class Quote {
        String symbol;

        Quote(String symbol) {
            this.symbol = symbol;
        }
    }

    @Test
    public void measuresTheJdkObjectsItHolds() {
        long empty = new MemoryUsage().measure(new Quote(null));
        // A Quote holding null comes to 8.
        assertEquals(4 + 4, empty);
        // the String's own fields and its 6 bytes of text are counted
        assertTrue(new MemoryUsage().measure(new Quote("EURUSD")) >= empty + 4 + 6);
    }

    @Test
    public void refusesTreesBeyondItsLimits() {
        Node chain = new Node(new Node(new Node(null)));
        // With the first argument at 1 the three-node chain is too deep; with the second at 2 its
        // three objects are too many; 10 and 3 let it through at 52.
        RuntimeException deep = assertThrows(RuntimeException.class, () -> new MemoryUsage(1, 100, 1).measure(chain));
        assertTrue(deep.getMessage().contains("too deep"));
        RuntimeException many = assertThrows(RuntimeException.class, () -> new MemoryUsage(10, 2, 1).measure(chain));
        assertTrue(many.getMessage().contains("too large"));
        assertEquals(3 * (4 + 4 + 8) + 4, new MemoryUsage(10, 3, 1).measure(chain));
    }
}
