package com.sonyericsson.album.amazon.notice;

import android.app.Activity;

/**
 * Abstract class to define the methods that should be implemented for child classes.
 */

public abstract class AmazonNotice {
    /**
     * Set once by subclasses through the package-private constructor.
     */
    final Activity mActivity;

    /**
     * Package-private, so only classes in this package can subclass.
     */
    AmazonNotice(Activity activity) {
        mActivity = activity;
    }

    /**
     * The entry point for views to show the notice.
     */
    abstract void show();

    /**
     * Returns whether the notice can be shown or not.
     * @return
     * Whether the notice can be shown or not. We need to have this method so that after the Activity element
     * for the notice has been created, we can verify if we really need to show the notice or not.
     */
    abstract boolean shouldShow();
}
