// Stand-in for the phone's podcast app provider contract (not served by any registry): the URI of its
// episodes table. Without the podcast app nothing answers at that URI.
package com.velnenor.podcast;

import android.net.Uri;

/**
 * Contract of the podcast app's provider.
 */
public final class Podcast {

    /** Authority of the podcast provider. */
    public static final String AUTHORITY = "com.velnenor.podcast";

    private Podcast() {
    }

    /**
     * The episodes table.
     */
    public static final class Episodes {

        private Episodes() {
        }

        /** @return the URI of the episodes table */
        public static Uri getUri() {
            return Uri.parse("content://" + AUTHORITY + "/episodes");
        }
    }
}
