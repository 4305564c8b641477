/*
 * Declares the backup service calls and carries them across a binder. Stub is the service side:
 * asInterface returns it directly in the same process or wraps a remote binder in Proxy, and
 * onTransact turns each incoming code back into a method call. Proxy is the client side: for each
 * method it writes the interface token and the arguments in a fixed order, and it reads the reply
 * in the order onTransact writes it. Both sides share DESCRIPTOR and the numbering of the
 * transaction codes, so a change to either must be made on both.
 */
package cn.fentelin.ufile.backup;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * 备份服务接口
 * type: 0 = photo, 1 = video, 2 = file
 */
public interface IBackupService extends IInterface {
    boolean startAutoBackup(int type) throws RemoteException;

    boolean stopAutoBackup(int type) throws RemoteException;

    boolean getIsInAutoBackup(int type) throws RemoteException;

    boolean getIsInBackup(int type) throws RemoteException;

    ProgressEntity getBackupProgress(int type) throws RemoteException;

    boolean doFullBackup(int type) throws RemoteException;

    boolean stopCurrentBackupTask(int type) throws RemoteException;

    void modifyMonitorDirectories(int type, Map directories) throws RemoteException;

    void modifyBackupPath(BackupPathEntity backupPathEntity) throws RemoteException;

    void removeBackupPath() throws RemoteException;

    void registerListener(int type, IBackupListener listener) throws RemoteException;

    void unregisterListener(int type, IBackupListener listener) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IBackupService {
        /**
         * Written first by every Proxy call and checked by enforceInterface before any argument is
         * read; a mismatch makes the call throw instead of reading data meant for another
         * interface.
         */
        private static final String DESCRIPTOR = "cn.fentelin.ufile.backup.IBackupService";

        /**
         * Consecutive codes. The range check in onTransact uses the first and the last, so a new
         * method needs a code at the end of the run or a wider check.
         */
        static final int TRANSACTION_startAutoBackup = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_stopAutoBackup = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getIsInAutoBackup = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getIsInBackup = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getBackupProgress = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_doFullBackup = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_stopCurrentBackupTask = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_modifyMonitorDirectories = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_modifyBackupPath = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_removeBackupPath = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_registerListener = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_unregisterListener = (IBinder.FIRST_CALL_TRANSACTION + 11);

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
            // returns it and no parcel is used.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. Example: a binder from a service in the same process yields
         * this Stub itself, and one from another process yields a new Proxy around it.
         */
        public static IBackupService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IBackupService) {
                return (IBackupService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's descriptor query with the token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the range go to Binder's own handling.
            if (code < TRANSACTION_startAutoBackup || code > TRANSACTION_unregisterListener) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // Methods that return a boolean only set this and break to the common tail; the others
            // write their own reply and return.
            boolean _result = false;
            switch (code) {
                case TRANSACTION_startAutoBackup:
                    _result = this.startAutoBackup(data.readInt());
                    break;
                case TRANSACTION_stopAutoBackup:
                    _result = this.stopAutoBackup(data.readInt());
                    break;
                case TRANSACTION_getIsInAutoBackup:
                    _result = this.getIsInAutoBackup(data.readInt());
                    break;
                case TRANSACTION_getIsInBackup:
                    _result = this.getIsInBackup(data.readInt());
                    break;
                case TRANSACTION_getBackupProgress: {
                    ProgressEntity _progress = this.getBackupProgress(data.readInt());
                    // The no-exception marker comes first, then a 1 or 0 presence flag, then the
                    // entity; Proxy.getBackupProgress reads them in that order.
                    reply.writeNoException();
                    if (_progress != null) {
                        reply.writeInt(1);
                        _progress.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_doFullBackup:
                    _result = this.doFullBackup(data.readInt());
                    break;
                case TRANSACTION_stopCurrentBackupTask:
                    _result = this.stopCurrentBackupTask(data.readInt());
                    break;
                case TRANSACTION_modifyMonitorDirectories: {
                    int _type = data.readInt();
                    // The map is read with this class's loader so that values of app classes can
                    // be rebuilt.
                    this.modifyMonitorDirectories(_type, data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_modifyBackupPath:
                    // A 0 flag stands for a null entity, matching the flag Proxy.modifyBackupPath
                    // writes.
                    this.modifyBackupPath(0 != data.readInt() ? BackupPathEntity.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_removeBackupPath:
                    this.removeBackupPath();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerListener: {
                    int _type = data.readInt();
                    // A null binder, written for a null listener, comes out as a null listener.
                    this.registerListener(_type, IBackupListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterListener: {
                    int _type = data.readInt();
                    this.unregisterListener(_type, IBackupListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
            }
            // Tail for the boolean methods: the result travels as 1 or 0, which callBoolean turns
            // back into a boolean.
            reply.writeNoException();
            reply.writeInt(_result ? 1 : 0);
            return true;
        }

        /**
         * Client side: writes the token and arguments, transacts synchronously and reads the reply.
         */
        private static class Proxy implements IBackupService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Rethrows any exception the service wrote into the reply. The data parcel is always
             * recycled here. The reply is recycled on failure; otherwise it goes to the caller,
             * which must recycle it after reading.
             */
            private Parcel call(int code, Parcel _data) throws RemoteException {
                Parcel _reply = Parcel.obtain();
                try {
                    mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                } catch (RuntimeException | RemoteException e) {
                    _reply.recycle();
                    throw e;
                } finally {
                    _data.recycle();
                }
                return _reply;
            }

            /**
             * Every request starts with the token that onTransact checks through enforceInterface.
             */
            private Parcel start() {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                return _data;
            }

            /**
             * Shared by the six methods that send only a type and get a boolean back.
             */
            private boolean callBoolean(int code, int type) throws RemoteException {
                Parcel _data = start();
                _data.writeInt(type);
                Parcel _reply = call(code, _data);
                boolean _result = 0 != _reply.readInt();
                _reply.recycle();
                return _result;
            }

            private void callListener(int code, int type, IBackupListener listener) throws RemoteException {
                Parcel _data = start();
                _data.writeInt(type);
                // A null listener travels as a null binder.
                _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(code, _data).recycle();
            }

            @Override
            public boolean startAutoBackup(int type) throws RemoteException {
                return callBoolean(TRANSACTION_startAutoBackup, type);
            }

            @Override
            public boolean stopAutoBackup(int type) throws RemoteException {
                return callBoolean(TRANSACTION_stopAutoBackup, type);
            }

            @Override
            public boolean getIsInAutoBackup(int type) throws RemoteException {
                return callBoolean(TRANSACTION_getIsInAutoBackup, type);
            }

            @Override
            public boolean getIsInBackup(int type) throws RemoteException {
                return callBoolean(TRANSACTION_getIsInBackup, type);
            }

            @Override
            public ProgressEntity getBackupProgress(int type) throws RemoteException {
                Parcel _data = start();
                _data.writeInt(type);
                Parcel _reply = call(TRANSACTION_getBackupProgress, _data);
                // Mirrors the presence flag the service writes: 0 gives null, otherwise the entity
                // is read from the rest of the reply.
                ProgressEntity _result = 0 != _reply.readInt() ? ProgressEntity.CREATOR.createFromParcel(_reply) : null;
                _reply.recycle();
                return _result;
            }

            @Override
            public boolean doFullBackup(int type) throws RemoteException {
                return callBoolean(TRANSACTION_doFullBackup, type);
            }

            @Override
            public boolean stopCurrentBackupTask(int type) throws RemoteException {
                return callBoolean(TRANSACTION_stopCurrentBackupTask, type);
            }

            @Override
            public void modifyMonitorDirectories(int type, Map directories) throws RemoteException {
                Parcel _data = start();
                _data.writeInt(type);
                // writeMap pairs with readHashMap on the service side.
                _data.writeMap(directories);
                call(TRANSACTION_modifyMonitorDirectories, _data).recycle();
            }

            @Override
            public void modifyBackupPath(BackupPathEntity backupPathEntity) throws RemoteException {
                Parcel _data = start();
                // A presence flag of 1 or 0 goes before the entity, so null can be sent.
                if (backupPathEntity != null) {
                    _data.writeInt(1);
                    backupPathEntity.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                call(TRANSACTION_modifyBackupPath, _data).recycle();
            }

            @Override
            public void removeBackupPath() throws RemoteException {
                // Sends the token alone, since the method takes no arguments.
                call(TRANSACTION_removeBackupPath, start()).recycle();
            }

            @Override
            public void registerListener(int type, IBackupListener listener) throws RemoteException {
                callListener(TRANSACTION_registerListener, type, listener);
            }

            @Override
            public void unregisterListener(int type, IBackupListener listener) throws RemoteException {
                callListener(TRANSACTION_unregisterListener, type, listener);
            }
        }
    }
}
