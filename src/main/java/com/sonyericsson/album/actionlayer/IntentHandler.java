package com.sonyericsson.album.actionlayer;

import android.app.Fragment;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Dispatches results from started intents to registered receivers. Classes interested
 * in results should call IntentHandler.startActivityForResult instead of
 * Activity/Fragment.startActivityForResult to ensure that the
 * onActivityResult will be called.
 */
public class IntentHandler {

    /**
     * One entry per startActivityForResult call, kept in registration order; an entry stays until
     * it reports a result as handled.
     */
    private final List<IntentResultReceiver> mList = new ArrayList<>();
    private final Fragment mFragment;

    /**
     * Create IntentHandler to be used by <code>fragment</code>.
     *
     * @param fragment The fragment to handle the intents.
     */
    public IntentHandler(Fragment fragment) {
        mFragment = fragment;
    }

    /**
     * Will send the intent just as any ordinary Activity/Fragment.startActivityForResult
     * call. The <code>receiver</code> will be called with the result.
     *
     * @param intent The intent to be started.
     * @param requestCode The requestCode.
     * @param receiver The object that will receive the result.
     *
     * @see Fragment#startActivityForResult
     */
    public void startActivityForResult(Intent intent, int requestCode, IntentResultReceiver receiver) {
        // Registered before starting, so the receiver is already listed when the result arrives.
        mList.add(receiver);
        mFragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Called from mFragment(see startActivityForResult), handles distribution of results.
     *
     * @param requestCode The requestCode.
     * @param resultCode The resultCode.
     * @param data Intent with data.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the first receiver that returns true is removed, and later receivers are not asked.
        // The break must follow the remove, because continuing a for-each loop after removing from
        // the list throws ConcurrentModificationException.
        for (IntentResultReceiver receiver : mList) {
            if (receiver.onActivityResult(requestCode, resultCode, data)) {
                mList.remove(receiver);
                break;
            }
        }
    }

    /**
     * Callback interface for activity results.
     */
    public interface IntentResultReceiver {
        /**
         * Receives the activity result.
         *
         * @see android.app.Activity .onActivityResult
         *
         * @param requestCode The requestCode.
         * @param resultCode The resultCode.
         * @param data Intent with data.
         * @return true if the result handled.
         */
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
