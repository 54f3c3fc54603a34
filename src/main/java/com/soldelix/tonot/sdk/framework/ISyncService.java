/*
 * Defines the binder contract between the app and the sync service. Stub is the service-side
 * receiver: it unpacks each incoming transaction and dispatches it to the implementation. Proxy is
 * the client-side object: it packs arguments into a Parcel and transacts with the remote binder.
 * Each call is identified by a numbered transaction code and guarded by the descriptor token. The
 * order of arguments and results written in Proxy must match the reads and writes in onTransact
 * exactly. asInterface chooses between the local object and a Proxy, so callers in the same
 * process skip marshalling.
 */
package com.soldelix.tonot.sdk.framework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the sync service.
 */
public interface ISyncService extends IInterface {

    /**
     * Send address to the sync service.
     *
     * @param address The address to be sent
     */
    void sendAddress(String address) throws RemoteException;

    /**
     * Sends address and password as two strings, in that order.
     */
    void sendPairInfo(String address, String password) throws RemoteException;

    /**
     * Sends the address as one string; SyncManager queues this call while unbound.
     */
    void connectDevice(String address) throws RemoteException;

    /**
     * Sends the host string followed by the int port.
     */
    void connectSocket(String host, int port) throws RemoteException;

    /**
     * Returns the remote boolean, which travels as a non-zero int.
     */
    boolean isReady() throws RemoteException;

    /**
     * Disconnect the device.
     */
    void disconnect() throws RemoteException;

    /**
     * Returns the remote boolean, which travels as a non-zero int; SyncManager maps any failure to
     * false.
     */
    boolean isConnected() throws RemoteException;

    /**
     * Return information of the sync service.
     *
     * @return Information of the sync service
     */
    String getInfo() throws RemoteException;

    /**
     * Register a module with its callback.
     *
     * @param name     The name of the module to be registered
     * @param callback The callback of a module {@link ModuleCallback} implementation
     * @return True if it is registered successfully, false otherwise
     */
    boolean registerModule(String name, ModuleCallback callback) throws RemoteException;

    /**
     * Send a {@link SyncData}.
     *
     * @param data The data to be sent
     * @return true if it was sent successfully, false otherwise
     */
    boolean sendData(SyncData data) throws RemoteException;

    /**
     * The descriptor "com.soldelix.tonot.sdk.framework.ISyncService" is this interface's full name.
     * Both sides must use that exact string, or enforceInterface rejects the call.
     */
    abstract class Stub extends Binder implements ISyncService {

        /**
         * Registers this object so that callers in the same process get it back directly from
         * asInterface.
         */
        public Stub() {
            this.attachInterface(this, "com.soldelix.tonot.sdk.framework.ISyncService");
        }

        /**
         * Cast an IBinder object into an ISyncService interface, generating a proxy if needed.
         */
        public static ISyncService asInterface(IBinder obj) {
            // A null binder gives null, which SyncManager treats as not bound.
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns non-null only when the binder lives in this process and
            // was attached under this descriptor.
            IInterface iin = obj
                    .queryLocalInterface("com.soldelix.tonot.sdk.framework.ISyncService");
            // An object attached under the same descriptor that does not implement ISyncService
            // fails the instanceof check and falls through to a Proxy.
            if (((iin != null) && (iin instanceof ISyncService))) {
                return ((ISyncService) iin);
            }
            // A remote binder gets a new Proxy on every call; the Proxy holds nothing but the
            // binder reference.
            return new ISyncService.Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            // Stub is its own binder, so the local object and the binder it hands out are the same
            // instance.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Argument reads mirror the Proxy writes one for one. A new method needs a new code
            // plus matching cases on both sides.
            switch (code) {
                // INTERFACE_TRANSACTION is the framework's query for the descriptor, so it is
                // answered before any token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.soldelix.tonot.sdk.framework.ISyncService");
                    return true;
                }
                case TRANSACTION_sendAddress: {
                    // enforceInterface reads the token written by writeInterfaceToken and throws
                    // SecurityException when it does not match, so it must be the first read in
                    // every case.
                    data.enforceInterface("com.soldelix.tonot.sdk.framework.ISyncService");
                    String _arg0;
                    _arg0 = data.readString();
                    this.sendAddress(_arg0);
                    // writeNoException writes the marker that readException reads on the Proxy
                    // side to decide whether to throw.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendPairInfo: {
                    data.enforceInterface("com.soldelix.tonot.sdk.framework.ISyncService");
                    // The two reads take address and then password. Swapping the order in either
                    // Stub or Proxy would pass each value as the other with no error.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    this.sendPairInfo(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_connectDevice: {
                    data.enforceInterface("com.soldelix.tonot.sdk.framework.ISyncService");
                    String _arg0;
                    _arg0 = data.readString();
                    this.connectDevice(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_connectSocket: {
                    data.enforceInterface("com.soldelix.tonot.sdk.framework.ISyncService");
                    // The host is read as a string before the port is read as an int, the same
                    // order connectSocket writes them.
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    this.connectSocket(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isReady: {
                    data.enforceInterface("com.soldelix.tonot.sdk.framework.ISyncService");
                    // The reply holds the exception marker first, then the result. The Proxy reads
                    // them in that same order.
                    boolean _result = this.isReady();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_disconnect: {
                    data.enforceInterface("com.soldelix.tonot.sdk.framework.ISyncService");
                    // disconnect returns nothing, so the reply holds only the no-exception marker.
                    this.disconnect();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isConnected: {
                    data.enforceInterface("com.soldelix.tonot.sdk.framework.ISyncService");
                    boolean _result = this.isConnected();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_getInfo: {
                    data.enforceInterface("com.soldelix.tonot.sdk.framework.ISyncService");
                    String _result = this.getInfo();
                    reply.writeNoException();
                    // A null string from getInfo is written as the null marker, and the Proxy's
                    // readString gives null back.
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_registerModule: {
                    data.enforceInterface("com.soldelix.tonot.sdk.framework.ISyncService");
                    String _arg0;
                    _arg0 = data.readString();
                    ModuleCallback _arg1;
                    // The callback comes back through ModuleCallback.Stub.asInterface. A null
                    // binder gives a null callback, and a same-process binder gives the original
                    // object.
                    _arg1 = ModuleCallback.Stub.asInterface(data
                            .readStrongBinder());
                    // Whatever the implementation returns goes back to the caller as 1 or 0.
                    boolean _result = this.registerModule(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_sendData: {
                    data.enforceInterface("com.soldelix.tonot.sdk.framework.ISyncService");
                    SyncData _arg0;
                    // 0 marks a null SyncData; anything else means the parceled data follows.
                    if ((0 != data.readInt())) {
                        // createFromParcel reads the fields in the order SyncData.writeToParcel
                        // wrote them.
                        _arg0 = SyncData.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // The implementation receives null when the client passed null.
                    boolean _result = this.sendData(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
            }
            // Codes not handled above go to Binder.onTransact, which handles the framework's own
            // codes and returns false for anything else.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Wire codes run from sendAddress (FIRST_CALL_TRANSACTION + 0) to sendData (+ 9). Both
         * processes must agree on this numbering.
         */
        static final int TRANSACTION_sendAddress = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_sendPairInfo = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_connectDevice = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_connectSocket = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_isReady = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_disconnect = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_isConnected = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_getInfo = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_registerModule = (IBinder.FIRST_CALL_TRANSACTION + 8);
        /**
         * A method added after sendData would take +10, so the existing codes keep their numbers.
         */
        static final int TRANSACTION_sendData = (IBinder.FIRST_CALL_TRANSACTION + 9);

        /**
         * Client side. Each method writes the descriptor and arguments, transacts with flags 0
         * (blocking), and rethrows any remote exception.
         */
        private static class Proxy implements ISyncService {
            /**
             * The remote binder. Every call goes through its transact, and asBinder hands it out
             * unchanged.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public void sendAddress(String address) throws RemoteException {
                // obtain takes both parcels from a shared pool. Neither may be touched after the
                // finally block returns them, since another caller may already be reusing them.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must come first, because onTransact's enforceInterface reads it
                    // before any argument.
                    _data.writeInterfaceToken("com.soldelix.tonot.sdk.framework.ISyncService");
                    _data.writeString(address);
                    mRemote.transact(Stub.TRANSACTION_sendAddress, _data, _reply, 0);
                    // readException rethrows what the service side wrote, such as a
                    // SecurityException from a token mismatch, and returns normally when the
                    // marker says there was none.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendPairInfo(String address, String password) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.soldelix.tonot.sdk.framework.ISyncService");
                    _data.writeString(address);
                    // password follows address, the order in which Stub reads them.
                    _data.writeString(password);
                    mRemote.transact(Stub.TRANSACTION_sendPairInfo, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void connectDevice(String address) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.soldelix.tonot.sdk.framework.ISyncService");
                    _data.writeString(address);
                    mRemote.transact(Stub.TRANSACTION_connectDevice, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void connectSocket(String host, int port) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.soldelix.tonot.sdk.framework.ISyncService");
                    _data.writeString(host);
                    // Any int, including a negative one, is passed through unchanged.
                    _data.writeInt(port);
                    mRemote.transact(Stub.TRANSACTION_connectSocket, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isReady() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.soldelix.tonot.sdk.framework.ISyncService");
                    mRemote.transact(Stub.TRANSACTION_isReady, _data, _reply, 0);
                    // The exception marker must be consumed before the result, or readInt would
                    // read the marker instead.
                    _reply.readException();
                    // Any non-zero int counts as true, though the Stub only ever writes 1 or 0.
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void disconnect() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.soldelix.tonot.sdk.framework.ISyncService");
                    mRemote.transact(Stub.TRANSACTION_disconnect, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isConnected() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.soldelix.tonot.sdk.framework.ISyncService");
                    mRemote.transact(Stub.TRANSACTION_isConnected, _data, _reply, 0);
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getInfo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.soldelix.tonot.sdk.framework.ISyncService");
                    mRemote.transact(Stub.TRANSACTION_getInfo, _data, _reply, 0);
                    _reply.readException();
                    // Gives null when the service returned null.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean registerModule(String name, ModuleCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.soldelix.tonot.sdk.framework.ISyncService");
                    _data.writeString(name);
                    // A null callback is written as a null binder, which the receiving side turns
                    // back into null.
                    IBinder callbackBinder = null;
                    // Calling asBinder on a null callback would throw before any transaction, so
                    // null is checked first.
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    // Passing the binder itself lets the service call into this process through
                    // ModuleCallback.
                    _data.writeStrongBinder(callbackBinder);
                    mRemote.transact(Stub.TRANSACTION_registerModule, _data, _reply, 0);
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean sendData(SyncData data) throws RemoteException {
                // A large SyncData can make transact throw TransactionTooLargeException.
                // SyncManager.sendData catches that and splits the payload.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.soldelix.tonot.sdk.framework.ISyncService");
                    if ((data != null)) {
                        // The leading 1 or 0 tells the Stub whether a body follows to pass to
                        // CREATOR. Flags 0 means the data is written as an argument, not as a
                        // return value.
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_sendData, _data, _reply, 0);
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    // Recycled in finally, so the pool gets both parcels back on every path.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
