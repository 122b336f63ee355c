package com.sonyericsson.album.recovery.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface, in the AIDL layout, of a recovery task created by the recovery service. A
 * group task (type 1) holds child tasks and runs them in order.
 */
public interface IRecoveryTask extends IInterface {

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IRecoveryTask {

        private static final String DESCRIPTOR =
                "com.sonyericsson.album.recovery.service.IRecoveryTask";

        static final int TRANSACTION_getType = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getEstimatedCount = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getCurrentProgress = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_addListener = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_removeListener = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_addChildTask = (IBinder.FIRST_CALL_TRANSACTION + 5);

        /** Constructs the stub and attaches it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Casts an IBinder object into an IRecoveryTask, generating a proxy if needed.
         *
         * @param obj the binder.
         * @return the task, or null for a null binder.
         */
        public static IRecoveryTask asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IRecoveryTask) {
                return (IRecoveryTask) iin;
            }
            return new IRecoveryTask.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getType:
                    data.enforceInterface(DESCRIPTOR);
                    int type = this.getType();
                    reply.writeNoException();
                    reply.writeInt(type);
                    return true;
                case TRANSACTION_getEstimatedCount:
                    data.enforceInterface(DESCRIPTOR);
                    int count = this.getEstimatedCount();
                    reply.writeNoException();
                    reply.writeInt(count);
                    return true;
                case TRANSACTION_getCurrentProgress:
                    data.enforceInterface(DESCRIPTOR);
                    int progress = this.getCurrentProgress();
                    reply.writeNoException();
                    reply.writeInt(progress);
                    return true;
                case TRANSACTION_addListener:
                    data.enforceInterface(DESCRIPTOR);
                    this.addListener(IRecoveryTaskListener.Stub.asInterface(
                            data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_removeListener:
                    data.enforceInterface(DESCRIPTOR);
                    this.removeListener(IRecoveryTaskListener.Stub.asInterface(
                            data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_addChildTask:
                    data.enforceInterface(DESCRIPTOR);
                    this.addChildTask(IRecoveryTask.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IRecoveryTask {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private int callForInt(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private void callWithBinder(int code, IInterface arg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(arg != null ? arg.asBinder() : null);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getType() throws RemoteException {
                return callForInt(Stub.TRANSACTION_getType);
            }

            @Override
            public int getEstimatedCount() throws RemoteException {
                return callForInt(Stub.TRANSACTION_getEstimatedCount);
            }

            @Override
            public int getCurrentProgress() throws RemoteException {
                return callForInt(Stub.TRANSACTION_getCurrentProgress);
            }

            @Override
            public void addListener(IRecoveryTaskListener listener) throws RemoteException {
                callWithBinder(Stub.TRANSACTION_addListener, listener);
            }

            @Override
            public void removeListener(IRecoveryTaskListener listener) throws RemoteException {
                callWithBinder(Stub.TRANSACTION_removeListener, listener);
            }

            @Override
            public void addChildTask(IRecoveryTask task) throws RemoteException {
                callWithBinder(Stub.TRANSACTION_addChildTask, task);
            }
        }
    }

    /**
     * @return the type of the task (1: group, 2: clear caches, 3: remove files, 4: clean the
     *         media database, 5: media scan).
     * @throws RemoteException if the call fails.
     */
    public int getType() throws RemoteException;

    /**
     * @return the number of items the task expects to process.
     * @throws RemoteException if the call fails.
     */
    public int getEstimatedCount() throws RemoteException;

    /**
     * @return the number of items processed so far.
     * @throws RemoteException if the call fails.
     */
    public int getCurrentProgress() throws RemoteException;

    /**
     * Adds a listener of the task's progress and outcome.
     *
     * @param listener the listener.
     * @throws RemoteException if the call fails.
     */
    public void addListener(IRecoveryTaskListener listener) throws RemoteException;

    /**
     * Removes a listener.
     *
     * @param listener the listener.
     * @throws RemoteException if the call fails.
     */
    public void removeListener(IRecoveryTaskListener listener) throws RemoteException;

    /**
     * Adds a child task to a group task.
     *
     * @param task the child task.
     * @throws RemoteException if the call fails.
     */
    public void addChildTask(IRecoveryTask task) throws RemoteException;
}
