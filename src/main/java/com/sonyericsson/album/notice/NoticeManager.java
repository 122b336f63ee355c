/*
 * Decides when to launch a full-screen information notice from a host activity and passes the
 * user's answer back. The constructor registers for the AlbumGtmManager container load when the
 * container is not yet loaded, and that callback retries showNoticesIfNecessary. Showing also
 * needs network permission and an explicit setEnabledToShowNotice(true). The one generic notice
 * builds its content from remote values and starts the notice activity for a result. Its buttons
 * store the notice version in default shared preferences and finish that activity with a tagged
 * result intent, which the host must pass from onActivityResult to handleNoticeResult.
 */
package com.sonyericsson.album.notice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.MainThread;

import com.sonyericsson.album.R;
import com.sonyericsson.album.tracker.AlbumGtmManager;
import com.sonyericsson.album.tracker.NetworkUtil;
import com.sonyericsson.album.util.IntentHelper;

import java.util.ArrayList;
import java.util.List;

public class NoticeManager {
    private static final String NOTICE_TAG_DEFAULT = "NOTICE_TAG_DEFAULT";
    public static final String NOTICE_TAG_AMAZON_PHOTO_VIEWING = "NOTICE_TAG_AMAZON_PHOTO_VIEWING";
    /**
     * Request code given to startActivityForResult; handleNoticeResult does not check it, so the
     * host should match it in onActivityResult first.
     */
    public static final int REQUEST_NOTICE_MANAGER = 2001;
    /**
     * Intent extra that names the notice tag in the result sent back from the notice activity.
     */
    private static final String EXTRA_NOTICE_TAG = "EXTRA_NOTICE_TAG";

    private boolean mIsContainerLoaded;
    /**
     * Starts false, so nothing shows until setEnabledToShowNotice(true) is called.
     */
    private boolean mIsEnableToShowInfo;

    /**
     * Checked in order by showNoticesIfNecessary, and the first notice that wants to show wins.
     */
    private final List<Notice> mNoticeList = new ArrayList<>();
    private final Listener mListener;
    private final AlbumGtmManager.ContainerLoadListener mLoadListener =
            new AlbumGtmManager.ContainerLoadListener() {
        @Override
        public void onLoaded(boolean success) {
            // A failed load leaves this false, and the listener then removes itself, so later show
            // attempts on this instance return early.
            mIsContainerLoaded = success;
            AlbumGtmManager.getInstance().removeOnContainerLoadListener(this);

            showNoticesIfNecessary();
        }
    };

    /**
     * Create an instance.
     *
     * @param activity instance of activity.
     * @param listener for notice result.
     */
    public NoticeManager(Activity activity, Listener listener) {
        if (activity == null) {
            throw new IllegalArgumentException("activity must not be null");
        }

        mListener = listener;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // If the container is already loaded, no listener is added; otherwise the first real show
        // waits for onLoaded.
        mIsContainerLoaded = AlbumGtmManager.getInstance().isContainerLoadedSuccessfully();
        if (!mIsContainerLoaded) {
            AlbumGtmManager.getInstance().addOnContainerLoadListener(mLoadListener);
        }

        // The prefs are the default shared preferences, the same store that storeVersion writes
        // to.
        mNoticeList.add(new GenericNotice(activity, prefs));
    }

    /**
     * Set is enabled to show notice by this method.
     * @param enabled for showing notice power.
     */
    @MainThread
    public void setEnabledToShowNotice(boolean enabled) {
        mIsEnableToShowInfo = enabled;
    }

    /**
     * Show notice if necessary. Only one notice is shown with this method.
     */
    @MainThread
    public void showNoticesIfNecessary() {
        if (!NetworkUtil.isNetworkAllowed()) {
            return;
        }
        if (!mIsContainerLoaded || !mIsEnableToShowInfo) {
            return;
        }
        // At most one notice is shown per call, because the loop stops after the first one shown.
        for (Notice notice : mNoticeList) {
            if (notice.shouldShow()) {
                notice.show();
                break;
            }
        }
    }

    /**
     * Reset the is already shown flag
     */
    @MainThread
    public void reset() {
        for (Notice notice : mNoticeList) {
            // Clearing the flag lets shouldShow consider a notice again in this session; the
            // stored version check still applies.
            notice.setIsAlreadyShown(false);
        }
    }

    /**
     * Handle result from notice.
     * This must be called from onActivityResult() of the work activity.
     * @param resultCode the result code given by onActivityResult().
     * @param data Intent data given by onActivityReult().
     */
    @MainThread
    public void handleNoticeResult(int resultCode, Intent data) {
        if (data == null) {
            return;
        }

        String noticeType = data.getStringExtra(EXTRA_NOTICE_TAG);

        // The generic notice tags both of its buttons with the default tag, so its results stop
        // here and never reach the listener.
        if (noticeType == null || NOTICE_TAG_DEFAULT.equals(noticeType)) {
            return;
        }

        // Result codes other than OK and CANCELED are ignored, and a null listener means results
        // are dropped.
        if (resultCode == Activity.RESULT_OK) {
            if (mListener != null) {
                mListener.onNoticeAccepted(noticeType);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (mListener != null) {
                mListener.onNoticeCanceled(noticeType);
            }
        }
    }

    private static class GenericNotice extends Notice {
        private static final int TITLE_TEXT_RES_ID =
                R.string.album_dialog_title_important_information_txt;
        private static final int BODY_TEXT_RES_ID =
                R.string.album_dialog_body_important_information_txt;
        private static final int SUPPORT_PAGE_TEXT_RES_ID =
                R.string.album_dialog_link_support_page_txt;
        private static final int BUTTON_1_LABEL_RES_ID =
                R.string.album_dialog_button_go_to_txt;
        private static final int BUTTON_2_LABEL_RES_ID =
                R.string.gui_skip_txt;

        /**
         * Preference key, read from a string resource, under which the accepted or skipped version
         * is stored.
         */
        private final String mPrefsVersionKey;

        GenericNotice(Activity activity, SharedPreferences prefs) {
            super(activity, prefs);

            mPrefsVersionKey = activity.getString(R.string.prefs_generic_information_version);
        }

        @Override
        void show() {
            String uri = mNoticeValueHelper.getGenericInfoUri();
            // The version is read once and built into both button events, so the value stored on a
            // click is the one that was shown.
            long version = mNoticeValueHelper.getGenericInfoVersion();

            String mSupportPageText = mActivity.getString(SUPPORT_PAGE_TEXT_RES_ID);
            // The support page text is a format argument of both this label and the body text.
            String mButton1Label = mActivity.getString(BUTTON_1_LABEL_RES_ID, mSupportPageText);

            NoticeInfo.NoticeButtonInfo button1Info = NoticeInfo.NoticeButtonInfo.create(
                    mButton1Label,
                    new OpenUrlEvent(NOTICE_TAG_DEFAULT, uri, mPrefsVersionKey, version));
            NoticeInfo.NoticeButtonInfo button2Info = NoticeInfo.NoticeButtonInfo.create(
                    mActivity.getString(BUTTON_2_LABEL_RES_ID), R.drawable.transparent_button_background,
                    new SkipNoticeEvent(NOTICE_TAG_DEFAULT, mPrefsVersionKey, version));

            NoticeInfo.Builder builder = new NoticeInfo.Builder(NoticeInfo.ScreenMode.FULL_SCREEN);
            builder.setHeaderText(mActivity.getString(TITLE_TEXT_RES_ID))
                    .setBodyText(mActivity.getString(BODY_TEXT_RES_ID, mSupportPageText))
                    .setButton1Info(button1Info)
                    .setButton2Info(button2Info);

            Intent intent = IntentHelper.createNoticeActivityIntent(mActivity, builder.build());
            mActivity.startActivityForResult(intent, REQUEST_NOTICE_MANAGER);

            // Marked after launch, so repeated show calls skip this notice until reset() is
            // called.
            setIsAlreadyShown(true);
        }

        @Override
        boolean shouldShow() {
            if (isAlreadyShown()) {
                return false;
            }

            // An empty URI leaves the first button with nothing to open, so the notice is skipped.
            if ("".equals(mNoticeValueHelper.getGenericInfoUri())) {
                return false;
            }

            // Both buttons store the version under this same key, so pressing either one feeds
            // back into this check.
            return isNewNoticeAvailable(mPrefsVersionKey,
                    mNoticeValueHelper.getGenericInfoVersion());
        }
    }

    private abstract static class TaggedNoticeButtonClickEvent extends NoticeButtonClickEvent {
        private final String mNoticeTag;

        TaggedNoticeButtonClickEvent(String noticeTag) {
            mNoticeTag = noticeTag;
        }

        /**
         * The activity here is the notice activity; its result intent carries the tag that
         * handleNoticeResult reads.
         */
        void finishActivityWithResult(Activity activity, int resultCode) {
            Intent data = new Intent();
            data.putExtra(EXTRA_NOTICE_TAG, mNoticeTag);
            activity.setResult(resultCode, data);
            activity.finish();
        }
    }

    private static class OpenUrlEvent extends TaggedNoticeButtonClickEvent {
        private final String mUri;
        private final String mVersionKey;
        private final long mVersion;

        OpenUrlEvent(String noticeTag, String uri, String versionKey, long version) {
            super(noticeTag);
            mVersionKey = versionKey;
            mVersion = version;
            mUri = uri;
        }

        @Override
        void onClick(Activity activity) {
            IntentHelper.startBrowser(activity, Uri.parse(mUri));
            // The version is saved before the activity finishes, and RESULT_OK marks acceptance.
            storeVersion(activity, mVersionKey, mVersion);
            finishActivityWithResult(activity, Activity.RESULT_OK);
        }
    }

    private static class SkipNoticeEvent extends TaggedNoticeButtonClickEvent {
        private final String mVersionKey;
        private final long mVersion;

        SkipNoticeEvent(String noticeTag, String versionKey, long version) {
            super(noticeTag);
            mVersionKey = versionKey;
            mVersion = version;
        }

        @Override
        void onClick(Activity activity) {
            // Skipping also saves the version, then finishes with RESULT_CANCELED so the listener
            // sees a decline.
            storeVersion(activity, mVersionKey, mVersion);
            finishActivityWithResult(activity, Activity.RESULT_CANCELED);
        }
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    private static void storeVersion(Context context, String key, long version) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putLong(key, version)
                .apply();
    }

    /**
     * Listener for notice events.
     */
    public interface Listener {
        /**
         * Will be called when the user accept one of the notices.
         * The parameter noticeType is the tag of the notice.
        * @param noticeType id of the notice.
        */
        void onNoticeAccepted(String noticeType);

        /**
         * Will be called when the user decline one of the notices.
         * The parameter noticeType is the tag of the notice.
         * @param noticeType id of the notice.
        */
        void onNoticeCanceled(String noticeType);
    }
}
