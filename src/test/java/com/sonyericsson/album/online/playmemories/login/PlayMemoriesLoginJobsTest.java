/*
 * Tests sign-in and account creation with no account app installed and a sign-in that cannot
 * succeed. The paths covered are the welcome screen's sign-up button, the newer and older login
 * activities, the reauthorization service and the authenticator service bound the way the account
 * manager binds it. Answer collects the authenticator's binder callbacks so the test can read
 * them. tearDown clears the authenticator kept in a static and the reauthorize-failed flag, so
 * each test starts from the same state. Each path ends with assertSignedOut.
 */
package com.sonyericsson.album.online.playmemories.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.playmemories.common.PlayMemoriesServer;
import com.sonyericsson.album.online.playmemories.welcome.WelcomeActivity;
import com.sonyericsson.album.util.permission.AlbumRuntimePermissions;

import localserver.photoservice.PhotoServiceServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign-in and account creation of the online photo service: the create-account path from the
 * welcome screen, the login activities of both account SDKs and the account-manager authenticator
 * with its web login. Without the service's account app and with a sign-in service that refuses,
 * each ends refused or signed out, and none leaves a token behind.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayMemoriesLoginJobsTest {

    /** Collects what the authenticator answers the account manager. */
    private static final class Answer extends IAccountAuthenticatorResponse.Stub {
        /**
         * The fields are filled by the callbacks and read directly by the tests after each call; a
         * field not reached by a callback keeps null or 0.
         */
        private Bundle mResult;
        private int mErrorCode;
        private String mErrorMessage;

        @Override
        public void onResult(Bundle result) {
            mResult = result;
        }

        /**
         * Ignored: no test here checks it.
         */
        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            mErrorCode = errorCode;
            mErrorMessage = errorMessage;
        }
    }

    /** The service keeps one authenticator (with the first service's context) for the process. */
    @After
    public void tearDown() throws Exception {
        // Reflection nulls the static authenticator so the next test's service builds a new one
        // with its own context instead of reusing one tied to an earlier test's application.
        java.lang.reflect.Field authenticator =
                PlayMemoriesAuthenticatorService.class.getDeclaredField("sAccountAuthenticator");
        authenticator.setAccessible(true);
        authenticator.set(null, null);
        // The reauthorization test sets this flag; resetting it keeps it from leaking into later
        // tests.
        TokenStore.INSTANCE.setReauthorizeFailed(false);
    }

    /**
     * Depth-first search of the view tree: returns the first WebView found, searching each group's
     * children in order, or null when there is none.
     */
    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Both checks are needed: the service must be disabled and no token may be stored.
     */
    private static void assertSignedOut() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(TokenStore.INSTANCE.isPlayMemoriesEnabled(app));
        assertNull(TokenStore.INSTANCE.getToken(app));
    }

    @Test
    public void createAccountFromTheWelcomeScreenEndsSignedOutWithoutTheAccountApp()
            throws Exception {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The sign-up button starts the older login activity with the create-account flag, and the
        // test checks both.
        welcome.findViewById(R.id.signup_button).performClick();
        Intent login = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Npam2LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("EXTRA_PLAYMEMORIES_LOGIN_CREATE_ACCOUNT", false));

        // The newer account SDK asks its account app to create the account: the app is not on the
        // phone, so nothing opens and the screen waits in its progress dialog until cancelled.
        Intent create = new Intent(RuntimeEnvironment.getApplication(), Npam3LoginActivity.class)
                .putExtra("EXTRA_PLAYMEMORIES_LOGIN_CREATE_ACCOUNT", true);
        Activity npam3 = Robolectric.buildActivity(Npam3LoginActivity.class, create).setup().get();
        // Idling lets the activity's posted work run before checking that nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(npam3).getNextStartedActivity());
        assertFalse(npam3.isFinishing());
        DialogFragment progress = (DialogFragment) npam3.getFragmentManager()
                .findFragmentByTag("progress_dialog");
        // Cancelling the progress dialog is the only way out shown here, and it must finish the
        // activity.
        progress.getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(npam3.isFinishing());
        assertSignedOut();
    }

    @Test
    public void olderLoginActivitiesReportTheRefusalOfTheMissingAccountApp() {
        // Both older activities run the same steps and must give the same refusal.
        for (Class<? extends LoginActivity> type : java.util.Arrays.<Class<? extends LoginActivity>>asList(
                SignInActivity.class, CreateAccountActivity.class)) {
            LoginActivity activity = Robolectric.buildActivity(type).setup().get();
            assertNotNull(activity.getFragmentManager().findFragmentByTag("progress_dialog"));
            // Terms accepted: the activity asks the account app for a ticket, which is not there.
            activity.onAcceptTermsOfServiceFinished(true);
            // The class name is the failure message, so a failing run names the activity that did
            // not finish.
            assertTrue(type.getSimpleName(), activity.isFinishing());
            assertEquals(activity.getString(R.string.npam_general_signin_error),
                    ShadowToast.getTextOfLatestToast());
            assertSignedOut();
        }
    }

    @Test
    public void reauthorizationRefusedBySignInIsMarkedFailedAndStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With its permissions the service asks the account SDK for a ticket, which is refused.
        shadowOf(app).grantPermissions(AlbumRuntimePermissions.get(app,
                AlbumRuntimePermissions.REQUEST_PLAYMEMORIES_LOGIN));
        // The intent carries the reauthorize action, and startCommand passes flags 0 and start id
        // 1.
        ServiceController<PlayMemoriesReauthService> controller = Robolectric.buildService(
                PlayMemoriesReauthService.class,
                new Intent("com.sonyericsson.album.online.PLAYMEMORIES_REAUTHORIZE"))
                .create().startCommand(0, 1);
        // Polls up to 100 times at 20 ms until the service stops itself after the refusal.
        for (int i = 0; i < 100 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(TokenStore.INSTANCE.getReauthorizeFailed());
        // The failure is kept twice: in the token store and in the default shared preferences
        // under the resource key.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(
                app.getString(R.string.prefs_npam_reauthorize_failed), false));
        assertSignedOut();
    }

    @Test
    public void authenticatorOffersTheWebLoginOnceAndGivesNoTokens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The account-manager permission is granted so the authenticator's calls are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        String type = app.getString(R.string.snei_account_type);
        PlayMemoriesAuthenticatorService service =
                Robolectric.buildService(PlayMemoriesAuthenticatorService.class).create().get();
        // Only the authenticator action binds; any other action gets null.
        assertNull(service.onBind(new Intent("some.other.ACTION")));
        IBinder binder = service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        // The binder lives in this process, so asInterface returns the stub itself and each Answer
        // callback has run by the time a call returns.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(binder);

        Answer add = new Answer();
        // Adding an account answers with an intent for the web login activity rather than an
        // account.
        authenticator.addAccount(add, type, null, null, new Bundle());
        Intent webLogin = add.mResult.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(PlayMemoriesWebLoginActivity.class.getName(),
                webLogin.getComponent().getClassName());

        Answer token = new Answer();
        Account account = new Account("owner@example.invalid", type);
        // Token requests are refused with the unsupported-operation error and no result bundle.
        authenticator.getAuthToken(token, account, "access", new Bundle());
        assertNull(token.mResult);
        assertEquals(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, token.mErrorCode);

        // Only one account of the type: a second one is refused.
        shadowOf(AccountManager.get(app)).addAccount(account);
        Answer second = new Answer();
        authenticator.addAccount(second, type, null, null, new Bundle());
        // With one account of the type already present, the result carries error code 8 and no
        // login intent.
        assertEquals(8, second.mResult.getInt(AccountManager.KEY_ERROR_CODE));
        assertNull(second.mResult.getParcelable(AccountManager.KEY_INTENT));

        // The web login opens the sign-in page of the server the setting names; the server here
        // does no sign-in, and backing out of the page reports the web login error.
        PhotoServiceServer server = PhotoServiceServer.start();
        // The system property points the service's URLs at the local server, and initUrls must run
        // again to pick it up.
        System.setProperty(PlayMemoriesServer.SERVER_PROPERTY, server.getAddress());
        PlayMemoriesServer.initUrls(app);
        try {
            Activity web = Robolectric.buildActivity(PlayMemoriesWebLoginActivity.class, webLogin)
                    .setup().get();
            Dialog page = ShadowDialog.getLatestDialog();
            WebView view = findWebView(page.getWindow().getDecorView());
            String url = shadowOf(view).getLastLoadedUrl();
            assertTrue(url, url.startsWith(PlayMemoriesServer.getApiUrl(app)));
            assertTrue(url, url.contains("oauth2/auth?app=xperiaalbum"));
            page.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(web.isFinishing());
            // The result code -42 is what the activity sets when the page is backed out of.
            assertEquals(-42, shadowOf(web).getResultCode());
            assertSignedOut();
        } finally {
            // The finally block stops the server and restores the default URLs even when an
            // assertion fails, so later tests do not reach a dead address.
            server.stop();
            System.clearProperty(PlayMemoriesServer.SERVER_PROPERTY);
            PlayMemoriesServer.initUrls(app);
        }
    }
}
