package com.velnenor.album.cinema.idd.event;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.velnenor.album.cinema.common.idd.IddEvent;
import com.velnenor.album.cinema.common.idd.IddManager;
import com.velnenor.album.cinema.idd.value.IddValues;

/**
 * Holds an IDD event of sorting list.
 *
 */
public class IddSortEvent {

    /** The name of this event. */
    private static final String EVENT_NAME = "CinemaArchiveSort";

    /**
     * Stored as a String under the key "sort_by"; IddSortBy.toString() yields lowercase text such
     * as "date" rather than the constant name.
     */
    @SerializedName("sort_by")
    private String mSortBy;

    /**
     * Returns an {@link IddSortEvent} instance.
     *
     * @return an {@link IddSortEvent} instance.
     */
    public static IddSortEvent create() {
        return new IddSortEvent(null);
    }

    /**
     * Constructor.
     *
     * @param sortBy Unit to sort.
     */
    public IddSortEvent(IddSortBy sortBy) {
        // Not annotated @Nullable, but create() passes null here, which falls back to
        // IddSortBy.UNKNOWN.
        mSortBy = IddValues.toString(sortBy, IddSortBy.UNKNOWN);
    }

    /**
     * Sets the unit to sort.
     *
     * @param sortBy Unit to sort.
     * @return itself.
     */
    public IddSortEvent setSortBy(IddSortBy sortBy) {
        mSortBy = IddValues.toString(sortBy, IddSortBy.UNKNOWN);
        return this;
    }

    /**
     * Sends this event to IDD.
     */
    public void send() {
        IddManager.send(new IddEvent(EVENT_NAME, this));
    }

    /**
     * Unit to sort.
     */
    public enum IddSortBy {

        /** Sorted by date. */
        DATE("date"),

        /** Unknown. */
        UNKNOWN("unknown");

        /** The representative String of the enumeration. */
        private final String mString;

        /**
         * Constructs with specifying the String expression.
         *
         * @param stringExpression The String expression.
         */
        IddSortBy(String stringExpression) {
            mString = stringExpression;
        }

        @Override
        @NonNull
        public String toString() {
            // Returns the stored expression, so renaming a constant leaves this text unchanged;
            // only the constructor argument changes it.
            return mString;
        }
    }
}
