/*
 * Returns the int from the static UserHandle.myUserId, which is looked up through reflection once
 * at class load.
 */
package android.os.storage;

import android.os.UserHandle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UserHandleProxy {

    private static Method mMethodMyUserId;

    static {
        try {
            mMethodMyUserId = UserHandle.class.getMethod("myUserId", (Class[]) null);
        } catch (NoSuchMethodException ignored) {
        }
    }

    /**
     * Throws UnsupportedOperationException when the lookup failed; reflective failures come back
     * wrapped in RuntimeException.
     */
    public static int myUserId() {
        if (mMethodMyUserId == null) {
            throw new UnsupportedOperationException();
        }
        try {
            return (int) mMethodMyUserId.invoke(null);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

}
