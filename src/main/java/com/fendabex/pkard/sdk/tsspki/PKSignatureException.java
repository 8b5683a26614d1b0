package com.fendabex.pkard.sdk.tsspki;

/** A PKSignature could not be made. */
public class PKSignatureException extends Exception {
    public PKSignatureException(String message) {
        super(message);
    }
}
