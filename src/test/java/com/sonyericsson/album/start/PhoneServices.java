package com.sonyericsson.album.start;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * The phone's service manager, as the start driver plays it: a service the app starts (startService,
 * startForegroundService) is created on the main thread and handed each start (onStartCommand, an IntentService's
 * onHandleIntent on its own thread), stopped when it stops itself or is stopped; a service that nothing on the
 * phone holds is refused (a start answers null, a bind false) instead of being bound to a null binder. Each service
 * started or refused, each toast and each notification shown is printed. The account manager knows the
 * authenticators that the app's manifest declares.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class PhoneServices extends ShadowContextImpl {

    private static final String AUTHENTICATOR = AccountManager.ACTION_AUTHENTICATOR_INTENT;
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /** The services running, with the id of their latest start. */
    private static final Map<ComponentName, ServiceController<? extends Service>> sRunning = new LinkedHashMap<>();
    private static final Map<ComponentName, Integer> sLastStartId = new LinkedHashMap<>();
    private static final Set<Notification> sNotified = Collections.newSetFromMap(new IdentityHashMap<>());
    private static int sToastsShown;
    private static int sStartId;

    /** Forgets the services of the last run. */
    @Resetter
    public static void reset() {
        sRunning.clear();
        sLastStartId.clear();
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
        boolean running = name != null && sRunning.containsKey(name);
        if (running) {
            System.out.println("== service stopped: " + name.getClassName());
            sRunning.remove(name).destroy();
        }
        super.stopService(intent);
        return running;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        return isOnPhone(intent) && super.bindService(intent, connection, flags);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
        return isOnPhone(intent) && super.bindService(intent, flags, executor, connection);
    }

    @Implementation
    @Override
    protected boolean bindServiceAsUser(Intent intent, ServiceConnection connection, int flags, UserHandle user) {
        return isOnPhone(intent) && super.bindServiceAsUser(intent, connection, flags, user);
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

    @SuppressWarnings("unchecked")
    private static void deliver(ComponentName name, Intent intent, String what) {
        System.out.println("== " + what + " started: " + intent);
        if (!name.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            // Another app's service runs in its own process, where it is already set up.
            return;
        }
        ServiceController<? extends Service> service = sRunning.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name.getClassName()),
                        intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("the manifest names a service that is not built", e);
            }
            sRunning.put(name, service);
        }
        sLastStartId.put(name, ++sStartId);
        service.withIntent(intent).startCommand(0, sStartId);
    }

    /**
     * Prints what the app showed since the last call (toasts, notifications) and destroys the services that
     * stopped themselves after their latest start.
     */
    public static void report() {
        for (Map.Entry<ComponentName, ServiceController<? extends Service>> e
                : new ArrayList<>(sRunning.entrySet())) {
            ShadowService service = shadowOf(e.getValue().get());
            int last = sLastStartId.get(e.getKey());
            if (service.isStoppedBySelf() && (service.getStopSelfId() == 0 && service.getStopSelfResultId() == 0
                    || Math.max(service.getStopSelfId(), service.getStopSelfResultId()) >= last)) {
                System.out.println("== service stopped itself: " + e.getKey().getClassName());
                sRunning.remove(e.getKey()).destroy();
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
                        System.out.println("== account authenticator " + type + " (" + info.serviceInfo.name + ")");
                        break;
                    }
                }
            }
        }
    }
}
