/*
 * Binder IPC contract for a recovery service with four calls: submit a task, cancel, create a task
 * from an int code plus an optional Bundle, and fetch the current task. Stub is the service side:
 * onTransact reads each call's arguments from the incoming Parcel in a fixed order, calls the
 * matching abstract method, then writes a no-exception marker and the result. Proxy is the caller
 * side and writes the same values in the same order, so both sides must change together.
 * asInterface returns the local object when caller and service share a process and otherwise wraps
 * the binder in a Proxy.
 */
package com.sonyericsson.album.recovery.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRecoveryService extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IRecoveryService {
        /**
         * Interface token written first by every Proxy call and checked by enforceInterface, so a
         * mismatched caller fails instead of reaching the method.
         */
        private static final String DESCRIPTOR = "com.sonyericsson.album.recovery.service.IRecoveryService";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION; Stub and Proxy must agree on them, so
         * reordering or renumbering breaks callers built against the old values.
         */
        static final int TRANSACTION_submitTask = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_cancelTask = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_createTask = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getCurrentTask = (IBinder.FIRST_CALL_TRANSACTION + 3);

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface in asInterface can
            // return it directly without a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IRecoveryService interface,
         * generating a proxy if needed.
         */
        public static IRecoveryService asInterface(IBinder obj) {
            // A null binder yields a null service instead of a Proxy.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IRecoveryService) {
                return (IRecoveryService) iin;
            }
            return new IRecoveryService.Stub.Proxy(obj);
        }


        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query, which needs no interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_submitTask: {
                    data.enforceInterface(DESCRIPTOR);
                    IRecoveryTask _arg0;
                    // The task arrives as a binder and is turned back into an IRecoveryTask, which
                    // is the local object when the task lives in this process.
                    _arg0 = com.sonyericsson.album.recovery.service.IRecoveryTask.Stub.asInterface(data.readStrongBinder());
                    boolean _result = this.submitTask(_arg0);
                    reply.writeNoException();
                    // Booleans travel as ints: 1 for true and 0 for false, read back by comparing
                    // with 0.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_cancelTask: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.cancelTask();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_createTask: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    Bundle _arg1;
                    // A leading int flags whether a Bundle follows; 0 means the argument is null,
                    // matching how Proxy.createTask writes it.
                    if ((0 != data.readInt())) {
                        _arg1 = android.os.Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    IRecoveryTask _result = this.createTask(_arg0, _arg1);
                    reply.writeNoException();
                    // A null task is sent as a null binder, which asInterface on the caller side
                    // turns back into null.
                    reply.writeStrongBinder((_result != null ? _result.asBinder() : null));
                    return true;
                }
                case TRANSACTION_getCurrentTask: {
                    data.enforceInterface(DESCRIPTOR);
                    IRecoveryTask _result = this.getCurrentTask();
                    reply.writeNoException();
                    reply.writeStrongBinder((((_result != null)) ? (_result.asBinder()) : (null)));
                    return true;
                }
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRecoveryService {
            /**
             * The remote service's binder; every call goes through its transact method.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean submitTask(IRecoveryTask task) throws RemoteException {
                // Both parcels come from the pool and are recycled in the finally block even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((task != null)) ? (task.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_submitTask, _data, _reply, 0);
                    // Rethrows an exception the service side wrote into the reply; on success it
                    // consumes the writeNoException marker so the result read comes next.
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean cancelTask() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_cancelTask, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public IRecoveryTask createTask(int what, Bundle args) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IRecoveryTask _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(what);
                    // Written as flag 1 then the Bundle, or flag 0 alone, in the order the Stub
                    // reads them.
                    if ((args != null)) {
                        _data.writeInt(1);
                        args.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_createTask, _data, _reply, 0);
                    _reply.readException();
                    _result = com.sonyericsson.album.recovery.service.IRecoveryTask.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public IRecoveryTask getCurrentTask() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IRecoveryTask _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCurrentTask, _data, _reply, 0);
                    _reply.readException();
                    _result = com.sonyericsson.album.recovery.service.IRecoveryTask.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    /**
     * Returns the service's boolean answer for the submitted task; a null task is sent as a null
     * binder.
     */
    public boolean submitTask(IRecoveryTask task) throws RemoteException;

    public boolean cancelTask() throws RemoteException;

    /**
     * The result can be null, since a null binder from the service is passed through as null.
     */
    public IRecoveryTask createTask(int what, Bundle args) throws RemoteException;

    public IRecoveryTask getCurrentTask() throws RemoteException;

}
