package com.sonyericsson.scenic;

import java.util.HashMap;

/**
 * Manages Property IDs
 */
public class PropertyManager {

    /**
     * The counter is pre-incremented, so the first ID is 1 and 0 is never issued; getProperty()
     * uses 0 to mean "not registered".
     */
    private static int mCounter = 0;
    private static HashMap<String, Integer> mTable = new HashMap<String, Integer>();

    private PropertyManager() {
        // Hide constructor
    }

    /**
     * Get property
     * @param name the name of the property
     * @return The ID of the property, otherwise 0
     */
    public static int getProperty(String name) {
        Integer id = mTable.get(name);
        if (id != null) {
            return id.intValue();
        }
        return 0;
    }

    /**
     * Add property
     * @param name the name of the property
     * @return The ID of the property
     */
    public static int addProperty(String name) {
        Integer id = mTable.get(name);
        if (id == null) {
            // Only a new name consumes an ID; adding a name again returns its stored ID.
            mCounter++;
            id = mCounter;
            mTable.put(name, id);
        }
        return id.intValue();
    }

    /**
     * Get or add a property
     * @param name the name of the property
     * @return The ID of the property
     */
    public static int getOrAddProperty(String name) {
        return addProperty(name);
    }

}
