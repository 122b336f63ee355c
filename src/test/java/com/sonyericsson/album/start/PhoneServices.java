package com.sonyericsson.album.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.os.UserHandle;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import com.sonyericsson.socialengine.SocialEngineJobsTest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * The phone's service manager, as the start driver plays it: each of the app's services runs as one instance,
 * created on the main thread when it is started (startService, startForegroundService) or bound. A start is
 * handed to onStartCommand (an IntentService's onHandleIntent on its own thread); a bind gets the binder that
 * onBind gave for that intent, onUnbind comes when the intent's last client unbinds (onRebind at its next bind if
 * asked). A started service runs until it stops itself or is stopped, a bound one until its last client unbinds.
 * A service that nothing on the phone holds is refused (a start answers null, a bind false) instead of being
 * bound to a null binder. Each service started, stopped, destroyed or refused, each toast and each notification
 * shown is printed. The account manager knows the authenticators that the app's manifest declares and asks them
 * to add an account ({@link Accounts}); the manifest's receivers are registered with their whole filters while
 * they are enabled ({@link #installReceivers}, {@link Receivers}).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class PhoneServices extends ShadowContextImpl {

    private static final String AUTHENTICATOR = AccountManager.ACTION_AUTHENTICATOR_INTENT;
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /** The app's own services that run, one instance each however they were started or bound. */
    private static final Map<ComponentName, Running> sRunning = new LinkedHashMap<>();
    /** The app's bound clients, with the intent (its component set) that each bound. */
    private static final Map<ServiceConnection, Intent.FilterComparison> sClients = new LinkedHashMap<>();
    /** The app's authenticator service of each account type that the manifest declares. */
    private static final Map<String, ComponentName> sAuthenticators = new HashMap<>();
    /** The app's manifest receivers (the instances Robolectric made), with what the manifest says of each. */
    private static final Map<ComponentName, BroadcastReceiver> sReceivers = new LinkedHashMap<>();
    private static final Map<ComponentName, ActivityInfo> sReceiverInfo = new HashMap<>();
    private static final Set<ComponentName> sRegistered = new HashSet<>();
    private static final Set<Notification> sNotified = Collections.newSetFromMap(new IdentityHashMap<>());
    private static int sToastsShown;
    private static int sStartId;

    /** One of the app's services as the phone keeps it: started (until stopped) or bound, or both. */
    private static final class Running {
        private final ServiceController<? extends Service> mController;
        /** The id of its latest start; 0 while it is not started. */
        private int mStartId;
        /** The binder onBind handed for each intent bound, kept while the service lives. */
        private final Map<Intent.FilterComparison, IBinder> mBinders = new HashMap<>();
        /** The intents whose onUnbind asked for onRebind at their next bind. */
        private final Set<Intent.FilterComparison> mRebind = new HashSet<>();

        private Running(ServiceController<? extends Service> controller) {
            mController = controller;
        }
    }

    /** Forgets the services of the last run. */
    @Resetter
    public static void reset() {
        sRunning.clear();
        sClients.clear();
        sAuthenticators.clear();
        sReceivers.clear();
        sReceiverInfo.clear();
        sRegistered.clear();
        sNotified.clear();
        sToastsShown = 0;
        sStartId = 0;
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        return start(intent, "service");
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent intent) {
        return start(intent, "foreground service");
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        ComponentName name = resolve(intent);
        Running service = name != null ? sRunning.get(name) : null;
        if (service != null) {
            System.out.println("== service stopped: " + name.getClassName());
            service.mStartId = 0;
            destroyIfUnused(name);
        }
        super.stopService(intent);
        return service != null;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        return isOnPhone(intent) && (bindOwn(intent, connection, null)
                || super.bindService(intent, connection, flags));
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
        return isOnPhone(intent) && (bindOwn(intent, connection, executor)
                || super.bindService(intent, flags, executor, connection));
    }

    @Implementation
    @Override
    protected boolean bindServiceAsUser(Intent intent, ServiceConnection connection, int flags, UserHandle user) {
        return isOnPhone(intent) && (bindOwn(intent, connection, null)
                || super.bindServiceAsUser(intent, connection, flags, user));
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        Intent.FilterComparison bound = sClients.remove(connection);
        if (bound == null) {
            super.unbindService(connection);
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> release(bound));
    }

    private static ComponentName resolve(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    /** A bind reaches only a service that some package of the phone holds. */
    private static boolean isOnPhone(Intent intent) {
        if (resolve(intent) != null) {
            return true;
        }
        System.out.println("== bind refused, no such service on the phone: " + intent);
        return false;
    }

    private static boolean isOwn(ComponentName name) {
        return name.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName());
    }

    /**
     * Binds one of the app's own services (false for another app's) as the system does: later, on the main
     * thread, the running instance (created if none runs) hands the binder of its onBind for that intent.
     */
    private static boolean bindOwn(Intent intent, ServiceConnection connection, Executor executor) {
        ComponentName name = resolve(intent);
        if (!isOwn(name)) {
            return false;
        }
        Intent.FilterComparison bound = new Intent.FilterComparison(new Intent(intent).setComponent(name));
        sClients.put(connection, bound);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (sClients.get(connection) != bound) {
                return;
            }
            Running service = running(name, bound.getIntent());
            if (!service.mBinders.containsKey(bound)) {
                service.mBinders.put(bound, service.mController.get().onBind(bound.getIntent()));
            } else if (service.mRebind.remove(bound)) {
                service.mController.get().onRebind(bound.getIntent());
            }
            IBinder binder = service.mBinders.get(bound);
            Runnable connect = () -> {
                if (binder != null) {
                    connection.onServiceConnected(name, binder);
                } else {
                    connection.onNullBinding(name);
                }
            };
            if (executor != null) {
                executor.execute(connect);
            } else {
                connect.run();
            }
        });
        return true;
    }

    /** After a client unbound: the intent's last client gone, onUnbind; a service neither started nor bound ends. */
    private static void release(Intent.FilterComparison bound) {
        ComponentName name = bound.getIntent().getComponent();
        Running service = sRunning.get(name);
        if (service == null || sClients.containsValue(bound)) {
            return;
        }
        if (service.mBinders.containsKey(bound) && !service.mRebind.contains(bound)
                && service.mController.get().onUnbind(bound.getIntent())) {
            service.mRebind.add(bound);
        }
        destroyIfUnused(name);
    }

    /** Ends a service that is neither started nor bound by any client, as the system does. */
    private static void destroyIfUnused(ComponentName name) {
        Running service = sRunning.get(name);
        if (service.mStartId != 0) {
            return;
        }
        for (Intent.FilterComparison bound : sClients.values()) {
            if (bound.getIntent().getComponent().equals(name)) {
                return;
            }
        }
        sRunning.remove(name).mController.destroy();
        System.out.println("== service destroyed: " + name.getClassName());
    }

    /** The running instance of one of the app's services, created if none runs. */
    @SuppressWarnings("unchecked")
    private static Running running(ComponentName name, Intent intent) {
        Running service = sRunning.get(name);
        if (service == null) {
            try {
                service = new Running(Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(name.getClassName()), intent));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("the manifest names a service that is not built", e);
            }
            // Known before its onCreate, which lets the main looper run: a start or bind waiting there finds it.
            sRunning.put(name, service);
            service.mController.create();
        }
        return service;
    }

    /** Starts the service as the system does: later, on the main thread. */
    private ComponentName start(Intent intent, String what) {
        ComponentName name = resolve(intent);
        if (name == null) {
            System.out.println("== " + what + " refused, no such service on the phone: " + intent);
            return null;
        }
        super.startService(intent);
        Intent delivered = new Intent(intent).setComponent(name);
        new Handler(Looper.getMainLooper()).post(() -> deliver(name, delivered, what));
        return name;
    }

    private static void deliver(ComponentName name, Intent intent, String what) {
        System.out.println("== " + what + " started: " + intent);
        if (!isOwn(name)) {
            // Another app's service runs in its own process, where it is already set up.
            return;
        }
        Running service = running(name, intent);
        service.mStartId = ++sStartId;
        service.mController.withIntent(intent).startCommand(0, sStartId);
    }

    /**
     * Prints what the app showed since the last call (toasts, notifications) and stops the started services
     * that stopped themselves after their latest start (a service still bound runs on until unbound).
     */
    public static void report() {
        for (Map.Entry<ComponentName, Running> e : new ArrayList<>(sRunning.entrySet())) {
            ShadowService service = shadowOf(e.getValue().mController.get());
            int last = e.getValue().mStartId;
            if (last != 0 && service.isStoppedBySelf() && (service.getStopSelfId() == 0
                    && service.getStopSelfResultId() == 0
                    || Math.max(service.getStopSelfId(), service.getStopSelfResultId()) >= last)) {
                System.out.println("== service stopped itself: " + e.getKey().getClassName());
                // Its stop is done with; a later start runs until it stops itself again.
                ReflectionHelpers.setField(service, "selfStopped", false);
                e.getValue().mStartId = 0;
                destroyIfUnused(e.getKey());
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; sToastsShown < toasts.size(); sToastsShown++) {
            System.out.println("== toast \"" + ReflectionHelpers.getField(shadowOf(toasts.get(sToastsShown)), "text")
                    + "\"");
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (sNotified.add(n)) {
                System.out.println("== notification \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + "\" \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
            }
        }
    }

    private static boolean isKnown(Context context, String type) {
        for (AuthenticatorDescription known : AccountManager.get(context).getAuthenticatorTypes()) {
            if (known.type.equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets the account manager know the account types of the authenticators that the app's manifest declares,
     * as a phone does once the app is installed.
     *
     * @param context the application
     */
    public static void installAuthenticators(Context context) throws Exception {
        Intent intent = new Intent(AUTHENTICATOR).setPackage(context.getPackageName());
        PackageManager pm = context.getPackageManager();
        for (ResolveInfo info : pm.queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            try (XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(pm, AUTHENTICATOR)) {
                while (xml != null && xml.next() != XmlResourceParser.END_DOCUMENT) {
                    if (xml.getEventType() == XmlResourceParser.START_TAG) {
                        int typeId = xml.getAttributeResourceValue(ANDROID_NS, "accountType", 0);
                        String type = typeId != 0 ? context.getString(typeId)
                                : xml.getAttributeValue(ANDROID_NS, "accountType");
                        if (isKnown(context, type)) {
                            // A phone keeps the first authenticator of a type.
                            break;
                        }
                        shadowOf(AccountManager.get(context)).addAuthenticator(new AuthenticatorDescription(type,
                                context.getPackageName(), xml.getAttributeResourceValue(ANDROID_NS, "label", 0),
                                xml.getAttributeResourceValue(ANDROID_NS, "icon", 0),
                                xml.getAttributeResourceValue(ANDROID_NS, "smallIcon", 0), 0));
                        sAuthenticators.put(type, new ComponentName(context, info.serviceInfo.name));
                        System.out.println("== account authenticator " + type + " (" + info.serviceInfo.name + ")");
                        break;
                    }
                }
            }
        }
    }

    /**
     * Registers the app's manifest receivers as a phone has them: each with its whole intent filters (actions,
     * categories, data schemes, types and authorities) and only while it is enabled (by the manifest, or since
     * the app switched it on). Robolectric registered them by their actions alone, disabled ones too.
     *
     * @param context the application
     */
    public static void installReceivers(Context context) throws Exception {
        PackageInfo app = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_RECEIVERS | PackageManager.MATCH_DISABLED_COMPONENTS);
        for (ActivityInfo info : app.receivers) {
            ComponentName name = new ComponentName(info.packageName, info.name);
            for (ShadowApplication.Wrapper registered : shadowOf((Application) context).getRegisteredReceivers()) {
                if (registered.broadcastReceiver.getClass().getName().equals(info.name)) {
                    sReceivers.put(name, registered.broadcastReceiver);
                    sReceiverInfo.put(name, info);
                    context.unregisterReceiver(registered.broadcastReceiver);
                    break;
                }
            }
            register(name);
        }
    }

    /** Registers a manifest receiver with its filters while it is enabled, else not at all. */
    private static void register(ComponentName name) {
        Context context = RuntimeEnvironment.getApplication();
        BroadcastReceiver receiver = sReceivers.get(name);
        if (receiver == null) {
            return;
        }
        if (sRegistered.remove(name)) {
            context.unregisterReceiver(receiver);
        }
        int state = context.getPackageManager().getComponentEnabledSetting(name);
        ActivityInfo info = sReceiverInfo.get(name);
        if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                || state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && info.enabled) {
            List<IntentFilter> filters = shadowOf(context.getPackageManager()).getIntentFiltersForReceiver(name);
            // One without a filter still gets the broadcasts sent to it by name.
            for (IntentFilter filter : filters.isEmpty() ? Collections.singletonList(new IntentFilter()) : filters) {
                context.registerReceiver(receiver, filter,
                        info.exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
            }
            sRegistered.add(name);
        }
    }

    /**
     * Prints the app's receivers that a broadcast reaches on a phone: the one it names, else those registered now
     * whose filter matches it (action, categories, data).
     *
     * @param intent the broadcast, before it is sent
     */
    public static void reportReceivers(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        Set<String> reached = new LinkedHashSet<>();
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            String name = registered.broadcastReceiver.getClass().getName();
            if (intent.getComponent() != null ? intent.getComponent().getClassName().equals(name)
                    : registered.intentFilter.match(app.getContentResolver(), intent, true, "driver") >= 0) {
                reached.add(name);
            }
        }
        System.out.println("== broadcast reaches " + (reached.isEmpty() ? "no receiver" : String.join(", ", reached)));
    }

    /** The phone's package manager: a manifest receiver that the app switches on or off starts or stops receiving. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class Receivers extends SocialEngineJobsTest.ShadowProviderQueryingPackageManager {

        @Implementation
        @Override
        protected void setComponentEnabledSetting(ComponentName name, int state, int flags) {
            super.setComponentEnabledSetting(name, state, flags);
            register(name);
        }
    }

    /**
     * The phone's account manager for the app's own account types: addAccount binds the authenticator service
     * that the manifest declares, calls its IAccountAuthenticator as the system does (on a binder thread, as the
     * system, which holds ACCOUNT_MANAGER) and hands back its answer; another type is answered as before. Each
     * account added or removed is broadcast as a phone does: LOGIN_ACCOUNTS_CHANGED, and a removed one also as
     * ACTION_ACCOUNT_REMOVED with its name and type to the app, which sees it.
     */
    @Implements(AccountManager.class)
    public static class Accounts extends ShadowAccountManager {

        @Override
        public void addAccount(Account account) {
            super.addAccount(account);
            accountsChanged(account, "added");
        }

        @Implementation
        @Override
        protected boolean addAccountExplicitly(Account account, String password, Bundle userdata) {
            boolean added = super.addAccountExplicitly(account, password, userdata);
            if (added) {
                accountsChanged(account, "added");
            }
            return added;
        }

        @Implementation
        @Override
        protected boolean removeAccountExplicitly(Account account) {
            boolean removed = super.removeAccountExplicitly(account);
            if (removed) {
                accountsChanged(account, "removed");
                Context context = RuntimeEnvironment.getApplication();
                context.sendBroadcast(new Intent(AccountManager.ACTION_ACCOUNT_REMOVED)
                        .setPackage(context.getPackageName())
                        .putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name)
                        .putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type));
            }
            return removed;
        }

        /** Tells the phone's receivers that its accounts changed. */
        private static void accountsChanged(Account account, String how) {
            Intent changed = new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION);
            System.out.println("== account " + account.type + ":" + account.name + " " + how + ", "
                    + changed.getAction());
            reportReceivers(changed);
            RuntimeEnvironment.getApplication().sendBroadcast(changed);
        }

        @Implementation
        @Override
        protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType,
                String[] requiredFeatures, Bundle addAccountOptions, Activity activity,
                AccountManagerCallback<Bundle> callback, Handler handler) {
            ComponentName authenticator = sAuthenticators.get(accountType);
            if (authenticator == null) {
                return super.addAccount(accountType, authTokenType, requiredFeatures, addAccountOptions, activity,
                        callback, handler);
            }
            Context context = RuntimeEnvironment.getApplication();
            Bundle options = addAccountOptions != null ? new Bundle(addAccountOptions) : new Bundle();
            options.putString(AccountManager.KEY_ANDROID_PACKAGE_NAME, context.getPackageName());
            options.putInt(AccountManager.KEY_CALLER_UID, Process.myUid());
            options.putInt(AccountManager.KEY_CALLER_PID, Process.myPid());
            Session session = new Session(activity, callback, handler, (binder, response) ->
                    IAccountAuthenticator.Stub.asInterface(binder).addAccount(response, accountType, authTokenType,
                            requiredFeatures, options));
            context.bindService(new Intent(AUTHENTICATOR).setComponent(authenticator), session,
                    Context.BIND_AUTO_CREATE);
            System.out.println("== account manager asks " + authenticator.getClassName() + " to add a "
                    + accountType + " account");
            return session;
        }
    }

    /** A call to an authenticator. */
    private interface AuthenticatorCall {
        void call(IBinder authenticator, IAccountAuthenticatorResponse response) throws RemoteException;
    }

    /**
     * One request of the account manager to an authenticator, as the system runs it: bound to the authenticator
     * until its answer comes; an answer with an intent starts it when the caller gave an activity (the answer then
     * comes from the started screen), else hands it back; an error code turns into the exception the caller gets.
     */
    private static final class Session extends IAccountAuthenticatorResponse.Stub
            implements AccountManagerFuture<Bundle>, ServiceConnection {
        private static final int SYSTEM_PID = 1;

        private final Activity mActivity;
        private final AccountManagerCallback<Bundle> mCallback;
        private final Handler mHandler;
        private final CountDownLatch mDone = new CountDownLatch(1);
        private final AuthenticatorCall mCall;
        private Bundle mResult;
        private Exception mError;
        private boolean mCancelled;
        private boolean mBound = true;

        private Session(Activity activity, AccountManagerCallback<Bundle> callback, Handler handler,
                AuthenticatorCall call) {
            mActivity = activity;
            mCall = call;
            mCallback = callback;
            mHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            new Thread(() -> {
                // The system calls in; it holds the permission that the authenticator's binder asks for.
                ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder()
                        .setUid(Process.SYSTEM_UID).setPid(SYSTEM_PID).setUserHandle(UserHandle.SYSTEM).build());
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SYSTEM_PID, Process.SYSTEM_UID,
                        Manifest.permission.ACCOUNT_MANAGER);
                try {
                    mCall.call(binder, this);
                } catch (RemoteException | RuntimeException e) {
                    onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, e.toString());
                }
            }, "Binder:" + name.getShortClassName()).start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "disconnected");
        }

        @Override
        public void onResult(Bundle result) {
            Intent intent = result != null ? result.getParcelable(AccountManager.KEY_INTENT) : null;
            if (result == null) {
                onError(AccountManager.ERROR_CODE_INVALID_RESPONSE, "null bundle returned");
            } else if (result.getInt(AccountManager.KEY_ERROR_CODE, -1) > 0) {
                onError(result.getInt(AccountManager.KEY_ERROR_CODE),
                        result.getString(AccountManager.KEY_ERROR_MESSAGE));
            } else if (intent != null && mActivity != null) {
                mActivity.startActivity(intent);
            } else {
                finish(result, null, false);
            }
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            if (code == AccountManager.ERROR_CODE_CANCELED) {
                finish(null, null, true);
            } else if (code == AccountManager.ERROR_CODE_NETWORK_ERROR) {
                finish(null, new IOException(message), false);
            } else if (code == AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION) {
                finish(null, new UnsupportedOperationException(message), false);
            } else if (code == AccountManager.ERROR_CODE_BAD_ARGUMENTS) {
                finish(null, new IllegalArgumentException(message), false);
            } else {
                finish(null, new AuthenticatorException(message), false);
            }
        }

        /** Ends the request once: unbinds the authenticator, answers the waiting caller and its callback. */
        private synchronized void finish(Bundle result, Exception error, boolean cancelled) {
            if (isDone()) {
                return;
            }
            mResult = result;
            mError = error;
            mCancelled = cancelled;
            mDone.countDown();
            if (mBound) {
                mBound = false;
                RuntimeEnvironment.getApplication().unbindService(this);
            }
            if (mCallback != null) {
                mHandler.post(() -> mCallback.run(this));
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            finish(null, null, true);
            return true;
        }

        @Override
        public boolean isCancelled() {
            return mCancelled;
        }

        @Override
        public boolean isDone() {
            return mDone.getCount() == 0;
        }

        @Override
        public Bundle getResult() throws OperationCanceledException, IOException, AuthenticatorException {
            return getResult(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit)
                throws OperationCanceledException, IOException, AuthenticatorException {
            if (!isDone() && Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException("calling this from your main thread can lead to deadlock");
            }
            try {
                if (!mDone.await(timeout, unit)) {
                    cancel(true);
                }
            } catch (InterruptedException e) {
                cancel(true);
            }
            if (mCancelled) {
                throw new OperationCanceledException();
            } else if (mError instanceof IOException) {
                throw (IOException) mError;
            } else if (mError instanceof AuthenticatorException) {
                throw (AuthenticatorException) mError;
            } else if (mError != null) {
                throw (RuntimeException) mError;
            }
            return mResult;
        }
    }
}
