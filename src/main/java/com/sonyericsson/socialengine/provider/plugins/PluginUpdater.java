package com.sonyericsson.socialengine.provider.plugins;

import android.content.Context;

/**
 * Single-method callback; the implementer decides how the named package gets updated.
 */
public interface PluginUpdater {

    /**
     * Tells the requester to perform an update on the specified package name.
     *
     * @param context the context.
     * @param packageName the package name of the plug-in that should be updated.
     */
    public void updatePlugin(Context context, String packageName);

}
