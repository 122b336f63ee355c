// Stand-in for the phone's remote file access service contract (com.velnenor.remotefileaccess,
// not served by any registry): the URIs of the shared hosts and of their items. No such service
// runs here, so queries on these URIs find no provider and answer null.
package com.velnenor.remotefileaccess;

import android.net.Uri;

/**
 * The URIs of the remote share provider.
 */
public final class RemoteShareContract {

    /**
     * The authority of the remote share provider.
     */
    public static final String AUTHORITY = "com.velnenor.remotefileaccess";

    private RemoteShareContract() {
    }

    /**
     * The hosts sharing their files.
     */
    public static final class Hosts {

        private Hosts() {
        }

        /**
         * @return the URI listing the hosts
         */
        public static Uri getUri() {
            return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("hosts")
                    .build();
        }

        /**
         * @param hostId the host
         * @return the URI of the one host
         */
        public static Uri getUri(String hostId) {
            return getUri().buildUpon().appendPath(hostId).build();
        }
    }

    /**
     * The items shared by one host.
     */
    public static final class Items {

        private Items() {
        }

        /**
         * @param deviceId the host
         * @return the URI listing the top items of the host
         */
        public static Uri getUri(String deviceId) {
            return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("hosts")
                    .appendPath(deviceId).appendPath("items").build();
        }

        /**
         * @param deviceId the host
         * @param containerId the container whose items are listed
         * @return the URI listing the items of a container of the host
         */
        public static Uri getUri(String deviceId, String containerId) {
            return getUri(deviceId).buildUpon().appendPath(containerId).build();
        }
    }
}
