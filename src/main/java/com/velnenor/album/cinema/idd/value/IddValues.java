/*
 * Null-tolerant helpers that turn values into strings and strings into enum constants, falling
 * back to a caller-given default.
 */
package com.velnenor.album.cinema.idd.value;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class IddValues {

    /**
     * Uses default_ when from is null, e.g. toString(null, IddContentType.UNKNOWN) gives
     * "unknown".
     */
    public static <T> String toString(T from, @NonNull T default_) {
        return (from != null) ? from.toString() : default_.toString();
    }

    public static <E extends Enum<E>> E valueOf(@NonNull Class<E> enumType, String name) {
        return valueOf(enumType, name, null);
    }

    @Nullable
    public static <E extends Enum<E>> E valueOf(String name, @NonNull E default_) {
        return valueOf(default_.getDeclaringClass(), name, default_);
    }

    @Nullable
    public static <E extends Enum<E>> E valueOf(@NonNull Class<E> enumType, String name, E default_) {
        if (name == null) {
            return default_;
        }

        try {
            return Enum.valueOf(enumType, name);

        } catch (IllegalArgumentException e) {
            return default_;
        }
    }
}
