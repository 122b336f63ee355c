/*
 * A bound service that answers settings requests from the photos app over a Messenger. onCreate
 * starts a background HandlerThread whose looper runs RequestHandler, and onBind hands out the
 * messenger only for the settings action. Each incoming message is stamped with the sender's uid
 * and checked against the expected package name and signatures. Request code 2973 from a valid
 * sender gets a reply saying auto save is off, and messages from any other sender are ignored.
 */
package com.sonyericsson.album.amazon.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.sonyericsson.album.amazon.AmazonPrimePhotosConstants;
import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.common.util.AppSignValidator;

/**
 * Support to be able to bind service from remote service.
 */
public class AmazonDriveBackupSettingsService extends Service {
    private Messenger mMessenger;
    private HandlerThread mHandlerThread;

    @Override
    public void onCreate() {
        super.onCreate();
        mHandlerThread = new HandlerThread(getClass().getSimpleName());
        mHandlerThread.start();
        mMessenger = new Messenger(new RequestHandler(mHandlerThread.getLooper()));
    }

    @Override
    public void onDestroy() {
        // quitSafely lets messages that are already due finish before the looper stops.
        mHandlerThread.quitSafely();
        mMessenger = null;
        mHandlerThread = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Any other action gets a null binder, so the bind is refused.
        if ("com.amazon.photos.service.SETTINGS".equals(intent.getAction())) {
            return mMessenger.getBinder();
        }
        return null;
    }

    /**
     * Replies to an auto backup settings request from the Amazon app with auto save disabled.
     */
    private void handleRequestSetAutoBackupSettings(final Message msg) {
        try {
            final Message message = Message.obtain();
            message.what = 6354;
            Bundle data = new Bundle();
            data.putBoolean("auto_save_settings", false);
            message.setData(data);
            msg.replyTo.send(message);
        } catch (RemoteException e) {
            Logger.e("Could'nt reply message.", e);
        }
    }

    private boolean isValidCallingUid(int uid) {
        final String callingPackageName = getPackageManager().getNameForUid(uid);

        // Both checks must pass: the uid's package name must equal the photos package, and that
        // installed package's signatures must pass AppSignValidator against SIGNATURES.
        return "com.amazon.clouddrive.photos".equals(callingPackageName) &&
                AppSignValidator.validate(getApplicationContext(),
                        "com.amazon.clouddrive.photos", AmazonPrimePhotosConstants.SIGNATURES);
    }

    private class RequestHandler extends Handler {
        RequestHandler(Looper looper) {
            super(looper);
        }

        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            // Record the caller's uid so that handleMessage can check its package and signature.
            msg.arg1 = Binder.getCallingUid();

            // Any arg1 value set by the sender is overwritten, so the uid check always sees the
            // real binder caller.
            return super.sendMessageAtTime(msg, uptimeMillis);
        }

        @Override
        public void handleMessage(final Message msg) {
            // Messages that fail the check are dropped without a reply. Unknown codes from a valid
            // sender go to the default Handler.handleMessage.
            if (isValidCallingUid(msg.arg1)) {
                if (msg.what == 2973) {
                    handleRequestSetAutoBackupSettings(msg);
                } else {
                    super.handleMessage(msg);
                }
            }
        }
    }
}
