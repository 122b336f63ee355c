/*
 * Drives MarkInMigrationService from a caller's context: startMigration binds, onServiceConnected
 * sends MSG_START_MIGRATION with a reply Messenger, and the MSG_COMPLETE_MIGRATION reply unbinds.
 * mIsServiceBound keeps binds and unbinds paired, and a null binding also unbinds.
 */
package com.velnenor.album.cinema.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.lang.ref.WeakReference;

public class MarkInMigrationServiceClient implements ServiceConnection {
    public static final String ACTION_MIGRATE_MARK_IN = "com.velnenor.album.cinema.intent.action.MIGRATION_SERVICE";

    public static final int MSG_START_MIGRATION = 1300;
    public static final int MSG_COMPLETE_MIGRATION = 1301;

    /**
     * Held weakly so the client does not keep the context alive; each step returns quietly once it
     * is cleared.
     */
    private final WeakReference<Context> mContext;
    private final Handler mReplyMessageHandler;
    private boolean mIsServiceBound;

    public MarkInMigrationServiceClient(Context context) {
        mContext = new WeakReference<>(context);
        // Replies arrive on the main thread through ReplyHandler.
        mReplyMessageHandler = new Handler(Looper.getMainLooper(), new ReplyHandler());
    }

    public void startMigration() {
        bindInternal();
    }

    private void bindInternal() {
        Context context = mContext.get();
        if (context == null) {
            return;
        }

        if (mIsServiceBound) {
            return;
        }

        // Records whether bindService accepted the request, so a failed bind is never unbound.
        mIsServiceBound = context.bindService(getIntent(context), this, Context.BIND_AUTO_CREATE);
    }

    public void stopMigration() {
        unbindInternal();
    }

    private void unbindInternal() {
        Context context = mContext.get();
        if (context == null) {
            return;
        }

        if (!mIsServiceBound) {
            return;
        }

        // mIsServiceBound is only cleared when unbindService succeeds.
        try {
            context.unbindService(this);
            mIsServiceBound = false;
        } catch (Exception e) {
            //  This caused when service is not registered. (should not be happened)
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Context context = mContext.get();
        if (context == null) {
            return;
        }

        // Any failure sending or starting is swallowed, leaving the binding in place until
        // stopMigration or a reply.
        try {
            Message msg = Message.obtain();
            msg.what = MSG_START_MIGRATION;
            msg.replyTo = new Messenger(mReplyMessageHandler);
            new Messenger(service).send(msg);

            context.startService(getIntent(context));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing the flag lets a later startMigration bind again.
        mIsServiceBound = false;
    }

    @Override
    public void onNullBinding(ComponentName name) {
        // Called when onBind returned null, e.g. after the migration already ran; unbinding
        // releases the unused connection.
        unbindInternal();
    }

    private Intent getIntent(Context context) {
        Intent intent = new Intent(ACTION_MIGRATE_MARK_IN);
        intent.setClass(context, MarkInMigrationService.class);
        return intent;
    }

    private class ReplyHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Other messages are left unhandled by returning false.
            if(msg.what != MSG_COMPLETE_MIGRATION) {
                return false;
            }

            unbindInternal();
            return true;
        }
    }
}
