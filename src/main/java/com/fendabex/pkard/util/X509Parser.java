/*
 * Builds a certificate chain by following the CA Issuers URL in each certificate's Authority
 * Information Access extension, and also reads subject alternative names and converts SpongyCastle
 * certificate holders into standard X509Certificate objects. fetchIntermediatesFromCertificate
 * drives the chain walk. getCertIssuerUrl supplies the next issuer URL and fetchCertFromUrl
 * downloads and parses that issuer over HTTP. The walk stops at a trust-store match, a
 * subject/issuer mismatch, a self-signed certificate, a URL that doesn't start with "http", a
 * failed download or the length cap. The only shared state is the MAX_CHAIN_LENGTH cap read by the
 * walk.
 */
package com.fendabex.pkard.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DERIA5String;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.asn1.x509.AccessDescription;
import org.spongycastle.asn1.x509.AuthorityInformationAccess;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.X509ObjectIdentifiers;
import org.spongycastle.cert.X509CertificateHolder;

public class X509Parser {
    private final static String LOG_TAG = "X509Parser";

    /**
     * The cap counts the starting certificate too, so the walk fetches at most six issuers: the
     * list starts at size 1 and the loop runs while the size is below 7.
     */
    private static int MAX_CHAIN_LENGTH = 7;

    /**
     * Returns null on any failure, such as a malformed URL, a connection error or a response that
     * is not a certificate, after printing the stack trace. The connection is disconnected in the
     * finally block on every path.
     */
    public static X509Certificate fetchCertFromUrl(String urlString) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            InputStream is = conn.getInputStream();
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            // Parsing must finish here, because the finally block disconnects the connection as
            // soon as this returns.
            return (X509Certificate) cf.generateCertificate(is);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Never returns an empty array, because the input certificate is added first and ends up as
     * the last element. Exceptions from getCertIssuerUrl, such as an unparseable extension,
     * propagate to the caller.
     */
    public static X509Certificate[] fetchIntermediatesFromCertificate(X509Certificate cert, KeyStore trustStore) throws Exception {
        List<X509Certificate > certs = new ArrayList<>();
        certs.add(cert);

        // fetch parent certificate
        String url = getCertIssuerUrl(cert);
        // A non-null URL whose scheme is not http or https skips fetching entirely, so the result
        // is just the input certificate.
        if (url == null || url.startsWith("http")) {
            while (url != null && certs.size() < MAX_CHAIN_LENGTH) {
                X509Certificate urlCert = fetchCertFromUrl(url);
                if (urlCert == null) {
                    break;
                }
                Log.d(LOG_TAG, "building certificate chain");
                Log.d(LOG_TAG, "sub:" + urlCert.getSubjectDN().getName() + "\n issuer:" + urlCert.getIssuerDN().getName());
                certs.add(urlCert);
                // This runs before the subject check, so a certificate found in the trust store
                // ends the walk and stays in the chain even if its subject does not match.
                if (trustStore != null && trustStore.getCertificateAlias(urlCert) != null) {
                    // the fetched certificate is in our trust store, we can stop
                    Log.d(LOG_TAG, "found trust anchor, stop.");
                    break;
                }
                // subject must match expected issuer of the previous certificate
                if (!urlCert.getSubjectDN().equals(certs.get(certs.size() -2).getIssuerDN())) {
                    Log.d(LOG_TAG, "subject does not match the expected issuer of the previous certificate");
                    Log.d(LOG_TAG, "found:" + urlCert.getSubjectDN().getName() + "\n expected:" + certs.get(certs.size() -2).getIssuerDN().getName());
                    break;
                }
                // self-signed ca
                if (urlCert.getSubjectDN().equals(urlCert.getIssuerDN())) {
                    Log.d(LOG_TAG, "found CA, stop.");
                    break;
                }
                url = getCertIssuerUrl(urlCert);
                // A null URL ends the loop through the while condition, and any other non-http URL
                // ends it here.
                if (url != null && !url.startsWith("http")) {
                    break;
                }
            }
        }
        // reverse chain to put intermediates/ca first
        Collections.reverse(certs);
        return certs.toArray(new X509Certificate[0]);
    }

    /**
     * Returns the first caIssuers entry whose location is a URI. It returns null when the
     * extension is absent or no such entry exists. An IOException while decoding is rethrown
     * wrapped in a plain Exception.
     */
    public static String getCertIssuerUrl(X509Certificate cert) throws Exception {
        final ASN1ObjectIdentifier caIssuersAccessMethodId = X509ObjectIdentifiers.id_ad_caIssuers;

        ASN1InputStream extensionInputStream = null;
        ASN1InputStream accessInputStream = null;

        // get authority info access extension
        byte[] authInfoAccessExtValue = cert.getExtensionValue(Extension.authorityInfoAccess.getId());

        if (authInfoAccessExtValue == null) {
            return null;
        }

        try {
            extensionInputStream = new ASN1InputStream(new ByteArrayInputStream(authInfoAccessExtValue));
            DEROctetString extensionOctets = (DEROctetString) extensionInputStream.readObject();
            accessInputStream = new ASN1InputStream(extensionOctets.getOctets());
            AuthorityInformationAccess authorityInformationAccess = AuthorityInformationAccess.getInstance(accessInputStream.readObject());
            for (AccessDescription accessDescription : authorityInformationAccess.getAccessDescriptions()) {
                if (accessDescription.getAccessMethod().equals(caIssuersAccessMethodId)) {
                    GeneralName generalName = accessDescription.getAccessLocation();
                    // caIssuers entries with another name type, such as a directory name, are
                    // skipped and the scan continues.
                    if (generalName.getTagNo() == GeneralName.uniformResourceIdentifier) {
                        DERTaggedObject tagged = (DERTaggedObject) generalName.toASN1Primitive();
                        DERIA5String derIa5String = (DERIA5String) tagged.getObject();
                        String caUrl = derIa5String.getString();
                        Log.d(LOG_TAG, "CA URL: " + caUrl);
                        return caUrl;
                    }
                }
            }
        } catch (IOException ioe) {
            throw new Exception(ioe);
        } finally {
            if (extensionInputStream != null) {
                extensionInputStream.close();
            }
            if (accessInputStream != null) {
                accessInputStream.close();
            }
        }

        return null;
    }

    /**
     * Returns only the first dNSName entry, wrapped with a leading space and parentheses, so
     * "example.com" becomes " (example.com)". Returns null when there are no alternative names, no
     * dNS entry, a non-String first entry, or a parsing error.
     */
    public static String getDnsName(X509Certificate x509Certificate) {
        String dns = null;
        try {
            // Each entry is a [type, value] pair.
            Collection<List<?>> subjAltNames = x509Certificate.getSubjectAlternativeNames();

            if (subjAltNames != null) {
                for (List<?> item : subjAltNames) {
                    Integer type = (Integer) item.get(0);
                    Object value = item.get(1);

                    Log.d(LOG_TAG, "name type: " + type);
                    if (type == GeneralName.dNSName) {
                        if (value instanceof String) {
                            dns = " (" + value + ")";
                            Log.d(LOG_TAG, "DNS: " + dns);
                        } else {
                            Log.d(LOG_TAG, "DNS not returned as a String");
                        }
                        // The scan stops at the first dNSName entry even when its value was not a
                        // String, so any later dNS entries are never examined.
                        break;
                    }
                }
            }
        } catch (CertificateException ex) {
            dns = null;
            Log.d(LOG_TAG, "Unable to find DNS Name from certificate");
        }
        return dns;
    }
    /**
     * Scans the same way as getDnsName but for the first rfc822Name entry, and returns the raw
     * String value undecorated. Returns null in the same cases.
     */
    public static String getRfc822Name(X509Certificate x509Certificate) {
        String rfc822 = null;
        try {
            Collection<List<?>> subjAltNames = x509Certificate.getSubjectAlternativeNames();
            if (subjAltNames != null) {
                for (List<?> item : subjAltNames) {
                    Integer type = (Integer) item.get(0);
                    Object value = item.get(1);

                    Log.d(LOG_TAG, "name type: " + type);
                    if (type == GeneralName.rfc822Name) {
                        if (value instanceof String) {
                            rfc822 = (String) value;
                            Log.d(LOG_TAG, "RFC822: " + rfc822);
                        } else {
                            Log.d(LOG_TAG, "RFC822 not returned as a String");
                        }
                        break;
                    }
                }
            }
        } catch (CertificateException ex) {
            Log.d(LOG_TAG, "Unable to find RFC822 Name from certificate");
        }
        return rfc822;
    }
    /**
     * Re-encodes the holder's ASN.1 certificate structure to bytes and parses them with the
     * platform CertificateFactory. Returns null if encoding or parsing fails.
     */
    public static X509Certificate getX509FromBCHolder(X509CertificateHolder bcHolder) {
        X509Certificate cert = null;
        try {
            byte[] bytes = bcHolder.toASN1Structure().getEncoded();
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(bytes));
        } catch (IOException | CertificateException ignored) {
            Log.d(LOG_TAG, "Unable to convert from BC holder class");
        }
        return cert;
    }
}
