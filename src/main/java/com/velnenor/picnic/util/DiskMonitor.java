/*
 * Registered listeners hear when a storage volume, given by its path Uri, mounts or unmounts.
 */
package com.velnenor.picnic.util;

import android.net.Uri;

public interface DiskMonitor {

    public interface Listener {

        public void onMount(Uri volumePath);

        public void onUnmount(Uri volumePath);
    }

    public void registerListener(Listener listener);

    public void unregisterListener(Listener listener);
}
