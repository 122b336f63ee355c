package com.sonyericsson.album.divider;

import android.content.Context;

/**
 * Factory class for instantiating dividers.
 */
public final class DividerHandlerFactory {

    private DividerHandlerFactory() {
        // Does nothing
    }

    /**
     * Creates a divider instance.
     *
     * @param type The type of the divider
     * @param context The context
     * @return The divider handler
     */
    public static DividerHandler newDividerHandler(final Context context, final Dividers type) {
        DividerHandler dm;
        // A null type fails here with a NullPointerException from the enum switch.
        switch (type) {
            case DISABLED:
                dm = new DividerSkeleton();
                break;
            case ENABLED:
                dm = new DividerManager(context);
                break;
            default:
                // Reached only for a Dividers constant that has no case above.
                throw new IllegalArgumentException("Did not recognize type: " + type);
        }
        return dm;
    }

    /**
     * Creates an empty divider.
     *
     * @return The divider handler
     */
    public static DividerHandler newDividerHandler() {
        // Same as the DISABLED case: no dividers at all.
        return new DividerSkeleton();
    }
}
