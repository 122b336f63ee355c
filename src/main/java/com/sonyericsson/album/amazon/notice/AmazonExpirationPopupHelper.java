/*
 * Shows a full-screen notice about the Amazon Drive storage plan in one of two forms, chosen by an
 * ExpirationState: a countdown with a day count, or an already-expired notice. show() fills the
 * shared layout built by the base class. The positive button opens the Amazon storage page and
 * prepares a usage query. onDismiss() then turns off this state's popup flag in AmazonSettings and
 * sends the expiration IDD event, which carries a fetch flag and byte size only when the positive
 * button was pressed; otherwise both are null.
 */
package com.sonyericsson.album.amazon.notice;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sonyericsson.album.amazon.AmazonDriveConstants;
import com.sonyericsson.album.amazon.R;
import com.sonyericsson.album.amazon.checker.GetUsageAmazonStorageTask;
import com.sonyericsson.album.amazon.checker.IddAmazonExpirationNotificationEvent;
import com.sonyericsson.album.amazon.checker.IddAmazonExpirationNotificationType;
import com.sonyericsson.album.amazon.settings.AmazonSettings;
import com.sonyericsson.album.amazon.util.AmazonIntentHelper;
import com.sonyericsson.album.settings.BooleanValue;
import com.sonyericsson.album.util.PopupPriorityManager;

/**
 * Helper to manage notice popup for AmazonDrive expiration.
 */
public class AmazonExpirationPopupHelper extends AmazonPopupHelperBase {

    /**
     * Selects the popup variant, and also the settings key and IDD type used after dismissal.
     */
    private final ExpirationState mExpirationState;
    /**
     * Null until the positive button is pressed; onDismiss uses its presence to decide whether the
     * IDD event carries storage usage.
     */
    private AsyncTask<Void, Void, Void> mGetUsageAmazonStorageTask;

    AmazonExpirationPopupHelper(Activity activity, ExpirationState expirationState) {
        super(activity, PopupPriorityManager.PopupType.EXPIRATION);
        mExpirationState = expirationState;
    }

    /**
     * Builds the usage query but does not run it; onDismiss() executes it. Both outcomes report
     * isFetch as true, and a failed query sends a null size instead of a byte count.
     */
    private void createGetAmazonStorageTask() {

        final IddAmazonExpirationNotificationType type =
                IddAmazonExpirationNotificationType.getType(mExpirationState.getKey());

        mGetUsageAmazonStorageTask = new GetUsageAmazonStorageTask(
                mContext,
                type,
                new GetUsageAmazonStorageTask.AmazonStorageListener() {
                    @Override
                    public void onCompleted(IddAmazonExpirationNotificationType type, long size) {
                        sendIddForExpiration(type, true, size);
                    }

                    @Override
                    public void onFailed(IddAmazonExpirationNotificationType type) {
                        sendIddForExpiration(type, true, null);
                    }
                });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == com.sonyericsson.album.R.id.notice_popup_positive_button) {
            mActivity.startActivity(AmazonIntentHelper.launchAmazonStoragePage(mActivity, false));
            // The task is created before dismiss() so that the dismissal handling finds it and
            // runs the query instead of sending the plain event.
            createGetAmazonStorageTask();
            dismiss();
        } else {
            super.onClick(view);
        }
    }

    /**
     * expirationDays is used only for REMAIN; EXPIRED ignores it. The default branch throws for
     * any state added to the enum without a case here.
     */
    void show(int expirationDays) {
        switch (mExpirationState) {
            case REMAIN:
                showRemainPopup(expirationDays);
                break;
            case EXPIRED:
                showExpiredPopup();
                break;
            default:
                throw new IllegalStateException("Expiration state is illegal");
        }
    }

    private void showExpiredPopup() {
        createLayout();

        final TextView title = (TextView) mPopupWindow.getContentView().findViewById(
                com.sonyericsson.album.R.id.notice_popup_title_txt);
        title.setText(mActivity.getResources().getString(
                R.string.album_notice_title_storage_plan_updated_txt,
                getSonyOneYearPlanString(),
                getAmazonPrimePhotosString()));

        final TextView body = (TextView) mPopupWindow.getContentView().findViewById(
                com.sonyericsson.album.R.id.notice_popup_body_txt);
        body.setText(mActivity.getResources().getString(
                R.string.album_notice_body_storage_plan_updated_txt));

        final Button positiveButton = (Button) mPopupWindow.getContentView().findViewById(
                com.sonyericsson.album.R.id.notice_popup_positive_button);
        positiveButton.setText(R.string.album_fullscreen_button_check_storage_plan_txt);
    }

    private void showRemainPopup(int days) {
        createLayout();

        final TextView title = (TextView) mPopupWindow.getContentView().findViewById(
                com.sonyericsson.album.R.id.notice_popup_title_txt);
        // getQuantityString picks the plural form from days and also receives days as the third
        // format argument; for example, days 1 selects the singular form and prints 1.
        title.setText(mActivity.getResources().getQuantityString(
                R.plurals.album_notice_title_storage_plan_updated_day_txt,
                days,
                getSonyOneYearPlanString(),
                getAmazonPrimePhotosString(),
                days));

        final TextView body = (TextView) mPopupWindow.getContentView().findViewById(
                com.sonyericsson.album.R.id.notice_popup_body_txt);
        body.setText(mActivity.getResources().getString(
                R.string.album_notice_body_storage_plan_updated_month_txt));

        final Button positiveButton = (Button) mPopupWindow.getContentView().findViewById(
                com.sonyericsson.album.R.id.notice_popup_positive_button);
        positiveButton.setText(R.string.album_fullscreen_button_check_storage_plan_txt);
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        // Every dismissal, whichever button caused it, stores false under this state's key, which
        // turns this popup's availability flag off.
        setPopupDisable();

        final IddAmazonExpirationNotificationType type =
                IddAmazonExpirationNotificationType.getType(mExpirationState.getKey());
        // The task is non-null only after the positive button, and it sends the event with usage
        // when it finishes. Otherwise the event goes out now with a null fetch flag and size.
        if (mGetUsageAmazonStorageTask != null) {
            mGetUsageAmazonStorageTask.execute();
        } else {
            sendIddForExpiration(type, null, null);
        }
    }

    private void sendIddForExpiration(IddAmazonExpirationNotificationType type, Boolean isFetch,
            Long byteSize) {
        // getType may yield null for a key it does not map, and then no event is sent.
        if (type == null) {
            return;
        }
        IddAmazonExpirationNotificationEvent.trackEvent(
                type.getTypeValue(), isFetch, byteSize);
    }

    private void setPopupDisable() {
        final String key = mExpirationState.getKey();
        AmazonSettings settings = new AmazonSettings(mActivity.getApplicationContext());
        settings.set(key, new BooleanValue(false), true);
    }

    private String getAmazonPrimePhotosString() {
        return AmazonDriveConstants.getAmazonPrimePhotosString(mContext);
    }

    private String getSonyOneYearPlanString() {
        return mContext.getResources()
                .getString(R.string.album_one_year_sony_album_plan_variable_txt);
    }

    /**
     * Each key names the settings flag cleared on dismissal and is also the lookup key for the IDD
     * notification type.
     */
    protected enum ExpirationState {
        EXPIRED("is_available_expired_popup"),
        REMAIN("is_available_remain_popup"),
        ;

        private final String mKey;

        ExpirationState(String key) {
            mKey = key;
        }

        String getKey() {
            return mKey;
        }
    }
}
