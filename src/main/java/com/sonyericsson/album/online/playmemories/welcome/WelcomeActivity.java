/*
 * Shows the sign-in welcome screen with a looping image and text slideshow, account buttons and
 * underlined links to help and policy pages. onCreate records in mState whether an account already
 * exists, and setupButtons uses it to choose which buttons are made visible. The slideshow runs on
 * this activity's own Handler: onResume posts a delayed MSG_ANIMATION, handleMessage advances both
 * ViewAnimators and reposts with a delay chosen from the newly shown child, and onPause removes
 * every pending message so it stops while hidden. Any result for the login request code sets
 * RESULT_OK and closes the screen.
 */
package com.sonyericsson.album.online.playmemories.welcome;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.sonyericsson.album.AlbumActivity;
import com.sonyericsson.album.R;
import com.sonyericsson.album.online.playmemories.login.PlayMemoriesAuthManager;
import com.sonyericsson.album.online.playmemories.login.PlayMemoriesRequestCodes;
import com.sonyericsson.album.tracker.AlbumGaHelper;
import com.sonyericsson.album.tracker.Event;
import com.sonyericsson.album.tracker.Screen;
import com.sonyericsson.album.util.BarUtils;
import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.album.util.permission.AlbumPermissions;
import com.sonyericsson.album.util.permission.AlbumRuntimePermissions;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that will ask the user to sign in or not.
 */
public class WelcomeActivity extends AlbumActivity implements Handler.Callback {

    private static final String HTML_CLOSE_TAG = "</u>";
    private static final String HTML_OPEN_TAG = "<u>";
    /**
     * The only message what value handled here; it drives one slideshow step.
     */
    private static final int MSG_ANIMATION = 1;
    /**
     * The two values mState takes; it is set once in onCreate and not refreshed later.
     */
    private static final int NOT_SIGNED_IN = 0;
    private static final int SIGNED_IN = 1;
    /**
     * Delays in milliseconds read from integer resources; getAnimationDelay picks between them by
     * the displayed child index.
     */
    private int mEmptyViewDelay;
    private Handler mHandler;
    private ViewAnimator mImageAnimator;
    private int mImageViewDelay;
    private int mState;
    private ViewAnimator mTextAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pmo_welcome_sign_in);

        // Created on the main thread without a Looper argument, so it uses that thread's looper
        // and handleMessage runs on the UI thread, where touching the animators is allowed.
        mHandler = new Handler(this);
        mEmptyViewDelay = getResources().getInteger(R.integer.empty_view_delay);
        mImageViewDelay = getResources().getInteger(R.integer.image_view_delay);

        Context context = getApplicationContext();
        // Must be computed before setupButtons, which reads mState to decide button visibility.
        mState = PlayMemoriesAuthManager.isAccountAvailable(context) ? SIGNED_IN : NOT_SIGNED_IN;

        mImageAnimator = (ViewAnimator)findViewById(R.id.image_animator);
        mTextAnimator = (ViewAnimator)findViewById(R.id.text_animator);

        final Window window = getWindow();
        final View root = findViewById(R.id.pmo_welcome_root);
        BarUtils.setDefaultSystemUiVisibility(this, root, true);
        BarUtils.setNavigationBarTransparency(window, true);
        BarUtils.setTranslucentStatusBar(window, true);
        setupButtons();
        setupLinks();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AlbumGaHelper.startTrackingScreen(Screen.WELCOME);
        // startAnimators clears pending messages first, so repeated resumes never start a second
        // chain of animation messages.
        startAnimators();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Without this the self-reposting message would keep flipping views while the activity is
        // not visible.
        stopAnimators();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The resultCode is not checked; any result returning for the login request ends this
        // screen with RESULT_OK.
        if (requestCode == PlayMemoriesRequestCodes.LOGIN_REQUEST_CODE) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false for unknown what values lets the Handler fall back to its own
        // handleMessage.
        boolean result = true;
        switch (msg.what) {
            case MSG_ANIMATION:
                // Both animators advance together so each image stays paired with its text. The
                // delay is read after showNext, so it is based on the newly shown child.
                mImageAnimator.showNext();
                mTextAnimator.showNext();
                Message message = mHandler.obtainMessage(MSG_ANIMATION);
                mHandler.sendMessageDelayed(message, getAnimationDelay());
                break;

            default:
                result = false;
                break;
        }
        return result;
    }

    private void setupButtons() {
        View notNowButton = findViewById(R.id.not_now_button);
        notNowButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                AlbumGaHelper.trackEvent(Event.NOT_NOW);
                finish();
            }
        });
        // Not now is made visible whatever mState is.
        notNowButton.setVisibility(View.VISIBLE);

        View getStartedButton = findViewById(R.id.get_started_button);
        getStartedButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                PlayMemoriesAuthManager.signIn(WelcomeActivity.this);
                AlbumGaHelper.trackEvent(Event.GET_STARTED);
            }
        });
        // Get started is only made visible when an account exists; otherwise it keeps its layout
        // visibility.
        if (mState == SIGNED_IN) {
            getStartedButton.setVisibility(View.VISIBLE);
            getStartedButton.requestFocus();
        }

        View signUpButton = findViewById(R.id.signup_button);
        // Sign up and log in buttons may be absent from the layout, so each is null-checked before
        // use.
        if (signUpButton != null) {
            signUpButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    PlayMemoriesAuthManager.createAccount(WelcomeActivity.this);
                    AlbumGaHelper.trackEvent(Event.SIGN_UP);
                    setResult(RESULT_OK);
                    // Finishes only when AlbumPermissions reports the login permission set as not
                    // granted; when it is granted, the activity stays open.
                    if (shouldFinishActivity()) {
                        finish();
                    }
                }

                private boolean shouldFinishActivity() {
                    Context context = getApplicationContext();
                    String[] permissions = AlbumRuntimePermissions.get(context,
                            AlbumRuntimePermissions.REQUEST_PLAYMEMORIES_LOGIN);
                    return !AlbumPermissions.arePermissionsGranted(context, permissions);
                }
            });
            // This focus request runs whatever mState is, and runs again below when not signed in.
            signUpButton.requestFocus();
            if (mState == NOT_SIGNED_IN) {
                signUpButton.setVisibility(View.VISIBLE);
                signUpButton.requestFocus();
            }
        }

        View logInButton = findViewById(R.id.login_button);
        if (logInButton != null) {
            logInButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PlayMemoriesAuthManager.signIn(WelcomeActivity.this);
                    AlbumGaHelper.trackEvent(Event.LOGIN);
                }
            });
            // Log in is only made visible when no account exists.
            if (mState == NOT_SIGNED_IN) {
                logInButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setupLinks() {
        // The four link views are collected so one loop can underline them all after their click
        // handlers are set.
        List<TextView> textViewList = new ArrayList<>();

        TextView helpLinkText = (TextView)findViewById(R.id.help_link);
        helpLinkText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AlbumGaHelper.startTrackingScreen(Screen.HELP);
                Uri uri = Uri.parse(getResources().getString(R.string.link_learn_more));
                IntentHelper.startBrowser(WelcomeActivity.this, uri);
            }
        });
        textViewList.add(helpLinkText);

        TextView welcomeTosText = (TextView)findViewById(R.id.welcome_tos);
        welcomeTosText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AlbumGaHelper.startTrackingScreen(Screen.TERMS_OF_SERVICE);
                Uri uri = Uri.parse(getResources().getString(R.string.link_tos));
                IntentHelper.startBrowser(WelcomeActivity.this, uri);
            }
        });
        textViewList.add(welcomeTosText);

        TextView welcomeSonyPrivacyPolicyText =
                (TextView)findViewById(R.id.welcome_sony_privacy_policy);
        welcomeSonyPrivacyPolicyText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AlbumGaHelper.startTrackingScreen(Screen.SONY_PRIVACY_POLICY);
                Uri uri = Uri
                        .parse(getResources().getString(R.string.link_sony_privacy_policy));
                IntentHelper.startBrowser(WelcomeActivity.this, uri);
            }
        });
        textViewList.add(welcomeSonyPrivacyPolicyText);

        TextView welcomePmoPrivacyPolicyText =
                (TextView)findViewById(R.id.welcome_pmo_privacy_policy);
        welcomePmoPrivacyPolicyText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AlbumGaHelper.startTrackingScreen(Screen.PLAYMEMORIES_PRIVACY_POLICY);
                Uri uri = Uri.parse(getResources()
                        .getString(R.string.link_playmemories_privacy_policy));
                IntentHelper.startBrowser(WelcomeActivity.this, uri);
            }
        });
        textViewList.add(welcomePmoPrivacyPolicyText);

        for (TextView textView : textViewList) {
            // String concatenation turns the existing text into plain characters before it is
            // wrapped in the underline tags, so any styling spans it had are not kept.
            textView.setText(Html.fromHtml(HTML_OPEN_TAG + textView.getText() + HTML_CLOSE_TAG));
        }

    }

    private void startAnimators() {
        // Clears earlier animation messages so only one delayed chain is running.
        mHandler.removeCallbacksAndMessages(null);
        Message message = mHandler.obtainMessage(MSG_ANIMATION);
        mHandler.sendMessageDelayed(message, getAnimationDelay());
    }

    private void stopAnimators() {
        // A null token removes every pending callback and message on this Handler.
        mHandler.removeCallbacksAndMessages(null);
    }

    private int getAnimationDelay() {
        int index = mImageAnimator.getDisplayedChild();
        // Even indexes wait mEmptyViewDelay and odd ones mImageViewDelay: index 0 gives (0+1)%2 =
        // 1 > 0, so the empty delay; index 1 gives 2%2 = 0, so the image delay; index 2 gives 3%2
        // = 1 again.
        return (((index + 1) % 2) > 0) ? mEmptyViewDelay : mImageViewDelay;
    }
}
