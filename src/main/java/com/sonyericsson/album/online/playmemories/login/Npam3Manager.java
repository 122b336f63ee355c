/*
 * Wraps NpAccountManager to sign the user in and fetch an NP ticket, to sign out, to open account
 * creation and to list the runtime permissions the library needs. Each asynchronous library call
 * gets a callback that runs on a private background HandlerThread. That callback reads the
 * future's result there and posts the outcome to mMainHandler. On that handler, a successful
 * sign-in leads to getNpTicket or doSignOut, which repeat the same pattern. The manager, both
 * handlers and the thread are set up in the constructor and torn down in destroy, which must be
 * the last call.
 */
package com.sonyericsson.album.online.playmemories.login;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.draratro.snei.np.android.account.oauth.InsufficientApkCapabilityException;
import com.draratro.snei.np.android.account.oauth.InsufficientRuntimePermissionException;
import com.draratro.snei.np.android.account.oauth.InvalidInstanceException;
import com.draratro.snei.np.android.account.oauth.InvalidSsoTypeException;
import com.draratro.snei.np.android.account.oauth.NpAccountManager;
import com.draratro.snei.np.android.account.oauth.ReasonCode;
import com.draratro.snei.np.android.account.oauth.ReasonCodeUtils;
import com.draratro.snei.np.android.account.oauth.SsoType;
import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.Debug;

import java.io.IOException;
import java.util.Set;

/**
 * The manager over NPAM-3 SDK.
 */
public final class Npam3Manager {
    /** The OAuth client Id. */
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    /** The OAuth client key. */
    private static final String CLIENT_SECRET_PRODUCTION = "YOUR_CLIENT_SECRET_PRODUCTION";
    /** The OAuth client key for development environment. */
    private static final String CLIENT_SECRET_DEVELOPMENT = "YOUR_CLIENT_SECRET_DEVELOPMENT";
    /** The OAuth service ID. */
    private static final String SERVICE_ID = "YOUR_SERVICE_ID";
    /** The OAuth scope. */
    private static final String SCOPE = "sso:none";
    /** OAuth Service URN (Uniform Resource Name). */
    private static final String SERVICE_ENTITY = "urn:service-entity:np";
    /** The OAuth redirect URI. */
    private static final String REDIRECT_URI = "com.sonyericsson.album.npam://callback";
    /** The future thread handler. This thread only caters the callback from SDK. */
    private static final String NPAM_FUTURE_THREAD = "npam_future_thread";

    /**
     * Used to create the account manager and to resolve every error string handed to listeners, so
     * it must stay valid for the life of this instance.
     */
    private Context mContext;
    /**
     * Created with the field but started only in the constructor; it is quit in destroy, or in the
     * constructor when creating the account manager fails.
     */
    private HandlerThread mFutureHandlerThread = new HandlerThread(NPAM_FUTURE_THREAD);
    /**
     * A no-argument Handler binds to the Looper of the thread running the constructor, so the
     * posted listener callbacks run on that thread; the constructor therefore needs a thread that
     * has a Looper.
     */
    private Handler mMainHandler;
    /**
     * Passed to every NpAccountManager call so their callbacks run on the background thread, where
     * the blocking future.getResult() cannot stall the thread that owns mMainHandler.
     */
    private Handler mFutureHandler;
    /** Client Secret key. */
    private final String CLIENT_SECRET;
    /** NPAM-3 core component. */
    private NpAccountManager mNpAccountManager;

    /**
     * The callback interface for authorization.
     */
    public interface SignInListener {
        /**
         * Sign-in success.
         *
         * @param ticket The NP ticket.
         */
        void onSignInSuccess(String ticket);

        /**
         * Sign-in failure.
         *
         * @param message The failure message.
         */
        void onSignInFailure(String message);

        /**
         * Sign-in cancellation from user.
         */
        void onSignInCancelled();
    }

    /**
     * The callback interface to sign-out.
     */
    public interface SignOutListener {
        /**
         * Sign-out success.
         */
        void onSignOutSuccess();

        /**
         * Sign-out failure.
         *
         * @param message The failure message.
         */
        void onSignOutFailure(String message);

        /**
         * Sign-out cancellation from user.
         */
        void onSignOutCancelled();

    }

    /**
     * Gets permissions for Online
     *
     * @param context The context.
     * @return The array of string of permissions required by NP-AM.
     */
    public static String[] getRequiredPermissions(Context context) {
        // Stays null only until one branch below assigns it; both branches assign, so the method
        // never returns null.
        String[] permissions;
        // Uses the same 1 and USE_SSO_TYPE_DEFAULT that createNpAccountManager passes to
        // NpAccountManager.get, so the permissions match the manager that will later be built.
        Set<String> permSet = NpAccountManager.getRequiredRuntimePermissions(context,
                1, NpAccountManager.USE_SSO_TYPE_DEFAULT, true);
        // A null set and an empty set both give a zero-length array. For example, a set holding
        // two permission names gives an array of length 2, filled in the set's iteration order.
        if (permSet != null && !permSet.isEmpty()) {
            permissions = new String[permSet.size()];
            // The array is sized to the set, so toArray fills this array in place and its return
            // value is not needed.
            permSet.toArray(permissions);
        } else {
            permissions = new String[0];
        }
        return permissions;
    }

    /**
     * Constructor.
     *
     * @param context The context.
     * @throws InsufficientApkCapabilityException InvalidSsoTypeException
     *  InsufficientRuntimePermissionException The error from NpAccountManager.get()
     */
    public Npam3Manager(Context context) throws InsufficientApkCapabilityException,
            InvalidSsoTypeException, InsufficientRuntimePermissionException {
        // The thread must be started before getLooper, because HandlerThread.getLooper returns
        // null for a thread that is not alive, and a Handler cannot be built on a null Looper.
        mFutureHandlerThread.start();
        mFutureHandler = new Handler(mFutureHandlerThread.getLooper());
        // Binds to the caller's Looper; every asynchronous result reaches listeners through this
        // handler.
        mMainHandler = new Handler();
        mContext = context;
        // Always assigned the production secret, which all sign-in and ticket calls send.
        CLIENT_SECRET = CLIENT_SECRET_PRODUCTION;
        // Set to true only after createNpAccountManager returns. If it throws, the finally block
        // quits the already-started thread so a failed construction does not leave it running, and
        // the exception still reaches the caller.
        boolean created = false;
        try {
            // Can throw any of the three declared exceptions; none of them is caught here.
            createNpAccountManager();
            created = true;
        } finally {
            if (!created) {
                mFutureHandlerThread.quit();
            }
        }
    }

    /**
     * Triggers the authorization process.
     * NPAM-3 SDK will authorize the user on using an activity.
     * The authorization result is propagated via SignInListener.
     *
     * @param activity The activity.
     * @param listener The listener to fetch the authorization result.
     */
    public void signInAndGetTicket(Activity activity, SignInListener listener) {
        // Passes the caller's activity to the shared sign-in flow; the result arrives later
        // through the listener.
        doSignInAndGetTicket(activity, listener);
    }

    /**
     * Triggers the authorization process without an activity.
     *
     * @param listener The listener to fetch the authorization result.
     */
    public void signInAndGetTicket(SignInListener listener) {
        // Runs the same sign-in flow with null in place of the activity.
        doSignInAndGetTicket(null, listener);
    }

    /**
     * To start the sign-in activity to create a new NP account.
     *
     * @param activity    The activity.
     * @param requestCode start activity for result code.
     */
    public void createAccount(Activity activity, final int requestCode) {
        try {
            // Builds the library's account-creation intent; its result comes back through the
            // activity's onActivityResult, carrying requestCode.
            Intent intent = mNpAccountManager.createGrcIntent(1, null);
            activity.startActivityForResult(intent, requestCode);
        } catch (PackageManager.NameNotFoundException e) {
            // Both failures are only logged. No activity is started and the caller gets no result
            // or callback.
            Logger.d(LogCat.PLAY_MEMORIES_LOGIN, Debug.Log.format(getClass(), "createAccount()"), e);
        } catch (InvalidInstanceException e) {
            Logger.d(LogCat.PLAY_MEMORIES_LOGIN, Debug.Log.format(getClass(), "createAccount()"), e);
        }
    }

    /**
     * Triggers sign out process. Signs in first, then signs out.
     *
     * @param activity The activity.
     * @param listener The listener to fetch the authorization result.
     */
    public void signOut(Activity activity, SignOutListener listener) {
        // Sign-out only starts after a successful sign-in inside doSignInAndSignOut. A failure or
        // cancellation at the sign-in stage is reported to this listener as a sign-out failure or
        // cancellation.
        doSignInAndSignOut(activity, listener);
    }

    /**
     * To check whether the OAuth page is displayed using web SSO.
     *
     * @return True if the OAuth page was displayed using web SSO, otherwise false.
     */
    public boolean isWebSSO() {
        // True only when the manager's current SSO type is WEB_BROWSER; any other type gives
        // false.
        return mNpAccountManager.getSsoType() == SsoType.WEB_BROWSER;
    }

    /**
     * Destroys the resources.
     */
    public void destroy() {
        // The library object is disposed first. Pending callbacks on the background handler are
        // then removed and its thread is quit, so no queued result can post anything new. Last,
        // pending main-thread posts are cleared so no listener fires after destroy. Nothing here
        // guards later calls, so the instance must not be used again.
        mNpAccountManager.dispose();
        mFutureHandler.removeCallbacksAndMessages(null);
        mFutureHandlerThread.quit();
        mMainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Initializes NpAccountManager.
     */
    private void createNpAccountManager() throws InsufficientApkCapabilityException,
            InvalidSsoTypeException, InsufficientRuntimePermissionException {
        // Passes 1, the default SSO type and two nulls; whichever of the three exceptions this
        // throws propagates to the constructor, which then quits the thread.
        mNpAccountManager = NpAccountManager.get(mContext, 1,
                NpAccountManager.USE_SSO_TYPE_DEFAULT, null, null);
        // Logs the SSO type and environment the library chose, which decide, for example, what
        // isWebSSO reports.
        Logger.d(LogCat.PLAY_MEMORIES_LOGIN,
                Debug.Log.format(getClass(),
                        "createNpAccountManager()"
                                + " SsoType=" + mNpAccountManager.getSsoType()
                                + " NpamEnvironment=" + mNpAccountManager.getEnv()));
    }

    /**
     * Does sign-in to get the authorization code and kicks the NP ticket retriever.
     *
     * @param activity The activity.
     * @param listener The listener to fetch the authorization result.
     */
    private void doSignInAndGetTicket(Activity activity, final SignInListener listener) {
        try {
            // Starts sign-in with this instance's client credentials, scope, redirect URI and
            // service entity. The callback below runs on mFutureHandler's thread.
            mNpAccountManager.signIn(false, activity, CLIENT_ID, CLIENT_SECRET, SCOPE,
                    REDIRECT_URI, SERVICE_ENTITY, null, new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {
                            try {
                                // Blocks on the background thread until the result is ready. Each
                                // exception it can throw is turned into a matching listener call
                                // that is posted to mMainHandler.
                                final Bundle bundle = future.getResult();
                                // The bundle is captured as final and inspected on the main
                                // handler's thread, so every listener call from this path runs
                                // there.
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Bundle.getBoolean returns false when the key is absent,
                                        // so a bundle without it takes the failure branch.
                                        boolean result = bundle
                                                .getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
                                        if (result) {
                                            // Success here is only the first step; onSignInSuccess
                                            // is called later, after getNpTicket's own
                                            // asynchronous call returns a token.
                                            getNpTicket(listener);
                                        } else {
                                            // Bundle.getInt returns 0 for an absent key. That 0
                                            // then goes through the same category mapping as any
                                            // other code.
                                            int reasonCode = bundle
                                                    .getInt("9qz");
                                            Logger.d(LogCat.PLAY_MEMORIES_LOGIN,
                                                    Debug.Log.format(getClass(),
                                                            "doSignInAndGetTicket()"
                                                                    + " failed. ReasonCode="
                                                                    + reasonCode));
                                            // The reason code picks the message: account, network,
                                            // server or the general sign-in error.
                                            listener.onSignInFailure(
                                                    getErrorMessageFromReasonCode(reasonCode));
                                        }
                                    }
                                });
                            } catch (OperationCanceledException e) {
                                // A cancelled operation becomes onSignInCancelled rather than a
                                // failure, so the listener can tell a user cancel from an error.
                                Logger.d(LogCat.PLAY_MEMORIES_LOGIN,
                                        Debug.Log.format(getClass(), "doSignInAndGetTicket()"), e);
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSignInCancelled();
                                    }
                                });
                            } catch (AuthenticatorException e) {
                                // An authenticator error has no reason code to map, so the general
                                // sign-in message is used.
                                Logger.d(LogCat.PLAY_MEMORIES_LOGIN,
                                        Debug.Log.format(getClass(), "doSignInAndGetTicket()"), e);
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSignInFailure(
                                                mContext.getString(R.string.npam_general_signin_error));
                                    }
                                });
                            } catch (IOException e) {
                                // An I/O error gets the same network message that network-category
                                // reason codes produce.
                                Logger.d(LogCat.PLAY_MEMORIES_LOGIN,
                                        Debug.Log.format(getClass(), "doSignInAndGetTicket()"), e);
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSignInFailure(
                                                mContext.getString(R.string.npam_network_error));
                                    }
                                });
                            }
                        }
                    }, mFutureHandler);
        } catch (PackageManager.NameNotFoundException e) {
            // These failures come from signIn itself, before any callback. The listener is called
            // directly on the calling thread, before this method returns, not through
            // mMainHandler.
            Logger.d(LogCat.PLAY_MEMORIES_LOGIN, Debug.Log.format(getClass(), "doSignInAndGetTicket()"), e);
            // Each of these synchronous failures reports the general sign-in error.
            listener.onSignInFailure(mContext.getString(R.string.npam_general_signin_error));
        } catch (SecurityException e) {
            Logger.d(LogCat.PLAY_MEMORIES_LOGIN, Debug.Log.format(getClass(), "doSignInAndGetTicket()"), e);
            listener.onSignInFailure(mContext.getString(R.string.npam_general_signin_error));
        } catch (InvalidInstanceException e) {
            Logger.d(LogCat.PLAY_MEMORIES_LOGIN, Debug.Log.format(getClass(), "doSignInAndGetTicket()"), e);
            listener.onSignInFailure(mContext.getString(R.string.npam_general_signin_error));
        }
    }

    /**
     * Does to get the NP ticket with authorization code.
     *
     * @param listener The listener to fetch the authorization result.
     */
    private void getNpTicket(final SignInListener listener) {
        try {
            // Sends the same client values plus SERVICE_ID to get the ticket. The result comes
            // back through the same background-then-main-thread pattern as sign-in.
            mNpAccountManager.getNpTicket(CLIENT_ID, CLIENT_SECRET, SCOPE, REDIRECT_URI,
                    SERVICE_ENTITY, null, SERVICE_ID, null, null,
                    new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {
                            try {
                                final Bundle bundle = future.getResult();
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        boolean result = bundle
                                                .getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
                                        if (result) {
                                            // The ticket is read from KEY_AUTHTOKEN.
                                            // Bundle.getString gives null if the key is missing,
                                            // and that null would be passed to onSignInSuccess.
                                            String authToken = bundle
                                                    .getString(AccountManager.KEY_AUTHTOKEN);
                                            listener.onSignInSuccess(authToken);
                                        } else {
                                            // The failure code is read with the same key and
                                            // mapping as in doSignInAndGetTicket.
                                            int reasonCode = bundle
                                                    .getInt("9qz");
                                            Logger.d(LogCat.PLAY_MEMORIES_LOGIN,
                                                    Debug.Log.format(getClass(), "getNpTicket()"
                                                            + " failed. ReasonCode="
                                                            + reasonCode));
                                            listener.onSignInFailure(
                                                    getErrorMessageFromReasonCode(reasonCode));
                                        }
                                    }
                                });
                            } catch (OperationCanceledException e) {
                                // Cancellation at the ticket step is also reported as a sign-in
                                // cancellation.
                                Logger.d(LogCat.PLAY_MEMORIES_LOGIN,
                                        Debug.Log.format(getClass(), "getNpTicket()"), e);
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSignInCancelled();
                                    }
                                });
                            } catch (AuthenticatorException e) {
                                Logger.d(LogCat.PLAY_MEMORIES_LOGIN,
                                        Debug.Log.format(getClass(), "getNpTicket()"), e);
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSignInFailure(
                                                mContext.getString(R.string.npam_general_signin_error));
                                    }
                                });
                            } catch (IOException e) {
                                Logger.d(LogCat.PLAY_MEMORIES_LOGIN,
                                        Debug.Log.format(getClass(), "getNpTicket()"), e);
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSignInFailure(
                                                mContext.getString(R.string.npam_network_error));
                                    }
                                });
                            }
                        }
                    }, mFutureHandler);
        } catch (PackageManager.NameNotFoundException e) {
            // Failures from the getNpTicket call itself run on mMainHandler's thread, because this
            // method is only called from a runnable posted there.
            Logger.d(LogCat.PLAY_MEMORIES_LOGIN, Debug.Log.format(getClass(), "getNpTicket()"), e);
            listener.onSignInFailure(mContext.getString(R.string.npam_general_signin_error));
        } catch (InvalidInstanceException e) {
            Logger.d(LogCat.PLAY_MEMORIES_LOGIN, Debug.Log.format(getClass(), "getNpTicket()"), e);
            listener.onSignInFailure(mContext.getString(R.string.npam_general_signin_error));
        }
    }

    /**
     * Does sign-in and, on success, kicks the sign-out.
     *
     * @param activity The activity.
     * @param listener The listener to fetch the authorization result.
     */
    private void doSignInAndSignOut(final Activity activity, final SignOutListener listener) {
        try {
            // Same signIn call as doSignInAndGetTicket. The activity is final because the callback
            // captures it and passes it on to doSignOut.
            mNpAccountManager.signIn(false, activity, CLIENT_ID, CLIENT_SECRET, SCOPE,
                    REDIRECT_URI, SERVICE_ENTITY, null, new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {
                            try {
                                final Bundle bundle = future.getResult();
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        boolean result = bundle
                                                .getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
                                        if (result) {
                                            // Runs on the main handler's thread and reuses the
                                            // activity for the sign-out call.
                                            doSignOut(activity, listener);
                                        } else {
                                            // The reason code is only logged. Unlike the sign-in
                                            // path, every failed sign-in here reports the general
                                            // sign-out message, whatever its category.
                                            int reasonCode = bundle
                                                    .getInt("9qz");
                                            Logger.d(LogCat.PLAY_MEMORIES_LOGIN,
                                                    Debug.Log.format(getClass(),
                                                            "doSignInAndSignOut()"
                                                                    + " failed. ReasonCode="
                                                                    + reasonCode));
                                            listener.onSignOutFailure(
                                                    mContext.getString(R.string.npam_general_signout_error));
                                        }
                                    }
                                });
                            } catch (OperationCanceledException e) {
                                // Cancelling the preceding sign-in is reported as a sign-out
                                // cancellation.
                                Logger.d(LogCat.PLAY_MEMORIES_LOGIN,
                                        Debug.Log.format(getClass(), "doSignInAndSignOut()"), e);
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSignOutCancelled();
                                    }
                                });
                            } catch (AuthenticatorException e) {
                                Logger.d(LogCat.PLAY_MEMORIES_LOGIN,
                                        Debug.Log.format(getClass(), "doSignInAndSignOut()"), e);
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSignOutFailure(
                                                mContext.getString(R.string.npam_general_signout_error));
                                    }
                                });
                            } catch (IOException e) {
                                Logger.d(LogCat.PLAY_MEMORIES_LOGIN,
                                        Debug.Log.format(getClass(), "doSignInAndSignOut()"), e);
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // I/O errors keep the network message even on the sign-out
                                        // path.
                                        listener.onSignOutFailure(
                                                mContext.getString(R.string.npam_network_error));
                                    }
                                });
                            }
                        }
                    }, mFutureHandler);
        } catch (PackageManager.NameNotFoundException e) {
            // Synchronous failures here also call the listener directly on the calling thread.
            Logger.d(LogCat.PLAY_MEMORIES_LOGIN, Debug.Log.format(getClass(), "doSignInAndSignOut()"), e);
            listener.onSignOutFailure(mContext.getString(R.string.npam_general_signout_error));
        } catch (SecurityException e) {
            Logger.d(LogCat.PLAY_MEMORIES_LOGIN, Debug.Log.format(getClass(), "doSignInAndSignOut()"), e);
            listener.onSignOutFailure(mContext.getString(R.string.npam_general_signout_error));
        } catch (InvalidInstanceException e) {
            Logger.d(LogCat.PLAY_MEMORIES_LOGIN, Debug.Log.format(getClass(), "doSignInAndSignOut()"), e);
            listener.onSignOutFailure(mContext.getString(R.string.npam_general_signout_error));
        }
    }

    /**
     * Does sign-out.
     *
     * @param activity The activity.
     * @param listener The listener to fetch the authorization result.
     */
    private void doSignOut(Activity activity, final SignOutListener listener) {
        try {
            // Sign-out needs only the client ID and redirect URI. Its future yields a Boolean
            // rather than a Bundle, so there is no reason code to map.
            mNpAccountManager.signOut(activity, CLIENT_ID, REDIRECT_URI,
                    new AccountManagerCallback<Boolean>() {
                        @Override
                        public void run(AccountManagerFuture<Boolean> future) {
                            try {
                                // The Boolean result is unboxed into a primitive before the value
                                // is posted to the main thread.
                                final boolean isSucceeded = future.getResult();
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Only true counts as success; false reports the general
                                        // sign-out error.
                                        if (isSucceeded) {
                                            listener.onSignOutSuccess();
                                        } else {
                                            Logger.d(LogCat.PLAY_MEMORIES_LOGIN,
                                                    Debug.Log.format(getClass(),
                                                            "doSignOut() failed."));
                                            listener.onSignOutFailure(
                                                    mContext.getString(R.string.npam_general_signout_error));
                                        }
                                    }
                                });
                            } catch (OperationCanceledException e) {
                                // Cancellation of the sign-out itself becomes onSignOutCancelled.
                                Logger.d(LogCat.PLAY_MEMORIES_LOGIN,
                                        Debug.Log.format(getClass(), "doSignOut()"), e);
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSignOutCancelled();
                                    }
                                });
                            } catch (IOException e) {
                                // The catch order differs from the other callbacks, but the
                                // mapping is the same: I/O errors give the network message and
                                // authenticator errors the general sign-out message.
                                Logger.d(LogCat.PLAY_MEMORIES_LOGIN,
                                        Debug.Log.format(getClass(), "doSignOut()"), e);
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSignOutFailure(
                                                mContext.getString(R.string.npam_network_error));
                                    }
                                });
                            } catch (AuthenticatorException e) {
                                Logger.d(LogCat.PLAY_MEMORIES_LOGIN,
                                        Debug.Log.format(getClass(), "doSignOut()"), e);
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSignOutFailure(
                                                mContext.getString(R.string.npam_general_signout_error));
                                    }
                                });
                            }
                        }
                    }, mFutureHandler);
        } catch (PackageManager.NameNotFoundException e) {
            // Reached on mMainHandler's thread, since doSignOut is only called from a runnable
            // posted there.
            Logger.d(LogCat.PLAY_MEMORIES_LOGIN, Debug.Log.format(getClass(), "doSignOut()"), e);
            listener.onSignOutFailure(mContext.getString(R.string.npam_general_signout_error));
        } catch (InvalidInstanceException e) {
            Logger.d(LogCat.PLAY_MEMORIES_LOGIN, Debug.Log.format(getClass(), "doSignOut()"), e);
            listener.onSignOutFailure(mContext.getString(R.string.npam_general_signout_error));
        }
    }

    /**
     * Gets the translated error message from the error reason code.
     *
     * @param reasonCode The reason code.
     * @return The error message string.
     */
    private String getErrorMessageFromReasonCode(int reasonCode) {
        // Holds a string resource ID chosen by the branches below; every branch assigns it.
        int errorStringResId;

        // Reason code categories as defined by the NPAM SDK.
        if (ReasonCodeUtils.isCategory(reasonCode, ReasonCode.ACC_MASK)) {
            errorStringResId = R.string.npam_account_error;
        } else if (ReasonCodeUtils.isCategory(reasonCode, ReasonCode.AGW_NW_MASK,
                ReasonCode.VERSA_NW_MASK)) {
            // A code matching either of the two network masks gives the network message, the same
            // one I/O exceptions produce.
            errorStringResId = R.string.npam_network_error;
        } else if (ReasonCodeUtils.isCategory(reasonCode,
                ReasonCode.AGW_PR_MASK,
                ReasonCode.AGW_SV_MASK,
                ReasonCode.VERSA_PR_MASK,
                ReasonCode.VERSA_SV_MASK)) {
            // A code matching any of these four masks gives the server error message.
            errorStringResId = R.string.npam_server_error;
        } else {
            errorStringResId = R.string.npam_general_signin_error;
        }
        // The ID is resolved through the context, so the listener gets text for the current
        // locale.
        return mContext.getString(errorStringResId);
    }
}
