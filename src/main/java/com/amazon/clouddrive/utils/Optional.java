/*
 * Models a value that may be missing. A shared None singleton stands for absence, and each Some
 * wraps one item; isPresent reads a flag fixed in the constructor. fromNullable maps null to the
 * singleton, but of wraps its argument as given, so of(null) yields a Some that reports present
 * yet returns null from get.
 */
package com.amazon.clouddrive.utils;

public abstract class Optional<T> {
    /**
     * Single raw-typed instance, so one object serves every T; absent and fromNullable(null) both
     * return it, and None keeps identity equality.
     */
    private static final Optional NONE = new None();
    private final boolean mHasValue;

    private static final class None extends Optional {
        private None() {
            super(false);
        }

        @Override
        public Object get() {
            return null;
        }
    }

    private static final class Some<V> extends Optional<V> {
        private final V item;

        private Some(V item) {
            super(true);
            this.item = item;
        }

        /**
         * Two Some values are equal when both items are null or the item's equals says so; a None
         * never equals a Some because their classes differ.
         */
        @Override
        public boolean equals(Object o) {
            boolean isEqual = true;
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            if (this.item != null) {
                isEqual = this.item.equals(((Some) o).item);
            } else if (((Some) o).item != null) {
                isEqual = false;
            }
            return isEqual;
        }

        public V get() {
            return this.item;
        }

        /**
         * Returns 0 for a null item so hashCode stays consistent with equals.
         */
        public int hashCode() {
            return this.item != null ? this.item.hashCode() : 0;
        }
    }

    public abstract T get();

    Optional(boolean hasValue) {
        this.mHasValue = hasValue;
    }

    public final boolean isPresent() {
        return this.mHasValue;
    }

    public static <T> Optional<T> fromNullable(T object) {
        if (object == null) {
            return absent();
        }
        return new Some(object);
    }

    public static <T> Optional<T> absent() {
        return NONE;
    }

    public static <T> Optional<T> of(T instance) {
        return new Some(instance);
    }
}
