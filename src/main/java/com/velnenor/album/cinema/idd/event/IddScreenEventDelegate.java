package com.velnenor.album.cinema.idd.event;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velnenor.album.cinema.idd.value.IddScreenName;

import java.lang.ref.WeakReference;

/**
 * The implementation of sending screen events.
 * <p>
 * This class basically implements sending screen event code by delegation.
 * The example implementation can be as below.
 * <pre>
 * {@code
 * public class SampleActivity extends Activity implements IddScreenEventDelegate.Holder {
 *     private IddScreenEventDelegate iddScreenEventDelegate =
 *             new IddScreenEventDelegate(SampleActivity.this);
 *     @Override
 *     protected void onCreate(Bundle savedInstanceState) {
 *         super.onCreate(savedInstanceState);
 *         iddScreenEventDelegate.setScreenName(IddScreenName.ARE_HOME);
 *         iddScreenEventDelegate.onCreate(savedInstanceState);
 *     }
 *
 *     @Override
 *     protected void onStart() {
 *         super.onStart();
 *         iddScreenEventDelegate.onStart();
 *     }
 *
 *     @Override
 *     protected void onResume() {
 *         super.onResume();
 *         iddScreenEventDelegate.onResume();
 *     }
 *
 *     @Override
 *     protected void onPause() {
 *         iddScreenEventDelegate.onPause();
 *         super.onPause();
 *     }
 *
 *     @Override
 *     protected void onStop() {
 *         iddScreenEventDelegate.onStop();
 *         super.onStop();
 *     }
 *
 *     @Override
 *     public void onSaveInstanceState(Bundle outState) {
 *         super.onSaveInstanceState(outState);
 *         iddScreenEventDelegate.onSaveInstanceState(outState);
 *     }
 *
 *     {@literal @}Override
 *     public IddScreenEventDelegate getIddScreenEventDelegate() {
 *         return iddScreenEventDelegate;
 *     }
 * }
 * }
 * </pre>
 * </p>
 * <b>Note:</b> Since target Activity has its own lifecycle, this class cannot have its own
 * lifecycle. Attach this class to its lifecycle and do not share this instance with other
 * activities. Otherwise, all events will be messed up.
 */
public class IddScreenEventDelegate implements IddScreenEventManager {

    /**
     * The class-name prefix keeps these keys from colliding with other entries in the activity's
     * saved-state Bundle.
     */
    private static final String KEY_PREFIX =
            IddScreenEventDelegate.class.getName() + ".";

    private static final String KEY_SCREEN_NAME = KEY_PREFIX + "screen_name";

    private static final String KEY_LAUNCHED_FROM = KEY_PREFIX + "launched_from";

    private static final String KEY_IS_CONFIG_CHANGE = KEY_PREFIX + "is_config_change";

    private static final String KEY_HAS_OVERLAY_ACTIVITY = KEY_PREFIX + "has_overlay_activity";

    /**
     * This shared no-op implementation is returned by get(), so callers can use the manager
     * without null checks.
     */
    private static final IddScreenEventManager NULL_IMPL = new IddScreenEventManager() {
        @Override
        public void onContentShown(@Nullable Integer nContent) {
            // Do nothing.
        }

        @Override
        public void onStartOverlayActivity() {
            // Do nothing.
        }

        @Override
        public void setLaunchedFrom(@NonNull IddScreenName screenName) {
            // Do nothing.
        }

        @Override
        public void setScreenName(@NonNull IddScreenName screenName) {
            // Do nothing.
        }
    };

    /**
     * Weak so the delegate does not keep a finished activity reachable; a cleared reference counts
     * as no configuration change.
     */
    private final WeakReference<Activity> mActivity;

    private IddScreenName mScreenName;

    /**
     * True only between the activity becoming visible and the first onContentShown(), so each
     * visit sends at most one event.
     */
    private boolean mShouldSendIddEvent = false;

    /**
     * Consumed and cleared by the first event sent, so only the first screen event after a launch
     * carries the source screen.
     */
    private IddScreenName mLaunchedFrom;

    /**
     * When true, the next appearance sends nothing and setLaunchedFrom() is ignored, because a
     * recreated activity is not a new visit.
     */
    private boolean mIsConfigChange = false;

    /**
     * While this is true, leaving and returning are tracked in onPause() and onResume() instead of
     * onStop() and onStart().
     */
    private boolean mHasOverlayActivity = false;

    /**
     * Constructor.
     *
     * @param activity The target activity.
     */
    public IddScreenEventDelegate(Activity activity) {
        mActivity = new WeakReference<>(activity);
    }

    /**
     * Returns an implementer of {@link IddScreenEventManager} from
     * {@link IddScreenEventDelegate.Holder}. If given argument doesn't implement
     * {@link IddScreenEventDelegate.Holder}, this method returns a {@code null} Object
     * implementation.
     *
     * @param object An object to get an implementer of {@link IddScreenEventManager}.
     * @return Null Object implementation if given object doesn't implement
     *         {@link IddScreenEventDelegate.Holder} interface. Otherwise,
     *         the implementer of {@link IddScreenEventManager}.
     */
    public static IddScreenEventManager get(Object object) {
        IddScreenEventDelegate iddScreenEventDelegate = null;
        if (object instanceof Holder) {
            iddScreenEventDelegate = ((Holder) object).getIddScreenEventDelegate();
        }
        // A Holder that returns null also gets the no-op implementation.
        return iddScreenEventDelegate != null ? iddScreenEventDelegate : NULL_IMPL;
    }

    /**
     * Called when an {@link android.app.Activity}'s onCreate() but after
     * {@link #setScreenName} method are called.
     * <p>
     * Read event parameters stored in {@link Bundle} and restore them.
     * </p>
     *
     * @param savedInstanceState The {@link Bundle} dispatched to onCreate().
     */
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The restored values replace anything setScreenName() set before this call, including a
        // screen name that was saved as null.
        if (savedInstanceState != null) {
            mScreenName = (IddScreenName) savedInstanceState.getSerializable(KEY_SCREEN_NAME);
            mLaunchedFrom = (IddScreenName) savedInstanceState.getSerializable(KEY_LAUNCHED_FROM);
            mIsConfigChange = savedInstanceState.getBoolean(KEY_IS_CONFIG_CHANGE);
            mHasOverlayActivity = savedInstanceState.getBoolean(KEY_HAS_OVERLAY_ACTIVITY);
        }
    }

    /**
     * Called when an {@link android.app.Activity}'s onStart().
     * <p>
     * Mark the Activity alive to the Screen.
     * </p>
     * <p>
     * Be sure to call this method in your onStart method.
     * </p>
     */
    public void onStart() {
        // Without an overlay the visit starts here; with one, onResume() starts it instead, so
        // only one of the two sets the flag.
        if (!mHasOverlayActivity) {
            onAliveToScreen();
        }
    }

    /**
     * Called when an {@link android.app.Activity}'s onResume().
     * <p>
     * Mark the Activity alive to the Screen.
     * </p>
     * <p>
     * Be sure to call this method in your onResume method.
     * </p>
     */
    public void onResume() {
        if (mHasOverlayActivity) {
            onAliveToScreen();
            if (!mIsConfigChange) {
                // Reset the overlay flag once we are back here,
                // but only when onResume() is not called as a result of a configuration change.
                mHasOverlayActivity = false;
            }
        }
    }

    /**
     * Marks the Activity alive to the Screen.
     */
    private void onAliveToScreen() {
        // Suppresses the event when the activity returns from a configuration change, so a
        // rotation does not count as a new screen visit.
        mShouldSendIddEvent = !mIsConfigChange;
    }

    /**
     * Called when an {@link android.app.Activity}'s onSaveInstanceState().
     * <p>
     * Save event parameters to a {@link android.os.Bundle}.
     * </p>
     * <p>
     * Be sure to call this method in your onSaveInstanceState method.
     * </p>
     *
     * @param outState The {@link Bundle} dispatched to onSaveInstanceState().
     */
    public void onSaveInstanceState(Bundle outState) {
        Activity activity = mActivity.get();
        // Recomputed here so the saved flag reflects this save whether or not onStop() has already
        // run.
        mIsConfigChange = activity != null && activity.isChangingConfigurations();
        outState.putSerializable(KEY_SCREEN_NAME, mScreenName);
        outState.putSerializable(KEY_LAUNCHED_FROM, mLaunchedFrom);
        outState.putBoolean(KEY_IS_CONFIG_CHANGE, mIsConfigChange);
        outState.putBoolean(KEY_HAS_OVERLAY_ACTIVITY, mHasOverlayActivity);
    }

    /**
     * Called when an {@link android.app.Activity}'s onPause().
     * <p>
     * Mark the Activity gone from the Screen.
     * </p>
     * <p>
     * Be sure to call this method in your onPause method.
     * </p>
     */
    public void onPause() {
        // With an overlay on top, onPause() is the point where the activity leaves the screen.
        if (mHasOverlayActivity) {
            onLeaveFromScreen();
        }
    }

    /**
     * Called when an {@link android.app.Activity}'s onStop().
     * <p>
     * Mark the Activity gone from the Screen.
     * </p>
     * <p>
     * Be sure to call this method in your onStop method.
     * </p>
     */
    public void onStop() {
        if (!mHasOverlayActivity) {
            onLeaveFromScreen();
        }
    }

    /**
     * Marks the Activity gone from the Screen.
     */
    private void onLeaveFromScreen() {
        // Clears any pending send, so content shown while the activity is off screen is not
        // reported.
        mShouldSendIddEvent = false;

        Activity activity = mActivity.get();
        // Recorded now so the following onStart() or onResume() can tell a recreation from a real
        // return.
        mIsConfigChange = activity != null && activity.isChangingConfigurations();
    }

    /**
     * Sets the number of entries on the screen and sends an event to the IDD Service.
     *
     * @param nContents The number of entries.
     */
    @Override
    public void onContentShown(@Nullable Integer nContents) {
        // Without a screen name there is nothing to report, so setScreenName() must run before
        // content is shown.
        if (mScreenName == null) {
            return;
        }

        // False after the first send, so later content refreshes during the same visit send
        // nothing.
        if (mShouldSendIddEvent) {
            IddScreenEvent iddEvent = IddScreenEvent.create().to(mScreenName);
            if (mLaunchedFrom != null) {
                iddEvent.from(mLaunchedFrom);
                mLaunchedFrom = null;
            }
            if (nContents != null) {
                iddEvent.contentNum(nContents);
            }
            iddEvent.send();

            mShouldSendIddEvent = false;
        }
    }

    /**
     * Sets a name of the current screen.
     *
     * @param screenName The name of the screen.
     */
    @Override
    public void setScreenName(@NonNull IddScreenName screenName) {
        mScreenName = screenName;
    }

    /**
     * Sets which screen the current activity comes from.
     * <p>
     * Since this method overwrites the last launch-from screen,
     * call this method before accidental overwriting
     * in your onCreate method.
     * e.g. Call this method before starting overlay activity.
     * </p>
     *
     * @param launchedFrom the name of the screen where the user comes from.
     */
    @Override
    public void setLaunchedFrom(@NonNull IddScreenName launchedFrom) {
        // During recreation the value restored from the Bundle is kept, and this call does not
        // overwrite it.
        if (!mIsConfigChange) {
            mLaunchedFrom = launchedFrom;
        }
    }

    /**
     * Handles overlay Activity Start.
     * <p>
     * Marks that an overlay activity is started,
     * so that the resume/pause logic will be slightly different.
     * </p>
     */
    @Override
    public void onStartOverlayActivity() {
        // Stays true until onResume() runs outside a configuration change.
        mHasOverlayActivity = true;
    }

    /**
     * Objects who want to provide {@link IddScreenEventDelegate} should implement this interface.
     */
    public interface Holder {

        /**
         * Returns the {@link IddScreenEventDelegate} to use.
         *
         * @return the {@link IddScreenEventDelegate}.
         */
        IddScreenEventDelegate getIddScreenEventDelegate();
    }
}
