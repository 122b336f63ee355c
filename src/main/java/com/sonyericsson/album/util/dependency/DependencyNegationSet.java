package com.sonyericsson.album.util.dependency;

import java.util.EnumSet;

/**
 * A simple helper to toggle dependency checks in {@link com.sonyericsson.album.util.dependency.DependencyManager}
 */
public final class DependencyNegationSet {
    /**
     * toggle and clear change this set, but contains() does not read it.
     */
    private static EnumSet<Dependency> sSet = EnumSet.noneOf(Dependency.class);

    private DependencyNegationSet(){};

    /**
     * Check if a dependency is located in this DependencyNegation set
     * NOTE: The set is currently not consulted, so this always returns false.
     *
     * @return boolean if this set contains the wanted dependency
     */
    public static boolean contains(Dependency item) {
        return false;
    }

    /**
     * Toggles the inclusion of a given Dependency
     */
    public static void toggle(Dependency dependency){
        // Toggling twice restores the original membership, so callers must track state if they
        // need a fixed value.
        if (sSet.contains(dependency)){
            sSet.remove(dependency);
        }else{
            sSet.add(dependency);
        }
    }

    /**
     * Clear the contents of this dependency negation set
     */
    public static void clear() {
        sSet.clear();
    }
}
