/*
 * Chooses which ContentResolverWrapper implementation to build by checking whether one specific
 * package is installed on the device. The first call runs init, and its result is kept in a static
 * field for the rest of the process. Every call then returns a new wrapper of the kind that was
 * chosen.
 */
package com.sonyericsson.mediaproxy.content.factory;

import android.content.Context;
import android.content.pm.PackageManager;

import com.sonyericsson.mediaproxy.content.ContentResolverWrapper;
import com.sonyericsson.mediaproxy.content.genie.GenieContentResolverWrapper;
import com.sonyericsson.mediaproxy.content.mediastore.MediaStoreContentResolverWrapper;

/**
 * Factory for creating ContentResolverWrapper objects.
 */
public class ContentResolverWrapperFactory {
    private static final String GENIE_PACKAGE_NAME = "com.draratro.walkman.database.media";

    private static final int DB_MEDIASTORE = 0;
    private static final int DB_GENIE = 1;
    private static final int DB_UNKNOWN = -1;

    /**
     * Holds DB_UNKNOWN until the first getContentResolverWrapper call and is written only by init,
     * so a package installed or removed later in the same process is not noticed.
     */
    private static int sDbImpl = DB_UNKNOWN;

    private static void init(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent; flags 0
            // asks for no extra metadata, since only whether it exists matters.
            pm.getApplicationInfo(GENIE_PACKAGE_NAME, 0);
            sDbImpl = DB_GENIE;
        } catch (PackageManager.NameNotFoundException e) {
            sDbImpl = DB_MEDIASTORE;
        }
    }

    /**
     * Create ContentResolverWrapper instance based on connection type.
     *
     * @param context - The application context.
     * @return ContentResolverWrapper
     */
    public static ContentResolverWrapper getContentResolverWrapper(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("null context is not allowed");
        }
        if (sDbImpl == DB_UNKNOWN) {
            init(context);
        }
        // Anything other than DB_MEDIASTORE, which after init can only be DB_GENIE, yields the
        // Genie wrapper.
        if (sDbImpl == DB_MEDIASTORE) {
            return new MediaStoreContentResolverWrapper(context);
        } else {
            return new GenieContentResolverWrapper(context);
        }
    }

    private ContentResolverWrapperFactory() {
    }
}
