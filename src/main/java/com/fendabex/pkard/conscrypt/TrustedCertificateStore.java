/*
 * Extends a certificate into a chain by looking up its issuer, again and again, among the
 * platform's default trust anchors. A candidate must match both the issuer name and the signature.
 */
package com.fendabex.pkard.conscrypt;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** The trusted CA certificates of the platform, used to complete certificate chains. */
public class TrustedCertificateStore {

    /**
     * The leaf followed by its issuers found among the trusted CAs, up to a self-issued one or
     * the first issuer not found.
     */
    public List<X509Certificate> getCertificateChain(X509Certificate leaf) throws CertificateException {
        X509Certificate[] cas = trustedCertificates();
        List<X509Certificate> chain = new ArrayList<>();
        X509Certificate current = leaf;
        chain.add(current);
        while (!current.getIssuerX500Principal().equals(current.getSubjectX500Principal())) {
            X509Certificate issuer = null;
            for (X509Certificate ca : cas) {
                if (ca.getSubjectX500Principal().equals(current.getIssuerX500Principal()) && signedBy(current, ca)) {
                    issuer = ca;
                    break;
                }
            }
            // Stopping when the issuer is already in the chain keeps two CAs that issue each other
            // from looping forever.
            if (issuer == null || chain.contains(issuer)) {
                break;
            }
            chain.add(issuer);
            current = issuer;
        }
        return chain;
    }

    private static boolean signedBy(X509Certificate cert, X509Certificate ca) {
        try {
            cert.verify(ca.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Initialising with a null KeyStore loads the platform's default trust anchors, and the first
     * X509TrustManager supplies them. Any failure, such as the SunJSSE provider being absent,
     * becomes a CertificateException.
     */
    private static X509Certificate[] trustedCertificates() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return ((X509TrustManager) manager).getAcceptedIssuers();
                }
            }
            return new X509Certificate[0];
        } catch (Exception e) {
            throw new CertificateException(e);
        }
    }
}
