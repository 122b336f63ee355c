/*
 * Shows a notice described by a NoticeInfo passed as a serialized intent extra, either as an alert
 * dialog or as a full-screen layout with up to three buttons. onCreate reads the screen mode
 * before super.onCreate, so any setTheme call made while the superclass is created already sees
 * the mode. It then branches on that mode. Button click events from the NoticeInfo are called with
 * this activity, and activity results go to the NoticeInfo's result event if one was set.
 */
package com.sonyericsson.album.notice;

import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sonyericsson.album.AlbumActivity;
import com.sonyericsson.album.R;
import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.common.util.MultiWindowUtil;
import com.sonyericsson.album.common.view.dialog.AlertDialogFragment;
import com.sonyericsson.album.dialogs.DialogHelper;
import com.sonyericsson.album.util.BarUtils;

import java.io.Serializable;

public class NoticeActivity extends AlbumActivity {
    /**
     * Intent extra key for the NoticeInfo. onCreate throws if the extra is absent.
     */
    public static final String BUNDLE_KEY_NOTICE_INFO = "important_notice_info";

    private static final String NOTICE_DIALOG_ID = "NoticeDialog";

    /**
     * Null until onCreate reads it. setTheme treats any value other than DIALOG, including null,
     * as full screen.
     */
    private NoticeInfo.ScreenMode mScreenMode;
    private NoticeActivityResultEvent mNoticeActivityResultEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Serializable info = intent.getSerializableExtra(BUNDLE_KEY_NOTICE_INFO);
        // A missing extra makes creation fail at once instead of showing an empty notice. An extra
        // of another Serializable type fails at the cast below.
        if (info == null) {
            throw new IllegalArgumentException("Invalid intent");
        }
        NoticeInfo notice = (NoticeInfo)info;
        mScreenMode = notice.getScreenMode();
        mNoticeActivityResultEvent = notice.getActivityResultEvent();
        // Both fields are set before this call so the theme and result handling work during and
        // after the superclass's creation.
        super.onCreate(savedInstanceState);

        if (NoticeInfo.ScreenMode.DIALOG.equals(mScreenMode)) {
            showDialog(notice);
        } else {
            setUpFullScreen(notice);
        }
    }

    @Override
    protected void setTheme(IThemeManager.AppTheme theme) {
        if (NoticeInfo.ScreenMode.DIALOG.equals(mScreenMode)) {
            if (IThemeManager.AppTheme.LIGHT.equals(theme)) {
                setTheme(R.style.Theme_Album_AppCompat_Light_Dialog);
            } else {
                setTheme(R.style.Theme_Album_AppCompat_Dark_Dialog);
            }
        } else {
            if (IThemeManager.AppTheme.LIGHT.equals(theme)) {
                setTheme(R.style.Theme_Album_AppCompat_Light_SupportActionBar);
            } else {
                setTheme(R.style.Theme_Album_AppCompat_Dark_SupportActionBar);
            }
        }
    }

    @Override
    protected void adjustLayout() {
        // Do nothing.
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mNoticeActivityResultEvent != null) {
            mNoticeActivityResultEvent.handleResult(this, requestCode, resultCode, data);
        }
    }

    @SuppressWarnings("deprecation")
    private void setUpFullScreen(NoticeInfo notice) {
        setContentView(R.layout.notice_activity);

        setupTexts(notice);
        setupButtons(notice);

        // Set status bar and nav bar to transparent.
        BarUtils.setDefaultSystemUiVisibility(this, findViewById(R.id.notice_root), true);
        BarUtils.setNavigationBarTransparency(getWindow(), true);
        BarUtils.setTranslucentStatusBar(getWindow(), true);

        BarUtils.setPaddingToAdjustCenterInVertical(this, findViewById(R.id.notice_container),
                getResources().getConfiguration());

        if (MultiWindowUtil.isInMultiWindowMode(this)) {
            int color = getResources().getColor(R.color.material_primary_color);
            BarUtils.setStatusBarColor(getWindow(), color);
        }
    }

    /**
     * The body margins come from dimension resources in the NoticeInfo, which default to the
     * notice_body margins set in the builder. The left and right margins stay as the layout
     * defines them.
     */
    private void setupTexts(NoticeInfo notice) {
        TextView headerText = (TextView)findViewById(R.id.notice_header);
        headerText.setText(notice.getHeaderText());

        TextView bodyText = (TextView)findViewById(R.id.notice_body);
        bodyText.setText(notice.getBodyText());
        int marginTop = getResources().getDimensionPixelSize(notice.getBodyTopMarginResId());
        int marginBottom = getResources().getDimensionPixelSize(notice.getBodyBottomMarginResId());

        // The cast assumes the body view's parent gives it margin layout params.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)bodyText.getLayoutParams();
        lp.setMargins(lp.leftMargin, marginTop, lp.rightMargin, marginBottom);
        bodyText.setLayoutParams(lp);
    }

    /**
     * All three layout buttons go through the same setup. Each is hidden when its info is null or
     * has an empty label.
     */
    private void setupButtons(NoticeInfo notice) {
        setupButton(R.id.notice_button1, notice.getButton1Info());
        setupButton(R.id.notice_button2, notice.getButton2Info());
        setupButton(R.id.notice_button3, notice.getButton3Info());
    }

    private void setupButton(int buttonId, NoticeInfo.NoticeButtonInfo btnInfo) {
        Button button = (Button)findViewById(buttonId);
        // A layout without this button id leaves the info unused.
        if (button == null) {
            return;
        }

        if (btnInfo == null) {
            button.setVisibility(View.GONE);
            return;
        }

        // A null label hides the button too, because TextUtils.isEmpty treats null as empty.
        if (TextUtils.isEmpty(btnInfo.getLabel())) {
            button.setVisibility(View.GONE);
            return;
        }

        button.setText(btnInfo.getLabel());
        button.setBackgroundResource(btnInfo.getBackgroundResId());
        final NoticeButtonClickEvent event = btnInfo.getClickEvent();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no click event the button stays visible and clickable but does nothing.
                if (event != null) {
                    event.onClick(NoticeActivity.this);
                }
            }
        });

        int minWidthResId = btnInfo.getMinWidthResId();
        // INVALID_VALUE_INT (-1) means no minimum width. Any other value is a dimension resource,
        // resolved to pixels.
        if (minWidthResId != NoticeInfo.INVALID_VALUE_INT) {
            int minWidth = getResources().getDimensionPixelSize(minWidthResId);
            button.setMinimumWidth(minWidth);
        }

        // setElevation exists only from API 21, and its argument is in pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            button.setElevation(2);
        }
    }

    /**
     * Button 1 becomes the positive dialog button and button 2 the negative one. Button 3 is not
     * used in dialog mode. A null button info leaves that button's text and listener null.
     */
    private void showDialog(NoticeInfo notice) {
        FragmentTransaction transaction = DialogHelper
                .removeOldAndAddNewFragmentToBackStack(getFragmentManager(), NOTICE_DIALOG_ID);

        String positiveButtonText = null;
        DialogInterface.OnClickListener positiveListener = null;
        String negativeButtonText = null;
        DialogInterface.OnClickListener negativeListener = null;
        DialogInterface.OnCancelListener cancelListener = null;

        NoticeInfo.NoticeButtonInfo button1Info = notice.getButton1Info();
        if (button1Info != null) {
            positiveButtonText = button1Info.getLabel();
            final NoticeButtonClickEvent positiveButtonEvent = button1Info.getClickEvent();
            positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (positiveButtonEvent != null) {
                        positiveButtonEvent.onClick(NoticeActivity.this);
                    }
                    // The dialog is dismissed after the event runs, whether or not an event was
                    // set.
                    dialog.dismiss();
                }
            };
        }
        NoticeInfo.NoticeButtonInfo button2Info = notice.getButton2Info();
        if (button2Info != null) {
            negativeButtonText = button2Info.getLabel();
            final NoticeButtonClickEvent negativeButtonEvent = button2Info.getClickEvent();
            negativeListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (negativeButtonEvent != null) {
                        negativeButtonEvent.onClick(NoticeActivity.this);
                    }
                    dialog.dismiss();
                }
            };

            // Cancelling the dialog runs button 2's event as well, so a cancel counts as pressing
            // the negative button. Without button 2 no cancel listener is set.
            cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (negativeButtonEvent != null) {
                        negativeButtonEvent.onClick(NoticeActivity.this);
                    }
                    dialog.dismiss();
                }
            };
        }

        new AlertDialogFragment.Builder()
                .setTitle(notice.getHeaderText())
                .setMessage(notice.getBodyText())
                .setPositiveButtonText(positiveButtonText)
                .setPositiveClickListener(positiveListener)
                .setNegativeButtonText(negativeButtonText)
                .setNegativeClickListener(negativeListener)
                .setCancelListener(cancelListener)
                .setFinishActivityOnCancel(false)
                .create()
                .show(transaction, NOTICE_DIALOG_ID);
    }
}
