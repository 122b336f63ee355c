/*
 * Shows a full-screen Amazon notice built from an AmazonNoticeInfo passed as a serializable intent
 * extra. onCreate reads and checks the extra, then setUpFullScreen inflates the layout, scales the
 * header's top margin by orientation and aspect ratio, and fills in texts and buttons through
 * setupTexts and setupButton. The mIsLight flag, set by the theme override, picks the icon, text
 * colors, button backgrounds and navigation bar flag in all of these steps. Links in the body go
 * through AmazonLinkMovementMethod, which opens the Amazon photo app or a browser and then
 * finishes the activity.
 */
package com.sonyericsson.album.amazon.notice;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.album.AlbumActivity;
import com.sonyericsson.album.R;
import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.common.util.MultiWindowUtil;
import com.sonyericsson.album.util.BarUtils;
import com.sonyericsson.album.util.IntentHelper;

import java.io.Serializable;

/**
 * This displays an Activity element (notice screen).
 *
 */
public class AmazonNoticeActivity extends AlbumActivity {
    /**
     * Set only by setTheme; it stays false, meaning dark styling, unless setTheme was called with
     * LIGHT before the views are set up.
     */
    private boolean mIsLight;
    /**
     * Intent extra key for the serializable extra of the AmazonNoticeInfo that this card should display.
     */
    public static final String BUNDLE_KEY_NOTICE_INFO = "important_notice_info";

    /**
     * The extra is checked before super.onCreate, so an intent without notice info fails at once
     * with IllegalArgumentException. An extra of another Serializable type fails at the cast with
     * ClassCastException.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Serializable info = intent.getSerializableExtra(BUNDLE_KEY_NOTICE_INFO);
        if (info == null) {
            throw new IllegalArgumentException("Invalid intent");
        }

        AmazonNoticeInfo noticeInfo = (AmazonNoticeInfo) info;

        super.onCreate(savedInstanceState);

        this.setUpFullScreen(noticeInfo);
    }

    /**
     * Maps the app theme to one of two AppCompat styles and records which one was chosen, so later
     * view setup can match colors and drawables to it.
     */
    @Override
    protected void setTheme(IThemeManager.AppTheme theme) {
        if (IThemeManager.AppTheme.LIGHT.equals(theme)) {
            setTheme(R.style.Theme_Album_AppCompat_Light_SupportActionBar);
            mIsLight = true;
        } else {
            setTheme(R.style.Theme_Album_AppCompat_Dark_SupportActionBar);
            mIsLight = false;
        }
    }

    /**
     * Overriding with an empty body keeps the superclass implementation from running; the margin
     * work is done once in setUpFullScreen instead.
     */
    @Override
    protected void adjustLayout() {
        //Disabled orientation
        //To do the scrolling work properly, we need set the margin top to different size for portrait and landscape.
        //We will do it in setUpFullScreen method.
    }

    private void setUpFullScreen(AmazonNoticeInfo dialogInfo) {
        setContentView(R.layout.notice_amazon_activity);

        ImageView headerImage = (ImageView) findViewById(R.id.notice_header_image);
        if (!mIsLight) {
            headerImage.setImageResource(R.drawable.baseline_warning_white_48);
            // The light navigation bar flag is handled only on Android P and newer. Masking with
            // ~flag clears just that bit and keeps the other visibility flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Clear the light navigation bar flag for the dark theme.
                int uiVisibility = getWindow().getDecorView().getSystemUiVisibility();
                if ((uiVisibility & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) != 0) {
                    getWindow().getDecorView().setSystemUiVisibility(uiVisibility & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                }
            }
        }

        // This cast assumes the header image sits in a parent whose layout params carry margins.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) headerImage.getLayoutParams();
        int topMargin = params.topMargin;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //In landscape, we will fix the margin to 0.3 of the top margin defined in xml for better scrolling experience.
            topMargin = Double.valueOf(topMargin * 0.3).intValue();
        } else {
            // Real size includes system bars, so the ratio reflects the whole screen. For example,
            // 1080x2520 gives about 2.33, above 1.7778, so the XML margin is kept. 1080x1920 gives
            // about 1.77778, not above 1.7778, so a margin of 100 becomes 30.
            Point realSize = getRealSize();
            int smallerSize = realSize.x < realSize.y ? realSize.x : realSize.y;
            int largerSize = realSize.x > realSize.y ? realSize.x : realSize.y;
            float ratio = (float) largerSize / (float) smallerSize;
            //For screens with ratio at or smaller than 16:9, we fix the margin
            // to 0.3 of the top margin defined in xml as in landscape.
            if (ratio > 1.7778) {
                // Converting the int to a Double and back leaves the XML margin unchanged.
                topMargin = Double.valueOf(topMargin).intValue();
            } else {
                topMargin = Double.valueOf(topMargin * 0.3).intValue();
            }
        }

        // Margin changes take effect only after the params are set back on the view.
        params.setMargins(params.leftMargin, topMargin, params.rightMargin, params.bottomMargin);
        headerImage.setLayoutParams(params);

        // Texts are set before buttons. setupTexts also underlines button 2, and setupButton later
        // sets that button's label.
        setupTexts(dialogInfo);
        setupButtons(dialogInfo);

        View rootView = findViewById(R.id.notice_root);
        // The same P-or-newer condition drives both the root bottom padding and the navigation bar
        // transparency, so the two stay in step.
        boolean applyBottomPadding = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
        BarUtils.setDefaultSystemUiVisibility(this, rootView, applyBottomPadding);
        BarUtils.setNavigationBarTransparency(getWindow(), applyBottomPadding);
        BarUtils.setTranslucentStatusBar(getWindow(), true);

        View notice = findViewById(R.id.notice_container);
        BarUtils.setPaddingToAdjustCenterInVertical(this,
                notice, getResources().getConfiguration());

        // In multi-window mode the status bar is given the primary material color.
        if (MultiWindowUtil.isInMultiWindowMode(this)) {
            Resources resources = getResources();
            int colorId = resources.getColor(R.color.material_primary_color);
            BarUtils.setStatusBarColor(getWindow(), colorId);
        }
    }

    private void setupTexts(AmazonNoticeInfo dialogInfo) {
        TextView header = (TextView) findViewById(R.id.notice_header);
        header.setText(getString(dialogInfo.getHeaderText()));

        // Ensure that links (usually "Support page" in the text) can be
        // clicked. First parse the string into HTML data.

        TextView body = (TextView) findViewById(R.id.notice_body);
        // The body resource is a format string. Its placeholders are filled with the Google Play
        // URL and the support page URL, and Html.fromHtml turns the anchors into URLSpans, which
        // the movement method below reports as clicks.
        String unformattedString = getString(dialogInfo.getBodyText(),
                AmazonNoticeValueHelper.getGooglePlayUrl(), AmazonNoticeValueHelper.getSupportPageUrl());
        body.setText(Html.fromHtml(unformattedString));

        AmazonLinkMovementMethod method = new AmazonLinkMovementMethod();

        // A click on the Google Play URL first tries to open the Amazon photo app. Each failure
        // path falls back to the browser: package not installed, no launch intent, no component,
        // or an empty class name. Any other URL goes straight to the browser.
        method.setOnUrlClickListener(new AmazonLinkMovementMethod.OnUrlClickListener() {
            @Override
            public void onUrlClick(TextView widget, Uri uri) {
                String url = uri.toString();
                if (url.equals(AmazonNoticeValueHelper.getGooglePlayUrl())) {
                    //We first try to launch the installed app. If it is not installed or has no
                    //launchable activity, the url is opened in a browser instead.
                    PackageManager pm = getPackageManager();
                    try {
                        PackageInfo packageInfo = pm.getPackageInfo(AmazonNoticeValueHelper.getAmazonPhotoPackageName(),
                                PackageManager.GET_META_DATA);
                        String packageName = packageInfo.packageName;
                        Intent intent = pm.getLaunchIntentForPackage(packageInfo.packageName);
                        if (intent != null) {
                            ComponentName cn = intent.getComponent();
                            if (cn != null) {
                                String className = cn.getClassName();
                                if (className != null && !className.isEmpty()) {
                                    // A fresh explicit intent carries only the package and class
                                    // taken from the launch intent.
                                    Intent startApp = new Intent();
                                    startApp.setClassName(packageName, className);
                                    startActivity(startApp);
                                } else {
                                    IntentHelper.startBrowser(AmazonNoticeActivity.this, Uri.parse(url));
                                }
                            } else {
                                IntentHelper.startBrowser(AmazonNoticeActivity.this, Uri.parse(url));
                            }
                        } else {
                            IntentHelper.startBrowser(AmazonNoticeActivity.this, Uri.parse(url));
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        IntentHelper.startBrowser(AmazonNoticeActivity.this, Uri.parse(url));
                    }

                } else {
                    IntentHelper.startBrowser(AmazonNoticeActivity.this, Uri.parse(url));
                }

                //We finish the Amazon Notice Activity after the url has been clicked.
                finish();
            }
        });

        // Without this movement method, touches on the body would not reach the URL listener.
        body.setMovementMethod(method);

        if (!mIsLight) {
            header.setTextColor(Color.WHITE);
            body.setTextColor(Color.WHITE);
        } else {
            header.setTextColor(Color.BLACK);
            body.setTextColor(Color.BLACK);
        }

        //Set margin for body section
        int topMarginPixelSize = getResources().getDimensionPixelSize(dialogInfo.getBodyTopMarginResId());
        int bottomMarginPixelSize = getResources().getDimensionPixelSize(dialogInfo.getBodyBottomMarginResId());

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) body.getLayoutParams();
        params.setMargins(params.leftMargin, topMarginPixelSize, params.rightMargin, bottomMarginPixelSize);
        body.setLayoutParams(params);

        // Underline link in second button.
        Button button2 = (Button) findViewById(R.id.notice_button2);
        // OR-ing in the flag keeps the button's existing paint flags.
        button2.setPaintFlags(button2.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

    }

    private void setupButtons(AmazonNoticeInfo dialogInfo) {
        setupButton(R.id.notice_button1, dialogInfo.getButton1Info());
        setupButton(R.id.notice_button2, dialogInfo.getButton2Info());
    }

    /**
     * A button id missing from the layout is skipped silently. A null button info or an empty
     * label string hides the button with GONE, so it takes no space.
     */
    private void setupButton(int buttonId, final AmazonNoticeInfo.AmazonNoticeButtonInfo buttonInfo) {
        Button button = (Button) findViewById(buttonId);
        if (button == null) {
            return;
        }

        if (buttonInfo == null) {
            button.setVisibility(View.GONE);
            return;
        }

        if (TextUtils.isEmpty(getString(buttonInfo.getLabel()))) {
            button.setVisibility(View.GONE);
            return;
        }

        button.setText(getString(buttonInfo.getLabel()));
        int resId = buttonInfo.getBackgroundResId();
        //We are swapping the button background to be a more of a dark style when the app is using dark theme.
        if (!mIsLight && resId == R.drawable.border_button_background) {
            resId = R.drawable.border_button_background_dark;
        }
        button.setBackgroundResource(resId);
        // A null click event still leaves a listener attached, but clicks then do nothing.
        final AmazonNoticeButtonClickEvent event = buttonInfo.getClickEvent();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (event != null) {
                    event.onClick(AmazonNoticeActivity.this);
                }
            }
        });
        // create overloads without a min width pass INVALID_VALUE_INT (-1), which leaves the
        // button's own minimum width in place.
        if (buttonInfo.getMinWidthResId() != AmazonNoticeInfo.INVALID_VALUE_INT) {
            button.setMinimumWidth(getResources().getDimensionPixelSize(buttonInfo.getMinWidthResId()));
        }

        // setElevation exists only from Lollipop on; the value is in pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            button.setElevation(2);
        }

        if (!mIsLight) {
            button.setTextColor(Color.WHITE);
        } else {
            button.setTextColor(Color.BLACK);
        }
    }

    /**
     * Display.getRealSize fills the point with the full display size, without subtracting system
     * decorations.
     */
    private Point getRealSize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point(0, 0);
        display.getRealSize(size);
        return size;
    }
}
