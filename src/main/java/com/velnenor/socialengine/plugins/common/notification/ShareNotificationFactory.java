/*
 * Returns a fresh ShareNotification on each call, unless the package-visible sTestInstance is set,
 * in which case that one instance is returned every time.
 */
package com.velnenor.socialengine.plugins.common.notification;

public class ShareNotificationFactory {

    static ShareNotification sTestInstance = null;

    public static ShareNotification create() {
        if (sTestInstance != null) {
            return sTestInstance;
        }
        return new ShareNotification();
    }
}
