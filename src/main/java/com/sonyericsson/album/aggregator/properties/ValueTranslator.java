/*
 * Maps each Indices key to a Value that yields a typed column value for a cursor row. Callers fill
 * a translator with put or putAll, check contains, and then call the typed getters, which look up
 * the index's Value and pass it the cursor. StaticValue returns its stored object cast to the
 * requested type, while the base Value throws for every type. QueryProperties hands out clones,
 * and its builder either replaces EMPTY or merges into the current translator with putAll.
 */
package com.sonyericsson.album.aggregator.properties;

import android.support.annotation.NonNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Contains values that needs to be translated.
 */
public class ValueTranslator {

    /** The empty translator */
    public static final ValueTranslator EMPTY = new ValueTranslator(Collections.<Indices, Value> emptyMap());

    /**
     * Keyed by index, so a later put for the same index replaces the earlier Value.
     */
    private final Map<Indices, Value> mMap;

    /**
     * Constructor.
     * Initialize mMap with a newly created HashMap.
     */
    public ValueTranslator() {
        mMap = new HashMap<>();
    }

    /**
     * Constructor.
     * Initialize mMap with a copy of an existing map.
     * @param existingMap
     */
    private ValueTranslator(Map<Indices, Value> existingMap) {
        mMap = new HashMap<>(existingMap);
    }

    /** Clear the map */
    public void clear() {
        mMap.clear();
    }

    /**
     * This is a shallow copy: the new map holds the same Value objects. EMPTY returns itself so
     * that the identity check against EMPTY in QueryProperties.Builder.valueTranslator still
     * matches after getValueTranslator.
     */
    @Override
    protected ValueTranslator clone() {
        if (this == EMPTY) {
            return this;
        }
        ValueTranslator clone = new ValueTranslator();
        clone.mMap.putAll(mMap);
        return clone;
    }

    /**
     * true if an indice is in it.
     * @param indice
     * @return true if an indice is in it, false otherwise
     */
    public boolean contains(Indices indice) {
        // Only a shortcut; on an empty map containsKey would also return false.
        if (mMap.isEmpty()) {
            return false;
        }
        return mMap.containsKey(indice);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so an instance of a subclass never equals a plain
        // ValueTranslator.
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        ValueTranslator other = (ValueTranslator) obj;
        if (mMap == null) {
            if (other.mMap != null) {
                return false;
            }
        } else if (!mMap.equals(other.mMap)) {
            return false;
        }
        return true;
    }

    public Double getDouble(@NonNull Indices indice, @NonNull TinyCursor cursor) {
        // The index must have been put first, because a missing key yields a null Value and a
        // NullPointerException here. Each typed getter below has the same precondition, so check
        // contains beforehand.
        return mMap.get(indice).getDouble(cursor);
    }

    public Float getFloat(@NonNull Indices indice, @NonNull TinyCursor cursor) {
        return mMap.get(indice).getFloat(cursor);
    }

    public int getInt(@NonNull Indices indice, @NonNull TinyCursor cursor) {
        return mMap.get(indice).getInt(cursor);
    }

    public long getLong(@NonNull Indices indice, @NonNull TinyCursor cursor) {
        return mMap.get(indice).getLong(cursor);
    }

    public int getSize() {
        return this.mMap.size();
    }

    public String getString(@NonNull Indices indice, @NonNull TinyCursor cursor) {
        return mMap.get(indice).getString(cursor);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mMap == null) ? 0 : mMap.hashCode());
        return result;
    }

    public ValueTranslator put(Indices indice, Value value) {
        mMap.put(indice, value);
        return this;
    }

    /**
     * Entries from the argument overwrite entries here that have the same index, and this is
     * returned for chaining.
     */
    public ValueTranslator putAll(ValueTranslator translator) {
        this.mMap.putAll(translator.mMap);
        return this;
    }

    /**
     * A Value that won't get its value from the cursor.
     */
    public static class StaticValue extends Value {

        private final Object mValue;

        /** Constructor */
        public StaticValue(@NonNull Object value) {
            this.mValue = value;
        }

        @Override
        protected Double getDouble(@NonNull TinyCursor cursor) {
            return (Double) mValue;
        }

        @Override
        protected Float getFloat(@NonNull TinyCursor cursor) {
            return (Float) mValue;
        }

        @Override
        protected int getInt(@NonNull TinyCursor cursor) {
            // The stored object must be the exact boxed type. For example, new StaticValue(5)
            // stores an Integer, so getInt returns 5 but getLong throws ClassCastException.
            return (Integer) mValue;
        }

        @Override
        protected long getLong(@NonNull TinyCursor cursor) {
            return (Long) mValue;
        }

        @Override
        protected String getString(@NonNull TinyCursor cursor) {
            return (String) mValue;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(this.mValue);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            return Objects.equals(this.mValue, ((StaticValue) obj).mValue);
        }
    }

    /**
     * Basic Value that can be found from a cursor or a default value.
     */
    public static class Value {
        /**
         * Each typed getter in the base class throws UnsupportedOperationException, so only the
         * types a subclass overrides can be read.
         */
        protected Double getDouble(@NonNull TinyCursor cursor) {
            throw new UnsupportedOperationException("Not implemented");
        }

        protected Float getFloat(@NonNull TinyCursor cursor) {
            throw new UnsupportedOperationException("Not implemented");
        }

        protected int getInt(@NonNull TinyCursor cursor) {
            throw new UnsupportedOperationException("Not implemented");
        }

        protected long getLong(@NonNull TinyCursor cursor) {
            throw new UnsupportedOperationException("Not implemented");
        }

        protected String getString(@NonNull TinyCursor cursor) {
            throw new UnsupportedOperationException("Not implemented");
        }
    }
}
