/*
 * Defines the Binder contract of the fingerprint service: verify, enrol, delete and query calls
 * keyed by a caller token, plus sensor initialisation and a mode setting. A client gets an
 * IFingerprintService from asInterface, which hands back the service object itself when the binder
 * is local and a Proxy around it otherwise. Proxy writes the interface token and then each
 * argument, in declared order, into a pooled Parcel, transacts with a fixed code and reads the
 * reply. On the service side, Stub.onTransact checks the token, reads the arguments back in the
 * same order, calls the abstract method the service implements and writes the reply. The
 * transaction codes and the argument order together form the wire format both sides share, so a
 * change on one side must be made on the other.
 */
package com.ralvatra.fps;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Calls into the fingerprint service over Binder. Every proxy call is two-way: the caller waits
 * for the service and reads its reply, which carries any exception and query's result.
 */
public interface IFingerprintService extends IInterface {
    /**
     * The call returns once the service's own startVerify returns; the verify's outcomes reach
     * receiver later through its callbacks, not through the reply, which carries only an exception
     * if one was thrown.
     */
    void startVerify(IBinder token, int op_flag, IFingerprintServiceReceiver receiver) throws RemoteException;

    void stopVerify(IBinder token) throws RemoteException;

    /**
     * size travels as a separate int, and neither Proxy nor Stub checks it against payload.length.
     * A null payload is written by writeCharArray as length -1, and createCharArray turns that
     * back into null.
     */
    void init(char payload[], int size, int width, int height,
            int finger_number, int templates_number, int max_templates) throws RemoteException;

    void startEnroll(IBinder token, int fpId, IFingerprintServiceReceiver receiver) throws RemoteException;

    void stopEnroll(IBinder token) throws RemoteException;

    void delete(IBinder token, int fpId, IFingerprintServiceReceiver receiver) throws RemoteException;

    /**
     * The only call with a result. Proxy reads the int after the exception header, so an exception
     * thrown by the service surfaces before any result is read.
     */
    int query(IBinder token, int fpId) throws RemoteException;

    void setSensorMode(IBinder token, int cmd, int data) throws RemoteException;

    public static abstract class Stub extends Binder implements IFingerprintService {
        /**
         * Written first into every request by Proxy and checked by enforceInterface in onTransact.
         * It is also the key under which attachInterface registers the local object, so
         * asInterface finds that object only when this string matches.
         */
        private static final String DESCRIPTOR = "com.ralvatra.fps.IFingerprintService";
        /**
         * The codes that onTransact reads and Proxy passes to transact.
         */
        static final int TRANSACTION_startVerify = 1;
        /**
         * These numbers are part of the wire format: renumbering one side without the other sends
         * a request to the wrong case, which then reads the wrong arguments.
         */
        static final int TRANSACTION_stopVerify = 2;
        static final int TRANSACTION_init = 3;
        static final int TRANSACTION_startEnroll = 4;
        static final int TRANSACTION_stopEnroll = 5;
        static final int TRANSACTION_delete = 6;
        static final int TRANSACTION_query = 7;
        static final int TRANSACTION_setSensorMode = 8;

        /**
         * Registers this object under DESCRIPTOR so that queryLocalInterface on its own binder
         * returns it. Without this, asInterface would wrap even a same-process service in a Proxy,
         * and every call would be marshalled.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. A binder from the same process returns its local object
         * directly; any other binder is wrapped in a Proxy.
         */
        public static IFingerprintService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from another process holds no local interface, so this gives null there.
            // The instanceof check also sends to a Proxy any object attached under this descriptor
            // that does not implement the interface.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IFingerprintService)) {
                return new Proxy(obj);
            }
            return (IFingerprintService) iin;
        }

        /**
         * The service object is its own binder, while Proxy.asBinder returns the remote binder it
         * wraps; either way asBinder yields something that can be written to a Parcel.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs on the service side for each incoming call. data starts at the interface token,
         * which enforceInterface reads and checks before any argument, throwing SecurityException
         * when the token does not match. Returning true tells Binder that the code was handled and
         * reply is complete.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_startVerify:
                    // Arguments must be read in the same order and width as Proxy writes them. A
                    // receiver crosses as its binder.
                    data.enforceInterface(DESCRIPTOR);
                    startVerify(data.readStrongBinder(), data.readInt(),
                            IFingerprintServiceReceiver.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stopVerify:
                    data.enforceInterface(DESCRIPTOR);
                    stopVerify(data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_init:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the reads follow the order Proxy
                    // wrote: the char array, then size, width, height, finger_number,
                    // templates_number and max_templates. Swapping two of these reads would
                    // silently exchange their values.
                    init(data.createCharArray(), data.readInt(), data.readInt(), data.readInt(),
                            data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_startEnroll:
                    data.enforceInterface(DESCRIPTOR);
                    startEnroll(data.readStrongBinder(), data.readInt(),
                            IFingerprintServiceReceiver.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stopEnroll:
                    data.enforceInterface(DESCRIPTOR);
                    stopEnroll(data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_delete:
                    data.enforceInterface(DESCRIPTOR);
                    delete(data.readStrongBinder(), data.readInt(),
                            IFingerprintServiceReceiver.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_query:
                    data.enforceInterface(DESCRIPTOR);
                    // The result follows the no-exception marker in the reply.
                    int result = query(data.readStrongBinder(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case TRANSACTION_setSensorMode:
                    data.enforceInterface(DESCRIPTOR);
                    // cmd is read before data, matching Proxy's writeInt(cmd) followed by
                    // writeInt(data).
                    setSensorMode(data.readStrongBinder(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                // Answers descriptor queries so callers can check which interface this binder
                // implements.
                case IBinder.INTERFACE_TRANSACTION:
                    // There is no writeNoException here: the reply holds only the string, which is
                    // exactly what a descriptor query reads.
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes go to Binder, which reports them as not handled.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * The client side for a binder in another process. It keeps no state but mRemote, and each
         * call obtains its own Parcels, so calls do not share buffers.
         */
        private static class Proxy implements IFingerprintService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Not part of IFingerprintService; it gives the same descriptor that the service side
             * checks.
             */
            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override
            public void startVerify(IBinder token, int op_flag, IFingerprintServiceReceiver receiver) throws RemoteException {
                // Both parcels come from Parcel's pool and go back to it in finally, even when
                // transact or readException throws; neither may be touched after recycle.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must come first, because the service's enforceInterface reads it
                    // before any argument.
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeStrongBinder(token);
                    data.writeInt(op_flag);
                    // A receiver crosses as its binder, or null.
                    data.writeStrongBinder(receiver != null ? receiver.asBinder() : null);
                    // Flags 0 make the call two-way: transact waits for the service, and readException
                    // rethrows what it threw.
                    this.mRemote.transact(Stub.TRANSACTION_startVerify, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopVerify(IBinder token) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeStrongBinder(token);
                    this.mRemote.transact(Stub.TRANSACTION_stopVerify, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void init(char payload[], int size, int width, int height,
                    int finger_number, int templates_number, int max_templates) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Writes the array's length and then its chars. The six ints follow in the
                    // order onTransact reads them.
                    data.writeCharArray(payload);
                    data.writeInt(size);
                    data.writeInt(width);
                    data.writeInt(height);
                    data.writeInt(finger_number);
                    data.writeInt(templates_number);
                    data.writeInt(max_templates);
                    this.mRemote.transact(Stub.TRANSACTION_init, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startEnroll(IBinder token, int fpId, IFingerprintServiceReceiver receiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeStrongBinder(token);
                    data.writeInt(fpId);
                    data.writeStrongBinder(receiver != null ? receiver.asBinder() : null);
                    this.mRemote.transact(Stub.TRANSACTION_startEnroll, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopEnroll(IBinder token) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeStrongBinder(token);
                    this.mRemote.transact(Stub.TRANSACTION_stopEnroll, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void delete(IBinder token, int fpId, IFingerprintServiceReceiver receiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeStrongBinder(token);
                    data.writeInt(fpId);
                    data.writeStrongBinder(receiver != null ? receiver.asBinder() : null);
                    this.mRemote.transact(Stub.TRANSACTION_delete, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int query(IBinder token, int fpId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeStrongBinder(token);
                    data.writeInt(fpId);
                    this.mRemote.transact(Stub.TRANSACTION_query, data, reply, 0);
                    reply.readException();
                    // readInt runs before the finally block recycles reply, so the value is taken
                    // while the parcel is still valid.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setSensorMode(IBinder token, int cmd, int data) throws RemoteException {
                // data is taken by the argument here, so the outgoing parcel is named parcel.
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(Stub.DESCRIPTOR);
                    parcel.writeStrongBinder(token);
                    parcel.writeInt(cmd);
                    parcel.writeInt(data);
                    this.mRemote.transact(Stub.TRANSACTION_setSensorMode, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
        }
    }
}
