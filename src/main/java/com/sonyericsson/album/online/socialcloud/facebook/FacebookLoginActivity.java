/*
 * Runs a Facebook login for the read permissions passed in the launching intent, then hands the
 * resulting token to the sync layer. onCreate reads and checks the permission list and starts the
 * SDK. onResume first makes sure the app's runtime permissions are granted, then starts the login
 * once. The SDK reports back through onActivityResult into the CallbackManager, which calls
 * mCallback. If the login grants every requested permission, the token and its expiry go into the
 * Facebook ServiceTokenHandler, a content sync starts and the activity closes; every other outcome
 * just finishes.
 */
package com.sonyericsson.album.online.socialcloud.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.sonyericsson.album.R;
import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.albumcommon.IThemeManagerAccessor;
import com.sonyericsson.album.online.common.ServiceTokenHandler;
import com.sonyericsson.album.online.common.ServiceTokenHandlerFactory;
import com.sonyericsson.album.online.socialcloud.syncer.SocialCloudSyncHelper;
import com.sonyericsson.album.util.ColorRecentUtils;
import com.sonyericsson.album.util.Preconditions;
import com.sonyericsson.album.util.permission.AlbumPermissions;
import com.sonyericsson.album.util.permission.AlbumRuntimePermissions;
import com.sonyericsson.album.util.permission.PermissionsRequest;
import com.sonyericsson.album.util.permission.PermissionsRequestResult;
import com.sonyericsson.album.util.permission.PostRationaleDialogFragment;
import com.sonyericsson.album.util.permission.RuntimePermissions;

import java.util.List;
import java.util.Set;

/**
 * Activity used for login purpose
 */
public class FacebookLoginActivity extends Activity
        implements PostRationaleDialogFragment.PostRationaleListener {
    /**
     * Created only in login(), so it is null until a login starts, and it is cleared again in
     * onDestroy; onActivityResult forwards nothing while it is null.
     */
    private CallbackManager mCallbackManager;
    /**
     * Permissions from the launching intent; used both to start the login and to check what was
     * granted.
     */
    private List<String> mRequestPermissions;
    private final FacebookCallback mCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            // The login counts as accepted only if the granted set contains every requested
            // permission; extra grants are fine, and a null set fails.
            Set<String> grantedPermissions = loginResult.getAccessToken().getPermissions();
            boolean permissionAccepted = grantedPermissions != null
                    && grantedPermissions.containsAll(mRequestPermissions);
            if (!permissionAccepted) {
                String message = getResources().getString(R.string.album_online_accept_permissions);
                Toast.makeText(FacebookLoginActivity.this, message, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            String token = loginResult.getAccessToken().getToken();
            if (TextUtils.isEmpty(token)) {
                finish();
                return;
            }
            final Context context = getApplicationContext();
            final String serviceName = context.getResources().getString(R.string.facebook);
            // The token and its expiry, turned from the SDK's Date into epoch milliseconds by
            // getTime, are saved before the sync starts, so the sync gets the token back through
            // tokenHandler.getToken.
            final ServiceTokenHandler tokenHandler = ServiceTokenHandlerFactory.create(serviceName, context);
            tokenHandler.setToken(token);
            tokenHandler.setExpireTime(loginResult.getAccessToken().getExpires().getTime());
            // The sync is requested on the UI thread, and the activity finishes only after that
            // request.
            FacebookLoginActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SocialCloudSyncHelper.launchContentSync(
                            context, serviceName, tokenHandler.getToken(), false);
                    finish();
                }
            });
        }

        @Override
        public void onCancel() {
            finish();
        }

        @Override
        public void onError(FacebookException exception) {
            finish();
        }
    };
    /**
     * Set on the first login() call, so later onResume calls, such as on return from the login
     * screen, do not start a second login.
     */
    private boolean mIsLoginRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so the window is built with the
        // transparent light or dark style.
        setTheme(((IThemeManagerAccessor) getApplication()).getThemeManager().getTheme());
        super.onCreate(savedInstanceState);
        // The permission list comes from the facebook_perm_key string-list extra and is checked
        // for emptiness before the SDK is initialized.
        mRequestPermissions = getIntent().getStringArrayListExtra("facebook_perm_key");
        Preconditions.checkNotEmpty(mRequestPermissions);
        FacebookSdk.sdkInitialize(this);
        getWindow().getAttributes().windowAnimations = R.style.ActivityTransitionAnim;
        ColorRecentUtils.applyColorToRecentView(this);
        getWindow().setBackgroundDrawable(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        PermissionsRequest request = AlbumRuntimePermissions.getRequest(AlbumRuntimePermissions.REQUEST_FACEBOOK_LOGIN);
        final boolean permissionsRequestRequired = AlbumPermissions.isRequestRequired(this, request);
        //We need request permission
        final boolean requesting = RuntimePermissions.isRequesting(this, request);
        // Runtime permissions come first: while they are still needed they are requested, but not
        // again while a request is pending. The login waits for a later resume that finds no
        // request needed.
        if (permissionsRequestRequired && !requesting) {
            AlbumPermissions.requestPermissions(this, request);
        } else if (!mIsLoginRequested && !permissionsRequestRequired) {
            mIsLoginRequested = true;
            login();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // The result goes to AlbumPermissions first. Any denial for the login request then shows
        // the post-rationale dialog; both its continue and its cancel finish the activity.
        AlbumPermissions.onRequestPermissionsResult(this, permissions);
        PermissionsRequestResult requestResult = new PermissionsRequestResult(requestCode, permissions, grantResults);
        switch (requestResult.getRequestCode()) {
            case AlbumRuntimePermissions.REQUEST_FACEBOOK_LOGIN:
                if (requestResult.hasDeniedPermissions()) {
                    RuntimePermissions.showPostRationaleDialog(this, requestResult);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onPostRationaleContinued() {
        finish();
    }

    @Override
    public void onPostRationaleCanceled(String[] permissions) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCallbackManager = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mCallbackManager != null) {
            // Passes the SDK's login activity result on, so the CallbackManager can call
            // mCallback.
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setTheme(IThemeManager.AppTheme appTheme) {
        if (IThemeManager.AppTheme.LIGHT.equals(appTheme)) {
            setTheme(R.style.Theme_Album_AppCompat_Light_Transparent);
        } else {
            setTheme(R.style.Theme_Album_AppCompat_Dark_Transparent);
        }
    }

    /**
     * The callback manager is created and mCallback registered before the login starts, so the
     * result that later reaches onActivityResult has a receiver.
     */
    private void login() {
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, mCallback);
        LoginManager.getInstance().logInWithReadPermissions(this, mRequestPermissions);

    }
}
