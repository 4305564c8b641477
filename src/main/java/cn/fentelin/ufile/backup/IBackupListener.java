/*
 * Binder interface that reports backup events across processes: backup start and finish, progress
 * entities, the number of differing files, and monitor start and stop. Stub turns incoming
 * transactions into calls on a local implementation, and Proxy turns calls into Parcels sent
 * through a remote IBinder. Both sides must agree on the descriptor token and the TRANSACTION_
 * codes, and Proxy must write each call's arguments in the order Stub reads them. asInterface
 * chooses between the local object and a Proxy, and a process-wide default implementation can take
 * over calls that the remote side does not handle.
 */
package cn.fentelin.ufile.backup;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 备份监听
 * 备份进度
 */
public interface IBackupListener extends IInterface {
    /**
     * 通知备份开始
     *
     * @throws RemoteException
     */
    void onNotifyBackupStarted() throws RemoteException;

    /**
     * 进度回调
     *
     * @param progressEntity
     * @throws RemoteException
     */
    void onNotifyProgress(ProgressEntity progressEntity) throws RemoteException;

    /**
     * 通知备份结束
     *
     * @throws RemoteException
     */
    void onNotifyBackupFinished() throws RemoteException;

    /**
     * 通知列表长度
     *
     * @param sum
     * @throws RemoteException
     */
    void onNotifyDifFiles(int sum) throws RemoteException;

    /**
     * The monitor notifications carry no arguments and use the transaction codes
     * FIRST_CALL_TRANSACTION + 4 and + 5.
     */
    void onNotifyMonitorStarted()  throws RemoteException;

    void onNotifyMonitorStopped() throws RemoteException;

        /**
         * Local-side IPC implementation stub class.
         */
        public static abstract class Stub extends Binder implements IBackupListener {
            /**
             * Token that every Proxy call writes first and that Stub checks with enforceInterface;
             * asInterface also uses it as the key for queryLocalInterface.
             */
            private static final String DESCRIPTOR = "cn.fentelin.ufile.backup.IBackupListener";
        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process finds it.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Cast an IBinder object into an cn.fentelin.ufile.backup.IBackupListener interface,
         * generating a proxy if needed.
         */
        public static IBackupListener asInterface(IBinder obj) {
            // A null binder yields a null listener rather than a Proxy wrapped around null.
            if ((obj == null)) {
                return null;
            }
            // When the binder lives in this process and a Stub attached it, the object itself is
            // returned and calls skip parceling; otherwise each call goes through a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IBackupListener))) {
                return ((IBackupListener) iin);
            }
            return new IBackupListener.Stub.Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                // Answers the framework's descriptor query without calling the implementation.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_onNotifyBackupStarted: {
                    // Rejects a Parcel whose leading token is not DESCRIPTOR;
                    // Parcel.enforceInterface throws SecurityException in that case.
                    data.enforceInterface(descriptor);
                    this.onNotifyBackupStarted();
                    // Marks the reply as successful, so the caller's readException returns
                    // normally.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onNotifyDifFiles: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.onNotifyDifFiles(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onNotifyProgress: {
                    data.enforceInterface(descriptor);
                    ProgressEntity _arg0;
                    // A leading 1 means a ProgressEntity follows and 0 means null was sent,
                    // mirroring how Proxy.onNotifyProgress writes the argument.
                    if ((0 != data.readInt())) {
                        _arg0 = ProgressEntity.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onNotifyProgress(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onNotifyBackupFinished: {
                    data.enforceInterface(descriptor);
                    this.onNotifyBackupFinished();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onNotifyMonitorStarted: {
                    data.enforceInterface(descriptor);
                    this.onNotifyMonitorStarted();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onNotifyMonitorStopped: {
                    data.enforceInterface(descriptor);
                    this.onNotifyMonitorStopped();
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed above go to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Installs the fallback that every Proxy in this process uses when transact returns false.
         * A null impl returns false and leaves nothing set; once a fallback is set, any further
         * call throws, even one passing null.
         */
        public static boolean setDefaultImpl(IBackupListener impl) {
            // Only one user of this interface can use this function
            // at a time. This is a heuristic to detect if two different
            // users in the same process use this function.
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Returns null until setDefaultImpl has stored a non-null implementation.
         */
        public static IBackupListener getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        private static class Proxy implements IBackupListener {
            /**
             * Static, so all Proxy instances in the process share one fallback.
             */
            public static IBackupListener sDefaultImpl;
                /**
                 * Binder of the remote listener; every call is sent through it.
                 */
                private IBinder mRemote;

                Proxy(IBinder remote) {
                    mRemote = remote;
                }

                @Override
                public IBinder asBinder() {
                    // Returns the remote binder, not this Proxy, so passing the listener on
                    // forwards the original Binder.
                    return mRemote;
                }

                public String getInterfaceDescriptor() {
                    return DESCRIPTOR;
                }

                /**
                 * 通知备份开始
                 *
                 * @throws RemoteException
                 */
                @Override
                public void onNotifyBackupStarted() throws RemoteException {
                    // The request and reply Parcels come from the pool and are recycled in
                    // finally, even when transact or readException throws.
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        // Flags 0 make this a blocking two-way call. A false status means the
                        // remote side did not handle the code; the default implementation, if one
                        // is set, then runs locally and the reply is not read.
                        boolean _status = mRemote.transact(Stub.TRANSACTION_onNotifyBackupStarted, _data, _reply, 0);
                        if (!_status && IBackupListener.Stub.getDefaultImpl() != null) {
                            getDefaultImpl().onNotifyBackupStarted();
                            return;
                        }
                        // Rethrows on this side any exception that the remote Stub wrote into the
                        // reply.
                        _reply.readException();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                }

                /**
                 * 通知列表长度
                 *
                 * @param sum
                 * @throws RemoteException
                 */
                @Override
                public void onNotifyDifFiles(int sum) throws RemoteException {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        // The sum goes right after the token, matching the readInt in Stub's
                        // onNotifyDifFiles case.
                        _data.writeInt(sum);
                        boolean _status = mRemote.transact(Stub.TRANSACTION_onNotifyDifFiles, _data, _reply, 0);
                        if (!_status && IBackupListener.Stub.getDefaultImpl() != null) {
                            getDefaultImpl().onNotifyDifFiles(sum);
                            return;
                        }
                        _reply.readException();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                }

                /**
                 * 进度回调
                 *
                 * @param progressEntity
                 * @throws RemoteException
                 */
                @Override
                public void onNotifyProgress(ProgressEntity progressEntity) throws RemoteException {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        // Null is sent as a single 0; otherwise a 1 goes first, then the entity's
                        // own fields, which Stub reads back with ProgressEntity.CREATOR.
                        if ((progressEntity != null)) {
                            _data.writeInt(1);
                            progressEntity.writeToParcel(_data, 0);
                        } else {
                            _data.writeInt(0);
                        }
                        boolean _status = mRemote.transact(Stub.TRANSACTION_onNotifyProgress, _data, _reply, 0);
                        if (!_status && IBackupListener.Stub.getDefaultImpl() != null) {
                            getDefaultImpl().onNotifyProgress(progressEntity);
                            return;
                        }
                        _reply.readException();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                }

                /**
                 * 通知备份结束
                 *
                 * @throws RemoteException
                 */
                @Override
                public void onNotifyBackupFinished() throws RemoteException {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        boolean _status = mRemote.transact(Stub.TRANSACTION_onNotifyBackupFinished, _data, _reply, 0);
                        if (!_status && IBackupListener.Stub.getDefaultImpl() != null) {
                            getDefaultImpl().onNotifyBackupFinished();
                            return;
                        }
                        _reply.readException();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                }

                /**
                 * Follows the same pattern as the other argument-free calls; only the transaction
                 * code differs.
                 */
                @Override
                public void onNotifyMonitorStarted() throws RemoteException{
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        boolean _status = mRemote.transact(Stub.TRANSACTION_onNotifyMonitorStarted, _data, _reply, 0);
                        if (!_status && IBackupListener.Stub.getDefaultImpl() != null) {
                            getDefaultImpl().onNotifyMonitorStarted();
                            return;
                        }
                        _reply.readException();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                }

                @Override
                public void onNotifyMonitorStopped() throws RemoteException{
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        boolean _status = mRemote.transact(Stub.TRANSACTION_onNotifyMonitorStopped, _data, _reply, 0);
                        if (!_status && IBackupListener.Stub.getDefaultImpl() != null) {
                            getDefaultImpl().onNotifyMonitorStopped();
                            return;
                        }
                        _reply.readException();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                }
            }

            /**
             * Each code is a fixed offset from FIRST_CALL_TRANSACTION, and the offsets need not
             * follow the order in which the methods are declared: onNotifyDifFiles is + 1 and
             * onNotifyProgress is + 2. Stub and Proxy must use the same values.
             */
            static final int TRANSACTION_onNotifyBackupStarted = (IBinder.FIRST_CALL_TRANSACTION + 0);
            static final int TRANSACTION_onNotifyDifFiles = (IBinder.FIRST_CALL_TRANSACTION + 1);
            static final int TRANSACTION_onNotifyProgress = (IBinder.FIRST_CALL_TRANSACTION + 2);
            static final int TRANSACTION_onNotifyBackupFinished = (IBinder.FIRST_CALL_TRANSACTION + 3);
            static final int TRANSACTION_onNotifyMonitorStarted = (IBinder.FIRST_CALL_TRANSACTION + 4);
            static final int TRANSACTION_onNotifyMonitorStopped=(IBinder.FIRST_CALL_TRANSACTION + 5);
        }

    /**
     * Member classes of an interface are implicitly public and static, so this no-op
     * implementation can be created without an outer instance, for example as the argument to
     * setDefaultImpl. Its asBinder returns null, so it has no Binder to pass to another process.
     */
    class Default implements IBackupListener{
        @Override
        public void onNotifyBackupStarted() throws RemoteException {

        }

        @Override
        public void onNotifyProgress(ProgressEntity progressEntity) throws RemoteException {

        }

        @Override
        public void onNotifyBackupFinished() throws RemoteException {

        }

        @Override
        public void onNotifyDifFiles(int sum) throws RemoteException {

        }

        @Override
        public void onNotifyMonitorStarted() throws RemoteException {

        }

        @Override
        public void onNotifyMonitorStopped() throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

}
