/*
 * Handles plugin-changed intents by running a background task for each one. The task refreshes the
 * plugin named by the intent's data authority through the plugin updater, then broadcasts a change
 * notification, inside this package, for that plugin's URI under the core provider authority. A
 * counter of running tasks goes up when a task starts and down when it finishes. When it reaches
 * zero the service stops itself, so it stays alive until the last pending update completes.
 */
package com.sonyericsson.socialengine.provider;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;

import com.sonyericsson.socialengine.api.SocialEngineUriApi;
import com.sonyericsson.socialengine.plugins.PluginManagerFactory;
import com.sonyericsson.socialengine.provider.plugins.PluginUpdater;

/**
 * The service that handles the plugin changes.
 * This service updates the changed plugin in the background with the broadcast data
 * and then broadcasts a change notification for that plugin.
 */
public class PluginChangeService extends Service {

    /**
     * Only touched on the main thread, from onStartCommand and onPostExecute, so it needs no
     * locking.
     */
    private int mNumberOfRunningThreads = 0;

    /*
     * (non-Javadoc)
     * @see
     * android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String pluginChangedAction = "com.sonyericsson.socialengine.PLUGIN_CHANGED";
        if (intent != null && pluginChangedAction.equals(intent.getAction())) {
            handlePluginChange(intent);
        }
        // If the process is killed, the service is not recreated until a new intent arrives; the
        // null check above still guards redelivery cases.
        return START_NOT_STICKY;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    void evaluateServiceShutdown() {
        mNumberOfRunningThreads--;
        // Example: two overlapping changes raise the count from 0 to 2. The first to finish leaves
        // 1 and keeps running; the second leaves 0 and stops.
        if (mNumberOfRunningThreads <= 0) {
            stopSelf();
        }
    }

    private void handlePluginChange(final Intent intent) {
        mNumberOfRunningThreads++;
        final Runnable pluginChanged = new Runnable() {

            @Override
            public void run() {
                final Uri uriPluginUpdated = intent.getData();
               // An intent without data still counts as a task and still reaches
               // evaluateServiceShutdown, keeping the counter balanced.
               if (uriPluginUpdated != null) {
                   final String pluginAuthority = uriPluginUpdated.getAuthority();
                   final PluginUpdater pu = PluginManagerFactory.getPluginUpdater();
                   pu.updatePlugin(PluginChangeService.this, pluginAuthority);

                   final String coreAuthority = CoreAuthority.getCoreAuthority(
                           PluginChangeService.this, SocialEngineProvider.class);
                   // The plugin's own authority becomes the last path segment of the core plugins
                   // URI, identifying which plugin changed.
                   final Uri uriOfThePluginThatWasUpdatedInSocialEngine = Uri.withAppendedPath(
                           SocialEngineUriApi.getPluginsUri(coreAuthority), pluginAuthority);
                   final Intent pluginChanged = new Intent("com.sonyericsson.socialengine.NOTIFY_CHANGE",
                           uriOfThePluginThatWasUpdatedInSocialEngine);
                   pluginChanged.setPackage(getPackageName());
                   sendBroadcast(pluginChanged);
               }
            }
        };
        final AsyncTask<Runnable, Void, Void> task = new AsyncTask<Runnable, Void, Void>() {

            @Override
            protected Void doInBackground(final Runnable... params) {
                params[0].run();
                return null;
            }

            @Override
            protected void onPostExecute(final Void result) {
                evaluateServiceShutdown();
            }
        };
        // The thread pool executor lets several plugin updates run in parallel instead of queuing
        // on the serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pluginChanged);
    }

}
