package com.draratro.snei.np.android.account.oauth;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.draratro.snei.np.android.account.api.APKVersion;
import com.draratro.snei.np.android.account.exception.AccountManagerException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Entry point of the OAuth sign-in: signs in through the installed account app or, without it,
 * through the sign-in web site, and fetches NP tickets. No sign-in server is reachable from this
 * device, so sign-in and ticket requests end with an IOException in their future, and sign-out
 * (nobody being signed in) succeeds.
 */
public class NpAccountManager {

    /** Let the library pick the SSO type: the account app when installed, else the web site. */
    public static final int USE_SSO_TYPE_DEFAULT = 0;
    /** Use the installed account app. */
    public static final int USE_SSO_TYPE_ACCOUNT_APP = 1;
    /** Use the sign-in web site. */
    public static final int USE_SSO_TYPE_WEB_BROWSER = 2;

    private static final String ACCOUNT_APP_PACKAGE = "com.draratro.snei.np.android.account";
    private static final String PERMISSION_GET_ACCOUNTS = "android.permission.GET_ACCOUNTS";
    /** The account app serves the version 3 API from this API level's version code on. */
    private static final int VERSION_3_API_LEVEL = 6;
    private static final String ENV_PRODUCTION = "np";

    private final Context mContext;
    private final SsoType mSsoType;
    private boolean mDisposed;

    private NpAccountManager(Context context, SsoType ssoType) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mSsoType = ssoType;
    }

    /**
     * Creates a manager.
     *
     * @param context a context
     * @param apiVersion the API version the caller uses
     * @param useSsoType one of the USE_SSO_TYPE_* values
     * @param env the server environment, or null for production
     * @param options further options, or null
     * @return the manager
     * @throws InsufficientApkCapabilityException when the installed account app is too old
     * @throws InvalidSsoTypeException when the SSO type is unknown or its app is missing
     * @throws InsufficientRuntimePermissionException when needed permissions are not granted
     */
    public static NpAccountManager get(Context context, int apiVersion, int useSsoType, String env,
            Bundle options) throws InsufficientApkCapabilityException, InvalidSsoTypeException,
            InsufficientRuntimePermissionException {
        InstallationStatus status;
        try {
            status = getApkInstallationStatus(context);
        } catch (MalformedApkException e) {
            throw new InsufficientApkCapabilityException(e.getMessage(), getStoreIntent());
        }
        SsoType ssoType = resolveSsoType(useSsoType, status);
        if (ssoType == SsoType.ACCOUNT_APP && status == InstallationStatus.INSTALLED_2) {
            throw new InsufficientApkCapabilityException("The account app serves only the version 2 API",
                    getStoreIntent());
        }
        Set<String> revoked = new HashSet<String>();
        for (String permission : getRequiredRuntimePermissions(context, apiVersion, useSsoType, true)) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                revoked.add(permission);
            }
        }
        if (!revoked.isEmpty()) {
            throw new InsufficientRuntimePermissionException(revoked.toArray(new String[revoked.size()]));
        }
        return new NpAccountManager(context, ssoType);
    }

    /**
     * @param context a context
     * @param apiVersion the API version the caller uses
     * @param useSsoType one of the USE_SSO_TYPE_* values
     * @param includeOptional whether optional permissions are listed too
     * @return the runtime permissions the sign-in needs: reading accounts when the account app
     *         is used, none for the web site
     */
    public static Set<String> getRequiredRuntimePermissions(Context context, int apiVersion, int useSsoType,
            boolean includeOptional) {
        Set<String> permissions = new HashSet<String>();
        try {
            if (resolveSsoType(useSsoType, getApkInstallationStatus(context)) == SsoType.ACCOUNT_APP) {
                permissions.add(PERMISSION_GET_ACCOUNTS);
            }
        } catch (InvalidSsoTypeException | MalformedApkException e) {
            // An SSO type that cannot be used needs no permission.
        }
        return permissions;
    }

    /**
     * @param context a context
     * @return which account app is installed, judged by its version code
     * @throws MalformedApkException when the installed app's version code is below any release
     */
    public static InstallationStatus getApkInstallationStatus(Context context) throws MalformedApkException {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(ACCOUNT_APP_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return InstallationStatus.NOT_INSTALLED;
        }
        try {
            if (info.versionCode < APKVersion.getInitialVersionCode(1)) {
                throw new MalformedApkException("Version code " + info.versionCode + " is not valid");
            }
            return info.versionCode >= APKVersion.getInitialVersionCode(VERSION_3_API_LEVEL)
                    ? InstallationStatus.INSTALLED_3 : InstallationStatus.INSTALLED_2;
        } catch (AccountManagerException e) {
            throw new MalformedApkException(e.getMessage());
        }
    }

    /** @return the app store page of the account app, where it is installed or updated */
    private static Intent getStoreIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ACCOUNT_APP_PACKAGE));
    }

    private static SsoType resolveSsoType(int useSsoType, InstallationStatus status) throws InvalidSsoTypeException {
        switch (useSsoType) {
            case USE_SSO_TYPE_DEFAULT:
                return status == InstallationStatus.NOT_INSTALLED ? SsoType.WEB_BROWSER : SsoType.ACCOUNT_APP;
            case USE_SSO_TYPE_ACCOUNT_APP:
                if (status == InstallationStatus.NOT_INSTALLED) {
                    throw new InvalidSsoTypeException("The account app is not installed", getStoreIntent());
                }
                return SsoType.ACCOUNT_APP;
            case USE_SSO_TYPE_WEB_BROWSER:
                return SsoType.WEB_BROWSER;
            default:
                throw new InvalidSsoTypeException("Unknown SSO type " + useSsoType, getStoreIntent());
        }
    }

    /** @return how single sign-on runs */
    public SsoType getSsoType() {
        return mSsoType;
    }

    /** @return the server environment */
    public String getEnv() {
        return ENV_PRODUCTION;
    }

    /** Releases the manager; later calls throw InvalidInstanceException. */
    public void dispose() {
        mDisposed = true;
    }

    /**
     * @param apiVersion the API version the caller uses
     * @param options further options, or null
     * @return the account app's screen that creates an account
     * @throws PackageManager.NameNotFoundException when the account app is not installed
     * @throws InvalidInstanceException when the manager was disposed
     */
    public Intent createGrcIntent(int apiVersion, Bundle options)
            throws PackageManager.NameNotFoundException, InvalidInstanceException {
        checkInstance();
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(ACCOUNT_APP_PACKAGE);
        if (intent == null) {
            throw new PackageManager.NameNotFoundException(ACCOUNT_APP_PACKAGE);
        }
        return intent;
    }

    /**
     * Signs in; the answer's bundle holds KEY_BOOLEAN_RESULT, or the future throws.
     *
     * @return the future of the answer
     * @throws PackageManager.NameNotFoundException when the account app went missing
     * @throws InvalidInstanceException when the manager was disposed
     */
    public AccountManagerFuture<Bundle> signIn(boolean silent, Activity activity, String clientId,
            String clientSecret, String scope, String redirectUri, String serviceEntity, Bundle options,
            AccountManagerCallback<Bundle> callback, Handler handler)
            throws PackageManager.NameNotFoundException, InvalidInstanceException {
        checkInstance();
        return answer(null, new IOException("The sign-in server cannot be reached"), callback, handler);
    }

    /**
     * Fetches an NP ticket; the answer's bundle holds KEY_AUTHTOKEN, or the future throws.
     *
     * @return the future of the answer
     * @throws PackageManager.NameNotFoundException when the account app went missing
     * @throws InvalidInstanceException when the manager was disposed
     */
    public AccountManagerFuture<Bundle> getNpTicket(String clientId, String clientSecret, String scope,
            String redirectUri, String serviceEntity, String consoleId, String serviceId,
            String ticketVersion, Bundle options, AccountManagerCallback<Bundle> callback, Handler handler)
            throws PackageManager.NameNotFoundException, InvalidInstanceException {
        checkInstance();
        return answer(null, new IOException("The ticket server cannot be reached"), callback, handler);
    }

    /**
     * Signs out; nobody is signed in on this device, so this succeeds.
     *
     * @return the future of the answer
     * @throws PackageManager.NameNotFoundException when the account app went missing
     * @throws InvalidInstanceException when the manager was disposed
     */
    public AccountManagerFuture<Boolean> signOut(Activity activity, String clientId, String redirectUri,
            AccountManagerCallback<Boolean> callback, Handler handler)
            throws PackageManager.NameNotFoundException, InvalidInstanceException {
        checkInstance();
        return answer(Boolean.TRUE, null, callback, handler);
    }

    private void checkInstance() throws InvalidInstanceException {
        if (mDisposed) {
            throw new InvalidInstanceException("The manager was disposed");
        }
    }

    private static <V> AccountManagerFuture<V> answer(V result, Exception error,
            final AccountManagerCallback<V> callback, Handler handler) {
        final Answer<V> future = new Answer<V>(result, error);
        if (callback != null) {
            Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
            target.post(new Runnable() {
                @Override
                public void run() {
                    callback.run(future);
                }
            });
        }
        return future;
    }

    /**
     * A future that is already done.
     */
    private static final class Answer<V> implements AccountManagerFuture<V> {
        private final V mResult;
        private final Exception mError;

        Answer(V result, Exception error) {
            mResult = result;
            mError = error;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public V getResult() throws OperationCanceledException, IOException, AuthenticatorException {
            if (mError instanceof IOException) {
                throw (IOException) mError;
            }
            if (mError instanceof AuthenticatorException) {
                throw (AuthenticatorException) mError;
            }
            return mResult;
        }

        @Override
        public V getResult(long timeout, TimeUnit unit)
                throws OperationCanceledException, IOException, AuthenticatorException {
            return getResult();
        }
    }
}
