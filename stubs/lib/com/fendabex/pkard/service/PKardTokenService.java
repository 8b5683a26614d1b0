// Stand-in for the PKard smart-card service app (com.fendabex.pkard.service): one reader with one PIV card.
package com.fendabex.pkard.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.fendabex.pkard.sdk.PKCryptTransaction;
import com.fendabex.pkard.sdk.PKRemoteListener;
import com.fendabex.pkard.sdk.PKardSDK;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.ExtendedKeyUsage;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.KeyPurposeId;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

/**
 * The card holds an RSA key pair and a certificate for it, made when the service is created, under
 * the identity "PIV Authentication" (key alias USRPKEY_..., certificate alias USRCERT_...). Its PIN
 * is 123456 (three tries, then blocked until resetPIN with the PUK 12345678); the key signs and
 * decrypts only after the PIN is verified. Token states: 0 no card, 2 blocked, 3 PIN not verified,
 * 4 ready. Answers go to the clients' listeners on the calling thread, before crypt returns. A
 * change of card or PIN state is also broadcast (PKardSDK.ACTION_PKARD_TOKEN_STATE, extra TokenState).
 */
public class PKardTokenService extends Service {
    public static final String NAME = "PIV Authentication";
    public static final String KEY_ALIAS = "USRPKEY_" + NAME;
    public static final String CERT_ALIAS = "USRCERT_" + NAME;

    private final Map<String, PKRemoteListener> listeners = new ConcurrentHashMap<>();
    private final KeyPair keys;
    private final byte[] certificate;
    private String pin = "123456";
    private final String puk = "12345678";
    private int triesLeft = 3;
    private boolean verified;
    private boolean cardPresent = true;
    private String licenseSerial;
    private int serial;

    public PKardTokenService() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
            long now = System.currentTimeMillis();
            X500Name subject = new X500Name("O=Mirivex,OU=PKard Stand-in,CN=Demo Cardholder");
            certificate = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now), new Date(now - 86400000L),
                    new Date(now + 365L * 86400000L), subject, keys.getPublic())
                    .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment))
                    .addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth))
                    .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("SunRsaSign").build(keys.getPrivate()))
                    .getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private final IRemote.Stub binder = new IRemote.Stub() {
        @Override
        public void addListener(String clientPackage, PKRemoteListener listener) {
            listeners.put(clientPackage, listener);
        }

        @Override
        public void removeListener(String clientPackage) {
            listeners.remove(clientPackage);
        }

        @Override
        public void initialize() throws RemoteException {
            for (PKRemoteListener l : listeners.values()) {
                l.onReaderStateChanged(1);
                l.onTokenStateChanged(tokenStatus(KEY_ALIAS));
            }
        }

        @Override
        public boolean isContextLocked() {
            return false;
        }

        @Override
        public synchronized int crypt(PKCryptTransaction trx) throws RemoteException {
            PKCryptTransaction answer = new PKCryptTransaction();
            answer.serialNo = ++serial;
            answer.clientAuth = trx.clientAuth;
            answer.keyAlias = trx.keyAlias;
            answer.mode = trx.mode;
            answer.clearText = trx.clearText;
            answer.clearTextLength = trx.clearTextLength;
            answer.cipherText = trx.cipherText;
            answer.cipherTextLength = trx.cipherTextLength;
            if (!cardPresent) {
                fail(answer, 8, "no card in the reader");
            } else if (!exist(trx.keyAlias)) {
                fail(answer, 7, "identity not found: " + trx.keyAlias);
            } else if (triesLeft == 0) {
                fail(answer, 2, "PIN blocked");
            } else if (!verified) {
                fail(answer, 3, "PIN not verified");
            } else {
                try {
                    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
                    // Mode 0 pads the input as a signature block and runs the private key over it.
                    rsa.init(trx.mode == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, keys.getPrivate());
                    if (trx.mode == 0) {
                        answer.cipherText = rsa.doFinal(trx.clearText);
                        answer.cipherTextLength = answer.cipherText.length;
                    } else {
                        answer.clearText = rsa.doFinal(trx.cipherText);
                        answer.clearTextLength = answer.clearText.length;
                    }
                } catch (Exception e) {
                    fail(answer, 13, e.toString());
                }
            }
            PKRemoteListener listener = listeners.get(trx.clientAuth);
            if (listener != null) {
                listener.cryptTransactionCompleted(answer);
            }
            return answer.serialNo;
        }

        private void fail(PKCryptTransaction answer, int code, String message) {
            answer.errorCode = code;
            answer.errorMessage = message;
        }

        @Override
        public byte[] getCertificate(String alias) {
            return exist(alias) ? certificate.clone() : null;
        }

        @Override
        public String getIdentityForCertificate(byte[] der, int lock) {
            return cardPresent && Arrays.equals(der, certificate) ? KEY_ALIAS : null;
        }

        @Override
        public String[] getAliases(int filter) {
            return cardPresent ? new String[]{KEY_ALIAS, CERT_ALIAS} : new String[0];
        }

        @Override
        public String[] getSoftIdentities(int lock) {
            return new String[0];
        }

        @Override
        public String[] getTokenIdentities(int lock) {
            return getIdentities(lock);
        }

        @Override
        public String[] getDerivedIdentities(int lock) {
            return new String[0];
        }

        @Override
        public String[] getIdentities(int lock) {
            return cardPresent ? new String[]{KEY_ALIAS} : new String[0];
        }

        /** The identities whose key usage has every bit of mask (bit 0 digitalSignature, as in the certificate). */
        @Override
        public String[] getIdentitiesWithAssertion(int mask, int lock) {
            boolean[] usage = PKardSDK.toCertificate(certificate).getKeyUsage();
            for (int bit = 0; bit < usage.length; bit++) {
                if ((mask & (1 << bit)) != 0 && !usage[bit]) {
                    return new String[0];
                }
            }
            return getIdentities(lock);
        }

        @Override
        public byte[] getObjectBytes(String identity) {
            return getCertificate(identity);
        }

        @Override
        public byte[] getTokenObject(String alias) {
            return getCertificate(alias);
        }

        @Override
        public boolean exist(String statement) {
            return cardPresent && statement != null && (statement.equals(NAME) || statement.equals(KEY_ALIAS) || statement.equals(CERT_ALIAS));
        }

        @Override
        public boolean isHardwareBacked(String identity) {
            return exist(identity);
        }

        @Override
        public String getReaderName(String alias, int lock) {
            return "Stand-in USB Reader";
        }

        @Override
        public String getTokenName(String alias, int lock) {
            return cardPresent ? "PIV Card" : "";
        }

        @Override
        public int getTokenCount() {
            return cardPresent ? 1 : 0;
        }

        @Override
        public int tokenStatus(String alias) {
            return !cardPresent ? 0 : triesLeft == 0 ? 2 : verified ? 4 : 3;
        }

        @Override
        public String tokenType(String alias) {
            return cardPresent ? "PIV" : null;
        }

        @Override
        public boolean makeTokenAvailable(String alias) {
            return tokenStatus(alias) == 4;
        }

        /** A state other than 0 asks for the PIN again. */
        @Override
        public void clearLockState(String alias, int pkState) {
            if (pkState != 0) {
                verified = false;
            }
        }

        @Override
        public synchronized boolean verifyPIN(String candidate) throws RemoteException {
            if (!cardPresent || triesLeft == 0) {
                return false;
            }
            verified = pin.equals(candidate);
            triesLeft = verified ? 3 : triesLeft - 1;
            for (PKRemoteListener l : listeners.values()) {
                l.onTokenStateChanged(tokenStatus(KEY_ALIAS));
            }
            broadcastTokenState();
            return verified;
        }

        @Override
        public synchronized boolean resetPIN(String newPIN, String givenPuk) throws RemoteException {
            if (!puk.equals(givenPuk) || newPIN == null || newPIN.length() < 4) {
                return false;
            }
            pin = newPIN;
            triesLeft = 3;
            verified = false;
            broadcastTokenState();
            return true;
        }

        @Override
        public boolean secureReset() {
            verified = false;
            return true;
        }

        @Override
        public String getInterfaceLevel() {
            return "4";
        }

        @Override
        public String getVersionNumber() {
            return "4.0";
        }

        @Override
        public String getTssLicenseSerial() {
            return licenseSerial;
        }

        @Override
        public void activateWithCode(String code) {
            licenseSerial = code;
        }

        /** The card has no Entrust IdentityGuard soft token to switch on. */
        @Override
        public void enableEntrust(boolean enable) {
        }

        @Override
        public String getLogUri(String clientPackage) {
            return "";
        }
    };

    /** Takes the card out of the reader (false) or puts it back (true), telling the clients. */
    public void setCardPresent(boolean present) throws RemoteException {
        cardPresent = present;
        verified = false;
        for (PKRemoteListener l : listeners.values()) {
            l.onTokenStateChanged(binder.tokenStatus(KEY_ALIAS));
            if (present) {
                l.onCredentialAdded(KEY_ALIAS);
            } else {
                l.onCredentialRemoved(KEY_ALIAS);
            }
        }
        broadcastTokenState();
    }

    private void broadcastTokenState() throws RemoteException {
        sendBroadcast(new Intent(PKardSDK.ACTION_PKARD_TOKEN_STATE).putExtra(PKardSDK.EXTRA_TOKEN_STATE, binder.tokenStatus(KEY_ALIAS)));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
