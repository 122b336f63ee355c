package com.sonyericsson.album.util;

import android.text.TextUtils;

import java.util.Collection;

/**
 * Static checks of arguments and state; each throws when its condition does not hold and
 * otherwise returns the checked value where there is one.
 */
public final class Preconditions {

    private Preconditions() {
    }

    /**
     * Ensures that a reference is not null.
     *
     * @param reference the reference to check.
     * @param <T> the type of the reference.
     * @return the reference.
     * @throws NullPointerException if the reference is null.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    /**
     * Ensures that a reference is not null.
     *
     * @param reference the reference to check.
     * @param errorMessage the message of the exception, shown through {@code String.valueOf}.
     * @param <T> the type of the reference.
     * @return the reference.
     * @throws NullPointerException if the reference is null.
     */
    public static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }

    /**
     * Ensures that a reference is not null, throwing an exception of the given class otherwise.
     *
     * @param reference the reference to check.
     * @param exceptionClass the class of the exception to throw; it needs a public
     *            no-argument constructor.
     * @param <T> the type of the reference.
     * @param <E> the type of the exception.
     * @return the reference.
     * @throws E if the reference is null.
     */
    public static <T, E extends Exception> T checkNotNull(T reference, Class<E> exceptionClass)
            throws E {
        if (reference == null) {
            E exception;
            try {
                exception = exceptionClass.newInstance();
            } catch (InstantiationException e) {
                throw new NullPointerException(exceptionClass.getName());
            } catch (IllegalAccessException e) {
                throw new NullPointerException(exceptionClass.getName());
            }
            throw exception;
        }
        return reference;
    }

    /**
     * Ensures that a string is neither null nor empty.
     *
     * @param string the string to check.
     * @return the string.
     * @throws IllegalArgumentException if the string is null or empty.
     */
    public static String checkNotEmpty(String string) {
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException("String is null or empty");
        }
        return string;
    }

    /**
     * Ensures that a collection is neither null nor empty.
     *
     * @param collection the collection to check.
     * @return the collection.
     * @throws IllegalArgumentException if the collection is null or empty.
     */
    public static <T extends Collection<?>> T checkNotEmpty(T collection) {
        if (collection == null || collection.isEmpty()) {
            throw new IllegalArgumentException("Collection is null or empty");
        }
        return collection;
    }

    /**
     * Ensures the truth of an expression about an argument.
     *
     * @param expression the expression.
     * @throws IllegalArgumentException if the expression is false.
     */
    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Ensures the truth of an expression about an argument.
     *
     * @param expression the expression.
     * @param errorMessage the message of the exception, shown through {@code String.valueOf}.
     * @throws IllegalArgumentException if the expression is false.
     */
    public static void checkArgument(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    /**
     * Ensures that a value is greater than a bound.
     *
     * @param value the value to check.
     * @param bound the value must be greater than this.
     * @param errorMessage the message of the exception.
     * @return the value.
     * @throws IllegalArgumentException if the value is not greater than the bound.
     */
    public static long checkGreaterThan(long value, long bound, String errorMessage) {
        if (value <= bound) {
            throw new IllegalArgumentException(errorMessage + " (" + value + " <= " + bound + ")");
        }
        return value;
    }

    /**
     * Ensures that an index is a valid element index of a list, string or array of a size.
     *
     * @param index the index, at least 0 and less than size.
     * @param size the size.
     * @return the index.
     * @throws IndexOutOfBoundsException if the index is not valid.
     */
    public static int checkElementIndex(int index, int size) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index " + index + " is out of bounds for size "
                    + size);
        }
        return index;
    }
}
