package com.fendabex.pkard.sdk;

/** No PKard service could be bound. */
public class PKardNotAvailableException extends Exception {
    public PKardNotAvailableException(String message) {
        super(message);
    }
}
