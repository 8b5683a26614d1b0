package com.fendabex.pkard.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The callbacks the PKard service makes to a client that called IRemote.addListener. */
public interface PKRemoteListener extends IInterface {
    void cryptTransactionCompleted(PKCryptTransaction response) throws RemoteException;

    void onCredentialAdded(String alias) throws RemoteException;

    void onCredentialRemoved(String alias) throws RemoteException;

    void onPKardServiceAvailabilityChanged(boolean isAvailable) throws RemoteException;

    void onPolicyChanged(String json) throws RemoteException;

    void onReaderStateChanged(int newState) throws RemoteException;

    void onTokenStateChanged(int newState) throws RemoteException;

    /** The client's side of the callbacks, handed over in the same process. */
    abstract class Stub extends Binder implements PKRemoteListener {
        public static final String DESCRIPTOR = "com.fendabex.pkard.sdk.PKRemoteListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
