/*
 * Runs service start commands one at a time on a single worker thread. Each queued command waits
 * until its done() is called. It then notifies its listener, if one is still reachable, and calls
 * stopSelf with its start id. Because there is only one thread, a command whose done() is never
 * called holds back every command queued after it.
 */
package com.velnenor.album.cinema.common.app;

import android.app.Service;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServiceCommandManager {

    private final ExecutorService mSignalQueue;

    private final Service mService;

    public ServiceCommandManager(@NonNull Service service) {
        mService = service;
        mSignalQueue = Executors.newSingleThreadExecutor();
    }

    public Command newCommand(@Nullable Intent intent, int flags, int startId) {
        CommandImpl command = new CommandImpl(mService, intent, flags, startId);
        // The command is queued before the caller can set a listener; the worker waits on the
        // latch, so setCommandListener must run before done() for the listener to be seen.
        mSignalQueue.submit(command);
        return command;
    }

    public void destroy() {
        // shutdownNow interrupts the waiting command, whose finally block still stops the service;
        // queued commands that never started do not run.
        mSignalQueue.shutdownNow();
    }

    public interface Command {
        void setCommandListener(@Nullable CommandListener listener);

        void done();
    }

    public interface CommandListener {
        @WorkerThread
        void onStopCommand(@Nullable Intent intent, int flags, int startId);
    }

    private static class CommandImpl implements Runnable, Command {

        private final CountDownLatch mCountDownLatch = new CountDownLatch(1);

        /**
         * Weak references let the service be collected while a command waits; run then skips
         * stopSelf.
         */
        private final WeakReference<Service> mService;

        private final Intent mIntent;

        private final int mFlags;

        private final int mStartId;

        private volatile WeakReference<CommandListener> mListener;

        CommandImpl(Service service, Intent intent, int flags, int startId) {
            mService = new WeakReference<>(service);
            mIntent = intent;
            mFlags = flags;
            mStartId = startId;
        }

        @Override
        public void setCommandListener(CommandListener listener) {
            mListener = new WeakReference<>(listener);
        }

        @Override
        public void done() {
            mCountDownLatch.countDown();
        }

        @Override
        public void run() {
            try {
                mCountDownLatch.await();
                CommandListener listener = mListener.get();
                if (listener != null) {
                    listener.onStopCommand(mIntent, mFlags, mStartId);
                }
            } catch (InterruptedException e) {
                // The service is stopped below in any case.
            } finally {
                Service service = mService.get();
                if (service != null) {
                    // stopSelf(startId) stops the service only if this start id is the latest one
                    // the service received.
                    service.stopSelf(mStartId);
                }
            }
        }
    }
}
