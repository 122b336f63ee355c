package com.sonyericsson.album.aggregator;

import android.support.annotation.NonNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * This class is used by {@link QueryProperties} to translate specific columns to values.
 */
public class ValueTranslator implements Cloneable {

    /**
     * Every getter throws UnsupportedOperationException unless a subclass overrides it.
     */
    public static class Value {
        protected int getInt(@NonNull TinyCursor cursor) {
            throw new UnsupportedOperationException("Not implemented");
        }

        protected long getLong(@NonNull TinyCursor cursor) {
            throw new UnsupportedOperationException("Not implemented");
        }

        protected String getString(@NonNull TinyCursor cursor) {
            throw new UnsupportedOperationException("Not implemented");
        }

        protected Float getFloat(@NonNull TinyCursor cursor) {
            throw new UnsupportedOperationException("Not implemented");
        }

        protected Double getDouble(@NonNull TinyCursor cursor) {
            throw new UnsupportedOperationException("Not implemented");
        }
    }

    /**
     * Each getter casts the stored object, so only the getter matching its boxed type works. For
     * example, put(indice, 5) stores an Integer, and getLong() on it throws ClassCastException.
     */
    public static class StaticValue extends Value {

        private final Object mValue;

        public StaticValue(@NonNull Object value) {
            mValue = value;
        }

        @Override
        protected int getInt(@NonNull TinyCursor cursor) {
            return (Integer)mValue;
        }

        @Override
        protected long getLong(@NonNull TinyCursor cursor) {
            return (Long)mValue;
        }

        @Override
        protected String getString(@NonNull TinyCursor cursor) {
            return (String)mValue;
        }

        @Override
        protected Float getFloat(@NonNull TinyCursor cursor) {
            return (Float)mValue;
        }

        @Override
        protected Double getDouble(@NonNull TinyCursor cursor) {
            return (Double)mValue;
        }

        /**
         * The hash uses only the stored object.
         */
        @Override
        public int hashCode() {
            return Objects.hashCode(mValue);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            return Objects.equals(mValue, ((StaticValue)obj).mValue);
        }
    }

    /**
     * Built from an empty map. Builder compares against it by reference.
     */
    public static final ValueTranslator EMPTY = new ValueTranslator(Collections.emptyMap());

    private final Map<Indices, Value> mMap;

    public ValueTranslator() {
        mMap = new HashMap<>();
    }

    private ValueTranslator(Map<Indices, Value> copy) {
        // The given map is copied into a new HashMap, so later changes to it do not reach this
        // instance.
        mMap = new HashMap<>(copy);
    }

    /**
     * Associate a {@link Value} with the specified {@link Indices} column to be used by the
     * getters of this ValueTranslator.
     *
     * @param indice the column
     * @param value the value
     * @return this ValueTranslator
     */
    public ValueTranslator put(Indices indice, Value value) {
        // An existing value for the same column is replaced.
        mMap.put(indice, value);
        return this;
    }

    /**
     * Associate a {@link StaticValue} with the specified {@link Indices} column to be used by
     * {@link ValueTranslator#getInt(Indices, TinyCursor)}.
     *
     * @param indice the column
     * @param value the value
     * @return this ValueTranslator
     */
    public ValueTranslator put(Indices indice, int value) {
        // The value is stored as an Integer, so it can be read only through getInt().
        mMap.put(indice, new StaticValue(value));
        return this;
    }

    /**
     * Associate a {@link StaticValue} with the specified {@link Indices} column to be used by
     * {@link ValueTranslator#getLong(Indices, TinyCursor)}.
     *
     * @param indice the column
     * @param value the value
     * @return this ValueTranslator
     */
    public ValueTranslator put(Indices indice, long value) {
        // The value is stored as a Long, so it can be read only through getLong().
        mMap.put(indice, new StaticValue(value));
        return this;
    }

    /**
     * Associate a {@link StaticValue} with the specified {@link Indices} column to be used by
     * {@link ValueTranslator#getString(Indices, TinyCursor)}.
     *
     * @param indice the column
     * @param value the value
     * @return this ValueTranslator
     */
    public ValueTranslator put(Indices indice, String value) {
        mMap.put(indice, new StaticValue(value));
        return this;
    }

    /**
     * Associate a {@link StaticValue} with the specified {@link Indices} column to be used by
     * {@link ValueTranslator#getFloat(Indices, TinyCursor)}.
     *
     * @param indice the column
     * @param value the value
     * @return this ValueTranslator
     */
    public ValueTranslator put(Indices indice, float value) {
        // The value is stored as a Float, so it can be read only through getFloat().
        mMap.put(indice, new StaticValue(value));
        return this;
    }

    /**
     * Associate a {@link StaticValue} with the specified {@link Indices} column to be used by
     * {@link ValueTranslator#getDouble(Indices, TinyCursor)}.
     *
     * @param indice the column
     * @param value the value
     * @return this ValueTranslator
     */
    public ValueTranslator put(Indices indice, double value) {
        // The value is stored as a Double, so it can be read only through getDouble().
        mMap.put(indice, new StaticValue(value));
        return this;
    }

    /**
     * Put all values from another ValueTranslator into this ValueTranslator instance.
     *
     * @param inst the other instance
     * @return this ValueTranslator
     */
    public ValueTranslator putAll(ValueTranslator inst) {
        // For columns present in both, the value from inst wins.
        mMap.putAll(inst.mMap);
        return this;
    }

    /**
     * Check if the ValueTranslator gets a value from the indice.
     *
     * @param indice the indice to look for
     * @return true if present
     */
    public boolean contains(Indices indice) {
        if (mMap.isEmpty()) {
            return false;
        }
        return mMap.containsKey(indice);
    }

    /**
     * Get the count of translated columns
     *
     * @return the number of columns with a value
     */
    public int getSize() {
        return mMap.size();
    }

    /**
     * Get the value for this translator instance.
     *
     * @param indice the indice to look for
     * @param cursor the cursor
     * @return the value
     */
    public int getInt(@NonNull Indices indice, @NonNull TinyCursor cursor) {
        // A column with no value gives a NullPointerException, so check contains() first.
        return mMap.get(indice).getInt(cursor);
    }

    /**
     * Get the value for this translator instance.
     *
     * @param indice the indice to look for
     * @param cursor the cursor
     * @return the value
     */
    public long getLong(@NonNull Indices indice, @NonNull TinyCursor cursor) {
        return mMap.get(indice).getLong(cursor);
    }

    /**
     * Get the value for this translator instance.
     *
     * @param indice the indice to look for
     * @param cursor the cursor
     * @return the value
     */
    public String getString(@NonNull Indices indice, @NonNull TinyCursor cursor) {
        return mMap.get(indice).getString(cursor);
    }

    /**
     * Get the value for this translator instance.
     *
     * @param indice the indice to look for
     * @param cursor the cursor
     * @return the value
     */
    public Float getFloat(@NonNull Indices indice, @NonNull TinyCursor cursor) {
        return mMap.get(indice).getFloat(cursor);
    }

    /**
     * Get the value for this translator instance.
     *
     * @param indice the indice to look for
     * @param cursor the cursor
     * @return the value
     */
    public Double getDouble(@NonNull Indices indice, @NonNull TinyCursor cursor) {
        return mMap.get(indice).getDouble(cursor);
    }

    public void clear() {
        mMap.clear();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mMap == null) ? 0 : mMap.hashCode());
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
        if (getClass() != obj.getClass()) {
            return false;
        }
        ValueTranslator other = (ValueTranslator)obj;
        if (mMap == null) {
            if (other.mMap != null) {
                return false;
            }
        } else if (!mMap.equals(other.mMap)) {
            return false;
        }
        return true;
    }

    @Override
    public ValueTranslator clone() {
        // The map is new but the Value objects are shared, so changes to either map do not affect
        // the other.
        ValueTranslator copy = new ValueTranslator();
        copy.mMap.putAll(this.mMap);
        return copy;
    }
}
