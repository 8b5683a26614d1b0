package com.fendabex.pkard.sdk;

/**
 * One key operation sent to the PKard service with IRemote.crypt and answered through
 * PKRemoteListener.cryptTransactionCompleted with the same serialNo. Mode 0 runs the private key
 * over clearText into cipherText (a signature of a padded digest), mode 1 decrypts cipherText into
 * clearText. A new transaction's keyAlias is "DNE": no answer has arrived.
 */
public class PKCryptTransaction {
    public int serialNo;
    public String clientAuth;
    public String keyAlias = "DNE";
    public int mode;
    public byte[] cipherText;
    public int cipherTextLength;
    public byte[] clearText;
    public int clearTextLength;
    public String errorMessage;
    public int errorCode;
}
