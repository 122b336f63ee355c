// Stand-in for Google Tag Manager of Play services (not served by any registry): the data layer
// through which values reach the tags.
package com.google.android.gms.tagmanager;

import java.util.HashMap;
import java.util.Map;

/**
 * The data layer.
 */
public class DataLayer {

    /**
     * Builds a map from alternating keys and values.
     *
     * @param objects key, value, key, value, ...
     * @return the map.
     * @throws IllegalArgumentException if the count is odd or a key is not a string.
     */
    public static Map<String, Object> mapOf(Object... objects) {
        if (objects.length % 2 != 0) {
            throw new IllegalArgumentException("Odd number of arguments");
        }
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < objects.length; i += 2) {
            if (!(objects[i] instanceof String)) {
                throw new IllegalArgumentException("Key is not a string: " + objects[i]);
            }
            map.put((String) objects[i], objects[i + 1]);
        }
        return map;
    }
}
