/*
 * Checks that an LRUMap with room for 2 evicts by access order.
 */
package com.gallaza.manager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Map;

import org.junit.Test;

public class LRUMapTest {

    @Test
    public void dropsLeastRecentlyUsedPastItsSize() {
        Map<Integer, String> map = new LRUMap<Integer, String>(2);
        map.put(1, "a");
        map.put(2, "b");
        // Reading key 1 makes key 2 the eldest, so putting 3 drops 2 and leaves the keys in access
        // order [1, 3].
        map.get(1);
        map.put(3, "c");
        assertFalse(map.containsKey(2));
        assertEquals("[1, 3]", map.keySet().toString());
    }
}
