package org.velreria.app08;

import java.util.HashMap;

/**
 * Map helpers.
 */
public class MapUtils {

    private MapUtils() {
    }

    /**
     * A HashMap large enough to hold expectedSize entries without rehashing.
     */
    public static <K, V> HashMap<K, V> newHashMapForExpectedSize(int expectedSize) {
        return new HashMap<K, V>((int) (expectedSize / 0.75f) + 1);
    }
}
