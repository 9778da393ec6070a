/*
 * Binder interface with two calls, mountDevice and unmountDevice, each taking a device root path
 * and a timeout and returning an int status. Stub is the receiving side: onTransact reads the
 * arguments for each transaction code, calls the abstract method and writes the result. Proxy is
 * the calling side: it writes an interface token, the string and the long, transacts, then reads
 * an exception header and the int. asInterface returns the local Stub in the same process and
 * otherwise wraps the binder in a Proxy. Both sides must keep the same descriptor, transaction
 * codes and read/write order.
 */
package com.prinetix.touchpomarketplace;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IStorageMountService extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IStorageMountService {
        /**
         * Written as the interface token by every Proxy call and checked by enforceInterface in
         * onTransact, so both sides must use this exact string.
         */
        private static final String DESCRIPTOR = "com.prinetix.touchpomarketplace.IStorageMountService";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering here lets queryLocalInterface in asInterface return this object directly
            // to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.prinetix.touchpomarketplace.IStorageMountService interface,
         * generating a proxy if needed.
         */
        public static IStorageMountService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A local match skips parceling altogether; only a binder from another process gets a
            // Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IStorageMountService))) {
                return ((IStorageMountService) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answered without enforceInterface, because this query only asks which descriptor
                // the binder serves.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_mountDevice: {
                    // Arguments are read in the order Proxy writes them, string then long;
                    // swapping them would misread both values.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    long _arg1;
                    _arg1 = data.readLong();
                    int _result = this.mountDevice(_arg0, _arg1);
                    // The empty exception header must come before the result, because Proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_unmountDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    long _arg1;
                    _arg1 = data.readLong();
                    int _result = this.unmountDevice(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IStorageMountService {
            /**
             * Static, so one fallback is shared by all proxies; it is used only when transact
             * returns false.
             */
            public static IStorageMountService sDefaultImpl;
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
            public int mountDevice(String deviceRoot, long timeout) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(deviceRoot);
                    _data.writeLong(timeout);
                    // Flags 0 make this a blocking two-way call. If transact returns false and a
                    // default implementation is set, that implementation answers instead;
                    // otherwise the reply is read as usual.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_mountDevice, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().mountDevice(deviceRoot, timeout);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    // Both parcels are recycled on every exit, including the early fallback return
                    // and thrown exceptions.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int unmountDevice(String deviceRoot, long timeout) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(deviceRoot);
                    _data.writeLong(timeout);
                    // Same layout as mountDevice, differing only in the transaction code, so Stub
                    // routes it to unmountDevice.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_unmountDevice, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().unmountDevice(deviceRoot, timeout);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * Codes start at FIRST_CALL_TRANSACTION and count up in declaration order; a new method
         * needs the next free number on both sides.
         */
        static final int TRANSACTION_mountDevice = (FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_unmountDevice = (FIRST_CALL_TRANSACTION + 1);

        /**
         * Can be set only once: a second call after a successful one throws, while passing null
         * returns false and leaves the fallback unset.
         */
        public static boolean setDefaultImpl(IStorageMountService impl) {
            if ((Proxy.sDefaultImpl != null)) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if ((impl != null)) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IStorageMountService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Status codes for the two calls: 0 for success and negative values from -40001 to -40007 for
     * the named failures.
     */
    public static final int RESULT_OK = 0;

    public static final int RESULT_INVALID_PATH = -40001;

    public static final int RESULT_INVALID_TIMEOUT = -40002;

    public static final int RESULT_UNKNOWN_PACKAGE = -40003;

    public static final int RESULT_PACKAGE_NOT_ALLOWED = -40004;

    public static final int RESULT_MOUNT_UNMOUNT_ERROR = -40005;

    public static final int RESULT_TIMEOUT = -40006;

    public static final int RESULT_MOUNT_UNMOUNT_FAILED_CHECK_AGAIN = -40007;

    public int mountDevice(String deviceRoot, long timeout) throws RemoteException;

    public int unmountDevice(String deviceRoot, long timeout) throws RemoteException;

    /**
     * No-op implementation that returns 0 from both calls and has no binder; it can be passed to
     * setDefaultImpl as a fallback.
     */
    class Default implements IStorageMountService {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public int mountDevice(String deviceRoot, long timeout) throws RemoteException {
            return 0;
        }

        @Override
        public int unmountDevice(String deviceRoot, long timeout) throws RemoteException {
            return 0;
        }
    }
}
