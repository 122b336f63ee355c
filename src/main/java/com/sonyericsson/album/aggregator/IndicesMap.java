/*
 * Holds a subclass-filled mapping from Indices to provider column names. IndexTranslatorArray
 * walks getMapping() to resolve each name against a cursor. Equality and hash go by exact class
 * and map contents.
 */
package com.sonyericsson.album.aggregator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A base class to be extended for a specific client's indices.
 *
 */
public abstract class IndicesMap {
    private final Map<Indices, String> mMapping;

    protected IndicesMap() {
        mMapping = new HashMap<Indices, String>();
    }

    /**
     * A repeated key replaces the earlier column name, because HashMap.put overwrites.
     */
    protected void put(Indices ix, String str) {
        mMapping.put(ix, str);
    }

    /**
     * Returns the live entry set, not a copy, so removals through it change this map.
     */
    public Set<Map.Entry<Indices, String>> getMapping() {
        return mMapping.entrySet();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((mMapping == null) ? 0 : mMapping.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Instances of different subclasses are never equal, even with identical entries.
        if (getClass() != obj.getClass()) {
            return false;
        }
        IndicesMap other = (IndicesMap) obj;
        if (mMapping == null) {
            if (other.mMapping != null) {
                return false;
            }
        } else if (!mMapping.equals(other.mMapping)) {
            return false;
        }
        return true;
    }
}
