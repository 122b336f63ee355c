/*
 * Base for serializable result objects that carry their own dialog builder. Each subclass passes a
 * BuilderInterface to the constructor, and a caller later fetches it with getBuilderInterface to
 * build the AlertDialog. The static helpers format message text from resources.
 */
package com.sonyericsson.album.amazon.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.PluralsRes;
import android.support.annotation.StringRes;

import java.io.Serializable;
import java.util.Locale;

/**
 * Base class for argument objects showing the result of a handled request.
 */
public abstract class Result implements Serializable {
    /**
     * Separator between paragraphs of a dialogue message.
     */
    static final String LF = "\n\n";

    static interface BuilderInterface<C extends Result> {
        @NonNull
        AlertDialog build(Activity activity, C result);
    }

    private final BuilderInterface mBuilderInterface;

    Result(BuilderInterface builderInterface) {
        mBuilderInterface = builderInterface;
    }

    BuilderInterface getBuilderInterface() {
        return mBuilderInterface;
    }

    /**
     * The quantity both chooses the plural form and fills the format argument, so 3 gives the form
     * for 3 with 3 inserted. The long is narrowed by intValue only for choosing the form.
     */
    static String getQuantityString(Context context, @PluralsRes int id, Long quantity) {
        return context.getResources().getQuantityString(id, quantity.intValue(), quantity);
    }

    /**
     * Formats with the default locale, so numbers in the arguments follow the device's locale
     * conventions.
     */
    static String getString(Context context, @StringRes int id, Object... formatArgs) {
        return String.format(Locale.getDefault(), context.getString(id), formatArgs);
    }

}
