/*
 * Wraps an X.509 certificate and builds one from three sources: encoded bytes parsed by the
 * platform X.509 CertificateFactory, an existing certificate object, or a raw public key, subject
 * and serial number. From the raw key it creates a 31-day certificate signed with an RSA key pair
 * generated once when the class loads. Every factory goes through the private constructor and
 * setCert, so the wrapped certificate may be null. hasExtendedKeyUsage and isEqual read the
 * wrapped certificate and answer false rather than throw when it is missing or unreadable.
 */
package com.fendabex.pkard.sdk.rfc3280_x509;

import android.util.Log;

import com.fendabex.pkard.util.PKBuffer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.crypto.params.AsymmetricKeyParameter;
import org.spongycastle.crypto.util.PrivateKeyFactory;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.spongycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.bc.BcRSAContentSignerBuilder;

public class TssPkiCertificate
{
    /**
     * Because this is true, the null check in initWithCertificate is disabled.
     */
    private static final boolean	assertionsOff	= true;

    private X509Certificate			certificate;
	/**
	 * Shared by every certificate built in initWithPublicKey. It stays null if RSA key generation
	 * is unavailable, and those builds then fail and return null.
	 */
	static KeyPair					signingKeyPair		= null;

	static String					logTag				= TssPkiCertificate.class.getSimpleName( );

	static
	{
		{
			try
			{
				// generate the key pair used to self-sign certificates
				KeyPairGenerator kpGen = KeyPairGenerator.getInstance("RSA");
				signingKeyPair = kpGen.generateKeyPair( );
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			}
		}
	}

	private TssPkiCertificate()
	{
    }

    /**
     * Builds a SHA1withRSA signer by re-encoding the JCA private key as a SpongyCastle key
     * parameter. Returns null when key decoding or signer creation fails.
     */
    private static ContentSigner createContentSigner(PrivateKey privateKey_)
    {
        ContentSigner contentSigner;
        try
        {
            // Convert Java Key interface to org.spongycastle.crypto.params.AsymmetricKeyParameter.
            AsymmetricKeyParameter inputKP = PrivateKeyFactory.createKey(privateKey_.getEncoded());

            AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA1withRSA");
            AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);

            // Create content signer from AsymmetricKeyParameter.
            contentSigner = new BcRSAContentSignerBuilder(sigAlgId, digAlgId).build(inputKP);
        }
        catch (IOException | OperatorCreationException e)
        {
            contentSigner = null;
        }

        return contentSigner;
    }

    /**
     * On a parse failure it only logs, so the result is never null but may wrap a null
     * certificate.
     */
    public static TssPkiCertificate generateTssPkiCertificate(byte[] encodedCertificate)
	{
		X509Certificate x509Certificate = null;
		try
		{
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			x509Certificate = (X509Certificate)certificateFactory.generateCertificate(new ByteArrayInputStream(encodedCertificate));
		}
		catch (CertificateException e)
		{
			Log.d(logTag, "Signer Certificate is invalid - " + e.getLocalizedMessage( ));
		}
		TssPkiCertificate tssPkiCertificate = new TssPkiCertificate( );
		tssPkiCertificate.setCert(x509Certificate);
		return tssPkiCertificate;
	}

	public static TssPkiCertificate initWithCertificate(X509Certificate cert)
	{
		TssPkiCertificate self = null;
		// With assertionsOff set to true this block never runs, so a null cert is stored as is.
		if( !assertionsOff )
		{
			if( cert == null )
			{
				throw new AssertionError( );
			}
		}

		self = new TssPkiCertificate( );
		self.setCert(cert);

		return self;
	}

	/**
	 * Issuer and subject are both the given name and the key is the given DER
	 * SubjectPublicKeyInfo. The certificate is signed with the class-wide signingKeyPair, not with
	 * the subject's key. Any failure, including bad ASN.1 input or a null signing key, is printed
	 * and gives null.
	 */
	public static TssPkiCertificate initWithPublicKey(PKBuffer publicKey, PKBuffer subject, PKBuffer certSn)
	{
		X509Certificate cert = null;
		X500Name subjectName = null;

		try
		{
			subjectName = X500Name.getInstance(subject.copyData());

			Date createDate = new Date( );
			// 31 days (2678400 seconds) of validity, in milliseconds.
			Date endDate = new Date( createDate.getTime( ) + 2678400000L );

            SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo.getInstance(publicKey.copyData());

            // the serial number arrives in reversed byte order
            byte[] serialSwapped = certSn.copyData( );
            // BigInteger reads big-endian two's complement, so the input {0x01, 0x02} becomes
            // {0x02, 0x01}, which gives serial 513.
            byte[] serialReverse = new byte[ serialSwapped.length ];

            int j = 0;
            for( int i = serialSwapped.length - 1; i >= 0; i-- )
            {
                serialReverse[ j ] = serialSwapped[ i ];
                j++;
            }

			BigInteger serialNumber = new BigInteger(serialReverse);

            X509v3CertificateBuilder builder = new X509v3CertificateBuilder(subjectName, serialNumber, createDate, endDate, subjectName, publicKeyInfo);

            X509CertificateHolder sslCertHolder = builder.build(createContentSigner(signingKeyPair.getPrivate()));

            cert = new JcaX509CertificateConverter().getCertificate(sslCertHolder);
			return TssPkiCertificate.initWithCertificate(cert);
		}
		catch (CertificateException e)
		{
			e.printStackTrace( );
			return null;
		}
		catch (Exception e)
		{
			e.printStackTrace( );
			return null;
		}
	}

	public X509Certificate getCert()
	{
		return this.certificate;
	}

	/**
	 * Compares usage, ignoring case, against the OID strings of the extended key usage extension.
	 * Returns false when there is no certificate, no such extension, or the extension cannot be
	 * parsed.
	 */
	public boolean hasExtendedKeyUsage(final String usage)
	{
		if( this.certificate == null )
		{
			return false;
		}

		boolean hasKeyUsage = false;
		List<String> extendedKeyUsages;
		try
		{
			extendedKeyUsages = this.certificate.getExtendedKeyUsage( );
			if( extendedKeyUsages == null )
			{
				return false;
			}
			for( String currentUsage : extendedKeyUsages )
			{
				if( currentUsage.equalsIgnoreCase(usage) )
				{
					hasKeyUsage = true;
					break;
				}
			}
		}
		catch( CertificateParsingException e )
		{
			e.printStackTrace( );
			return false;
		}

		return hasKeyUsage;
	}

	/**
	 * Only the to-be-signed DER bytes are compared, so certificates with equal content but
	 * different signatures count as equal. A null certificate on either side throws inside the try
	 * and gives false.
	 */
	public boolean isEqual(Object object)
	{
		TssPkiCertificate cert = null;
		PKBuffer bufThis = null;
		PKBuffer bufOther = null;

		if( !(object instanceof TssPkiCertificate) )
		{
			return false;
		}

		cert = (TssPkiCertificate)object;

		try
		{
			bufOther = new PKBuffer(cert.certificate.getTBSCertificate( ));
			bufThis = new PKBuffer(this.certificate.getTBSCertificate( ));

			return bufThis.equals(bufOther);
		}
		catch( Exception e)
		{
			e.printStackTrace( );
			return false;
		}
	}

	public void setCert(X509Certificate cert)
	{
		this.certificate = cert;
	}
}
