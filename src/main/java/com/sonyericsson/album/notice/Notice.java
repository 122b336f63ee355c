/*
 * Base class for a notice: a subclass decides in shouldShow whether to appear and displays it in
 * show, using the activity, shared preferences and value helper kept here.
 */
package com.sonyericsson.album.notice;

import android.app.Activity;
import android.content.SharedPreferences;

public abstract class Notice {
    final Activity mActivity;
    final SharedPreferences mSharedPrefs;
    final INoticeValueHelper mNoticeValueHelper;

    private boolean mIsAlreadyShown;

    Notice(Activity activity, SharedPreferences sharedPrefs) {
        mActivity = activity;
        mSharedPrefs = sharedPrefs;

        mNoticeValueHelper = new NoticeValueHelper();
    }

    void setIsAlreadyShown(boolean value) {
        mIsAlreadyShown = value;
    }

    boolean isAlreadyShown() {
        return mIsAlreadyShown;
    }

    /**
     * True only when currentVersion is positive and differs from the stored value, and a missing
     * key reads as 0. For example, version 3 with nothing stored or with 2 stored gives true, 3
     * stored gives false, and version 0 always gives false.
     */
    boolean isNewNoticeAvailable(String sharedPrefsKey, long currentVersion) {
        if (0 >= currentVersion) {
            return false;
        }

        final long versionInSharedPrefs = mSharedPrefs.getLong(sharedPrefsKey, 0);
        return currentVersion != versionInSharedPrefs;
    }

    /**
     * Whether or not we should show the notice.
     *
     * @return  if we should show the notice
     */
    abstract boolean shouldShow();

    abstract void show();
}
