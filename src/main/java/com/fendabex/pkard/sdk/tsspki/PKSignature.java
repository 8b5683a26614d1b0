/*
 * Holds a digest, a key alias and an RSA signature over that digest, and can produce the signature
 * through the PKard key store. The constructors taking a transaction or an alias call sign, which
 * looks up the private key under the alias (or a USRPKEY_ form of it) and signs mDig with
 * SHA256withRSA. Signing from an alias alone first fills mDig with random bytes. Only mDig, mAlias
 * and mSig are serialized; the SDK handle, key store and key are transient and come back null
 * after deserialization.
 */
package com.fendabex.pkard.sdk.tsspki;

import com.fendabex.pkard.sdk.PKCryptTransaction;
import com.fendabex.pkard.sdk.PKardSDK;
import com.fendabex.pkard.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

public class PKSignature implements Serializable
{
    private static final long	serialVersionUID	= -979381913183460708L;
    private static final String logTag             = PKSignature.class.getSimpleName( );
    public byte[]				mDig;
    public String				mAlias;
    public byte[]				mSig;

    /**
     * Captured when the object is constructed. When it is null, sign does nothing and mSig keeps
     * its earlier value.
     */
    private transient PKardSDK sdk  = PKardSDK.getCurrentInstance( );
    private transient KeyStore keyStore = null;
    private transient PrivateKey privateKey;

    public PKSignature(byte[] digest, byte[] signature, String alias)
    {
        mSig = signature;
        mDig = digest;
        mAlias = alias;
    }

    /**
     * Each checked key store, I/O or signature failure is rethrown as PKSignatureException
     * carrying only the original message.
     */
    private void sign() throws PKSignatureException
    {
        try
        {
            if( this.mDig == null || this.mDig.length < 1 )
            {
                // no digest given: sign random data instead
                this.setDigestLength( );
            }

            if( this.sdk != null )
            {
                this.keyStore = KeyStore.getInstance("PKardClient", this.sdk.getProviderName( ));
                // A KeyStore must be loaded before isKeyEntry or getKey may be called; null stream
                // and password load it without a backing file.
                this.keyStore.load(null, null);

                if( this.loadPrivateKey( ) )
                {
                    this.privateKey = (PrivateKey)keyStore.getKey(this.mAlias, null);
                }
                else
                {
                    // Keeps USRPKEY_ plus everything after the first underscore, so "ABC_key1"
                    // becomes "USRPKEY_key1". With no underscore, indexOf gives -1 and the whole
                    // alias follows the prefix. The rewritten alias stays in mAlias.
                    this.mAlias = "USRPKEY_" + this.mAlias.substring(this.mAlias.indexOf("_") + 1);

                    // and try again.
                    if( this.loadPrivateKey( ) )
                    {
                        this.privateKey = (PrivateKey)this.keyStore.getKey(this.mAlias, null);
                    }
                }

                // mDig is the message here, so SHA256withRSA hashes the digest once more before
                // signing.
                Signature signature = Signature.getInstance("SHA256withRSA", "PKard");
                signature.initSign(this.privateKey);
                signature.update(this.mDig);
                this.mSig = signature.sign( );
            }
        }
        catch (KeyStoreException e)
        {
            throw new PKSignatureException(e.getMessage( ));
        }
        catch (NoSuchProviderException e)
        {
            throw new PKSignatureException(e.getMessage( ));
        }
        catch (UnrecoverableKeyException e)
        {
            throw new PKSignatureException(e.getMessage( ));
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new PKSignatureException(e.getMessage( ));
        }
        catch (InvalidKeyException e)
        {
            throw new PKSignatureException(e.getMessage( ));
        }
        catch (SignatureException e)
        {
            throw new PKSignatureException(e.getMessage( ));
        }
        catch (CertificateException e)
        {
            throw new PKSignatureException(e.getMessage( ));
        }
        catch (IOException e)
        {
            throw new PKSignatureException(e.getMessage( ));
        }
    }

    /**
     * Only an alias that names a key entry yields true and stores the key. A missing or
     * certificate-only alias gives false.
     */
    private boolean loadPrivateKey() throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException
    {
        boolean rv = false;

        if( this.keyStore.isKeyEntry(this.mAlias) )
        {
            Log.i(logTag, "is a private key entry");
            this.privateKey = (PrivateKey) this.keyStore.getKey(this.mAlias, null);
            rv = true;
        }

        return rv;
    }

    public void setDigestLength()
    {
        this.setDigestLength(256);
    }

    /**
     * Replaces any existing digest with length random bytes. A zero or negative length falls back
     * to 256.
     */
    public void setDigestLength(int length)
    {
        SecureRandom random = null;

        if( length <= 0 )
        {
            length = 256;
        }

        try
        {
            random = SecureRandom.getInstance("SHA1PRNG", "PKard");
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace( );
        }
        catch (NoSuchProviderException e)
        {
            e.printStackTrace( );
        }

        this.mDig = new byte[length];
        random.nextBytes(this.mDig);
    }

    /**
     * Hashes the transaction's clear text with SHA256 from the SDK's provider and signs that
     * digest under the transaction's key alias. The SDK instance is released right after its
     * provider name is read. Algorithm lookup failures are only printed and leave the object
     * unsigned, while signing failures propagate.
     */
    public PKSignature(PKCryptTransaction data) throws PKSignatureException
    {
        MessageDigest dg;
        try
        {
            dg = MessageDigest.getInstance("SHA256", PKardSDK.getCurrentInstance( ).getProviderName( ));
            PKardSDK.finishedWithInstance( );
            this.mDig = dg.digest(data.clearText);
            this.mAlias = data.keyAlias;

            this.sign( );
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace( );
        }
        catch (NoSuchProviderException e)
        {
            e.printStackTrace( );
        }
    }

    public PKSignature()
    {

    }

    /**
     * mDig starts null here, so sign signs 256 random bytes under alias.
     */
    public PKSignature(String alias) throws PKSignatureException
    {
        mAlias = alias;
        this.sign( );
    }
}
