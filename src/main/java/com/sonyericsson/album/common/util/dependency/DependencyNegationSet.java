package com.sonyericsson.album.common.util.dependency;

import java.util.HashSet;
import java.util.Set;

/**
 * A helper to toggle dependency checks in {@link DependencyManager}: the result of a dependency
 * in this set is negated.
 */
public final class DependencyNegationSet {

    private static final Set<Dependency> sSet = new HashSet<Dependency>();

    private DependencyNegationSet() {
    }

    /**
     * Checks if a dependency is in this set.
     *
     * @param item the dependency.
     * @return true if the result of the dependency is negated.
     */
    public static boolean contains(Dependency item) {
        synchronized (sSet) {
            return sSet.contains(item);
        }
    }

    /**
     * Toggles the inclusion of a given dependency.
     *
     * @param dependency the dependency.
     */
    public static void toggle(Dependency dependency) {
        synchronized (sSet) {
            if (!sSet.remove(dependency)) {
                sSet.add(dependency);
            }
        }
    }

    /**
     * Clears the contents of this set.
     */
    public static void clear() {
        synchronized (sSet) {
            sSet.clear();
        }
    }
}
