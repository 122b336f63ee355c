package com.velnenor.picnic.thumbnailcache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

import com.velnenor.picnic.util.DiskMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to the system's media mount broadcasts and tells the registered listeners which storage
 * volume was mounted or unmounted. The broadcast receiver is registered while at least one
 * listener is registered.
 */
class DiskMonitorImpl implements DiskMonitor {

    private final Context mContext;

    private final List<Listener> mListeners = new ArrayList<Listener>();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Uri volume = intent.getData();
            String action = intent.getAction();
            if (volume == null || action == null) {
                return;
            }
            boolean mounted = Intent.ACTION_MEDIA_MOUNTED.equals(action);
            for (Listener listener : copyListeners()) {
                if (mounted) {
                    listener.onMount(volume);
                } else {
                    listener.onUnmount(volume);
                }
            }
        }
    };

    private boolean mIsRegistered;

    /**
     * Creates a monitor.
     *
     * @param context the context to register the broadcast receiver with, preferably the
     *            application context.
     */
    public DiskMonitorImpl(Context context) {
        mContext = context;
    }

    @Override
    public synchronized void registerListener(Listener listener) {
        if (listener == null || mListeners.contains(listener)) {
            return;
        }
        mListeners.add(listener);
        if (!mIsRegistered && mContext != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addDataScheme("file");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The mount broadcasts are sent by the system.
                mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                mContext.registerReceiver(mReceiver, filter);
            }
            mIsRegistered = true;
        }
    }

    @Override
    public synchronized void unregisterListener(Listener listener) {
        mListeners.remove(listener);
        if (mListeners.isEmpty() && mIsRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mIsRegistered = false;
        }
    }

    private synchronized List<Listener> copyListeners() {
        return new ArrayList<Listener>(mListeners);
    }
}
