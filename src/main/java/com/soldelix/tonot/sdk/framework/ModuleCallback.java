/*
 * Defines a Binder interface through which a module receives enabled-state changes, SyncData
 * deliveries and progress reports, possibly from another process. Stub is the receiving side:
 * onTransact checks the interface token, reads the arguments in the same order Proxy wrote them
 * and calls the abstract methods. Proxy is the sending side, which asInterface returns when no
 * local implementation is found. It writes the token and arguments into pooled Parcels, calls
 * transact with the matching TRANSACTION code and rethrows any exception reported in the reply.
 * The token string and the three transaction codes must match on both ends for calls to reach the
 * right method.
 */
package com.soldelix.tonot.sdk.framework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface for a module to receive data or events.
 */
public interface ModuleCallback extends IInterface {
    /**
     * Called when the enabled status of a module has changed.
     *
     * @param enabled True if the module is enabled, false if it is disabled
     */
    void onEnabledChanged(boolean enabled) throws RemoteException;

    /**
     * Called when {@link SyncData} is received.
     *
     * @param data The data received
     */
    void onDataReceived(SyncData data) throws RemoteException;

    /**
     * Called to report progress.
     */
    void onProgress(long progress, int max) throws RemoteException;

    /**
     * Binder stub of {@link ModuleCallback}; modules extend this class.
     */
    abstract class Stub extends Binder implements ModuleCallback {
        public Stub() {
            // Registering this object under the token lets queryLocalInterface in asInterface
            // return it directly to callers in the same process, so those calls skip marshalling.
            this.attachInterface(this, "com.soldelix.tonot.sdk.framework.IModuleCallback");
        }

        public static ModuleCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A local binder yields the registered object; a remote binder yields null, and the
            // result is then wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface("com.soldelix.tonot.sdk.framework.IModuleCallback");
            if (((iin != null) && (iin instanceof ModuleCallback))) {
                return ((ModuleCallback) iin);
            }
            return new ModuleCallback.Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Descriptor queries are answered with the token alone, and no module method
                    // is called.
                    reply.writeString("com.soldelix.tonot.sdk.framework.IModuleCallback");
                    return true;
                }
                case TRANSACTION_onEnabledChanged: {
                    data.enforceInterface("com.soldelix.tonot.sdk.framework.IModuleCallback");
                    boolean _arg0;
                    // Booleans travel as an int, so any nonzero value reads as true; Proxy writes
                    // 1 or 0.
                    _arg0 = (0 != data.readInt());
                    this.onEnabledChanged(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDataReceived: {
                    data.enforceInterface("com.soldelix.tonot.sdk.framework.IModuleCallback");
                    SyncData _arg0;
                    // A leading int flag marks presence: 0 means the sender passed null, so
                    // implementations can receive a null SyncData; otherwise the object follows
                    // and its CREATOR rebuilds it.
                    if ((0 != data.readInt())) {
                        _arg0 = SyncData.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onDataReceived(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onProgress: {
                    data.enforceInterface("com.soldelix.tonot.sdk.framework.IModuleCallback");
                    // The read order, a long and then an int, must match the write order in
                    // Proxy.onProgress.
                    long _arg0 = data.readLong();
                    int _arg1 = data.readInt();
                    this.onProgress(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled here, including unknown ones, fall through to Binder's default
            // handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ModuleCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public void onEnabledChanged(boolean enabled) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.soldelix.tonot.sdk.framework.IModuleCallback");
                    _data.writeInt(((enabled) ? (1) : (0)));
                    // Flags of 0 make this a synchronous call that blocks until the remote
                    // onTransact returns.
                    mRemote.transact(Stub.TRANSACTION_onEnabledChanged, _data, _reply, 0);
                    // Stub writes no exception on success, so this returns normally then; an
                    // exception written by the remote side is rethrown here.
                    _reply.readException();
                } finally {
                    // Both Parcels are recycled even when transact throws, which returns them to
                    // the pool.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onDataReceived(SyncData data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.soldelix.tonot.sdk.framework.IModuleCallback");
                    if ((data != null)) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onDataReceived, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onProgress(long progress, int max) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.soldelix.tonot.sdk.framework.IModuleCallback");
                    _data.writeLong(progress);
                    _data.writeInt(max);
                    mRemote.transact(Stub.TRANSACTION_onProgress, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Each code is an offset from FIRST_CALL_TRANSACTION, and the 0, 1, 2 order must be the
         * same in every process that uses this interface.
         */
        static final int TRANSACTION_onEnabledChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onDataReceived = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onProgress = (IBinder.FIRST_CALL_TRANSACTION + 2);
    }
}
