package com.fendabex.pkard.conscrypt;

import com.fendabex.pkard.sdk.PKardSDK;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The "pkard" key engine: private keys that stay on the token and sign through the service. */
public final class OpenSSLEngine {
    /** Key handles by alias, until KeyManagerImpl.resetCache. */
    static final Map<String, PrivateKey> keys = new ConcurrentHashMap<>();

    private OpenSSLEngine() {
    }

    public static OpenSSLEngine getInstance(String engineId) throws InvalidKeyException {
        if (!"pkard".equals(engineId)) {
            throw new InvalidKeyException("unknown engine " + engineId);
        }
        return new OpenSSLEngine();
    }

    /** The key of the identity alias; InvalidKeyException if the service has no certificate for it. */
    public PrivateKey getPrivateKeyById(String alias) throws InvalidKeyException {
        PrivateKey key = keys.get(alias);
        if (key != null) {
            return key;
        }
        PKardSDK sdk = PKardSDK.getCurrentInstance();
        byte[] cert = sdk == null ? null : sdk.getCertificate(alias);
        if (sdk != null) {
            PKardSDK.finishedWithInstance();
        }
        if (cert == null) {
            throw new InvalidKeyException("no PKard key for " + alias);
        }
        key = new TokenKey(alias, ((RSAPublicKey) PKardSDK.toCertificate(cert).getPublicKey()).getModulus());
        keys.put(alias, key);
        return key;
    }

    /** An RSA private key on the token: its alias and modulus, no key material. */
    public static final class TokenKey implements PrivateKey, RSAKey {
        final String alias;
        private final BigInteger modulus;

        TokenKey(String alias, BigInteger modulus) {
            this.alias = alias;
            this.modulus = modulus;
        }

        @Override
        public BigInteger getModulus() {
            return modulus;
        }

        @Override
        public String getAlgorithm() {
            return "RSA";
        }

        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }
    }
}
