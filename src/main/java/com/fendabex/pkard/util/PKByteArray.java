package com.fendabex.pkard.util;

/** Holds the bytes PKBuffer.copyOut hands back. */
public class PKByteArray {
    public byte[] param;
}
