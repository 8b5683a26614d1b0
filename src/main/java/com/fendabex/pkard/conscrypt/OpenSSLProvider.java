/*
 * Registers a read-only key store, a signature, a digest and a random generator in one provider.
 * Every class reaches the PKard service through withSdk, which borrows the current SDK instance
 * for a single call and then releases it. The key store asks the service for identities and
 * certificates on each call instead of caching them. engineGetKey hands out OpenSSLEngine.TokenKey
 * handles, and TokenSignature accepts only those: it hashes locally and sends the DigestInfo to
 * the token to be signed.
 */
package com.fendabex.pkard.conscrypt;

import android.security.KeyChainException;

import com.fendabex.pkard.sdk.PKCryptTransaction;
import com.fendabex.pkard.sdk.PKardSDK;

import org.spongycastle.asn1.ASN1Encoding;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.DigestInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.function.Function;

/**
 * The "PKard" provider: the client key store of the token's identities ("PKardClient"), SHA256withRSA
 * signing with their keys through the PKard service, and the digest and random generator the SDK
 * names ("SHA256", "SHA1PRNG").
 */
public final class OpenSSLProvider extends Provider {

    /**
     * Each entry maps "type.algorithm" to a class the JCA creates by reflection, so each class
     * needs a public no-argument constructor. The SupportedKeyClasses attribute lets Signature
     * choose this provider only for TokenKey keys.
     */
    public OpenSSLProvider() {
        super("PKard", "1.0", "PKard smart card provider");
        put("KeyStore.PKardClient", ClientKeyStore.class.getName());
        put("Signature.SHA256withRSA", TokenSignature.class.getName());
        put("Signature.SHA256withRSA SupportedKeyClasses", OpenSSLEngine.TokenKey.class.getName());
        put("MessageDigest.SHA256", SHA256.class.getName());
        put("SecureRandom.SHA1PRNG", SHA1PRNG.class.getName());
    }

    /** Runs call on the current SDK instance and releases it; fallback when there is none. */
    static <T> T withSdk(Function<PKardSDK, T> call, T fallback) {
        // Each getCurrentInstance is matched by one finishedWithInstance, even when call throws.
        // With no instance, call never runs and fallback is returned.
        PKardSDK sdk = PKardSDK.getCurrentInstance();
        if (sdk == null) {
            return fallback;
        }
        try {
            return call.apply(sdk);
        } finally {
            PKardSDK.finishedWithInstance();
        }
    }

    /** The identities of the token; each is a key entry with its certificate. */
    public static final class ClientKeyStore extends KeyStoreSpi {
        /**
         * The service is asked on every use, so aliases, size and membership follow the token as
         * it is at that moment. With no SDK the store looks empty.
         */
        private String[] identities() {
            return withSdk(sdk -> sdk.getIdentities(-1), new String[0]);
        }

        /**
         * There is nothing to load: the stream and password are ignored because every answer comes
         * from the service.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(Arrays.asList(identities()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return Arrays.asList(identities()).contains(alias);
        }

        @Override
        public int engineSize() {
            return identities().length;
        }

        /**
         * Every identity counts as a key entry, and none counts as a certificate-only entry.
         */
        @Override
        public boolean engineIsKeyEntry(String alias) {
            return engineContainsAlias(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        /**
         * The password is unused. An unknown alias gives null, while a known alias whose
         * certificate the service cannot supply becomes UnrecoverableKeyException. OpenSSLEngine
         * caches the handles, so repeated calls return the same object until
         * KeyManagerImpl.resetCache.
         */
        @Override
        public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
            if (!engineIsKeyEntry(alias)) {
                return null;
            }
            try {
                return OpenSSLEngine.getInstance("pkard").getPrivateKeyById(alias);
            } catch (InvalidKeyException e) {
                throw new UnrecoverableKeyException(e.getMessage());
            }
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            // The result is null both when no SDK is running and when the service has no
            // certificate for alias.
            byte[] der = withSdk(sdk -> sdk.getCertificate(alias), null);
            return der == null ? null : PKardSDK.toCertificate(der);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            // A KeyChainException or an interruption gives null, just as when no SDK is running.
            return withSdk(sdk -> {
                try {
                    return sdk.getCertificateChain(sdk.getApplicationContext(), alias);
                } catch (KeyChainException | InterruptedException e) {
                    return null;
                }
            }, null);
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            // Any failure, including encoding the certificate, gives null, which is the key
            // store's answer for no matching alias.
            try {
                byte[] der = cert.getEncoded();
                return withSdk(sdk -> sdk.getIdentityForCertificate(der), null);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        /**
         * Every write is refused, because the entries exist only on the token.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("the token's keys are read-only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("the token's keys are read-only");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("the token's keys are read-only");
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            throw new KeyStoreException("the token's keys are read-only");
        }

        /**
         * Storing throws IOException, the checked type engineStore declares, for the same reason.
         */
        @Override
        public void engineStore(OutputStream stream, char[] password) throws IOException {
            throw new IOException("the token's keys are read-only");
        }
    }

    /** PKCS#1 v1.5 SHA-256 signatures made by the token: the DigestInfo goes out as a crypt transaction. */
    public static final class TokenSignature extends SignatureSpi {
        /**
         * Collects the data fed between init and sign; the token receives only its SHA-256 hash.
         */
        private final MessageDigest digest;
        private OpenSSLEngine.TokenKey key;

        public TokenSignature() throws NoSuchAlgorithmException {
            digest = MessageDigest.getInstance("SHA-256");
        }

        /**
         * Resetting here drops anything fed since an earlier init, so each signature covers only
         * data given after the latest init.
         */
        @Override
        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            if (!(privateKey instanceof OpenSSLEngine.TokenKey)) {
                throw new InvalidKeyException("not a PKard key");
            }
            key = (OpenSSLEngine.TokenKey) privateKey;
            digest.reset();
        }

        @Override
        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            throw new InvalidKeyException("PKard keys only sign");
        }

        @Override
        protected void engineUpdate(byte b) {
            digest.update(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) {
            digest.update(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            // Mode 0 asks the token to run the private key over clearText. Here clearText is the
            // DER DigestInfo (SHA-256 identifier, NULL parameters, 32-byte hash) that PKCS#1 v1.5
            // pads and signs. Calling digest() also resets the digest for the next signature.
            PKCryptTransaction trx = new PKCryptTransaction();
            try {
                trx.clearText = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
                        digest.digest()).getEncoded(ASN1Encoding.DER);
            } catch (IOException e) {
                throw new SignatureException(e);
            }
            trx.clearTextLength = trx.clearText.length;
            trx.keyAlias = key.alias;
            trx.mode = 0;
            // A null result means no SDK instance was available to send the transaction.
            PKCryptTransaction result = withSdk(sdk -> sdk.doCrypt(trx), null);
            if (result == null) {
                throw new SignatureException("PKard is not running");
            }
            // Success needs all three: a zero errorCode, no message text and a signature. If any
            // one fails, the result is rejected with the service's message, possibly null, as the
            // reason.
            if (result.errorCode != 0 || (result.errorMessage != null && !result.errorMessage.isEmpty()) || result.cipherText == null) {
                throw new SignatureException(result.errorMessage);
            }
            return result.cipherText;
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
            throw new SignatureException("PKard keys only sign");
        }

        /**
         * No parameters are supported, and both legacy calls reject every name.
         */
        @Override
        @Deprecated
        protected void engineSetParameter(String param, Object value) {
            throw new InvalidParameterException(param);
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String param) {
            throw new InvalidParameterException(param);
        }
    }

    /** SHA-256 under the name the SDK asks for. */
    public static final class SHA256 extends MessageDigestSpi {
        /**
         * Each call is passed straight to the platform's SHA-256. engineDigest returns the hash
         * and leaves the digest reset, as MessageDigest.digest does.
         */
        private final MessageDigest digest;

        public SHA256() throws NoSuchAlgorithmException {
            digest = MessageDigest.getInstance("SHA-256");
        }

        @Override
        protected void engineUpdate(byte input) {
            digest.update(input);
        }

        @Override
        protected void engineUpdate(byte[] input, int offset, int len) {
            digest.update(input, offset, len);
        }

        @Override
        protected byte[] engineDigest() {
            return digest.digest();
        }

        @Override
        protected void engineReset() {
            digest.reset();
        }
    }

    /** The platform's SHA1PRNG. */
    public static final class SHA1PRNG extends SecureRandomSpi {
        /**
         * Backed by the SHA1PRNG of the "SUN" provider. Where that provider is absent, the
         * constructor throws and this service cannot be created.
         */
        private final SecureRandom random;

        public SHA1PRNG() throws Exception {
            random = SecureRandom.getInstance("SHA1PRNG", "SUN");
        }

        @Override
        protected void engineSetSeed(byte[] seed) {
            random.setSeed(seed);
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            random.nextBytes(bytes);
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            return random.generateSeed(numBytes);
        }
    }
}
