/*
 * Runs a favorite-info table migration on a background thread at the request of a bound client,
 * then replies and stops. Clients bind with ACTION_MIGRATE_MARK_IN and send MSG_START_MIGRATION
 * through a Messenger; the handler records the caller's uid, checks it, runs the migration at most
 * once per instance, stops the service and replies MSG_COMPLETE_MIGRATION. After a successful
 * migration the component disables itself on destroy.
 */
package com.velnenor.album.cinema.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.Nullable;

import com.velnenor.album.cinema.util.Constants;
import com.velnenor.album.cinema.util.MigrateFavoriteInfo;
import com.velnenor.album.cinema.util.PackageUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class MarkInMigrationService extends Service {

    private HandlerThread mHandlerThread;
    private Messenger mMessenger;
    private MigrateFavoriteInfo mMigrateFavoriteInfo;

    /**
     * mIsCompleteMigration holds whether registration succeeded; mIsMigrationDone marks that an
     * attempt ran, success or not.
     */
    private final AtomicBoolean mIsCompleteMigration = new AtomicBoolean();
    private final AtomicBoolean mIsMigrationDone = new AtomicBoolean();

    @Override
    public void onCreate() {
        super.onCreate();
        mHandlerThread = new HandlerThread(this.getClass().getSimpleName());
        mHandlerThread.start();
        // Client messages are handled on this dedicated thread, so the migration does not run on
        // the main thread.
        mMessenger = new Messenger(new RequestHandler(mHandlerThread.getLooper()));
        mMigrateFavoriteInfo = new MigrateFavoriteInfo(getApplicationContext());
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        // Returns no binder for other actions or once an attempt has run, which makes the client's
        // onNullBinding unbind.
        if (MarkInMigrationServiceClient.ACTION_MIGRATE_MARK_IN.equals(action) && !mIsMigrationDone.get()) {
            return mMessenger.getBinder();
        }
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Only a successful migration disables the component; a failed one leaves it enabled for a
        // later attempt.
        if (mIsCompleteMigration.get()) {
            disableService();
        }

        mHandlerThread.quit();
        mHandlerThread.interrupt();
        mHandlerThread = null;
        mMessenger = null;
        super.onDestroy();
    }

    private void doMigrationIfNeeded() {
        if (mIsMigrationDone.get()) {
            return;
        }

        // Runs synchronously on the handler thread; a false result still marks the attempt done.
        boolean result = mMigrateFavoriteInfo.registerNewFavoriteInfoTable();
        mIsCompleteMigration.set(result);
        mIsMigrationDone.set(true);
    }

    private void disableService() {
        ComponentName componentName = new ComponentName(this, MarkInMigrationService.class);

        PackageManager packageManager = getPackageManager();
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Accepts the app's own uid, or one other fixed package when PackageUtils.validateSignatures
     * accepts its signatures against the listed fingerprints; any other uid is rejected.
     */
    private boolean isValidCallingUid(int callingUid ) {
        boolean isValid = false;
        if(callingUid == getApplicationInfo().uid) {
            isValid = true;
        } else if("com.velnenor.cinemapro".equals(getPackageManager().getNameForUid(callingUid))){
            isValid = PackageUtils.validateSignatures(getApplicationContext(), "com.velnenor.cinemapro", Constants.SOMC_CERT_FINGERPRINTS);
        }

        return isValid;
    }

    private class RequestHandler extends Handler {

        RequestHandler(Looper looper) {
            super(looper);
        }

        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            // The calling uid is read while the Messenger call is still on the caller's binder
            // thread, since by handleMessage that context is gone; this overwrites arg1 of every
            // message.
            msg.arg1 = Binder.getCallingUid();
            return super.sendMessageAtTime(msg, uptimeMillis);
        }

        @Override
        public void handleMessage(Message msg) {
            if(!isValidCallingUid(msg.arg1)) {
                return;
            }

            // Skips work once onDestroy has interrupted the handler thread.
            if(Thread.currentThread().isInterrupted()) {
                return;
            }

            switch (msg.what) {
                case MarkInMigrationServiceClient.MSG_START_MIGRATION:
                    doMigrationIfNeeded();

                    // The reply is sent after stopSelf, which only ends the service once clients
                    // unbind; a RemoteException from a dead replyTo is ignored.
                    stopSelf();

                    try {
                        Message reply = Message.obtain();
                        reply.what = MarkInMigrationServiceClient.MSG_COMPLETE_MIGRATION;
                        msg.replyTo.send(reply);
                    } catch (RemoteException ignored) {
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
