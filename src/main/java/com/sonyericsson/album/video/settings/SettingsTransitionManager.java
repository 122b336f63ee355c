package com.sonyericsson.album.video.settings;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sonyericsson.album.video.common.FragmentController;
import com.sonyericsson.album.video.common.IntentHelper;
import com.sonyericsson.album.video.common.Logger;

/**
 * This manager makes it possible to make transitions from any view containing a settings fragment
 * to Subtitle Settings keeping the view as part of the back stack.
 */
public class SettingsTransitionManager {

    public static final String ACTION_SHOW_SETTINGS = "com.sonyericsson.album.video.action.SHOW_SETTINGS";
    public static final String ACTION_SHOW_SUBTITLE_SETTINGS = "com.sonyericsson.album.video.action.SHOW_SUBTITLE_SETTINGS";

    private static final String ACTION_BASE = "com.sonyericsson.album.video.action";
    private final int mContainerViewId;
    /**
     * Passed to SubtitleSettingsFragment.newInstance only when a new subtitle settings fragment
     * has to be created. Nothing here changes it, so it stays FONT.
     */
    private SubtitleSettingItemFragment.SettingType mType = SubtitleSettingItemFragment.SettingType.FONT;

    /**
     * Contructs a new instance...
     * @param containerViewId the container view of the fragment
     */
    SettingsTransitionManager(int containerViewId) {
        mContainerViewId = containerViewId;
    }

    /**
     * Starts the transition to the show settings action.
     * @param activity the activity containing the fragment to start from
     * @param intent the intent to start
     * @throws IllegalArgumentException if any parameter is null
     */
    void start(Activity activity, Intent intent) {
        if (activity == null || intent == null) {
            throw new IllegalArgumentException("Parameters not allowed to be null.");
        }
        start(new ActivityStarter(activity), intent);
    }

    /**
     * Starts the transition to the show settings action.
     * @param fragment the fragment to start from
     * @param intent the intent to start
     * @throws IllegalArgumentException if any parameter is null
     */
    void start(Fragment fragment, Intent intent) {
        if (fragment == null || intent == null) {
            throw new IllegalArgumentException("Parameters not allowed to be null.");
        }
        start(new FragmentStarter(fragment), intent);
    }

    private void start(IStarter starter, Intent intent) {
        String action = intent.getAction();
        // TextUtils.isEmpty also covers a null action. Such an intent is only logged and nothing
        // is started.
        if (!TextUtils.isEmpty(action)) {
            // Only these two actions are handled by swapping fragments in this container. Every
            // other action is started as a separate activity.
            if (ACTION_SHOW_SETTINGS.equals(action) || ACTION_SHOW_SUBTITLE_SETTINGS.equals(action)) {
                handleShowSettingsIntent(starter, intent);
            } else {
                checkAndStartActivity(starter, intent);
            }
        } else {
            Logger.e("Action is empty!");
        }
    }

    private void checkAndStartActivity(IStarter starter, Intent intent) {
        // The intent is started only if IntentHelper reports it available. Otherwise it is logged
        // and dropped, and no exception reaches the caller.
        if (IntentHelper.isIntentAvailable(starter.getContext(), intent)) {
            starter.startActivity(intent);
        } else {
            Logger.e("Can not start Activity.");
        }
    }

    private void handleShowSettingsIntent(IStarter starter, Intent intent) {
        String action = intent.getAction();
        boolean wasSettingsFragmentVisible = false;
        // Presence is judged by the tag, so "SettingsFragment" must match the tag used when
        // loading it below.
        if (starter.getFragmentManager().findFragmentByTag("SettingsFragment") != null) {
            wasSettingsFragmentVisible = true;
        }
        if (ACTION_SHOW_SETTINGS.equals(action)) {
            // If the settings fragment is already shown, nothing is loaded, so repeated actions
            // don't stack duplicates.
            if (!wasSettingsFragmentVisible) {
                SettingsFragment settingsFragment = SettingsFragment.newInstance();
                FragmentController.loadFragment(starter.getFragmentManager(),
                        mContainerViewId, settingsFragment, "SettingsFragment", false);
            }
        } else if (ACTION_SHOW_SUBTITLE_SETTINGS.equals(action)) {
            SubtitleSettingsFragment subtitleSettingsFragment = (SubtitleSettingsFragment) starter
                    .getFragmentManager().findFragmentByTag("SubtitleSettingsFragment");
            // An existing subtitle settings fragment is reused as is, and mType is ignored in that
            // case.
            if (subtitleSettingsFragment == null) {
                SubtitleSettingsFragment newFragment = SubtitleSettingsFragment
                        .newInstance(mType);
                // The last flag is true only when the settings fragment was found. That keeps the
                // starting view to return to, as the class contract describes.
                FragmentController.loadFragment(starter.getFragmentManager(),
                        mContainerViewId, newFragment, "SubtitleSettingsFragment",
                        wasSettingsFragmentVisible);
            }
        }
    }

    /**
     * Internal base interface for a starter.
     */
    private interface IStarter {
        void startActivity(Intent intent);
        FragmentManager getFragmentManager();
        Context getContext();
    }

    /**
     * Internal implementation of the {@link IStarter} for an activity.
     */
    private static class ActivityStarter implements IStarter {

        private final Activity mActivity;

        /**
         * Constructs a new instance.
         * @param activity the activity
         */
        private ActivityStarter(Activity activity) {
            mActivity = activity;
        }

        @Override
        public void startActivity(Intent intent) {
            mActivity.startActivity(intent);
        }

        @Override
        public FragmentManager getFragmentManager() {
            return mActivity.getFragmentManager();
        }

        @Override
        public Context getContext() {
            return mActivity;
        }
    }

    /**
     * Internal implementation of the {@link IStarter} for a fragment.
     */
    private static class FragmentStarter implements IStarter {

        private final Fragment mFragment;

        /**
         * Constructs a new instance.
         * @param fragment the fragment
         */
        private FragmentStarter(Fragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void startActivity(Intent intent) {
            mFragment.startActivity(intent);
        }

        @Override
        public FragmentManager getFragmentManager() {
            return mFragment.getFragmentManager();
        }

        @Override
        public Context getContext() {
            // Fragment.getActivity() returns null while the fragment is detached, so this context
            // can be null.
            return mFragment.getActivity();
        }
    }
}
