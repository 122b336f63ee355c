/*
 * Asks the activity manager which package launched a given activity, through reflection on
 * ActivityManagerNative.getDefault and IActivityManager.getLaunchedFromPackage. Both methods are
 * resolved once at class load. The activity's token comes from ActivityProxy and is passed to the
 * manager instance that getDefault returns.
 */
package android.app;

import android.os.IBinder;
import android.support.annotation.NonNull;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class IActivityManagerProxy {

    private static final String IACTIVITY_MANAGER_CLASS_NAME = "android.app.IActivityManager";
    private static final String GET_LAUNCHED_FROM_PACKAGE_METHOD_NAME = "getLaunchedFromPackage";
    private static final String ACTIVITY_MANAGER_NATIVE_CLASS_NAME = "android.app.ActivityManagerNative";
    private static final String GET_DEFAULT_METHOD_NAME = "getDefault";
    private static Method sGetLaunchedFromPackage;
    private static Method sGetDefaultMethod;

    static {
        // Both lookups share one try, so if the first class or method is missing the second lookup
        // never runs and both fields can stay null.
        try {
            Class<?> activityManagerNativeClass = Class.forName(ACTIVITY_MANAGER_NATIVE_CLASS_NAME);
            sGetDefaultMethod = activityManagerNativeClass.getMethod(GET_DEFAULT_METHOD_NAME);

            Class<?> activityManagerClass = Class.forName(IACTIVITY_MANAGER_CLASS_NAME);
            sGetLaunchedFromPackage = activityManagerClass
                    .getMethod(GET_LAUNCHED_FROM_PACKAGE_METHOD_NAME, IBinder.class);
        } catch (NoSuchMethodException | ClassNotFoundException e) {
        }
    }

    private IActivityManagerProxy() {
    }

    public static String getLauncherPackage(@NonNull Activity activity) {
        if (sGetLaunchedFromPackage == null || sGetDefaultMethod == null) {
            throw new UnsupportedOperationException();
        }

        try {
            // getDefault is static, so it is invoked with a null receiver, and its result becomes
            // the receiver for the second call.
            Object activityManager = sGetDefaultMethod.invoke(null);
            return (String) sGetLaunchedFromPackage.invoke(activityManager, ActivityProxy.getActivityToken(activity));
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException e) {
            throw new RuntimeException(e);
        }
    }

}
