/*
 * Reads an Activity's window token by calling the platform's getActivityToken through reflection.
 * The method is looked up once when the class loads. getActivityToken throws
 * UnsupportedOperationException when that lookup failed, and wraps any reflective failure in a
 * RuntimeException.
 */
package android.app;

import android.os.IBinder;
import android.support.annotation.NonNull;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityProxy {

    private static Method mMethodGetActivityToken;

    static {
        try {
            mMethodGetActivityToken = Activity.class.getMethod("getActivityToken", (Class[]) null);
        } catch (NoSuchMethodException e) {
        }
    }

    private ActivityProxy() {
    }

    public static IBinder getActivityToken(@NonNull Activity activity) {
        if (mMethodGetActivityToken == null) {
            throw new UnsupportedOperationException();
        }

        try {
            return (IBinder) mMethodGetActivityToken.invoke(activity, (Object[]) null);
        } catch (InvocationTargetException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

}
