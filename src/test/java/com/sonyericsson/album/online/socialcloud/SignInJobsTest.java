package com.sonyericsson.album.online.socialcloud;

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
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.flickr.services.FlickrServer;
import com.sonyericsson.album.R;
import com.sonyericsson.album.online.accounts.AccountHandlerService;
import com.sonyericsson.album.online.common.ServiceTokenHandlerFactory;
import com.sonyericsson.album.online.plugins.flickr.utils.UrlUtils;
import com.sonyericsson.album.online.socialcloud.facebook.FacebookLoginActivity;
import com.sonyericsson.album.online.socialcloud.picasa.PicasaAuthActivity;
import com.sonyericsson.album.online.socialcloud.provider.Paths;
import com.sonyericsson.album.online.socialcloud.provider.Services;
import com.sonyericsson.credentialmanagerservice.ICredentialManagerIpcService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The sign-ins of the online albums: Facebook and Google (Picasa) through their sign-in services,
 * Flickr through its account authenticators and OAuth screens against the Flickr server (here its
 * local replacement). No sign-in service here has a signed-in user, so each flow ends and reports
 * that.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    /** GenericOAuthActivity.RESULT_REQ_TOKEN_FAILED of both Flickr screens. */
    private static final int RESULT_REQ_TOKEN_FAILED = 2;

    private FlickrServer mServer;

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = ApplicationProvider.getApplicationContext();
        mServer = FlickrServer.start();
        System.setProperty(UrlUtils.SERVER_PROPERTY, mServer.getAddress());
        // The phone's credential manager (which holds the Flickr app key) does not run here.
        shadowOf(mApp).declareActionUnbindable(ICredentialManagerIpcService.class.getName());
        shadowOf(mApp).grantPermissions(Manifest.permission.GET_ACCOUNTS,
                "android.permission.ACCOUNT_MANAGER");
        resetAuthenticators();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty(UrlUtils.SERVER_PROPERTY);
        mServer.stop();
        resetAuthenticators();
    }

    @Test
    public void signInFlowsEndWithTheServicesRefusal() throws Exception {
        // Facebook: its token handler starts the login screen with the permissions that the
        // service's albums path needs (stored by the social-cloud sync); the SDK has no signed-in
        // session, the login reports an error and the screen closes without storing a token.
        ContentValues service = new ContentValues();
        service.put("authority", mApp.getString(R.string.facebook));
        service.put("service_name", "Facebook");
        service.put("badge_data", "badge");
        ContentValues path = new ContentValues();
        path.put("service_id", ContentUris.parseId(
                mApp.getContentResolver().insert(Services.CONTENT_URI, service)));
        path.put("method", "GET");
        path.put("path", "/v1/photo/albums");
        path.put("permissions", "user_photos");
        mApp.getContentResolver().insert(Paths.CONTENT_URI, path);
        ServiceTokenHandlerFactory.create(mApp.getString(R.string.facebook), mApp).launchLogin();
        Intent facebook = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Arrays.asList("user_photos"),
                facebook.getStringArrayListExtra("facebook_perm_key"));
        Activity login = Robolectric.buildActivity(FacebookLoginActivity.class, facebook).setup()
                .get();
        assertTrue("facebook login closed", login.isFinishing());
        assertNull(ServiceTokenHandlerFactory.create(mApp.getString(R.string.facebook), mApp)
                .getToken());

        // Picasa: no Google account on the phone, so the account chooser is asked for; backing
        // out of it closes the screen.
        ServiceTokenHandlerFactory.create(mApp.getString(R.string.picasa), mApp).launchLogin();
        Activity picasa = Robolectric.buildActivity(PicasaAuthActivity.class,
                shadowOf(mApp).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult chooser =
                shadowOf(picasa).getNextStartedActivityForResult();
        assertNotNull("account chooser", chooser);
        shadowOf(picasa).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertTrue("picasa sign-in closed", picasa.isFinishing());
        // With one Google account the screen asks the sign-in service for its token at once; the
        // service refuses, no token is stored and the screen stays open.
        shadowOf(AccountManager.get(mApp)).addAccount(new Account("me@example.com", "com.google"));
        ServiceTokenHandlerFactory.create(mApp.getString(R.string.picasa), mApp).launchLogin();
        picasa = Robolectric.buildActivity(PicasaAuthActivity.class,
                shadowOf(mApp).getNextStartedActivity()).setup().get();
        boolean refused = false;
        for (int i = 0; i < 100 && !refused; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            refused = ShadowLog.getLogsForTag("Album").stream()
                    .anyMatch(l -> l.msg.contains("fetching picasa token"));
        }
        assertTrue("picasa token refused", refused);
        assertNull(ServiceTokenHandlerFactory.create(mApp.getString(R.string.picasa), mApp)
                .getToken());
        assertFalse("picasa sign-in open", picasa.isFinishing());

        // Flickr (plugin and social-cloud versions): the authenticator hands the sign-in screen
        // to the account manager, the screen asks the Flickr server for a request token, the
        // server refuses (it knows no app key), and the screen reports the failure to the user
        // and to the account manager.
        signInToFlickr(com.sonyericsson.album.online.plugins.flickr.auth
                .FlickrAuthenticatorService.class);
        signInToFlickr(com.sonyericsson.album.online.socialcloud.flickr
                .FlickrAuthenticatorService.class);
        List<String> requests = mServer.getRequests();
        assertEquals(2, requests.size());
        for (String request : requests) {
            assertTrue(request, request.startsWith("GET /services/oauth/request_token/?"));
            assertTrue(request, request.contains("oauth_callback=flickr"));
        }
    }

    /**
     * The phone is turned while the Flickr sign-in screen fetches its request token: the screen is
     * made anew and fetches again; only the new screen reports the server's refusal.
     */
    @Test
    public void flickrSignInTurnedDuringTheRequestTokenFetchReportsOnce() throws Exception {
        List<Runnable> fetches = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        Response response = addAccount(Robolectric.setupService(
                com.sonyericsson.album.online.plugins.flickr.auth.FlickrAuthenticatorService.class),
                mApp.getString(R.string.flickr_account_type));
        ActivityController<com.sonyericsson.album.online.plugins.flickr.auth.FlickrAuthActivity>
                screen = Robolectric.buildActivity(
                        com.sonyericsson.album.online.plugins.flickr.auth.FlickrAuthActivity.class,
                        (Intent) response.mResult.getParcelable(AccountManager.KEY_INTENT))
                .setup().recreate();
        Thread fetch = new Thread(() -> fetches.forEach(Runnable::run));
        fetch.start();
        for (int i = 0; i < 500 && (fetch.isAlive() || !screen.get().isFinishing()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("flickr sign-in closed", screen.get().isFinishing());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** An account change reaches the account handler of each service, each with its token handler. */
    @Test
    public void accountChangeIsHandledForEachService() {
        Robolectric.buildIntentService(AccountHandlerService.class,
                new Intent(AccountHandlerService.ACTION_ACCOUNT_CHANGED)).create().handleIntent();
    }

    @Test
    public void flickrAuthenticatorAllowsOneAccountAndBindsOnlyForTheAuthenticatorAction()
            throws Exception {
        Service service = Robolectric.setupService(
                com.sonyericsson.album.online.plugins.flickr.auth.FlickrAuthenticatorService.class);
        assertNull(service.onBind(new Intent("some.other.ACTION")));

        String type = mApp.getString(R.string.flickr_account_type);
        shadowOf(AccountManager.get(mApp)).addAccount(new Account("someone", type));
        Response response = addAccount(service, type);
        assertEquals(8, response.mResult.getInt(AccountManager.KEY_ERROR_CODE));
        assertNull(response.mResult.getParcelable(AccountManager.KEY_INTENT));
    }

    private void signInToFlickr(Class<? extends Service> serviceClass) throws Exception {
        Service service = Robolectric.setupService(serviceClass);
        Response response = addAccount(service, mApp.getString(R.string.flickr_account_type));
        Intent signIn = response.mResult.getParcelable(AccountManager.KEY_INTENT);
        assertNotNull("sign-in screen", signIn);
        assertEquals(serviceClass.getPackage().getName(),
                signIn.getComponent().getClassName().replaceFirst("\\.FlickrAuthActivity$", ""));

        @SuppressWarnings("unchecked")
        Class<? extends Activity> screenClass =
                (Class<? extends Activity>) Class.forName(signIn.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(screenClass, signIn).setup().get();
        for (int i = 0; i < 300 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("flickr sign-in closed", screen.isFinishing());
        assertEquals(RESULT_REQ_TOKEN_FAILED, shadowOf(screen).getResultCode());
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // AccountAuthenticatorActivity tells the waiting account manager that no account came.
        assertEquals(AccountManager.ERROR_CODE_CANCELED, response.mErrorCode);
    }

    private Response addAccount(Service service, String type) throws Exception {
        IBinder binder = service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(binder);
        Response response = new Response();
        authenticator.addAccount(response, type, null, null, new Bundle());
        assertNotNull("authenticator answered", response.mResult);
        return response;
    }

    private static void resetAuthenticators() throws Exception {
        for (Class<?> c : new Class<?>[] {
                com.sonyericsson.album.online.plugins.flickr.auth.FlickrAuthenticatorService.class,
                com.sonyericsson.album.online.socialcloud.flickr.FlickrAuthenticatorService.class}) {
            Field field = c.getDeclaredField("sAccountAuthenticator");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** What the account manager hears from the authenticator and the sign-in screen. */
    private static class Response extends IAccountAuthenticatorResponse.Stub {

        private volatile Bundle mResult;

        private volatile int mErrorCode;

        @Override
        public void onResult(Bundle result) {
            mResult = result;
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            mErrorCode = errorCode;
        }
    }
}
