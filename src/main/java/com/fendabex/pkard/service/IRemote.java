/*
 * Declares each call a client makes into the PKard token service. Answers to crypt arrive later
 * through the PKRemoteListener the same client registered with addListener, so a listener must be
 * in place before key operations are sent. Stub.asInterface resolves only a binder whose interface
 * lives in the same process.
 */
package com.fendabex.pkard.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.fendabex.pkard.sdk.PKCryptTransaction;
import com.fendabex.pkard.sdk.PKRemoteListener;

/**
 * The binder contract of the PKard token service (com.fendabex.pkard.service.PKardTokenService):
 * its identities (key aliases "USRPKEY_name", certificate aliases "USRCERT_name"), certificates,
 * key operations, token and PIN state. tokenStatus 4 is a present token whose PIN has been
 * verified, 0 no token.
 */
public interface IRemote extends IInterface {
    /**
     * removeListener identifies the client by the same package string that addListener was given.
     */
    void addListener(String clientPackage, PKRemoteListener listener) throws RemoteException;

    void removeListener(String clientPackage) throws RemoteException;

    void initialize() throws RemoteException;

    boolean isContextLocked() throws RemoteException;

    /** Returns the serial the answer will carry; the answer goes to the client's listener. */
    int crypt(PKCryptTransaction transaction) throws RemoteException;

    byte[] getCertificate(String alias) throws RemoteException;

    String getIdentityForCertificate(byte[] certificate, int lock) throws RemoteException;

    String[] getAliases(int filter) throws RemoteException;

    String[] getSoftIdentities(int lock) throws RemoteException;

    String[] getTokenIdentities(int lock) throws RemoteException;

    String[] getDerivedIdentities(int lock) throws RemoteException;

    String[] getIdentities(int lock) throws RemoteException;

    String[] getIdentitiesWithAssertion(int mask, int lock) throws RemoteException;

    byte[] getObjectBytes(String identity) throws RemoteException;

    byte[] getTokenObject(String alias) throws RemoteException;

    boolean exist(String statement) throws RemoteException;

    boolean isHardwareBacked(String identity) throws RemoteException;

    String getReaderName(String alias, int lock) throws RemoteException;

    String getTokenName(String alias, int lock) throws RemoteException;

    int getTokenCount() throws RemoteException;

    int tokenStatus(String alias) throws RemoteException;

    String tokenType(String alias) throws RemoteException;

    boolean makeTokenAvailable(String alias) throws RemoteException;

    void clearLockState(String alias, int pkState) throws RemoteException;

    boolean verifyPIN(String pin) throws RemoteException;

    boolean resetPIN(String newPIN, String puk) throws RemoteException;

    boolean secureReset() throws RemoteException;

    String getInterfaceLevel() throws RemoteException;

    String getVersionNumber() throws RemoteException;

    String getTssLicenseSerial() throws RemoteException;

    void activateWithCode(String code) throws RemoteException;

    void enableEntrust(boolean enable) throws RemoteException;

    String getLogUri(String clientPackage) throws RemoteException;

    /** The service's side, bound in the same process. */
    abstract class Stub extends Binder implements IRemote {
        public static final String DESCRIPTOR = "com.fendabex.pkard.service.IRemote";

        /**
         * attachInterface records this object under DESCRIPTOR, so queryLocalInterface on the same
         * binder finds it.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * queryLocalInterface returns the object attached under DESCRIPTOR, or null. A binder from
         * another process has none, so the result is null there, as it is for a null binder.
         */
        public static IRemote asInterface(IBinder binder) {
            return binder == null ? null : (IRemote) binder.queryLocalInterface(DESCRIPTOR);
        }

        /**
         * The stub is itself the binder, so it hands itself to the framework.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
