package com.fendabex.pkard.sdk;

/** The device looks rooted. */
public class PKardDeviceRootedException extends Exception {
    public PKardDeviceRootedException(String message) {
        super(message);
    }
}
