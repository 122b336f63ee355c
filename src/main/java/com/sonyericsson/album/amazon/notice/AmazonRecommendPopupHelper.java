/*
 * Shows the recommendation popup for the Amazon backup service and records which button closed it.
 * onClick stores the clicked view id, and the positive button opens the next Amazon setup screen
 * with the recommend-popup transition source. onDismiss maps the stored id to a button type and
 * sends it, with the stored recommendation count, as an IDD event.
 */
package com.sonyericsson.album.amazon.notice;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.IdRes;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.amazon.AutoBackupIntroductionActivity;
import com.sonyericsson.album.amazon.InitialSettingActivity;
import com.sonyericsson.album.amazon.idd.IddAmazonIntroductionTransitionsEvent;
import com.sonyericsson.album.amazon.idd.IddAmazonRecommendNotification;
import com.sonyericsson.album.amazon.settings.AmazonSettings;
import com.sonyericsson.album.settings.BooleanValue;
import com.sonyericsson.album.settings.IntegerValue;
import com.sonyericsson.album.util.PopupPriorityManager;

/**
 * Helper to manage notice popup for AmazonDrive Recommendation.
 */
public class AmazonRecommendPopupHelper extends AmazonPopupHelperBase {

    /**
     * Marks that no button was clicked; onDismiss treats this as the back key.
     */
    private static final int INVALID_VALUE = -1;

    @IdRes
    private int mIdentifier = INVALID_VALUE;

    AmazonRecommendPopupHelper(Activity activity) {
        super(activity, PopupPriorityManager.PopupType.RECOMMEND);
    }

    /**
     * consecutiveCount is formatted into the body text.
     */
    void show(int consecutiveCount) {
        createLayout();

        final TextView title = (TextView) mPopupWindow.getContentView().findViewById(
                R.id.notice_popup_title_txt);
        title.setText(
                com.sonyericsson.album.amazon.R.string.album_notice_title_login_recommend_backup_service_txt);

        final TextView body = (TextView) mPopupWindow.getContentView().findViewById(
                R.id.notice_popup_body_txt);
        body.setText(mActivity.getString(
                com.sonyericsson.album.amazon.R.string.album_notice_body_login_recommend_backup_service_txt,
                consecutiveCount));

        final Button positiveButton = (Button) mPopupWindow.getContentView().findViewById(
                R.id.notice_popup_positive_button);
        positiveButton.setText(
                com.sonyericsson.album.amazon.R.string.album_fullscreen_button_learn_more_storage_plan_txt);
    }

    @Override
    public void onClick(View view) {
        // Stored before any branch so that onDismiss can tell which button led to the dismissal.
        mIdentifier = view.getId();

        if (view.getId() == R.id.notice_popup_positive_button) {
            AmazonSettings settings = new AmazonSettings(mContext);
            final boolean isLoggedIn = settings.get("is_logged_in",
                    new BooleanValue(false)).get();
            // Logged-in users go to InitialSettingActivity and others to
            // AutoBackupIntroductionActivity; both get the RECOMMEND_POPUP source extra.
            Class<?> classToStart = isLoggedIn
                    ? InitialSettingActivity.class : AutoBackupIntroductionActivity.class;
            mActivity.startActivity(new Intent(mActivity, classToStart)
                    .putExtra(IddAmazonIntroductionTransitionsEvent.TRANSITION_SOURCE,
                            IddAmazonIntroductionTransitionsEvent.RECOMMEND_POPUP));
            dismiss();
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        final IddAmazonRecommendNotification.ButtonType buttonType;
        // Any id other than the two buttons is reported as BACK_KEY, including INVALID_VALUE when
        // the popup closed without a click.
        switch (mIdentifier) {
            case R.id.notice_popup_negative_button:
                buttonType = IddAmazonRecommendNotification.ButtonType.NOT_NOW;
                break;
            case R.id.notice_popup_positive_button:
                buttonType = IddAmazonRecommendNotification.ButtonType.LEARN_MORE;
                break;
            default:
                buttonType = IddAmazonRecommendNotification.ButtonType.BACK_KEY;
                break;
        }
        // The count is only read here and defaults to 0 when unset.
        final IntegerValue integerValue = new AmazonSettings(mContext).get(
                "key_showed_recommend_count", new IntegerValue(0));
        IddAmazonRecommendNotification.trackEvent(integerValue.get(), buttonType);
        // Reset so that a later dismissal without a click is not attributed to this click.
        mIdentifier = INVALID_VALUE;
    }
}
