package com.sonyericsson.album.video.common;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

/**
 * FragmentController responsible for manage fragment transition.
 */
public final class FragmentController {

    private FragmentController() {
    }

    /**
     * Load new fragment to container. it should be called in main thread.
     *
     * @param fragmentManager Fragment Manager
     * @param container Id of container
     * @param fragment Fragment instance to insert in container
     * @param tag Tag of fragment transaction
     * @param addToBackStack Transaction should be added to back stack
     * @return false if fragment was already loaded
     */
    public static boolean loadFragment(FragmentManager fragmentManager, int container,
            Fragment fragment, String tag, boolean addToBackStack) {
        // If a fragment with this tag is already attached, no transaction is made, so repeated
        // calls do not stack copies.
        if (fragmentManager.findFragmentByTag(tag) != null) {
            return false;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(container, fragment, tag);
        if (addToBackStack) {
            // The back stack entry is named by the tag, so it can be popped by that name.
            transaction.addToBackStack(tag);
        }
        // commit() runs asynchronously on the main thread.
        transaction.commit();
        return true;
    }

}
