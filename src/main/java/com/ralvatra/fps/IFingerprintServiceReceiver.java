/*
 * Binder IPC contract that delivers fingerprint events (enrol progress, acquisition,
 * authentication, errors, removals and captured images) from one process to a listener. The
 * receiving side extends Stub. Its onTransact checks the interface token, reads the arguments in
 * the order Proxy wrote them, and calls the matching abstract method. Callers get an
 * implementation through asInterface, which returns the local object when one is attached and
 * otherwise wraps the binder in Proxy. Proxy methods marshal their arguments into a Parcel and
 * send them one-way. For each transaction code, the Proxy writer and the onTransact reader must
 * agree on field order and types, so a change on one side must be mirrored on the other.
 */
package com.ralvatra.fps;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IFingerprintServiceReceiver extends IInterface {
    /**
     * Proxy sends every method here with FLAG_ONEWAY, so the call returns before the receiver
     * runs, and an exception thrown inside the receiver does not reach the caller.
     */
    void onAcquired(long deviceId, int acquiredInfo) throws RemoteException;

    void onAuthenticated(long deviceId, int fingerId) throws RemoteException;

    /**
     * bitmap may be null; Proxy writes a 0/1 presence flag ahead of it, and onTransact rebuilds
     * null when that flag is 0.
     */
    void onCaptureImage(Bitmap bitmap, int op) throws RemoteException;

    void onEnrollResult(int fingerId, int reason, int remaining) throws RemoteException;

    void onError(int error) throws RemoteException;

    void onRemoved(int fingerId) throws RemoteException;

    public static abstract class Stub extends Binder implements IFingerprintServiceReceiver {
        /**
         * Token written at the head of each request and checked by enforceInterface; it is also
         * the reply to INTERFACE_TRANSACTION, so both ends must use the same string.
         */
        private static final String DESCRIPTOR = "com.ralvatra.fps.IFingerprintServiceReceiver";
        /**
         * The codes that onTransact reads and Proxy passes to transact. They are not in declaration
         * order: onEnrollResult is 1.
         */
        static final int TRANSACTION_onAcquired = 2;
        static final int TRANSACTION_onAuthenticated = 3;
        static final int TRANSACTION_onCaptureImage = 6;
        static final int TRANSACTION_onEnrollResult = 1;
        static final int TRANSACTION_onError = 4;
        static final int TRANSACTION_onRemoved = 5;

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface in asInterface hand back this
            // object directly within the same process, with no parceling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. A binder with a local interface attached is returned
         * cast; any other binder gets a new Proxy wrapper, so repeated calls with a remote binder
         * create a new Proxy each time.
         */
        public static IFingerprintServiceReceiver asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IFingerprintServiceReceiver)) {
                return new Proxy(obj);
            }
            return (IFingerprintServiceReceiver) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case reads fields in exactly the order the matching Proxy method wrote them; for
         * example onEnrollResult reads fingerId, reason and remaining as three ints. Returning
         * true marks the code as handled. No reply is written for the callbacks because they are
         * one-way. Unknown codes fall through to Binder's default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            Bitmap bitmap;
            switch (code) {
                case TRANSACTION_onEnrollResult:
                    // enforceInterface throws a SecurityException when the token at the head of
                    // the parcel does not match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    onEnrollResult(data.readInt(), data.readInt(), data.readInt());
                    return true;
                case TRANSACTION_onAcquired:
                    data.enforceInterface(DESCRIPTOR);
                    onAcquired(data.readLong(), data.readInt());
                    return true;
                case TRANSACTION_onAuthenticated:
                    data.enforceInterface(DESCRIPTOR);
                    onAuthenticated(data.readLong(), data.readInt());
                    return true;
                case TRANSACTION_onError:
                    data.enforceInterface(DESCRIPTOR);
                    onError(data.readInt());
                    return true;
                case TRANSACTION_onRemoved:
                    data.enforceInterface(DESCRIPTOR);
                    onRemoved(data.readInt());
                    return true;
                case TRANSACTION_onCaptureImage:
                    data.enforceInterface(DESCRIPTOR);
                    // A nonzero flag means a parcelled Bitmap follows. The op int comes after the
                    // bitmap, so this order must match Proxy.onCaptureImage.
                    if (data.readInt() != 0) {
                        bitmap = Bitmap.CREATOR.createFromParcel(data);
                    } else {
                        bitmap = null;
                    }
                    onCaptureImage(bitmap, data.readInt());
                    return true;
                case IBinder.INTERFACE_TRANSACTION:
                    // Answers interface queries with the descriptor.
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side wrapper whose only state is the remote binder; it owns each Parcel it
         * obtains.
         */
        private static class Proxy implements IFingerprintServiceReceiver {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override
            public void onEnrollResult(int fingerId, int reason, int remaining) throws RemoteException {
                // Parcel.obtain takes a parcel from a pool. The finally block recycles it even
                // when transact throws.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(fingerId);
                    data.writeInt(reason);
                    data.writeInt(remaining);
                    // With FLAG_ONEWAY, transact returns without waiting for the receiver, which is
                    // why no reply parcel is passed.
                    this.mRemote.transact(Stub.TRANSACTION_onEnrollResult, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onAcquired(long deviceId, int acquiredInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeLong(deviceId);
                    data.writeInt(acquiredInfo);
                    this.mRemote.transact(Stub.TRANSACTION_onAcquired, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onAuthenticated(long deviceId, int fingerId) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeLong(deviceId);
                    data.writeInt(fingerId);
                    this.mRemote.transact(Stub.TRANSACTION_onAuthenticated, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onError(int error) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(error);
                    this.mRemote.transact(Stub.TRANSACTION_onError, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onRemoved(int fingerId) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(fingerId);
                    this.mRemote.transact(Stub.TRANSACTION_onRemoved, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onCaptureImage(Bitmap bitmap, int op) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Writes the presence flag that onTransact tests before it reads a Bitmap.
                    if (bitmap != null) {
                        data.writeInt(1);
                        // Flags of 0 request ordinary parcelling of the bitmap's contents.
                        bitmap.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(op);
                    this.mRemote.transact(Stub.TRANSACTION_onCaptureImage, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
