package com.sonyericsson.album.util.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.sonyericsson.album.debug.Logger;

/**
 * A class to handle/help fragment operations.
 */
public final class FragmentHandler {

    /**
     * Only static helpers; never instantiated.
     */
    private FragmentHandler() {
    }

    /**
     * Removes a fragment given the tag.
     *
     * @param fragmentManager FragmentManager from which fragment has to
     *            be removed
     * @param tag fragment's tag
     * @param allowStateLoss allow state loss (commitAllowingStateLoss();)
     * @return true if a fragment was removed. False otherwise
     */
    public static boolean removeFragmentByTag(FragmentManager fragmentManager, String tag,
            boolean allowStateLoss) {
        // If no fragment has this tag, nothing is committed and false is returned.
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            removeFragment(fragmentManager, fragment, allowStateLoss);
            return true;
        }
        return false;
    }

    /**
     * Attaches an existing fragment.
     *
     * @param fragmentManager FragmentManager where fragment resides.
     * @param fragment fragment to attach.
     * @param allowStateLoss allow state loss (commitAllowingStateLoss();)
     */
    public static void attachFragment(FragmentManager fragmentManager, Fragment fragment,
            boolean allowStateLoss) {
        // Only commit() throws IllegalStateException after onSaveInstanceState.
        // commitAllowingStateLoss() does not throw, but the change can be lost if the activity is
        // recreated.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.attach(fragment);
        if (allowStateLoss) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }

    /**
     * Adds a fragment.
     *
     * @param fragmentManager FragmentManager where fragment will get added.
     * @param containerViewId the container view ID
     * @param fragment the fragment
     * @param tag the fragment tag
     * @param allowStateLoss allow state loss (commitAllowingStateLoss();)
     */
    public static void addFragment(FragmentManager fragmentManager, int containerViewId,
            Fragment fragment, String tag, boolean allowStateLoss) {
        // Convenience overload that never adds the transaction to the back stack.
        addFragment(fragmentManager, containerViewId, fragment, tag, false, allowStateLoss);
    }

    /**
     * Adds a fragment.
     *
     * @param fragmentManager FragmentManager where fragment will get added.
     * @param containerViewId the container view ID
     * @param fragment the fragment
     * @param tag the fragment tag
     * @param addToStack true to add to backstack
     * @param allowStateLoss allow state loss (commitAllowingStateLoss();)
     */
    public static void addFragment(FragmentManager fragmentManager, int containerViewId,
            Fragment fragment, String tag, boolean addToStack, boolean allowStateLoss) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(containerViewId, fragment, tag);
        if (addToStack) {
            // The tag doubles as the back stack entry name, so popBackStack(tag, ...) can target
            // this entry.
            transaction.addToBackStack(tag);
        }
        // Commits are asynchronous, so findFragmentByTag(tag) finds the fragment only after the
        // transaction has run.
        if (allowStateLoss) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }

    /**
     * Check if fragment transaction is allowed at the moment.
     *
     * @param activity the activity to use for commit
     * @return true if allowed, false otherwise (e.g, when calling commit() after
     * onSaveInstanceState())
     */
    public static boolean isFragmentTransactionAllowed(Activity activity) {
        // A null or finishing activity is refused without creating a transaction.
        if (activity == null || activity.isFinishing()) {
            // We definitely can't commit to this activity.
            return false;
        }
        boolean allowed;
        // Probes by committing an empty transaction. It has no operations, so success changes no
        // fragments, while a saved state makes commit() throw.
        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
        try {
            transaction.commit();
            allowed = true;
        } catch (IllegalStateException e) {
            // Commit is refused, e.g. because the state has already been saved
            allowed = false;
        }
        return allowed;
    }

    /**
     * Removes a fragment.
     *
     * @param fragmentManager FragmentManager from which fragment has to
     *            be removed
     * @param fragment fragment to be removed
     * @param allowStateLoss allow state loss (commitAllowingStateLoss();)
     */
    public static void removeFragment(FragmentManager fragmentManager, Fragment fragment,
            boolean allowStateLoss) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(fragment);
        if (allowStateLoss) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }

    /**
     * Replaces a fragment.
     *
     * @param fragmentManager FragmentManager from which fragment has to
     *            be replaced
     * @param containerViewId the container view ID
     * @param fragment the fragment
     * @param tag the fragment tag
     * @param addToStack true to add to backstack
     * @param allowStateLoss allow state loss (commitAllowingStateLoss();)
     */
    public static void replaceFragment(FragmentManager fragmentManager, int containerViewId,
            Fragment fragment, String tag, boolean addToStack, boolean allowStateLoss) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Calling addToBackStack before replace is harmless; both take effect only at commit.
        if (addToStack) {
            transaction.addToBackStack(tag);
        }
        transaction.replace(containerViewId, fragment, tag);
        if (allowStateLoss) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }

    /**
     * Replaces a fragment, allows state loss.
     *
     * @param fragmentManager FragmentManager from which fragment has to
     *            be replaced
     * @param containerViewId the container view ID
     * @param fragment the fragment
     * @param tag the fragment tag
     */
    public static void replaceFragment(FragmentManager fragmentManager, int containerViewId,
            Fragment fragment, String tag) {
        // Always allows state loss and never uses the back stack. Use the six-argument overload
        // for either.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(containerViewId, fragment, tag);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Prints a fragment's state given the tag.
     *
     * @param fragmentManager the fragment manager
     * @param tag The TAG of the fragment to print
     */
    public static void printFragmentStateByTag(FragmentManager fragmentManager, String tag) {
        // Logs nothing when no fragment has the tag.
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            printFragmentState(fragment);
        }
    }

    /**
     * Print a fragment's state with certain tags.
     *
     * @param fragment the fragment to print
     */
    public static void printFragmentState(Fragment fragment) {
        // The fragment must be non-null; getTag() is called without a check.
        Logger.d("Fragment debug info {tag=" + fragment.getTag() + "} start: ");
        Logger.d("added:" + fragment.isAdded());
        Logger.d("detached:" + fragment.isDetached());
        Logger.d("is hidden:" + fragment.isHidden());
        Logger.d("in layout:" + fragment.isInLayout());
        Logger.d("removing:" + fragment.isRemoving());
        Logger.d("resumed:" + fragment.isResumed());
        Logger.d("visible:" + fragment.isVisible());
        Logger.d("Fragment debug info {tag=" + fragment.getTag() + "} stop.");
    }
}
