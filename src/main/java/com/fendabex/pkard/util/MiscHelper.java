package com.fendabex.pkard.util;

import java.lang.reflect.Array;

public final class MiscHelper {
    /**
     * A new array of the same component type and newLength, holding as much of oldArray as fits;
     * null if oldArray is not an array.
     */
    public static Object resizeArray(Object oldArray, int newLength) {
        if (oldArray == null || !oldArray.getClass().isArray()) {
            return null;
        }
        int oldLength = Array.getLength(oldArray);
        Object newArray = Array.newInstance(oldArray.getClass().getComponentType(), newLength);
        System.arraycopy(oldArray, 0, newArray, 0, Math.min(oldLength, newLength));
        return newArray;
    }

    /**
     * The token's own name of a key store alias: the part after the storage prefix
     * ("USRPKEY_x" and "USRCERT_x" give "x"). Null stays null.
     */
    public static String getDecodedAliasFromAlias(String alias) {
        if (alias == null) {
            return null;
        }
        return alias.substring(alias.indexOf('_') + 1);
    }
}
